/*
 * Shows the full-screen player for the track playing in MusicService's media session and relays
 * the user's taps back to it as transport controls. A MediaBrowserCompat connects in onStart, and
 * connectToSession then builds the media controller, registers controllerCallback and copies the
 * session's current state and metadata into the views. Later metadata and state changes arrive
 * through that callback. Much of the code finds "the current song" through getCurrentSong, which
 * matches currentDescription against PlayQueue's queue, so currentDescription has to be set before
 * those lookups mean anything. While playback runs, a single-thread scheduled executor posts a
 * seek-bar refresh to the main-thread handler once a second. Two broadcast receivers keep the
 * download button in step with download events. The queue or purchase fragment is shown in
 * frame_for_playlist, and the isFrameVisible flag switches both the options menu and the back
 * behaviour.
 */
package com.veltavex.beatz.ui.activity;

import android.app.DownloadManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.FileChangedReceiver;
import com.veltavex.beatz.MusicService;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.response.PlaySharedResponse;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.player.provider.MusicProvider;
import com.veltavex.beatz.ui.fragment.BillingWebFragment;
import com.veltavex.beatz.ui.fragment.CurrentQueueFragment;
import com.veltavex.beatz.ui.listeners.MediaItemListener;
import com.veltavex.beatz.ui.listeners.SongActionListener;
import com.veltavex.beatz.ui.listeners.SongClickListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.ImageLoader;
import com.veltavex.beatz.util.Logger;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click and action listener for the queue and song fragments it hosts. Several of
 * the interface callbacks have empty bodies here, so those events do nothing on this screen.
 */
public class FullScreenPlayerActivity extends NavDrawerActivity implements
        SongClickListener, MediaItemListener, SongActionListener {

    private static final String TAG = Logger.getTag(FullScreenPlayerActivity.class);
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. That lets the executor's ticks hand view updates back to a thread that may
     * touch views.
     */
    private final Handler handler = new Handler();
    /**
     * It is shut down in onDestroy, and from then on scheduleSeekbarUpdate schedules nothing.
     */
    private final ScheduledExecutorService executorService =
            Executors.newSingleThreadScheduledExecutor();

    private ImageView backgroundImage;
    private ImageView fullBackgroundImage;
    private Drawable pauseDrawable;
    private Drawable playDrawable;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView prevButton;
    private TextView startText;
    private TextView endText;
    private TextView line1;
    private TextView line2;
    private TextView line3;
    private ImageButton favouriteButton;
    private SeekBar seekBar;
    private ProgressBar loadingProgress;
    private View controllers;
    private MediaBrowserCompat mediaBrowser;
    private FileChangedReceiver fileChangedReceiver;
    /**
     * Holds the description from the launch intent, or the last one the session reported.
     * getCurrentSong, updateLikeButton and showQueue all key off its media id.
     */
    private MediaDescriptionCompat currentDescription;

    /**
     * It runs on the main thread through handler, never on the executor thread.
     */
    private final Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Handle to the periodic seek-bar tick. scheduleSeekbarUpdate cancels the previous handle
     * before storing a new one, so at most one tick is live.
     */
    private ScheduledFuture<?> scheduledFuture;
    /**
     * This is the latest state from the session, and updateProgress extrapolates the seek position
     * from it.
     */
    private PlaybackStateCompat lastPlaybackState;
    private BroadcastReceiver refreshReceiver;
    private ImageView downloadButton;
    private RelativeLayout downloadProgressLayout;
    /**
     * Keeps the title so that hideQueue can put it back after the queue frame is closed.
     */
    private String screenTitle = "";

    /**
     * Set to true while frame_for_playlist shows the queue or the purchase fragment. While it is
     * true, onPrepareOptionsMenu inflates menu_transparent, and onBackPressed (once the fragment
     * back stack is empty) closes the frame instead of finishing.
     */
    public boolean isFrameVisible = false;

    /**
     * Registered in connectToSession and unregistered in onStop, so it only fires while the screen
     * is started and connected.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    if (metadata != null) {
                        Log.d("Analytics Hit", "onMetadataChanged");
                        // Only another track's metadata is a new play.
                        boolean newTrack = currentDescription == null || !TextUtils.equals(
                                currentDescription.getMediaId(), metadata.getDescription().getMediaId());
                        // Tells song lists which id is now playing. refreshReceiver listens on the
                        // same action but only acts on intents that carry downloadReferenceId, so
                        // it ignores this one.
                        final Intent intent = new Intent(
                                "com.veltavex.beatz.SongsListRefresh");
                        intent.putExtra("currentPlayingID", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
                        sendBroadcast(intent);
                        // Runs before reportPlayed, updateLikeButton and getCurrentSong, which all
                        // match the queue against currentDescription.
                        updateMediaDescription(metadata.getDescription());
                        if (newTrack) {
                            reportPlayed();
                        }
                        // The new track's max is set on the seek bar before its progress is reset
                        // to 0 below.
                        updateDuration(metadata);
                        updateLikeButton();
                        // Closing and invalidating the menu makes onPrepareOptionsMenu rebuild it,
                        // so the visibility of the per-song items follows the new track.
                        closeOptionsMenu();
                        invalidateOptionsMenu();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // getCurrentSong may return null when the new track is not in PlayQueue's
                        // queue, and updateDownloadState then does nothing.
                        updateDownloadState(getCurrentSong());
                    }
                }

                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    Logger.logTrace(TAG, "onPlaybackstate changed", state);
                    updatePlaybackState(state);
                }
            };
    /**
     * Only onConnected is overridden, so a failed or suspended connection leaves the views as they
     * are.
     */
    private final MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    Logger.logDebug(TAG, "onConnected");
                    try {
                        connectToSession(mediaBrowser.getSessionToken());
                    } catch (RemoteException e) {
                        Logger.logErrorWithThrowable(TAG, e, "could not connect media controller");
                    }
                }
            };

    /**
     * Sends the server a "played" record for the current song, with the stored user id, the song's
     * kind and its id. When no queued song matches currentDescription, nothing is sent. song is
     * captured here, so the callback below reads the id and play count of the song that was
     * current when the request went out.
     */
    private void reportPlayed() {
        Song song;
        if (getCurrentSong() != null) {
            Map<String, String> param = new HashMap();
            // A missing user_id preference still produces a value here; whatever getLongPref
            // returns is turned into a decimal string.
            param.put("userId", String.valueOf(AppPreferences.getLongPref(this, "user_id")));
            song = getCurrentSong();
            param.put("type", song.kind);
            param.put("id", String.valueOf(song.id));
            ApiFactory.createApi(this).played(param).enqueue(new Callback<PlaySharedResponse>() {
                @Override
                public void onResponse(Call<PlaySharedResponse> call,
                                       Response<PlaySharedResponse> response) {
                    try {
                        PlaySharedResponse body = response.body();
                        // Only counts as accepted when the HTTP call succeeded, a body came back
                        // and its statusCode equals "200" ignoring case. Any other reply is
                        // dropped without a message.
                        if (response.isSuccessful() && body != null &&
                                body.responseStatus.statusCode.equalsIgnoreCase("200")) {
                            AnalyticsTracker.trackEvent(FullScreenPlayerActivity.this, getCurrentSong(), "PLAY");
                            Intent intent = new Intent("com.veltavex.beatz.SongsListRefresh");
                            // For example, a song whose playCount is 41 is broadcast with
                            // currentPlayCount 42.
                            intent.putExtra("currentCountChangedID", song.id);
                            // The broadcast count is the count song held at request
                            // time, plus one; it is not read back from the server.
                            intent.putExtra("currentPlayCount", song.playCount + 1L);
                            sendBroadcast(intent);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                // A network failure is not retried and is not shown to the user.
                @Override
                public void onFailure(Call<PlaySharedResponse> call, Throwable throwable) {

                }
            });
        }
    }


    /**
     * Plays the tapped entry by its media id. This assumes the element at position is a Song,
     * because it is cast without a check. Nothing happens while the browser is not connected.
     */
    @Override
    public void onSongsPositionClicked(ArrayList<Object> songs, int position) {
        if (mediaBrowser.isConnected()) {
            MediaControllerCompat.getMediaController(this).
                    getTransportControls().playFromMediaId(((Song) songs.get(position)).getMediaId(), null);
        }
    }

    @Override
    public void onAddAllToQueue(ArrayList<Object> songs) {

    }

    @Override
    public void onAlbumClicked(Album album, ArrayList<Object> songs) {

    }

    @Override
    public void onSongMoreClicked(int position, Song song) {

    }

    /**
     * Copies the new like state onto the current song only when the tapped song has the same
     * resourceCode, then refreshes the heart button from the queue.
     */
    @Override
    public void onSongLikeClicked(int position, Song song) {
        if (song != null && song.resourceCode.equals(getCurrentSong().resourceCode)) {
            getCurrentSong().isLiked = song.isLiked;
            updateLikeButton();
        }
    }

    @Override
    public void onSongPlay(int position, Song song) {

    }

    @Override
    public void onSongDeleted(int position, Song song) {

    }

    /**
     * Starts the chosen song in the session by its media id, but only when the browser is
     * connected.
     */
    @Override
    public void onSongSelected(Song song) {
        if (mediaBrowser.isConnected()) {
            MediaControllerCompat.getMediaController(this).
                    getTransportControls().playFromMediaId(song.getMediaId(), null);
        }
    }

    @Override
    public void onAddToQueue(Song song) {

    }

    /**
     * Does anything only when the queue fragment occupies frame_for_playlist, the song and the
     * current song are both present, and the queue is not empty. When a single song is queued,
     * removing it stops playback, empties both queues and closes the screen. Removing the playing
     * song first starts a neighbour and then takes it out of the adapter. Any other song is simply
     * taken out of the adapter.
     */
    public void onRemoveFromQueue(Song song) {
        CurrentQueueFragment frg = (CurrentQueueFragment) getFragmentManager().findFragmentById(R.id.frame_for_playlist);
        if (frg != null && song != null && getCurrentSong() != null) {
            final ArrayList<Song> songs = PlayQueue.getInstance().getQueue();
            if (songs != null && songs.size() != 0 && getCurrentSong() != null) {
                final MediaControllerCompat.TransportControls transportControls = MediaControllerCompat.getMediaController(this).getTransportControls();
                // With one song left, removing it leaves nothing to play next, so playback and the
                // screen both end.
                if (songs.size() == 1) {
                    transportControls.stop();
                    // Clears the very list instance that songs refers to.
                    PlayQueue.getInstance().getQueue().clear();
                    MusicProvider.getInstance().setQueue(null);
                    finish();
                } else {
                    // Songs are compared by resourceCode ignoring case, not by media id.
                    if (song.resourceCode.equalsIgnoreCase(getCurrentSong().resourceCode)) {
                        int actualIndex = -1;
                        for (int i = 0; i < songs.size(); i++) {
                            Song s = songs.get(i);
                            if (s.resourceCode.equalsIgnoreCase(song.resourceCode)) {
                                actualIndex = i;
                                break;
                            }
                        }
                        // Removing the playing song: move on to the next one, or the previous one if it was last
                        if (actualIndex == songs.size() - 1) {
                            transportControls.playFromMediaId(songs.get(actualIndex - 1).getMediaId(), null);
                        } else {
                            transportControls.playFromMediaId(songs.get(actualIndex + 1).getMediaId(), null);
                        }
                        frg.adapter.removeSong(song);
                    } else {
                        frg.adapter.removeSong(song);
                    }
                }
                // Logged for every removal that passes the checks above, including the single-song
                // case that finishes the screen.
                AnalyticsTracker.trackEvent(this, song, "REMOVE_FROM_QUEUE");
            }
        }
    }

    @Override
    public void onSongMenuClicked(Song song) {

    }

    @Override
    public void onSongClicked(Song song) {

    }

    /**
     * Scans the whole queue on each call. onOptionsItemSelected and onPrepareOptionsMenu read it
     * once into a local and reuse that value.
     */
    public Song getCurrentSong() {
        Song s = null;
        // The loop needs getQueue to return a list; an empty list gives null.
        ArrayList<Song> songs = PlayQueue.getInstance().getQueue();
        for (Song song : songs) {
            // A queued song matches when its random media id, as a string, equals the session's
            // media id ignoring case. Returns null when no queued song matches, or before any
            // description is known (a recreated screen before its session connects).
            if (currentDescription != null && String.valueOf(song.getRandomMediaId()).equalsIgnoreCase(currentDescription.getMediaId())) {
                s = song;
                break;
            }
        }
        return s;
    }

    /**
     * Back works in three tiers: it first pops any fragment back-stack entry, then closes the
     * queue frame, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (isFrameVisible) {
            AnalyticsTracker.logScreen(this, "FullPlayerScreen");
            hideQueue();
            invalidateOptionsMenu();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the views inflated afterwards pick it up.
        setTheme(R.style.BlazeTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_player);
        initializeToolbar();

        // On recreation the intent is not read again, so currentDescription stays null until
        // connectToSession or the callback fills it in.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        // When the queue carries a playlist id, that id becomes the title; otherwise the generic
        // songs title is used.
        screenTitle = PlayQueue.getInstance().hasPlaylistId() ? PlayQueue.getInstance().getPlaylistId() :
                getString(R.string.screen_title_songs);
        titleView.setText(screenTitle);

        backgroundImage = findViewById(R.id.background_image);
        fullBackgroundImage = findViewById(R.id.full_background_image);
        pauseDrawable = ContextCompat.getDrawable(this, R.drawable.uamp_ic_pause_white_48dp);
        playDrawable = ContextCompat.getDrawable(this, R.drawable.uamp_ic_play_arrow_white_48dp);
        playPauseButton = findViewById(R.id.play_pause);
        nextButton = findViewById(R.id.next);
        prevButton = findViewById(R.id.prev);
        ImageButton shuffleButton = findViewById(R.id.shuffle);
        ImageButton repeatButton = findViewById(R.id.repeat);
        downloadButton = findViewById(R.id.download_song);
        downloadProgressLayout = findViewById(R.id.download_progress_layout);
        // With a playlist id, shuffle and repeat are hidden. INVISIBLE keeps their space in the
        // layout.
        if (PlayQueue.getInstance().hasPlaylistId()) {
            repeatButton.setVisibility(View.INVISIBLE);
            shuffleButton.setVisibility(View.INVISIBLE);
        }
        favouriteButton = findViewById(R.id.favourite);
        startText = findViewById(R.id.startText);
        endText = findViewById(R.id.endText);
        seekBar = findViewById(R.id.seekBar1);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        line3 = findViewById(R.id.line3);
        loadingProgress = findViewById(R.id.progressBar1);
        controllers = findViewById(R.id.controllers);

        final RelativeLayout backgroundImageLayout = findViewById(R.id.background_image_layout);
        // Next and previous go through the controller set in connectToSession. What actually
        // happens is decided by the session, and updatePlaybackState shows these buttons only when
        // the session allows them.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaControllerCompat.getMediaController(FullScreenPlayerActivity.this).getTransportControls().skipToNext();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaControllerCompat.getMediaController(FullScreenPlayerActivity.this).getTransportControls().skipToPrevious();
            }
        });

        // The button starts from MusicProvider's flag. Each tap flips the selection and writes the
        // new value back, so the view and the provider stay equal.
        shuffleButton.setSelected(MusicProvider.getInstance().isShuffleEnabled());
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                MusicProvider.getInstance().setShuffleEnabled(view.isSelected());
                showShortToast("Shuffle " + (view.isSelected() ? "On" : "Off"));
                AnalyticsTracker.logEvent(FullScreenPlayerActivity.this, "Player",
                        "Shuffle", view.isSelected() ? "ShuffleOn" : "ShuffleOff");
            }
        });

        repeatButton.setSelected(MusicProvider.getInstance().isRepeatEnabled());
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                MusicProvider.getInstance().setRepeatEnabled(view.isSelected());
                showShortToast("Repeat " + (view.isSelected() ? "On" : "Off"));
                AnalyticsTracker.logEvent(FullScreenPlayerActivity.this, "Player",
                        "Repeat", view.isSelected() ? "RepeatOn" : "RepeatOff");
            }
        });

        // The action is chosen from the session's reported state, not from the button's icon.
        // Buffering counts as playing, so a tap pauses it. Other states, such as connecting or
        // error, are only logged.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PlaybackStateCompat stateCompat = MediaControllerCompat.getMediaController(FullScreenPlayerActivity.this).getPlaybackState();
                if (stateCompat != null) {
                    final MediaControllerCompat.TransportControls controls = MediaControllerCompat.getMediaController(FullScreenPlayerActivity.this).getTransportControls();
                    switch (stateCompat.getState()) {
                        case PlaybackStateCompat.STATE_PLAYING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            controls.pause();
                            stopSeekbarUpdate();
                            break;
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_STOPPED:
                            controls.play();
                            scheduleSeekbarUpdate();
                            break;
                        default:
                            Logger.logTrace(TAG, "onClick with state ",
                                    Integer.valueOf(stateCompat.getState()));
                    }
                }
            }
        });

        // When offline, it only shows a snackbar and the button stays as it was. When online, it
        // flips the button first and then uses the flipped selection as the new like state for the
        // queue and the broadcast.
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkUtils.isConnected(FullScreenPlayerActivity.this)) {
                    showErrorSnackbar(getString(R.string.no_internet_connection));
                } else {
                    favouriteButton.setSelected(!favouriteButton.isSelected());
                    Song song = getCurrentSong();
                    if (song != null) {
                        // toggleLike gets the song before the queue copy is updated on the next
                        // line.
                        AppActions.toggleLike(FullScreenPlayerActivity.this, song, null);
                        PlayQueue.getInstance().updateLikeState(song, favouriteButton.isSelected());
                        FullScreenPlayerActivity.this.
                                broadcastSongUpdate(song, favouriteButton.isSelected());
                    }
                }
            }
        });

        // Progress is in milliseconds and the label is in whole seconds, so progress 75500 becomes
        // 75 and shows as 1:15.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                startText.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            // Stopping the tick while the thumb is dragged keeps the periodic refresh from pulling
            // it back to the playing position.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                stopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to the position where the thumb was released, then restarts the tick so
                // the bar follows playback again.
                MediaControllerCompat.getMediaController(FullScreenPlayerActivity.this).getTransportControls().seekTo(seekBar.getProgress());
                scheduleSeekbarUpdate();
            }
        });

        // Only has an effect when a song matches already, which needs a description from the
        // launch intent. Otherwise the callback's later call does the work.
        updateDownloadState(getCurrentSong());

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Song song = getCurrentSong();
                if (song != null) {
                    downloadSong(song);
                }
            }
        });

        // The progress layout is visible only while a download is queued, paused or running.
        // Tapping it calls deleteDownload with true and logs a cancel event.
        downloadProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Song song = getCurrentSong();
                if (song != null) {
                    DownloadUtils.deleteDownload(FullScreenPlayerActivity.this, song, true);
                    AnalyticsTracker.logEvent(FullScreenPlayerActivity.this, "Download",
                            "Cancel", song.title + "__" + song.resourceCode);
                }
            }
        });


        // The browser is only built here; onStart connects it and onStop disconnects it.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class),
                connectionCallback, null);

        BeatzApplication application = (BeatzApplication) getApplication();
        application.getTracker().set("&uid", String.valueOf(AppPreferences.getLongPref(this, "user_id")));

        if (PlayQueue.getInstance().hasPlaylistId()) {
            AnalyticsTracker.logScreen(this, "RadioPlayerScreen");
        } else {
            AnalyticsTracker.logScreen(this, "FullPlayerScreen");
        }
        // Registered for the activity's whole life, unlike refreshReceiver; onDestroy unregisters
        // it.
        registerFileChangedReceiver();
    }

    /**
     * Reads the media description the caller passed in. A missing extra leaves currentDescription
     * unchanged.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            MediaDescriptionCompat description =
                    intent.getParcelableExtra("com.veltavex.beatz.CURRENT_MEDIA_DESCRIPTION");
            if (description != null) {
                currentDescription = description;
            }
        }
    }

    /**
     * Returns true so that a menu is shown. Its items are filled in by onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Stops the tick before shutting the executor down, then unregisters the receiver that was
     * registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSeekbarUpdate();
        executorService.shutdown();
        unregisterReceiver(fileChangedReceiver);
    }

    /**
     * Returns true for every item, including unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Song currentSong = getCurrentSong();
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.stop_radio:
                // Asks for confirmation before stopRadio runs.
                confirmStopRadio();
                break;
            case R.id.offline_download:
                if (currentSong != null) {
                    downloadSong(currentSong);
                }
                break;
            case R.id.song_info:
                if (currentSong != null) {
                    showMessageDialog(currentSong.title, currentSong.description);
                }
                break;
            case R.id.set_as_skiza:
                if (currentSong != null) {
                    AppActions.setSkizaTone(FullScreenPlayerActivity.this, currentSong);
                    AnalyticsTracker.trackEvent(this, currentSong, "SKIZA");
                }
                break;
            case R.id.share:
                if (currentSong != null) {
                    AppActions.shareSong(this, currentSong);
                }
                break;
            case R.id.queued_songs:
                showQueue();
                AnalyticsTracker.logScreen(this, "CurrentlyPlayingScreen");
                break;
            // Stops the session, drops PlayQueue's queue and leaves the screen.
            case R.id.clear_queue:
                AnalyticsTracker.logEvent(this, "Player",
                        "ClearQueue", "-");
                MediaControllerCompat.getMediaController(this).getTransportControls().stop();
                PlayQueue.getInstance().setQueue(null);
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Rebuilds the menu on every call: it is cleared first, then exactly one of three menus is
     * inflated. With no current song, the per-song items keep the visibility the menu resource
     * gives them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        if (!isFrameVisible) {
            if (PlayQueue.getInstance().hasPlaylistId()) {
                getMenuInflater().inflate(R.menu.menu_radio_detail, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_song_detail, menu);
            }
            MenuItem skizaItem = menu.findItem(R.id.set_as_skiza);
            Song currentSong = getCurrentSong();
            MenuItem songInfo = menu.findItem(R.id.song_info);
            if (currentSong != null) {
                if (skizaItem != null) {
                    // The item is shown only for a positive skizaId, so 0 or below hides it.
                    skizaItem.setVisible(currentSong.skizaId > 0);
                }
                if (songInfo != null) {
                    // Song info is shown only when the song has a non-empty description to put in
                    // the dialog.
                    songInfo.setVisible(!TextUtils.isEmpty(currentSong.description));
                }
            }
        } else {
            getMenuInflater().inflate(R.menu.menu_transparent, menu);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The connection and refreshReceiver live only from onStart to onStop, so download broadcasts
     * sent while the screen is stopped are not seen here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mediaBrowser != null) {
            mediaBrowser.connect();
        }
        registerRefreshReceiver();
    }

    /**
     * Reverses onStart: it unregisters refreshReceiver, disconnects the browser and unregisters
     * the callback.
     */
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(refreshReceiver);
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
        // The controller can be missing when connectToSession finished the screen before calling
        // setMediaController.
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(controllerCallback);
        }
    }

    /**
     * Uses the same id match as getCurrentSong and sets the heart from the matching song's
     * isLiked. When nothing matches, the button stays as it was. It reads currentDescription
     * directly, so callers run it after a description is set.
     */
    public void updateLikeButton() {
        final ArrayList<Song> songs = PlayQueue.getInstance().getQueue();
        for (Song s : songs) {
            if (String.valueOf(s.getRandomMediaId()).equalsIgnoreCase(currentDescription.getMediaId())) {
                favouriteButton.setSelected(s.isLiked);
                break;
            }
        }
    }

    /**
     * The positive button runs stopRadio and the negative one only closes the dialog.
     */
    void confirmStopRadio() {
        String message = getString(R.string.stop_radio_alert);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopRadio();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * When PlayQueue can bring back the queue from before the radio, playback is paused and that
     * queue's first song is prepared without playing; otherwise playback stops. The screen closes
     * in both cases. This relies on the restored queue having at least one song.
     */
    void stopRadio() {
        final MediaControllerCompat.TransportControls transportControls = MediaControllerCompat.getMediaController(this).getTransportControls();
        if (PlayQueue.getInstance().restorePreviousQueue()) {
            transportControls.pause();
            transportControls.prepareFromMediaId(PlayQueue.getInstance().getQueue().get(0).getMediaId(), null);
            finish();
        } else {
            transportControls.stop();
            finish();
        }
    }

    /**
     * When no state has arrived yet, the bar is left untouched.
     */
    private void updateProgress() {
        if (lastPlaybackState != null) {
            long currentPosition = 0;
            currentPosition = lastPlaybackState.getPosition();
            // While playing, extrapolate the position from the last reported update
            if (lastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                // For example, position 30000 ms reported 1500 ms ago at speed 1.0 gives 31500. In
                // paused or buffering states the reported position is used as it is.
                int timeDelta = (int) (android.os.SystemClock.elapsedRealtime() -
                        lastPlaybackState.getLastPositionUpdateTime());
                currentPosition += timeDelta * lastPlaybackState.getPlaybackSpeed();
            }
            // Progress is in milliseconds, the same unit updateDuration uses for the max.
            seekBar.setProgress((int) currentPosition);
        }
    }

    /**
     * For each stored download whose file is no longer present, the record is deleted. A stored
     * song that has the current song's resourceCode marks it failed and refreshes the button.
     * updateDownloadState then reads the status again from DownloadUtils, so the state shown comes
     * from that lookup.
     */
    private void registerFileChangedReceiver() {
        fileChangedReceiver = new FileChangedReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<Song> songs = SongDownloadManager.getInstance().loadAllSongs();
                for (Song song : songs) {
                    if (!DownloadUtils.isSongDownloaded(song)) {
                        DownloadUtils.deleteDownload(context, song, false);
                    }
                    Song currentSong = getCurrentSong();
                    if (currentSong != null && currentSong.resourceCode.equals(song.resourceCode)) {
                        currentSong.downloadStatus = DownloadManager.STATUS_FAILED;
                        updateDownloadState(currentSong);
                    }
                }
            }
        };
        // From API 33 a dynamic receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(fileChangedReceiver, FileChangedReceiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(fileChangedReceiver, FileChangedReceiver.createIntentFilter());
        }
    }

    /**
     * First refreshes the song's download reference id and status, then shows one of four looks.
     * Queued, paused or running shows the progress layout and hides the button. Successful shows
     * the button selected. Failed shows the error icon. Any other status shows the button, with
     * the error icon only when AppActions.containsSong holds but the file is not present.
     */
    private void updateDownloadState(Song song) {
        if (song != null) {
            song.downloadReferenceId = DownloadUtils.getDownloadReferenceId(song);
            song.downloadStatus = DownloadUtils.getDownloadStatus(song.downloadReferenceId);
            switch (song.downloadStatus) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    downloadButton.setImageResource(R.drawable.button_download_player_green);
                    downloadProgressLayout.setVisibility(View.VISIBLE);
                    downloadButton.setSelected(false);
                    downloadButton.setVisibility(View.GONE);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    downloadButton.setImageResource(R.drawable.button_download_player_green);
                    downloadProgressLayout.setVisibility(View.GONE);
                    downloadButton.setSelected(true);
                    downloadButton.setVisibility(View.VISIBLE);
                    break;
                case DownloadManager.STATUS_FAILED:
                    downloadProgressLayout.setVisibility(View.GONE);
                    downloadButton.setSelected(false);
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setImageResource(R.drawable.player_download_error);
                    break;
                default:
                    downloadProgressLayout.setVisibility(View.GONE);
                    if (AppActions.containsSong(song) && !DownloadUtils.isSongDownloaded(song)) {
                        downloadButton.setSelected(false);
                        downloadButton.setImageResource(R.drawable.player_download_error);
                    } else {
                        downloadButton.setImageResource(R.drawable.button_download_player_green);
                        downloadButton.setSelected(false);
                    }
                    downloadButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Takes one of three paths. An already downloaded song gets a snackbar. A song for which
     * AppActions.containsSong holds is queued for offline download. Anything else opens the
     * purchase fragment in the queue frame and sets isFrameVisible, so back and the menu treat it
     * like the open queue.
     */
    public void downloadSong(Song song) {
        if (DownloadUtils.isSongDownloaded(song)) {
            showErrorSnackbar(getString(R.string.file_exist_message));
        } else if (AppActions.containsSong(song)) {
            DownloadUtils.requestOfflineDownload(this, song);
        } else {
            BillingWebFragment fragment = BillingWebFragment.newInstanceWithSong(AppActions.getSubscriptionUrl(),
                    "Purchase Song", song, this);
            showFragmentInContainer(fragment, false, R.id.frame_for_playlist);
            findViewById(R.id.frame_for_playlist).setVisibility(View.VISIBLE);
            isFrameVisible = true;
        }
    }

    /**
     * Cancelling first keeps a single tick live. The first tick comes after 100 ms and then one
     * every 1000 ms. The executor thread only posts to handler, because the seek bar must be
     * updated on the main thread. After shutdown, nothing is scheduled.
     */
    private void scheduleSeekbarUpdate() {
        stopSeekbarUpdate();
        if (!executorService.isShutdown()) {
            scheduledFuture = executorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            handler.post(updateProgressTask);
                        }
                    }, 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * cancel(false) does not interrupt a tick that is already running, and an updateProgressTask
     * it has already posted still runs once.
     */
    private void stopSeekbarUpdate() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
    }

    /**
     * Handles only intents that carry downloadReferenceId, and only while the screen is not
     * finishing. The current song is updated and a toast is shown only when its reference id
     * equals the one in the broadcast.
     */
    private void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.veltavex.beatz.SongsListRefresh");
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("downloadReferenceId") && !isFinishing()) {
                    long downloadReferenceId = intent.getLongExtra("downloadReferenceId", 0);
                    Song currentSong = getCurrentSong();

                    if (currentSong != null && currentSong.downloadReferenceId == downloadReferenceId) {
                        currentSong.downloadStatus = DownloadUtils.getDownloadStatus(downloadReferenceId);
                        updateDownloadState(currentSong);
                        if (currentSong.downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            // Successful, failed and running each get a toast naming the song;
                            // other statuses change only the button.
                            Toast.makeText(context, String.format(
                                    context.getString(R.string.download_success_message),
                                    currentSong.title), Toast.LENGTH_SHORT).show();
                        } else if (currentSong.downloadStatus == DownloadManager.STATUS_FAILED) {
                            Toast.makeText(context, String.format(
                                    context.getString(R.string.download_failed_message),
                                    currentSong.title), Toast.LENGTH_SHORT).show();
                        } else if (currentSong.downloadStatus == DownloadManager.STATUS_RUNNING) {
                            Toast.makeText(context, String.format(
                                    context.getString(R.string.download_running_message),
                                    currentSong.title), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // PlayQueue is told about every download broadcast, even one for a song that
                    // is not the current song.
                    PlayQueue.getInstance().onDownloadComplete(downloadReferenceId);
                }

            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, intentFilter);
        }
    }

    /**
     * The duration is in milliseconds and becomes the seek bar's max. For example, 215000 ms shows
     * as 3:35. When the metadata has no duration, getLong gives 0.
     */
    private void updateDuration(MediaMetadataCompat metadata) {
        if (metadata != null) {
            Logger.logDebug(TAG, "updateDuration called ");
            int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            seekBar.setMax(duration);
            endText.setText(DateUtils.formatElapsedTime(duration / 1000));
        }
    }

    private void updateMediaDescription(MediaDescriptionCompat description) {
        if (description != null) {
            Logger.logDebug(TAG, "updateMediaDescription called ");
            // The description is stored before the views change, so later getCurrentSong calls see
            // the new track.
            currentDescription = description;
            line1.setText(description.getTitle());
            line2.setText(description.getSubtitle());
            loadBackgroundImage(description);
        }
    }

    /**
     * Stores the state so that updateProgress can extrapolate from it. The cast line, play/pause
     * button, spinner and tick follow the state, and STATE_NONE or STATE_STOPPED closes the
     * screen.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state != null) {
            lastPlaybackState = state;
            if (MediaControllerCompat.getMediaController(this) != null
                    && MediaControllerCompat.getMediaController(this).getExtras() != null) {
                String castName = MediaControllerCompat.getMediaController(this).getExtras()
                        .getString("com.veltavex.beats.CAST_NAME");
                // With no cast name, line3 is cleared. The buffering, connecting and error cases
                // below then replace it with their own text.
                String castInfo = castName == null ? "" :
                        getResources().getString(R.string.casting_to_device, castName);
                line3.setText(castInfo);
            }
            // The bar is enabled on every state change and disabled again only in the error case.
            seekBar.setEnabled(true);
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    loadingProgress.setVisibility(View.GONE);
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageDrawable(pauseDrawable);
                    controllers.setVisibility(View.VISIBLE);
                    scheduleSeekbarUpdate();
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    controllers.setVisibility(View.VISIBLE);
                    loadingProgress.setVisibility(View.GONE);
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageDrawable(playDrawable);
                    stopSeekbarUpdate();
                    break;
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_STOPPED:
                    loadingProgress.setVisibility(View.GONE);
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageDrawable(playDrawable);
                    seekBar.setProgress(0);
                    stopSeekbarUpdate();
                    // Any stop closes the screen, including the stop sent by clear_queue,
                    // stopRadio and onRemoveFromQueue.
                    finish();
                    break;
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                    playPauseButton.setVisibility(View.GONE);
                    loadingProgress.setVisibility(View.VISIBLE);
                    line3.setText(R.string.loading);
                    stopSeekbarUpdate();
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    playPauseButton.setVisibility(View.GONE);
                    loadingProgress.setVisibility(View.VISIBLE);
                    line3.setText(R.string.connection_error);
                    seekBar.setEnabled(false);
                    stopSeekbarUpdate();
                    break;
                default:
                    Logger.logTrace(TAG, "Unhandled state ", Integer.valueOf(state.getState()));
            }
            // Each button shows only when its bit is in the session's actions. For example,
            // actions with SKIP_TO_NEXT but not SKIP_TO_PREVIOUS show next and hide previous.
            nextButton.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == 0 ?
                    View.INVISIBLE : View.VISIBLE);
            prevButton.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == 0 ?
                    View.INVISIBLE : View.VISIBLE);
        }
    }

    private void loadBackgroundImage(@NonNull MediaDescriptionCompat metadata) {
        // artUrl stays empty when the description has no icon URI. Both image views are loaded
        // from the same URL.
        String artUrl = "";
        if (metadata.getIconUri() != null) {
            artUrl = metadata.getIconUri().toString();
        }
        ImageLoader.loadDefaultThumbnail(this, backgroundImage, artUrl);
        ImageLoader.loadImageWithDefault(this, fullBackgroundImage, artUrl);
    }

    /**
     * Pops the whole back stack first, so a purchase fragment added earlier is not left under the
     * queue. The replace is committed without a back-stack entry, so back closes it through the
     * isFrameVisible branch.
     */
    private void showQueue() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CurrentQueueFragment frg = new CurrentQueueFragment();
        if (currentDescription != null) {
            // Passes the playing media id so the queue can point out the current track.
            frg.setPlayingMediaId(currentDescription.getMediaId());
        }
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ft.replace(R.id.frame_for_playlist, frg).commit();
        findViewById(R.id.frame_for_playlist).setVisibility(View.VISIBLE);
        isFrameVisible = true;
    }

    /**
     * The queue fragment was committed without a back-stack entry, so the pop does not remove it;
     * hiding the frame is what takes it off the screen.
     */
    private void hideQueue() {
        titleView.setText(screenTitle);
        isFrameVisible = false;
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        findViewById(R.id.frame_for_playlist).setVisibility(View.GONE);
    }

    /**
     * When the session has no metadata, nothing is loaded to show, so the screen closes. Otherwise
     * it installs the controller, registers the callback, applies the current state and then the
     * metadata. updateLikeButton comes after updateMediaDescription because it needs
     * currentDescription.
     */
    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat controller = new MediaControllerCompat(this, token);
        if (controller.getMetadata() == null) {
            finish();
            return;
        }
        MediaControllerCompat.setMediaController(this, controller);
        controller.registerCallback(controllerCallback);
        PlaybackStateCompat state = controller.getPlaybackState();
        this.updatePlaybackState(state);
        final MediaMetadataCompat mediaMetadataCompat = controller.getMetadata();
        if (mediaMetadataCompat != null) {
            updateMediaDescription(mediaMetadataCompat.getDescription());
            updateDuration(mediaMetadataCompat);
            updateLikeButton();
        }
        // Draws the position right away instead of waiting for the first tick.
        updateProgress();
        if (state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING)) {
            // A tick may already have been started by updatePlaybackState. scheduleSeekbarUpdate
            // cancels it first, so only one keeps running.
            scheduleSeekbarUpdate();
        }
    }
}
