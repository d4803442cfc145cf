// Stand-in for ExoPlayer r2.x's DefaultExtractorsFactory: a placeholder, MediaPlayer parses the media.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
