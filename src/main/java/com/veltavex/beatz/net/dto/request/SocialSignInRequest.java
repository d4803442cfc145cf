/*
 * Request body carrying only an access token string.
 */
package com.veltavex.beatz.net.dto.request;

public class SocialSignInRequest {

    public String accessToken;
}
