// Stand-in for ExoPlayer r2.x's DefaultLoadControl (obfuscated name): a placeholder, MediaPlayer buffers itself.
package com.google.android.exoplayer2;

public final class c_2 {
}
