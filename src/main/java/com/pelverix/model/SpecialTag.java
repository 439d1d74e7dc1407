package com.pelverix.model;

import java.io.Serializable;

public class SpecialTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Tag name;

    public String getId() {
        return id;
    }

    public Tag getName() {
        return name;
    }
}
