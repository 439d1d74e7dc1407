/*
 * Serializable carousel entry: image URL, a JumpTarget, a title and a local image resource id, all
 * read through getters.
 */
package com.pelverix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CarouselItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gson fills img from the JSON key "img" or, failing that, from "icon".
     */
    @SerializedName(value = "img", alternate = {"icon"})
    private String img;

    private JumpTarget land;

    private String title;

    private int locImgId;

    public String getImg() {
        return img;
    }

    public JumpTarget getLand() {
        return land;
    }

    public String getTitle() {
        return title;
    }

    public int getLocImgId() {
        return locImgId;
    }
}
