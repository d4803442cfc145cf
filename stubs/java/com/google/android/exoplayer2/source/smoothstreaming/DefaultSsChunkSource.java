// Stand-in for ExoPlayer r2.x's DefaultSsChunkSource: its Factory is a placeholder.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultSsChunkSource {

    private DefaultSsChunkSource() {
    }

    public static final class Factory {
        /**
         * The argument is ignored, while the library loads chunks through it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
