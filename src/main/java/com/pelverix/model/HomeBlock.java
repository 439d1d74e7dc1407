/*
 * Serializable block holding a title and a LandConfig, which is exposed as getLandModel.
 */
package com.pelverix.model;

import java.io.Serializable;

public class HomeBlock implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 区块标题
     */
    private String title;
    private LandConfig land;

    public String getTitle() {
        return title;
    }

    public LandConfig getLandModel() {
        return land;
    }
}
