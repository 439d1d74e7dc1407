/*
 * Read-only list item for a coupon amount, its expiry time as a long and a status code, each
 * exposed through a getter.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import java.io.Serializable;

/**
 * @Description  优惠券有效期    <br/>
 */
public class CouponValidity implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    public CouponValidity() {
    }

    /**
     * 优惠券
     */
    private int coupon;

    /**
     * 过期时间
     */
    private long endDate;


    /**
     * 状态
     */
    private int status;

    /**
     * 24*60*60*1000 is 86,400,000, so this holds 86,399,999, one millisecond short of a full day.
     */
    final long oneDayMillions = 24*60*60*1000-1;

    public int getStatus() {
        return status;
    }

    public long getEndDate() {
        return endDate;
    }

    public int getCoupon() {
        return coupon;
    }
}
