/*
 * Serializable search result pairing one Category with its list of books, read through getters
 * only.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;
import java.io.Serializable;
import java.util.List;

public class CategoryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Category cats;
    private List<BookSummary> books;

    public Category getCats() {
        return cats;
    }

    public List<BookSummary> getBooks() {
        return books;
    }
}
