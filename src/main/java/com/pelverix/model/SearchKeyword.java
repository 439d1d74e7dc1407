package com.pelverix.model;

import java.io.Serializable;

public class SearchKeyword implements Serializable {

    private static final long serialVersionUID = 1L;

    private String str;

    public SearchKeyword(String str) {
        this.str = str;
    }

    public String getStr() {
        return str;
    }
}
