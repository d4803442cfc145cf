/*
 * Gson-mapped reply whose "data" key maps directly onto the UserData model.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.UserData;

public class UserDataResponse extends BaseResponse {
    @SerializedName("data")
    public UserData data;
}
