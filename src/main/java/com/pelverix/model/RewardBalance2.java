/*
 * Read-only balance holding a coin count and a coupon count.
 */
package com.pelverix.model;

import java.io.Serializable;

public class RewardBalance2 implements Serializable{

    private static final long serialVersionUID = 1L;

    /**金豆数量*/
    private  int coin;
    /**优惠券数量*/
    private int coupon;

    public int getCoin() {
        return coin;
    }

    public int getCoupon() {
        return coupon;
    }
}
