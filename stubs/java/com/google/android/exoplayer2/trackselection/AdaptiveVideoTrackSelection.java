// Stand-in for ExoPlayer r2.x's AdaptiveVideoTrackSelection: its Factory is a placeholder.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveVideoTrackSelection {

    private AdaptiveVideoTrackSelection() {
    }

    public static final class Factory {
        /**
         * bandwidthMeter is ignored, while the library adapts to it.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
