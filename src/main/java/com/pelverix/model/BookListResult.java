/*
 * One page of recommended books with an end flag and lastDate, a string kept exactly as received;
 * books is the only field with a setter, so callers can replace the list.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class BookListResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookRecommend> books;
    private boolean end;
    private String lastDate;

    public List<BookRecommend> getBooks() {
        return books;
    }

    public void setBooks(List<BookRecommend> books) {
        this.books = books;
    }

    public boolean isEnd() {
        return end;
    }

    public String getLastDate() {
        return lastDate;
    }
}
