// Stand-in for ExoPlayer r2.x's ExoPlaybackException.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    /**
     * One of the TYPE_ constants.
     */
    public final int type;

    public ExoPlaybackException(int type, Exception cause) {
        super(cause);
        this.type = type;
    }

    /**
     * The renderer's exception, for TYPE_RENDERER.
     */
    public Exception getRendererException() {
        // Returns the cause for any type, unlike ExoPlayer, which checks that type is
        // TYPE_RENDERER first.
        return (Exception) getCause();
    }
}
