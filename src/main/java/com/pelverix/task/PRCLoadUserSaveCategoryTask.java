/*
 * Fetches the category names the signed-in user has saved, passing the account name as the user id
 * to UserService. The authenticated-task base supplies the account to run, which delegates to
 * loadUserSaveCategories.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import commonutil.StringUtil;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;

import java.util.List;

/**
 * 已收藏分类加载任务
 */
public class PRCLoadUserSaveCategoryTask extends AccountAuthenticatedTask {

    @Inject
    UserService userService;

    public PRCLoadUserSaveCategoryTask(Context context) {
        super(context);
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }

    protected List<String> loadUserSaveCategories(Account account) throws Exception{
        String userId=account.name;
        // An empty account name fails the task with an exception instead of querying the service
        // with a blank id.
        if(StringUtil.isEmpty(userId)){
            throw  new Exception("userId is null");
        }
        return userService.getUserCategories(userId);
    }

    @Override
    protected Object run(Account account) throws Exception {
        return loadUserSaveCategories(account);
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
