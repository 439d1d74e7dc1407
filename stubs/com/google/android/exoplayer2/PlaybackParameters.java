// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: playback speed settings (MediaPlayer plays at normal speed).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
