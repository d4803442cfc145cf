// Stand-in for ExoPlayer r2.x's ui.PlaybackControlView: only its VisibilityListener,
// which LocalPlayback implements. No view is made.
package com.google.android.exoplayer2.ui;

public final class PlaybackControlView {

    private PlaybackControlView() {
    }

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
