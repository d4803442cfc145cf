/*
 * Reply whose data block adds a single result flag to the success and error strings of BaseData.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class BasicResponse extends BaseResponse {

    @SerializedName("data")
    public BasicData data;


    public class BasicData extends BaseData {

        @SerializedName("result")
        public boolean result;
    }


}
