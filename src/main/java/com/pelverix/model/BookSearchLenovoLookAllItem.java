/*
 * Holds a single name string that is set in the constructor and has no setter, so it stays fixed.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BookSearchLenovoLookAllItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public BookSearchLenovoLookAllItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
