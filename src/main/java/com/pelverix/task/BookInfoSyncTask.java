/*
 * Claims a book through BookApi.receiveFreeBook and, when the claim status is 200 or 1001, fetches
 * that book's details, tags it with a title map for the given channel and saves it through
 * BookDao. The claim's BeanResultData is the task result, while the fetched Book is kept for
 * getBook. The account passed to run is not read.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.BeanResultData;
import com.pelverix.model.Book;
import com.pelverix.model.ClaimResult;

import java.util.List;

import javax.inject.Inject;

import app.api.BookApi;
import app.stats.TimedCode;

public class BookInfoSyncTask extends AccountAuthenticatedTask {

    @Inject
    BookApi bookService;

    @Inject
    BookDao bookDao;

    private Book book;

    private String bookId;

    private final String channel;

    public BookInfoSyncTask(Context context, String bookId,String channel) {
        super(context);
        this.bookId = bookId;
        this.channel=channel;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return loadBook(account);
    }

    protected BeanResultData loadBook(Account account) throws Exception {

        ClaimResult result = bookService.receiveFreeBook(bookId);
        if (result == null) {
            return null;
        }
        BeanResultData resultData = result.getData();
        if (resultData == null) {
            return null;
        }
        int status = resultData.getStatus();
        // Any other status, for example 404, returns the claim data at once, so nothing is fetched
        // or saved and getBook stays null.
        if (status != 200&& status!=1001) {
            return resultData;
        }
        // A failed fetch or save is only printed and the claim data is still returned, so getBook
        // can be null even after a 200 claim.
        try {
            List<Book> list = bookService.getBooksByIds(bookId);
            book = list.get(0);
            book.setBookSF(TimedCode.createTitleMap("088",this.channel));
            bookDao.saveBook(this.book);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultData;
    }

    public Book getBook() {
        return book;
    }

}
