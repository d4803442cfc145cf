// Stand-in for ExoPlayer r2.x's HttpDataSource (obfuscated name as LocalPlayback names it).
package com.google.android.exoplayer2.upstream;

public interface q extends f {

    interface a_2 extends f.a_2 {
    }
}
