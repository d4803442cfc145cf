// Stand-in for ExoPlayer r2.x's MappingTrackSelector: a placeholder,
// MediaPlayer picks the one audio track itself and no tracks are ever reported.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector {

    /**
     * The listener is dropped, while the library keeps it.
     */
    public void addListener(EventListener listener) {
    }

    public interface EventListener {
        void onTracksChanged(TrackInfo trackInfo);
    }

    public static final class TrackInfo {
        private TrackInfo() {
        }
    }
}
