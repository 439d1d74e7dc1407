/*
 * Pairs a PayChannel with its display text and icon resource, and optionally the RechargeItem
 * levels that channel may pay.
 */
package com.pelverix.model;

import com.pelverix.pay.PayChannel;

import java.util.List;
import java.io.Serializable;

import recharge.RechargeItem;

/**
 * 支付方式条目: a pay channel with its name and icon, and the recharge levels it may pay.
 */
public class PayTypeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private PayChannel type;
    private String text;
    /**
     * An int resource id taken as given; the class never checks it.
     */
    private int icon;
    /**
     * The constructor does not set this, so it stays null until setLevels is called. getLevels
     * returns the stored list itself, so callers share one list.
     */
    private List<RechargeItem> levels;

    public PayTypeItem(PayChannel type, String text, int icon) {
        this.type = type;
        this.text = text;
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }

    public List<RechargeItem> getLevels() {
        return levels;
    }

    public void setLevels(List<RechargeItem> levels) {
        this.levels = levels;
    }

    public String getText() {
        return text;
    }

    public PayChannel getType() {
        return type;
    }
}
