/*
 * Immutable category entry with a numeric id, group name, name and real name, all fixed at
 * construction.
 */
package com.pelverix.model;

import java.io.Serializable;

public class CategoryItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int catId;
    private String name;
    private String realName;
    private String groupName;

    /**
     * Arguments come in the order catId, groupName, name, realName; swapping name and realName at
     * a call site still compiles, since both are strings.
     */
    public CategoryItem(int catId, String groupName, String name, String realName) {
        this.catId = catId;
        this.groupName = groupName;
        this.name = name;
        this.realName = realName;
    }

    public int getCatId() {
        return catId;
    }

    public String getName() {
        return name;
    }

    public String getRealName() {
        return realName;
    }
}
