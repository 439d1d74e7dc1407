/*
 * Serializable balance holding two integer counts, bean and coupon, with getters only.
 */
package com.pelverix.model;

import java.io.Serializable;

public class RewardBalance implements Serializable {

    private static final long serialVersionUID = 1L;

    private int bean;
    private int coupon;

    public int getBean() {
        return bean;
    }

    public int getCoupon() {
        return coupon;
    }
}
