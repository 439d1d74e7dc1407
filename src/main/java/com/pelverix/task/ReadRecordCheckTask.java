/*
 * Runs with high login checking. It asks the server to delete the account's progress for one book
 * and removes the local read record when the book is missing from the local book table. The result
 * is the server's answer.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;

import app.api.UserService;
import commonutil.StringUtil;

public class ReadRecordCheckTask extends AccountAuthenticatedTask {

    @Override
    protected Object run(Account account) throws Exception {
        return this.checkBookPermission(account);
    }

    @Inject
    UserService userService;
    @Inject
    BookDao bookDao;
    @Inject
    ReadRecordDao readRecordDao;

    private String bookId;

    public ReadRecordCheckTask(Context context, String bookid) {
        super(context);
        this.bookId = bookid;
    }

    protected Boolean checkBookPermission(Account account) throws Exception {
        String userId = account.name;
        // An empty account name or book id returns false before any server or database call.
        if (StringUtil.isEmpty(userId)) return false;
        if (StringUtil.isEmpty(bookId)) return false;
        boolean flag = userService.deleteBookProgress(userId, bookId);
        // The local record is deleted whenever the book is missing locally, whatever the server
        // answered.
        Book book = bookDao.getBook(bookId);
        if (book == null) {
            readRecordDao.deleteReadRecord(bookId);
        }
        return Boolean.valueOf(flag);
    }
    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }

}
