/*
 * Read-only holder of a book ID and a count, both kept as strings; no setter or constructor in the
 * class assigns them.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 客户端目前只取bookID & num
 */
public class BookNumInfo2 implements Serializable {

    /**
     * serial version id
     */
    private static final long serialVersionUID = 1L;

    private String bookID;

    private  String num;

    public String getBookID() {
        return bookID;
    }

    public String getNum() {
        return num;
    }
}
