package com.pelverix.model;

import java.io.Serializable;

public class HotWordsResult implements Serializable {

    private static final long serialVersionUID = 1L;


    private String searchHotWords;

    public String getSearchHotWords() {
        return searchHotWords;
    }
}
