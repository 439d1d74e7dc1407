package com.pelverix.model;

import java.io.Serializable;

public class VipInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long lastUpdateTime;
    private String userID;
    private int vipFreeTime;

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getVipFreeTime() {
        return vipFreeTime;
    }
}
