/*
 * A book club comment: its book, author, text, intro, time in a long and three counters. Only rank
 * and reply can be changed after the object is built; every other field has a getter alone.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;
import java.io.Serializable;

public class BookClubComment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * rank and ranking are separate fields with no link in this class. Only rank has a setter, so
     * ranking keeps whatever value the object was built with.
     */
    private int rank;
    private int reply;
    private BookSummary book;
    private String commentId;
    private String content;
    private long dateMills;
    private String intro;
    private int ranking;
    private UserInfo2 user;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getReply() {
        return reply;
    }

    public void setReply(int reply) {
        this.reply = reply;
    }

    public BookSummary getBook() {
        return book;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getContent() {
        return content;
    }

    public long getDateMills() {
        return dateMills;
    }

    public String getIntro() {
        return intro;
    }

    public int getRanking() {
        return ranking;
    }

    public UserInfo2 getUser() {
        return user;
    }
}
