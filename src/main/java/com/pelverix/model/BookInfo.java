/*
 * One page of ranked book items with a user count and an end flag; all fields are read-only, and
 * the list has no default, so it is null if never filled.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class BookInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean end;
    private List<BookRankItem> items;
    private int userCount;

    public boolean isEnd() {
        return end;
    }

    public List<BookRankItem> getItems() {
        return items;
    }

    public int getUserCount() {
        return userCount;
    }
}
