package com.pelverix.model;

import java.io.Serializable;

/**
 * Read-only: both fields lack setters and stay null unless filled from outside this class.
 */
public class BookFileInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * md5值
     */
    private String MD5HasCode;

    /**
     * 书籍名称
     */
    private String bookTitle;

    public String getMD5HasCode() {
        return MD5HasCode;
    }

    public String getBookTitle() {
        return bookTitle;
    }
}
