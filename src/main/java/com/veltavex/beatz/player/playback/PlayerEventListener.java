package com.veltavex.beatz.player.playback;

import com.google.android.exoplayer2.d_2;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.q;
import com.google.android.exoplayer2.trackselection.e;
import com.veltavex.beatz.util.Logger;

/**
 * Logs the player's and the media sources' events.
 */
public class PlayerEventListener implements e_2.a_2, e.a_2, com.google.android.exoplayer2.audio.c_2,
        com.google.android.exoplayer2.video.e, com.google.android.exoplayer2.metadata.c_2.a_2 {

    private static final String TAG = Logger.getTag(PlayerEventListener.class);

    @Override
    public void a(q timeline, Object manifest) {
        Logger.logDebug(TAG, "onTimelineChanged");
    }

    @Override
    public void a(boolean isLoading) {
        Logger.logDebug(TAG, "onLoadingChanged: " + isLoading);
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        Logger.logDebug(TAG, "onPlayerStateChanged: " + playWhenReady + ", " + playbackState);
    }

    @Override
    public void a(d_2 error) {
        Logger.logError(TAG, "onPlayerError: " + error);
    }

    @Override
    public void a() {
        Logger.logDebug(TAG, "onPositionDiscontinuity");
    }

    @Override
    public void a(e.c_2 selections) {
        Logger.logDebug(TAG, "onTrackSelectionsChanged");
    }
}
