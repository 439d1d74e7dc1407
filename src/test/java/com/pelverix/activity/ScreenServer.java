package com.pelverix.activity;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.ConfigManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * The app's server for the screen tests: the backend stand-in (server.AppServer) on a free port of
 * this machine, which the app is pointed at.
 */
public abstract class ScreenServer {

    protected AppServer backend;

    @Before
    public void startServer() throws Exception {
        backend = AppServer.start();
        ConfigManager.setServerUrl(backend.url());
    }

    @After
    public void stopServer() throws Exception {
        ConfigManager.setServerUrl(null);
        backend.stop();
    }

    /** As the platform does at install: the authenticator that the manifest declares, with its xml. */
    protected static void registerAuthenticator() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ServiceInfo service = pm.queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).serviceInfo;
        XmlResourceParser xml = service.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        shadowOf(AccountManager.get(app)).addAuthenticator(new AuthenticatorDescription(
                xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"), service.packageName, 0, 0, 0, 0));
    }

    /** Runs the main looper while background tasks work, until the condition holds (or 5 s). */
    protected static boolean idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The texts that the visible views under v show. */
    protected static String shownTexts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
