/*
 * Collects static helpers that screens call directly: reads of account and settings values kept in
 * AppPreferences, device details, deep-link campaign parsing, song and artist actions, carousel
 * navigation, stream URL building and text formatting. Each network action builds a request from
 * the song or artist and the stored user id, then enqueues it through ApiFactory. Its Retrofit
 * callback updates the model, logs analytics and reports to the user through BaseActivity. Methods
 * that take an Activity cast it to BaseActivity, and some also to PlayerBaseActivity or
 * FullScreenPlayerActivity, so callers are expected to pass one of these. Apart from the shared
 * SecureRandom, no state is held here; everything else lives in preferences or on the objects
 * passed in.
 */
package com.veltavex.beatz.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;

import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.LibraryManager;
import com.veltavex.beatz.LikeCallback;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.firebase.FirebaseHelper;
import com.veltavex.beatz.net.BaseAPI;
import com.veltavex.beatz.net.dto.BrowseKind;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Browse;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.model.SubscriptionDetails;
import com.veltavex.beatz.net.dto.request.ArtistFollowRequest;
import com.veltavex.beatz.net.dto.request.SongLikeRequest;
import com.veltavex.beatz.net.dto.response.ArtistFollowResponse;
import com.veltavex.beatz.net.dto.response.BaseResponse;
import com.veltavex.beatz.net.dto.response.PlaySharedResponse;
import com.veltavex.beatz.net.dto.response.SongLikeResponse;
import com.veltavex.beatz.ui.activity.BaseActivity;
import com.veltavex.beatz.ui.activity.FullScreenPlayerActivity;
import com.veltavex.beatz.ui.activity.NavDrawerActivity;
import com.veltavex.beatz.ui.activity.PlayerBaseActivity;
import com.veltavex.beatz.ui.adapter.MediaAdapter;
import com.veltavex.beatz.ui.fragment.AlbumDetailFragment;
import com.veltavex.beatz.ui.fragment.AlbumListFragment;
import com.veltavex.beatz.ui.fragment.ArtistDetailsFragment;
import com.veltavex.beatz.ui.fragment.ArtistListFragment;
import com.veltavex.beatz.ui.fragment.BillingWebFragment;
import com.veltavex.beatz.ui.fragment.GenreListFragment;
import com.veltavex.beatz.ui.fragment.RadioFragment;
import com.veltavex.beatz.ui.fragment.SongListFragment2;
import com.veltavex.beatz.ui.listeners.MediaItemListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Actions and checks shared by many screens: account state, device info, song and artist actions
 * sent to the server, and stream URLs.
 */
public class AppActions {

    /**
     * The 62 letters and digits that randomString draws from, each with equal chance.
     */
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * One SecureRandom is shared by every randomString call rather than a new generator per call.
     */
    private static final SecureRandom random = new SecureRandom();

    // Account state

    /**
     * Notifications are on until the user turns them off.
     */
    public static boolean isNotificationEnabled() {
        return AppPreferences.getBooleanPrefDefaultTrue(BeatzApplication.getAppContext(), "notification_enabled");
    }

    /**
     * Only the subscription status the billing server reported counts; any other status, or none,
     * is not subscribed.
     */
    public static boolean isSubscribed(Context context) {
        return AppPreferences.getIntPref(context, "status") == SubscriptionDetails.SUBSCRIBED;
    }

    /**
     * Reads the stored "user_logged_in" flag as it is; this class only reads it and never sets it.
     */
    public static boolean isLoggedIn(Context context) {
        return AppPreferences.getBooleanPref(context, "user_logged_in");
    }

    /**
     * The plans page from the config, or the default plans page before any config was stored.
     */
    public static String getSubscriptionUrl() {
        String url = AppPreferences.getStringPref(BeatzApplication.getAppContext(), "subscription_url");
        // TextUtils.isEmpty covers both a missing value and an empty one, so either falls back to
        // BILLING_PLANS_BASE_URL.
        return TextUtils.isEmpty(url) ? BaseAPI.BILLING_PLANS_BASE_URL : url;
    }

    /**
     * Asks the billing server to end the subscription. On success the stored status becomes
     * unsubscribed and the drawer and push topics follow it; the server's message is shown either
     * way.
     */
    public static void unsubscribe(final Activity activity) {
        // The cast throws ClassCastException for an Activity that is not a BaseActivity, before
        // any request is sent.
        final BaseActivity baseActivity = (BaseActivity) activity;
        Map<String, String> body = new HashMap<>();
        // The billing server gets the stored header MSISDN and the numeric user id, both as
        // strings.
        body.put("msisdn", AppPreferences.getStringPref(activity, "header_msisdn"));
        body.put("userId", String.valueOf(AppPreferences.getLongPref(activity, "user_id")));
        // Both callbacks dismiss the loading indicator, so every path through the request ends it.
        baseActivity.showLoading(false);
        ApiFactory.createApi(activity).unsubscribe(body).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                baseActivity.dismissLoadingOnUiThread();
                BaseResponse result = response.body();
                // An HTTP error or an empty body leaves the stored status untouched and shows the
                // generic error instead of a server message.
                if (!response.isSuccessful() || result == null) {
                    baseActivity.showMessage(activity.getString(R.string.message_something_went_wrong));
                    return;
                }
                // Only responseCode 0 counts as success; any other code still falls through to
                // show responseMsg but changes nothing stored.
                if (result.responseCode == 0) {
                    // The status is written before the topic and menu refresh below run, so both
                    // run after the stored state is already unsubscribed.
                    AppPreferences.setIntPref(activity, "status", SubscriptionDetails.UNSUBSCRIBED);
                    FirebaseHelper.subscribeToTopics();
                    // Only the drawer screen has menu items to refresh; other activities just get
                    // the message.
                    if (activity instanceof NavDrawerActivity) {
                        ((NavDrawerActivity) activity).updateMenuItems();
                    }
                }
                baseActivity.showMessage(result.responseMsg);
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                baseActivity.dismissLoadingOnUiThread();
                // A network failure is passed to showError with its throwable rather than the
                // generic message.
                baseActivity.showError(t);
            }
        });
    }

    // Device info

    public static String getAndroidId(Context context) {
        // Read from Settings.Secure on every call, with nothing cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G960F"; the manufacturer is not repeated when the
     * model already starts with it.
     */
    public static String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Both names are lower-cased with Locale.US before comparing, so manufacturer "SAMSUNG"
        // with model "samsung SM-X" gives just "Samsung SM-X".
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        // Only the manufacturer is capitalized here; the model keeps its own case.
        return capitalize(manufacturer) + " " + model;
    }

    public static String getAppVersion(Context context) {
        try {
            // A null versionName is returned as an empty string, the same as a missing package.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // Campaign parameters

    /**
     * The utm_* parameters of a deep link's query (which may be null). A campaign found here is
     * kept as "campaignid" for the analytics sent while the main screen is open.
     */
    public static Bundle parseUtmBundle(String query) {
        Bundle bundle = new Bundle();
        // parseUtmParams has already dropped every non-utm pair, so the bundle holds only campaign
        // keys.
        Map<String, String> params = parseUtmParams(query);
        for (Map.Entry<String, String> param : params.entrySet()) {
            bundle.putString(param.getKey(), param.getValue());
        }
        // Without utm_campaign the previously stored campaignid is left as it was, not cleared.
        if (params.containsKey("utm_campaign")) {
            AppPreferences.setStringPref(BeatzApplication.getAppContext(), "campaignid", params.get("utm_campaign"));
        }
        return bundle;
    }

    /**
     * The utm_* pairs of a decoded "key=value&key=value" string, in order. The map may be added to.
     */
    public static Map<String, String> parseUtmParams(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        // Null and empty queries both give an empty map.
        if (TextUtils.isEmpty(query)) {
            return params;
        }
        // Each pair keeps everything after its first '=', so "utm_term=a=b" stores "a=b"; nothing
        // is URL-decoded here.
        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            // separator > 0 rejects pairs with no '=' or an empty key; the prefix check is
            // case-sensitive, so "UTM_source=x" is dropped.
            if (separator > 0 && pair.startsWith("utm_")) {
                // A repeated key keeps its first position in the LinkedHashMap but takes the last
                // value: "utm_source=a&utm_source=b" yields utm_source=b.
                params.put(pair.substring(0, separator), pair.substring(separator + 1));
            }
        }
        return params;
    }

    // Songs and artists

    /**
     * Likes the song if it is not liked, else removes the like. When the server answers,
     * song.isLiked holds the server's state; on any failure it keeps the state it had.
     */
    public static void toggleLike(final Activity activity, final Song song, final LikeCallback callback) {
        // The state before the call decides both the request ("remove" or "add") and the value the
        // song returns to on failure.
        final boolean wasLiked = song.isLiked;
        SongLikeRequest request = new SongLikeRequest();
        request.id = song.id;
        request.type = song.kind;
        request.userId = AppPreferences.getLongPref(activity, "user_id");
        // A null artist list leaves request.artistIdList unset; otherwise the ids are
        // comma-joined, e.g. [12, 40] becomes "12,40".
        if (song.artistIdList != null) {
            request.artistIdList = TextUtils.join(",", song.artistIdList);
        }
        request.q = wasLiked ? "remove" : "add";
        // The callback hears of the start before the request is queued, so it can show progress at
        // once.
        if (callback != null) {
            callback.onLikeStarted();
        }
        ApiFactory.createApi(activity).songLike(request).enqueue(new Callback<SongLikeResponse>() {
            @Override
            public void onResponse(Call<SongLikeResponse> call, Response<SongLikeResponse> response) {
                SongLikeResponse result = response.body();
                // Success needs an HTTP 2xx, a body, a data object and data.result true; only then
                // is isLiked taken from data.isLiked rather than simply flipped.
                if (response.isSuccessful() && result != null && result.data != null && result.data.result) {
                    song.isLiked = result.data.isLiked;
                    // Analytics record only confirmed changes, named after the new state.
                    AnalyticsTracker.trackEvent(activity, song, song.isLiked ? "LIKE" : "UNLIKE");
                    finishLike(activity, song, callback, true);
                } else {
                    // Writing wasLiked back also overwrites any change made to song.isLiked while
                    // the call was running.
                    song.isLiked = wasLiked;
                    finishLike(activity, song, callback, false);
                }
            }

            @Override
            public void onFailure(Call<SongLikeResponse> call, Throwable t) {
                // A network failure is handled like a rejected answer: the old state is restored
                // and success is false.
                song.isLiked = wasLiked;
                finishLike(activity, song, callback, false);
            }
        });
    }

    /**
     * A caller with a callback reports the result itself; otherwise a failure is shown here.
     */
    private static void finishLike(Activity activity, Song song, LikeCallback callback, boolean success) {
        // The callback gets the song on both success and failure, so it has to read song.isLiked
        // for the outcome. Without a callback, a failure shows a snackbar only while the activity
        // is not finishing, which needs a BaseActivity.
        if (callback != null) {
            callback.onLikeFinished(song);
        } else if (!success && !activity.isFinishing()) {
            ((BaseActivity) activity).showErrorSnackbar(activity.getString(R.string.message_something_went_wrong));
        }
    }

    /**
     * Follows the artist if not followed, else unfollows. artist.isSubscribed takes the server's
     * answer.
     */
    public static void toggleFollow(final Activity activity, final Artist artist) {
        // As with likes, the starting state picks "remove" or "add", and isSubscribed is not
        // touched before the answer arrives.
        final boolean wasFollowed = artist.isSubscribed;
        ArtistFollowRequest request = new ArtistFollowRequest();
        // The artist id goes out both as id and as artistId, and the user id as a string in
        // userid.
        request.id = artist.id;
        request.artistId = artist.id;
        request.type = artist.kind;
        request.userid = String.valueOf(AppPreferences.getLongPref(activity, "user_id"));
        request.q = wasFollowed ? "remove" : "add";
        ApiFactory.createApi(activity).artistFollow(request).enqueue(new Callback<ArtistFollowResponse>() {
            @Override
            public void onResponse(Call<ArtistFollowResponse> call, Response<ArtistFollowResponse> response) {
                ArtistFollowResponse result = response.body();
                // Uses the same success test as likes; on any other answer isSubscribed keeps its
                // old value.
                if (response.isSuccessful() && result != null && result.data != null && result.data.result) {
                    artist.isSubscribed = result.data.isSubscribed;
                    // Tracked only for a confirmed change, as FOLLOW or UNFOLLOW from the server's
                    // state.
                    AnalyticsTracker.trackEvent(activity, artist, artist.isSubscribed ? "FOLLOW" : "UNFOLLOW");
                } else if (!activity.isFinishing()) {
                    ((BaseActivity) activity).showErrorSnackbar(activity.getString(R.string.message_something_went_wrong));
                }
            }

            @Override
            public void onFailure(Call<ArtistFollowResponse> call, Throwable t) {
                // A network failure reaches showError only while the activity is still open.
                if (!activity.isFinishing()) {
                    ((BaseActivity) activity).showError(t);
                }
            }
        });
    }

    /**
     * Asks the billing server to set the song as the caller's Skiza tone and shows its answer.
     */
    public static void setSkizaTone(final Activity activity, Song song) {
        // Needs the song's skizaId and resourceCode; showSongOptions offers this only when skizaId
        // is above zero.
        final BaseActivity baseActivity = (BaseActivity) activity;
        Map<String, String> body = new HashMap<>();
        body.put("msisdn", AppPreferences.getStringPref(activity, "header_msisdn"));
        body.put("userId", String.valueOf(AppPreferences.getLongPref(activity, "user_id")));
        body.put("skizaId", String.valueOf(song.skizaId));
        body.put("resourceCode", song.resourceCode);
        // The loading dialog is closed in both callbacks before any message appears.
        baseActivity.showLoading(false);
        ApiFactory.createApi(activity).setTone(body).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                baseActivity.dismissLoadingOnUiThread();
                BaseResponse result = response.body();
                // A 2xx answer with a body shows the server's responseMsg, whatever it says; only
                // a failed or empty answer shows the generic message.
                baseActivity.showMessage(response.isSuccessful() && result != null ? result.responseMsg
                        : activity.getString(R.string.message_something_went_wrong));
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                baseActivity.dismissLoadingOnUiThread();
                baseActivity.showError(t);
            }
        });
    }

    /**
     * Opens the share sheet with the song's link and reports the share to the server.
     */
    public static void shareSong(final Activity activity, final Song song) {
        // The chooser opens at once; the share is reported to the server without waiting for the
        // user to pick a target.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, song.title);
        // The text is the title, a space and the share link, with the title also used as the
        // subject.
        intent.putExtra(Intent.EXTRA_TEXT, song.title + " " + getShareUrl(song));
        activity.startActivity(Intent.createChooser(intent, "Share"));

        Map<String, String> body = new HashMap<>();
        body.put("userId", String.valueOf(AppPreferences.getLongPref(activity, "user_id")));
        body.put("type", song.kind);
        body.put("id", String.valueOf(song.id));
        // The report's answer only decides whether the SHARE event is logged; nothing is shown to
        // the user.
        ApiFactory.createApi(activity).shared(body).enqueue(new Callback<PlaySharedResponse>() {
            @Override
            public void onResponse(Call<PlaySharedResponse> call, Response<PlaySharedResponse> response) {
                PlaySharedResponse result = response.body();
                // Besides a 2xx code, the body must carry responseStatus with statusCode "200",
                // compared ignoring case.
                if (response.isSuccessful() && result != null && result.responseStatus != null
                        && "200".equalsIgnoreCase(result.responseStatus.statusCode)) {
                    AnalyticsTracker.trackEvent(activity, song, "SHARE");
                }
            }

            // A failed report is dropped silently; the share sheet has already opened.
            @Override
            public void onFailure(Call<PlaySharedResponse> call, Throwable t) {
            }
        });
    }

    /**
     * The server's share link, or a link to the song's page that the app itself opens.
     */
    private static String getShareUrl(Song song) {
        // Any non-empty shareUrl from the server is used as is.
        if (!TextUtils.isEmpty(song.shareUrl)) {
            return song.shareUrl;
        }
        // The title is percent-encoded with Uri.encode, so title "My Song" and code "R12" give
        // SHARE_URL_DOMAIN + "/beatz/TRACK/My%20Song/R12".
        return BaseAPI.SHARE_URL_DOMAIN + "/beatz/TRACK/" + Uri.encode(song.title) + "/" + song.resourceCode;
    }

    /**
     * The share link without its query (the campaign parameters).
     */
    public static String getCleanShareUrl(Song song) {
        String url = getShareUrl(song);
        // Everything from the first '?' on is cut: ".../R12?utm_source=app" becomes ".../R12", and
        // a link without '?' is returned whole.
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * Whether the user has bought the song.
     */
    public static boolean containsSong(Song song) {
        // Looks up the resourceCode in the LibraryManager singleton, so two Song objects with the
        // same code get the same answer.
        return LibraryManager.getInstance().containsSong(song.resourceCode);
    }

    /**
     * Marks where the song is streamed from, for the analytics sent when it is played.
     */
    public static void setStreamSource(Song song, String source) {
        // sourceUrl is reset to empty so a link left by an earlier album or artist source is not
        // sent with this one.
        song.sourceOfStream = source;
        song.sourceUrl = "";
    }

    /**
     * The album title names the source; a null album link becomes an empty string.
     */
    public static void setStreamSource(Song song, Album album) {
        song.sourceOfStream = album.title;
        song.sourceUrl = album.shareUrl == null ? "" : album.shareUrl;
    }

    /**
     * Works like the album form, using the artist's title and link.
     */
    public static void setStreamSource(Song song, Artist artist) {
        song.sourceOfStream = artist.title;
        song.sourceUrl = artist.shareUrl == null ? "" : artist.shareUrl;
    }

    /**
     * Offers what can be done with the song. With canQueue the song can be added to the queue,
     * else it can be played, and in the full-screen player it can be taken off the queue; an
     * offline song offers no download or share. A song not yet bought
     * goes to the purchase page for download.
     */
    public static void showSongOptions(final Activity activity, final Song song, boolean canQueue, boolean offline) {
        final BaseActivity baseActivity = (BaseActivity) activity;
        // Each label is both what the dialog shows and what the click handler switches on, so
        // renaming one here means renaming its case below.
        final ArrayList<String> options = new ArrayList<>();
        // In the full-screen player the listed songs are the queue itself.
        if (activity instanceof FullScreenPlayerActivity) {
            options.add("Remove from Queue");
        } else {
            options.add(canQueue ? "Add to Queue" : "Play");
        }
        if (!offline) {
            options.add("Download");
            options.add("Share");
        }
        // The option appears only for a positive skizaId, the value setSkizaTone sends.
        if (song.skizaId > 0) {
            options.add("Set as Skiza");
        }
        if (!TextUtils.isEmpty(song.description)) {
            options.add("Song Info");
        }
        // CLOSE is always last; tapping it reaches the default case and does nothing here.
        options.add("CLOSE");
        baseActivity.showListDialog(options, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list that was shown, so the label is read back from
                // options.
                switch (options.get(position)) {
                    case "Add to Queue":
                        // An activity that is not a MediaItemListener ignores Add to Queue and
                        // Play silently.
                        if (activity instanceof MediaItemListener) {
                            ((MediaItemListener) activity).onAddToQueue(song);
                        }
                        break;
                    // This label is only added in FullScreenPlayerActivity, so the cast holds.
                    case "Remove from Queue":
                        ((FullScreenPlayerActivity) activity).onRemoveFromQueue(song);
                        break;
                    case "Play":
                        if (activity instanceof MediaItemListener) {
                            ((MediaItemListener) activity).onSongSelected(song);
                        }
                        break;
                    case "Download":
                        // The checks run in order: the player handles the download itself, an
                        // existing file gives a snackbar, a bought song starts an offline
                        // download, and anything else opens the purchase page at the subscription
                        // URL.
                        if (activity instanceof FullScreenPlayerActivity) {
                            // The player has no base frame: its own download opens the page over the queue.
                            ((FullScreenPlayerActivity) activity).downloadSong(song);
                        } else if (DownloadUtils.isSongDownloaded(song)) {
                            baseActivity.showErrorSnackbar(activity.getString(R.string.file_exist_message));
                        } else if (containsSong(song)) {
                            DownloadUtils.requestOfflineDownload(activity, song);
                        } else {
                            baseActivity.showFragment(BillingWebFragment.newInstanceWithSong(getSubscriptionUrl(),
                                    "Purchase Song", song, null), true);
                        }
                        break;
                    case "Share":
                        shareSong(activity, song);
                        break;
                    case "Set as Skiza":
                        setSkizaTone(activity, song);
                        // The SKIZA event is logged when the option is tapped, before the server
                        // answers.
                        AnalyticsTracker.trackEvent(activity, song, "SKIZA");
                        break;
                    case "Song Info":
                        // Shows the description in a dialog titled with the song's title.
                        baseActivity.showMessageDialog(song.title, song.description);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Sets the adapter's clicks: a song plays from the songs of the list, an artist opens its
     * page, a radio plays, any other album opens its page, and a browse tile opens its list.
     */
    public static void setupCarouselClicks(final Activity activity, MediaAdapter adapter) {
        adapter.setListener(new MediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object item, ArrayList<?> items) {
                BaseActivity baseActivity = (BaseActivity) activity;
                if (item instanceof Song) {
                    // Only songs are queued, so the index counts songs only.
                    ArrayList<Object> songs = new ArrayList<>();
                    // items may also hold artists, albums and browse tiles; only Songs are copied,
                    // so in [Artist, SongA, Album, SongB] a tap on SongB plays [SongA, SongB] from
                    // index 1.
                    for (Object content : items) {
                        if (content instanceof Song) {
                            songs.add(content);
                        }
                    }
                    if (activity instanceof MediaItemListener) {
                        ((MediaItemListener) activity).onSongsPositionClicked(songs, songs.indexOf(item));
                    }
                    // The event label joins the title and resourceCode with "__".
                    AnalyticsTracker.logEvent(activity, "Home", "Audio", ((Song) item).title + "__" + ((Song) item).resourceCode);
                } else if (item instanceof Artist) {
                    baseActivity.showFragment(ArtistDetailsFragment.newInstance((Artist) item), true);
                    AnalyticsTracker.logEvent(activity, "Home", "Artist", ((Artist) item).title + "__" + ((Artist) item).id);
                } else if (item instanceof Album) {
                    Album album = (Album) item;
                    // An album whose kind is "radio", in any case, starts playing through the
                    // PlayerBaseActivity cast instead of opening a page.
                    if ("radio".equalsIgnoreCase(album.kind)) {
                        ((PlayerBaseActivity) activity).loadAlbumRadio(album);
                        AnalyticsTracker.logEvent(activity, "Home", "Radio", album.title + "__" + album.id);
                    } else {
                        baseActivity.showFragment(AlbumDetailFragment.newInstance(album), true);
                        AnalyticsTracker.logEvent(activity, "Home", "Album", album.title + "__" + album.id);
                    }
                } else if (item instanceof Browse) {
                    openBrowse(baseActivity, (Browse) item);
                    AnalyticsTracker.logEvent(activity, "Home", "Browse", ((Browse) item).title);
                }
            }
        });
    }

    private static void openBrowse(BaseActivity activity, Browse browse) {
        // A null kind becomes "" and matches no case; upper-casing with Locale.US makes the match
        // case-insensitive under any device locale.
        String kind = browse.kind == null ? "" : browse.kind.toUpperCase(Locale.US);
        switch (kind) {
            case BrowseKind.ALBUM:
            case BrowseKind.PLAYLISTS:
            case BrowseKind.CHARTS:
            case BrowseKind.CONCERTS:
                // Four album-like kinds share one list screen, which receives the tile title and
                // the upper-cased kind.
                activity.showFragment(AlbumListFragment.newInstance(browse.title, kind), true);
                break;
            case BrowseKind.ARTIST:
                activity.showFragment(ArtistListFragment.newInstance(false), true);
                break;
            case BrowseKind.GENRES:
                activity.showFragment(GenreListFragment.newInstance(), true);
                break;
            case BrowseKind.RADIOS:
                activity.showFragment(RadioFragment.newInstance(), true);
                break;
            case BrowseKind.TRACKS:
            case BrowseKind.AUDIO:
            case BrowseKind.NEW_RELEASES:
                activity.showFragment(SongListFragment2.newInstanceForTitle(browse.title), true);
                break;
            // Unknown kinds open nothing.
            default:
                break;
        }
    }

    // Streaming

    /**
     * "LOW", "MEDIUM", "HIGH" or "AUTO" as chosen in the settings; "AUTO" until one is chosen.
     */
    public static String getStreamQuality(Context context) {
        String quality = AppPreferences.getStringPref(context, "stream_quality");
        // A missing or empty setting means AUTO.
        return TextUtils.isEmpty(quality) ? "AUTO" : quality;
    }

    /**
     * The stream of the song on the config's media server (domain_name) at the given lower-case
     * quality, in that quality's file format. A quality with an adaptive stream name (its "abr"
     * value) is streamed over HTTP, e.g. "http://host/aodbeatz/_definst_/smil:ID_auto.mp3";
     * otherwise the file is streamed over RTSP, e.g. "rtsp://host/aodbeatz/_definst_/mp3:ID.mp3".
     */
    public static String buildStreamUrl(Context context, String quality, String songId) {
        String domain = AppPreferences.getStringPref(context, "domain_name");
        // Keys are built from the quality, so "low" reads "low_abr" and "low_file_ext"; the
        // upper-case value from getStreamQuality has to be lowered first to match.
        String abr = AppPreferences.getStringPref(context, quality + "_abr");
        String format = AppPreferences.getStringPref(context, quality + "_file_ext");
        // A stored extension with a leading dot, such as ".mp3", is used as "mp3" so the URL does
        // not get "..".
        if (format.startsWith(".")) {
            format = format.substring(1);
        }
        // With an abr value the id, "_", abr, "." and format are appended to ABR_SONG_URL filled
        // with the domain.
        if (!TextUtils.isEmpty(abr)) {
            return String.format(BaseAPI.ABR_SONG_URL, domain) + songId + "_" + abr + "." + format;
        }
        // RTSP_SONG_URL is filled with both domain and format, and then the id and extension are
        // appended.
        return String.format(BaseAPI.RTSP_SONG_URL, domain, format) + songId + "." + format;
    }

    // Text

    /**
     * Counts as shown on screen: 999, 1K, 1.5K, 2.3M, 1B.
     */
    public static String formatCount(long count) {
        // Below 1000, negative counts included, the number is printed in full.
        if (count < 1000) {
            return String.valueOf(count);
        }
        String[] units = {"K", "M", "B"};
        double value = count;
        int unit = -1;
        // Divides by 1000 per unit and stops at B: 2,300,000 becomes 2300, then 2.3 with unit 1
        // ("M"); larger counts stay in B, so 5,000,000,000,000 gives "5000B".
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        // One decimal, truncated, and dropped when it is zero: 1999 is "1.9K", 2000 is "2K".
        long tenths = (long) (value * 10);
        // 1,550 gives value 1.55 and tenths 15, so "1.5K"; 1,000,000 gives tenths 10, so "1M".
        String number = tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
        // unit is at least 0 here, since count ≥ 1000 runs the loop at least once.
        return number + units[unit];
    }

    /**
     * Upper-cases the first letter of each word: "new album" becomes "New Album".
     */
    public static String capitalize(String text) {
        // A word starts after any whitespace, so runs of spaces and tabs are kept; an empty string
        // returns empty.
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            builder.append(wordStart ? Character.toUpperCase(c) : c);
            // Only the first letter is changed and the rest keeps its case, so "iPHONE x" becomes
            // "IPHONE X".
            wordStart = Character.isWhitespace(c);
        }
        return builder.toString();
    }

    public static boolean isValidEmail(String email) {
        // Android's EMAIL_ADDRESS pattern must match the whole string; a null email throws.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Letters and digits, e.g. the random part of a song's media id.
     */
    public static String randomString(int length) {
        // Length 0 gives ""; each character is drawn independently.
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    // Misc

    public static void logEvent(String tag, String message) {
        // Goes through Logger.logDebug, so nothing is written unless logging is enabled.
        Logger.logDebug(tag, message);
    }
}
