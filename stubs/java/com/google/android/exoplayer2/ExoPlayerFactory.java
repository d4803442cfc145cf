// Stand-in for ExoPlayer r2.x's ExoPlayerFactory.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * Makes a player that plays through android.media.MediaPlayer; the track selector and the
     * load control are not used by it.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, MappingTrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer(context);
    }
}
