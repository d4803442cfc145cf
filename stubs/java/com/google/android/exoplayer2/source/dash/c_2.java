// Stand-in for ExoPlayer r2.x's DashMediaSource (obfuscated name): the manifest Uri goes to MediaPlayer as is.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.upstream.f;

public final class c_2 extends com.google.android.exoplayer2.source.g {

    public c_2(Uri uri, f.a_2 manifestDataSourceFactory, com.google.android.exoplayer2.source.dash.f.a_2 chunkSourceFactory,
               Handler eventHandler, e_2.a_2 eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
