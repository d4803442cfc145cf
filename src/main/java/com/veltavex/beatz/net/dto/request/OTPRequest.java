/*
 * Request body holding a single otp value as a long, zero when unassigned.
 */
package com.veltavex.beatz.net.dto.request;

public class OTPRequest {

    public long otp;

}
