/*
 * Base reply that does not extend BaseResponse; statusCode inside responseStatus is read as an int
 * here.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class CorpusBaseResponse {
    @SerializedName("responseStatus")
    public responseData response;

    @SerializedName("timestamp")
    public long timestamp;

    public static class responseData {
        @SerializedName("statusCode")
        public int code;
    }
}
