/*
 * A settings row with a title, a numeric id and an on/off check state. Only the check state can be
 * changed after construction.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ToggleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean check;
    private int itemId;
    private String itemTitle;

    /**
     * The arguments come as title, id, check.
     */
    public ToggleItem(String itemTitle, int itemId, boolean check) {
        this.itemTitle = itemTitle;
        this.itemId = itemId;
        this.check = check;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }
}
