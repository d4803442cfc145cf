/*
 * Gson-mapped shape of a subscription reply, whose "data" object carries the user's subscription
 * details, a numeric response code and a boolean result flag.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.SubscriptionDetails;

public class SubscriptionResponse extends BaseResponse {
    @SerializedName("data")
    public SubscriptionData data;

    public class SubscriptionData extends BaseData {

        /**
         * Empty subclass that only gives the "userSubscriptionDetails" key a type;
         * UserRegistrationResponse reuses it, so changing it changes both replies.
         */
        public class UserSubscriptionDetails extends SubscriptionDetails {
        }

        @SerializedName("userSubscriptionDetails")
        public UserSubscriptionDetails userSubscriptionDetails;

        @SerializedName("responseCode")
        public int responseCode;

        @SerializedName("result")
        public boolean result;
    }


}
