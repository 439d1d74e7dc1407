/*
 * Serializable titled list of recommended books, used by the home page data as its recommendBooks
 * part, read through getters only.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;

import java.io.Serializable;
import java.util.List;

public class RecommendBooks implements Serializable{
    private static final long serialVersionUID = 1L;

    private String title;

    private List<BookSummary> books;

    public String getTitle() {
        return title;
    }

    public List<BookSummary> getBooks() {
        return books;
    }
}
