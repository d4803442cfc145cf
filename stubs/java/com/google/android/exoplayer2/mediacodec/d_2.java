// Stand-in for ExoPlayer r2.x's MediaCodecUtil (obfuscated name): only its decoder-query exception type.
package com.google.android.exoplayer2.mediacodec;

public final class d_2 {

    private d_2() {
    }

    public static final class b_2 extends Exception {
        public b_2(Throwable cause) {
            super(cause);
        }
    }
}
