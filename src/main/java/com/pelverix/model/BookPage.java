/*
 * Serializable page of BookItem results with an end-of-list flag. Both are read-only through
 * getters, and the list may be null.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * 包含列表的分页列表数据
 */
public class BookPage implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean isEnd;
    private List<BookItem> books;

    public boolean isEnd() {
        return isEnd;
    }

    public List<BookItem> getBooks() {
        return books;
    }
}
