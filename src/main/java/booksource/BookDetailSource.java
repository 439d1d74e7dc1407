package booksource;

/**
 * The list source of NewBookListActivity, by the type in its intent.
 */
public class BookDetailSource {

    private final int type;

    private BookDetailSource(int type) {
        this.type = type;
    }

    public static BookDetailSource fromType(int type) {
        return new BookDetailSource(type);
    }

    public int getType() {
        return type;
    }
}
