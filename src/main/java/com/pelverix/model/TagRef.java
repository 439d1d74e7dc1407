/*
 * Serializable holder of a single tag id string, read through getTagId.
 */
package com.pelverix.model;

import java.io.Serializable;

public class TagRef implements Serializable{

    private static final long serialVersionUID = 1L;

    private String tagId;

    public String getTagId() {
        return tagId;
    }
}
