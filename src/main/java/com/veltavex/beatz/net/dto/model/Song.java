/*
 * Holds one track, built either by Gson from JSON keys or from a database Cursor row. In the
 * Cursor case, every column except downloadStatus is read as text and then parsed. setSong copies
 * another song's fields into this one, and equality and hashing rest on id alone. The media id
 * joins Device.SourceId with a random five-character string made on the first call to
 * getRandomMediaId.
 */
package com.veltavex.beatz.net.dto.model;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.util.AppActions;

import java.io.Serializable;

public class Song implements Serializable {
    @SerializedName("playCount")
    public long playCount;
    @SerializedName("isSubscribed")
    public boolean isSubscribed;
    @SerializedName("isLiked")
    public boolean isLiked;
    @SerializedName("id")
    public long id;
    @SerializedName("title")
    public String title;
    @SerializedName("likeCount")
    public long likeCount;
    @SerializedName("skizaId")
    public long skizaId;
    @SerializedName("hlsURL")
    public String hlsURL;
    @SerializedName("m3u8URL")
    public String m3u8URL;
    @SerializedName("mp3URL")
    public String mp3URL;
    @SerializedName("imageUrl")
    public String imageUrl;
    @SerializedName("kind")
    public String kind;
    @SerializedName("shareUrl")
    public String shareUrl;
    @SerializedName("shareCount")
    public long shareCount;
    @SerializedName("duration")
    public long duration;
    @SerializedName("carouselImageUrl")
    public String carouselImageUrl;
    @SerializedName("description")
    public String description;
    @SerializedName("resourceCode")
    public String resourceCode;
    @SerializedName("artistIdList")
    public String[] artistIdList;
    @SerializedName("albumIdList")
    public String[] albumIdList;
    @SerializedName("albums")
    public String[] albums;
    @SerializedName("artists")
    public String[] artists;
    /**
     * Gson still matches the unannotated fields below to JSON keys of the same name. The Cursor
     * constructor reads most of them from columns of the same name.
     */
    public boolean shouldShowCount = false;
    public long downloadReferenceId;
    public String filePath;
    public int downloadStatus;
    public boolean isPlaying = false;
    public boolean isSkizaList = false;
    @SerializedName("artistDescription")
    public String artistDescription;
    /**
     * The Cursor constructor does not read it; only getRandomMediaId, resetRandomMediaId or
     * setSong set it, and it stays null until one of them runs.
     */
    private String rMediaId;
    /**
     * The "N/A" defaults last only for songs built without the Cursor constructor, and only when
     * the JSON lacks these keys.
     */
    public String downloadDate = "N/A", downloadTime = "N/A";
    /**
     * Neither the Cursor constructor nor setSong sets this field.
     */
    public int estimatedSeconds;
    public String sourceUrl;
    @SerializedName("safariId")
    public String safariId;
    public String sourceOfStream;

    public Song() {
    }


    /**
     * Reads the row the cursor points at now, so the caller must first move the cursor onto a row.
     * Any failure ends the read, such as a missing column, a null or non-numeric count, or a null
     * list column. Fields set before the failing line keep their values, and the rest keep their
     * defaults.
     */
    public Song(Cursor data)
    {
        try{
            // Counts go through getString and Long.parseLong, so "42" gives 42, while null or
            // empty text throws NumberFormatException.
            playCount = Long.parseLong(data.getString(data.getColumnIndexOrThrow("playCount")));
            // Boolean.parseBoolean returns true only for "true" in any letter case, so a column
            // holding "1" reads as false.
            isSubscribed = Boolean.parseBoolean(data.getString(data.getColumnIndexOrThrow("isSubscribed")));
            isLiked = Boolean.parseBoolean(data.getString(data.getColumnIndexOrThrow("isLiked")));
            // The song id comes from the "contentId" column, not from one named "id".
            id = Long.parseLong(data.getString(data.getColumnIndexOrThrow("contentId")));
            title = data.getString(data.getColumnIndexOrThrow("title"));
            likeCount = Long.parseLong(data.getString(data.getColumnIndexOrThrow("likeCount")));
            skizaId = Long.parseLong(data.getString(data.getColumnIndexOrThrow("skizaId")));
            hlsURL = data.getString(data.getColumnIndexOrThrow("hlsURL"));
            m3u8URL = data.getString(data.getColumnIndexOrThrow("m3u8URL"));
            mp3URL = data.getString(data.getColumnIndexOrThrow("mp3URL"));
            imageUrl = data.getString(data.getColumnIndexOrThrow("imageUrl"));
            kind = data.getString(data.getColumnIndexOrThrow("kind"));
            shareUrl = data.getString(data.getColumnIndexOrThrow("shareUrl"));
            shareCount = Long.parseLong(data.getString(data.getColumnIndexOrThrow("shareCount")));
            duration = Long.parseLong(data.getString(data.getColumnIndexOrThrow("duration")));
            carouselImageUrl = data.getString(data.getColumnIndexOrThrow("carouselImageUrl"));
            description = data.getString(data.getColumnIndexOrThrow("description"));
            resourceCode = data.getString(data.getColumnIndexOrThrow("resourceCode"));
            // List columns hold bracketed, comma-joined text. The first and last characters are
            // dropped and the rest is split on commas, so "[12,34]" becomes {"12", "34"}. Text of
            // two characters or fewer, such as "[]", gives an empty array. Spaces are kept, so
            // "[12, 34]" yields " 34".
            final String artistIdStr = data.getString(data.getColumnIndexOrThrow("artistIdList"));
            if (artistIdStr.length() > 2) {
                artistIdList = artistIdStr.substring(1, artistIdStr.length() - 1).split(",");
            } else {
                artistIdList = new String[0];
            }
            final String albumIdStr = data.getString(data.getColumnIndexOrThrow("albumIdList"));
            if (albumIdStr.length() > 2) {
                albumIdList = albumIdStr.substring(1, albumIdStr.length() - 1).split(",");
            } else {
                albumIdList = new String[0];
            }
            final String albumStr = data.getString(data.getColumnIndexOrThrow("albums"));
            if (albumStr.length() > 2) {
                albums = albumStr.substring(1, albumStr.length() - 1).split(",");
            } else {
                albums = new String[0];
            }
            final String artistStr = data.getString(data.getColumnIndexOrThrow("artists"));
            if (artistStr.length() > 2) {
                artists = artistStr.substring(1, artistStr.length() - 1).split(",");
            } else {
                artists = new String[0];
            }
            shouldShowCount = Boolean.parseBoolean(data.getString(data.getColumnIndexOrThrow("shouldShowCount")));
            isSkizaList = Boolean.parseBoolean(data.getString(data.getColumnIndexOrThrow("isSkizaList")));

            downloadReferenceId = Long.parseLong(data.getString(data.getColumnIndexOrThrow("downloadReferenceId")));
            filePath = data.getString(data.getColumnIndexOrThrow("filePath"));
            // Unlike the other numbers, this column is read with getInt rather than parsed from
            // text.
            downloadStatus = data.getInt(data.getColumnIndexOrThrow("downloadStatus"));
            artistDescription = data.getString(data.getColumnIndexOrThrow("artistDescription"));

            // These overwrite the "N/A" defaults, with null when the column is null.
            downloadDate = data.getString(data.getColumnIndexOrThrow("downloadDate"));
            downloadTime = data.getString(data.getColumnIndexOrThrow("downloadTime"));
            sourceUrl = data.getString(data.getColumnIndexOrThrow("sourceUrl"));

            sourceOfStream = data.getString(data.getColumnIndexOrThrow("sourceOfStream"));

        }catch (Exception ex)
        {
            // The error is only printed, so the constructor still returns a partly filled song.
            ex.printStackTrace();
        }

    }

    /**
     * Copies values from song into this one but leaves estimatedSeconds and safariId untouched.
     * The four arrays are shared by reference, not cloned. Copying rMediaId makes both songs
     * return the same getMediaId. A null song throws NullPointerException.
     */
    public void setSong(final Song song) {
        playCount = song.playCount;
        isSubscribed = song.isSubscribed;
        isLiked = song.isLiked;
        id = song.id;
        title = song.title;
        likeCount = song.likeCount;
        skizaId = song.skizaId;
        hlsURL = song.hlsURL;
        m3u8URL = song.m3u8URL;
        mp3URL = song.mp3URL;
        imageUrl = song.imageUrl;
        kind = song.kind;
        shareUrl = song.shareUrl;
        shareCount = song.shareCount;
        duration = song.duration;
        carouselImageUrl = song.carouselImageUrl;
        description = song.description;
        artistIdList = song.artistIdList;
        albumIdList = song.albumIdList;
        albums = song.albums;
        artists = song.artists;
        shouldShowCount = song.shouldShowCount;
        isSkizaList = song.isSkizaList;

        downloadReferenceId = song.downloadReferenceId;
        filePath = song.filePath;
        downloadStatus = song.downloadStatus;
        isPlaying = song.isPlaying;
        artistDescription = song.artistDescription;
        rMediaId = song.rMediaId;
        resourceCode = song.resourceCode;
        downloadDate = song.downloadDate;
        downloadTime = song.downloadTime;
        sourceUrl = song.sourceUrl;
        sourceOfStream = song.sourceOfStream;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only id, so two songs with the same id but different data are equal, and list
        // lookups such as indexOf match on id alone.
        return obj instanceof Song && ((Song) obj).id == id;
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits, so ids 1 and 4294967297 both hash to 1; equal ids still
        // give equal hashes.
        return (int) id;
    }

    /**
     * Reads rMediaId without creating it, so before anything sets it the result is "1/null|null";
     * with rMediaId "abcde" the result is "1/null|abcde".
     */
    public String getMediaId() {
        return Device.SourceId + "/null|" + rMediaId;
    }


    /**
     * Makes the id on the first call only and returns that same value afterwards, until
     * resetRandomMediaId replaces it.
     */
    public String getRandomMediaId() {
        if (rMediaId == null) {
            rMediaId = AppActions.randomString(5);
        }
        return rMediaId;
    }

    /**
     * Always replaces the id, so the next getMediaId uses the new value.
     */
    public void resetRandomMediaId() {
        rMediaId = AppActions.randomString(5);
    }
}
