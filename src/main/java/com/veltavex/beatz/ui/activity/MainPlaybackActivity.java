/*
 * Main screen that picks its content from the launch intent and keeps playback, downloads and
 * subscription data in step. handleIntent tries a deep link, then the offline downloads list, then
 * the home screen, both on create and on every new intent. When updateCurrentDescription runs, it
 * reloads the offline list once, or passes the player queue to prepareSongList when online.
 * onCreate starts a file observer and receiver over the download directory, which onDestroy
 * releases. Each onResume may request fresh subscription info and store it in preferences.
 */
package com.veltavex.beatz.ui.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.FileChangeObserver;
import com.veltavex.beatz.FileChangedReceiver;
import com.veltavex.beatz.PlaybackManager;
import com.veltavex.beatz.R;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.firebase.FirebaseHelper;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.response.SubscriptionResponse;
import com.veltavex.beatz.ui.fragment.AlbumDetailFragment;
import com.veltavex.beatz.ui.fragment.AlbumListFragment;
import com.veltavex.beatz.ui.fragment.ArtistDetailsFragment;
import com.veltavex.beatz.ui.fragment.ArtistListFragment;
import com.veltavex.beatz.ui.fragment.BillingWebFragment;
import com.veltavex.beatz.ui.fragment.GenreListFragment;
import com.veltavex.beatz.ui.fragment.HomeFragment2;
import com.veltavex.beatz.ui.fragment.RadioFragment;
import com.veltavex.beatz.ui.fragment.SongListFragment;
import com.veltavex.beatz.ui.fragment.SongListFragment2;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.Logger;
import com.veltavex.beatz.util.NetworkUtils;
import com.veltavex.beatz.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainPlaybackActivity extends PlayerBaseActivity {

    private static final String TAG = Logger.getTag(MainPlaybackActivity.class);
    private FileChangeObserver folderObserver;
    private FileChangedReceiver downloadReceiver;
    /**
     * Cleared once the offline song list has been reloaded. The online branch also clears it but
     * never reads it.
     */
    private boolean awaitingControllerSync = true;

    /**
     * Reads only the given intent. The media description is forwarded as-is, null if absent, and
     * CLEAR_TOP with SINGLE_TOP reuses an existing full-screen player rather than stacking
     * another.
     */
    private void openFullScreenIfRequested(Intent intent) {
        if (intent != null) {
            boolean requestOpenFullScreen = intent.getBooleanExtra(
                    "com.veltavex.beatz.EXTRA_START_FULLSCREEN", false);
            if (requestOpenFullScreen) {
                Intent fullScreenIntent = new Intent(this, FullScreenPlayerActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("com.veltavex.beatz.CURRENT_MEDIA_DESCRIPTION", (Parcelable) intent.getParcelableExtra
                                ("com.veltavex.beatz.CURRENT_MEDIA_DESCRIPTION"));
                startActivity(fullScreenIntent);
            }
        }
    }

    /**
     * Two sources. Extras without a data URI need a non-empty screen and message, and title and id
     * come from the extras. A data URI needs at least three path segments. With the app's scheme
     * they are screen, title and id. Otherwise the first is taken as host and the next three are
     * used, the id only when there is a fourth. Example: with the app's scheme, segments ALBUM,
     * Top, 42 open album 42 titled Top.
     * Returns true once screen and title are present, even for an unknown screen, which shows
     * home.
     */
    private boolean handleDeepLink(Intent intent) {
        boolean success = false;
        String screen;
        String titleText;
        String id;
        Uri data;
        Bundle extras = intent.getExtras();
        data = intent.getData();

        // Extras count only when there is no data URI, so a URI wins when both are present. Title
        // and id may be null here, and a null title returns false without showing anything.
        if (extras != null && data == null) {
            if (TextUtils.isEmpty(extras.getString("screen"))) {
                return success;
            }
            if (TextUtils.isEmpty(extras.getString("message"))) {
                return success;
            }

            screen = extras.getString("screen");
            titleText = extras.getString("title");
            id = extras.getString("id");
        } else if (data != null) {
            String host;
            List<String> parameters = data.getPathSegments();

            Logger.logError("size", "" + parameters.size());

            if (parameters.size() < 3) {
                return success;
            }

            Logger.logError("path", "" + data.getPath());

            if (data.getScheme().equalsIgnoreCase(getString(R.string.scheme))) {
                screen = parameters.get(0);
                titleText = parameters.get(1);
                id = parameters.get(2);
            } else {
                // Example: path /beatz/ARTIST/Rock/7 gives segments beatz, ARTIST, Rock, 7, so
                // artist 7 titled Rock opens. With only three segments the id is null.
                host = parameters.get(0);
                screen = parameters.get(1);
                titleText = parameters.get(2);
                id = parameters.size() > 3 ? parameters.get(3) : null;
            }


            // Query parameters are parsed for both URI forms and logged as one CAMPAIGN event when
            // any are found.
            Bundle params = AppActions.parseUtmBundle(data.getQuery());

            if (!params.isEmpty()) {
                FirebaseAnalytics.getInstance(this).logEvent("CAMPAIGN", params);
            }

        } else {
            return success;
        }

        Logger.logError("screen", screen);

        if (screen != null && titleText != null) {
            success = true;

            if (screen.equalsIgnoreCase("HOME")) {
                showFragment(HomeFragment2.newInstance(), false);
            } else if (screen.equalsIgnoreCase("ALBUMS")) {

                // Each detail screen is built this way: home replaces the content and clears the
                // back stack, then the target is added with a back-stack entry so Back returns to
                // home.
                showFragment(HomeFragment2.newInstance(), false);
                showFragment(AlbumListFragment.newInstance(getString(R.string.screen_title_album), "ALBUMS"), true);

            } else if (screen.equalsIgnoreCase("ARTISTS")) {

                showFragment(HomeFragment2.newInstance(), false);
                showFragment(ArtistListFragment.newInstance(false), true);

            } else if (screen.equalsIgnoreCase("GENRES")) {

                showFragment(HomeFragment2.newInstance(), false);
                showFragment(GenreListFragment.newInstance(), true);

            } else if (screen.equalsIgnoreCase("ALBUM") || screen.equalsIgnoreCase("PLAYLIST")) {

                // ALBUM, GENRE, ARTIST and RADIO need a numeric id. Without one, false is returned
                // and handleIntent falls back.
                if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
                    return false;
                }

                Album album = new Album();
                album.title = titleText;
                album.id = Long.parseLong(id);

                showFragment(HomeFragment2.newInstance(), false);
                showFragment(AlbumDetailFragment.newInstance(album), true);

            } else if (screen.equalsIgnoreCase("GENRE")) {

                if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
                    return false;
                }

                // An Album serves only as a holder for the genre's title and id.
                Album album = new Album();
                album.title = titleText;
                album.id = Long.parseLong(id);

                showFragment(HomeFragment2.newInstance(), false);
                showFragment(SongListFragment2.newInstanceForGenre(album.title, album.id), true);

            } else if (screen.equalsIgnoreCase("ARTIST")) {

                if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
                    return false;
                }

                Artist artist = new Artist();
                artist.title = titleText;
                artist.id = Long.parseLong(id);

                showFragment(HomeFragment2.newInstance(), false);
                showFragment(ArtistDetailsFragment.newInstance(artist), true);

            } else if (screen.equalsIgnoreCase("TRACK") || screen.equalsIgnoreCase("AUDIO")) {

                // The id is not checked here and may be null. HomeFragment2 receives it with the
                // PLAY_SONG action.
                showFragment(HomeFragment2.newInstance("PLAY_SONG", id), false);

            } else if (screen.equalsIgnoreCase("PLAYLIST")) {

                showFragment(HomeFragment2.newInstance(), false);
                showFragment(SongListFragment.newInstanceWithTitle(getString(R.string.screen_title_playlist)), true);

            } else if (screen.equalsIgnoreCase("RADIO")) {

                if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
                    return false;
                }

                Album album = new Album();
                album.title = titleText;
                album.id = Long.parseLong(id);

                showFragment(HomeFragment2.newInstance(), false);
                showFragment(RadioFragment.newInstance(album.title, album.id), true);

            } else if (screen.equalsIgnoreCase("SUBSCRIBE")) {
                // Subscribed users get home only, and the call still counts as handled.
                if (!AppActions.isSubscribed(this)) {
                    showFragment(HomeFragment2.newInstance(), false);
                    showFragment(BillingWebFragment.newInstance(AppActions.getSubscriptionUrl(), getString(R.string.subscription_plans)), true);
                } else {
                    showFragment(HomeFragment2.newInstance(), false);
                }
            } else {
                // Unknown screen names still return true, so handleIntent does not fall back to
                // the offline list.
                showFragment(HomeFragment2.newInstance(), false);
            }

        }

        return success;
    }

    /**
     * mkdir creates only the last path component, and its result is only logged. On each
     * broadcast, the receiver walks every song SongDownloadManager loads and calls deleteDownload,
     * with false as last argument, for each one DownloadUtils.isSongDownloaded rejects. It stays
     * registered from onCreate to onDestroy, unlike the base receiver tied to onStart and onStop.
     */
    private void watchDownloadDirectory() {
        folderObserver = new FileChangeObserver(DownloadUtils.getDownloadDirectory(), this);
        File rootDir = new File(DownloadUtils.getDownloadDirectory());
        boolean created = false;
        if (!rootDir.exists()) {
            created = rootDir.mkdir();
        }
        Logger.logError("File created", created);
        folderObserver.startWatching();
        downloadReceiver = new FileChangedReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                for (Song song : SongDownloadManager.getInstance().loadAllSongs()) {
                    if (!DownloadUtils.isSongDownloaded(song)) {
                        DownloadUtils.deleteDownload(context, song, false);
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, FileChangedReceiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, FileChangedReceiver.createIntentFilter());
        }

    }

    /**
     * Applies only when onCreate set offlineMode. The downloads list becomes the root and the back
     * stack is cleared.
     */
    private boolean showOfflineFragmentIfNeeded() {
        boolean success = false;
        if (offlineMode) {
            showFragment(SongListFragment.newInstance("DOWNLOADS", "offline_mode"), false);
            success = true;
        }
        return success;
    }

    /**
     * A successful deep link wins even offline, the offline list comes next and home last, so
     * every call ends with a root fragment shown.
     */
    protected void handleIntent(Intent intent) {

        Logger.logError("intent extras", String.valueOf(intent.getExtras()));

        boolean handled = handleDeepLink(intent);

        if (!handled) {
            handled = showOfflineFragmentIfNeeded();
        }

        if (!handled) {
            showFragment(HomeFragment2.newInstance(), false);
        }
    }

    /**
     * Skipped when the activity's intent carries a media description. Offline, the list is
     * reloaded only once it is the fragment in frame_layout_base, and until then later calls
     * retry. Online, a non-empty queue goes to prepareSongList on every call.
     */
    @Override
    protected void updateCurrentDescription() {
        super.updateCurrentDescription();
        if (!getIntent().hasExtra("com.veltavex.beatz.CURRENT_MEDIA_DESCRIPTION")) {
            if (offlineMode) {
                if (awaitingControllerSync) {
                    Fragment fragmentById = getFragmentManager().findFragmentById(R.id.frame_layout_base);
                    if (fragmentById != null && fragmentById instanceof SongListFragment) {
                        Logger.logError("on media", "controller connected : offline mode");
                        ((SongListFragment) fragmentById).reloadOfflineSongs();
                        awaitingControllerSync = false;
                    }
                }
            } else {
                Logger.logError("on media", "controller connected : online mode");

                ArrayList<Song> songList = PlaybackManager.getInstance().getQueue();
                if (!songList.isEmpty()) {
                    prepareSongList(songList);
                }
                awaitingControllerSync = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates, so BaseActivity still forwards results to SocialSignInFragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.BlazeTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_playback);

        // Only the presence of offline_mode matters, not its value. Example: a plain launch with
        // no network opens the downloads list unless a deep link succeeds.
        offlineMode = (getIntent().hasExtra("offline_mode") ||
                !NetworkUtils.isConnected(this));

        initializeToolbar();

        // Runs on every create, including recreation, while the full-screen player opens only when
        // there is no saved state.
        handleIntent(getIntent());

        if (savedInstanceState == null) {
            openFullScreenIfRequested(getIntent());
        }

        ((BeatzApplication) getApplication()).getTracker().set("&uid", String.valueOf(AppPreferences.getLongPref(this,
                "user_id")));

        FirebaseHelper.subscribeToTopics();

        // Registers downloadReceiver, which onDestroy unregisters.
        watchDownloadDirectory();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the stored campaign id, then releases the observer and receiver set up in
        // watchDownloadDirectory.
        AppPreferences.setStringPref(this, "campaignid", "");
        if (folderObserver != null) {
            folderObserver.stopWatching();
        }
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() in updateCurrentDescription still returns the
        // launch intent.
        Logger.logDebug(TAG, "onNewIntent, intent=" + intent);
        handleIntent(intent);
        openFullScreenIfRequested(intent);
    }

    @Override
    public void onResume() {

        super.onResume();
        openFullScreenPlayer();

    }

    /**
     * Requests subscription info for the stored header_msisdn when connected and a timestamp check
     * passes. Failures are ignored, and exceptions while reading the response are only printed.
     */
    public void openFullScreenPlayer() {
        long lastRefresh = AppPreferences.getServerTimestamp(this);

        long subTimeStamp = AppPreferences.getSubTimeStamp(this);

        long subExpiry = TimeUtils.parseDateToMillis(AppPreferences.getStringPref(this, "sub_package_end_date"));


        // Sends the request when the server timestamp is more than an hour (3,600,000 ms) past the
        // subscription timestamp, when the package end date is still ahead, or when the server
        // timestamp is ahead of the device clock. Example: subTimeStamp 1,000,000 and lastRefresh
        // 4,700,000 give 4,700,000 > 4,600,000, so the request goes out.
        if ((lastRefresh > subTimeStamp + (60 * 60 * 1000L) || subExpiry > System.currentTimeMillis() || lastRefresh > System.currentTimeMillis())) {
            if (NetworkUtils.isConnected(getApplicationContext())) {

                Map<String, String> requestMap = new HashMap<>();
                requestMap.put("msisdn", AppPreferences.getStringPref(getApplicationContext(), "header_msisdn"));

                ApiFactory.createApi(this, "https://api.streaming.example:8080/Billing/")
                        .subscriptionInfo(requestMap).enqueue(new Callback<SubscriptionResponse>() {
                    @Override
                    public void onFailure(Call<SubscriptionResponse> call, Throwable t) {

                    }

                    @Override
                    public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
                        try {
                            SubscriptionResponse body = response.body();
                            // Only a successful response whose body has responseCode 0 is used.
                            // body.timestamp becomes both the subscription and the server
                            // timestamp.
                            if (response.isSuccessful() && body != null && body.data.responseCode == 0) {
                                SubscriptionResponse.SubscriptionData data = body.data;
                                Logger.logError("subscription status", "" + data.userSubscriptionDetails.status);
                                AppPreferences.setSubTimeStamp(MainPlaybackActivity.this, body.timestamp);
                                AppPreferences.setServerTimestamp(MainPlaybackActivity.this, body.timestamp);
                                AppPreferences.saveSubscriptionDetails(MainPlaybackActivity.this.getApplicationContext(), data.userSubscriptionDetails);
                                // Topics are subscribed again only for users who are not
                                // subscribed and for whom showed_plans is unset; BillingActivity
                                // sets it.
                                if (!AppActions.isSubscribed(MainPlaybackActivity.this) && !AppPreferences.getBooleanPref(MainPlaybackActivity.this.getApplicationContext(), "showed_plans")) {
                                    FirebaseHelper.subscribeToTopics();
                                }
                                updateMenuItems();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }

    }


}
