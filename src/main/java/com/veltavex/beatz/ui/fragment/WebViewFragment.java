/*
 * Displays a URL passed as an argument in a WebView, showing a no-network panel with a retry
 * button in place of the page when offline. onCreate reads the url and title arguments, and
 * onCreateView inflates the layout, configures the WebView and logs a screen event chosen by the
 * title. onActivityCreated then calls loadPage, which loads the URL only after the network check
 * passes. Back presses on the WebView walk its history first, and PageClient shows progress when a
 * page starts and dismisses it when the page finishes.
 */
package com.veltavex.beatz.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.util.NetworkUtils;

/**
 * Fragment to display web content in a WebView.
 */
public class WebViewFragment extends BaseFragment implements View.OnKeyListener {

    /**
     * The WebView for the Fragment
     */
    public WebView webView;

    /**
     * The URL to load on the WebView
     */
    private String url;

    private LinearLayout noNetworkLayout;
    private Button retryButton;

    /**
     * Filled from the arguments in onCreateView; onCreate uses a local variable of the same name
     * instead of this field.
     */
    public String title = "";
    public static WebViewFragment newInstance(String url, String title) {
        WebViewFragment instance = new WebViewFragment();

        // Create a bundle and attach arguments to it
        Bundle args = new Bundle();

        // These keys are read back in onCreate and onCreateView.
        args.putString("url", url);
        args.putString("title", title);

        instance.setArguments(args);
        return instance;
    }

    /**
     * Loads the URL in the WebView when the network is available.
     */
    private void loadPage() {
        // When offline, checkNetwork has already switched the view to the no-network panel, so
        // nothing is loaded.
        if (checkNetwork()) {
            webView.setVisibility(View.VISIBLE);
            noNetworkLayout.setVisibility(View.GONE);
            webView.loadUrl(url);
        }
    }

    /**
     * Shows the networks are available or not on the device.if not showing the no network layout.
     */
    private boolean checkNetwork() {
        boolean connected = true;
        // Hides the WebView and shows the retry panel when there is no connection.
        if (!NetworkUtils.isConnected(getActivity())) {
            noNetworkLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryListener);
            connected = false;
        }
        return connected;
    }

    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadPage();
        }
    };


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setBackEnabled(false);
        loadPage();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to empty when no arguments were supplied.
        String title = "";
        if (getArguments() != null) {
            url = getArguments().getString("url");
            title = getArguments().getString("title");
        }

        setActionBarTitle(title);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_transparent, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent; the fragment framework attaches the returned view itself.
        View root = View.inflate(getActivity(), R.layout.fragment_web_view,
                null);
        title = getArguments().getString("title");
        if (title != null) {
            // Matches the title against string resources, ignoring case; titles that match none of
            // them log no screen event.
            if (title.equalsIgnoreCase(getString(R.string.screen_title_contact_us)))
                AnalyticsTracker.logScreen(getActivity(), "ContactUsScreen");
            else if (title.equalsIgnoreCase(getString(R.string.screen_title_terms_of_use)))
                AnalyticsTracker.logScreen(getActivity(), "TermsofUseScreen");
            else if (title.equalsIgnoreCase(getString(R.string.screen_title_privacy_policy)))
                AnalyticsTracker.logScreen(getActivity(), "PrivacyPolicyScreen");
            else if (title.equalsIgnoreCase(getString(R.string.screen_title_about_us)))
                AnalyticsTracker.logScreen(getActivity(), "AboutUsScreen");
        }
        noNetworkLayout = root.findViewById(R.id.no_network);
        retryButton = noNetworkLayout.findViewById(R.id.button_retry_connection);
        // Attached up front so retry works even before checkNetwork first runs.
        retryButton.setOnClickListener(retryListener);


        webView = root.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient keeps link navigation inside this WebView and provides the
        // progress hooks.
        webView.setWebViewClient(new PageClient());
        webView.setOnKeyListener(this);

        return root;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // if it is a back action and the web view has a previous entry
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                        // When there is no history left, the event falls through so the host can
                        // handle back normally.
                        return true; // consume.
                    }
                    break;
            }
        }

        // not consume. send to others.
        return false;
    }

    /**
     * An implementation of WebViewClient implementation
     */
    private class PageClient extends WebViewClient {
        PageClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Dismisses the progress shown in onPageStarted; each page start and finish make a
            // pair.
            dismissDialog();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            showProgress();
        }
    }
}
