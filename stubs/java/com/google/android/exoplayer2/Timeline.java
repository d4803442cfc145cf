// Stand-in for ExoPlayer r2.x's Timeline.
// The stand-in player knows no timeline: SimpleExoPlayer.e() returns null.
package com.google.android.exoplayer2;

public abstract class Timeline {

    public abstract Window a(int windowIndex, Window window);

    /**
     * A window of the timeline: d = seekable, e = dynamic.
     */
    public static final class Window {
        public boolean d;
        public boolean e;
    }
}
