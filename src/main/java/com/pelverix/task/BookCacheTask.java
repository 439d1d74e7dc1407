/*
 * Checks that a book's local source file exists, creates its book directory, and for TXT books
 * calls BookDownloadTask.createTxtFile. EPUB, EBK2 and UMD need no step here, and any other type
 * raises a RuntimeException. download() returns true whenever prepareBook finishes without
 * throwing.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;
import commonutil.FileUtil2;

import java.io.File;

public class BookCacheTask extends BaseRoboAsyncTask {
    Book book;

    @Override
    public Object run() throws Exception {
        return download();
    }

    public BookCacheTask(Context context, Book book) {
        super(context);
        this.book = book;
    }

    public Boolean download() throws Exception {
        prepareBook(book);
        return true;
    }


    /**
     * Returns the book directory path, which download() ignores. A missing source file throws
     * before the directory is created.
     */
    private String prepareBook(Book sourceBook) throws Exception {
        String sourceFilePath = PathUtil.getBookFilePath(sourceBook);
        if(!new File(sourceFilePath).exists()) {
            throw new Exception("源文件:" + sourceFilePath + "不存在!");
        }
        String dirPath=PathUtil.getBookDir(sourceBook);
        FileUtil2.mkDir(dirPath);
        if (sourceBook.getBookType() == Book.BookType.EPUB) {
        } else if (sourceBook.getBookType() == Book.BookType.TXT) {
            BookDownloadTask.createTxtFile(sourceFilePath, sourceBook);
        } else if (sourceBook.getBookType()== Book.BookType.EBK2||sourceBook.getBookType()== Book.BookType.UMD) {
        }else {
            throw new RuntimeException("未受支持的书籍格式-3,bookType=" + sourceBook.getBookType());
        }
        return dirPath;
    }

    /**
     * Returns 0 in place of the base task's retry count.
     */
    @Override
    protected int getRetryCount() {
        return 0;
    }
}
