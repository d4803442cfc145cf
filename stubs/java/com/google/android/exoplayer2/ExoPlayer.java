// Stand-in for ExoPlayer r2.x's ExoPlayer interface.
// Not the library: only what LocalPlayback calls. The player is SimpleExoPlayer.
package com.google.android.exoplayer2;

public interface ExoPlayer {

    /**
     * Player events. States: 1 idle, 2 buffering, 3 ready, 4 ended.
     */
    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();
    }
}
