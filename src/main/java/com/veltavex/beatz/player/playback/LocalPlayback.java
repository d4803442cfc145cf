/*
 * Plays queue items through an ExoPlayer instance and reports each state change to a
 * PlaybackListener, while holding audio focus, a Wi-Fi lock and a headphone-unplug receiver around
 * playback. play resolves the item's metadata through MusicProvider, creates the player lazily,
 * picks a media source from the extension or URL and prepares it; a download status of -1 builds a
 * stream URL, any other status reads the stored source through a cache-backed factory. The
 * playbackState field holds PlaybackStateCompat values and is rewritten by play, pause, stop,
 * seeks, player events and focus changes, usually followed by callback.onStateChanged.
 * relaxResources records the window, position and playWhenReady before any release so the next
 * play can restore them; stop releases the player while pause keeps it.
 */
package com.veltavex.beatz.player.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.MusicService;
import com.veltavex.beatz.R;
import com.veltavex.beatz.player.PlaybackController;
import com.veltavex.beatz.player.provider.MusicProvider;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.Logger;
import com.veltavex.beatz.util.MediaIdHelper;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class LocalPlayback implements AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener,
        MappingTrackSelector.EventListener, PlaybackControlView.VisibilityListener, PlaybackController {
    private static final String TAG = Logger.getTag(LocalPlayback.class);
    /**
     * Shared by every instance; it is handed to the adaptive track selection and to any data
     * source factory built with useBandwidthMeter set to true.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Installed as the process-wide default cookie handler by the constructor;
     * ACCEPT_ORIGINAL_SERVER accepts only cookies set by the server that sent them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private final MusicProvider musicProvider;
    /**
     * Set by play, and by a focus loss without ducking while playing; configMediaPlayerState
     * clears it once focus allows playback, and isPrepared reads it.
     */
    private boolean playOnPrepare;
    private DataSource.Factory mediaDataSourceFactory;
    private Handler handler;
    private PlaybackListener callback;
    /**
     * Playback position in milliseconds, written by seekTo, setResumePosition, pause, stop,
     * onSeekComplete and relaxResources; relaxResources may store C.TIME_UNSET for a non-seekable
     * window.
     */
    private volatile long resumePosition;
    private volatile boolean receiverRegistered;
    private volatile String currentMediaId;
    private PlayerEventListener playerListener;
    private SimpleExoPlayer exoPlayer;
    private MappingTrackSelector trackSelector;
    /**
     * Copied from the metadata key "_DOWNLOAD_STATUS_" in play; -1 selects streaming, and 1 lets
     * onSeekComplete move a buffering state to playing.
     */
    private long downloadStatus;
    /**
     * Window index recorded by relaxResources and used by play to seek the new player back to it.
     */
    private int currentWindowIndex;
    /**
     * True when relaxResources found a non-dynamic window; play then seeks to the recorded window
     * and position, and prepareSource keeps that position.
     */
    private boolean needsReload;
    /**
     * One of the three constants below; starts without focus and is changed only by the focus
     * request, abandon and change callbacks.
     */
    private int audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_FOCUSED = 2;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private final Context context;
    private final IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Logger.logDebug(TAG, "Headphones disconnected.");
                // isPrepared is true once play has run or the player is set to play, so an unplug
                // while idle sends no command.
                if (isPrepared()) {
                    // The pause goes through MusicService as a CMD_PAUSE command instead of
                    // calling pause() here.
                    Intent pauseIntent = new Intent(context, MusicService.class);
                    pauseIntent.setAction("com.veltavex.beats.ACTION_CMD");
                    pauseIntent.putExtra("CMD_NAME", "CMD_PAUSE");
                    // Uses the outer context field, not the receiver's context parameter, to start
                    // the service.
                    LocalPlayback.this.context.startService(pauseIntent);
                }
            }
        }
    };

    private final AudioManager audioManager;
    private final WifiManager.WifiLock wifiLock;
    /**
     * Holds PlaybackStateCompat constants, starting at STATE_NONE; onPlayerStateChanged maps
     * ExoPlayer states onto it.
     */
    private int playbackState;

    /**
     * Starts true and is overwritten by relaxResources from the old player, so a paused item stays
     * paused after a reload.
     */
    private boolean playWhenReady;
    private final String userAgent;


    /**
     * The constructor sets up the Wi-Fi lock, user agent, default data source factory and event
     * handler; the player itself is built later by play.
     */
    public LocalPlayback(Context context, MusicProvider musicProvider) {
        this.context = context;
        this.musicProvider = musicProvider;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The Wi-Fi service is fetched from the application context rather than the given context.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "uAmp_lock");
        playbackState = PlaybackStateCompat.STATE_NONE;
        playWhenReady = true;
        userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        mediaDataSourceFactory = buildDataSourceFactory(true);
        // A Handler built with no arguments is bound to the calling thread's Looper, so the
        // constructor must run on a Looper thread; source and track selector events are delivered
        // there.
        handler = new Handler();
        // Replaces the process-wide cookie handler only if another one is installed, so repeated
        // construction sets it once.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
    }

    private MediaSource createMediaSource(Uri uri, String extension) {
        // A non-empty extension is prefixed with a dot, otherwise the URL's last path segment
        // decides. Example: play passes ".bts", giving "..bts", which ends in none of the DASH,
        // SmoothStreaming or HLS endings, so it lands in TYPE_OTHER.
        int type = Util.inferContentType(!TextUtils.isEmpty(extension) ? "." + extension : uri.getLastPathSegment());
        MediaSource mediaSource;

        switch (type) {
            case C.TYPE_DASH:
                // The manifest is loaded through a factory without the bandwidth meter, while
                // chunks go through mediaDataSourceFactory, which has it; playerListener must
                // already exist, which holds because play creates the player before prepareSource.
                mediaSource = new DashMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), handler, playerListener);
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), handler, playerListener);
                break;
            case C.TYPE_HLS:
                // HLS reads both playlist and segments through mediaDataSourceFactory.
                mediaSource = new HlsMediaSource(uri, mediaDataSourceFactory, handler,
                        playerListener);
                break;
            case C.TYPE_OTHER:
                // extension must be non-null here. Only the ".bts" call from play reads
                // through the cache factory; streams pass "" and use mediaDataSourceFactory.
                if (extension.equals(".bts")) {
                    mediaSource = new ExtractorMediaSource(uri,
                            buildCacheDataSourceFactory(true), new DefaultExtractorsFactory(),
                            handler, playerListener);
                } else {
                    mediaSource = new ExtractorMediaSource(uri, mediaDataSourceFactory,
                            new DefaultExtractorsFactory(), handler, playerListener);
                }
                break;
            default:
                // In play this is caught by the general catch and reported through
                // callback.onError.
                throw new IllegalStateException("Unsupported type: " + type);
        }
        return mediaSource;
    }

    /**
     * Creates the player, its track selector and its listeners if no player exists yet.
     */
    private void createExoPlayerIfNeeded(Context context) {
        Logger.logTrace(TAG, "createExoPlayerIfNeeded. needed? ", exoPlayer == null);
        if (exoPlayer == null) {
            playerListener = new PlayerEventListener();
            AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveVideoTrackSelection.Factory(BANDWIDTH_METER);
            // The selector posts its events to handler; this object and playerListener both
            // receive track changes.
            trackSelector = new DefaultTrackSelector(handler, videoTrackSelectionFactory);
            trackSelector.addListener(this);
            trackSelector.addListener(playerListener);

            // The application context is passed so the player holds no reference to a
            // shorter-lived context.
            exoPlayer = ExoPlayerFactory.newSimpleInstance(context.getApplicationContext(), trackSelector, new DefaultLoadControl());
            // Registering this object routes player state and errors into onPlayerStateChanged and
            // onPlayerError.
            exoPlayer.addListener(this);
            exoPlayer.addListener(playerListener);
            exoPlayer.setAudioDebugListener(playerListener);
            exoPlayer.setVideoDebugListener(playerListener);
            exoPlayer.setId3Output(playerListener);
        }
    }


    private void prepareSource(String url, String extension) {
        MediaSource mediaSource = createMediaSource(Uri.parse(url), extension);
        // The flag is passed inverted. When a reload is pending, the window and position restored
        // earlier in play are paired with false here.
        boolean resetPosition = !needsReload;
        exoPlayer.prepare(mediaSource, resetPosition);

        // Each play first releases the lock through relaxResources(false), then acquires it here,
        // so acquire and release stay paired per play.
        wifiLock.acquire();

        if (callback != null) {
            // Reports the state set just before by play, normally STATE_BUFFERING.
            callback.onStateChanged(playbackState);
        }
    }

    private DataSource.Factory buildCacheDataSourceFactory(boolean useBandwidthMeter) {
        return new CacheDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * DefaultDataSourceFactory serves file, asset and content URIs itself and hands http and https
     * URIs to the HTTP factory built below.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return new DefaultDataSourceFactory(context,
                useBandwidthMeter ? BANDWIDTH_METER : null,
                buildHttpDataSourceFactory(useBandwidthMeter));
    }

    /**
     * Returns a data source factory that uses the app's user agent.
     *
     * @param useBandwidthMeter Whether to pass {@link #BANDWIDTH_METER} to the new factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent,
                useBandwidthMeter ? BANDWIDTH_METER : null);
    }


    @Override
    public void setListener(PlaybackController.PlaybackListener listener) {
        // The listener may be null; every call site checks it before notifying.
        this.callback = listener;
    }

    @Override
    public void setCurrentMediaId(String mediaId) {
        // A later play compares against this value, so a matching media ID counts as
        // unchanged.
        currentMediaId = mediaId;
    }

    @Override
    public void start() {
        // Without a player this does nothing; the state field is not changed.
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void setState(int state) {
        // Changes only the field; no listener is notified.
        playbackState = state;
    }

    /**
     * Stop the current playback and clean up resources.
     *
     * @param notifyListeners if true and a callback has been set, the callback is notified
     *                        of the new state.
     */
    @Override
    public void stop(boolean notifyListeners) {
        Logger.logDebug(TAG, "stop() called with: notifyListeners = [" + notifyListeners + "]");
        playbackState = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners) {
            // The listener hears STATE_STOPPED before the player is released.
            if (callback != null) callback.onStateChanged(playbackState);
        }
        // Read while the player still exists; relaxResources(true) may then overwrite it with the
        // player position, or with C.TIME_UNSET for a non-seekable window.
        resumePosition = getCurrentPosition();

        giveUpAudioFocus();
        unregisterAudioNoisyReceiver();
        // After this exoPlayer is null, and the next play builds a new player.
        relaxResources(true);
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public int getState() {
        return playbackState;
    }

    @Override
    public void setResumePosition(int position) {
        // Stored only; it takes effect when a later play or seek reads resumePosition.
        resumePosition = position;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public void seekTo(int position) {
        Logger.logTrace(TAG, "seekTo called with ", position);
        if (exoPlayer == null) {
            // If we do not have a current media player, simply update the current position
            resumePosition = position;
        } else {
            if (exoPlayer.getPlayWhenReady()) {
                // A seek on a paused player leaves the state unchanged.
                playbackState = PlaybackStateCompat.STATE_BUFFERING;
            }
            // Example: -500 becomes 0, and a value above getDuration() is capped to it. It is 0
            // whenever exoPlayer.getDuration() returns -1.
            long seekPosition = exoPlayer.getDuration() == -1 ? 0L : Math.min(Math.max(0, position), getDuration());
            exoPlayer.seekTo(seekPosition);
            if (callback != null) {
                callback.onStateChanged(playbackState);
            }
            // Called directly after seekTo rather than from a player event, so the state and
            // position update synchronously.
            onSeekComplete();
        }
    }


    @Override
    public void play(MediaSessionCompat.QueueItem queueItem) {
        Logger.logDebug(TAG, "play() called with: item = [" + queueItem + "]");
        // configMediaPlayerState reads this flag once the player is ready and clears it.
        playOnPrepare = true;
        // Playback continues even if the focus request is denied; audioFocusState then stays
        // unfocused.
        tryToGetAudioFocus();
        registerAudioNoisyReceiver();
        String mediaId = queueItem.getDescription().getMediaId();
        // TextUtils.equals is null-safe, so the first play, with currentMediaId still null, counts
        // as a change for any non-null ID.
        boolean mediaChanged = !TextUtils.equals(mediaId, currentMediaId);
        if (mediaChanged) {
            currentMediaId = mediaId;
            resumePosition = 0;
        }

        // Resuming the same paused item reuses the prepared player: configMediaPlayerState
        // restores volume and resumes, with no new source.
        if (playbackState == PlaybackStateCompat.STATE_PAUSED && !mediaChanged && exoPlayer != null) {
            configMediaPlayerState();
        } else {
            relaxResources(false); // release everything except exoPlayer
            MediaMetadataCompat mediaMetadataCompat =
                    musicProvider.getMusicById(MediaIdHelper.getMediaIdValue(queueItem.getDescription().getMediaId()));
            // With no metadata the method returns without a listener call, leaving focus held and
            // the receiver registered.
            if (mediaMetadataCompat == null) return;
            try {
                String source = mediaMetadataCompat.getString("__SOURCE__");
                if (source == null) {
                    AppActions.logEvent(TAG, "source null");
                    return;
                }
                // Set before prepareSource so its onStateChanged call reports buffering.
                playbackState = PlaybackStateCompat.STATE_BUFFERING;
                createExoPlayerIfNeeded(context);
                // needsReload survives from the last relaxResources call; after stop the new
                // player is sought to the recorded window, and after a media change resumePosition
                // is already 0.
                if (needsReload) {
                    if (resumePosition != C.TIME_UNSET) {
                        exoPlayer.seekTo(currentWindowIndex, resumePosition);
                    } else {
                        exoPlayer.seekToDefaultPosition(currentWindowIndex);
                    }
                }

                exoPlayer.setPlayWhenReady(playWhenReady);

                // MediaMetadataCompat.getLong returns 0 for a missing key, so metadata without
                // this key takes the stored-source branch.
                downloadStatus = mediaMetadataCompat.getLong("_DOWNLOAD_STATUS_");
                if (downloadStatus == -1) {
                    // The quality setting is lowercased before the URL is built for the song ID.
                    String streamUrl = AppActions.buildStreamUrl(BeatzApplication.getAppContext(),
                            AppActions.getStreamQuality(BeatzApplication.getAppContext()).toLowerCase(),
                            mediaMetadataCompat.getString("_SONG_ID_"));
                    Logger.logError("Exo player source", streamUrl);
                    // An empty extension makes createMediaSource infer the type from the URL's
                    // last path segment.
                    prepareSource(streamUrl, "");
                } else {
                    prepareSource(source, ".bts");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(TAG, "Exception playing song");
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
            }

        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * The parameter playbackState shadows the field, so every write to the field here needs the
     * this. prefix. STATE_BUFFERING, STATE_READY and STATE_ENDED are handled; any other state
     * changes nothing and reaches no callback.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Logger.logError(TAG, "onPlayerStateChanged() called with: playWhenReady = [" + playWhenReady + "], playbackState = [" + playbackState + "]");
        // Reaching the end only calls onComplete; playbackState is left as it was.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            // playback reached the end
            if (callback != null) {
                callback.onComplete();
            }
        } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
            // player is buffering
            this.playbackState = PlaybackStateCompat.STATE_BUFFERING;
            if (callback != null) {
                callback.onStateChanged(this.playbackState);
            }
        } else if (playbackState == ExoPlayer.STATE_READY) {
            // player is ready
            this.playbackState = PlaybackStateCompat.STATE_PLAYING;
            // Example: STATE_READY with playWhenReady false reports STATE_PAUSED instead of
            // STATE_PLAYING.
            if (!playWhenReady) {
                this.playbackState = PlaybackStateCompat.STATE_PAUSED;
            }

            if (callback != null) {
                callback.onStateChanged(this.playbackState);
            }
            // Applies the focus-dependent volume and any pending resume, then notifies the
            // listener a second time.
            configMediaPlayerState();
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {

    }

    @Override
    public void onTracksChanged(MappingTrackSelector.TrackInfo trackInfo) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Logger.logDebug(TAG, "onPlayerError() called with: e = [" + error + "]");
        if (callback != null) {
            // The listener is told before the cause is classified; the decoder message built below
            // is only logged.
            callback.onError("MediaPlayer error " + error);
        }
        String errorString = null;
        // renderer errors carry the decoder failure
        if (error.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = error.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                // A null decoderName means no decoder could be chosen, so the message depends on
                // whether the query failed or a secure decoder was required.
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = "Unable to query device decoders";
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = String.format("This device does not provide a secure decoder for <xliff:g id=\"mime_type\">%1$s</xliff:g>",
                                decoderInitializationException.mimeType);
                    } else {
                        errorString = String.format("This device does not provide a decoder for <xliff:g id=\"mime_type\">%1$s</xliff:g>",
                                decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = String.format("Unable to instantiate decoder <xliff:g id=\"decoder_name\">%1$s</xliff:g>",
                            decoderInitializationException.decoderName);
                }
            }
        }
        if (errorString != null) {
            Logger.logTrace(TAG, "errorString ", errorString);
        }
    }

    /**
     * Returns true if playback should start once prepared or the player is set to play.
     */
    @Override
    public boolean isPrepared() {
        return playOnPrepare || (exoPlayer != null && exoPlayer.getPlayWhenReady());
    }

    @Override
    public int getCurrentPosition() {
        // With a player, a duration of -1 yields 0, else the player position as int; without a
        // player the saved resumePosition is returned, so the position survives stop.
        return exoPlayer != null ? exoPlayer.getDuration() == -1 ? 0 : (int) exoPlayer.getCurrentPosition() : (int) resumePosition;
    }

    /**
     * Pause the current playback and set the state to {@link PlaybackStateCompat#STATE_PAUSED}.
     */
    @Override
    public void pause() {
        Logger.logDebug(TAG, "pause() called");
        // Only a playing or buffering state stops the player and releases the Wi-Fi lock and audio
        // focus. Any state still ends as STATE_PAUSED with the receiver unregistered.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING
                || playbackState == PlaybackStateCompat.STATE_BUFFERING) {
            // Pause media player.
            if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlayWhenReady(false);
                // Saved so configMediaPlayerState can compare it with the player position when
                // playback resumes.
                resumePosition = exoPlayer.getCurrentPosition();
            }
            // while paused, retain the MediaPlayer but give up audio focus
            relaxResources(false);
            giveUpAudioFocus();
        }
        playbackState = PlaybackStateCompat.STATE_PAUSED;
        if (callback != null) {
            callback.onStateChanged(playbackState);
        }
        unregisterAudioNoisyReceiver();
    }

    @Override
    public String getCurrentMediaId() {
        return currentMediaId;
    }


    /**
     * Requires a non-null exoPlayer; seekTo calls it only in its player branch.
     */
    public int getDuration() {
        return exoPlayer.getDuration() == -1 ? 0 : (int) exoPlayer.getDuration();
    }

    /*
     * Updates the position and state after a seek operation.
     */
    public void onSeekComplete() {
        // Requires a non-null exoPlayer; both callers invoke it only when a player exists.
        Logger.logError(TAG, "onSeekComplete from MediaPlayer:", exoPlayer.getCurrentPosition());
        resumePosition = exoPlayer.getCurrentPosition();
        // start is called in both buffering branches. Only a download status of 1 moves the state
        // to STATE_PLAYING; otherwise it stays buffering.
        if (playbackState == PlaybackStateCompat.STATE_BUFFERING
                && downloadStatus == 1L) {
            start();
            playbackState = PlaybackStateCompat.STATE_PLAYING;
        } else if (playbackState == PlaybackStateCompat.STATE_BUFFERING) {
            start();
        }
        if (callback != null) {
            callback.onStateChanged(playbackState);
        }
    }


    private void tryToGetAudioFocus() {
        Logger.logDebug(TAG, "tryToGetAudioFocus");
        // Skips the request when already focused; a denied request leaves the state unchanged.
        if (audioFocusState != AUDIO_FOCUSED) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = AUDIO_FOCUSED;
            }
        }
    }


    private void giveUpAudioFocus() {
        Logger.logDebug(TAG, "giveUpAudioFocus");
        if (audioFocusState == AUDIO_FOCUSED) {
            // The state is cleared only when the abandon call is granted.
            if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
            }
        }
    }

    /**
     * Reconfigures the player according to the audio focus state. Without focus it pauses
     * playback; with focus it sets the volume (low when ducking) and resumes playback if it
     * was requested.
     */
    private void configMediaPlayerState() {
        Logger.logTrace(TAG, "configMediaPlayerState. mAudioFocus=", audioFocusState);
        if (audioFocusState == AUDIO_NO_FOCUS_NO_DUCK) {
            // If we don't have audio focus and can't duck, we have to pause.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                // pause() notifies the callback itself. The callback is
                // then notified again below.
                pause();
            }
        } else { // we have audio focus:
            if (audioFocusState == AUDIO_NO_FOCUS_CAN_DUCK) {
                if (exoPlayer != null) {
                    // Ducking lowers the volume to 0.2 instead of pausing.
                    exoPlayer.setVolume(0.2F); // we'll be relatively quiet
                }
            } else {
                if (exoPlayer != null) {
                    exoPlayer.setVolume(1.0F); // we can be loud again
                }
            }
            // If we were playing when we lost focus, we need to resume playing.
            if (playOnPrepare) {
                if (exoPlayer != null) {
                    if (!exoPlayer.getPlayWhenReady()) {
                        Logger.logTrace(TAG, "configMediaPlayerState startMediaPlayer. seeking to ",
                                resumePosition);
                        // Example: resumePosition 30000 with the player at 0 seeks to 30000,
                        // reports buffering, and onSeekComplete then starts playback.
                        if (resumePosition == exoPlayer.getCurrentPosition()) {
                            exoPlayer.setPlayWhenReady(true);
                            playbackState = PlaybackStateCompat.STATE_PLAYING;
                        } else {
                            exoPlayer.seekTo(resumePosition);
                            playbackState = PlaybackStateCompat.STATE_BUFFERING;
                            onSeekComplete();
                        }
                    }
                }
                // Cleared even without a player, so a pending resume is used once.
                playOnPrepare = false;
            }
        }
        if (callback != null) {
            callback.onStateChanged(playbackState);
        }
    }


    private void registerAudioNoisyReceiver() {
        Logger.logDebug(TAG, "registerAudioNoisyReceiver() called");
        // The flag prevents double registration, and the check on unregister avoids the
        // IllegalArgumentException that unregisterReceiver throws for an unregistered receiver.
        if (!receiverRegistered) {
            context.registerReceiver(noisyReceiver, noisyIntentFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        Logger.logDebug(TAG, "unregisterAudioNoisyReceiver() called");
        if (receiverRegistered) {
            context.unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }


    private void relaxResources(boolean releaseMediaPlayer) {
        Logger.logTrace(TAG, "relaxResources. releaseMediaPlayer=", releaseMediaPlayer);

        if (exoPlayer != null) {
            // Recorded from the old player so the next play applies the same playWhenReady to the
            // new one.
            playWhenReady = exoPlayer.getPlayWhenReady();
            needsReload = false;
            Timeline timeline = exoPlayer.getCurrentTimeline();
            if (timeline != null) {
                currentWindowIndex = exoPlayer.getCurrentWindowIndex();
                Timeline.Window window = timeline.getWindow(currentWindowIndex, new Timeline.Window());
                // Only a non-dynamic window is marked for reload; a dynamic one leaves needsReload
                // false.
                if (!window.isDynamic) {
                    needsReload = true;
                    if (releaseMediaPlayer) {
                        // The position is taken only when releasing; a non-seekable window stores
                        // C.TIME_UNSET so play seeks to the default position.
                        resumePosition = window.isSeekable ? exoPlayer.getCurrentPosition() : C.TIME_UNSET;
                    }
                }
            }
        }

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && exoPlayer != null) {
            // Clearing all three references makes createExoPlayerIfNeeded build a fresh player and
            // listener on the next play.
            exoPlayer.release();
            exoPlayer = null;
            trackSelector = null;
            playerListener = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (wifiLock.isHeld()) {
            // Released whether or not the player is kept, so pause and stop both drop the lock.
            wifiLock.release();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logTrace(TAG, "onAudioFocusChange. focusChange=", focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // We have gained focus:
            audioFocusState = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Only a transient duck-able loss keeps playback going at low volume; the other losses
            // lead to a pause in configMediaPlayerState.
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            audioFocusState = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
            // If we are playing, the player is reconfigured below by configMediaPlayerState
            // with audioFocusState properly set.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING && !canDuck) {
                // If we don't have audio focus and can't duck we save the information that
                // we were playing, so that we can resume playback once we get the focus back.
                playOnPrepare = true;
            }
        } else {
            Logger.logError(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: ", focusChange);
        }
        // Runs for every change, including unsupported ones, so the volume and pause state always
        // follow audioFocusState.
        configMediaPlayerState();
    }
}
