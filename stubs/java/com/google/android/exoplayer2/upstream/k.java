// Stand-in for ExoPlayer r2.x's DefaultBandwidthMeter (obfuscated name): a placeholder, nothing is measured.
package com.google.android.exoplayer2.upstream;

public final class k {
}
