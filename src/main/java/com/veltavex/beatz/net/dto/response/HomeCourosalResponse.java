/*
 * Extends CorpusBaseResponse, so status comes from responseStatus rather than the codes of
 * BaseResponse. Each carousel entry maps the kind key onto its type field.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HomeCourosalResponse extends CorpusBaseResponse {
    @SerializedName("data")
    public Corousal data;

    public static class Corousal {
        @SerializedName("content")
        public ArrayList<HomeCourosalData> contentList;
    }

    public static class HomeCourosalData {
        @SerializedName("kind")
        public String type;
        @SerializedName("title")
        public String title;
        @SerializedName("imageUrl")
        public String imageUrl;
    }
}
