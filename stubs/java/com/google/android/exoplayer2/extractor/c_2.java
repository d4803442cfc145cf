// Stand-in for ExoPlayer r2.x's DefaultExtractorsFactory (obfuscated name): a placeholder, MediaPlayer parses the media.
package com.google.android.exoplayer2.extractor;

public final class c_2 {
}
