// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: the player type that the app holds.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
}
