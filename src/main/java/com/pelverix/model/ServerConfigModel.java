/*
 * Holds one isShowSearch flag with a setter and no getter; it defaults to false.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ServerConfigModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isShowSearch;

    public void setIsShowSearch(boolean isShowSearch) {
        this.isShowSearch = isShowSearch;
    }
}
