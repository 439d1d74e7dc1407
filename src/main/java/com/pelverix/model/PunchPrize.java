/*
 * Serializable carrier of one prize name, readable only; no shown code assigns it.
 */
package com.pelverix.model;

import java.io.Serializable;

public class PunchPrize implements Serializable {

    private static final long serialVersionUID = 1L;

    private String prizeName;

    public String getPrizeName() {
        return prizeName;
    }
}
