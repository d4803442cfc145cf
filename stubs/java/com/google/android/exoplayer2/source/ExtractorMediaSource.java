// Stand-in for ExoPlayer r2.x's ExtractorMediaSource.
// The handler and listener are kept by nothing: the player reports to its own listeners.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource extends MediaSource {

    /**
     * extractorsFactory is ignored here, while the library parses the stream with it.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, ExoPlayer.EventListener eventListener) {
        super(uri, dataSourceFactory);
    }
}
