/*
 * Serializable welfare task entry with icon, name, reward details, a status code, a welfare value,
 * the user's registration time, the current time and an expiry time. status, userCreateDate,
 * nowTime and expireTime have setters, so they can be changed after loading, while the rest are
 * read-only here.
 */
package com.pelverix.model;

import java.io.Serializable;

public class WelfareItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String icon;
    private String name;
    private String rewardDetails;
    private int status;
    private int welfare;

    private String userCreateDate; // 用户注册时间

    private String nowTime;// 当前时间

    /**
     * Held as a long, while the two time fields above are strings, and nothing here converts
     * between them.
     */
    private long expireTime;

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getRewardDetails() {
        return rewardDetails;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWelfare() {
        return welfare;
    }

    public String getUserCreateDate() {
        return userCreateDate;
    }

    public void setUserCreateDate(String userCreateDate) {
        this.userCreateDate = userCreateDate;
    }

    public String getNowTime() {
        return nowTime;
    }

    public void setNowTime(String nowTime) {
        this.nowTime = nowTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
