/*
 * Groups related entries: author, category and tag lists of BookSearchLenovoActItem, plus books as
 * plain strings. Each list is read-only here and is null when absent.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class RelatedBooks implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookSearchLenovoActItem> authors;
    private List<String> books;
    private List<BookSearchLenovoActItem> category;
    private List<BookSearchLenovoActItem> tag;

    public List<BookSearchLenovoActItem> getAuthors() {
        return authors;
    }

    public List<String> getBooks() {
        return books;
    }

    public List<BookSearchLenovoActItem> getCategory() {
        return category;
    }

    public List<BookSearchLenovoActItem> getTag() {
        return tag;
    }
}
