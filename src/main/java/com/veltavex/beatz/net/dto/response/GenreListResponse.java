/*
 * Gson target whose data block carries a list of Genre items and a separate totalCount.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.Genre;

import java.util.ArrayList;
import java.util.List;

public class GenreListResponse extends BaseResponse {

    @SerializedName("data")
    public Genres data;

    public static class Genres extends BaseData {

        @SerializedName("totalCount")
        public long totalCount;

        /**
         * When the key is absent Gson keeps this pre-built empty list, though an explicit JSON
         * null replaces it.
         */
        @SerializedName("contentList")
        public List<Genre> contentList = new ArrayList<>();

    }

}
