/*
 * Holds a single description string that can be read but has no setter.
 */
package com.pelverix.model;

import java.io.Serializable;

public class DataEndInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String desc;

    public String getDesc() {
        return desc;
    }
}
