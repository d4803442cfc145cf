/*
 * Reply whose data holds one result boolean next to the success and error strings of BaseData.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class OTPResponse extends BaseResponse {

    @SerializedName("data")
    public OTPData data;

    public class OTPData extends BaseData {
        @SerializedName("result")
        public boolean result;
    }
}
