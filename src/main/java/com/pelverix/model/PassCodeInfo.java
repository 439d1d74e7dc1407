/*
 * Read-only holder of a title, confirm title, intro text, image URL and a JumpTarget. No shown
 * code assigns these fields, so each stays null unless deserialization or reflection fills it.
 */
package com.pelverix.model;

import java.io.Serializable;

public class PassCodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String confirmTitle;
    private String imgUrl;
    private String intro;
    private JumpTarget land;
    private String title;

    public String getConfirmTitle() {
        return confirmTitle;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getIntro() {
        return intro;
    }

    public JumpTarget getLand() {
        return land;
    }

    public String getTitle() {
        return title;
    }
}
