package com.pelverix.model;

import java.io.Serializable;

public class SkinItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean apply;
    private String desc;
    private String skin;
    private String skinId;
    private String textColor;

    public boolean isApply() {
        return apply;
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    public String getDesc() {
        return desc;
    }

    public String getSkin() {
        return skin;
    }

    public String getSkinId() {
        return skinId;
    }

    public String getTextColor() {
        return textColor;
    }
}
