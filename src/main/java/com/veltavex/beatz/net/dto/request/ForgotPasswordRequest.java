/*
 * Request body holding only a mobile number string, null until set.
 */
package com.veltavex.beatz.net.dto.request;

public class ForgotPasswordRequest {

    public String mobileNumber;

}
