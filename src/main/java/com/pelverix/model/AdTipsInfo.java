/*
 * Serializable ad tip settings: a source type, whether an ad should be shown, and the tip text.
 */
package com.pelverix.model;

import java.io.Serializable;

public class AdTipsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int fromType;
    /**
     * False until it is set, so by default no ad is asked for.
     */
    private boolean needShowAdv;
    private String tips;

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    public boolean isNeedShowAdv() {
        return needShowAdv;
    }

    public void setNeedShowAdv(boolean needShowAdv) {
        this.needShowAdv = needShowAdv;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }
}
