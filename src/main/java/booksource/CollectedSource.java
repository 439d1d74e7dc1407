package booksource;

/**
 * The list source of NewBookListActivity, by the type in its intent.
 */
public class CollectedSource {

    private final int type;

    private CollectedSource(int type) {
        this.type = type;
    }

    public static CollectedSource fromType(int type) {
        return new CollectedSource(type);
    }

    public int getType() {
        return type;
    }
}
