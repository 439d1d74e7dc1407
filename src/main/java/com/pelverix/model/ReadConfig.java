package com.pelverix.model;

import java.io.Serializable;

public class ReadConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemText;
    private int openType;
    private String pageUrl;

    public String getItemText() {
        return itemText;
    }

    public int getOpenType() {
        return openType;
    }

    public String getPageUrl() {
        return pageUrl;
    }
}
