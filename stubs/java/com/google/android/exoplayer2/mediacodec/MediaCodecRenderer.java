// Stand-in for ExoPlayer r2.x's MediaCodecRenderer: only its decoder-init exception, which
// LocalPlayback inspects; the MediaPlayer-based stand-in never raises it.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecRenderer {

    private MediaCodecRenderer() {
    }

    /**
     * Decoder initialisation failure: a = mime type, b = secure decoder required, c = decoder name.
     */
    public static final class DecoderInitializationException extends Exception {
        public final String a;
        public final boolean b;
        public final String c;

        public DecoderInitializationException(String mimeType, boolean secureDecoderRequired, String decoderName, Throwable cause) {
            super(cause);
            this.a = mimeType;
            this.b = secureDecoderRequired;
            this.c = decoderName;
        }
    }
}
