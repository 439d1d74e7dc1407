/*
 * One day's sign-in entry. The three-argument constructor sets the user, the date and the sign
 * type. future has a setter only, and vipSign is read-only.
 */
package com.pelverix.model;

import java.io.Serializable;

public class SignDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean future;
    private String signDate;
    private boolean vipSign;
    private String userId;
    /**
     * userId and signType have no getters, so this class never reads them back.
     */
    private int signType;

    public SignDetail() {
    }

    public SignDetail(String userId, String signDate, int signType) {
        this.userId = userId;
        this.signDate = signDate;
        this.signType = signType;
    }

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
