/*
 * Holds an untyped image list, returned by reference and null if never filled.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class SearchResultItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> imgs;

    public List<Object> getImgs() {
        return imgs;
    }
}
