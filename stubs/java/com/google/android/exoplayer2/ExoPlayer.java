// Stand-in for ExoPlayer r2.x's ExoPlayer interface.
// Not the library: only what LocalPlayback calls. The player is SimpleExoPlayer.
package com.google.android.exoplayer2;

/**
 * Declares no player methods, unlike ExoPlayer's interface, which has prepare, seekTo, release and
 * more.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Player events; the states are the STATE_ constants.
     */
    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();
    }
}
