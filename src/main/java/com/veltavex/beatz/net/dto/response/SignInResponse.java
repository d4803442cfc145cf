/*
 * Sign-in reply whose data carries a result flag, the mobile number string and a numeric userId.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class SignInResponse extends BaseResponse {

    @SerializedName("data")
    public SignInData data;

    public class SignInData extends BaseData {
        @SerializedName("result")
        public boolean result;
        @SerializedName("mobileNumber")
        public String mobileNumber;
        @SerializedName("userId")
        public long userId;
    }
}
