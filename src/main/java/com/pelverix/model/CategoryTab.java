package com.pelverix.model;

import java.io.Serializable;

/**
 * 频道标签: a channel tab, its id (1 男频, 2 女频, 22 出版, 3 免费) and name.
 */
public class CategoryTab implements Serializable {

    private static final long serialVersionUID = 1L;

    private int iD;
    private String name;

    public CategoryTab(int iD, String name) {
        this.iD = iD;
        this.name = name;
    }

    public int getID() {
        return iD;
    }

    public String getName() {
        return name;
    }
}
