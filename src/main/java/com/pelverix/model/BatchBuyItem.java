package com.pelverix.model;

import java.io.Serializable;

public class BatchBuyItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String couponText;
    private String discountText;
    private int newPrice;
    private int oldPrice;
    private int count;
    private String startIndex;
    private String text;

    public String getCouponText() {
        return couponText;
    }

    public void setCouponText(String couponText) {
        this.couponText = couponText;
    }

    public String getDiscountText() {
        return discountText;
    }

    public void setDiscountText(String discountText) {
        this.discountText = discountText;
    }

    public int getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(int newPrice) {
        this.newPrice = newPrice;
    }

    public int getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(int oldPrice) {
        this.oldPrice = oldPrice;
    }

    public int getCount() {
        return count;
    }

    public String getStartIndex() {
        return startIndex;
    }

    public String getText() {
        return text;
    }
}
