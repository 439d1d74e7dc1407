package com.pelverix.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 搜索联想的作者、分类或标签 (itemType 0, 1, 2): its id and name, and for a tag the category it
 * belongs to.
 */
public class BookSearchLenovoActItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int itemType;
    private String id;
    private String name;
    private Category category;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public Category getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The item's id and name for the click and view statistics.
     */
    public Map<String, Object> buildUploadParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("name", name);
        return params;
    }
}
