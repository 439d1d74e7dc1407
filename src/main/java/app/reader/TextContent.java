/*
 * Wraps one image path from a chapter as a Showable with content type 2.
 */
package app.reader;

/**
 * 章节的图片
 */
public class TextContent extends  Showable {

    public TextContent(String content)
    {
        this.content = content;
    }

    @Override
    public int getContentType() {
        return 2;
    }
}
