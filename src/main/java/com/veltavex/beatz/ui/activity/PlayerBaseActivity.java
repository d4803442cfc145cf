/*
 * Connects to the music service through a media browser, keeps a bottom playback-controls fragment
 * visible only while the session has active playback, and turns list, album and queue events from
 * the UI into PlayQueue changes and transport commands. onCreate builds the browser and onStart
 * looks up the controls fragment and connects. The connection callback then attaches a media
 * controller and registers controllerCallback, and onStop unregisters and disconnects. Each
 * selection handler resets the MusicProvider flags and updates PlayQueue before sending
 * playFromMediaId. A change of track reported by the controller sends a "played" request, and its
 * success records analytics and broadcasts a new play count.
 */
package com.veltavex.beatz.ui.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.veltavex.beatz.MusicService;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.firebase.FirebaseHelper;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.player.provider.MusicProvider;
import com.veltavex.beatz.ui.fragment.PlaybackControlsFragment;
import com.veltavex.beatz.ui.listeners.MediaItemListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.Logger;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.request.AlbumRequest;
import com.veltavex.beatz.net.dto.response.AlbumDetailResponse;
import com.veltavex.beatz.net.dto.response.PlaySharedResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class PlayerBaseActivity extends NavDrawerActivity implements MediaItemListener {
    private static final String TAG = Logger.getTag(PlayerBaseActivity.class);
    /**
     * Created in onCreate, connected in onStart and disconnected in onStop. startPlayback,
     * prepareSongList and stopPlayback do nothing while it is disconnected, and they report no
     * error to the caller.
     */
    private MediaBrowserCompat mediaBrowser;
    /**
     * Description of the track the session last reported. getCurrentSong matches its media id
     * against the queue, and onMetadataChanged compares against it to detect a change of track.
     */
    protected MediaDescriptionCompat currentDescription;
    /**
     * Looked up again on each onStart, which throws if the layout lacks the fragment, so
     * showPlaybackControls and hidePlaybackControls can rely on it being set after start.
     */
    private PlaybackControlsFragment playbackControlsFragment;

    /**
     * Subscribed in onMediaConnected and unsubscribed in onStop, each time only when parentId is
     * non-empty. Its callbacks only log.
     */
    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback = new
            MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat
                        .MediaItem> children) {
                    try {
                        Logger.logDebug(TAG, "fragment onChildrenLoaded, parentId=" + parentId +
                                "  count=" + children.size());
                    } catch (Throwable th) {
                        Logger.logError(TAG, "Error on childrenloaded", th);
                    }
                }

                @Override
                public void onError(@NonNull String id) {
                    Logger.logError(TAG, "browse fragment subscription onError, id=" + id);
                }
            };

    /**
     * Registered in setupMediaController and removed in onStop. Each metadata or state change
     * re-checks isPlaybackActive and shows or hides the controls to match.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    // Null metadata keeps the previous currentDescription, so getCurrentSong keeps
                    // resolving the last known track. Only another track's metadata is a new play.
                    boolean newTrack = metadata != null && (currentDescription == null || !TextUtils.equals(
                            currentDescription.getMediaId(), metadata.getDescription().getMediaId()));
                    // Updated before reportSongPlayed runs, because that method finds the song
                    // through currentDescription.
                    if (metadata != null) {
                        currentDescription = metadata.getDescription();
                    }
                    if (isPlaybackActive()) {
                        showPlaybackControls();
                    } else {
                        Logger.logDebug(TAG, "mediaControllerCallback.onMetadataChanged: " +
                                "hiding controls because metadata is null");
                        hidePlaybackControls();
                    }
                    // Runs on every track change, whether or not the controls are shown, so
                    // each track change sends one "played" request.
                    if (newTrack) {
                        reportSongPlayed();
                    }
                }

                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    if (isPlaybackActive()) {
                        showPlaybackControls();
                    } else {
                        Logger.logTrace(TAG, "mediaControllerCallback.onPlaybackStateChanged: " +
                                "hiding controls because state is ", state.getState());
                        hidePlaybackControls();
                    }
                }
            };

    /**
     * Browse node to subscribe to. An empty string means no subscription, which onMediaConnected
     * and onStop test by length.
     */
    private String parentId = "";
    private final MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    Logger.logDebug(TAG, "onConnected");
                    // A RemoteException from building the controller skips onMediaConnected and
                    // leaves the controls hidden.
                    try {
                        setupMediaController(mediaBrowser.getSessionToken());
                        onMediaConnected();
                    } catch (RemoteException e) {
                        Logger.logErrorWithThrowable(TAG, e, "could not connect media controller");
                        hidePlaybackControls();
                    }
                }

                @Override
                public void onConnectionFailed() {
                    super.onConnectionFailed();
                    Logger.logDebug(TAG, "onConnectionFailed");
                }
            };

    /**
     * Attaches a controller for the service's session token to this activity, so every later
     * MediaControllerCompat.getMediaController(this) call in the class returns it. The callback is
     * registered first so later changes are caught, and the immediate isPlaybackActive check
     * covers the state that already existed when the connection was made.
     */
    private void setupMediaController(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat mediaController = new
                MediaControllerCompat(PlayerBaseActivity.this, token);
        MediaControllerCompat.setMediaController(PlayerBaseActivity.this, mediaController);
        mediaController.registerCallback(controllerCallback);
        if (isPlaybackActive()) {
            showPlaybackControls();
        } else {
            Logger.logDebug(TAG, "connectionCallback.onConnected: " +
                    "hiding controls because metadata is null");
            hidePlaybackControls();
        }
        if (playbackControlsFragment != null) {
            playbackControlsFragment.onConnected();
        }
        updateCurrentDescription();
    }

    /**
     * Sends only the song's media id with no extras. Every caller in this class updates PlayQueue
     * before calling it.
     */
    private void startPlayback(Song song) {
        if (mediaBrowser.isConnected()) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController
                    (PlayerBaseActivity.this);
            controller.getTransportControls().playFromMediaId(song.getMediaId(), null);
        }
    }

    private void openFullScreenPlayer() {
        // CLEAR_TOP together with SINGLE_TOP reuses a full-screen player already on the back stack
        // and delivers the intent to it, instead of stacking a second instance.
        Intent intent = new Intent(this, FullScreenPlayerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        MediaMetadataCompat metadata = MediaControllerCompat.getMediaController(this)
                .getMetadata();
        // Without metadata the extra is left out, and the player starts with no description.
        if (metadata != null) {
            intent.putExtra("com.veltavex.beatz.CURRENT_MEDIA_DESCRIPTION",
                    metadata.getDescription());

        }
        startActivity(intent);
    }

    /**
     * Sends the user id, the song's kind and its id to the played endpoint asynchronously. Nothing
     * is sent when the current track is not found in the queue, and onFailure does nothing.
     */
    private void reportSongPlayed() {
        if (getCurrentSong() != null) {
            HashMap<String, String> param = new HashMap<>();
            // The stored user id is sent as a decimal string, so 42 becomes "42".
            param.put("userId", String.valueOf(AppPreferences.getLongPref(this, "user_id")));
            // Captured locally because the response callback reads its id and play count.
            Song song = getCurrentSong();
            param.put("type", song.kind);
            param.put("id", String.valueOf(song.id));

            ApiFactory.createApi(this).played(param).enqueue(new Callback<PlaySharedResponse>() {
                @Override
                public void onResponse(Call<PlaySharedResponse> call,
                                       Response<PlaySharedResponse> response) {
                    try {
                        PlaySharedResponse sharedResponse = response.body();
                        // Success needs three things: a 2xx response, a parsed body, and a status
                        // code string equal to "200" ignoring case. Any exception raised while
                        // reading the response is caught below and only printed.
                        if (response.isSuccessful() && sharedResponse != null &&
                                sharedResponse.responseStatus.statusCode.equalsIgnoreCase("200")) {

                            // Track Event
                            AnalyticsTracker.trackEvent(PlayerBaseActivity.this,
                                    getCurrentSong(), "PLAY");

                            Intent intentPlayCounter = new Intent("com.veltavex.beatz.SongsListRefresh");
                            intentPlayCounter.putExtra("currentCountChangedID", song.id);
                            // The new count is computed here rather than read from the response. A
                            // song with playCount 7 is broadcast with 8.
                            intentPlayCounter.putExtra("currentPlayCount", (song.playCount + 1L));
                            sendBroadcast(intentPlayCounter);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<PlaySharedResponse> call, Throwable t) {

                }
            });
        }
    }

    /**
     * The supplied listener is the confirming action. The other button only dismisses the dialog
     * and leaves the radio queue as it is.
     */
    void confirmStopRadio(DialogInterface.OnClickListener listener) {
        showConfirmDialog(getString(R.string.stop_radio_alert), listener, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }


    /**
     * Requests the first page of radio content for the album's id, offset 0 and at most 40
     * entries. When the first item group has content, it is passed to onAlbumClicked, which
     * replaces the queue and starts playback.
     */
    public void loadAlbumRadio(final Album album) {
        if (isFinishing()) return;
        showLoading();

        AlbumRequest request = new AlbumRequest();
        request.max = 40L;
        request.offset = 0L;
        request.playlistId = album.id;

        ApiFactory.createApi(this).radioDetails(request).enqueue(new Callback<AlbumDetailResponse>() {
            @Override
            public void onResponse(Call<AlbumDetailResponse> call, Response<AlbumDetailResponse>
                    response) {
                try {
                    if (!isFinishing()) {
                        // Dismissed before the body is checked, so the loading indicator also goes
                        // away on error responses.
                        dismissLoadingOnUiThread();
                    }
                    AlbumDetailResponse albumDetailResponse = response.body();
                    if (response.isSuccessful() && albumDetailResponse != null) {
                        // A code other than 1, an empty item list or empty content ends silently.
                        // Only a non-2xx response or a missing body shows the error text.
                        if (albumDetailResponse.code == 1) {
                            if (albumDetailResponse.data.items.size() > 0) {
                                AlbumDetailResponse.AlbumItems items =
                                        albumDetailResponse.data.items.get(0);
                                if (items.contentList != null && items.contentList.size() > 0) {
                                    // Copied into an ArrayList<Object> to match the parameter type
                                    // of onAlbumClicked.
                                    ArrayList<Object> contentList = new ArrayList<>();
                                    contentList.addAll(items.contentList);
                                    onAlbumClicked(album, contentList);
                                }
                            }
                        }
                    } else {
                        showMessage(getString(R.string.message_something_went_wrong));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AlbumDetailResponse> call, Throwable t) {
                try {
                    // Skipped while finishing, so a closing activity shows no message.
                    if (isFinishing()) return;
                    dismissLoadingOnUiThread();
                    showMessage(getString(R.string.message_something_went_wrong));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onAlbumClicked(Album album, ArrayList<Object> songsList) {
        MusicProvider.getInstance().setLoading(false);
        MusicProvider.getInstance().setOnlyCached(false);
        PlayQueue.getInstance().setPlaylistId(album.title);
        PlayQueue.getInstance().setQueue(songsList);
        startPlayback((Song) songsList.get(0));
        // The Handler is bound to the calling thread's looper. The 500 ms delay lets the metadata
        // read in openFullScreenPlayer reflect the new track if the session has reported it by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openFullScreenPlayer();
            }
        }, 500);
    }

    @Override
    public void onSongSelected(final Song song) {
        if (PlayQueue.getInstance().hasPlaylistId()) {
            confirmStopRadio(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PlayQueue.getInstance().restorePreviousQueue();
                    MusicProvider.getInstance().setLoading(false);
                    MusicProvider.getInstance().setOnlyCached(false);
                    PlayQueue.getInstance().setSingleSong(song);
                    startPlayback(song);
                }
            });
        } else {
            MusicProvider.getInstance().setLoading(false);
            MusicProvider.getInstance().setOnlyCached(false);
            PlayQueue.getInstance().setSingleSong(song);
            startPlayback(song);
        }
    }

    @Override
    public void onAddAllToQueue(ArrayList<Object> songs) {
        if (!PlayQueue.getInstance().hasPlaylistId()) {
            if (songs.size() != 0) {
                // Measured before adding, because after addAllToQueue the queue can no longer show
                // whether it was empty.
                boolean queueWasEmpty = PlayQueue.getInstance().getQueue().size() == 0;
                PlayQueue.getInstance().addAllToQueue(songs);
                if (queueWasEmpty) {
                    startPlayback(PlayQueue.getInstance().getQueue().get(0));
                }
                if (songs.size() == 1) {
                    showShortToast(getString(R.string.song_added));
                } else {
                    showShortToast(String.format(getString(R.string.songs_added), String.valueOf
                            (songs.size())));
                }
            }

        } else {
            showShortToast(getString(R.string.cant_add_queue_error));
        }
    }

    @Override
    public void onSongsPositionClicked(final ArrayList<Object> songs, final int position) {
        if (PlayQueue.getInstance().hasPlaylistId()) {
            confirmStopRadio(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PlayQueue.getInstance().restorePreviousQueue();
                    MusicProvider.getInstance().setLoading(false);
                    MusicProvider.getInstance().setOnlyCached(false);
                    PlayQueue.getInstance().setQueue(songs);
                    startPlayback((Song) songs.get(position));
                }
            });
        } else {
            MusicProvider.getInstance().setLoading(false);
            MusicProvider.getInstance().setOnlyCached(false);
            PlayQueue.getInstance().setQueue(songs);
            // With 5 songs, positions 0 to 4 start playback. Position 5 replaces the queue but
            // plays nothing.
            if (songs.size() > 0 && position <= songs.size() - 1) {
                startPlayback((Song) songs.get(position));
            }
        }

    }

    @Override
    public void onAddToQueue(Song song) {
        if (!PlayQueue.getInstance().hasPlaylistId()) {
            // Read before addToQueue, so the start-on-empty decision reflects the queue as it was
            // before this song.
            boolean queueWasEmpty = PlayQueue.getInstance().getQueue().isEmpty();
            if (PlayQueue.getInstance().containsSong(song)) {
                showShortToast(getString(R.string.already_added_to_queue));
            } else {
                PlayQueue.getInstance().addToQueue(song);
                if (queueWasEmpty) {
                    startPlayback(PlayQueue.getInstance().getQueue().get(0));
                }
                showShortToast(getString(R.string.song_added_1));
                // Track Event
                AnalyticsTracker.trackEvent(PlayerBaseActivity.this, song, "ADD_TO_QUEUE");
            }
        } else {
            showShortToast(getString(R.string.cant_add_queue_error));
        }
    }

    /**
     * Replaces the queue and prepares the first song without playing it. The list must be
     * non-empty. While disconnected, the queue is left unchanged.
     */
    public void prepareSongList(ArrayList<Song> songs) {
        if (mediaBrowser.isConnected()) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController
                    (PlayerBaseActivity.this);
            PlayQueue.getInstance().replaceQueue(songs);
            controller.getTransportControls().prepareFromMediaId(songs.get(0).getMediaId(), null);
        }
    }

    @Override
    public void onSongMenuClicked(Song song) {
    }

    /**
     * Also stores the description in the activity's intent, under the same key that
     * openFullScreenPlayer uses, so the intent carries the current track.
     */
    protected void updateCurrentDescription() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController
                (PlayerBaseActivity.this);
        Logger.logTrace(TAG, "onConnected, mediaController==null? ",
                controller == null);
        if (controller != null && controller.getMetadata() != null) {
            currentDescription = controller.getMetadata().getDescription();
            getIntent().putExtra("com.veltavex.beatz.CURRENT_MEDIA_DESCRIPTION", currentDescription);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseHelper.subscribeToTopics();
        Logger.logDebug(TAG, "Activity onCreate");
        // Built here but connected only in onStart. The null root-hints bundle passes no extra
        // options to the service.
        mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), connectionCallback, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController
                (PlayerBaseActivity.this);
        if (mediaController != null) {
            // Stop the service when playback is paused, stopped or failed.
            PlaybackStateCompat state = mediaController.getPlaybackState();
            // Playback that is still playing or buffering keeps the service running after the
            // activity is destroyed. Only PAUSED, STOPPED and ERROR stop it.
            if (state != null) {
                if (state.getState() == PlaybackStateCompat.STATE_PAUSED || state.getState()
                        == PlaybackStateCompat.STATE_STOPPED || state.getState() ==
                        PlaybackStateCompat.STATE_ERROR) {
                    Intent intent = new Intent(getApplicationContext(), MusicService.class);
                    stopService(intent);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logDebug(TAG, "Activity onStart");
        playbackControlsFragment = (PlaybackControlsFragment) getFragmentManager()
                .findFragmentById(R.id.fragment_playback_controls);
        if (playbackControlsFragment == null) {
            throw new IllegalStateException("Missing fragment with id 'controls'. Cannot continue" +
                    ".");
        }
        // The controls start hidden on every start and are shown only once the connection callback
        // finds active playback.
        hidePlaybackControls();
        // The guard avoids calling connect on a browser that is not disconnected, which
        // MediaBrowserCompat rejects with an IllegalStateException.
        if (!mediaBrowser.isConnected()) mediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logDebug(TAG, "Activity onStop");
        // The callback is removed before the disconnect, so no show or hide transaction comes from
        // controller updates after stop. The browser reconnects in the next onStart.
        if (MediaControllerCompat.getMediaController(PlayerBaseActivity.this) != null) {
            MediaControllerCompat.getMediaController(PlayerBaseActivity.this).unregisterCallback
                    (controllerCallback);
        }
        if (mediaBrowser.isConnected() && parentId.length() > 0) {
            mediaBrowser.unsubscribe(parentId, subscriptionCallback);
        }
        mediaBrowser.disconnect();
    }

    /**
     * Public and called right after the controller is attached. It refreshes currentDescription
     * the same way updateCurrentDescription does, but does not write the intent extra.
     */
    public void onMediaConnected() {
        if (parentId.length() > 0) {
            mediaBrowser.subscribe(parentId, subscriptionCallback);
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController
                (PlayerBaseActivity.this);
        Logger.logTrace(TAG, "onConnected, mediaController==null? ",
                controller == null);
        if (controller != null && controller.getMetadata() != null) {
            currentDescription = controller.getMetadata().getDescription();
        }
    }

    protected void showPlaybackControls() {
        Logger.logDebug(TAG, "showPlaybackControls");
        // commitAllowingStateLoss lets the transaction commit even when a callback arrives after
        // the activity's state was saved. If the state is later restored, the visibility change
        // can be lost.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.animator.slide_in_from_bottom, R.animator.slide_out_to_bottom,
                        R.animator.slide_in_from_bottom, R.animator.slide_out_to_bottom)
                .show(playbackControlsFragment)
                .commitAllowingStateLoss();
    }

    protected void hidePlaybackControls() {
        Logger.logDebug(TAG, "hidePlaybackControls");
        // Uses no animation, unlike showPlaybackControls, so the controls disappear at once.
        getFragmentManager().beginTransaction()
                .hide(playbackControlsFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Check if the MediaSession is active and in a "playback-able" state
     * (not NONE, STOPPED or ERROR).
     *
     * @return true if the MediaSession's state requires playback controls to be visible.
     */
    protected boolean isPlaybackActive() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(PlayerBaseActivity.this);
        // A missing controller, metadata or state counts as inactive, so a connected session with
        // no loaded track keeps the controls hidden. PAUSED and BUFFERING, for example, fall to
        // the default case and count as active.
        if (controller == null || controller.getMetadata() == null || controller
                .getPlaybackState() == null) {
            return false;
        }
        switch (controller.getPlaybackState().getState()) {
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Restores the queue that was active before the current one, then stops the session. Does
     * nothing while disconnected.
     */
    public void stopPlayback() {
        if (mediaBrowser.isConnected()) {
            PlayQueue.getInstance().restorePreviousQueue();
            MediaControllerCompat.getMediaController
                    (PlayerBaseActivity.this).getTransportControls
                    ().stop();
        }
    }

    /**
     * Searches the queue in order for the entry whose random media id, as a string, equals the
     * current description's media id ignoring case. Returns the first match, or null when none
     * matches.
     */
    public Song getCurrentSong() {
        Song song = null;
        for (Song s : PlayQueue.getInstance().getQueue()) {
            if (String.valueOf(s.getRandomMediaId()).equalsIgnoreCase(currentDescription
                    .getMediaId())) {
                song = s;
                break;
            }
        }
        return song;
    }
}
