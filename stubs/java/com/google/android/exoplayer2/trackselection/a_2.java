// Stand-in for ExoPlayer r2.x's AdaptiveVideoTrackSelection (obfuscated name): its Factory is a placeholder.
package com.google.android.exoplayer2.trackselection;

public final class a_2 {

    private a_2() {
    }

    public static final class a_3 {
        public a_3(com.google.android.exoplayer2.upstream.k bandwidthMeter) {
        }
    }
}
