// Stand-in for ExoPlayer r2.x's HlsMediaSource: MediaPlayer reads the playlist Uri itself.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends MediaSource {

    /**
     * The handler and listener are ignored, while the library reports load events to them.
     */
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          ExoPlayer.EventListener eventListener) {
        super(uri, dataSourceFactory);
    }
}
