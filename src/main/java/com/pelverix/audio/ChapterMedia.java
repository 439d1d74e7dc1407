package com.pelverix.audio;

import android.net.Uri;

/**
 * The audio of one chapter: where it plays from and which chapter it is.
 */
public interface ChapterMedia {

    Uri getUri();

    String getChapterId();
}
