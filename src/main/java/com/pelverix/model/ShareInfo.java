/*
 * Share payload: title, description, intro, icon and url are public fields, while panelTitle and
 * platforms are private and read-only. intro has no getter, so it is reached only as a field.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ShareInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String description;
    public String icon;
    private String panelTitle;
    private String platforms;
    public String title;
    public String url;
    public String intro;

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getPanelTitle() {
        return panelTitle;
    }

    public String getPlatforms() {
        return platforms;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
