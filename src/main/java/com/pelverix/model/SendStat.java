package com.pelverix.model;

import java.io.Serializable;

public class SendStat implements Serializable {

    private static final long serialVersionUID = 1L;

    private int from;
    private String tabName;
    private String tagName;
    private boolean dG;
    private String sendFromTitle;

    public void setFrom(int from) {
        this.from = from;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public boolean isDG() {
        return dG;
    }

    public String getSendFromTitle() {
        return sendFromTitle;
    }
}
