// Stand-in for ExoPlayer r2.x's Timeline (obfuscated name as LocalPlayback names it).
// The stand-in player knows no timeline: p.e() returns null.
package com.google.android.exoplayer2;

public abstract class q {

    public abstract b_2 a(int windowIndex, b_2 window);

    /**
     * A window of the timeline: d = seekable, e = dynamic.
     */
    public static final class b_2 {
        public boolean d;
        public boolean e;
    }
}
