package com.pelverix.audio;

import android.net.Uri;

/**
 * A chapter's audio as MediaItemFactory builds it: id, source, title and length in milliseconds.
 */
public class MediaItem implements ChapterMedia {

    private String mediaId;
    private Uri uri;
    private String title;
    private long duration;

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getChapterId() {
        return mediaId;
    }
}
