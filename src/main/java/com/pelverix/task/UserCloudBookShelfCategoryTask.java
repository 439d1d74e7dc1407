/*
 * Fetches the cloud bookshelf categories for an authenticated account at the HIGH login check
 * level.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;

import ads.UploadList;
import app.api.UserService;

public class UserCloudBookShelfCategoryTask extends AccountAuthenticatedTask {

    @Inject
    UserService shelfService;

    @Override
    protected Object run(Account data) throws Exception {
        return this.loadBookShelfCategory(data);
    }

    public UserCloudBookShelfCategoryTask(Context context) {
        super(context);
    }

    /**
     * The account is not passed on: getCategory takes no arguments, and its UploadList is the task
     * result.
     */
    protected UploadList loadBookShelfCategory(Account account) throws Exception {
        return shelfService.getCategory();
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }
}
