/*
 * Contract for the source of a book's chapters during audio playback. It covers loading a chapter
 * and its metadata, holding and saving the read record, deciding payment per chapter, and counting
 * chapter ids marked pending.
 */
package com.pelverix.audio;

import android.os.Bundle;

import com.pelverix.core.ReadRecord;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;

import java.util.List;

public interface MediaInfoLoader {
    void attachLoader(MediaInfoLoader loader);
    BookChapter loadChapter(Bundle mediaMetaData, int num) throws Exception;
    void onChapterLoaded(BookChapter chapter);
    void onLoadError(Exception e, Bundle mediaMetaData);

    ReadRecord getReadRecord();
    void saveReadRecord();

    /**
     * 是否需要付费
     */
    boolean needsPayment(BookChapter chapter);

    /**
     * 检查付费状态，是否能够自动付费，或者需要手动付费
     */
    int checkPayStatus(BookChapter chapter);

    List<BookChapter> getChapters();
    Book getBook();

    void markPending(String id);

    int getPendingCount();
}
