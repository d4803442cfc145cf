/*
 * Reply with a top-level count next to data, whose contentList key fills a list of Search items.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.Search;

import java.util.ArrayList;

public class SearchSuggestionResponse extends BaseResponse {

    @SerializedName("count")
    public long count;
    @SerializedName("data")
    public SearchData data;

    public static class SearchData extends BaseData {

        @SerializedName("contentList")
        public ArrayList<Search> items;
    }

}
