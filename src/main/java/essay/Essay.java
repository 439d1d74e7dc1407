/*
 * Holds one entry of the short-essay feed for serialization. Id, title, source, detail url, images
 * and read count have only getters. The read flag is the one field with a setter, so it is the
 * only value that can change on a built object.
 */
package essay;

import java.util.List;
import java.io.Serializable;

public class Essay implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasRead;
    private String detailUrl;
    private String id;
    /**
     * Typed as List<Object>, so the element type is not fixed here and callers must cast each
     * image.
     */
    private List<Object> images;
    private int readCounts;
    private String source;
    private String title;

    public boolean getHasRead() {
        return hasRead;
    }

    public void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getId() {
        return id;
    }

    public List<Object> getImages() {
        return images;
    }

    public int getReadCounts() {
        return readCounts;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }
}
