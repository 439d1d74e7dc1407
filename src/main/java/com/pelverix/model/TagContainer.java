/*
 * Serializable wrapper for a list of BookTag2 tags, exposed only through getTags.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * 标签集合
 */
public class TagContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<BookTag2> tags;

    public List<BookTag2> getTags() {
        return tags;
    }
}
