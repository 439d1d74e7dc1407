package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class PurchaseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String buyCoin;
    private String buyCoupon;
    private String chapterId;
    private String coin;
    private String content;
    private int coupon;
    private List<Object> imgs;

    public String getBuyCoin() {
        return buyCoin;
    }

    public String getBuyCoupon() {
        return buyCoupon;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getCoin() {
        return coin;
    }

    public String getContent() {
        return content;
    }

    public int getCoupon() {
        return coupon;
    }

    public List<Object> getImgs() {
        return imgs;
    }
}
