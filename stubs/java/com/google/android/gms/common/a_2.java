// Stand-in for Google Play services' ConnectionResult under its obfuscated name (GoogleServicesHelper).
package com.google.android.gms.common;

public final class a_2 {

    private final int errorCode;
    private final String errorMessage;

    public a_2(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * getErrorMessage.
     */
    public String c() {
        return errorMessage + " (" + errorCode + ")";
    }
}
