/*
 * Serializable list-item record for one app task: name, link, id, integral value, remaining-count
 * text and play description, all read through getters only.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

public class AppTask implements ListItem, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * surplus_number is a String, so any numeric use must parse it first.
     */
    private String app_name, app_href,surplus_number,play_desc;
    private int id, integral;

    public int getId() {
        return id;
    }

    public String getApp_href() {
        return app_href;
    }

    public String getApp_name() {
        return app_name;
    }

    public int getIntegral() {
        return integral;
    }

    public String getSurplus_number() {
        return surplus_number;
    }

    public String getPlay_desc() {
        return play_desc;
    }
}
