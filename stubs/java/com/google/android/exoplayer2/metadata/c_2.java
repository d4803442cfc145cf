// Stand-in for ExoPlayer r2.x's MetadataRenderer (obfuscated name): its Output is a placeholder, nothing reports through it.
package com.google.android.exoplayer2.metadata;

public final class c_2 {

    private c_2() {
    }

    public interface a_2 {
    }
}
