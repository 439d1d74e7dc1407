/*
 * Serializable snapshot of a person's home page: two BookSummary lists, a CommentItem list,
 * counts, friend status, the FriendIcon user and a vip flag. It has getters only, so lists stay
 * null and numbers zero unless deserialization fills them.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;

import java.io.Serializable;
import java.util.List;

public class PersonHomeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookSummary> books;
    private List<CommentItem> comments;
    private int friendStatus;
    private int praises;
    private int readBooks;
    private int readTimes;
    private List<BookSummary> storeBooks;
    private FriendIcon user;
    private boolean vip;

    public List<BookSummary> getBooks() {
        return books;
    }

    public List<CommentItem> getComments() {
        return comments;
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    public int getPraises() {
        return praises;
    }

    public int getReadBooks() {
        return readBooks;
    }

    public int getReadTimes() {
        return readTimes;
    }

    public List<BookSummary> getStoreBooks() {
        return storeBooks;
    }

    public FriendIcon getUser() {
        return user;
    }

    /**
     * The name is isvip with a lowercase v; callers must use that exact name.
     */
    public boolean isvip() {
        return vip;
    }
}
