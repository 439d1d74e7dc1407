package format;

import app.stats.BookItem;

/**
 * 书籍格式: the format id of the server ("1" to "7", or "01" to "07") as a format name.
 */
public class BookFormat {

    public static String convertFormat(String formatId) {
        return BookItem.convertFormat(formatId);
    }
}
