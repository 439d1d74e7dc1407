package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class SearchCardGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private int scrollCount;
    private int xOffsetValue;
    private String desc;
    private List<ContentCard> imgs;
    private String title;

    public int getScrollCount() {
        return scrollCount;
    }

    public void setScrollCount(int scrollCount) {
        this.scrollCount = scrollCount;
    }

    public int getxOffsetValue() {
        return xOffsetValue;
    }

    public void setxOffsetValue(int xOffsetValue) {
        this.xOffsetValue = xOffsetValue;
    }

    public String getDesc() {
        return desc;
    }

    public List<ContentCard> getImgs() {
        return imgs;
    }

    public String getTitle() {
        return title;
    }
}
