/*
 * Reply shaped like SignInResponse, with result, mobile number and userId; absent numbers and
 * flags read as zero or false.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class SignUpResponse extends BaseResponse {

    @SerializedName("data")
    public SignUpData data;

    public class SignUpData extends BaseData {

        @SerializedName("result")
        public boolean result;

        @SerializedName("mobileNumber")
        public String mobileNumber;

        @SerializedName("userId")
        public long userId;
    }

}
