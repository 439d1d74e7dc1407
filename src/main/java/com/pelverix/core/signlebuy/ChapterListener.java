/*
 * One-method callback that passes a BookChapter when a chapter event occurs.
 */
package com.pelverix.core.signlebuy;

import com.pelverix.model.BookChapter;

public interface ChapterListener {

    void onChapterEvent(BookChapter chapterInfo);
}
