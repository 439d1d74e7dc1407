package com.pelverix.model;

import java.io.Serializable;

public class AppConfigInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ad_info;
    private String saveTime;

    public String getAd_info() {
        return ad_info;
    }

    public String getSaveTime() {
        return saveTime;
    }
}
