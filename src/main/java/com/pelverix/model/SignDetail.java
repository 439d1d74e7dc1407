package com.pelverix.model;

import java.io.Serializable;

public class SignDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean future;
    private String signDate;
    private boolean vipSign;

    public void setFuture(boolean future) {
        this.future = future;
    }

    public String getSignDate() {
        return signDate;
    }

    public boolean isVipSign() {
        return vipSign;
    }
}
