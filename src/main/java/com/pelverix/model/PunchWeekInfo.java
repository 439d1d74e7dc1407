/*
 * Week view of signing in: callers set today's flag and date, while the lucky-draw flag, prize
 * name and SignDetail list are only read.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class PunchWeekInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean signToday;
    private String todayDate;
    private boolean hasSignLuckDraw;
    private String prizeName;
    /**
     * Only read here; null unless filled from outside these methods.
     */
    private List<SignDetail> signDetails;

    public void setSignToday(boolean signToday) {
        this.signToday = signToday;
    }

    public void setTodayDate(String todayDate) {
        this.todayDate = todayDate;
    }

    public boolean isHasSignLuckDraw() {
        return hasSignLuckDraw;
    }

    public String getPrizeName() {
        return prizeName;
    }

    public List<SignDetail> getSignDetails() {
        return signDetails;
    }
}
