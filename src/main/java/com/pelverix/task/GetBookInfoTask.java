/*
 * Loads reward info for one book for the stored user, passing along whether that user currently
 * has VIP free time. It returns null, with no request made, when no user info is stored or the
 * stored user ID is empty.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.RewardInfo;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.util.AppPreferences;

import app.api.UserService;
import commonutil.StringUtil;

/**
 * 查询书籍信息的任务
 * 
 * @FileName: com.pelverix.task.GetBookInfoTask.java
 * @Package com.pelverix.task
 */
public class GetBookInfoTask extends BaseRoboAsyncTask
{

    @Inject
    UserService shelfApi;

    private String    bookId;

    private String    userId;

    @Override
    protected Object run() throws Exception
    {
        return this.loadBookInfo();
    }

    public GetBookInfoTask(Context context, String bookId)
    {
        super(context);
        this.bookId = bookId;
    }

    protected RewardInfo loadBookInfo() throws Exception
    {
        UserInfo ui = AppPreferences.getUserInfo();
        if (ui == null) return null;
        userId = ui.getUserID();
        if(StringUtil.isEmpty(userId)){
            return null;
        }
        VipInfo vi = AppPreferences.getVipInfo();
        // VIP counts only when stored VIP info exists and its free time is above zero; missing
        // info means false.
        boolean isVip = (vi != null && vi.getVipFreeTime() > 0);
        RewardInfo rewardInfo = shelfApi.repairSign(userId, bookId, isVip);
        return rewardInfo;
    }

}
