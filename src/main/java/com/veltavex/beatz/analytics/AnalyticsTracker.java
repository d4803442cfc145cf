/*
 * Reports user actions on songs and artists to Firebase Analytics, Google Analytics and a REST
 * analytics backend. trackEvent builds one string map from the Song or Artist, device fields and
 * user and campaign values read from preferences. It logs a Firebase event, which also sends a
 * Google Analytics hit through sendFirebaseEvent, then picks a backend call by event name. When
 * connected, the call is enqueued and any records held in OfflineAnalyticsStore are sent as a
 * batch. When offline, only play-done and estimated-minutes song events are stored for a later
 * batch.
 */
package com.veltavex.beatz.analytics;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.ResponseBody;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.OfflineAnalyticsStore;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Device;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.response.AnalyticsResponse;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.DisplayUtils;
import com.veltavex.beatz.util.NetworkUtils;
import com.veltavex.beatz.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnalyticsTracker {
    public static String getApiUrlV1(final Context context) {
        final String configured = AppPreferences.getStringPref(context, "analytics_url");
        return !TextUtils.isEmpty(configured) ? configured.concat("rest/").concat("v1/")
                : "https://api.example:8080/music_analytics/".concat("rest/").concat("v1/");
    }

    /**
     * Sends the same screen name to both services.
     */
    public static void logScreen(Activity activity, String screenName) {
        Log.i("Firebase Analytics", " Screen Name: " + screenName);

        // setCurrentScreen needs an Activity, which is why this method takes one while
        // logGoogleScreen accepts any Context.
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, null);

        logGoogleScreen(activity, screenName);
    }

    /**
     * A null object returns before anything is logged or sent; for any other object the switch
     * below reads fields of the local song or artist, whichever matches the event.
     */
    public static void trackEvent(Context context, Object object, String event) {
        if (object == null)
            return;
        // Both start as empty instances so the event cases can read their fields whatever type was
        // passed; only the one matching the object's type is replaced below.
        Song song = new Song();
        Artist artist = new Artist();



        Map<String, String> params = new HashMap<>();

        if (object instanceof Song) {
            song = (Song) object;
            params.put("resourceCode", song.resourceCode);

            // Arrays.toString renders the id array as "[12, 34]"; dropping the first and last
            // characters and then the spaces yields "12,34", and an empty array ("[]", length 2)
            // leaves the id as "".
            String artistId = String.valueOf(Arrays.toString(song.artistIdList));
            String finalArtistID = "";
            if (artistId.length() > 2)
                finalArtistID = artistId.substring(1, artistId.length() - 1);
            params.put("artistId", finalArtistID.replace(" ", ""));

            params.put("contentType", "VIDEO");
            params.put("songDownloadDate", song.downloadDate);
            params.put("songDownloadTime", song.downloadTime);
        } else if (object instanceof Artist) {
            artist = (Artist) object;
            params.put("artistId", String.valueOf(artist.id));
            params.put("contentId", String.valueOf(artist.id));
            params.put("contentType", "ARTIST");
        }

        // Device, user and playback fields added for every event type; the screen size pair is
        // read twice to form a value such as "1080x1920".
        params.put("userId", String.valueOf(AppPreferences.getLongPref(context, "user_id")));
        params.put("profileType", "APP");
        params.put("modelName", AppActions.deviceName());
        params.put("videoSource", "AWS");
        params.put("modelVersion", Build.VERSION.RELEASE);
        params.put("resolution", DisplayUtils.getScreenSizePair(context).first + "x" + DisplayUtils.getScreenSizePair(context).second);
        params.put("OS", "Android");
        params.put("deviceId", Device.DeviceId);
        params.put("osVersion", Device.OsVersion);
        params.put("appVersion", Device.AppVersion);
        params.put("model", Device.Model);
        params.put("source", "1");
        params.put("imgSize", Device.ImageSize);
        params.put("network", NetworkUtils.getNetworkGeneration(context));
        params.put("quality", AppActions.getStreamQuality(context));

        final String installID = AppPreferences.getStringPref(context, "install_campaign_id");
        final String storedCampaignId = AppPreferences.getStringPref(context, "campaignid");

        // A non-empty stored "campaignid" wins over the install campaign id, so the install id is
        // sent only while no campaign has been stored.
        final String finalUserCampaignId = !storedCampaignId.isEmpty() ? storedCampaignId : installID;
        params.put("campaignId", finalUserCampaignId);

        // Stays null for PAUSE, DELETE and any unlisted event name, so those only reach Firebase
        // and Google Analytics and skip the network and offline branch below.
        Call<ResponseBody> call = null;

        switch (event) {

            case "PLAY":
                logEvent(context, "Player", "Play", song.title + "__" + song.resourceCode);
                call = ApiFactory.createApi(context, getApiUrlV1(context)).playAnalytics(params);
                break;

            case "PAUSE":
                logEvent(context, "Player", "Pause", song.title + "__" + song.resourceCode);
                break;

            case "LIKE":
                logEvent(context, "Audio", "Like", song.title + "__" + song.resourceCode);
                call = ApiFactory.createApi(context, getApiUrlV1(context)).like(params);
                break;

            case "UNLIKE":
                logEvent(context, "Audio", "UnLike", song.title + "__" + song.resourceCode);
                call = ApiFactory.createApi(context, getApiUrlV1(context)).unLike(params);
                break;

            case "FOLLOW":
                logEvent(context, "Artist", "Follow", artist.title + "__" + artist.id);
                call = ApiFactory.createApi(context, getApiUrlV1(context)).follow(params);
                break;

            case "UNFOLLOW":
                logEvent(context, "Artist", "UnFollow", artist.title + "__" + artist.id);
                call = ApiFactory.createApi(context, getApiUrlV1(context)).unFollow(params);
                break;

            case "ADD_TO_QUEUE":
                // Overrides the contentType set from the Song above.
                params.put("contentType", "PLAYLIST");
                logEvent(context, "Audio", "AddToQueue", song.title + "__" + song.resourceCode);
                call = ApiFactory.createApi(context, getApiUrlV1(context)).addToQueue(params);
                break;

            case "REMOVE_FROM_QUEUE":
                params.put("contentType", "PLAYLIST");
                logEvent(context, "Audio", "removeFromQueue", song.title + "__" + song.resourceCode);
                call = ApiFactory.createApi(context, getApiUrlV1(context)).removeFromQueue(params);
                break;

            case "SKIZA":
                logEvent(context, "Audio", "SetAsSkiza", song.title + "__" + song.resourceCode);
                call = ApiFactory.createApi(context, getApiUrlV1(context)).skiza(params);
                break;

            case "DOWNLOAD":
                logEvent(context, "Audio", "Download", song.title + "__" + song.resourceCode);
                call = ApiFactory.createApi(context, getApiUrlV1(context)).download(params);
                break;

            // The label is the "utm_medium" query parameter of the share URL, or "App" when the
            // song has no share URL; here the song key is passed as the action and the campaign as
            // the label.
            case "SHARE":
                String campaign;
                Uri uri = null;
                if (!TextUtils.isEmpty(song.shareUrl))
                    uri = Uri.parse(song.shareUrl);
                if (uri != null) {
                    campaign = uri.getQueryParameter("utm_medium");
                } else {
                    campaign = "App";
                }

                logEvent(context, "Share", song.title + "__" + song.resourceCode, campaign);
                call = ApiFactory.createApi(context, getApiUrlV1(context)).shareAnalytics(params);
                break;

            case "DELETE":
                logEvent(context, "Audio", "Delete", song.title + "__" + song.resourceCode);

                break;

            // Integer division gives whole minutes, e.g. estimatedSeconds 150 puts "2" in
            // estimatedMinutesWatched and "150" in duration_in_seconds.
            case "PLAY_DONE":
            case "ESTIMATED_MINUTES":
                params.put("totalDurationInSeconds", String.valueOf(song.duration));
                params.put("estimatedMinutesWatched", String.valueOf(song.estimatedSeconds / 60));
                params.put("duration_in_seconds", String.valueOf(song.estimatedSeconds));

                // Must run after duration_in_seconds and userId are in the map, since it copies
                // them into "duration" and "customerId".
                fillCommonParams(context, params, object, "Stream");

                // Passing the resource code as bundle data and the seconds as value makes
                // sendFirebaseEvent attach the seconds to the bundle and send a valued Google
                // event.
                sendFirebaseEvent(context, "Player", "PlayDone", song.title, song.resourceCode, song.estimatedSeconds);

                call = ApiFactory.createApi(context, getApiUrlV1(context)).updateEstimatedMinutesWatched(params);
                break;
        }

        if (call != null) {

            // In this branch the built call is never enqueued; the parameters are kept only when
            // the event qualifies for offline saving.
            if (!NetworkUtils.isConnected(context)) {
                // REDIRECT TO OFFLINE TRACKING - SAVE RECORDS
                boolean requiresOfflineSaving = false;

                if (object instanceof Song) {

                    switch (event) {
                        case "PLAY_DONE":
                        case "ESTIMATED_MINUTES":
                            requiresOfflineSaving = true;
                            break;
                        default:
                            break;
                    }
                }

                if (requiresOfflineSaving) {

                    // PLAYDONE SPECIFIC PARAMS
                    if (params.containsKey("useType"))
                        params.put("useType", "OfflineStream");
                    cacheOfflineEvent(params);
                }
            } else {

                // SEND ONLINE REQUEST
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });

                // Each connected, tracked event also tries to upload any previously cached
                // records.
                sendOfflineTracking(context);
            }
        }
    }


    /**
     * The application object must be a BeatzApplication, otherwise the cast throws a
     * ClassCastException.
     */
    public static void logGoogleScreen(Context context, String screenName) {
        Log.i("Google Analytics", " Screen Name: " + screenName);

        Tracker tracker = ((BeatzApplication) context.getApplicationContext()).getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private static void logGoogleEvent(Context context, String category, String action, String label) {
        sendGoogleEvent(context, category, action, label, 0);
    }

    /**
     * A value is attached only when positive, so callers pass 0 to send an event without one.
     */
    private static void sendGoogleEvent(Context context, String category, String action, String label, long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label);
        if (value > 0)
            builder.setValue(value);
        ((BeatzApplication) context.getApplicationContext()).getTracker().send(builder.build());
    }

    /**
     * Passing null bundle data routes to the plain branch in sendFirebaseEvent, whose label is
     * used as is.
     */
    public static void logEvent(Context context, String category, String action, String label) {
        logEventWithLabel(context, category, action, label, null);
    }

    public static void logEventWithLabel(Context context, String category, String action, String label, String userBundleData) {
        sendFirebaseEvent(context, category, action, label, userBundleData, 0);
    }

    /**
     * Builds a SELECT_CONTENT bundle keyed by category and action, e.g. "Player","Play","Hit__R1"
     * gives {Player: Play, Play: Hit__R1}; with bundle data "R1" and value 150 it gives {Player:
     * PlayDone, PlayDone: Hit__R1, Hit: 150}.
     */
    private static void sendFirebaseEvent(Context context, String category, String action, String label, String userBundleData, long value) {
        Bundle bundle = new Bundle();
        bundle.putString(category, action);

        // Only this branch can carry a numeric value; without bundle data the value is ignored.
        if (userBundleData != null && !userBundleData.isEmpty()) {
            bundle.putString(action, label + "__" + userBundleData);

            if (value > 0) {
                bundle.putLong(label, value);
                sendGoogleEvent(context, category, action, label + "__" + userBundleData, value);
            } else {
                logGoogleEvent(context, category, action, label + "__" + userBundleData);
            }
        } else {
            bundle.putString(action, label);
            logGoogleEvent(context, category, action, label);
        }

        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // User id and "status" property are re-applied on every event so they reflect the latest
        // stored preferences.
        FirebaseAnalytics.getInstance(context).setUserId(String.valueOf(AppPreferences.getLongPref(context, "user_id")));
        FirebaseAnalytics.getInstance(context).setUserProperty("status", String.valueOf(AppPreferences.getIntPref(context, "status")));

    }

    /**
     * Adds the stream-reporting fields sent with play-done events.
     */
    private static void fillCommonParams(Context context, Map<String, String> params, Object object, String useType) {
        params.put("country", "Kenya");
        params.put("operator", "ExampleTel");
        // Value comes from the stored "header_msisdn" preference.
        params.put("mobileNumber", AppPreferences.getStringPref(context, "header_msisdn"));

        if (object instanceof Song)
            params.put("resourceCode", ((Song) object).resourceCode);

        // Date and time are taken when the event is built, so a cached offline record keeps the
        // time of the original event rather than its later upload.
        params.put("cdrDate", TimeUtils.formatCompactDate(System.currentTimeMillis()));
        params.put("cdrTime", TimeUtils.formatClockTime(System.currentTimeMillis()));
        params.put("category", "NA");
        params.put("subCategory", "NA");

        if (object instanceof Song) {
            // "duration" is set only when the caller already put duration_in_seconds in the map.
            if (params.containsKey("duration_in_seconds"))
                params.put("duration", params.get("duration_in_seconds"));
        }

        params.put("service", "Beatz");

        if (object instanceof Song)
            params.put("useType", useType);

        params.put("fileFormat", "mp3");
        params.put("contentDeliveryChannel", "Mobile Apps");
        // Chosen from the current subscription state at the time the event is built.
        params.put("commercialModelType", AppActions.isSubscribed(context) ? "SubscriptionModel" : "FreeOfChargeModel");
        params.put("subsciptionFrequency", AppPreferences.getStringPref(context, "sub_package_type"));
        params.put("distributionChannelType", "Internet");
        // Reads userId from the map, so callers must add it before calling this method or the
        // value is null.
        params.put("customerId", params.get("userId"));

        if (object instanceof Song) {
            params.put("songDownloadDate", ((Song) object).downloadDate);
            params.put("songDownloadTime", ((Song) object).downloadTime);
        }

        params.put("operatingSystem", "Android");

        if (object instanceof Song) {
            params.put("sourceOfStream", ((Song) object).sourceOfStream);
            params.put("sourceURI", ((Song) object).sourceUrl);
            params.put("trackURL", AppActions.getCleanShareUrl((Song) object));
        }
    }

    // CACHE OFFLINE TRACK EVENT
    private static void cacheOfflineEvent(Map<String, String> params) {
        // Stores the map passed in, so the caller should not change it afterwards.
        OfflineAnalyticsStore.getInstance().saveRecord(params);
    }

    private static boolean hasOfflineEvents() {
        return !OfflineAnalyticsStore.getInstance().getRecords().isEmpty();
    }

    // SEND STORED EVENTS
    private static void sendOfflineTracking(Context context) {
        // Sends the whole stored list in one batch request and only when the list is non-empty.
        if (hasOfflineEvents()) {
            ArrayList<Map<String, String>> params = OfflineAnalyticsStore.getInstance().getRecords();
            ApiFactory.createApi(context, getApiUrlV1(context)).offlineTracking(params).enqueue(new Callback<AnalyticsResponse>() {
                @Override
                public void onResponse(Call<AnalyticsResponse> call, Response<AnalyticsResponse> response) {
                    try {
                        if (response.body() != null) {
                            AnalyticsResponse apiResponse = response.body();
                            // Records are flushed only when the response body reports status 200;
                            // any other status or a failure leaves them for the next connected
                            // event.
                            if (apiResponse != null && apiResponse.getStatus() == 200) {
                                // FLUSH STORED RECORDS
                                OfflineAnalyticsStore.getInstance().flushRecords();
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions raised while reading the response are printed and the records
                        // stay stored.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<AnalyticsResponse> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Same prefix rule as getApiUrlV1, but without the "v1/" segment.
     */
    public static String getApiUrl(Context context) {
        final String configured = AppPreferences.getStringPref(context, "analytics_url");
        return !TextUtils.isEmpty(configured) ? configured.concat("rest/")
                : "https://api.example:8080/music_analytics/".concat("rest/");
    }
}
