/*
 * Read-only bulletin entry with an id, title, url and JumpTarget land; none of the four fields has
 * a setter, so they can be filled only by deserialization.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BulletinItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private JumpTarget land;
    private String title;
    private String url;

    public String getId() {
        return id;
    }

    public JumpTarget getLand() {
        return land;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
