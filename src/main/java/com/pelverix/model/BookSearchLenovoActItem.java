package com.pelverix.model;

import android.content.Intent;
import java.io.Serializable;

public class BookSearchLenovoActItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int itemType;
    private String category;
    private Intent id;
    private SpannableStringBuilder name;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getCategory() {
        return category;
    }

    public Intent getId() {
        return id;
    }

    public SpannableStringBuilder getName() {
        return name;
    }
}
