/*
 * Serializable container the parser fills with a UMD book's metadata, cover bytes, full text and
 * chapter layout. Most fields are written through setters, and only title, author, cover image,
 * text and the TextBody of chapters are exposed through getters.
 */
package app.umd;

import java.io.Serializable;

public class UmdBook implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Chapter count as declared in the file; the parser builds the chapter list from the offset
     * record instead.
     */
    private int chapterCount;
    private int fileId;
    /**
     * Raw cover bytes from the 0x82 record, or null when the file has none.
     */
    private byte[] coverImage;
    private String title;
    private String author;
    private String year;
    private String publisher;
    private String category;
    private String description;
    private String language;

    private String illustrator;//插图

    /**
     * Half of the value stored in the file's block-size record.
     */
    private int blockSize;
    /**
     * Shared body bounds plus the ordered chapters, with the preamble first when one was inserted.
     */
    private TextBody textInfo;
    /**
     * Whole decoded text; chapter offsets and lengths index into it in chars.
     */
    private String text;
    private int wordCount;

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    // -- getter/setter --
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setIllustrator(String illustrator) {
        this.illustrator = illustrator;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public TextBody getTextInfo() {
        return textInfo;
    }

    public void setTextInfo(TextBody textInfo) {
        this.textInfo = textInfo;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte[] getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(byte[] coverImage) {
        this.coverImage = coverImage;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }
}
