package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.AccountManager;
import android.content.Context;

import com.pelverix.activity.LoginActivityNew;
import com.pelverix.activity.ScreenServer;
import com.pelverix.util.AppPreferences;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Accounts on the server: an SMS code is good once; a wrong password or an unknown user logs nobody in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest extends ScreenServer {

    private static final String PHONE = "13800000000";

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() {
        // The stored user lives as long as the process, so one an earlier test kept is logged out.
        AppPreferences.setUserInfo2(null, "test");
    }

    /** Asks for a code as the register screen does; the code is what the phone received. */
    private String sendCode(String phone) throws Exception {
        assertTrue((Boolean) new NetworkCheckTask(ctx, phone).call());
        return backend.data.sms.get(phone);
    }

    private static void assertFails(String message, Callable<?> task) {
        try {
            task.call();
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void aCodeRegistersOncePerPhone() throws Exception {
        final String code = sendCode(PHONE);
        assertFails("验证码输入错误，请重新获取!", new CredentialCheckTask(ctx, PHONE, "secret", "000000".equals(code) ? "1" : "000000"));
        assertTrue((Boolean) new CredentialCheckTask(ctx, PHONE, "secret", code).call());
        assertFails("验证码输入错误，请重新获取!", new CredentialCheckTask(ctx, PHONE, "secret", code));
        assertFails("该手机已注册", new CredentialCheckTask(ctx, PHONE, "other", sendCode(PHONE)));
        assertEquals(1, backend.data.users.size());
    }

    @Test
    public void wrongPasswordOrUnknownUserKeepsNothing() throws Exception {
        assertTrue((Boolean) new CredentialCheckTask(ctx, PHONE, "secret", sendCode(PHONE)).call());
        assertFails("密码错误", new UserLoginTask(ctx, PHONE, "bad", "test"));
        assertFails("无效的用户名", new UserLoginTask(ctx, "13900000000", "secret", "test"));
        assertNull(AppPreferences.getUserInfo());
        assertEquals(0, AccountManager.get(ctx).getAccountsByType(LoginActivityNew.getAccountType()).length);
    }
}
