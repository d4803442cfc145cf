/*
 * Stores config, user, registration and subscription objects in Android SharedPreferences field by
 * field under named keys, and rebuilds the first three from those keys. Every method except the
 * two device methods works on one preferences file named "user", so all their keys share a single
 * namespace and the generic typed getters and setters can read or overwrite any key the structured
 * methods use. The object readers build a fresh object and fall back, per key, to that object's
 * own initial field value. Writers batch their puts in one Editor and finish with apply(). Device
 * details live in a separate file and move to and from the static fields of Device.
 */
package com.veltavex.beatz.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltavex.beatz.net.dto.model.Device;
import com.veltavex.beatz.net.dto.model.SubscriptionDetails;
import com.veltavex.beatz.net.dto.model.UserData;
import com.veltavex.beatz.net.dto.response.ConfigResponse;
import com.veltavex.beatz.net.dto.response.UserRegistrationResponse;

/**
 * Holds no state of its own; every method is static and takes a Context only to reach a
 * preferences file.
 */
public class AppPreferences {

    /**
     * Rebuilds the last saved config from the "user" file. Each default is the value the freshly
     * constructed object already holds, so a key never saved, or removed by saving a null string,
     * leaves that initial value in place. AppInfo, ConfigData and all four AudioConfig tiers are
     * always created here, so the result has no null sub-objects even before any config was saved.
     */
    public static ConfigResponse getConfig(Context context) {
        SharedPreferences sharedPreferences = getUserPreferences(context);
        ConfigResponse response = new ConfigResponse();
        response.subscriptionUrl = sharedPreferences.getString("subscription_url", response.subscriptionUrl);
        response.songPreviewDuration = sharedPreferences.getInt("song_preview_duration", response.songPreviewDuration);
        response.headerEnrichmentUrl = sharedPreferences.getString("header_enrichment_url", response.headerEnrichmentUrl);
        response.uploadMusicUrl = sharedPreferences.getString("upload_music_url", response.uploadMusicUrl);
        response.uploadMusicMessage = sharedPreferences.getString("upload_music_message", response.uploadMusicMessage);
        response.analyticsUrl = sharedPreferences.getString("analytics_url", response.analyticsUrl);

        ConfigResponse.AppInfo appInfo = new ConfigResponse.AppInfo();
        appInfo.updateRequired = sharedPreferences.getInt("is_update_required", appInfo.updateRequired);
        appInfo.updateMessage = sharedPreferences.getString("update_message", appInfo.updateMessage);
        appInfo.cacheSize = sharedPreferences.getInt("cache_size", appInfo.cacheSize);
        appInfo.updatePopupFrequency = sharedPreferences.getInt("update_popup_frequency", appInfo.updatePopupFrequency);
        appInfo.latestAppVersion = sharedPreferences.getString("updated_app_version", appInfo.latestAppVersion);
        response.appInfo = appInfo;

        ConfigResponse.ConfigData configData = new ConfigResponse.ConfigData();
        configData.domainName = sharedPreferences.getString("domain_name", configData.domainName);
        // Each tier reads eight keys under its own prefix (auto_, high_, low_, medium_); for
        // example, the auto tier's bit rate comes from "auto_bit_rate". Every key and type here
        // must match the one saveConfig writes, or the value silently falls back to the default.
        ConfigResponse.AudioConfig autoConfig = new ConfigResponse.AudioConfig();
        autoConfig.abr = sharedPreferences.getString("auto_abr", autoConfig.abr);
        autoConfig.techReferenceId = sharedPreferences.getInt("auto_tech_rid", autoConfig.techReferenceId);
        autoConfig.codec = sharedPreferences.getString("auto_codec", autoConfig.codec);
        autoConfig.codecType = sharedPreferences.getString("auto_codec_type", autoConfig.codecType);
        autoConfig.bitRate = sharedPreferences.getInt("auto_bit_rate", autoConfig.bitRate);
        autoConfig.numChannels = sharedPreferences.getInt("auto_num_channels", autoConfig.numChannels);
        // The sampling rate is kept as a long while the other numbers are ints; reading a key with
        // a getter of another type throws ClassCastException, so each get and put pair must keep
        // the same type.
        autoConfig.samplingRate = sharedPreferences.getLong("auto_sample_rate", autoConfig.samplingRate);
        autoConfig.fileExtension = sharedPreferences.getString("auto_file_ext", autoConfig.fileExtension);
        configData.auto = autoConfig;

        ConfigResponse.AudioConfig highConfig = new ConfigResponse.AudioConfig();
        highConfig.abr = sharedPreferences.getString("high_abr", highConfig.abr);
        highConfig.techReferenceId = sharedPreferences.getInt("high_tech_rid", highConfig.techReferenceId);
        highConfig.codec = sharedPreferences.getString("high_codec", highConfig.codec);
        highConfig.codecType = sharedPreferences.getString("high_codec_type", highConfig.codecType);
        highConfig.bitRate = sharedPreferences.getInt("high_bit_rate", highConfig.bitRate);
        highConfig.numChannels = sharedPreferences.getInt("high_num_channels", highConfig.numChannels);
        highConfig.samplingRate = sharedPreferences.getLong("high_sample_rate", highConfig.samplingRate);
        highConfig.fileExtension = sharedPreferences.getString("high_file_ext", highConfig.fileExtension);
        configData.high = highConfig;

        ConfigResponse.AudioConfig lowConfig = new ConfigResponse.AudioConfig();
        lowConfig.abr = sharedPreferences.getString("low_abr", lowConfig.abr);
        lowConfig.techReferenceId = sharedPreferences.getInt("low_tech_rid", lowConfig.techReferenceId);
        lowConfig.codec = sharedPreferences.getString("low_codec", lowConfig.codec);
        lowConfig.codecType = sharedPreferences.getString("low_codec_type", lowConfig.codecType);
        lowConfig.bitRate = sharedPreferences.getInt("low_bit_rate", lowConfig.bitRate);
        lowConfig.numChannels = sharedPreferences.getInt("low_num_channels", lowConfig.numChannels);
        lowConfig.samplingRate = sharedPreferences.getLong("low_sample_rate", lowConfig.samplingRate);
        lowConfig.fileExtension = sharedPreferences.getString("low_file_ext", lowConfig.fileExtension);
        configData.low = lowConfig;

        ConfigResponse.AudioConfig mediumConfig = new ConfigResponse.AudioConfig();
        mediumConfig.abr = sharedPreferences.getString("medium_abr", mediumConfig.abr);
        mediumConfig.techReferenceId = sharedPreferences.getInt("medium_tech_rid", mediumConfig.techReferenceId);
        mediumConfig.codec = sharedPreferences.getString("medium_codec", mediumConfig.codec);
        mediumConfig.codecType = sharedPreferences.getString("medium_codec_type", mediumConfig.codecType);
        mediumConfig.bitRate = sharedPreferences.getInt("medium_bit_rate", mediumConfig.bitRate);
        mediumConfig.numChannels = sharedPreferences.getInt("medium_num_channels", mediumConfig.numChannels);
        mediumConfig.samplingRate = sharedPreferences.getLong("medium_sample_rate", mediumConfig.samplingRate);
        mediumConfig.fileExtension = sharedPreferences.getString("medium_file_ext", mediumConfig.fileExtension);
        configData.medium = mediumConfig;

        response.audioConfig = configData;

        return response;
    }

    /**
     * Writes every field that getConfig reads. The whole config must be populated: a null appInfo,
     * audioConfig or any of the four tiers throws NullPointerException before apply() runs, and
     * the discarded Editor leaves the stored values unchanged. A null string field removes its
     * key, so the next getConfig returns that field's initial value.
     */
    public static void saveConfig(Context context, ConfigResponse config) {
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        editor.putString("subscription_url", config.subscriptionUrl);
        editor.putInt("song_preview_duration", config.songPreviewDuration);
        editor.putString("header_enrichment_url", config.headerEnrichmentUrl);
        editor.putString("upload_music_url", config.uploadMusicUrl);
        editor.putString("upload_music_message", config.uploadMusicMessage);
        editor.putString("analytics_url", config.analyticsUrl);
        editor.putInt("is_update_required", config.appInfo.updateRequired);
        editor.putString("update_message", config.appInfo.updateMessage);
        editor.putInt("cache_size", config.appInfo.cacheSize);
        editor.putInt("update_popup_frequency", config.appInfo.updatePopupFrequency);
        editor.putString("updated_app_version", config.appInfo.latestAppVersion);

        editor.putString("domain_name", config.audioConfig.domainName);
        editor.putString("auto_abr", config.audioConfig.auto.abr);
        editor.putInt("auto_tech_rid", config.audioConfig.auto.techReferenceId);
        editor.putString("auto_codec", config.audioConfig.auto.codec);
        editor.putString("auto_codec_type", config.audioConfig.auto.codecType);
        editor.putInt("auto_bit_rate", config.audioConfig.auto.bitRate);
        editor.putInt("auto_num_channels", config.audioConfig.auto.numChannels);
        editor.putLong("auto_sample_rate", config.audioConfig.auto.samplingRate);
        editor.putString("auto_file_ext", config.audioConfig.auto.fileExtension);

        editor.putString("high_abr", config.audioConfig.high.abr);
        editor.putInt("high_tech_rid", config.audioConfig.high.techReferenceId);
        editor.putString("high_codec", config.audioConfig.high.codec);
        editor.putString("high_codec_type", config.audioConfig.high.codecType);
        editor.putInt("high_bit_rate", config.audioConfig.high.bitRate);
        editor.putInt("high_num_channels", config.audioConfig.high.numChannels);
        editor.putLong("high_sample_rate", config.audioConfig.high.samplingRate);
        editor.putString("high_file_ext", config.audioConfig.high.fileExtension);

        editor.putString("low_abr", config.audioConfig.low.abr);
        editor.putInt("low_tech_rid", config.audioConfig.low.techReferenceId);
        editor.putString("low_codec", config.audioConfig.low.codec);
        editor.putString("low_codec_type", config.audioConfig.low.codecType);
        editor.putInt("low_bit_rate", config.audioConfig.low.bitRate);
        editor.putInt("low_num_channels", config.audioConfig.low.numChannels);
        editor.putLong("low_sample_rate", config.audioConfig.low.samplingRate);
        editor.putString("low_file_ext", config.audioConfig.low.fileExtension);

        editor.putString("medium_abr", config.audioConfig.medium.abr);
        editor.putInt("medium_tech_rid", config.audioConfig.medium.techReferenceId);
        editor.putString("medium_codec", config.audioConfig.medium.codec);
        editor.putString("medium_codec_type", config.audioConfig.medium.codecType);
        editor.putInt("medium_bit_rate", config.audioConfig.medium.bitRate);
        editor.putInt("medium_num_channels", config.audioConfig.medium.numChannels);
        editor.putLong("medium_sample_rate", config.audioConfig.medium.samplingRate);
        editor.putString("medium_file_ext", config.audioConfig.medium.fileExtension);

        // apply() makes all puts visible in memory as one batch, so a getConfig right after this
        // sees the new values while the disk write is still pending.
        editor.apply();
    }

    /**
     * Mirrors saveUserData key for key; a missing key keeps the new UserData object's initial
     * value. Keys do not always follow field names: profession is kept under "user_preference" and
     * firstName under "user_name".
     */
    public static UserData getUserData(Context context) {
        SharedPreferences sharedPreferences = getUserPreferences(context);
        UserData userData = new UserData();
        userData.userId = sharedPreferences.getLong("user_id", userData.userId);
        userData.mobileNumber = sharedPreferences.getString("user_mobile", userData.mobileNumber);
        userData.firstName = sharedPreferences.getString("user_name", userData.firstName);
        userData.profession = sharedPreferences.getString("user_preference", userData.profession);
        userData.emailId = sharedPreferences.getString("user_email", userData.emailId);
        userData.dob = sharedPreferences.getString("user_dob", userData.dob);
        userData.image = sharedPreferences.getString("user_image", userData.image);
        userData.facebookConnect = sharedPreferences.getBoolean("user_facebook", userData.facebookConnect);
        userData.googleConnect = sharedPreferences.getBoolean("user_google", userData.googleConnect);
        userData.notificationEnabled = sharedPreferences.getBoolean("notification_enabled", userData.notificationEnabled);
        userData.paidUser = sharedPreferences.getBoolean("paid_user", userData.paidUser);
        userData.subscriptionStartDate = sharedPreferences.getString("subscription_start_date", userData.subscriptionStartDate);
        userData.subscriptionEndDate = sharedPreferences.getString("subscription_end_date", userData.subscriptionEndDate);
        userData.language = sharedPreferences.getString("language", userData.language);
        return userData;
    }

    /**
     * "user_id", "user_name", "user_preference" and "user_email" are also read by
     * getUserRegistration, so saving here changes what that method returns for those fields.
     */
    public static void saveUserData(Context context, UserData userData) {
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        editor.putLong("user_id", userData.userId);
        editor.putString("user_mobile", userData.mobileNumber);
        editor.putString("user_name", userData.firstName);
        editor.putString("user_preference", userData.profession);
        editor.putString("user_email", userData.emailId);
        editor.putString("user_dob", userData.dob);
        editor.putString("user_image", userData.image);
        editor.putBoolean("user_facebook", userData.facebookConnect);
        editor.putBoolean("user_google", userData.googleConnect);
        editor.putBoolean("notification_enabled", userData.notificationEnabled);
        editor.putBoolean("paid_user", userData.paidUser);
        editor.putString("subscription_start_date", userData.subscriptionStartDate);
        editor.putString("subscription_end_date", userData.subscriptionEndDate);
        editor.putString("language", userData.language);

        editor.apply();
    }

    /**
     * Builds the registration record from the same "user" file. userId and email come from keys
     * that both saveUserData and saveUserRegistration write, so whichever ran later decides them.
     * firstName and last_name come from the keys getUserData uses for firstName and profession.
     */
    public static UserRegistrationResponse.RegData.UserRegistration getUserRegistration(Context context) {
        SharedPreferences sharedPreferences = getUserPreferences(context);
        UserRegistrationResponse.RegData.UserRegistration userData = new UserRegistrationResponse.RegData.UserRegistration();
        userData.userId = sharedPreferences.getLong("user_id", userData.userId);
        // "status" is written as an int by both saveUserRegistration and saveSubscriptionDetails,
        // so this returns whichever of the two was saved last.
        userData.status = sharedPreferences.getInt("status",userData.status);
        userData.firstName = sharedPreferences.getString("user_name", userData.firstName);
        userData.last_name = sharedPreferences.getString("user_preference", userData.last_name);
        userData.email = sharedPreferences.getString("user_email", userData.email);
        userData.gender = sharedPreferences.getString("gender", userData.gender);
        userData.productName = sharedPreferences.getString("product_Name", userData.productName);
        userData.blaze_user = sharedPreferences.getString("blaze_user", userData.blaze_user);
        userData.package_end_date = sharedPreferences.getString("package_end_date", userData.package_end_date);
        userData.package_start_date = sharedPreferences.getString("package_start_date", userData.package_start_date);

        return userData;
    }

    /**
     * Writes the registration record into the "user" file; "user_id", "user_email" and "status"
     * overlap keys written by other savers in this class. A null string field removes its key
     * rather than storing null.
     */
    public static void saveUserRegistration(Context context, UserRegistrationResponse.RegData.UserRegistration data) {
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        editor.putLong("user_id", data.userId);
        editor.putInt("status", data.status);
        editor.putString("firstName", data.firstName);
        editor.putString("lastName", data.last_name);
        editor.putString("user_email", data.email);
        editor.putString("gender", data.gender);
        editor.putString("product_Name", data.productName);
        editor.putString("blaze_user", data.blaze_user);
        editor.putString("package_end_date", data.package_end_date);
        editor.putString("package_start_date", data.package_start_date);

        editor.apply();
    }

    /**
     * A missing key reads as false here but as true in getBooleanPrefDefaultTrue. Callers must use
     * the same variant for a given key, or an unset flag reads differently depending on which one
     * they call.
     */
    public static boolean getBooleanPref(Context context, String key) {
        return getUserPreferences(context).getBoolean(key, false);
    }

    public static boolean getBooleanPrefDefaultTrue(Context context, String key) {
        return getUserPreferences(context).getBoolean(key, true);
    }

    /**
     * The generic setters write into the same "user" file as the structured methods, so a key such
     * as "status" or "user_id" set here is seen by them. Storing a different type under such a key
     * makes their typed getter throw ClassCastException.
     */
    public static void setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * -1 marks an unset key, so it can be told apart from a stored 0 unless -1 itself was saved.
     */
    public static long getLongPref(Context context, String key) {
        return getUserPreferences(context).getLong(key, -1L);
    }

    public static void setLongPref(Context context, String key, long value) {
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * A missing key yields the empty default rather than null.
     */
    public static String getStringPref(Context context, String key) {
        return getUserPreferences(context).getString(key, "");
    }

    public static void setStringPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key gives 0 here. getIntPrefDefault30 reads the same stored value but defaults to
     * 30, so an unset key gives 30 there and 0 here.
     */
    public static int getIntPref(Context context, String key) {
        return getUserPreferences(context).getInt(key, 0);
    }

    public static int getIntPrefDefault30(Context context, String key) {
        return getUserPreferences(context).getInt(key, 30);
    }

    public static void setIntPref(Context context, String key, int value) {
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * All methods except the device pair go through here, so renaming "user" would leave every
     * previously saved value unreachable. MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences getUserPreferences(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * None of the structured readers in this class uses these keys except "status", which
     * getUserRegistration reads. Most keys carry a sub_ prefix, but "status" is shared with
     * saveUserRegistration, so this call replaces the status that method stored. A null
     * subscriptionDetails throws before anything is written.
     */
    public static void saveSubscriptionDetails(Context context, SubscriptionDetails subscriptionDetails) {
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        editor.putLong("sub_id", subscriptionDetails.id);
        editor.putString("sub_date_time", subscriptionDetails.datetime);
        editor.putLong("sub_user_id", subscriptionDetails.userId);
        editor.putInt("status", subscriptionDetails.status);
        editor.putLong("sub_product_id", subscriptionDetails.product_id);
        editor.putString("update_datetime", subscriptionDetails.update_datetime);
        editor.putString("last_billing_request", subscriptionDetails.last_billing_request);
        editor.putString("sub_grace_period", subscriptionDetails.grace_period);
        editor.putString("sub_package_end_date", subscriptionDetails.package_end_date);
        editor.putString("sub_package_start_date", subscriptionDetails.package_start_date);
        editor.putString("is_blaze_subscriber", subscriptionDetails.blaze_user);
        editor.putString("sub_retry_count", subscriptionDetails.retry_count);
        editor.putString("sub_remarks", subscriptionDetails.remarks);
        editor.putString("sub_package_name", subscriptionDetails.package_name);
        editor.putString("unsub_message", subscriptionDetails.unsub_message);
        editor.putString("sub_package_type", subscriptionDetails.package_type);

        editor.apply();
    }

    /**
     * Copies the current static Device fields into the separate "device_pref" file. "device_os"
     * and "source_id" are fixed strings, and loadDeviceInfo never reads them back.
     */
    public static void saveDeviceInfo(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("device_pref", Context.MODE_PRIVATE).edit();
        editor.putString("device_id", Device.DeviceId);
        editor.putString("app_version", Device.AppVersion);
        editor.putString("device_model", Device.Model);
        // This key string must stay exactly as written, matching the one loadDeviceInfo reads, or
        // the stored OS version is never restored.
        editor.putString("device_os_verison", Device.OsVersion);
        editor.putString("device_os", "Android");
        editor.putString("source_id", "1");
        editor.putString("device_img_size", Device.ImageSize);
        editor.apply();
    }

    /**
     * Overwrites the static Device fields with stored values and keeps the current value for any
     * key never saved. Call order matters: a field set to a fresh value before this runs is
     * replaced by the value saved earlier. For example, an AppVersion set at startup would revert
     * to the one stored on a previous run.
     */
    public static void loadDeviceInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device_pref", Context.MODE_PRIVATE);
        Device.DeviceId = sharedPreferences.getString("device_id", Device.DeviceId);
        Device.AppVersion = sharedPreferences.getString("app_version", Device.AppVersion);
        Device.Model = sharedPreferences.getString("device_model", Device.Model);
        Device.OsVersion = sharedPreferences.getString("device_os_verison", Device.OsVersion);
        Device.ImageSize = sharedPreferences.getString("device_img_size", Device.ImageSize);
    }

    /**
     * Uses the same "user" file, so getLongPref("sub_time_stamp") reads the same stored value.
     */
    public static void setSubTimeStamp(Context context, long timestamp) {
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        editor.putLong("sub_time_stamp", timestamp);
        editor.apply();
    }

    /**
     * Defaults to 0, unlike getLongPref's -1. An unset stamp reads as 0 here but as -1 through
     * getLongPref on the same key.
     */
    public static long getSubTimeStamp(Context context) {
        return getUserPreferences(context).getLong("sub_time_stamp", 0L);
    }

    /**
     * Overwrites the previous server timestamp; only the most recent value is kept.
     */
    public static void setServerTimestamp(Context context, long timestamp) {
        SharedPreferences.Editor editor = getUserPreferences(context).edit();
        editor.putLong("server_timestamp", timestamp);
        editor.apply();
    }

    /**
     * Returns 0 until setServerTimestamp has been called, so 0 cannot be told apart from a stored
     * zero timestamp.
     */
    public static long getServerTimestamp(Context context) {
        return getUserPreferences(context).getLong("server_timestamp", 0L);
    }
}
