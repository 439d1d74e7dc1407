package com.pelverix.model;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.io.Serializable;

/**
 * 皮肤条目: a skin to choose, shown as its name in its text colour on its skin colour with
 * rounded corners.
 */
public class SkinItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean apply;
    private String skinId;
    private String desc;
    private int skinColor;
    private int textColor;
    private int corner;

    public SkinItem(boolean apply, String skinId, String desc, int skinColor, int textColor, int corner) {
        this.apply = apply;
        this.skinId = skinId;
        this.desc = desc;
        this.skinColor = skinColor;
        this.textColor = textColor;
        this.corner = corner;
    }

    public boolean isApply() {
        return apply;
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * A new rounded background in the skin colour on every call.
     */
    public Drawable getSkin() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(skinColor);
        drawable.setCornerRadius(corner);
        return drawable;
    }

    public String getSkinId() {
        return skinId;
    }

    public int getTextColor() {
        return textColor;
    }
}
