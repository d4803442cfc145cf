/*
 * Gson target whose data block carries a list of Artist items and a separate totalCount.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.Artist;

import java.util.ArrayList;
import java.util.List;

public class ArtistListResponse extends BaseResponse {

    @SerializedName("data")
    public ArtistData data;

    public static class ArtistData extends BaseData {

        @SerializedName("totalCount")
        public long totalCount;

        /**
         * When the key is absent Gson keeps this pre-built empty list, though an explicit JSON
         * null replaces it.
         */
        @SerializedName("contentList")
        public List<Artist> contentList = new ArrayList<>();

    }

}
