/*
 * A serializable config with a title, a description, an image and a JumpTarget land, readable
 * through getters only, so the fields come only from deserialization.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ApprenticeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String desc;
    private String img;
    private JumpTarget land;
    private String title;

    /**
     * The config used while none is stored: every field empty.
     */
    public static ApprenticeConfig getDefaultApprenticeConfigInfo() {
        // Builds a new instance on each call, so callers never share or alter one common default
        // object.
        return new ApprenticeConfig();
    }

    public String getDesc() {
        return desc;
    }

    public String getImg() {
        return img;
    }

    public JumpTarget getLand() {
        return land;
    }

    public String getTitle() {
        return title;
    }
}
