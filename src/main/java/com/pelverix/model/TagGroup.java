/*
 * Serializable tag group with id, name, its books and a HomeBlock "more" entry that carries a
 * title and a LandConfig.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;

import java.io.Serializable;
import java.util.List;

public class TagGroup implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private HomeBlock more;
    private List<BookSummary> books;

    public HomeBlock getMore() {
        return more;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<BookSummary> getBooks() {
        return books;
    }

}
