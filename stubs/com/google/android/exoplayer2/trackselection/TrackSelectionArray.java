// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: the chosen tracks (MediaPlayer chooses itself).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
