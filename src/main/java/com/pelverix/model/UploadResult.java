package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class UploadResult implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<Object> images;

    public List<Object> getImages() {
        return images;
    }
}
