// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: a playback failure.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(String message) {
        super(message);
    }
}
