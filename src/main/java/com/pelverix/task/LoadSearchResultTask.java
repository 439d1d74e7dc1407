/*
 * Requests one page of search results for a keyword through BookApi.getUploadBooks. It runs as an
 * account-authenticated task at the HIGH login check level. The account passed to run is not used
 * in the request. getPageNo returns the page this task asked for.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.ResultData;

import app.api.BookApi;

/**
 * 加载搜索结果
 * 
 */
public class LoadSearchResultTask extends AccountAuthenticatedTask
{
    @Inject
    BookApi dataService;

    @Override
    protected Object run(Account account) throws Exception
    {
        return this.loadSearchResult(account);
    }

    /**
     * The default of 1 is always overwritten by the constructor.
     */
    int pageNo = 1;

    private String keyword;

    public LoadSearchResultTask(Context context, int pageNo, String keyword)
    {
        super(context);
        this.pageNo = pageNo;
        this.keyword = keyword;
    }

    protected ResultData loadSearchResult(Account account) throws Exception
    {
        return dataService.getUploadBooks(keyword, pageNo);
    }

    public int getPageNo()
    {
        return pageNo;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }
}
