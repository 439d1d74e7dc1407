/*
 * A card with a title, a description, ContentCard images and a JumpTarget, plus three ints that
 * callers update through setters: lastPosition, scrollCount and xOffsetValue.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class SearchCard implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ContentCard> imgs;
    private JumpTarget land;
    /**
     * lastPosition, scrollCount and xOffsetValue default to 0 and are the only mutable fields;
     * every other field is read-only.
     */
    private int lastPosition;
    private String title;
    private String desc;
    private int scrollCount;
    private int xOffsetValue;

    public List<ContentCard> getImgs() {
        return imgs;
    }

    public JumpTarget getLand() {
        return land;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public String getTitle() {
        return title;
    }


    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    public String getDesc() {
        return desc;
    }

    public int getScrollCount() {
        return scrollCount;
    }

    public void setScrollCount(int scrollCount) {
        this.scrollCount = scrollCount;
    }

    /**
     * The accessor names keep the lowercase x: getxOffsetValue and setxOffsetValue.
     */
    public int getxOffsetValue() {
        return xOffsetValue;
    }

    public void setxOffsetValue(int xOffsetValue) {
        this.xOffsetValue = xOffsetValue;
    }
}
