/*
 * Serializable reply with a code, a status, a campaign id and a nested message block that carries
 * its own success flag and text.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReferralResponse implements Serializable {

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public Message message;

    @SerializedName("status")
    public int status;

    @SerializedName("campaignId")
    public String campaignId;

    private class Message implements Serializable {

        @SerializedName("success")
        public boolean success;

        @SerializedName("message")
        public String message;


    }

}
