package com.pelverix.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the platform the binder of AccountAuthenticator, for the account type that
 * res/xml/authenticator.xml declares (the package name).
 */
public class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
