/*
 * Read-only pair of an icon string and a title; both are null unless filled from outside.
 */
package com.pelverix.model;

import java.io.Serializable;

public class SearchCommItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String icon;
    private String title;

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
