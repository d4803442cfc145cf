/*
 * Search reply whose data is a list of widgets, each with a title, type, count and an untyped item
 * list.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchResponse extends BaseResponse {

    @SerializedName("data")
    public SearchData data;

    public static class SearchData extends BaseData {

        @SerializedName("widgetList")
        public ArrayList<WidgetData> widgetList;

    }

    public static class WidgetData extends BaseData {

        @SerializedName("contentList")
        public ArrayList items;

        @SerializedName("count")
        public long count;

        @SerializedName("title")
        public String title;

        @SerializedName("type")
        public String type;
    }
}
