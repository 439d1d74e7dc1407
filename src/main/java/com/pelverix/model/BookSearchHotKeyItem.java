/*
 * Describes one search hot word: its text, image, the JumpTarget it leads to and an upload-params
 * string.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BookSearchHotKeyItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;
    private String img;
    private JumpTarget landModel;
    private String uploadParams;
    private String words;

    public int getIndex() {
        return index;
    }

    /**
     * Only index has a setter, so it is the one field callers can change after parsing.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public String getImg() {
        return img;
    }

    public JumpTarget getLandModel() {
        return landModel;
    }

    public String getUploadParams() {
        return uploadParams;
    }

    public String getWords() {
        return words;
    }
}
