/*
 * Mutable holder of a book id, a title and a key string, each with a plain getter and setter and
 * no checks, so any of them may be null.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BookInfo3 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookID;
    private String bookTitle;
    /**
     * key is kept and returned as given; nothing here ties it to bookID.
     */
    private String key;

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
