/*
 * A single long readTime as a serializable list item; its unit is not fixed here.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

/**
 * 阅读时间
 */
public class ReadTimeInfo implements ListItem,Serializable {
    private static final long serialVersionUID = 1L;

    private long readTime;

    public long getReadTime() {
        return readTime;
    }

}
