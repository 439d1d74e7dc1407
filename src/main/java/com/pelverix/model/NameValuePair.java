/*
 * Serializable name and value pair set only by the two-argument constructor. The empty constructor
 * leaves both null, and there are no setters.
 */
package com.pelverix.model;

import java.io.Serializable;

public class NameValuePair implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public NameValuePair() {

    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
