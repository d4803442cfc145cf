// Stand-in for ExoPlayer r2.x's MetadataRenderer: its Output is a placeholder, nothing reports through it.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {

    private MetadataRenderer() {
    }

    public interface Output {
    }
}
