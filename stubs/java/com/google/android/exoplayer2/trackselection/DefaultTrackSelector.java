// Stand-in for ExoPlayer r2.x's DefaultTrackSelector: a placeholder.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public final class DefaultTrackSelector extends MappingTrackSelector {

    /**
     * Both arguments are ignored, while the library selects tracks with them.
     */
    public DefaultTrackSelector(Handler eventHandler, AdaptiveVideoTrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }
}
