// Stand-in for ExoPlayer r2.x's AudioRendererEventListener: a placeholder, nothing reports through it.
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener {
}
