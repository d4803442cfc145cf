// Stand-in for ExoPlayer r2.x's ui.PlaybackControlView: only its visibility listener (obfuscated b_2),
// which LocalPlayback implements. No view is made.
package com.google.android.exoplayer2.ui;

public final class PlaybackControlView {

    private PlaybackControlView() {
    }

    public interface b_2 {
        void a(int visibility);
    }
}
