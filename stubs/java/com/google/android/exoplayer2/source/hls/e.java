// Stand-in for ExoPlayer r2.x's HlsMediaSource (obfuscated name): MediaPlayer reads the playlist Uri itself.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.upstream.f;

public final class e extends com.google.android.exoplayer2.source.g {

    public e(Uri uri, f.a_2 dataSourceFactory, Handler eventHandler, e_2.a_2 eventListener) {
        super(uri, dataSourceFactory);
    }
}
