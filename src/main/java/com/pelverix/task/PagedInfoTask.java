/*
 * Account-authenticated task with the NORMAL login check. It fetches one page of balance records
 * at a fixed size of 20. On success the page is routed to hooks with empty bodies for subclasses
 * to override: onEmpty for no result, onItems for the records, and onComplete when the server
 * marks the last page.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.InfoPage;
import com.pelverix.model.SignedAmountRecord;
import com.pelverix.util.ValueUtil;

import app.api.UserService;

import java.util.ArrayList;
import java.util.List;

public class PagedInfoTask extends AccountAuthenticatedTask {

    @Override
    protected Object run(Account account) throws Exception {
        return fetchPage(account);
    }

    @Inject
    UserService remoteApi;

    private int pageIndex;

    public PagedInfoTask(Context context, int pageIndex){
        super(context);
        this.pageIndex=pageIndex;
    }

    protected InfoPage fetchPage(Account account) throws Exception {
        // The page size is fixed at 20. The account argument is not part of the request.
        return remoteApi.getBalancePost(pageIndex,20);
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }

    @Override
    protected void onSuccess(Object page) throws Exception {
        handlePage((InfoPage) page);
    }

    protected void handlePage(InfoPage page) throws Exception {

        // The base success handling runs first with the raw page, before any hook.
        super.onSuccess(page);

        if(page==null)
        {
            onEmpty();
            return;
        }

        ArrayList<SignedAmountRecord> infos=page.infos;
        // An empty list counts as empty only for pageIndex 1. Other pages pass it, even if null, to
        // onItems.
        if(!ValueUtil.isCollectionNotEmpty(infos)&&pageIndex==1)
        {
            onEmpty();
            return;
        }

        onItems(infos);

        // onComplete follows onItems in the same call. It is not reached when the page is null or
        // the first page is empty.
        if(page.isEnd){
            onComplete();
        }

    }

    protected void onEmpty()
    {

    }

    protected void onItems(List<SignedAmountRecord> items)
    {

    }

    protected void onComplete()
    {

    }

}
