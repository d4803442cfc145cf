/*
 * Like reply whose data echoes an id and type with result and isLiked booleans, each false or zero
 * when missing.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class SongLikeResponse extends BaseResponse {

    @SerializedName("data")
    public SongLikeData data;

    public static class SongLikeData extends BaseData {

        @SerializedName("id")
        public long id;

        @SerializedName("type")
        public String type;

        @SerializedName("result")
        public boolean result;

        @SerializedName("isLiked")
        public boolean isLiked;

    }

}
