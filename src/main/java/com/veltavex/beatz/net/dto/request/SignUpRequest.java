/*
 * Request body with a mobile number and an isHeaderEnrichment flag that is false by default.
 */
package com.veltavex.beatz.net.dto.request;

public class SignUpRequest {

    public String mobileNumber;
    public boolean isHeaderEnrichment;
}
