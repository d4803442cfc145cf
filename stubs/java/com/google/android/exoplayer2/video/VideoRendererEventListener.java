// Stand-in for ExoPlayer r2.x's VideoRendererEventListener: a placeholder, nothing reports through it.
package com.google.android.exoplayer2.video;

public interface VideoRendererEventListener {
}
