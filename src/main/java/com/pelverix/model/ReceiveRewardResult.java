/*
 * Read-only reward outcome: a bean count, num, reward and status ints, plus an expireTime string.
 * No shown code assigns them, so the ints default to 0.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ReceiveRewardResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int beanNum;
    private String expireTime;
    private int num;
    private int reward;
    private int status;

    public int getBeanNum() {
        return beanNum;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public int getNum() {
        return num;
    }

    public int getReward() {
        return reward;
    }

    public int getStatus() {
        return status;
    }
}
