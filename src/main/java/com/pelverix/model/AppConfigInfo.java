/*
 * Holds the app config's ad section and the time it was saved. saveTime has a setter, but ad_info
 * is filled only by deserialization, so getAd_info can return null. Check it before calling
 * getAdcode.
 */
package com.pelverix.model;

import java.io.Serializable;

public class AppConfigInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private AdInfo ad_info;
    private String saveTime;

    public AdInfo getAd_info() {
        return ad_info;
    }

    public String getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }

    public static class AdInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * An int with no setter; it reads 0 when the server sent none.
         */
        private int adcode;

        public int getAdcode() {
            return adcode;
        }
    }
}
