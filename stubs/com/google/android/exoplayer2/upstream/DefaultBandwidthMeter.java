// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: the bandwidth meter, left to MediaPlayer.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
