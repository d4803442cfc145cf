/*
 * Holds a token-check reply parsed from a JSON string by objectFromData, with private fields
 * reached only through getters and setters. isTokenValidated reads as false when its key is
 * absent.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ExpireTokenResponse {

    @SerializedName("error")
    private String error;
    @SerializedName("success")
    private String success;
    @SerializedName("isTokenValidated")
    private boolean isTokenValidated;
    @SerializedName("responseStatus")
    private ResponseStatus responseStatus;

    /**
     * Builds a new Gson per call; a null string yields null, and malformed JSON throws
     * JsonSyntaxException.
     */
    public static ExpireTokenResponse objectFromData(String str) {

        return new Gson().fromJson(str, ExpireTokenResponse.class);
    }

    /**
     * The setter's name differs from the field; Gson reads and writes the private field
     * directly by its key.
     */
    public boolean isTokenValidated() {
        return isTokenValidated;
    }

    public String getError() {
        return error;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public String getSuccess() {
        return success;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    /**
     * Writes the same field that Gson fills from the isTokenValidated key.
     */
    public void setTokenValidated(boolean tokenValidated) {
        isTokenValidated = tokenValidated;
    }

}
