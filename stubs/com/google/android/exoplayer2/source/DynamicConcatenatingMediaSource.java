// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: a playlist of media sources that may change while it plays.
package com.google.android.exoplayer2.source;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class DynamicConcatenatingMediaSource implements MediaSource {

    /** The player that plays this playlist. */
    public interface Listener {
        void onSourceAdded(int index);

        void onSourceRemoved(int index);
    }

    private final List<MediaSource> sources = new ArrayList<MediaSource>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public synchronized int getSize() {
        return sources.size();
    }

    public synchronized MediaSource getMediaSource(int index) {
        return sources.get(index);
    }

    /** Inserts the source at index; actionOnCompletion runs next on the main thread. */
    public void addMediaSource(int index, MediaSource source, Runnable actionOnCompletion) {
        synchronized (this) {
            sources.add(index, source);
        }
        if (listener != null) listener.onSourceAdded(index);
        if (actionOnCompletion != null) handler.post(actionOnCompletion);
    }

    public void removeMediaSource(int index) {
        synchronized (this) {
            if (index < 0 || index >= sources.size()) return;
            sources.remove(index);
        }
        if (listener != null) listener.onSourceRemoved(index);
    }

    /** Detaches the playlist from its player. */
    public void releaseSource() {
        listener = null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
