// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: the container formats a source can be read in.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
