/*
 * Wraps one keyword string as a ListItem; the string is fixed at construction and may be null.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

public class SearchKeyword implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private String str;

    public SearchKeyword(String str) {
        this.str = str;
    }

    public String getStr() {
        return str;
    }
}
