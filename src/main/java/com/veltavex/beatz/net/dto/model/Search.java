/*
 * Gson fills title from the JSON field of the same name; the class is Serializable.
 */
package com.veltavex.beatz.net.dto.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One search suggestion; only its title is shown and searched for.
 */
public class Search implements Serializable {
    @SerializedName("title")
    public String title;
}
