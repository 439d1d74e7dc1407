/*
 * Decides whether watch-related data should be reset. That happens when the last watch falls on a
 * different calendar day from now, or that watch plus its interval crosses midnight. It also
 * happens when the stored user ID differs from the user currently saved in AppPreferences.
 */
package com.pelverix.model;

import com.pelverix.util.AppPreferences;
import commonutil.DateUtil2;
import commonutil.StringUtil;
import java.io.Serializable;

public class WatchResetState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A value of 0 formats to the epoch day, which never matches today, so a fresh instance
     * reports a reset.
     */
    private long nearWatchTime = 0l;

    private int intervalMinitus;

    private String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isResetData() {

        // The date check runs first; the user check reads preferences only when the dates match.
        return isDateChanged() || isUserChanged();
    }

    private boolean isDateChanged() {
        String nearWatchDate = DateUtil2.formatDate(nearWatchTime,
                                                    "yyyy-MM-dd");
        String currentDate = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        // Dates are compared as yyyy-MM-dd strings in the formatter's time zone.
        if (!nearWatchDate.equalsIgnoreCase(currentDate)) {
            return true;
        }

        //interval changed
        long nearFinishTime = nearWatchTime + intervalMinitus * 60 * 1000;
        // A watch at 23:50 with a 20-minute interval finishes at 00:10 the next day, so the two
        // dates differ and this returns true.
        String nearFinishDate = DateUtil2.formatDate(nearFinishTime, "yyyy-MM-dd");
        return !nearWatchDate.equalsIgnoreCase(nearFinishDate);
    }

    private boolean isUserChanged() {
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        String userId_ = null;
        if (null != userInfo2) {
            userId_ = userInfo2.getUserID();
        }
        // Both IDs blank counts as the same user.
        if (StringUtil.isEmpty(userId_) && StringUtil.isEmpty(userId)) {
            return false;
        }
        // Stored "a" against current "b" or a missing current user returns true.
        if (StringUtil.isNotEmpty(this.userId)) {
            return !this.userId.equals(userId_);
        }
        // Reached only when the stored ID is blank, so a logged-in current user always counts as a
        // change.
        if (StringUtil.isNotEmpty(userId_)) {
            return !userId_.equals(this.userId);
        }
        return false;
    }

}
