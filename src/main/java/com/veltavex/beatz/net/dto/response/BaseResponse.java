/*
 * Top-level keys shared by the replies that extend this class; responseCode and code are separate
 * keys, and each reads as zero when absent.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("responseCode")
    public int responseCode;

    @SerializedName("responseMsg")
    public String responseMsg;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("code")
    public int code;

}
