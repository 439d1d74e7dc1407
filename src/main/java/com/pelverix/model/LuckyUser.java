/*
 * A read-only pair of a nickname and a prize name; with no setters, both can be filled only by
 * deserialization.
 */
package com.pelverix.model;

import java.io.Serializable;

public class LuckyUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nickName;
    private String prizeName;

    public String getNickName() {
        return nickName;
    }

    public String getPrizeName() {
        return prizeName;
    }
}
