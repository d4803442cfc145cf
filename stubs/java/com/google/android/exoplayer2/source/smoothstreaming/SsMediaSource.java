// Stand-in for ExoPlayer r2.x's SsMediaSource: the manifest Uri goes to MediaPlayer as is.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource extends MediaSource {

    /**
     * The chunk source factory is ignored, while the library loads fragments through it.
     */
    public SsMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory,
                         DefaultSsChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                         ExoPlayer.EventListener eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
