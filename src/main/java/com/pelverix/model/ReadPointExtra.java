/*
 * Mutable holder of a single showReadPoint flag, false until setShowReadPoint(true) is called.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ReadPointExtra implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean showReadPoint;

    public boolean isShowReadPoint() {
        return showReadPoint;
    }

    public void setShowReadPoint(boolean showReadPoint) {
        this.showReadPoint = showReadPoint;
    }
}
