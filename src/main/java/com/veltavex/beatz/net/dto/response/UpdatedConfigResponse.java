/*
 * Gson-mapped shape of a config refresh reply: the "data" object holds app info entries and the
 * list of moods.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.Mood;

import java.util.ArrayList;

public class UpdatedConfigResponse extends BaseResponse {
    @SerializedName("data")
    public ConfigData configData;

    public class ConfigData {

        /**
         * Reuses the AppInfo type nested in ConfigResponse, so both replies share one entry shape.
         */
        @SerializedName("appInfo")
        public ArrayList<ConfigResponse.AppInfo> appInfoList;

        @SerializedName("mood")
        public ArrayList<Mood> moods;

    }


}
