/*
 * Loads the series list of one group for the signed-in account, handling it in one of two ways
 * depending on the list mode. For create and favourited modes a failed request throws straight
 * away, and favourited results are recorded in HandedBookTask's shared set. For any other mode an
 * error is held back and rethrown only when no series came back.
 */
package com.pelverix.task.specialbook;

import commonutil.StringUtil;

import loadmode.ListLoadMode;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.SeriesInfo;

import app.api.BookPacketService;

import java.util.List;

public class BookShelfLoadTask extends AccountAuthenticatedTask {

    @Inject
    BookPacketService bookService;

    public BookShelfLoadTask(Context context, int groupId, ListLoadMode shelfType) {
        super(context);
        this.groupId = groupId;
        this.shelfType = shelfType;
    }

    private final int groupId;

    private final ListLoadMode shelfType;

    public List<SeriesInfo> loadShelfBooks(Account account) throws Exception {
        List<SeriesInfo> shelfList = null;
        // accountName is filled from the first account passed in and then kept for later runs of
        // this instance.
        if(StringUtil.isEmpty(accountName))
        {
            accountName=account.name;
        }
        if (shelfType == ListLoadMode.create || shelfType == ListLoadMode.favourited) {
            shelfList = bookService.loadSeriesList(groupId, shelfType.name(), accountName);
            if (shelfList != null && shelfList.size() > 0) {
                if (shelfType == ListLoadMode.favourited) {
                    // After this loop, HandedBookTask.isHanded returns true for each favourited
                    // series ID.
                    for (SeriesInfo si : shelfList) {
                        HandedBookTask.markHanded(si.getSeriesID());
                    }
                }
            }
            return shelfList;
        }

        // 请求失败且没有数据时才抛出异常
        List<SeriesInfo> r=null;
        Exception ex=null;
        try {
            r = bookService.loadSeriesList(groupId, shelfType.name(), accountName);
        }catch (Exception e){
            ex=e;
        }
        // A non-empty result wins even if an exception was caught; with an empty or null result
        // and no exception, that result is returned as is.
        if (r != null && r.size()>0) {
            return r;
        }
        if(r == null || r.size()==0){
            if(ex!=null) throw ex;
        }
        return r;
    }

    private String accountName;

    @Override
    public AccountAuthenticatedTask.LoginCheckLevel getCheckLoginLevel() {
        return AccountAuthenticatedTask.LoginCheckLevel.NORMAL;
    }

    @Override
    protected boolean isOpened() {
        if (shelfType == ListLoadMode.create || shelfType == ListLoadMode.favourited) {
            return false;
        }
        return false;
    }

    @Override
    public Object run(Account account) throws Exception {
        return loadShelfBooks(account);
    }


    public int getGroupId() {
        return groupId;
    }
}
