// Stand-in for ExoPlayer r2.x's ExoPlayerFactory (obfuscated name as LocalPlayback names it).
package com.google.android.exoplayer2;

import android.content.Context;

public final class f_2 {

    private f_2() {
    }

    /**
     * Makes a player that plays through android.media.MediaPlayer; the track selector and the
     * load control are not used by it.
     */
    public static p a(Context context, com.google.android.exoplayer2.trackselection.e trackSelector, c_2 loadControl) {
        return new p(context);
    }
}
