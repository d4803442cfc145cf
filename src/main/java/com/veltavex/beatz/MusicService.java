/*
 * Runs the app's media browser service. It builds the playback stack (music library, metadata
 * provider, local playback and PlaybackController2), exposes it through a MediaSessionCompat and
 * reacts to the controller's PlaybackCallback reports. Playback states drive two timers. One is a
 * per-second preview check that stops playback for non-subscribers once the preview length has
 * passed. The other is DelayedStopHandler, which stops the service after inactivity unless the
 * player is prepared or paused. Start commands, pauses and stops reset that stop timer, and media
 * browsers reach the library only after onGetRoot's caller check.
 */
package com.veltavex.beatz;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.MetadataProvider;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.player.PlaybackController;
import com.veltavex.beatz.player.PlaybackController2;
import com.veltavex.beatz.player.playback.LocalPlayback;
import com.veltavex.beatz.player.provider.MusicProvider;
import com.veltavex.beatz.ui.activity.NowPlayingActivity;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Local Music Player which does controlling of playback and notification
 */
public class MusicService extends MediaBrowserServiceCompat implements PlaybackController2.PlaybackCallback {
    // Delay stopSelf by using a handler.
    private static final int STOP_DELAY = 30000;
    private static final String TAG = Logger.getTag(MusicService.class);
    private final DelayedStopHandler stopHandler = new DelayedStopHandler(this);
    /**
     * Static and assigned in onCreate, so it is shared beyond this instance and null until the
     * service is first created.
     */
    public static MusicProvider musicLibrary;
    public MediaNotificationManager notificationManager;
    private PlaybackController2 playbackController;
    private MediaSessionCompat mediaSession;
    private PackageValidator packageValidator;
    private MediaMetadataCompat currentMetadata;
    /**
     * Carries only previewCheck; clearing all of its callbacks is how the preview timer is
     * cancelled.
     */
    private Handler handler = new Handler();
    /**
     * Preview limit in seconds; it is reloaded from preferences each time playback enters
     * STATE_PLAYING in preview mode.
     */
    private int previewDurationSeconds = 30;
    private boolean previewActive = false;
    // Stops playback once the preview duration is exceeded
    private Runnable previewCheck = new Runnable() {
        @Override
        public void run() {
            if (previewActive) {
                // Compares whole seconds with a strict greater-than: with a 30 second limit, 30999
                // ms gives 30 and keeps playing, while 31000 ms gives 31 and stops.
                if (playbackController.getPlayback().getCurrentPosition() / 1000 > previewDurationSeconds) {
                    playbackController.stopPlayback();
                }
                // Reposts itself every second for as long as previewActive stays true;
                // handlePlaybackState clears the flag and the queue when playback leaves
                // STATE_PLAYING.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void handlePlaybackState(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                // Clearing first keeps a single preview loop even when STATE_PLAYING is reported
                // again and again.
                handler.removeCallbacksAndMessages(null);
                // Preview limiting applies only when the user is not subscribed and the controller
                // does not allow full playback.
                if (!AppActions.isSubscribed(this) && !playbackController.isFullPlaybackAllowed()) {
                    previewDurationSeconds = AppPreferences.getIntPrefDefault30(this, "song_preview_duration");
                    previewActive = true;
                    handler.post(previewCheck);
                } else {
                    previewActive = false;
                }
                break;
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
                // Any of these states cancels the preview loop; states outside this list, such as
                // skipping, leave it running.
                handler.removeCallbacksAndMessages(null);
                previewActive = false;
                break;
        }
    }

    @Override
    public void reportPlayDone() {
        if (mediaSession.getController() != null && currentMetadata != null) {
            // The session's last published state supplies the position in milliseconds, which is
            // turned into whole seconds below: 125400 becomes 125.
            PlaybackStateCompat playbackState = mediaSession.getController().getPlaybackState();
            Logger.logVerbose(TAG, "Old timing: " + playbackState.getPosition());
            // The song is matched by the media id of the current metadata; no event is sent when
            // the queue has no such song.
            Song song = PlayQueue.getInstance().findByRandomMediaId(currentMetadata.getDescription().getMediaId());
            if (song != null) {
                song.estimatedSeconds = (int) (playbackState.getPosition() / 1000);
                AnalyticsTracker.trackEvent(this, song, "PLAY_DONE");
            }
        }
    }

    @Override
    public void applyPlaybackState(PlaybackStateCompat playbackState) {
        mediaSession.setPlaybackState(playbackState);
        // The state is published to the session before the preview timer reacts to it.
        handlePlaybackState(playbackState.getState());
    }

    @Override
    public void restartService() {
        // Reactivates the session, cancels both timers and starts the service so it keeps running
        // as a started service; the preview loop resumes with the next STATE_PLAYING report.
        if (!mediaSession.isActive()) mediaSession.setActive(true);
        handler.removeCallbacksAndMessages(null);
        stopHandler.removeCallbacksAndMessages(null);
        startService(new Intent(getApplicationContext(), MusicService.class));
    }

    @Override
    public void onPlaybackPaused() {
        Logger.logError(TAG, "on playback pause");
        handler.removeCallbacksAndMessages(null);
        stopHandler.removeCallbacksAndMessages(null);
        // Schedules the service stop 30 seconds after a pause; DelayedStopHandler still skips it
        // if the player is prepared or paused at that moment.
        stopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);
        if (currentMetadata != null) {
            AnalyticsTracker.trackEvent(this, PlayQueue.getInstance().findByRandomMediaId(currentMetadata.getDescription().getMediaId()), "PAUSE");
        }
    }

    @Override
    public void onPlaybackStopped() {
        Logger.logError(TAG, "on playback stop");
        handler.removeCallbacksAndMessages(null);
        stopHandler.removeCallbacksAndMessages(null);
        // Sends the stop check at once instead of after the delay, and stopForeground(true) also
        // removes the notification.
        stopHandler.sendEmptyMessage(0);
        stopForeground(true);
    }

    @Override
    public void refreshNotification() {
        notificationManager.startNotification();
    }

    /**
     * Method called when Service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logError(TAG, "onCreate");

        // Load the local music repository
        musicLibrary = MusicProvider.getInstance();
        packageValidator = new PackageValidator(this);

        // The listener reads playbackController and mediaSession, which are assigned further down,
        // so its callbacks are expected only after onCreate has set them up.
        MetadataProvider metadataProvider = new MetadataProvider(musicLibrary, getResources(), new MetadataProvider.MetadataListener() {
            @Override
            public void onNoMetadata() {
                playbackController.updatePlaybackState(MusicService.this.getString(R.string.error_no_metadata));
            }

            @Override
            public void onQueueIndexChanged(int index) {
                // A change of queue index starts playing the new item right away.
                playbackController.play();
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                currentMetadata = metadata;
                mediaSession.setMetadata(metadata);
            }

            @Override
            public void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> items) {
                mediaSession.setQueue(items);
                mediaSession.setQueueTitle(title);
            }
        });
        // PlaybackController2 wraps the local player, and its session callback receives the media
        // button and transport control events registered below.
        PlaybackController localPlayback = new LocalPlayback(this, musicLibrary);
        playbackController = new PlaybackController2(this, getResources(), musicLibrary, metadataProvider, localPlayback);
        mediaSession = new MediaSessionCompat(this, "MusicService");
        // Publishing the session token lets connected media browsers build controllers for this
        // session.
        setSessionToken(mediaSession.getSessionToken());

        // Enable callbacks from MediaButtons and TransportControls
        mediaSession.setCallback(playbackController.getCallback());
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Context context = getApplicationContext();
        Intent nowPlayingIntent = new Intent(context, NowPlayingActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 99 /*request code*/,
                nowPlayingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setSessionActivity(pi);

        Bundle extras = new Bundle();
        mediaSession.setExtras(extras);

        // Publishes an initial state with no error message before any client connects.
        playbackController.updatePlaybackState(null);

        try {
            notificationManager = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            // A failure here aborts service creation instead of running without notification
            // support.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }
    }

    /**
     * Method called when service is destroy
     */
    @Override
    public void onDestroy() {
        Logger.logError(TAG, "onDestroy");

        // Service is being killed, so make sure we release our resources
        playbackController.stop(null);
        notificationManager.stopNotification();
        stopHandler.removeCallbacksAndMessages(null);
        stopHandler.sendEmptyMessage(0);

        mediaSession.release();
    }

    /**
     * Determines the browser root for the local music player
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        BrowserRoot browserRoot = null;
        // To ensure you are not allowing any arbitrary app to browse your app's content, you
        // need to check the origin:
        if (!packageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return null. No further calls will
            // be made to other media browsing methods.
            Logger.logWarning(TAG, "OnGetRoot: IGNORING request from untrusted package "
                    + clientPackageName);
        } else {
            // Every allowed caller gets the same root id; rootHints are not consulted.
            browserRoot = new BrowserRoot("__ROOT__", null);
        }
        return browserRoot;
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // parentMediaId is not used: the whole library is returned for any parent, or an empty
        // list while the library is not ready.
        if (musicLibrary.isReady()) {
            result.sendResult(musicLibrary.getMediaItems());
        } else {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        Logger.logError(TAG, "onStartCommand");
        if (startIntent != null) {
            final String action = startIntent.getAction();
            final String command = startIntent.getStringExtra("CMD_NAME");
            // For this custom action only CMD_PAUSE is acted on; other command names are ignored.
            if ("com.veltavex.beats.ACTION_CMD".equals(action)) {
                if ("CMD_PAUSE".equals(command)) {
                    playbackController.pause();
                }
            } else {
                // Try to handle the intent as a media button event wrapped by MediaButtonReceiver
                MediaButtonReceiver.handleIntent(mediaSession, startIntent);
            }
        }
        // Reset the delay handler to enqueue a message to stop the service if
        // nothing is playing.
        stopHandler.removeCallbacksAndMessages(null);
        stopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);
        // START_NOT_STICKY lets the system leave the service stopped after killing it, unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Local Implementation of Handler
     */
    private static class DelayedStopHandler extends Handler {
        /**
         * A weak reference, so queued delayed messages do not keep a destroyed service alive.
         */
        private final WeakReference<MusicService> serviceRef;

        private DelayedStopHandler(MusicService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicService service = serviceRef.get();
            // Nothing happens once the service is gone or the controller has no playback.
            if (service != null && service.playbackController.getPlayback() != null) {
                PlaybackController playback = service.playbackController.getPlayback();
                // A prepared player or a paused one counts as in use, so the stop is skipped; only
                // other states let the service stop itself.
                if (playback.isPrepared() || playback.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    Logger.logError(TAG, "Ignoring delayed stop since the media player is in use.");
                    return;
                }
                Logger.logError(TAG, "Stopping service with delay handler.");
                service.stopSelf();
            }
        }
    }
}
