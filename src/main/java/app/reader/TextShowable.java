/*
 * A text element whose constructor stores the given string as content, reporting content type 1
 * and carrying a separate settable index.
 */
package app.reader;

public class TextShowable extends Showable {
    private int index = 0;


    public TextShowable(String str) {
        this.content = str;


    }

    @Override
    public int getContentType() {
        return 1;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
