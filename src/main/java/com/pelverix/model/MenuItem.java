/*
 * Menu entry for a list adapter, holding an id, display text, a type code, an arrow flag, a
 * selection flag and one free-form extra string. The text, the flags and the extra can change
 * after construction, while the id and type are fixed once built.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

/**
 * 菜单项
 */
public class MenuItem implements ListItem, Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String text;
    private int type;
    /**
     * 是否显示箭头
     */
    private boolean showArraw=true;
    /**
     * 是否选中。
     */
    private boolean selected=false;

    /**
     * 额外信息1
     */
    private String extra1;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * This short form leaves type at 0 and the arrow shown, with the item starting unselected.
     */
    public MenuItem(String text, int id) {
        this.id = id;
        this.text = text;
    }

    /**
     * The full form sets the arrow flag explicitly, and selected still starts false.
     */
    public MenuItem(int id, String text, int type,boolean showArraw) {
        this.id = id;
        this.text = text;
        this.type = type;
        this.showArraw = showArraw;
    }

    public boolean isShowArraw() {
        return showArraw;
    }

    public void setShowArraw(boolean showArraw) {
        this.showArraw = showArraw;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }
}
