/*
 * Reply whose data adds an image string and a result flag; its BasicData is a separate inner class
 * from the one in BasicResponse.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class ImageUploadResponse extends BaseResponse {


    @SerializedName("data")
    public BasicData data;


    public class BasicData extends BaseData {

        @SerializedName("image")
        public String image;
        @SerializedName("result")
        public boolean result;
    }


}
