/*
 * Serializable author found by search, with icon, name and intro that are readable through
 * getters, with no setters in this class.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 搜索作者
 */
public class AuthorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String icon;
    private String author;
    private String intro;

    public String getIcon() {
        return icon;
    }

    public String getAuthor() {
        return author;
    }

    public String getIntro() {
        return intro;
    }
}
