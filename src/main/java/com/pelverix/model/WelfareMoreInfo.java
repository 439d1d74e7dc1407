/*
 * A read-only entry of description, icon and title strings. All three start null and have no
 * setters.
 */
package com.pelverix.model;

import java.io.Serializable;

public class WelfareMoreInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String desc;
    private String icon;
    private String title;

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
