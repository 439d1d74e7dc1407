/*
 * Read-only holder for one reward's icon, id, name and count; with no setters or constructor, its
 * fields can be filled only by deserialization or reflection.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BookReward implements Serializable {

    private static final long serialVersionUID = 1L;

    private String icon;
    private String id;
    private String name;
    private int num;

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }
}
