package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class PayTypeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int icon;
    private List<RechargeItem> levels;
    private String text;
    private int type;

    public int getIcon() {
        return icon;
    }

    public List<RechargeItem> getLevels() {
        return levels;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}
