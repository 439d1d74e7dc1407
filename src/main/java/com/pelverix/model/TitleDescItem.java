/*
 * A read-only title and description pair. It has no setters or constructor arguments, so both
 * values start null.
 */
package com.pelverix.model;

import java.io.Serializable;

public class TitleDescItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String desc;
    private String title;

    public String getDesc() {
        return desc;
    }

    public String getTitle() {
        return title;
    }
}
