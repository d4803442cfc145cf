// Stand-in for ExoPlayer r2.x's DefaultHttpDataSourceFactory (obfuscated name): MediaPlayer fetches
// http(s) itself, so this factory adds nothing.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.InputStream;

public final class o implements q.a_2 {

    public o(String userAgent, k bandwidthMeter) {
    }

    @Override
    public InputStream openStream(Uri uri) {
        return null;
    }
}
