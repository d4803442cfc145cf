// Stand-in for ExoPlayer r2.x's DefaultDataSourceFactory: MediaPlayer reads file,
// content, http(s) and rtsp Uris itself, so this factory adds nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    /**
     * All three arguments are ignored, while the library builds its sources from them.
     */
    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
                                    HttpDataSource.Factory baseDataSourceFactory) {
    }

    @Override
    public InputStream openStream(Uri uri) {
        return null;
    }
}
