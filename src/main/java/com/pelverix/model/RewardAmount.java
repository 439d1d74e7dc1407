/*
 * Read-only pair of a coupon count and a bean count.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 优惠券与金豆数量
 */
public class RewardAmount implements Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;
    /**
     * 优惠券数量
     */
    private int coupon;

    /**
     * 金豆数量
     */
    private int bean;

    public int getCoupon() {
        return coupon;
    }

    public int getBean() {
        return bean;
    }
}
