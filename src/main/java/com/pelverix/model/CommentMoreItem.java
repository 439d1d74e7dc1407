package com.pelverix.model;

import java.io.Serializable;

public class CommentMoreItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int requestCode;

    /**
     * The "more" row under a list; requestCode tells the list it belongs to.
     */
    public CommentMoreItem(int requestCode) {
        this.requestCode = requestCode;
    }

}
