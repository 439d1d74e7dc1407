/*
 * Serializable holder for a list of activity items, which ChannelActivityMap fills through setAm.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class ActivityList implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Object> am;

    public void setAm(List<Object> am) {
        this.am = am;
    }
}
