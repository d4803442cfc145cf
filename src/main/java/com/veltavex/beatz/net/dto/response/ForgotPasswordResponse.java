/*
 * Reply whose data carries a result flag and a numeric userId, which is zero when the key is
 * absent.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class ForgotPasswordResponse extends BaseResponse {

    @SerializedName("data")
    public ForgotPasswordData data;

    public class ForgotPasswordData extends BaseData {

        @SerializedName("result")
        public boolean result;

        @SerializedName("userId")
        public long userId;
    }

}
