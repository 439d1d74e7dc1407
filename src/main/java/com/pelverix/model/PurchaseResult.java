/*
 * Read-only result of a purchase: coins and coupons spent and held, the chapter id, its text
 * content and CartoonPage images.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class PurchaseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int buyCoin;
    private int buyCoupon;
    private String chapterId;
    private int coin;
    private String content;
    private int coupon;
    /**
     * Kept apart from content, and the class ties the two together in no way, so either one may be
     * null.
     */
    private List<CartoonPage> imgs;

    public int getBuyCoin() {
        return buyCoin;
    }

    public int getBuyCoupon() {
        return buyCoupon;
    }

    public String getChapterId() {
        return chapterId;
    }

    public int getCoin() {
        return coin;
    }

    public String getContent() {
        return content;
    }

    public int getCoupon() {
        return coupon;
    }

    public List<CartoonPage> getImgs() {
        return imgs;
    }
}
