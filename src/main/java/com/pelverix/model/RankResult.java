/*
 * One page of ranked BookSummary entries plus an end flag; isEnd reports the flag as stored and is
 * false by default.
 */
package com.pelverix.model;

import java.util.List;
import app.bookmodel.BookSummary;
import java.io.Serializable;

public class RankResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookSummary> books;
    private boolean end;

    public List<BookSummary> getBooks() {
        return books;
    }

    public boolean isEnd() {
        return end;
    }
}
