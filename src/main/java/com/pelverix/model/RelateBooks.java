/*
 * Wraps a BookSummary list given at construction. getBookItemList returns that same list, so a
 * change made through either reference is seen through both.
 */
package com.pelverix.model;

import java.util.List;
import app.bookmodel.BookSummary;
import java.io.Serializable;

public class RelateBooks implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookSummary> bookItemList;

    public RelateBooks(List<BookSummary> bookItemList) {
        this.bookItemList = bookItemList;
    }

    public List<BookSummary> getBookItemList() {
        return bookItemList;
    }
}
