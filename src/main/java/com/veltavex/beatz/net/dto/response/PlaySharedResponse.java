/*
 * Reply with code, timestamp, status and a data block holding an id, a result flag and a type; the
 * timestamp key maps onto timeStamp.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class PlaySharedResponse {

    @SerializedName("code")
    public String code;

    @SerializedName("timestamp")
    public long timeStamp;

    @SerializedName("responseStatus")
    public ResponseStatus responseStatus;

    @SerializedName("data")
    public data data;

    public class data {

        @SerializedName("id")
        public long id;

        @SerializedName("result")
        public boolean result;

        @SerializedName("type")
        public String type;
    }

}
