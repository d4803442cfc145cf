// Stand-in for ExoPlayer r2.x's TrackSelector (obfuscated name as LocalPlayback names it): a placeholder,
// MediaPlayer picks the one audio track itself and no selection is ever reported.
package com.google.android.exoplayer2.trackselection;

public abstract class e {

    public void a(a_2 listener) {
    }

    public interface a_2 {
        void a(c_2 selections);
    }

    public static final class c_2 {
        private c_2() {
        }
    }
}
