package com.pelverix.model;

import java.io.Serializable;

public class OtherConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String newInstace;
    private String sortType;

    public String getNewInstace() {
        return newInstace;
    }

    public String getSortType() {
        return sortType;
    }
}
