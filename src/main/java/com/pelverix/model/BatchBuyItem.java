/*
 * Describes one option for buying chapters in a batch. The constructor fixes the label, the
 * chapter count and the start index, which have no setters. Prices and the coupon and discount
 * texts are set afterwards.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BatchBuyItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String couponText;
    private String discountText;
    /**
     * Nothing here checks that newPrice is at most oldPrice; callers must set both.
     */
    private int newPrice;
    private int oldPrice;
    /**
     * The constructor checks neither count nor startIndex, so a zero or negative value is stored
     * as given.
     */
    private int count;
    private int startIndex;
    private String text;
    /**
     * Has no setter and is not assigned in the constructor, so it stays 0 unless deserialization
     * fills it.
     */
    private int imgResourceId;

    /**
     * A batch of count chapters from startIndex, labelled text (e.g. "后20章").
     */
    public BatchBuyItem(String text, int count, int startIndex) {
        this.text = text;
        this.count = count;
        this.startIndex = startIndex;
    }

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

    public int getStartIndex() {
        return startIndex;
    }

    public int getImgResourceId() {
        return imgResourceId;
    }

    public String getText() {
        return text;
    }
}
