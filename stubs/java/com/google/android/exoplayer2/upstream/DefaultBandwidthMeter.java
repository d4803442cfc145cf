// Stand-in for ExoPlayer r2.x's DefaultBandwidthMeter: a placeholder, nothing is measured.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
