/*
 * Plain bean for a token check reply, holding a nested status bean with a code and message, a
 * success string, a validated flag and an error string. It has no serialization annotations, so
 * the field names are its only link to the reply's keys.
 */
package com.veltavex.beatz.net.dto.response;

public class TokenValidityResponse {

    private ResponseStatusBean responseStatus;
    private String success;
    /**
     * The field keeps the "is" prefix, while its accessors are isTokenValidated() and
     * setTokenValidated(), so renaming one side breaks bean-style naming.
     */
    private boolean isTokenValidated;
    private String error;

    public ResponseStatusBean getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(ResponseStatusBean responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public boolean isTokenValidated() {
        return isTokenValidated;
    }

    public void setTokenValidated(boolean tokenValidated) {
        isTokenValidated = tokenValidated;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Status code and message are both held as strings, so any numeric comparison needs parsing
     * first.
     */
    public static class ResponseStatusBean {

        private String statusCode;
        private String statusMessage;

        public String getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(String statusCode) {
            this.statusCode = statusCode;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }
    }
}
