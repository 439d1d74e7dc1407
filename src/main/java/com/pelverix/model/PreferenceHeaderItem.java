/*
 * Serializable label whose name is fixed at construction and only read afterward; it may be null.
 */
package com.pelverix.model;

import java.io.Serializable;

public class PreferenceHeaderItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public PreferenceHeaderItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
