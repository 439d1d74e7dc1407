/*
 * Read-only description of a book series: author info, total book count, the listed books, a
 * finished flag and a master book ID.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;
import java.io.Serializable;
import java.util.List;

/**
 * 系列作品信息
 *
 */
public class SeriesInfo2 implements Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * 作者信息
     */
    private AuthorInfo author;
    /**
     * 总作品数
     */
    private int totalBooks;

    /**
     * The list may hold fewer entries than totalBooks; the class does not check the two against
     * each other.
     */
    private List<BookSummary> books;

    /**
     * 系列作品是否完结
     */
    private boolean isEnd;

    /**
     * ID of the series' lead book, returned unchanged.
     */
    private String masterBookId;

    public AuthorInfo getAuthor() {
        return author;
    }

    public int getTotalBooks() {
        return totalBooks;
    }

    public List<BookSummary> getBooks() {
        return books;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public String getMasterBookId() {
        return masterBookId;
    }
}
