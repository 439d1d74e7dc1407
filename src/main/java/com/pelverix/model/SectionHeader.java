/*
 * A title with an optional description; the one-argument constructor leaves desc null, so callers
 * must handle a missing description.
 */
package com.pelverix.model;

import java.io.Serializable;

public class SectionHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are set only in constructors, so a header never changes after creation.
     */
    private String desc;
    private String title;

    public SectionHeader(String title) {
        this.title = title;
    }

    public SectionHeader(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getTitle() {
        return title;
    }
}
