/*
 * Status block of two strings, statusCode and statusMessage, shared by several replies.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class ResponseStatus {

    @SerializedName("statusCode")
    public String statusCode;

    @SerializedName("statusMessage")
    public String statusMessage;
}
