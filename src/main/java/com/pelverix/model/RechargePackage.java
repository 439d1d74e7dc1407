package com.pelverix.model;

/**
 * VIP充值套餐: a VIP level as the VIP screen lists and pays it (see VipRechargeItem).
 */
public class RechargePackage extends VipRechargeItem {

    private static final long serialVersionUID = 1L;

    public RechargePackage() {
    }

    public RechargePackage(String levelId, int dayNum, int coinNum, float newPrice, float oldPrice) {
        super(levelId, dayNum, coinNum, newPrice, oldPrice);
    }

    /**
     * The copy carries dayNum, goldNum and both prices, as VipRechargeItem.cloneSelf.
     */
    @Override
    public RechargePackage cloneSelf() {
        return new RechargePackage(null, getDayNum(), getGoldNum(), getNewPrice(), getOldPrice());
    }
}
