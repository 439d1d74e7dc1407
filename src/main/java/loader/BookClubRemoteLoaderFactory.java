package loader;

/**
 * The tabs of a book's comments: the hot ones or all of them.
 */
public enum BookClubRemoteLoaderFactory {
    Hot(3), All(4);

    private final int type;

    BookClubRemoteLoaderFactory(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static BookClubDataLoader create(int type) {
        return new BookClubDataLoader(type);
    }
}
