// Stand-in for ExoPlayer r2.x's MediaCodecRenderer (obfuscated name): only its decoder-init exception, which
// LocalPlayback inspects; the MediaPlayer-based stand-in never raises it.
package com.google.android.exoplayer2.mediacodec;

public final class b_2 {

    private b_2() {
    }

    /**
     * Decoder initialisation failure: a = mime type, b = secure decoder required, c = decoder name.
     */
    public static final class a_2 extends Exception {
        public final String a;
        public final boolean b;
        public final String c;

        public a_2(String mimeType, boolean secureDecoderRequired, String decoderName, Throwable cause) {
            super(cause);
            this.a = mimeType;
            this.b = secureDecoderRequired;
            this.c = decoderName;
        }
    }
}
