package loader;

/**
 * What a book club tab loads: the order (sortType) that BookClubService asks the server for.
 * Made by BookClubLocalLoaderFactory for the seek posts and BookClubRemoteLoaderFactory for a
 * book's comments.
 */
public class BookClubDataLoader {

    private final int type;

    public BookClubDataLoader(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
