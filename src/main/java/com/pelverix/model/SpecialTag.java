package com.pelverix.model;

import java.io.Serializable;

/**
 * 专题标签: a tag of the book lists, its id and name.
 */
public class SpecialTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
