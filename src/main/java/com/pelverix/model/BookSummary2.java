/*
 * Mutable list-row model for one book summary: ID, title, cover URL, description, a count and a
 * cartoon flag. It implements the SDK ListItem interface so it can be placed in list adapters, and
 * Serializable so instances can go through Java serialization.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import java.io.Serializable;

public class BookSummary2 implements ListItem, Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    private String BookId;

    private String BookTitle;

    private String BookCoverURL;

    private String BookDesc;

    private int Count;

    private boolean isCartoon;

    public BookSummary2() {
    }

    /**
     * Argument order is id, description, title, cover URL, count, so description comes before
     * title and positional callers must not swap the two strings; the cartoon flag is not set here
     * and stays false.
     */
    public BookSummary2(String bookId, String bookDesc, String bookTitle, String bookCoverURL, int count) {
        BookId = bookId;
        BookDesc = bookDesc;
        BookTitle = bookTitle;
        BookCoverURL = bookCoverURL;
        Count = count;
    }

    public String getBookId() {
        return BookId;
    }

    public void setBookId(String bookId) {
        BookId = bookId;
    }

    public String getBookTitle() {
        return BookTitle;
    }

    public void setBookTitle(String bookTitle) {
        BookTitle = bookTitle;
    }

    public String getBookCoverURL() {
        return BookCoverURL;
    }

    public void setBookCoverURL(String bookCoverURL) {
        BookCoverURL = bookCoverURL;
    }

    public boolean isCartoon() {
        return isCartoon;
    }

    public void setCartoon(boolean cartoon) {
        isCartoon = cartoon;
    }
}
