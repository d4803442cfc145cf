/*
 * Holds a download reply parsed from a JSON string by objectFromData. The reply has a nested Data
 * object with a url, a status block, a code and a timestamp. It does not extend BaseResponse, and
 * code is a string here.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class OfflineDownloadResponse {

    @SerializedName("data")
    private Data data;

    @SerializedName("responseStatus")
    private ResponseStatus responseStatus;
    @SerializedName("code")
    private String code;
    @SerializedName("timestamp")
    private long timestamp;

    /**
     * Builds a new Gson per call; a null string yields null, and malformed JSON throws
     * JsonSyntaxException.
     */
    public static OfflineDownloadResponse objectFromData(String str) {

        return new Gson().fromJson(str, OfflineDownloadResponse.class);
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public static class Data {

        @SerializedName("url")
        private String url;

        /**
         * Parses a standalone JSON object that contains the url key into a Data, using a fresh
         * Gson.
         */
        public static Data objectFromData(String str) {

            return new Gson().fromJson(str, Data.class);
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }


}
