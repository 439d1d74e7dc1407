/*
 * bookCount is stored apart from the list and nothing here ties the two, so it need not equal
 * books.size(); isEnd returns the stored end flag.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;

import java.io.Serializable;
import java.util.List;

/**
 * One page of books.
 */
public class ResultData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookSummary> books;

    private int bookCount;

    private boolean isEnd;

    public List<BookSummary> getBooks() {
        return books;
    }

    public int getBookCount() {
        return bookCount;
    }

    public boolean isEnd() {
        return isEnd;
    }
}
