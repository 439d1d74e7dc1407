/*
 * Wraps the list of BookSearchHotKeyItem hot words; the getter returns the list directly, and it
 * is null if never filled.
 */
package com.pelverix.model;

import java.util.List;

import java.io.Serializable;

public class HotWordsResult implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<BookSearchHotKeyItem> searchHotWords;

    public List<BookSearchHotKeyItem> getSearchHotWords() {
        return searchHotWords;
    }
}
