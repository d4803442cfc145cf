/*
 * Gson target whose data block carries a list of Album items and a separate totalCount.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.Album;

import java.util.ArrayList;
import java.util.List;

public class AlbumListResponse extends BaseResponse {

    @SerializedName("data")
    public AlbumData data;

    public static class AlbumData extends BaseData {

        @SerializedName("totalCount")
        public long totalCount;

        /**
         * When the key is absent Gson keeps this pre-built empty list, though an explicit JSON
         * null replaces it.
         */
        @SerializedName("contentList")
        public List<Album> contentList = new ArrayList<>();

    }

}
