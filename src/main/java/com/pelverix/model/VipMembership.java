/*
 * VIP membership record with start and end times, the server time captured with the record, a user
 * ID and an update time, all in milliseconds. getVipFreeTime turns these into whole days left. The
 * current time is taken as the later of device time and the stored server time.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * @Description  VIP身份    <br/>
 */
public class VipMembership implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 开始时间毫秒值
     */
    private long vipStartTime;
    /**
     * 结束时间毫秒值
     */
    private long vipEndTime;
    private String userID;
    /**
     * 服务器时间毫秒值
     */
    private long timeNow;

    /**
     * 该会员信息产生时间
     */
    private long lastUpdateTime;
    public long getVipStartTime() {
        return vipStartTime;
    }

    public long getVipEndTime() {
        return vipEndTime;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Returns remaining days rounded up: 1.5 days left gives 1 + 1 = 2, exactly 2 days gives 2,
     * and 1 ms left gives 1.
     */
    public long getVipFreeTime() {
        long vipEndTime = getVipEndTime();
        // A missing (zero or negative) start or end time means no membership and yields 0.
        if (vipEndTime <= 0 || getVipStartTime() <= 0) {
            return 0;
        }
        long timeNow = getVipTimeNow();
        // Already expired relative to the chosen current time yields 0 rather than a negative
        // count.
        if (vipEndTime < timeNow) {
            return 0;
        }
        long mod = 24 * 60 * 60 * 1000;
        long tmpEnd = vipEndTime - timeNow;
        long time = tmpEnd / mod;
        if (tmpEnd % mod == 0) {
            return time;
        }
        return time + 1;
    }

    /**
     * 取系统时间与服务器时间中较大者
     * @return
     */
    private long getVipTimeNow() {
        // timeNow is fixed when the record is loaded, so taking the larger value keeps a device
        // clock set behind the server from extending the remaining time.
        long sys = System.currentTimeMillis();

        if (sys < timeNow) {
            return timeNow;
        }
        return sys;
    }
}
