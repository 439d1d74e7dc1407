package com.pelverix.model;

import java.io.Serializable;

public class RechargePackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dayNum;
    private String levelId;
    private String newPrice;
    private String oldPrice;

    public String getDayNum() {
        return dayNum;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getNewPrice() {
        return newPrice;
    }

    public String getOldPrice() {
        return oldPrice;
    }
}
