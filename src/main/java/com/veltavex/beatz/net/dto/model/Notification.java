/*
 * Holds a notification filled by Gson from JSON. screen and type are kept as free text, userId and
 * contentId as longs, and date as raw text. Unlike the content models, it is not Serializable.
 */
package com.veltavex.beatz.net.dto.model;

import com.google.gson.annotations.SerializedName;

public class Notification {

    @SerializedName("screen")
    public String screen;
    @SerializedName("type")
    public String type;
    @SerializedName("subject")
    public String subject;
    @SerializedName("userId")
    public long userId;
    @SerializedName("date")
    public String date;
    @SerializedName("description")
    public String description;
    @SerializedName("imageUrl")
    public String imageUrl;
    @SerializedName("contentId")
    public long contentId;
    @SerializedName("title")
    public String title;
}
