// Stand-in for ExoPlayer r2.x's ExoPlayer interface (obfuscated name as LocalPlayback names it).
// Not the library: only what LocalPlayback calls. The player is com.google.android.exoplayer2.p.
package com.google.android.exoplayer2;

public interface e_2 {

    /**
     * Player events (ExoPlayer.EventListener). States: 1 idle, 2 buffering, 3 ready, 4 ended.
     */
    interface a_2 {
        void a(q timeline, Object manifest);

        void a(boolean isLoading);

        void a(boolean playWhenReady, int playbackState);

        void a(d_2 error);

        void a();
    }
}
