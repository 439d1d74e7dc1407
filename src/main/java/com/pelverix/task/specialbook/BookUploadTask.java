/*
 * Uploads a local book file with its title, author and introduction under the signed-in account's
 * name, returning the service's success flag. It asks for the HIGH login check level, unlike the
 * NORMAL level used by the purchase and shelf tasks.
 */
package com.pelverix.task.specialbook;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;

import app.api.BookPacketService;

import java.io.File;

public class BookUploadTask extends AccountAuthenticatedTask{

    private String bookTitle;

    private String bookAuthor;

    private String bookIntro;

    private File bookFile;

    @Inject
    BookPacketService bookService;

    /**
     * All four book fields are set only by the constructor; account.name supplies the uploader.
     */
    protected Boolean uploadBook(Account account) throws Exception {
        return bookService.uploadBook(bookTitle, bookAuthor, bookIntro, account.name,bookFile);
    }

    @Override
    public AccountAuthenticatedTask.LoginCheckLevel getCheckLoginLevel() {
        return AccountAuthenticatedTask.LoginCheckLevel.HIGH;
    }

    public BookUploadTask(Context context, String bookTitle, String bookAuthor, String bookIntro, File bookFile)
    {
        super(context);
        this.bookTitle=bookTitle;
        this.bookAuthor=bookAuthor;
        this.bookIntro=bookIntro;
        this.bookFile=bookFile;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return uploadBook(account);
    }
}
