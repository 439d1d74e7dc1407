/*
 * Loads book metadata from the JSON .info file kept beside a book file. getFromSDCard finds that
 * file through FileNameUtil, parses it with Gson into a temporary BookFileInfo, and copies the
 * fields onto this object.
 */
package com.pelverix.model;

import com.pelverix.util.old.FileNameUtil;

import commonutil.FileUtil2;
import commonutil.JsonUtil;

import java.io.Serializable;

/**
 * Read-only: the fields lack setters; getFromSDCard fills them from the book's .info file.
 */
public class BookFileInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * md5值
     */
    private String MD5HasCode;

    /**
     * 书籍名称
     */
    private String bookTitle;

    private String bookID;

    private String bookAuthor;

    private int bookAverageRating;

    private String bookCoverURL;

    public String getMD5HasCode() {
        return MD5HasCode;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public String getBookID() {
        return bookID;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public int getBookAverageRating() {
        return bookAverageRating;
    }

    public String getBookCoverURL() {
        return bookCoverURL;
    }

    /**
     * 从书籍旁的 .info 文件(下载时写入的书籍json)读取信息,文件不存在时各字段保持为空
     */
    public void getFromSDCard(String bookPath) {
        // Returning early leaves every field as it was, which includes values from an earlier
        // successful load.
        String infoPath = FileNameUtil.getInfoPath(bookPath);
        if (infoPath == null || !FileUtil2.fileExist(infoPath)) {
            return;
        }
        try {
            // The JSON is parsed into a separate instance, so a parse exception leaves this object
            // unchanged instead of half-filled.
            BookFileInfo info = JsonUtil.getGson().fromJson(FileUtil2.getFileForText(infoPath), BookFileInfo.class);
            if (info != null) {
                // MD5HasCode is not copied, so it keeps whatever value this object already had.
                this.bookID = info.bookID;
                this.bookTitle = info.bookTitle;
                this.bookAuthor = info.bookAuthor;
                this.bookAverageRating = info.bookAverageRating;
                this.bookCoverURL = info.bookCoverURL;
            }
        } catch (Exception e) {
            // Read and JSON errors are only logged, and the caller gets no signal that loading
            // failed.
            e.printStackTrace();
        }
    }
}
