/*
 * Holds a subscription record mapped by Gson. Each instance field carries @Expose, so it is still
 * read and written when Gson is set to skip unexposed fields; Gson ignores the static status
 * constants. Some keys differ from their field names. Dates, the grace period and the retry count
 * arrive as text rather than as dates or numbers.
 */
package com.veltavex.beatz.net.dto.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubscriptionDetails {

    /**
     * Named values for the status field; this class names no other status numbers.
     */
    public static final int SUBSCRIBED = 2;
    public static final int SUBSCRIPTION_FAILURE= 3;
    public static final int UNSUBSCRIBED = 6;

    @Expose
    @SerializedName("id")
    public long id;
    @Expose
    @SerializedName("userId")
    public long userId;
    @Expose
    @SerializedName("blaze_user")
    public String blaze_user;
    @Expose
    @SerializedName("mobile_number")
    public String mobile_number;
    /**
     * The "packageType" key fills package_type, and "packageName" fills package_name.
     */
    @Expose
    @SerializedName("packageType")
    public String package_type;
    @Expose
    @SerializedName("packageName")
    public String package_name;
    @Expose
    @SerializedName("product_id")
    public long product_id;
    @Expose
    @SerializedName("source_id")
    public int source_id;
    @Expose
    @SerializedName("package_start_date")
    public String package_start_date;
    @Expose
    @SerializedName("package_end_date")
    public String package_end_date;
    @Expose
    @SerializedName("package_renewal_date")
    public String package_renewal_date;
    @Expose
    @SerializedName("grace_period")
    public String grace_period;
    @Expose
    @SerializedName("last_billing_request")
    public String last_billing_request;
    /**
     * Held as text, so it must be parsed before any arithmetic.
     */
    @Expose
    @SerializedName("retry_count")
    public String retry_count;
    @Expose
    @SerializedName("status")
    public int status;
    @Expose
    @SerializedName("remarks")
    public String remarks;
    @Expose
    @SerializedName("datetime")
    public String datetime;
    @Expose
    @SerializedName("update_datetime")
    public String update_datetime;
    /**
     * Filled from the "packUnsubMsg" key.
     */
    @Expose
    @SerializedName("packUnsubMsg")
    public String unsub_message;
}
