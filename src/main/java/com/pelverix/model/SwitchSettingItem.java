/*
 * A settings row holding a title, a numeric id and a remind flag. Only the flag can change after
 * construction.
 */
package com.pelverix.model;

import java.io.Serializable;

public class SwitchSettingItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasRemind;
    private int itemId;
    private String itemTitle;

    /**
     * The arguments come as title, flag, id, which is not the order the fields are declared in.
     */
    public SwitchSettingItem(String itemTitle, boolean hasRemind, int itemId) {
        this.itemTitle = itemTitle;
        this.hasRemind = hasRemind;
        this.itemId = itemId;
    }

    public boolean hasRemind() {
        return hasRemind;
    }

    public void setHasRemind(boolean hasRemind) {
        this.hasRemind = hasRemind;
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }
}
