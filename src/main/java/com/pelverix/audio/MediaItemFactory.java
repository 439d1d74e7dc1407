/*
 * Builds a MediaItem for a chapter, keyed by the chapter id and titled by its name. It plays the
 * chapter's mp3 under cacheDir when that file exists and remoteUrl otherwise.
 */
package com.pelverix.audio;

import android.net.Uri;

import commonutil.FileUtil2;

import com.pelverix.model.BookChapter;
import com.pelverix.util.PathUtil;

/**
 * MediaItem构造工厂。因为播放优先使用本地缓存，所以自动选择最优URI。
 *
 */
public class MediaItemFactory {
    public static ChapterMedia buildMediaItem(BookChapter chapter, String remoteUrl, String cacheDir) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setMediaId(chapter.getId());
        String localCacheFile = PathUtil.getChapterMp3Path(cacheDir, chapter.getId());
        if (FileUtil2.fileExist(localCacheFile)) {
            mediaItem.setUri(Uri.parse(localCacheFile));
        } else {
            mediaItem.setUri(Uri.parse(remoteUrl));
        }
        mediaItem.setTitle(chapter.getName());
        // getWords() is scaled by 1000 into milliseconds, so 300 gives 300000.
        mediaItem.setDuration(chapter.getWords() * 1000L);
        // Returned as ChapterMedia, the type callers see.
        return mediaItem;
    }
}
