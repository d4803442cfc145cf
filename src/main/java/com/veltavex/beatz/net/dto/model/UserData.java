/*
 * Holds a user profile: identity, contact details, subscription dates and package, plus
 * notification and account-link flags. Gson fills each field from the key in its @SerializedName
 * and handles fields inherited from BaseData as well. Dates stay as raw text throughout.
 */
package com.veltavex.beatz.net.dto.model;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.response.BaseData;

import java.io.Serializable;

public class UserData extends BaseData implements Serializable {

    @SerializedName("memberSince")
    public String memberSince;
    @SerializedName("image")
    public String image;
    @SerializedName("result")
    public boolean result;
    @SerializedName("paidFrom")
    public String paidFrom;
    @SerializedName("userId")
    public long userId;
    @SerializedName("mobileNumber")
    public String mobileNumber;
    @SerializedName("language")
    public String language;
    @SerializedName("paidUser")
    public boolean paidUser;
    @SerializedName("emailId")
    public String emailId;
    /**
     * Subscription, billing and membership dates are kept exactly as the JSON text, so callers
     * must parse them before comparing.
     */
    @SerializedName("subscriptionStartDate")
    public String subscriptionStartDate;
    @SerializedName("profession")
    public String profession;
    @SerializedName("subscriptionEndDate")
    public String subscriptionEndDate;
    @SerializedName("nextBillingDate")
    public String nextBillingDate;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("packageName")
    public String packageName;
    @SerializedName("dob")
    public String dob;

    @SerializedName("notificationEnabled")
    public boolean notificationEnabled;

    /**
     * Both link flags stay false when their keys are absent from the JSON.
     */
    @SerializedName("googleConnect")
    public boolean googleConnect;
    @SerializedName("facebookConnect")
    public boolean facebookConnect;
}
