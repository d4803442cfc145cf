/*
 * Gson-mapped shape of a registration reply: "data" holds the registered user's record, their
 * subscription details, a numeric response code and a boolean result flag.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class UserRegistrationResponse extends BaseResponse {
    @SerializedName("data")
    public RegData data;

    public static class RegData extends BaseData {

        /**
         * Registered user's record; the keys mix camelCase and snake_case, and each annotation
         * must match the reply's key exactly.
         */
        public static class UserRegistration {
            @SerializedName("email")
            public String email;

            @SerializedName("firstName")
            public String firstName;

            @SerializedName("last_name")
            public String last_name;

            @SerializedName("userId")
            public long userId;

            @SerializedName("status")
            public int status;

            @SerializedName("blaze_user")
            public String blaze_user;

            @SerializedName("productName")
            public String productName;

            @SerializedName("gender")
            public String gender;

            /**
             * Package start and end dates stay raw strings here; any parsing is left to the
             * caller.
             */
            @SerializedName("package_start_date")
            public String package_start_date;

            @SerializedName("package_end_date")
            public String package_end_date;
        }

        /**
         * Same type as the subscription reply's details, so both replies deserialize this key
         * identically.
         */
        @SerializedName("userSubscriptionDetails")
        public SubscriptionResponse.SubscriptionData.UserSubscriptionDetails userSubscriptionDetails;

        @SerializedName("userRegistration")
        public UserRegistration userRegistration;

        @SerializedName("responseCode")
        public int responseCode;

        @SerializedName("result")
        public boolean result;
    }

}
