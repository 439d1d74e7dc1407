/*
 * Holds one PassCodeInfo in the field item, which can only be read through getItem.
 */
package com.pelverix.model;

import java.io.Serializable;

public class SxPassCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private PassCodeInfo item;

    public PassCodeInfo getItem() {
        return item;
    }
}
