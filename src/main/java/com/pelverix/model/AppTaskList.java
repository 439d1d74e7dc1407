/*
 * Wrapper around a list of AppTask items; getItems returns the held list itself, which may be
 * null.
 */
package com.pelverix.model;

import java.util.List;

public class AppTaskList {

    private List<AppTask> items;

    public List<AppTask> getItems() {
        return items;
    }
}
