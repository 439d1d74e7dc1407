package com.pelverix.model;

import java.io.Serializable;

public class ReceiveRewardResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String beanNum;
    private String expireTime;
    private String num;
    private int reward;
    private int status;

    public String getBeanNum() {
        return beanNum;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getNum() {
        return num;
    }

    public int getReward() {
        return reward;
    }

    public int getStatus() {
        return status;
    }
}
