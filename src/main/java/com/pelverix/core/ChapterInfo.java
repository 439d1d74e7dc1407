package com.pelverix.core;

import com.pelverix.model.BookChapter;

/**
 * One entry of an online book's chapter list: the chapter and the book it belongs to.
 */
public class ChapterInfo {

    private final String bookId;

    private final BookChapter book;

    public ChapterInfo(String bookId, BookChapter book) {
        this.bookId = bookId;
        this.book = book;
    }

    public String getBookId() {
        return bookId;
    }

    public BookChapter getBook() {
        return book;
    }
}
