// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: the tracks of the current window (MediaPlayer exposes none to choose from).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
