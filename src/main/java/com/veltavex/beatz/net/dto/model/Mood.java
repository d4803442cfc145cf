/*
 * Holds an item that Gson fills from JSON keys that differ from the field names: "name" fills
 * title and "image" fills imageUrl.
 */
package com.veltavex.beatz.net.dto.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Mood implements Serializable {

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String title;
    @SerializedName("image")
    public String imageUrl;
}
