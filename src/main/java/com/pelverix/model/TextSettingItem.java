/*
 * A plain settings row with a title and a numeric id, both fixed at construction.
 */
package com.pelverix.model;

import java.io.Serializable;

public class TextSettingItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int itemId;
    private String itemTitle;

    /**
     * The title comes before the id here, the reverse of the field order.
     */
    public TextSettingItem(String itemTitle, int itemId) {
        this.itemTitle = itemTitle;
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }
}
