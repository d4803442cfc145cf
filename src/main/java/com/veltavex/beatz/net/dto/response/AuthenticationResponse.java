/*
 * Reply whose data key is read as a plain string.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class AuthenticationResponse extends BaseResponse {

    @SerializedName("data")
    public String data;

}
