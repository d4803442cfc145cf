/*
 * Reply whose data is a list of widgets, each with a title, type, next page link and count.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HomeResponse extends BaseResponse {

    @SerializedName("data")
    public ArrayList<HomeData> data;

    public static class HomeData {
        @SerializedName("title")
        public String title; //Widget Name

        @SerializedName("type")
        public String type; // Widget Type

        @SerializedName("nextPageUrl")
        public String nextPageUrl; //Page Url

        @SerializedName("totalCount")
        public long totalCount;

        /**
         * Raw list, so Gson fills it with generic maps, lists, strings and Double numbers rather
         * than model objects; entries need converting after parsing.
         */
        @SerializedName("contentList")
        public ArrayList contentList;
    }
}
