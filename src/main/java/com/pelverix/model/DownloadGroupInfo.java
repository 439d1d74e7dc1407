package com.pelverix.model;

import java.io.Serializable;

public class DownloadGroupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean allDownloaded;
    private int endIndex;
    private String endTitle;
    private int startIndex;
    private String startTitle;
    private int childCount;

    public boolean isAllDownloaded() {
        return allDownloaded;
    }

    public void setAllDownloaded(boolean allDownloaded) {
        this.allDownloaded = allDownloaded;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getEndTitle() {
        return endTitle;
    }

    public void setEndTitle(String endTitle) {
        this.endTitle = endTitle;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public String getStartTitle() {
        return startTitle;
    }

    public void setStartTitle(String startTitle) {
        this.startTitle = startTitle;
    }

    public int getChildCount() {
        return childCount;
    }
}
