// Stand-in for ExoPlayer r2.x's DashMediaSource: the manifest Uri goes to MediaPlayer as is.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource extends MediaSource {

    /**
     * The chunk source factory is ignored here, while the library loads segments through it.
     */
    public DashMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory,
                           DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                           ExoPlayer.EventListener eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
