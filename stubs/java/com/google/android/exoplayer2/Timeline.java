// Stand-in for ExoPlayer r2.x's Timeline.
// The stand-in player knows no timeline: SimpleExoPlayer.getCurrentTimeline() returns null.
package com.google.android.exoplayer2;

public abstract class Timeline {

    public abstract Window getWindow(int windowIndex, Window window);

    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
    }
}
