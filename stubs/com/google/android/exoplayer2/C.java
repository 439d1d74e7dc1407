// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: constants.
package com.google.android.exoplayer2;

public final class C {

    public static final int INDEX_UNSET = -1;

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
