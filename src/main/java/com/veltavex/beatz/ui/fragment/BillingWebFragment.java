/*
 * Shows a billing or purchase web page in a WebView and lets the page's JavaScript report results
 * back to the app. onCreate reads the arguments set by the factories. onActivityCreated loads the
 * page once onCreateView has built the views, and loadPage appends user identity and the purchase
 * kind as query parameters. The page then calls WebAppInterface: a paid-download result adds the
 * static currentSong to the library and requests an offline download, a subscription result saves
 * the details and refreshes the drawer, and back or skip calls leave the screen. A no-network
 * panel with a retry button replaces the WebView while the device is offline.
 */
package com.veltavex.beatz.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.veltavex.beatz.LibraryManager;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.firebase.FirebaseHelper;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.model.SubscriptionDetails;
import com.veltavex.beatz.net.dto.response.BaseResponse;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.ui.activity.BillingActivity;
import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.ui.activity.NavDrawerActivity;
import com.veltavex.beatz.ui.listeners.SongClickListener;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.Logger;
import com.veltavex.beatz.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingWebFragment extends BaseFragment {

    /**
     * Resource code of the song being bought, read from the "rcode" argument; loadPage sends it as
     * the rcode query parameter only for the "Purchase Song" title.
     */
    private String rcode;
    /**
     * Static, so every instance shares it and it outlives the fragment. newInstanceWithSong
     * overwrites it only when given a non-null song, and downloadResponse reads it to log, add and
     * download the purchased track.
     */
    public static Song currentSong;
    SongClickListener listener;

    /**
     * Creates the fragment for a page with no song, such as a plans page; no "rcode" argument is
     * written, so rcode reads back as null in onCreate.
     */
    public static BillingWebFragment newInstance(final String url, final String title) {
        final BillingWebFragment billingWebFragment = new BillingWebFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        billingWebFragment.setArguments(bundle);
        return billingWebFragment;

    }


    /**
     * A non-null song becomes the shared currentSong and supplies rcode. A null song stores a null
     * rcode but leaves currentSong holding whatever an earlier call set.
     */
    public static BillingWebFragment newInstanceWithSong(final String url, final
    String title,Song song,SongClickListener listener) {
        final BillingWebFragment billingWebFragment = new BillingWebFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        if(song != null) {
            currentSong = song;
            bundle.putString("rcode", song.resourceCode);
        }else{
            bundle.putString("rcode", null);
        }
        // The song also goes into the arguments under "SONG" through putSerializable, so Song has
        // to be Serializable.
        bundle.putSerializable("SONG", song);
        billingWebFragment.setArguments(bundle);
        billingWebFragment.setListener(listener);
        return billingWebFragment;

    }



    /**
     * Retries with the url field, so a retry reloads the same page with freshly built query
     * parameters.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadPage(url);
        }

    };

    /**
     * SINGLE_TOP with CLEAR_TOP brings an existing MainPlaybackActivity forward and removes the
     * activities above it rather than stacking a new one; the given activity is then finished.
     */
    private void navigateToPlayback(final Activity context) {
        final Intent intent = new Intent(context, MainPlaybackActivity.class);
        intent.putExtra("className", MainPlaybackActivity.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        context.finish();
    }


    private WebView webView;
    private LinearLayout noNetworkLayout;
    private Button retryButton;
    private String url;
    private String title;


    /**
     * Loading waits until here because loadPage needs webView and noNetworkLayout, which
     * onCreateView creates, and url and title, which onCreate sets.
     */
    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(false);
        loadPage(url);

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            url = getArguments().getString("url");
            title = getArguments().getString("title");
            rcode = getArguments().getString("rcode");
        }
        // title is null when no arguments were given, and loadPage then loads nothing.
        setActionBarTitle(title);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Inside BillingActivity the menu is emptied on every prepare, so the transparent menu
        // inflated in onCreateOptionsMenu appears only under other hosts.
        if (getActivity() != null && getActivity() instanceof BillingActivity) {
            menu.clear();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_transparent, menu);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The root is inflated without the container, so no layout params from the parent are
        // applied to it.
        final View rootView = View.inflate(getActivity(), R.layout.fragment_web_view, null);
        AnalyticsTracker.logGoogleScreen(getActivity(), "BillingInfoWeb");
        noNetworkLayout = rootView.findViewById(R.id.no_network);
        retryButton = noNetworkLayout.findViewById(R.id.button_retry_connection);
        retryButton.setOnClickListener(retryClickListener);
        webView = rootView.findViewById(R.id.web_view);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Passing true to clearCache also removes cached disk files, so each visit fetches the
        // billing page again.
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient());
        // jsInterface keeps the activity present when the view is created, and its callbacks use
        // it for UI-thread posting and navigation.
        jsInterface = new WebAppInterface(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches the @JavascriptInterface methods through the global name
        // AndroidFunction, and this only works with JavaScript enabled on the line above.
        webView.addJavascriptInterface(jsInterface, "AndroidFunction");
        webView.setWebViewClient(new PageWebViewClient());
        return rootView;
    }

    /**
     * Returns false and swaps the WebView for the no-network panel when offline. When online it
     * changes no visibility and leaves that to loadPage.
     */
    private boolean checkNetwork() {
        boolean connected = true;
        if (!NetworkUtils.isConnected(getActivity())) {
            connected = false;
            noNetworkLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryClickListener);
        }
        return connected;
    }

    private void loadPage(final String url) {
        if (checkNetwork()) {
            webView.setVisibility(View.VISIBLE);
            noNetworkLayout.setVisibility(View.GONE);
            StringBuilder header = new StringBuilder();

            // Both branches send msisdn, platform, userid, os and blazeUser. Only the title
            // "Purchase Song", in any case, selects download_option=alacarte and adds rcode; any
            // other title selects subscription and sets showed_plans to true. For example, the
            // title "purchase song" with rcode abc123 ends the query with
            // "os=android&rcode=abc123&blazeUser=...". StringBuilder writes a null value as the
            // text "null".
            if (title != null) {
                if (title.equalsIgnoreCase("Purchase Song")) {
                    header.append("msisdn=").append(AppPreferences.getStringPref(getActivity(), "header_msisdn")).append
                            ("&");
                    header.append("platform=app").append("&");
                    header.append("download_option=alacarte").append("&");
                    header.append("userid=").append(AppPreferences.getUserData(getActivity()).userId).append("&");
                    header.append("os=android").append("&");
                    header.append("rcode=").append(rcode).append("&");
                    header.append("blazeUser=").append(AppPreferences.getStringPref(getActivity(), "is_blaze_subscriber"));
                } else {
                    header.append("msisdn=").append(AppPreferences.getStringPref(getActivity(), "header_msisdn")).append
                            ("&");
                    header.append("platform=app").append("&");
                    header.append("download_option=subscription").append("&");
                    header.append("userid=").append(AppPreferences.getUserData(getActivity()).userId).append("&");
                    header.append("os=android").append("&");
                    header.append("blazeUser=").append(AppPreferences.getStringPref(getActivity(), "is_blaze_subscriber"));
                    AppPreferences.setBooleanPref(getActivity(), "showed_plans", true);
                }
                // A "?" is always placed before the parameters, so url is expected to carry no
                // query string of its own.
                webView.loadUrl(url + "?" + header.toString());
                Logger.logError("URL ", url + "?" + header.toString());

            }
        }
    }

    /**
     * Shows the progress dialog when each navigation starts and dismisses it when that navigation
     * finishes, so redirects inside the page show it again.
     */
    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            dismissDialog();
        }

        @Override
        public void onPageStarted(final WebView view, final String url,
                                  final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
        }


    }

    private WebAppInterface jsInterface;

    // Exposed to the billing page's JavaScript as "AndroidFunction".
    private class WebAppInterface {
        /**
         * Set once at construction. Unlike getActivity(), it stays set after the fragment
         * detaches; the callbacks use it for navigation and thread posting.
         */
        private Activity activity;

        private WebAppInterface(final Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void goToHome() {

        }

        /**
         * WebView calls interface methods on a background thread, so onBackPressed is posted to
         * the activity's UI thread.
         */
        @JavascriptInterface
        public void GoToBackPage() {
            AnalyticsTracker.logEvent(getActivity(), "Subscription", "Subscribe", "Back");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();

                }
            });

        }

        /**
         * Marks the plans as shown. When hosted in BillingActivity it goes straight to playback
         * and finishes the billing screen; from any other host it acts like back. Any exception
         * from these steps is printed and not rethrown.
         */
        @JavascriptInterface
        public void skipSubscription() {
            dismissDialog();
            try {
                AppPreferences.setBooleanPref(getActivity(), "showed_plans", true);
                AnalyticsTracker.logEvent(getActivity(), "Subscription", "Subscribe", "Skip");
                if (activity instanceof BillingActivity) {
                    navigateToPlayback(activity);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.onBackPressed();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * result is URL-encoded JSON. A responseCode of 0 means the purchase succeeded:
         * currentSong is logged, added to the library and queued for offline download. Any other
         * code shows a failure snackbar and logs responseMsg. Nothing runs while getActivity() is
         * null.
         */
        @JavascriptInterface
        public void downloadResponse(String result) {

            if (getActivity() != null) {
                dismissDialog();
                try {
                    String decoded = URLDecoder.decode(result, "UTF-8");
                    Log.e("download Response", " method result == " + decoded);
                    // Parsing into a JSONObject first means malformed text raises JSONException.
                    // The catch turns that into removing currentSong from the library and showing
                    // a generic error; Gson then maps the same JSON to BaseResponse.
                    JSONObject obj = new JSONObject(decoded);
                    Gson gson = new Gson();
                    BaseResponse response = gson.fromJson(obj.toString(), BaseResponse.class);
                    if (response.responseCode == 0) {
                        AnalyticsTracker.logEvent(getActivity(), "Download", "Paid",
                                currentSong.title+"__"+currentSong.resourceCode);
                        LibraryManager.getInstance().addSong(currentSong);
                        DownloadUtils.requestOfflineDownload(this.activity, currentSong);
                    } else {
                        showSnackbar(getString(R.string.download_failed));
                        AnalyticsTracker.logEvent(getActivity(), "Download", "Paid", response.responseMsg);
                    }


                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    LibraryManager.getInstance().removeSong(currentSong.resourceCode);
                    showSnackbar(getString(R.string.message_something_went_wrong));

                }

            }
        }


        /**
         * result is URL-encoded JSON whose userSubscriptionDetails object is saved as the
         * subscription, after which showed_plans is reset to false. A null result or a detached
         * fragment shows a failure instead, and only while the activity is not finishing.
         */
        @JavascriptInterface
        public void subscriptionResponse(String result) {

            dismissDialog();
            if (result != null && getActivity() != null) {
                try {
                    String decoded = URLDecoder.decode(result, "UTF-8");
                    JSONObject obj = new JSONObject(decoded);
                    JSONObject subObj = obj.getJSONObject("userSubscriptionDetails");
                    Gson gson = new Gson();
                    SubscriptionDetails details = gson.fromJson(obj.getJSONObject("userSubscriptionDetails").toString(),
                            SubscriptionDetails.class);
                    AppPreferences.saveSubscriptionDetails(getActivity(), details);
                    AppPreferences.setBooleanPref(getActivity(), "showed_plans", false);
                    AnalyticsTracker.logEvent(getActivity(), "Subscription", "Subscribe", "Success");

                    // refresh the drawer menu and stop playback after subscribing
                    if(getActivity() instanceof NavDrawerActivity) {
                        // The menu refresh and the media transport calls are posted to the UI
                        // thread because this callback runs on the WebView's JavaScript thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((NavDrawerActivity) getActivity()).updateMenuItems();
                                MediaControllerCompat.getMediaController(getActivity()).getTransportControls()
                                        .stop();
                                PlayQueue.getInstance().restorePreviousQueue();
                            }
                        });
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    showSnackbar("Subscription Failed");
                }finally {
                    // Runs whether parsing succeeded or threw, so topic subscriptions are renewed
                    // after every non-null result that arrives while the fragment is attached.
                    FirebaseHelper.subscribeToTopics();
                }

            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    showSnackbar("Subscription Failed");
                }
            }
        }

    }


    /**
     * The listener is kept only in this field and not in the arguments, so a fragment the system
     * recreates from its arguments starts without one.
     */
    public void setListener(SongClickListener listener) {
        this.listener = listener;
    }
}
