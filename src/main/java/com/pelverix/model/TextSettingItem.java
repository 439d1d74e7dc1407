package com.pelverix.model;

import java.io.Serializable;

public class TextSettingItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private String itemTitle;

    public String getItemId() {
        return itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }
}
