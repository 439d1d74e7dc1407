package com.pelverix.model;

import java.io.Serializable;

public class BookInfo2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    private int chapterUpdateDate;
    private int lastChapterCount;
    private int lastUpdateDate;

    public String getBookId() {
        return bookId;
    }

    public int getChapterUpdateDate() {
        return chapterUpdateDate;
    }

    public int getLastChapterCount() {
        return lastChapterCount;
    }

    public int getLastUpdateDate() {
        return lastUpdateDate;
    }
}
