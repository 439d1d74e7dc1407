/*
 * Fetches the user-love book summaries for an account, passing the account name as the user key.
 * The account-aware base class supplies the account to run at the NORMAL login check level, and
 * the task answers false to isOpened.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.BookApi;
import app.bookmodel.BookSummary;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;

import java.util.List;

public class BookListByUserLoveTask extends AccountAuthenticatedTask
{
    @Inject
    BookApi bookService;

    public BookListByUserLoveTask(Context context)
    {
        super(context);
    }

    @Override protected boolean isOpened()
    {
        return false;
    }

    public List<BookSummary> loadUserLoveBooks(Account account) throws Exception
    {
        return bookService.getUserLoveBooks(account.name);
    }

    @Override public LoginCheckLevel getCheckLoginLevel()
    {
        return LoginCheckLevel.NORMAL;
    }

    @Override public Object run(Account account) throws Exception
    {
        return loadUserLoveBooks(account);
    }
}
