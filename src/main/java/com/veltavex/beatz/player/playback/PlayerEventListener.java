/*
 * Receives the player's and renderers' event callbacks only to log them. State changes, loading,
 * timeline, track and discontinuity events are logged at debug level, and player errors at error
 * level. It keeps no state and changes no player setting.
 */
package com.veltavex.beatz.player.playback;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.veltavex.beatz.util.Logger;

/**
 * Logs the player's and the media sources' events.
 */
public class PlayerEventListener implements ExoPlayer.EventListener, MappingTrackSelector.EventListener,
        AudioRendererEventListener, VideoRendererEventListener, MetadataRenderer.Output {

    /**
     * One tag for every message, derived from the class by Logger.
     */
    private static final String TAG = Logger.getTag(PlayerEventListener.class);

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        Logger.logDebug(TAG, "onTimelineChanged");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Logger.logDebug(TAG, "onLoadingChanged: " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playbackState is logged as ExoPlayer's raw int constant, not as a name.
        Logger.logDebug(TAG, "onPlayerStateChanged: " + playWhenReady + ", " + playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The error is only logged; nothing here stops or retries playback.
        Logger.logError(TAG, "onPlayerError: " + error);
    }

    @Override
    public void onPositionDiscontinuity() {
        Logger.logDebug(TAG, "onPositionDiscontinuity");
    }

    @Override
    public void onTracksChanged(MappingTrackSelector.TrackInfo trackInfo) {
        Logger.logDebug(TAG, "onTracksChanged");
    }
}
