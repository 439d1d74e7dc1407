package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import app.api.ConfigManager;

import com.pelverix.activity.LoginActivityNew;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Accounts: a login keeps the user and a system account; wrong passwords and captchas are refused. */
@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private final Map<String, String> replies = new HashMap<String, String>();

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (Map.Entry<String, String> e : replies.entrySet()) {
                    if (request.getPath().startsWith(e.getKey())) {
                        return new MockResponse().setBody(e.getValue());
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
        // The stored user lives as long as the process, so one an earlier test kept is logged out.
        AppPreferences.setUserInfo2(null, "test");
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    private static String loginReply(int resultType) {
        return "{\"status\":200,\"data\":{\"resultType\":" + resultType
                + ",\"user\":{\"id\":\"reader01\",\"name\":\"Reader\",\"roleId\":\"1\"}}}";
    }

    @Test
    public void loginKeepsTheUserAndAddsItsAccount() throws Exception {
        replies.put("/user_login_2", loginReply(1));
        UserInfo2 user = new UserLoginTask(ctx, "Reader01", "secret", "test").call();

        assertEquals("reader01", user.getUserID());
        assertEquals("solnevik", user.getPlatform());
        assertEquals("reader01", AppPreferences.getUserInfo().getUserID());
        Account[] accounts = AccountManager.get(ctx).getAccountsByType(LoginActivityNew.getAccountType());
        assertEquals(1, accounts.length);
        assertEquals("reader01", accounts[0].name);
        assertEquals("secret", AccountManager.get(ctx).getPassword(accounts[0]));
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsKept() throws Exception {
        replies.put("/user_login_2", loginReply(4));
        try {
            new UserLoginTask(ctx, "reader01", "bad", "test").call();
            fail();
        } catch (Exception e) {
            assertEquals("密码错误", e.getMessage());
        }
        assertNull(AppPreferences.getUserInfo());
        assertEquals(0, AccountManager.get(ctx).getAccountsByType(LoginActivityNew.getAccountType()).length);
    }

    @Test
    public void registrationSucceedsOrNamesAWrongCaptcha() throws Exception {
        replies.put("/GoodBooks/CN/RegisterForAjax.aspx", "success");
        assertTrue((Boolean) new RegisterTask(ctx, "13800000000", "pw", "a@b.c", "Reader", "1234").call());

        replies.put("/GoodBooks/CN/RegisterForAjax.aspx", "yzm error");
        try {
            new RegisterTask(ctx, "13800000000", "pw", "a@b.c", "Reader", "0000").call();
            fail();
        } catch (Exception e) {
            assertEquals("验证码输入错误，请重新输入!", e.getMessage());
        }
    }
}
