/*
 * Holds a tag's id, name and an int color; id and name have setters, while color has none and can
 * be filled only by deserialization or reflection.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BookTagListItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tagID;
    private String tagName;
    private int tagColor;

    public String getTagID() {
        return tagID;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getTagColor() {
        return tagColor;
    }
}
