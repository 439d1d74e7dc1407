/*
 * Read-only award entry of a coin count, icon, id and name; with no setters or constructor, its
 * fields can be set only by deserialization.
 */
package com.pelverix.model;

import java.io.Serializable;

public class CoinAward implements Serializable {

    private static final long serialVersionUID = 1L;

    private int coinNum;
    private String icon;
    private String id;
    private String name;

    public int getCoinNum() {
        return coinNum;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
