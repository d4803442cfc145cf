/*
 * Request body pairing a mobile number with a password string.
 */
package com.veltavex.beatz.net.dto.request;

public class SignInRequest {

    public String mobileNumber;
    public String password;
}
