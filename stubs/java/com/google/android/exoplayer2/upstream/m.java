// Stand-in for ExoPlayer r2.x's DefaultDataSourceFactory (obfuscated name): MediaPlayer reads file,
// content, http(s) and rtsp Uris itself, so this factory adds nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

public final class m implements f.a_2 {

    public m(Context context, k bandwidthMeter, q.a_2 baseDataSourceFactory) {
    }

    @Override
    public InputStream openStream(Uri uri) {
        return null;
    }
}
