/*
 * Holds one book review for a list: an int rating, comment text, the commenting user's ID and date
 * as strings, and an author string, all through plain accessors.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

public class BookReview implements ListItem {
    private int BookRating;
    private String BookComments;
    private String BookCommentsByUserID;
    /**
     * The date is kept as the raw string it was set with; nothing here parses or checks it.
     */
    private String BookCommentsDate;
    private String bookAuthor;

    public int getBookRating() {
        return BookRating;
    }

    public void setBookRating(int bookRating) {
        this.BookRating = bookRating;
    }

    public String getBookComments() {
        return BookComments;
    }

    public void setBookComments(String bookComments) {
        this.BookComments = bookComments;
    }

    public String getBookCommentsByUserID() {
        return BookCommentsByUserID;
    }

    public void setBookCommentsByUserID(String bookCommentsByUserID) {
        this.BookCommentsByUserID = bookCommentsByUserID;
    }

    public String getBookCommentsDate() {
        return BookCommentsDate;
    }

    public void setBookCommentsDate(String bookCommentsDate) {
        this.BookCommentsDate = bookCommentsDate;
    }

    /**
     * bookAuthor is write-only in this class: it has a setter but no getter.
     */
    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }
}
