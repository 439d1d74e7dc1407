/*
 * Serializable purchase result holding the coin and coupon amounts and the content blocks bought,
 * each with a plain getter and setter.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class CoinPurchase  implements Serializable{

    private static final long serialVersionUID = 1L;

    private int buyCoin;

    private int buyCoupon;

    /**
     * Content blocks stored by reference as passed to the setter.
     */
    private List<ContentBlock> contentlist;

    public List<ContentBlock> getContentlist() {
        return contentlist;
    }

    public void setContentlist(List<ContentBlock> contentlist) {
        this.contentlist = contentlist;
    }

    public int getBuyCoin() {
        return buyCoin;
    }

    public void setBuyCoin(int buyCoin) {
        this.buyCoin = buyCoin;
    }

    public int getBuyCoupon() {
        return buyCoupon;
    }

    public void setBuyCoupon(int buyCoupon) {
        this.buyCoupon = buyCoupon;
    }
}
