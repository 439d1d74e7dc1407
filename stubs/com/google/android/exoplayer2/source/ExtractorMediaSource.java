// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: one file or http(s) URI to play, tagged with the audio book chapter it holds.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private int chapterIndex = -1;
    private String chapterId;

    /**
     * The extractors factory is ignored in this stub, whereas ExoPlayer uses it to read the
     * container format.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /**
     * The chapter tag is extra to this stub; ExoPlayer's ExtractorMediaSource has no such setter.
     */
    public void setChapterIndex(int chapterIndex, String chapterId) {
        this.chapterIndex = chapterIndex;
        this.chapterId = chapterId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public String getChapterId() {
        return chapterId;
    }

    public Uri getUri() {
        return uri;
    }

    /** The user agent for http(s) URIs, or null. */
    public String getUserAgent() {
        return dataSourceFactory instanceof DefaultDataSourceFactory ? ((DefaultDataSourceFactory) dataSourceFactory).getUserAgent() : null;
    }

    /** Tells the event listener, on the event handler's thread, that loading failed. */
    public void reportLoadError(final IOException error) {
        if (eventListener == null) return;
        Runnable report = new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadError(error);
            }
        };
        if (eventHandler != null) {
            eventHandler.post(report);
        } else {
            report.run();
        }
    }
}
