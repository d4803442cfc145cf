// Stand-in for ExoPlayer r2.x's DefaultTrackSelector (obfuscated name): a placeholder.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public final class c_2 extends e {

    public c_2(Handler eventHandler, com.google.android.exoplayer2.trackselection.a_2.a_3 adaptiveTrackSelectionFactory) {
    }
}
