/*
 * Imports a local book file into the bookshelf database and returns the stored Book. A file
 * already recorded as imported returns its saved record. Otherwise, .mobi files are parsed by
 * MobiImportTask and other files are built by BookImportHelper, and the result is saved with its
 * book URL cleared.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import app.book.MobiImportTask;
import commonutil.FileUtil2;
import commonutil.StringUtil;

import java.io.File;
import java.util.Map;

/**
 * 导入指定书籍文件为书架上的书籍、
 * 
 * @FileName: com.pelverix.task.ImportBookTask.java
 * @Package com.pelverix.task
 */
public class ImportBookTask extends BaseRoboAsyncTask
{

    @Inject
    BookDao bookDao;

    File    bookFile = null;

    @Override
    protected Object run() throws Exception
    {
        return this.importBook();
    }

    public ImportBookTask(Context context, File bookFile)
    {
        super(context);
        this.bookFile = bookFile;
    }

    protected Book importBook() throws Exception
    {
        Book book = null;
        // A missing file returns null instead of throwing.
        if (!bookFile.exists()) return null;
        // The path is lowercased first, so the checked folder name is rejected in any letter case.
        if (bookFile.getAbsolutePath().toLowerCase().contains("aireader")) throw new Exception("禁止打开AIReader目录内的书籍！");
        Map<String, String> bfm = bookDao.queryForImported();
        if (BookImportHelper.isAlreadyImported(bookFile, bfm))// 如果是已经导入的书籍，直接返回书籍信息，不再导入新书籍
        {
            String bookId = BookImportHelper.buildBookKey(bookFile);
            book = bookDao.getBook(bookId);
            // If the file is recorded as imported but no book is stored under its key, the import
            // runs again.
            if (book != null) return book;
        }
        FileUtil2.mkDir(PathUtil.getBookDefaultDir());
        Book importedBook = null;
        // The extension check ignores case and surrounding spaces. A parse failure is only logged,
        // which leaves importedBook null so the method returns null.
        if (StringUtil.toLowerCase(bookFile.getAbsolutePath()).trim().endsWith(".mobi"))
        {
            try
            {
                importedBook = new MobiImportTask(getContext(), bookFile.getAbsolutePath()).parseMobi();
                importedBook.setEbookCoverURL(bookFile.getAbsolutePath());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            importedBook = BookImportHelper.createBookFromFile(bookFile);
            BookImportHelper.applyFileInfo(importedBook.getTmpImportFilePath(), bookFile.getName(), importedBook);
        }
        if (importedBook == null) return null;
        importedBook.setBookURL(null);
        // The book is saved only after a successful build, so a failed parse never writes a
        // record.
        bookDao.saveBook(importedBook);
        book = importedBook;
        return book;
    }

}
