/*
 * Success and error strings inherited by each data block that extends this class.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class BaseData {

    @SerializedName("success")
    public String success;

    @SerializedName("error")
    public String error;
}
