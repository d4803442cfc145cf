/*
 * Gson target for an album detail reply. Its data block holds one Song under playlist and a list
 * of titled sections, each with its own Song list and totalCount. Keys missing from the JSON leave
 * objects null and numbers zero.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.Song;

import java.util.ArrayList;

public class AlbumDetailResponse extends BaseResponse {
    @SerializedName("data")
    public AlbumData data;

    public static class AlbumData extends BaseData {
        @SerializedName("playlist")
        public Song playlist;
        @SerializedName("items")
        public ArrayList<AlbumItems> items;
    }

    public static class AlbumItems {
        @SerializedName("title")
        public String title;
        @SerializedName("contentList")
        public ArrayList<Song> contentList;
        @SerializedName("totalCount")
        public int totalCount;
    }
}
