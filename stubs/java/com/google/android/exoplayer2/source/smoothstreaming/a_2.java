// Stand-in for ExoPlayer r2.x's DefaultSsChunkSource (obfuscated name): its Factory is a placeholder.
package com.google.android.exoplayer2.source.smoothstreaming;

public final class a_2 {

    private a_2() {
    }

    public static final class a_3 {
        public a_3(com.google.android.exoplayer2.upstream.f.a_2 dataSourceFactory) {
        }
    }
}
