// Stand-in for ExoPlayer r2.x's DefaultHttpDataSourceFactory: MediaPlayer fetches
// http(s) itself, so this factory adds nothing.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.InputStream;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    /**
     * Both arguments are ignored, while the library sends userAgent with its requests.
     */
    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
    }

    @Override
    public InputStream openStream(Uri uri) {
        return null;
    }
}
