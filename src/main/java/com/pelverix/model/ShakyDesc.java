package com.pelverix.model;

import java.io.Serializable;

/**
 * 摇一摇描述: the tip text of the shake activity, the time it runs (epoch milliseconds), its id
 * and page.
 */
public class ShakyDesc implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private long startTime;
    private long endTime;
    private String id;
    private String url;

    /**
     * Valid while the activity runs: from startTime to endTime, both included.
     */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        return now >= startTime && now <= endTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
