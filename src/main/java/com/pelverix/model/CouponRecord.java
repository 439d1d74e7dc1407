/*
 * Read-only list item for one coupon exchange record: the coupon amount, a source description and
 * the exchange time as a long. Values are exposed through getters only, with no setters.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import java.io.Serializable;

/**
 * @Description  优惠卷兑换记录   <br/>
 */
public class CouponRecord implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    public CouponRecord() {
    }


    private int coupon;

    /**
     * 来源描述
     */
    private String source;

    /**
     * 兑换日期
     */
    private long addTime;

    public int getCoupon() {
        return coupon;
    }

    public String getSource() {
        return source;
    }

    public long getAddTime() {
        return addTime;
    }
}
