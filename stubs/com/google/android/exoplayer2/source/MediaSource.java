// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: something the player can play.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
