/*
 * Serializable search response holding books, an end flag, related books, a tag data source code,
 * and optional author, category, tag and exact-query results. The class only has getters, so isEnd
 * starts false and every other field stays null or 0 unless filled from outside these methods.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;
import java.io.Serializable;
import java.util.List;

public class SearchResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean isEnd = false;
    private List<BookSummary> books;
    private int tagDataSource;
    private List<BookSummary> releateBooks;
    private AuthorInfo author;
    private CategoryResult categoryRst;
    private TagResult tagRst;

    /**
     * The exact match, which may be a book or an image entry depending on its type.
     */
    private QueryItem queryRst;

    public boolean isEnd() {
        return isEnd;
    }

    public List<BookSummary> getBooks() {
        return books;
    }

    public int getTagDataSource() {
        return tagDataSource;
    }

    public List<BookSummary> getReleateBooks() {
        return releateBooks;
    }


    public AuthorInfo getAuthor() {
        return author;
    }

    public CategoryResult getCategoryRst() {
        return categoryRst;
    }

    public TagResult getTagRst() {
        return tagRst;
    }

    public QueryItem getQueryRst() {
        return queryRst;
    }
}
