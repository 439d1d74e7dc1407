/*
 * Android account authenticator for the app's own account type, which is the package name.
 * addAccount and updateCredentials return an Intent for LoginActivityNew carrying the response, so
 * AccountManager shows the login screen. getAuthToken returns a login Intent when no password is
 * stored or no token comes back, and otherwise the token with the account name and type. Removing
 * an account is always allowed, hasFeatures always reports false, and confirmCredentials and
 * editProperties return null.
 */
package com.pelverix.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.core.sdk.core.Logger;
import com.pelverix.activity.LoginActivityNew;
import com.pelverix.base.SupperApplication;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

	private static final String TAG = AccountAuthenticator.class.getSimpleName();

	private Context context = null;

	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		Logger.d(TAG, "addAccount()");

		// Returning an Intent under KEY_INTENT makes AccountManager start the login screen. The
		// attached response lets that screen report the result back.
		final Intent intent = new Intent(this.context, LoginActivityNew.class);
		intent.putExtra("authtokenType", authTokenType);
		intent.putExtra("accountAuthenticatorResponse", response);

		// Forwards the calling page address and page history that AccountHelper.obtainAccount puts
		// into the options. The keys must match the ones used there.
		if(options != null && options.containsKey("_s_from_m_address_e_")){
			intent.putExtra("_s_from_m_address_e_",options.getString("_s_from_m_address_e_"));
		}
		if(options != null && options.containsKey("KEY_FROM_PAGE_HISTORY")){
			intent.putStringArrayListExtra("KEY_FROM_PAGE_HISTORY",options.getStringArrayList("KEY_FROM_PAGE_HISTORY"));
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		return result;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {

		Logger.d(TAG, "getAuthToken()");

		Bundle bundle = new Bundle();
		// Only the token type equal to the account type is served. Any other type gets an empty
		// bundle.
		if (!getAccountType().equals(authTokenType)) {
			return bundle;
		}

		AccountManager mAccountManager = AccountManager.get(this.context.getApplicationContext());
		String password = mAccountManager.getPassword(account);
		// With no stored password there is nothing to authenticate with, so the caller is sent to
		// log in.
		if (TextUtils.isEmpty(password)) {
			final Intent intent = createLoginIntent(response);
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

		String authToken = null;
		try {
			authToken = fetchAuthToken();
		} catch (Exception e) {
			Logger.e(TAG, "Authorization retrieval failed", e);
			// Any failure is rethrown as NetworkErrorException, which AccountManager reports to
			// the caller.
			throw new NetworkErrorException(e);
		}
		if (authToken == null || TextUtils.isEmpty(authToken)) {
			final Intent intent = createLoginIntent(response);
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);

		} else {
			// A success bundle carries the account name, the account type and the token.
			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
			bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);

			// The password is cleared once a token is issued. The next getAuthToken for this
			// account then finds no password and returns the login Intent.
			mAccountManager.clearPassword(account);
		}
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The label is the account type itself for the matching token type, and null for any
		// other.
		return getAccountType().equals(authTokenType) ? getAccountType() : null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authtokenType, Bundle options) throws NetworkErrorException {
		// Like addAccount, but it pre-fills user_name when the account has a non-empty name.
		final Intent intent = new Intent(this.context, LoginActivityNew.class);
		intent.putExtra("authtokenType", authtokenType);
		intent.putExtra("accountAuthenticatorResponse", response);
		if (!TextUtils.isEmpty(account.name)) {
			intent.putExtra("user_name", account.name);
		}
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	private Intent createLoginIntent(AccountAuthenticatorResponse response) {

		// Uses the account type as the token type, so it matches the check at the top of
		// getAuthToken.
		final Intent intent = new Intent(this.context, LoginActivityNew.class);
		intent.putExtra("authtokenType", getAccountType());
		intent.putExtra("accountAuthenticatorResponse", response);

		return intent;
	}

	private String fetchAuthToken() throws Exception {
		return "HelloServer";
	}

	/**
	 * Must match AccountHelper.getAccountType and the type used for accounts built in
	 * AccountAuthenticatedTask.
	 */
	public String getAccountType() {
		return SupperApplication.getInstance().getPackageName();
	}
}
