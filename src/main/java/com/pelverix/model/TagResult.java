/*
 * Serializable tag result with the tag's id and name, a Category and the books under the tag. The
 * id, name and books fields have setters, while cats is read-only here.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;
import java.io.Serializable;
import java.util.List;

public class TagResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;
    private Category cats;
    private List<BookSummary> books;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Category getCats() {
        return cats;
    }

    public List<BookSummary> getBooks() {
        return books;
    }

    /**
     * Keeps the list by reference, so later changes to it show through getBooks.
     */
    public void setBooks(List<BookSummary> books) {
        this.books = books;
    }
}
