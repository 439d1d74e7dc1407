/*
 * Read-only snapshot of a user's exchange state. It holds whether the exchange-count cap has been
 * hit, and coupon and bean amounts already exchanged or still exchangeable. It also holds the
 * current read count and the reads needed per coupon.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * @Description  兑换状态    <br/>
 */
public class ExchangeStatus implements Serializable{

    private static final long serialVersionUID = 1L;

    public ExchangeStatus() {
    }


    /**
     * 兑换时，是否达到次数上限
     */
    private boolean isTopLimit;

    /**用户已兑换优惠券*/
    private int hasExchangedCoupon;
    /**用户可兑换优惠券*/
    private int canExchangeCoupon;
    /**兑换一张优惠券需要阅读次数*/
    private int needReadTimes;

    /**用户已兑换的金豆*/
    private int hasExchangedBean;

    /**
     * Bean counterpart of canExchangeCoupon, returned unchanged by getCanExchangeBean.
     */
    private int canExchangeBean;

    /**
     * Raw read count; the class never compares it with needReadTimes.
     */
    private int readTimes;

    public int getReadTimes() {
        return readTimes;
    }

    public int getHasExchangedCoupon() {
        return hasExchangedCoupon;
    }

    public int getCanExchangeCoupon() {
        return canExchangeCoupon;
    }

    public int getNeedReadTimes() {
        return needReadTimes;
    }

    public boolean isTopLimit() {
        return isTopLimit;
    }

    public int getHasExchangedBean() {
        return hasExchangedBean;
    }

    public int getCanExchangeBean() {
        return canExchangeBean;
    }
}
