/*
 * Loads uploaded books for a keyword and page index through the book API, but only after the
 * account task base supplies an account with a non-empty name. The account name is checked but not
 * sent with the request. The index is exposed so the caller can match a result to the page it
 * asked for.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.BookApi;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.ResultData;

import commonutil.StringUtil;

public class ChapterLoadTask extends AccountAuthenticatedTask {

    @Inject
    BookApi apiService;

    private String keyword;
    private int index;


    public ChapterLoadTask(Context c, String keyword, int index) {
        super(c);
        this.keyword = keyword;
        this.index = index;
    }


    protected ResultData fetchChapters(Account account) throws Exception {
        String userId = account.name;
        if (StringUtil.isEmpty(userId)) {
            throw new Exception("userID is null");
        }
        return apiService.getUploadBooks(keyword, index);
    }

    @Override
    protected Object run(Account account) throws Exception {
        return fetchChapters(account);
    }

    public int getIndex() {
        return index;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }
}
