/*
 * Runs app startup. On create it records device details, applies the saved language and fetches
 * the remote config, whose update flag chooses between an update prompt and routing. Routing uses
 * a stored phone hash when there is one, either refreshing subscription info for a registered user
 * or registering a new one; otherwise it reads the hash from a header-enrichment XML response
 * fetched over mobile data. Every successful path ends in launchMainPlayback, which forwards the
 * launch intent's data and extras. Network steps that find no connection set noInternetPending,
 * and the connectivity receiver restarts the chain from fetchConfig on reconnect or offers offline
 * playback.
 */
package com.veltavex.beatz.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.veltavex.beatz.R;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.firebase.FirebaseHelper;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.ImageLoader;
import com.veltavex.beatz.util.Logger;
import com.veltavex.beatz.util.NetworkUtils;
import com.veltavex.beatz.net.BaseAPI;
import com.veltavex.beatz.net.dto.model.Device;
import com.veltavex.beatz.net.dto.response.ConfigResponse;
import com.veltavex.beatz.net.dto.response.SubscriptionResponse;
import com.veltavex.beatz.net.dto.response.UserRegistrationResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Startup screen whose steps chain through asynchronous callbacks and dialogs. Each failure dialog
 * offers Retry, which re-runs the failed step, or Cancel, which finishes the activity.
 */
public class SplashScreenActivity extends BaseActivity {

    private static final String logTag = Logger.getTag(SplashScreenActivity.class);

    /**
     * Built once in onCreate, registered in onResume and unregistered in onPause, so it only
     * reacts while the screen is in the foreground.
     */
    private ConnectivityReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;
    /**
     * One snackbar instance is reused, so the receiver can dismiss it on reconnect and show it
     * again on loss.
     */
    private Snackbar noInternetSnackbar;

    /**
     * Kept so the receiver never stacks a second offline dialog while one is showing, and can
     * dismiss it when the connection returns.
     */
    private AlertDialog weakConnectionDialog;

    /**
     * Tags are matched by their literal prefixed names, prefix included; the default
     * DocumentBuilderFactory is not namespace-aware, so getElementsByTagName compares the full
     * qualified name. These strings also serve as the keys of the map that parseResponse returns.
     */
    String responseMsgTag = "ns0:ResponseMsg";
    String responseCodeTag = "ns0:ResponseCode";
    String msisdnHashTag = "ns1:MsisdnHash";
    String blazeSubscriberTag = "ns1:BlazeSubscriber";
    /**
     * Set by handleParsedResponse from a fresh response, or by loadStoredCredentials from
     * preferences.
     */
    String msisdn = null;

    String isBlazeSubscriber = null;

    /**
     * Fetches the header-enrichment response off the main thread, then parses it on the UI thread.
     * An AsyncTask runs only once, so startHeaderEnrichment builds a new task, with a new empty
     * responseBody, for every attempt.
     */
    private class HeaderFetchTask extends AsyncTask<Void, Void, String> {
        StringBuilder responseBody = new StringBuilder();


        /**
         * The URL comes from the "header_enrichment_url" preference, or
         * BaseAPI.HEADER_ENRICHMENT_URL when that is empty. All lines are joined with their line
         * breaks removed, which XML parsing tolerates. An IOException is printed and whatever was
         * read so far is returned, so a failure before any data arrives yields an empty string.
         */
        protected String fetchHeaderContent(Void... params) {
            try {
                String url = AppPreferences.getStringPref(SplashScreenActivity.this, "header_enrichment_url");
                if (url.isEmpty()) {
                    url = BaseAPI.HEADER_ENRICHMENT_URL;
                }
                URL headerUrl = new URL(url);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) headerUrl.openConnection();
                httpUrlConnection.setRequestMethod("GET");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                String responseLine;
                while ((responseLine = in.readLine()) != null) {
                    responseBody.append(responseLine);
                }
                in.close();
                httpUrlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                // Logs the body on every exit path, including after an IOException.
                Logger.logError("finally", responseBody.toString());
            }
            return responseBody.toString();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchHeaderContent(params);
        }

        /**
         * Runs on the UI thread after the fetch. A non-empty body is parsed and routed. An empty
         * body means the fetch failed, so a retry dialog offers the whole enrichment again.
         */
        protected void onHeaderFetched(String result) {
            super.onPostExecute(result);
            dismissLoadingOnUiThread();
            if (!TextUtils.isEmpty(result)) {
                HashMap<String, String> map = parseResponse(result);
                handleParsedResponse(map);
            } else {
                showDualChoiceDialog(getString(R.string.message_something_went_wrong), getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startHeaderEnrichment();
                    }
                }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }

        }

        @Override
        protected void onPostExecute(String s) {
            // Delegates so the post-fetch handling lives in one named method.
            onHeaderFetched(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the loading indicator shows for the
            // whole fetch.
            showLoading();
        }
    }

    /**
     * Returns a map keyed by the tag-name fields. The message and code are always stored, as empty
     * strings when their elements are missing. The phone hash and subscriber flag are read only
     * when the code equals "0", and they are also saved to preferences so later launches skip
     * enrichment through loadStoredCredentials. On a parse failure an error snackbar shows and the
     * map comes back with whatever was added before the failure, often empty, which
     * handleParsedResponse treats as a failed lookup.
     */
    private HashMap<String, String> parseResponse(String xml) {
        HashMap<String, String> map = new HashMap<>();
        DocumentBuilder db;

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations so external entities are never resolved
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Runs only when the parser does not support the DOCTYPE feature; entity
                // references are then left unexpanded.
                documentBuilderFactory.setExpandEntityReferences(false);
            }
            db = documentBuilderFactory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            Document doc = db.parse(is);
            String responseMsg = elementText(doc, responseMsgTag);
            map.put(responseMsgTag, responseMsg);
            String responseCode = elementText(doc, responseCodeTag);
            map.put(responseCodeTag, responseCode);
            // Safe on a missing element, because elementText returns "" and
            // "".equalsIgnoreCase("0") is false.
            if (responseCode.equalsIgnoreCase("0")) {
                String str_msisdnHash = elementText(doc, msisdnHashTag);
                map.put(msisdnHashTag, str_msisdnHash);
                // "header_msisdn" is the key that registerUser, requestSubscriptionInfo and
                // loadStoredCredentials read later.
                AppPreferences.setStringPref(this, "header_msisdn", str_msisdnHash);
                String str_blazeSubscriber = elementText(doc, blazeSubscriberTag);
                map.put(blazeSubscriberTag, str_blazeSubscriber);
                AppPreferences.setStringPref(this, "is_blaze_subscriber", str_blazeSubscriber);
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();

            showErrorSnackbar(e.getMessage());
        }
        return map;
    }

    /**
     * A missing element reads as an empty one.
     */
    private static String elementText(Document doc, String tag) {
        // Only the first matching element in document order is used; any duplicates are ignored.
        Node node = doc.getElementsByTagName(tag).item(0);
        return node != null ? node.getTextContent() : "";
    }

    /**
     * Subscribes to topics, then hands off to main playback with whatever intent the activity
     * currently holds.
     */
    private void proceedWithStatus(int status) {
        FirebaseHelper.subscribeToTopics();
        launchMainPlayback(getIntent());
    }

    /**
     * Copies the launch intent's data URI and extras so a deep link or notification payload
     * reaches MainPlaybackActivity. CLEAR_TOP with SINGLE_TOP reuses an existing instance rather
     * than stacking a new one. The fade override is applied right after startActivity and finish,
     * so it replaces the default transition.
     */
    private void launchMainPlayback(Intent launchIntent) {
        Intent intent = new Intent();
        intent.putExtra("className", MainPlaybackActivity.class.getName());
        if (launchIntent.getData() != null) {
            intent.setData(launchIntent.getData());
        }
        if (launchIntent.getExtras() != null) {
            intent.putExtras(launchIntent.getExtras());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClass(this, MainPlaybackActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The user id is also stored on its own as the long "user_id". Subscription details are saved
     * only when the response carries them, so a stored value from an earlier session stays in
     * place otherwise.
     */
    private void saveRegistration(UserRegistrationResponse.RegData data) {
        AppPreferences.setLongPref(this, "user_id", data.userRegistration.userId);

        AppPreferences.saveUserRegistration(this, data.userRegistration);

        if (data.userSubscriptionDetails != null) {
            AppPreferences.saveSubscriptionDetails(this, data.userSubscriptionDetails);
        }
    }

    /**
     * Registration proceeds only when the code is "0" and a non-empty hash came back. Any other
     * case, including the empty map from a failed parse, shows the same message instead. For
     * example, code "0" with an empty hash element gives msisdn "", so the message path is taken.
     */
    private void handleParsedResponse(HashMap<String, String> map) {
        if (map.containsKey(responseCodeTag)
                && map.get(responseCodeTag).equalsIgnoreCase("0")) {
            msisdn = map.get(msisdnHashTag);
            isBlazeSubscriber = map.get(blazeSubscriberTag);
            if (!TextUtils.isEmpty(msisdn)) {
                registerUser();
            } else {
                showMessage(getString(R.string.switch_to_safaricom_message));
            }
        } else {
            showMessage(getString(R.string.switch_to_safaricom_message));
        }
    }

    /**
     * Needs "header_msisdn" in preferences, because the request body sends it as "msisdn". When
     * offline it sets noInternetPending and returns, and the receiver later restarts the flow from
     * fetchConfig.
     */
    private void requestSubscriptionInfo() {
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            noInternetPending = true;
            showErrorSnackbar(getString(R.string.no_internet_connection));
            return;
        }

        showLoading();

        Map<String, String> body = new HashMap<>();
        body.put("msisdn", AppPreferences.getStringPref(getApplicationContext(), "header_msisdn"));

        ApiFactory.createApi(this, "https://billing.example:8080/MobileBilling/")
                .subscriptionInfo(body)
                .enqueue(new Callback<SubscriptionResponse>() {
                    @Override
                    public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
                        try {
                            dismissLoadingOnUiThread();
                            SubscriptionResponse apiWarpper = response.body();
                            if (response.isSuccessful() && apiWarpper != null) {
                                SubscriptionResponse.SubscriptionData responseData = apiWarpper.data;
                                // A non-zero code still continues: it falls back to the "status"
                                // int stored earlier, so a registered user gets in when the server
                                // does not confirm.
                                if (responseData.responseCode == 0) {
                                    Logger.logError("sub data", "" + responseData.userSubscriptionDetails.status);
                                    // The timestamp and details are saved before proceeding, so
                                    // MainPlaybackActivity reads the fresh values.
                                    AppPreferences.setSubTimeStamp(getApplicationContext(), apiWarpper.timestamp);
                                    AppPreferences.saveSubscriptionDetails(getApplicationContext(), responseData.userSubscriptionDetails);
                                    proceedWithStatus(responseData.userSubscriptionDetails.status);
                                } else {
                                    int status = AppPreferences.getIntPref(SplashScreenActivity.this, "status");
                                    proceedWithStatus(status);
                                }
                            } else {
                                showDualChoiceDialog(getString(R.string.message_something_went_wrong), getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestSubscriptionInfo();
                                    }
                                }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            }
                        } catch (
                                Exception e
                                )

                        {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<SubscriptionResponse> call, Throwable t) {
                        try {
                            dismissLoadingOnUiThread();
                            // Transport failures such as timeouts or DNS errors get the same retry
                            // dialog as an unsuccessful HTTP response.
                            showDualChoiceDialog(getString(R.string.message_something_went_wrong), getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestSubscriptionInfo();
                                }
                            }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fills the static Device fields that registerUser sends as "deviceId". onCreate calls this
     * first, so the fields are set before any request is made. The values are also saved to
     * preferences.
     */
    private void initDeviceInfo() {
        Device.DeviceId = AppActions.getAndroidId(this);
        Device.Model = AppActions.deviceName();
        Device.OsVersion = Build.VERSION.RELEASE;
        Device.AppVersion = AppActions.getAppVersion(this);
        Device.ImageSize = ImageLoader.getThumbSize(this);
        Logger.logError(logTag,
            "device id=" + Device.DeviceId + "\n Model=" + Device.Model + "\n OS=Android" + "\n OS_VERSION=" + Device.OsVersion + "\n App Version=" + Device.AppVersion + "\n SourceId=1\n Image_Size=" + Device.ImageSize);
        AppPreferences.saveDeviceInfo(this);
    }

    /**
     * A user counts as registered only when a stored registration exists and its userId is
     * positive. A stored record with userId 0 leads to registration again.
     */
    private boolean hasRegisteredUser() {
        UserRegistrationResponse.RegData.UserRegistration user = AppPreferences.getUserRegistration(this);
        return user != null && user.userId > 0;
    }

    /**
     * Shown when no hash is stored and the device is not on a mobile network. Yes starts header
     * enrichment, which, still off mobile data, goes on to the mobile-data prompt. No offers to
     * dial the purchase code.
     */
    private void askHasBundles() {
        showDualChoiceDialog(getString(R.string.have_safari_internet_bundles), getString(R.string.dialog_yes),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //start enrichment
                    startHeaderEnrichment();
                }
            }, getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dial code resource is substituted into the message's format placeholder.
                    final String dialCode = getString(R.string.dial_code_blaze_user);
                    String message = String.format(getString(R.string.dial_to_buy_bundles), dialCode);
                    showDualChoiceDialog(message, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // Uri.encode makes characters such as '#' part of the number rather
                            // than the start of a URI fragment. Request code 555 makes
                            // onActivityResult route again when the dialer returns.
                            intent.setData(Uri.parse("tel:" + Uri.encode(dialCode)));
                            startActivityForResult(intent, 555);
                        }
                    }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            });
    }

    /**
     * Sends the stored hash, the stored subscriber flag, sourceId "1" and the deviceId set by
     * initDeviceInfo. Offline, it sets noInternetPending and returns without a request.
     */
    private void registerUser() {
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            noInternetPending = true;
            showErrorSnackbar(getString(R.string.no_internet_connection));
            return;
        }
        showLoading();

        Map<String, String> map = new HashMap<>();
        map.put("msisdn", AppPreferences.getStringPref(getApplicationContext(), "header_msisdn"));
        map.put("userStatus", AppPreferences.getStringPref(getApplicationContext(), "is_blaze_subscriber"));
        map.put("sourceId", "1");
        map.put("deviceId", Device.DeviceId);

        ApiFactory.createApi(this, "https://billing.example:8080/MobileBilling/").userRegistration(map).enqueue(new Callback<UserRegistrationResponse>() {
            @Override
            public void onResponse(Call<UserRegistrationResponse> call, Response<UserRegistrationResponse> response) {
                try {
                    dismissLoadingOnUiThread();
                    UserRegistrationResponse apiWarpper = response.body();
                    if (response.isSuccessful() && apiWarpper != null) {
                        // On success the registration is saved before proceeding, so
                        // hasRegisteredUser is true on later launches, and the next start goes to
                        // requestSubscriptionInfo instead.
                        if (apiWarpper.data.responseCode == 0) {
                            //Login or Registration successful
                            // Save registration values.
                            Logger.logError(logTag, "Registration Successful" + apiWarpper.data.userRegistration.userId);
                            saveRegistration(apiWarpper.data);
                            //Proceed with status
                            proceedWithStatus(apiWarpper.data.userRegistration.status);
                            FirebaseHelper.subscribeToTopics();
                        } else {
                            // Server-side rejections show the server's own responseMsg instead of
                            // the generic text, with the same retry and cancel choices.
                            showDualChoiceDialog(apiWarpper.responseMsg, getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    registerUser();
                                }
                            }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        }
                    } else {
                        showDualChoiceDialog(getString(R.string.message_something_went_wrong), getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                registerUser();
                            }
                        }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<UserRegistrationResponse> call, Throwable t) {
                try {
                    dismissLoadingOnUiThread();
                    showDualChoiceDialog(getString(R.string.message_something_went_wrong), getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            registerUser();
                        }
                    }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads both fields from preferences. Returns true only for a non-null, non-empty hash; the
     * subscriber flag is loaded but does not affect the result.
     */
    private boolean loadStoredCredentials() {
        msisdn = AppPreferences.getStringPref(this, "header_msisdn");
        isBlazeSubscriber = AppPreferences.getStringPref(this, "is_blaze_subscriber");
        return msisdn != null && msisdn.length() > 0;
    }

    /**
     * When no language is saved, the English resource string is used and stored, so the choice
     * persists. Because onCreate calls this before setContentView, the layout inflates with the
     * chosen locale.
     */
    private void applyLanguage() {
        String lang = AppPreferences.getStringPref(this, "language_selected");
        if (TextUtils.isEmpty(lang)) {
            lang = getString(R.string.language_english);
            AppPreferences.setStringPref(this, "language_selected", getString(R.string.language_english));
        }
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * The decision tree after the update check. A stored hash leads to a subscription refresh for
     * a registered user, or to registration otherwise. Without a hash, a mobile network goes
     * straight to header enrichment, and any other network asks about bundles first. Also called
     * from onActivityResult after the settings screen or the dialer returns.
     */
    private void routeAfterUpdateCheck() {
        if (loadStoredCredentials()) {
            //go check for user if previously registered
            if (hasRegisteredUser()) {
                //request subscription info for the existing user
                requestSubscriptionInfo();
            } else {
                //register the new user
                registerUser();
            }
        } else {
            if (!NetworkUtils.isMobileNetwork(this)) {
                //Non-Mobile network. ask user for option;
                //ask user if they have internet bundles.
                askHasBundles();
            } else {
                startHeaderEnrichment();
            }
        }
    }

    /**
     * The dialog is built only if the app's own package info can be read; otherwise nothing is
     * shown and routing does not continue. It cannot be dismissed by the back key or an outside
     * tap, so the user must pick Update or Cancel.
     */
    private void showUpdateDialog() {
        PackageManager manager = getPackageManager();
        try {
            manager.getPackageInfo(getPackageName(), 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.update,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            // Opens the store app through the market scheme, or the web store page
                            // when no app handles that scheme.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        // Ends the whole process after opening the store.
                        System.exit(0);
                    }
                }

            );
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setMessage(R.string.new_version_available);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
    }

    /**
     * Needs a connected mobile network. Mobile but not connected sets noInternetPending for the
     * receiver to resume. Not on mobile at all leads to the mobile-data prompt, since the phone
     * hash is read over mobile data.
     */
    public void startHeaderEnrichment() {
        //get msisdn from the network header
        if (NetworkUtils.isMobileNetwork(getApplicationContext())) {
            if (!NetworkUtils.isMobileConnected(getApplicationContext())) {
                noInternetPending = true;
                showErrorSnackbar(getString(R.string.no_internet_connection));
                return;
            }
            HeaderFetchTask headerFetchTask = new HeaderFetchTask();
            headerFetchTask.execute();
        } else {
            promptMobileData();
        }

    }

    /**
     * Opens the general settings screen with request code 9999. When the user comes back,
     * onActivityResult routes again, which re-checks the network type.
     */
    public void promptMobileData() {
        //promptTurnOnMobileData
        showDualChoiceDialog(getString(R.string.turn_on_mobile_data), getString(R.string.turn_on), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivityForResult(intent, 9999);
            }
        }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * The entry point of startup: called from onCreate, from its own retry dialog, and by the
     * receiver after a reconnect, so a dropped connection anywhere restarts from the config fetch.
     */
    public void fetchConfig() {
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            noInternetPending = true;
            showErrorSnackbar(getString(R.string.no_internet_connection));
            return;
        }

        showLoading();

        FirebaseHelper.subscribeToTopics();

        ApiFactory.createApi(this).config().enqueue(new Callback<ConfigResponse>() {
            @Override
            public void onResponse(Call<ConfigResponse> call, Response<ConfigResponse> response) {
                try {
                    dismissLoadingOnUiThread();
                    if (response != null && response.body() != null) {
                        // The config is saved and then read back through AppPreferences, so
                        // routing uses the same stored copy that the rest of the app reads.
                        AppPreferences.saveConfig(SplashScreenActivity.this, response.body());
                        ConfigResponse.AppInfo config = AppPreferences.getConfig(SplashScreenActivity.this).appInfo;

                        FirebaseHelper.subscribeToTopics();

                        // updateRequired 0 routes on, 3 shows the update dialog every time, and
                        // any other value is an optional update shown on a countdown.
                        if (config.updateRequired == 0) {
                            routeAfterUpdateCheck();
                        } else if (config.updateRequired == 3) {
                            showUpdateDialog();
                        } else {
                            //Update is optional
                            int updatePopupFrequency = AppPreferences.getIntPref(SplashScreenActivity.this, "update_popup_frequency");
                            int countLeft = AppPreferences.getIntPref(SplashScreenActivity.this, "last_update_count");
                            // A zero count shows the dialog and resets the count to the frequency;
                            // any other count drops by one and routes on. With a frequency of 3
                            // and a count of 0, one launch shows the dialog, the next three count
                            // 3 to 2, 2 to 1 and 1 to 0 while routing on, and the launch after
                            // that shows it again.
                            if (countLeft == 0) {
                                AppPreferences.setIntPref(SplashScreenActivity.this, "last_update_count", updatePopupFrequency);
                                showUpdateDialog();
                            } else {
                                AppPreferences.setIntPref(SplashScreenActivity.this, "last_update_count", countLeft - 1);
                                routeAfterUpdateCheck();
                            }
                        }
                    } else {
                        showDualChoiceDialog(getString(R.string.message_something_went_wrong), getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fetchConfig();
                            }
                        }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ConfigResponse> call, Throwable t) {
                try {
                    dismissLoadingOnUiThread();
                    showDualChoiceDialog(getString(R.string.message_something_went_wrong), getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fetchConfig();
                        }
                    }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings screen (9999) and the dialer (555) return here; either way routing
        // runs again, whatever resultCode is.
        if (requestCode == 9999 || requestCode == 555) {
            routeAfterUpdateCheck();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything that sends a request, because registerUser reads
        // Device.DeviceId.
        initDeviceInfo();
        connectivityReceiver = new ConnectivityReceiver();
        // The receiver is built but not registered here; onResume registers it with this filter.
        connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        noInternetSnackbar = makeSnackbar(getString(R.string.no_internet_connection), true);

        applyLanguage();
        setContentView(R.layout.activity_splashscreen);

        // Starts the whole asynchronous chain.
        fetchConfig();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the held intent so launchMainPlayback and the offline path forward the newest
        // data and extras.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (connectivityReceiver != null) {
            registerReceiver(connectivityReceiver, connectivityFilter);
        }
    }

    /**
     * Set by any network step that gave up for lack of connection. The receiver clears it on
     * reconnect and reruns fetchConfig, so each lost connection triggers at most one restart.
     */
    private boolean noInternetPending = false;

    /**
     * Inner so it can read the activity's snackbar, dialog and pending flag directly.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // On reconnect, shown offline UI is dismissed, and a pending step is restarted unless
            // the activity is finishing.
            if (NetworkUtils.isConnected(context)) {
                AppActions.logEvent("Internet", "Connected");

                if (noInternetSnackbar != null) {
                    noInternetSnackbar.dismiss();
                }
                if (weakConnectionDialog != null) {
                    weakConnectionDialog.dismiss();
                }

                if (!isFinishing() && noInternetPending) {
                    noInternetPending = false;
                    // check for update
                    fetchConfig();
                }
            } else {

                // Without a connection, offline playback is offered only when completed downloads
                // exist; otherwise only the snackbar shows.
                if (DownloadUtils.hasCompletedDownloads()) {
                    dismissLoadingOnUiThread();

                    // Skips a new dialog while one is already showing, because connectivity
                    // broadcasts can arrive repeatedly.
                    if (weakConnectionDialog == null || !weakConnectionDialog.isShowing()) {
                        weakConnectionDialog = showAlertDialog(
                            getString(R.string.no_internet), getString(R.string.go_offline_mode),
                            getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // launch playback in offline mode
                                    Intent intent = new Intent(SplashScreenActivity.this, MainPlaybackActivity.class);
                                    // MainPlaybackActivity receives the "offline_mode" flag
                                    // together with any launch extras, which are added after it.
                                    intent.putExtra("offline_mode", true);
                                    if (getIntent().getExtras() != null) {
                                        // pass on the launch extras
                                        intent.putExtras(getIntent().getExtras());
                                    }

                                    // clear previous activities from stack
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    noInternetSnackbar.show();
                                }
                            });

                        AppActions.logEvent("Internet ", "Connectivity is weak");
                    }

                } else {
                    if (noInternetSnackbar != null) {
                        noInternetSnackbar.show();
                    }
                }
            }
        }
    }

}
