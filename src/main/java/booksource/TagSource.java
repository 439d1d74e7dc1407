package booksource;

/**
 * The tag finder's list source: the chosen tag ids, comma separated.
 */
public class TagSource extends DownloadGroupState {

    private static final long serialVersionUID = 1L;

    public TagSource(String tagIds) {
        setId(tagIds);
    }
}
