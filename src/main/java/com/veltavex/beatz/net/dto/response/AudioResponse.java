/*
 * Gson target whose data is a single Song, with a responseStatus block alongside the code fields
 * from BaseResponse.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.Song;

public class AudioResponse extends BaseResponse {
    @SerializedName("responseStatus")
    public ResponseStatus responseStatus;

    @SerializedName("data")
    public Song data;
}
