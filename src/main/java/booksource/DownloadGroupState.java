package booksource;

import java.io.Serializable;

/**
 * A tag of a book; a list whose source is of this type is the tag finder (找书神器).
 */
public class DownloadGroupState implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
