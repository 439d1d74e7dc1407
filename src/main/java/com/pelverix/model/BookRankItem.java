/*
 * Serializable ranking entry pairing a book summary and a user with a hit count; there are no
 * setters, so its values come from deserialization.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;

import java.io.Serializable;

public class BookRankItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private BookSummary book;
    private UserInfo2 user;
    private int hits;


    public BookSummary getBook() {
        return book;
    }

    public UserInfo2 getUser() {
        return user;
    }


    public int getHits() {
        return hits;
    }
}
