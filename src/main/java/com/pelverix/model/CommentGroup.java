package com.pelverix.model;

import java.io.Serializable;

public class CommentGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String date;

    public String getDate() {
        return date;
    }
}
