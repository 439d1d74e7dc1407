/*
 * Base for background tasks that need a logged-in account before their real work. For NORMAL and
 * LOW levels, run takes the first account from the account manager, or else builds one from the
 * user info saved in preferences, and fails if neither exists. For HIGH, it asks
 * AccountHelper.obtainAccount, which can start the login flow. Once it has an account, run records
 * the user id and password and passes the account to the subclass's run(Account). The context
 * given to the constructor must be a live Activity when run executes.
 */
package com.pelverix.account;

import commonutil.StringUtil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
import com.pelverix.activity.LoginActivityNew;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.UserDao;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public abstract class AccountAuthenticatedTask<ResultT> extends BaseRoboAsyncTask<ResultT> {

    private final String TAG = AccountAuthenticatedTask.class.getSimpleName();

    /**
     * Stays null until run has resolved an account.
     */
    private Account mLoginedAccount = null;

    @Inject
    protected UserDao userDao;

    /**
     * Weak, so a pending task does not keep the Activity alive. It is null when the constructor
     * context is not an Activity, and it is cleared after run(Account) returns.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Volatile so a name set through the setter is visible to run even if run executes on another
     * thread.
     */
    private volatile String fragment_cls_name;

    /***
     * 登录检查等级
     */
    public enum LoginCheckLevel {
        /**
         * HIGH skips the stored account and saved user lookups and goes straight to
         * AccountHelper.obtainAccount. NORMAL and LOW are handled the same way here.
         */
        HIGH,
        NORMAL,
        LOW
    }

    ;

    /**
     * Returns this for chaining. When non-empty, the name replaces the Activity's class name as
     * the page history entry that obtainAccount passes to the login flow.
     */
    public  AccountAuthenticatedTask<ResultT> setFragment_cls_name(String fragment_cls_name) {
        this.fragment_cls_name = fragment_cls_name;
        return this;
    }

    public AccountAuthenticatedTask(Context context) {
        super(context);
        initWf(context);
    }

    public AccountAuthenticatedTask(Context context, Handler handler) {
        super(context, handler);
        initWf(context);
    }

    public AccountAuthenticatedTask(Context context, Handler handler, Executor executor) {
        super(context, handler, executor);
        initWf(context);
    }

    public AccountAuthenticatedTask(Context context, Executor executor) {
        super(context, executor);
        initWf(context);
    }

    /**
     * Only an Activity context gets a reference. With any other context, run cannot reach the
     * account lookup.
     */
    private void initWf(Context context) {
        if (context instanceof Activity) {
            this.activityRef = new WeakReference<Activity>((Activity) context);
        }
    }

    public abstract LoginCheckLevel getCheckLoginLevel();

    @Override
    protected ResultT run() throws Exception {
        LoginCheckLevel level = getCheckLoginLevel();
        UserInfo2 user = null;
        Account account = null;
        // Without a live Activity, run throws if AppConfig2.isShowErrMsg() is true and otherwise
        // returns null, and in both cases run(Account) is never called.
        if (this.activityRef == null || this.activityRef.get() == null) {
            if (AppConfig2.isShowErrMsg()) {
                throw new Exception("class " + getContext().getClass().getSimpleName() + " is not instanceof Activity");
            } else {
                return null;
            }
        }

        Activity activity = this.activityRef.get();
        AccountManager accountManager = SupperApplication.getAccountManager();
        // Example: at NORMAL with no stored accounts but a saved user, the account is built from
        // that user's id. With neither, the login prompt exception is thrown.
        if (level != LoginCheckLevel.HIGH) {
            Account[] accounts = AccountHelper.getAccounts(accountManager);
            if (accounts != null && accounts.length > 0) {
                account = accounts[0];
            }
            if (account == null) {
                user = AppPreferences.getUserInfo();
                if (user != null) {
                    account = convertUserToAccount(user);
                } else {
                    throw new Exception("请登录!!!");
                }
            }
        }

        // After the block above, account can only still be null at level HIGH.
        if (account == null) {
            account = AccountHelper.obtainAccount(accountManager, activity, this.fragment_cls_name);
        }

        // 记录登录账号的userId和password
        this.loginedUserId = account.name;
        // user is non-null only when the account was built from preferences, which lets its saved
        // password take priority.
        String password = getPasswordFromAccount(account, accountManager, user);

        this.loginPwd = password;

        this.mLoginedAccount = account;

        ResultT resultT = run(account);

        // Reached only if run(Account) returns normally. An exception from it skips this clear.
        if (this.activityRef != null) {
            this.activityRef.clear();
        }

        return resultT;
    }

    // 通过登录方式获取账号密码
    private String getPasswordFromAccount(Account account, AccountManager accountManager, UserInfo2 user) {
        // Tries the saved user's getLgaxy first, then the account manager password, then the "pwd"
        // user data. Exceptions are swallowed, so the result may be null.
        String password = null;
        if (user != null) {
            password = user.getLgaxy();
        }

        if (StringUtil.isNotEmpty(password)) {
            return password;
        }
        try {
            password = accountManager.getPassword(account);
            if (StringUtil.isEmpty(password)) {
                String userData = accountManager.getUserData(account, "pwd");
                if (userData != null && userData.trim().length() > 0) {
                    password = userData;
                }
            }
        } catch (Exception e) {

        }
        return password;
    }

    protected abstract ResultT run(Account account) throws Exception;

    @Override
    protected int getRetryCount() {
        // Zero disables retries, so a failed login or account lookup is not repeated.
        return 0;
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // Cancellation, for example a finishing Activity in obtainAccount or the user backing out
        // of login, ends the task silently instead of going through the base error handling.
        if (e instanceof OperationCanceledException) {
            return;
        }
        super.onException(e);
    }

    public Account getLoginedAccount() {
        return this.mLoginedAccount;
    }

    private String loginPwd = null;

    private String loginedUserId = null;

    /**
     * Falls back to the password saved in preferences, and returns an empty string rather than
     * null when no password is found.
     */
    public String getLoginPwd() {
        String pwd = this.loginPwd;
        if (StringUtil.isEmpty(pwd)) {
            UserInfo2 user = AppPreferences.getUserInfo();
            if (user != null && StringUtil.isNotEmpty(user.getLgaxy())) {
                pwd = user.getLgaxy();
            }
        }
        if (StringUtil.isEmpty(pwd)) {
            pwd = "";
        }
        return pwd;
    }

    /**
     * Null until run has resolved an account.
     */
    public String getUserId() {
        return this.loginedUserId;
    }

    private Account convertUserToAccount(UserInfo2 user) {
        return new Account(user.getUserID(), LoginActivityNew.getAccountType());
    }
}
