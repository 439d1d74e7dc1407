package com.pelverix.model;

import java.io.Serializable;

public class ChoiceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean check;
    private float itemId;
    private String itemTitle;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public float getItemId() {
        return itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }
}
