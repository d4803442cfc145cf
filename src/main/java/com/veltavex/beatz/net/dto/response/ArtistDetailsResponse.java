/*
 * Gson target for an artist page. Its data block holds the Artist, two song sections and one
 * similar-artist section, where each section is a title, a content list and a count. Both song
 * sections share the ArtistSongs shape.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Song;

import java.io.Serializable;
import java.util.ArrayList;

public class ArtistDetailsResponse extends BaseResponse {

    @SerializedName("data")
    public ArtistData data;

    public static class ArtistData extends BaseData {

        @SerializedName("artist")
        public Artist artist;

        @SerializedName("latestRecords")
        public ArtistSongs latestRecords;

        @SerializedName("moreRecords")
        public ArtistSongs moreRecords;

        @SerializedName("similarArtist")
        public ArtistSimilarArtist similarArtist;
    }

    /**
     * Implements Serializable, so Java serialization of an instance also needs every Song in
     * contentList to be serializable.
     */
    public static class ArtistSongs implements Serializable {

        @SerializedName("title")
        public String title;

        @SerializedName("contentList")
        public ArrayList<Song> contentList;

        /**
         * Read from the JSON as is; nothing here ties it to contentList's size.
         */
        @SerializedName("totalCount")
        public int totalCount;
    }

    public static class ArtistSimilarArtist implements Serializable {

        @SerializedName("title")
        public String title;

        @SerializedName("contentList")
        public ArrayList<Artist> contentList;

        @SerializedName("totalCount")
        public int totalCount;
    }

}
