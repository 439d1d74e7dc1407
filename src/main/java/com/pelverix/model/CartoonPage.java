/*
 * One page of a comic chapter: its url, width and height, plus its chapter index, page index and
 * page size.
 */
package com.pelverix.model;

import java.io.Serializable;

public class CartoonPage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These three position fields have setters, so callers can fill them in after parsing, while
     * url, width and height stay read-only.
     */
    private int chapterIndex;
    private int pageIndex;
    private int pageSize;
    private int height;
    private String url;
    private int width;

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }
}
