// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: where a media source's bytes come from.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
