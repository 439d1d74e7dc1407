/*
 * Pairs a list of BookSeries with an end flag. Both are read-only and start as false and null.
 */
package com.pelverix.model;

import java.util.List;
import app.bookmodel.BookSeries;

import java.io.Serializable;

public class UserManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean end;
    private List<BookSeries> seriess;

    public boolean isEnd() {
        return end;
    }

    public List<BookSeries> getSeriess() {
        return seriess;
    }
}
