/*
 * Carries a book id, a channel, a chapter id and an int hobby id as one serializable value. Only
 * bookId has a getter here; the other three can be set but not read back through this class.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ApkExtraInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    private String channel;
    private String chapterId;
    /**
     * An int, so it reads 0 until setHobbyId is called.
     */
    private int hobbyId;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setHobbyId(int hobbyId) {
        this.hobbyId = hobbyId;
    }
}
