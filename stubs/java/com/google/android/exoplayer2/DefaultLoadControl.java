// Stand-in for ExoPlayer r2.x's DefaultLoadControl: a placeholder, MediaPlayer buffers itself.
package com.google.android.exoplayer2;

/**
 * Has no members, unlike ExoPlayer's class, which implements LoadControl.
 */
public final class DefaultLoadControl {
}
