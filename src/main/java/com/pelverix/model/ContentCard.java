/*
 * Serializable list-item card: title, icon, description, LandInfo, type and index. Only index can
 * be written after creation, and it starts at 1 rather than 0.
 */
package com.pelverix.model;

import app.bookmodel.LandInfo;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

public class ContentCard implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    private String icon;

    private String desc;

    private LandInfo land;
    private int type;
    private int index=1;
    private boolean isEmpty=false;

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getDesc() {
        return desc;
    }

    public LandInfo getLand() {
        return land;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
