// Stand-in for ExoPlayer r2.x's DefaultDashChunkSource (obfuscated name): its Factory is a placeholder.
package com.google.android.exoplayer2.source.dash;

public final class f {

    private f() {
    }

    public static final class a_2 {
        public a_2(com.google.android.exoplayer2.upstream.f.a_2 dataSourceFactory) {
        }
    }
}
