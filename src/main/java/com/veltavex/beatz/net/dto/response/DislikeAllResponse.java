/*
 * Reply that adds only a status block; its ResponseStatus is the inner class below, not the
 * package-level one.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class DislikeAllResponse extends BaseResponse {

    @SerializedName("responseStatus")
    public ResponseStatus responseStatus;


    public class ResponseStatus {

        @SerializedName("statusCode")
        public String statusCode;

        @SerializedName("statusMessage")
        public String statusMessage;

    }

}
