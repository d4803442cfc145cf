/*
 * Keeps a foreground media notification in step with the music service's media session, and turns
 * taps on its buttons back into session commands. The constructor builds one broadcast
 * PendingIntent per button. startNotification snapshots metadata and state from a
 * MediaControllerCompat, builds the notification, registers the controller callback and this
 * receiver, then promotes the service to the foreground. controllerCallback then rebuilds and
 * reposts on each change, and onReceive maps each action to a transport control. The started flag
 * gates setup and teardown, and album art arrives later through ArtworkLoader and triggers a
 * repost.
 */
package com.veltavex.beatz;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.util.Logger;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession. This is required so that the music service don't get killed during
 * playback.
 */
public class MediaNotificationManager extends BroadcastReceiver {

    private static final String TAG = Logger.getTag(MediaNotificationManager.class);

    /**
     * The same ID is used by startForeground and by every notify and cancel, so each repost
     * replaces the foreground notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 4127;
    private static final int REQUEST_CODE = 100;

    private static final String BEATS_CHANNEL_ID = "BEATS_CHANNEL_ID";

    /**
     * Broadcast actions carried by the button intents; onReceive switches on these exact strings,
     * and the IntentFilter in startNotification must list each one that should reach it.
     */
    private static final String ACTION_PAUSE = "com.veltavex.beats.pause";
    private static final String ACTION_PLAY = "com.veltavex.beats.play";
    private static final String ACTION_PREV = "com.veltavex.beats.prev";
    private static final String ACTION_NEXT = "com.veltavex.beats.next";
    private static final String ACTION_STOP = "com.veltavex.beats.stop";
    private static final String ACTION_STOP_CASTING = "com.veltavex.beats.stop_cast";
    /**
     * ACTION_CMD with a CMD_NAME extra is the command form sent to MusicService when casting is to
     * be stopped.
     */
    private static final String ACTION_CMD = "com.veltavex.beats.ACTION_CMD";
    private static final String CMD_NAME = "CMD_NAME";
    private static final String CMD_STOP_CASTING = "CMD_STOP_CASTING";

    private static final String EXTRA_START_FULLSCREEN = "com.veltavex.beatz.EXTRA_START_FULLSCREEN";
    private static final String EXTRA_CURRENT_MEDIA_DESCRIPTION = "com.veltavex.beatz.CURRENT_MEDIA_DESCRIPTION";

    private final MusicService service;

    /**
     * Replaced by updateSessionToken whenever the service reports a different token;
     * transportControls is what onReceive uses to act on the session.
     */
    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat controller;
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Latest snapshot from the controller; createNotification builds nothing while either is null.
     */
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;

    private final NotificationManagerCompat notificationManager;

    /**
     * Built once in the constructor and reused by every rebuilt notification.
     */
    private final PendingIntent pausePendingIntent;
    private final PendingIntent playPendingIntent;
    private final PendingIntent prevPendingIntent;
    private final PendingIntent nextPendingIntent;

    private final PendingIntent stopPendingIntent;
    private final PendingIntent stopCastPendingIntent;

    private final int accentColor;
    /**
     * True between a successful startNotification and the next stopNotification; it guards
     * registering and unregistering the callback and receiver, and the chronometer and ongoing
     * setup.
     */
    private boolean started = false;
    /**
     * Resolves the session token first so that controller exists before startNotification, which
     * calls it directly; the service therefore needs a session token by the time this constructor
     * runs.
     */
    public MediaNotificationManager(MusicService service) throws RemoteException {
        this.service = service;
        updateSessionToken();

        accentColor = ContextCompat.getColor(BeatzApplication.getAppContext(), R.color.colorPrimaryRed);
        notificationManager = NotificationManagerCompat.from(service);

        String pkg = this.service.getPackageName();
        // All six share REQUEST_CODE but stay distinct PendingIntents because their intents differ
        // by action; FLAG_CANCEL_CURRENT replaces any matching one left from before, and
        // setPackage limits each broadcast to this app.
        pausePendingIntent = PendingIntent.getBroadcast(this.service, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        playPendingIntent = PendingIntent.getBroadcast(this.service, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        prevPendingIntent = PendingIntent.getBroadcast(this.service, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nextPendingIntent = PendingIntent.getBroadcast(this.service, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        stopPendingIntent = PendingIntent.getBroadcast(this.service, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        stopCastPendingIntent = PendingIntent.getBroadcast(this.service, REQUEST_CODE,
                new Intent(ACTION_STOP_CASTING).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Clears every notification this app currently has posted before a new cycle begins.
        notificationManager.cancelAll();
    }

    /**
     * Builds the playback notification, or returns null when metadata or playback state is missing.
     */
    private Notification createNotification() {
        Notification notification = null;
        Logger.logVerbose(TAG, "updateNotificationMetadata. mMetadata=" + metadata);
        if (metadata != null && playbackState != null) {

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(service, BEATS_CHANNEL_ID);

            // Index of play/pause among the actions, used only before Lollipop for the compact
            // view; it becomes 1 when a previous button is added ahead of it.
            int playPauseButtonPosition = 0;

            MediaDescriptionCompat description = metadata.getDescription();

            // iconUrl stays non-null only when art still has to be fetched; with no icon URI both
            // stay null and the views get no artwork.
            Bitmap bitmap = null;
            String iconUrl = null;
            if (description.getIconUri() != null) {
                // use the cached album art if present, otherwise a placeholder and load it later
                iconUrl = description.getIconUri().toString();

                // Cache lookup only; a miss falls back to the placeholder and leaves iconUrl set
                // for the background load further down.
                bitmap = ArtworkLoader.getInstance().getCachedBitmap(iconUrl);

                if(bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(service.getResources(),
                            R.drawable.thumbnail);
                } else {
                    // Cache hit, so clearing the URL skips the async load.
                    iconUrl = null;
                }
            }

            // Lollipop and later use custom RemoteViews layouts; older versions use standard
            // actions with MediaStyle.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final RemoteViews collapsedViews = new RemoteViews(service.getApplicationContext().getPackageName(),
                        R.layout.layout_media_notification);
                final RemoteViews expandedViews = new RemoteViews(service.getApplicationContext().getPackageName(),
                        R.layout.layout_media_expanded_notification);

                // Collapsed view: while playing the button pauses, while buffering it shows pause and
                // does nothing, otherwise it plays.
                if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    collapsedViews.setImageViewResource(
                            R.id.action_play_pause, R.drawable.uamp_ic_pause_white_24dp);
                    collapsedViews.setOnClickPendingIntent(R.id.action_play_pause, pausePendingIntent);
                } else if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                    collapsedViews.setImageViewResource(
                            R.id.action_play_pause, R.drawable.uamp_ic_pause_white_24dp);
                    collapsedViews.setOnClickPendingIntent(R.id.action_play_pause, null);
                } else {
                    collapsedViews.setImageViewResource(
                            R.id.action_play_pause, R.drawable.uamp_ic_play_arrow_white_24dp);
                    collapsedViews.setOnClickPendingIntent(R.id.action_play_pause, playPendingIntent);
                }

                collapsedViews.setImageViewBitmap(R.id.icon, bitmap);
                collapsedViews.setTextViewText(R.id.title, description.getTitle());
                collapsedViews.setTextViewText(R.id.sub_title, description.getSubtitle());



                // Same play/pause rule as the collapsed view, with the larger 48dp icons.
                if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    expandedViews.setImageViewResource(
                            R.id.action_play_pause, R.drawable.uamp_ic_pause_white_48dp);
                    expandedViews.setOnClickPendingIntent(R.id.action_play_pause, pausePendingIntent);
                } else if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                    expandedViews.setImageViewResource(
                            R.id.action_play_pause, R.drawable.uamp_ic_pause_white_48dp);
                    expandedViews.setOnClickPendingIntent(R.id.action_play_pause, null);
                } else {
                    expandedViews.setImageViewResource(
                            R.id.action_play_pause, R.drawable.uamp_ic_play_arrow_white_48dp);
                    expandedViews.setOnClickPendingIntent(R.id.action_play_pause, playPendingIntent);
                }
                // Previous, next and cancel are wired only in the expanded layout; the collapsed
                // one has just play/pause.
                expandedViews.setOnClickPendingIntent(R.id.action_skip_previous, prevPendingIntent);
                expandedViews.setOnClickPendingIntent(R.id.action_skip_next, nextPendingIntent);
                expandedViews.setOnClickPendingIntent(R.id.cancel_action, stopPendingIntent);

                expandedViews.setImageViewBitmap(R.id.icon, bitmap);
                expandedViews.setTextViewText(R.id.title, description.getTitle());
                expandedViews.setTextViewText(R.id.sub_title, description.getSubtitle());

                // started is still false during the first build from startNotification, so that
                // first notification carries no chronometer or ongoing flag; they appear on the
                // first rebuild from controllerCallback.
                if (playbackState != null && started) {
                    // The chronometer base is elapsedRealtime minus the position, so it reads the
                    // track position: at 45000 ms the base is 45 s in the past and the display
                    // starts at 0:45. It ticks only while playing with a non-negative position.
                    boolean isPlaying = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                            && playbackState.getPosition() >= 0;
                    expandedViews.setChronometer(
                            R.id.chronometer,
                            SystemClock.elapsedRealtime() -
                                    playbackState.getPosition(),
                            null,
                            isPlaying);
                    collapsedViews.setChronometer(
                            R.id.chronometer,
                            SystemClock.elapsedRealtime() -
                                    playbackState.getPosition(),
                            null,
                            isPlaying);

                    // Ongoing only while playing, so the user can swipe the notification away when
                    // paused.
                    notificationBuilder.setOngoing(playbackState.getState() ==
                            PlaybackStateCompat.STATE_PLAYING /* ongoing */);
                }



                // The builder stays referenced by the artwork callback below, which rebuilds from
                // it after updating the views.
                notificationBuilder
                        .setColor(accentColor)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(createContentIntent(description))
                        .setCustomBigContentView(expandedViews)
                        .setCustomContentView(collapsedViews);

                if (iconUrl != null) {
                    // notify the manager again when the album art is loaded
                    ArtworkLoader.getInstance().loadBitmap(iconUrl, new ArtworkLoader.ArtworkCallback() {
                        @Override
                        public void onBitmapLoaded(String url, Bitmap resource, Bitmap icon) {
                            // Applies the art only if the loaded URL still matches the current
                            // track's icon, so a slow load for an earlier track cannot overwrite
                            // newer art.
                            if (metadata != null && metadata.getDescription().getIconUri() != null &&
                                    metadata.getDescription().getIconUri().toString().equals(url)) {
                                Logger.logError(TAG, "fetchBitmapFromURLAsync: set bitmap to ", url);
                                // These are the same RemoteViews objects held by
                                // notificationBuilder, so the rebuild below picks up the new
                                // bitmap.
                                expandedViews.setImageViewBitmap(R.id.icon, icon);
                                collapsedViews.setImageViewBitmap(R.id.icon, icon);

                                // No repost once playback is stopped or reset, so a late load does
                                // not bring back a notification that stopNotification removed.
                                if(playbackState.getState() != PlaybackStateCompat.STATE_STOPPED &&
                                        playbackState.getState() != PlaybackStateCompat.STATE_NONE)
                                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                            }
                        }
                    });
                }

                // Built now with the cached art or the placeholder; the callback above reposts
                // when the real art arrives.
                notification =  notificationBuilder.build();
            } else {
                // Pre-Lollipop media style notification
                // If skip to previous action is enabled
                if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
                    // Actions appear in the order added: previous if supported, then play/pause,
                    // then next if supported.
                    notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                            service.getString(R.string.label_previous), prevPendingIntent);
                    // Example: with ACTION_SKIP_TO_PREVIOUS enabled, previous is action 0 and
                    // play/pause action 1, so the compact view shows index 1.
                    playPauseButtonPosition = 1;
                }

                // Added whatever actions the state allows, so the compact-view index always points
                // at an existing action.
                addPlayPauseAction(notificationBuilder);

                // If skip to next action is enabled
                if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
                    notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                            service.getString(R.string.label_next), nextPendingIntent);
                }

                // MediaStyle ties the notification to the session through sessionToken and shows a
                // cancel button that fires stopPendingIntent.
                notificationBuilder
                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setShowCancelButton(true)
                                .setCancelButtonIntent(stopPendingIntent)
                                .setShowActionsInCompactView(
                                        new int[]{playPauseButtonPosition})  // Show only play/pause in compact view
                                .setMediaSession(sessionToken))
                        .setColor(accentColor)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setUsesChronometer(true)
                        .setContentIntent(createContentIntent(description))
                        .setContentTitle(description.getTitle())
                        .setContentText(description.getSubtitle())
                        .setLargeIcon(bitmap);

                // Sets the when/chronometer and ongoing fields; while started is false it calls
                // stopForeground instead.
                setNotificationPlaybackState(notificationBuilder);

                // Before Lollipop the art lives in the builder's large icon, so loadArtwork
                // updates the builder itself.
                if (iconUrl != null) {
                    // notify the manager again when the album art is loaded
                    loadArtwork(iconUrl, notificationBuilder);
                }

                notification =  notificationBuilder.build();
            }

        }

        return notification;
    }

    /**
     * Creates the intent that opens the full-screen player.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        // Opens the player activity; SINGLE_TOP reuses an instance already on top instead of
        // stacking another.
        Intent openUI = new Intent(service, MainPlaybackActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.putExtra(EXTRA_START_FULLSCREEN, true);
        // The activity receives the current track's description along with the fullscreen flag.
        if (description != null) {
            openUI.putExtra(EXTRA_CURRENT_MEDIA_DESCRIPTION, description);
        }
        // FLAG_CANCEL_CURRENT replaces the previous content intent on each rebuild, so the extras
        // always belong to the current track.
        return PendingIntent.getActivity(service, REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Pre-Lollipop form of the play/pause rule: pause while playing, a pause icon with no intent
     * while buffering so taps do nothing, play otherwise. Only called after createNotification has
     * checked that playbackState is non-null.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        Logger.logVerbose(TAG, "updatePlayPauseAction");
        String label;
        int icon;
        PendingIntent intent;
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = service.getString(R.string.label_pause);
            icon = R.drawable.uamp_ic_pause_white_24dp;
            intent = pausePendingIntent;
        } else if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            label = service.getString(R.string.label_pause);
            icon = R.drawable.uamp_ic_pause_white_24dp;
            intent = null;
        } else {
            label = service.getString(R.string.label_play);
            icon = R.drawable.uamp_ic_play_arrow_white_24dp;
            intent = playPendingIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Pre-Lollipop only. Setting when to now minus the position makes the chronometer show elapsed
     * track time: 90000 ms in gives a when of 90 s ago and a display of 1:30.
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        Logger.logVerbose(TAG, "updateNotificationPlaybackState. mPlaybackState=" + playbackState);
        // Without a started cycle it drops the foreground state and leaves the when, chronometer
        // and ongoing fields untouched.
        if (playbackState == null || !started) {
            Logger.logVerbose(TAG, "updateNotificationPlaybackState. cancelling notification!");
            service.stopForeground(true);
            return;
        }
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && playbackState.getPosition() >= 0) {
            Logger.logTrace(TAG, "updateNotificationPlaybackState. updating playback position to ",
                    (System.currentTimeMillis() - playbackState.getPosition()) / 1000, " seconds");
            builder
                    .setWhen(System.currentTimeMillis() - playbackState.getPosition())
                    .setShowWhen(true)
                    .setUsesChronometer(true);
        } else {
            Logger.logVerbose(TAG, "updateNotificationPlaybackState. hiding playback position");
            // Hides the time entirely when paused, buffering or when the position is negative.
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Pre-Lollipop artwork path: the same stale-URL and stopped-state checks as the Lollipop
     * callback, but it sets the builder's large icon from the full-size resource bitmap.
     */
    private void loadArtwork(final String loadUrl, final NotificationCompat.Builder builder) {
        ArtworkLoader.getInstance().loadBitmap(loadUrl, new ArtworkLoader.ArtworkCallback() {
            @Override
            public void onBitmapLoaded(String url, Bitmap resource, Bitmap icon) {

                if (metadata != null && metadata.getDescription().getIconUri() != null &&
                        metadata.getDescription().getIconUri().toString().equals(url)) {
                    Logger.logTrace(TAG, "fetchBitmapFromURLAsync: set bitmap to ", url);
                    builder.setLargeIcon(resource);
                    if(playbackState.getState() != PlaybackStateCompat.STATE_STOPPED &&
                            playbackState.getState() != PlaybackStateCompat.STATE_NONE)
                        notificationManager.notify(NOTIFICATION_ID, builder.build());
                }
            }
        });
    }


    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session.
     */
    private void updateSessionToken() throws RemoteException {
        // Acts only when the token changes, from null to non-null or to a different value; an
        // unchanged token leaves the controller and its callback as they are.
        MediaSessionCompat.Token freshToken = service.getSessionToken();
        if ((sessionToken == null && freshToken != null) ||
                (sessionToken != null && !sessionToken.equals(freshToken))) {
            // Detaches the callback from the old controller first so it stops firing for the old
            // session.
            if (controller != null) {
                controller.unregisterCallback(controllerCallback);
            }
            sessionToken = freshToken;
            // If the new token is null, the old controller and transportControls stay assigned but
            // no longer get the callback.
            if (sessionToken != null) {
                controller = new MediaControllerCompat(service, sessionToken);

                transportControls = controller.getTransportControls();
                // Registers here only mid-cycle; otherwise startNotification does it, so the
                // callback is never registered twice.
                if(started) {
                    controller.registerCallback(controllerCallback);
                }

            }
        }
    }

    /**
     * Does nothing while started. It reads metadata and state directly, since the callback is not
     * registered yet to deliver them.
     */
    public void startNotification() {
        if (!started) {
            metadata = controller.getMetadata();
            playbackState = controller.getPlaybackState();

            Notification notification = createNotification();
            // With no metadata or playback state yet, nothing is registered and started stays
            // false, so a later call can try again.
            if (notification != null) {
                controller.registerCallback(controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                filter.addAction(ACTION_STOP_CASTING);
                filter.addAction(ACTION_STOP);
                // From Android 13 the exported flag can be given; RECEIVER_NOT_EXPORTED stops
                // other apps from delivering these actions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    service.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    service.registerReceiver(this, filter);
                }

                // Foreground state keeps the service from being killed during playback; started is
                // set only after this call.
                service.startForeground(NOTIFICATION_ID, notification);
                Logger.logError("Music service", "Started Foreground");
                started = true;
            }
        }
    }

    public void stopNotification() {
        if (started) {
            // Cleared first so a second stopNotification, such as one from onPlaybackStateChanged,
            // does nothing.
            started = false;
            controller.unregisterCallback(controllerCallback);
            // unregisterReceiver throws IllegalArgumentException when this receiver is not
            // registered; catching it lets stopForeground below still run.
            try {
                notificationManager.cancel(NOTIFICATION_ID);
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            service.stopForeground(true);
        }
    }

    /**
     * Registered only while started; each change rebuilds the whole notification from the stored
     * metadata and playbackState.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    // Stored before building because createNotification reads the field, not the
                    // argument.
                    MediaNotificationManager.this.metadata = metadata;
                    Logger.logTrace(TAG, "Received new metadata ", metadata);

                    Notification notification = createNotification();
                    if (notification != null) {
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }

                }

                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    MediaNotificationManager.this.playbackState = state;
                    Logger.logTrace(TAG, "Received new playback state", state.getPlaybackState());
                    // A stopped or reset state tears the notification down; any other state,
                    // paused and buffering included, updates it.
                    if(state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                            state.getState() == PlaybackStateCompat.STATE_NONE) {
                        stopNotification();
                    } else {
                        Notification notification = createNotification();
                        if (notification != null) {
                            notificationManager.notify(NOTIFICATION_ID, notification);
                        }
                    }

                }

                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    Logger.logVerbose(TAG, "Session was destroyed, resetting to the new session token");
                    try {
                        // Switches to the service's current token and controller, re-registering
                        // the callback if a cycle is running.
                        updateSessionToken();
                    } catch (RemoteException e) {
                        Logger.logErrorWithThrowable(TAG, e, "could not connect media controller");
                    }
                }
            };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored.
        if (intent.getAction() != null) {
            final String action = intent.getAction();
            Logger.logVerbose(TAG, "Received intent with action " + action);
            switch (action) {
                case ACTION_PAUSE:
                    transportControls.pause();
                    break;
                case ACTION_PLAY:
                    transportControls.play();
                    break;
                case ACTION_NEXT:
                    transportControls.skipToNext();
                    break;
                case ACTION_PREV:
                    transportControls.skipToPrevious();
                    break;
                case ACTION_STOP:
                    transportControls.stop();
                    break;
                // Stopping a cast is not a transport control, so it goes to MusicService as an
                // ACTION_CMD start command with CMD_NAME set to CMD_STOP_CASTING.
                case ACTION_STOP_CASTING:
                    Intent cmdIntent = new Intent(context, MusicService.class);
                    cmdIntent.setAction(ACTION_CMD);
                    cmdIntent.putExtra(CMD_NAME, CMD_STOP_CASTING);
                    service.startService(cmdIntent);
                    break;
                default:
                    Logger.logWarning(TAG, "Unknown intent ignored. Action=", action);
            }
        }
    }
}
