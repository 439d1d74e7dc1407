/*
 * Serializable wrapper around a BookTag2 list. The field has package access, and getTags returns
 * it as held, possibly null.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * Tag集合类
 */
public class TagGroup2 implements Serializable {

    private static final long serialVersionUID = 1L;

    List<BookTag2> tags;

    public List<BookTag2> getTags() {
        return tags;
    }
}
