package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * Tag集合类
 */
public class TagGroup2 implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until assigned; getTags returns this list itself, not a copy.
     */
    List<CardSnapshot> tags;

    public List<CardSnapshot> getTags() {
        return tags;
    }
}
