/*
 * Serializable pair of a big-tag type string and a URL, exposed read-only through getters.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BigTagLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bigTagType, url;

    public String getBigTagType() {
        return bigTagType;
    }

    public String getUrl() {
        return url;
    }
}
