package loader;

/**
 * The tabs of the seek posts (求书): newest first or hottest first.
 */
public enum BookClubLocalLoaderFactory {
    New(1), Hot(2);

    private final int type;

    BookClubLocalLoaderFactory(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static BookClubDataLoader create(int type) {
        return new BookClubDataLoader(type);
    }
}
