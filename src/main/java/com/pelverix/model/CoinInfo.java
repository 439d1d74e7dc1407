package com.pelverix.model;

import java.io.Serializable;

public class CoinInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int needPayCoin;
    private String payDesc;

    public int getNeedPayCoin() {
        return needPayCoin;
    }

    public String getPayDesc() {
        return payDesc;
    }
}
