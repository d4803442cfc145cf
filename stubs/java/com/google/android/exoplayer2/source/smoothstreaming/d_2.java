// Stand-in for ExoPlayer r2.x's SsMediaSource (obfuscated name): the manifest Uri goes to MediaPlayer as is.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.upstream.f;

public final class d_2 extends com.google.android.exoplayer2.source.g {

    public d_2(Uri uri, f.a_2 manifestDataSourceFactory, a_2.a_3 chunkSourceFactory,
               Handler eventHandler, e_2.a_2 eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
