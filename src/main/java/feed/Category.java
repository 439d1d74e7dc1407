package feed;

import java.io.Serializable;

/**
 * 信息流频道: a channel of the short-essay feed, its category ids (comma separated) and name.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
