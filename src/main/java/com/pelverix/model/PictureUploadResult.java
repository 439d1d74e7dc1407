/*
 * Holds an untyped image list; getImages returns it as stored, null if never filled.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class PictureUploadResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> images;

    public List<Object> getImages() {
        return images;
    }
}
