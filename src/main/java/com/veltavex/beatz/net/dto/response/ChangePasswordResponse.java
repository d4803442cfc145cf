/*
 * Reply whose data holds one result boolean, read as false when the key is missing.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class ChangePasswordResponse extends BaseResponse {

    @SerializedName("data")
    public ChangePasswordData data;

    public class ChangePasswordData extends BaseData {

        @SerializedName("result")
        public boolean result;
    }

}
