/*
 * Gson reads status from the JSON field "status"; when the field is absent it stays 0.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply to the offline analytics upload; status 200 means the records were taken.
 */
public class AnalyticsResponse implements Serializable {

    @SerializedName("status")
    private int status;

    public int getStatus() {
        return status;
    }
}
