/*
 * Serializable holder of a single url string, null when never assigned.
 */
package app.data;

import java.io.Serializable;

public class UrlBean implements Serializable {

    private static final long serialVersionUID = 1L;


    private String url;

    public String getUrl() {
        return url;
    }
}
