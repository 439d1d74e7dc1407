package com.pelverix.model;

import java.io.Serializable;

/**
 * 搜索框默认词: a hint that names a book; searching it opens the book.
 */
public class DefaultKeyword implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    private String title;

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }
}
