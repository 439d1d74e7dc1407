/*
 * Counts shares for one date string, with a finishedByTask flag that no shown method sets.
 * getShareCountForToday compares the stored date with the current date, so a count from an earlier
 * day reads as zero.
 */
package com.pelverix.model;

import java.io.Serializable;

import commonutil.DateUtil2;

public class ShareCountRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private int shareCount;
    private boolean finishedByTask;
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

    /**
     * The count when the record is today's (yyyyMMdd, as incrementShareCount dates it), else 0.
     */
    public int getShareCountForToday() {
        String today = DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd");
        // Calling equals on today also covers a null shareDate, which gives 0. For example,
        // yesterday's record with count 3 returns 0, while today's returns 3.
        return today.equals(shareDate) ? shareCount : 0;
    }

    public String getShareDate() {
        return shareDate;
    }
}
