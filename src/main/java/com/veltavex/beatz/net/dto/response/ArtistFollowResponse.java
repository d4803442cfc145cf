/*
 * Gson target for a follow reply whose data echoes an id and type alongside result and
 * isSubscribed flags; absent flags read as false.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class ArtistFollowResponse extends BaseResponse {
    /**
     * The annotation still binds to the field below despite the blank line.
     */
    @SerializedName("data")

    public ArtistFollowData data;

    public static class ArtistFollowData extends BaseData {

        @SerializedName("id")
        public long id;

        @SerializedName("type")
        public String type;

        @SerializedName("result")
        public boolean result;

        @SerializedName("isSubscribed")
        public boolean isSubscribed;

    }


}
