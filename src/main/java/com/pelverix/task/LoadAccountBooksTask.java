/*
 * Fetches the coupon records of the signed-in account for a given date through the injected
 * UserService. It runs as an account-authenticated task at the NORMAL login check level. If the
 * account is null or has an empty name, no request is made and null is returned.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.CouponRecord;

import app.api.UserService;
import commonutil.StringUtil;

import java.util.List;

/**
 * 获取用户的书籍
 * 
 */
public class LoadAccountBooksTask extends AccountAuthenticatedTask
{       
    @Inject
    UserService dataService;    
      
    /**
     * The date is passed as-is to getCouponItemList, and its format is not checked here.
     */
    private String date;
    
    @Override
    protected Object run(Account account) throws Exception
    {
        return loadAccountBooks(account);
    }
    
    
    public LoadAccountBooksTask(Context context,String date)
    { 
        super(context);
        this.date = date;
    }
    
    
    protected List<CouponRecord> loadAccountBooks(Account acct)  throws Exception
    {
    	List<CouponRecord> books=null;
        if (acct!=null&&!StringUtil.isEmpty(acct.name)){   
        	books= dataService.getCouponItemList(acct.name, date);
        }
        return books;
    }
    
    @Override
    public LoginCheckLevel getCheckLoginLevel()
    { 
        return LoginCheckLevel.NORMAL;
    }
}
