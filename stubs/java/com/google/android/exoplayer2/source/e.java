// Stand-in for ExoPlayer r2.x's ExtractorMediaSource (obfuscated name as LocalPlayback names it).
// The handler and listener are kept by nothing: the player reports to its own listeners.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.upstream.f;

public final class e extends g {

    public e(Uri uri, f.a_2 dataSourceFactory, com.google.android.exoplayer2.extractor.c_2 extractorsFactory,
             Handler eventHandler, e_2.a_2 eventListener) {
        super(uri, dataSourceFactory);
    }
}
