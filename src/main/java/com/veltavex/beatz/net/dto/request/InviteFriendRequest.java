/*
 * Request body carrying one mobile number string, the same shape as ForgotPasswordRequest.
 */
package com.veltavex.beatz.net.dto.request;

public class InviteFriendRequest {

    public String mobileNumber;
}
