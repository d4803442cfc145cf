/*
 * Gson-mapped shape of a user settings reply: streaming quality and language as strings, a
 * notification flag and a result flag.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class UserSettingsResponse extends BaseResponse {

    @SerializedName("data")
    public SettingsData data;

    public static class SettingsData extends BaseData {

        @SerializedName("streamingQuality")
        public String streamingQuality;

        @SerializedName("notificationEnabled")
        public boolean notificationEnabled;

        @SerializedName("language")
        public String language;

        /**
         * Result flag of the settings call itself, kept apart from the settings values above.
         */
        @SerializedName("result")
        public boolean result;

    }


}
