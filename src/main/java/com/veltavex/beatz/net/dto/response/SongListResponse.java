/*
 * Gson-mapped shape of a song list reply: the "data" object carries a long total count and the
 * Song items under "contentList", whose list starts out empty.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.Song;

import java.util.ArrayList;
import java.util.List;

public class SongListResponse extends BaseResponse {

    @SerializedName("data")
    public SongData data;

    public static class SongData extends BaseData {
        @SerializedName("totalCount")
        public long totalCount;

        @SerializedName("contentList")
        public List<Song> contentList = new ArrayList<>();
    }
}
