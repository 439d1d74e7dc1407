/*
 * Serializable carrier of one content string, exposed by a getter and no setter.
 */
package com.pelverix.model;

import java.io.Serializable;

public class PriceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String content;

    public String getContent() {
        return content;
    }
}
