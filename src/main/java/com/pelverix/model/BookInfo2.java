/*
 * Immutable snapshot of a book's update state: the constructor sets every field once and only
 * getters follow.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 书籍更新信息 as the shelf keeps it: chapter count and update times in milliseconds.
 */
public class BookInfo2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    private long chapterUpdateDate;
    private int lastChapterCount;
    private long lastUpdateDate;

    /**
     * The argument order is id, chapter update time, chapter count, last update time, as
     * BookInfoV2.toOldModel passes them. The two long times are split by the int, and swapping
     * them would still compile.
     */
    public BookInfo2(String bookId, long chapterUpdateDate, int lastChapterCount, long lastUpdateDate) {
        this.bookId = bookId;
        this.chapterUpdateDate = chapterUpdateDate;
        this.lastChapterCount = lastChapterCount;
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getBookId() {
        return bookId;
    }

    public long getChapterUpdateDate() {
        return chapterUpdateDate;
    }

    public int getLastChapterCount() {
        return lastChapterCount;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }
}
