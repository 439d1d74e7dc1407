package com.pelverix.model;

import java.io.Serializable;

public class BookExtraInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    private int freeCount;

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getFreeCount() {
        return freeCount;
    }

    public void setFreeCount(int freeCount) {
        this.freeCount = freeCount;
    }
}
