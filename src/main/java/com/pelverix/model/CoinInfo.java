package com.pelverix.model;

import com.pelverix.util.AppPreferences;

import java.io.Serializable;

/**
 * 章节支付信息: what one chapter of a book costs the user and why, with the same priority as the
 * readers use: VIP free time on a VIP book, limited free, global free, the discount price, then
 * the chapter's own price.
 */
public class CoinInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int needPayCoin;
    private String payDesc;

    public static CoinInfo getInstance(Book book, int coin) {
        CoinInfo info = new CoinInfo();
        VipMembership vipInfo = AppPreferences.getVipInfo();
        if (book.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0) {
            info.payDesc = "VIP";
        } else if (book.hasFree()) {
            info.payDesc = "限免";
        } else if (UserInfo2.hasGlobalFree()) {
            info.payDesc = UserInfo2.getTextOnGlobalFree();
        } else if (book.hasDiscount()) {
            info.needPayCoin = book.getDiscountGoldNum();
            info.payDesc = info.needPayCoin + "分一章";
        } else {
            info.needPayCoin = coin;
            info.payDesc = coin + "金币";
        }
        return info;
    }

    public int getNeedPayCoin() {
        return needPayCoin;
    }

    public String getPayDesc() {
        return payDesc;
    }
}
