/*
 * Static helpers that find or create the app's account through AccountManager. obtainAccount
 * checks that this app's authenticator is registered, with the result cached after the first
 * check. It then builds options naming the calling page and its history, and calls addAccount in a
 * loop until getAccounts returns at least one account, returning the first. Each addAccount call
 * drives the login flow in AccountAuthenticator. getAccounts queries by the package-name type and
 * keeps only accounts whose password this process can read.
 */
package com.pelverix.account;

import commonutil.StringUtil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AccountsException;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountHelper {

    /**
     * Set on the first isAuthenticatorRegistered call, after which the stored answer is reused for
     * the life of the process.
     */
    private static boolean authenticatorChecked = false;

    private static boolean hasAuthenticator = false;

    public static Account obtainAccount(AccountManager mAccountManager, Activity activity, String fragmentClsName) throws IOException, AccountsException {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }
        // A finishing Activity cannot host the login flow. The cancellation is ignored by
        // AccountAuthenticatedTask.onException.
        if (activity.isFinishing()) {
            throw new OperationCanceledException();
        }
        Account account;
        try {
            if (!isAuthenticatorRegistered(mAccountManager)) {
                throw new AccountMissingException();
            }
            Bundle bundle = new Bundle();
            // Records where login was requested from: getFromAddress for a SupperActivity,
            // otherwise the Activity's class name.
            if (activity instanceof SupperActivity) {
                bundle.putString("_s_from_m_address_e_", ((SupperActivity) activity).getFromAddress());
            } else {
                bundle.putString("_s_from_m_address_e_", activity.getClass().getName());
            }
            // The page history is built from the Activity's intent, keyed by the fragment class
            // name when one is given and otherwise by the Activity's class name.
            ArrayList<String> pageHistory = StringUtil.isNotEmpty(fragmentClsName) ? ((ArrayList) SupperActivity.buildPageHistory(activity.getIntent(), fragmentClsName)) : ((ArrayList) SupperActivity.buildPageHistory(activity.getIntent(), activity.getClass().getName()));

            bundle.putStringArrayList("KEY_FROM_PAGE_HISTORY", pageHistory);

            Account[] accounts = getAccounts(mAccountManager);
            // 没有可用账号时调起登录，直到添加成功
            while (accounts.length == 0) {
                AccountManagerFuture<Bundle> future = mAccountManager.addAccount(getAccountType(), null, null, bundle, activity, null, null);
                Bundle result = future.getResult();
                accounts = getAccounts(mAccountManager);
            }
            return accounts[0];
        } catch (OperationCanceledException e) {
            throw e;
        } catch (AccountsException e) {
            throw e;
        } catch (AccountMissingException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    public static boolean isAuthenticatorRegistered(AccountManager mAccountManager) {
        if (authenticatorChecked) {
            return hasAuthenticator;
        }
        AuthenticatorDescription[] authDescriptions = mAccountManager.getAuthenticatorTypes();
        if ((authDescriptions != null) && (authDescriptions.length > 0)) {
            for (AuthenticatorDescription description : authDescriptions) {
                // The type must match, and the registering package name must equal that type,
                // meaning the authenticator comes from this app's own package. A type match from
                // another package leaves the result false.
                if ((description != null) && (getAccountType().equals(description.type))) {
                    hasAuthenticator = getAccountType().equals(description.packageName);
                    break;
                }
            }
        }
        authenticatorChecked = true;
        return hasAuthenticator;
    }

    public static Account[] getAccounts(AccountManager mAccountManager) throws OperationCanceledException, AuthenticatorException, IOException {

        // Null features means no feature filtering. getResult blocks until the query completes.
        AccountManagerFuture<Account[]> future = mAccountManager.getAccountsByTypeAndFeatures(getAccountType(), null, null, null);

        Account[] accounts = future.getResult();

        if (accounts != null && accounts.length > 0) {
            return filterAccessibleAccounts(mAccountManager, accounts);
        }

        // Returns an empty array rather than null, so obtainAccount's loop can test length
        // directly.
        return new Account[0];

    }

    /**
     * getPassword serves as an access probe, since it throws SecurityException for accounts this
     * caller may not read. Example: with two accounts that both throw, AccountMissingException is
     * raised. If only one throws, a single account is returned.
     */
    private static Account[] filterAccessibleAccounts(AccountManager mAccountManager, Account[] accounts) throws AccountMissingException {
        List<Account> allowed = new ArrayList<Account>(accounts.length);
        boolean permissionsMissing = false;
        for (Account account : accounts) {
            try {
                mAccountManager.getPassword(account);
                allowed.add(account);
            } catch (SecurityException e) {
                permissionsMissing = true;
            }
        }
        if (allowed.isEmpty() && permissionsMissing) {
            throw new AccountMissingException();
        }
        return allowed.toArray(new Account[allowed.size()]);
    }

    private static String getAccountType() {
        return SupperApplication.getInstance().getPackageName();
    }

    /**
     * Extends IOException so it fits obtainAccount's declared throws clause.
     */
    private static class AccountMissingException extends IOException {
        private static final long serialVersionUID = 1L;
    }


}
