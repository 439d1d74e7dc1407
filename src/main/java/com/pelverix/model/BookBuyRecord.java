package com.pelverix.model;

import java.io.Serializable;

public class BookBuyRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    private String userId;

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
