/*
 * Holds an artist filled by Gson from the keys in each @SerializedName. It repeats Album's fields
 * and adds isVerified, followCount and dob. It does not extend Album, so an Artist cannot be
 * passed where an Album is expected.
 */
package com.veltavex.beatz.net.dto.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Artist implements Serializable {

    @SerializedName("id")
    public long id;
    @SerializedName("kind")
    public String kind;
    @SerializedName("imageUrl")
    public String imageUrl;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("playCount")
    public int playCount;
    @SerializedName("shareCount")
    public int shareCount;
    @SerializedName("isSubscribed")
    public boolean isSubscribed;
    @SerializedName("isVerified")
    public boolean isVerified;
    @SerializedName("genre")
    public String genre;
    @SerializedName("followCount")
    public int followCount;
    @SerializedName("shareUrl")
    public String shareUrl;
    @SerializedName("likeCount")
    public int likeCount;
    @SerializedName("carouselImageUrl")
    public String carouselImageUrl;
    /**
     * Kept as the raw JSON text; nothing here parses it as a date.
     */
    @SerializedName("dob")
    public String dob;
}
