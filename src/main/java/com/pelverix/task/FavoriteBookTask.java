/*
 * Adds or removes a book on the server and then mirrors the change locally: type 1 updates the
 * synced favourite ID set and logs an analytics event, type 2 updates the handed-book marks. It
 * runs with an authenticated account at the HIGH login-check level.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.task.specialbook.HandedBookTask;
import com.pelverix.util.AnalyticsHelper;

import app.api.BookApi;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加或删除书籍到收藏操作!<br>
 */
public class FavoriteBookTask extends AccountAuthenticatedTask {
    private String bookId;
    /**
     * Only 1 and 2 have local follow-up; other values only reach the server.
     */
    private int type; // 1: 收藏
    private int action; // 1.添加，2.删除

    @Inject
    BookApi service;


    public FavoriteBookTask(Context context, String bookId, int type, int action) {
        super(context);
        this.bookId = bookId;
        this.type = type;
        this.action = action;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return doLoad(account);
    }

    protected Boolean doLoad(Account account) throws Exception {
        boolean result = false;
        // A server exception propagates, so no local state changes in that case.
        result = service.addOrRemoveFavourite(this.bookId, this.type, this.action);

        if (type == 1) {
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("uid", account.name);
            dataMap.put("iid", this.bookId);

            // Local favourite state and analytics follow only a true server result; action 1 adds,
            // any other action removes.
            if (result) {
                if (action == 1) {
                    AnalyticsHelper.recordEventWithParams(getContext(), "MAddFav", dataMap);
                    SyncBookIdsTask.addBookId(bookId);
                } else {
                    AnalyticsHelper.recordEventWithParams(getContext(), "MRmFav", dataMap);
                    SyncBookIdsTask.removeBookId(bookId);
                }
            }
        } else if (type == 2) {
            // Handed marks change whatever the server returned; as type is 2 here, any action
            // other than 1 unmarks.
            if (action == 1) {
                HandedBookTask.markHanded(this.bookId);
            } else if (this.type == 2) {
                HandedBookTask.unmarkHanded(this.bookId);
            }
        }

        return result;
    }

    @Override
    public AccountAuthenticatedTask.LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }

    public String getBookId() {
        return bookId;
    }

    public int getAction() {
        return action;
    }
}
