/*
 * Logs the user out by removing the logged-in account through AccountManager and then clearing
 * local state. Stored user info is cleared in a finally block, so it is cleared even if finding or
 * removing the account throws. Cached book ids, recently read records and the IM session are
 * cleared afterwards. The result is the account removal result, false when there is no account or
 * when it throws.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.UserDao;
import com.pelverix.im.IMHelper;
import com.pelverix.model.RecentBook;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

import java.util.List;

import commonutil.StringUtil;

/**
 * 用户注销任务
 * 这里处理退出逻辑
 */
public class UserLogoutTask extends BaseRoboAsyncTask<Boolean> {

    private static final String TAG=UserLogoutTask.class.getSimpleName();

    /**
     * 用户阅读阅读记录
     */
    @Inject
    ReadRecordDao readRecordDao;

    /**
     * 用户操作数据表
     */
    @Inject
    UserDao userDao;

    private String userId;


    public UserLogoutTask(Context context) {
        super(context);
        // Stays "unknow" unless an account is found, and then becomes the lower-cased account
        // name.
        userId="unknow";
    }

    @Override
    protected Boolean run() throws Exception {
        boolean res=false;
        // The inner catch swallows account errors, so the clearing steps below still run.
        try{
            try{
                SupperApplication application=SupperApplication.getInstance();
                AccountManager am=AccountManager.get(application);
                Account account=this.getLoginedAccount(am);
                if(account!=null){
                    this.userId= StringUtil.toLowerCase(account.name);
                    res=this.removeOldAccount(am,account,userDao);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }finally {
            AppPreferences.setUserInfo2((UserInfo) null,"UserLogoutTask");
        }
        // These calls sit outside both try blocks. clearUserReadRecord catches its own errors, but
        // a throw from the other two ends run with that exception.
        SyncBookIdsTask.clearBookIds();
        this.clearUserReadRecord();
        IMHelper.getInstance().logout2();
        return res;
    }

    private void clearUserReadRecord(){
        try{
            // Only records returned as recently read are deleted. A null or empty list returns
            // without a delete call.
            List<RecentBook> rbList=readRecordDao.getLastReadingRecord();
            if(rbList==null||rbList.size()==0){
                return;
            }
            int cnt=rbList.size();
            String[] bookIds=new String[cnt];
            for(int i=0;i<rbList.size();i++){
                bookIds[i]=rbList.get(i).getBookId();
            }
            // All ids go to one logical delete call.
            readRecordDao.deleteReadRecordLogically(bookIds);
            Logger.e(TAG,"clear user read record size = "+cnt);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getUserId() {
        return userId;
    }
}
