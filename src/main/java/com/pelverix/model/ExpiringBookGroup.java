/*
 * List item for a titled group of BookSummary entries with a layout ID, a tag type and an expiry.
 * The expiry and a reference "current time" are both kept as date strings. getResidualTime parses
 * them to compute how long the group has left.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;
import com.core.sdk.ui.adapter.ListItem;
import commonutil.DateUtil2;
import java.io.Serializable;
import java.util.List;

/**
 * @Description 带过期时间的书组    <br/>
 */
public class ExpiringBookGroup implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;


    public ExpiringBookGroup() {
    }

    /**
     * 组ID
     */
    private String id;

    /**
     * 组级别名
     */
    private String name;

    /**
     * 布局ID
     */
    private int layout;

    /**
     * 组对应的书籍
     */
    private List<BookSummary> books;

    /**
     * 组标签
     */
    private int tagType;

    /**
     * 过期时间
     */
    private String expire;

    /**
     * 当前时间
     */
    private String currentTime;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLayout() {
        return layout;
    }

    public List<BookSummary> getBooks() {
        return books;
    }

    public int getTagType() {
        return tagType;
    }

    /**
     * Measures remaining time against the currentTime string rather than the device clock, so the
     * result stays fixed for a given payload.
     */
    public long getResidualTime() {
        // A null or empty expire string means no expiry and yields 0.
        if (expire == null || expire.length() <= 0) {
            return 0L;
        }
        // Both strings are parsed with the same pattern; if expire is one hour after currentTime
        // the result is 3,600,000 ms, and a past expiry gives a negative value.
        long currentMillis = DateUtil2.getMillonsByDateStr(currentTime, "yyyy-MM-dd HH:mm:ss");
        long expireTime = DateUtil2.getMillonsByDateStr(expire, "yyyy-MM-dd HH:mm:ss");
        return expireTime - currentMillis;
    }
}
