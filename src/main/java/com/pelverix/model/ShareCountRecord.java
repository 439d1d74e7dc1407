package com.pelverix.model;

import java.io.Serializable;

public class ShareCountRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private int shareCount;
    private boolean finishedByTask;
    private String shareCountForToday;
    private String shareDate;

    public ShareCountRecord(String shareDate, int shareCount) {
        this.shareDate = shareDate;
        this.shareCount = shareCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public boolean isFinishedByTask() {
        return finishedByTask;
    }

    public String getShareCountForToday() {
        return shareCountForToday;
    }

    public String getShareDate() {
        return shareDate;
    }
}
