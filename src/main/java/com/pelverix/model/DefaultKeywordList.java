/*
 * Wraps the list of DefaultKeyword hints; the getter returns the list itself, which is null if it
 * was never filled.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class DefaultKeywordList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DefaultKeyword> items;

    public List<DefaultKeyword> getItems() {
        return items;
    }
}
