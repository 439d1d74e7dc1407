package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import app.api.ConfigManager;

import com.pelverix.model.RewardInfo;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in for the day: the user gets the server's reward; a refusal or no user gets none. */
@RunWith(RobolectricTestRunner.class)
public class SignTasksTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    private static void logIn() {
        UserInfo user = new UserInfo();
        user.setUserID("reader01");
        user.setUserRoleID("1");
        AppPreferences.setUserInfo2(user, "test");
    }

    @Test
    public void signingTodayGivesTheReward() throws Exception {
        logIn();
        server.enqueue(new MockResponse().setBody("{\"status\":\"1\",\"returnJSON\":{\"bean\":5,\"coupon\":2}}"));
        RewardInfo reward = (RewardInfo) new PostPunchTodayTask(ctx).call();
        assertEquals(5, reward.getBean());
        assertEquals(2, reward.getCoupon());
        String form = server.takeRequest().getBody().readUtf8();
        assertEquals(true, form.contains("reader01"));
    }

    @Test
    public void refusedSignCarriesTheServersMessage() throws Exception {
        logIn();
        server.enqueue(new MockResponse().setBody("{\"status\":\"0\",\"message\":\"already signed\"}"));
        try {
            new PostPunchTodayTask(ctx).call();
            fail();
        } catch (Exception e) {
            assertEquals("msg:already signed", e.getMessage());
        }
    }

    @Test
    public void withoutAUserNothingIsSent() throws Exception {
        assertNull(new PostPunchTodayTask(ctx).call());
        assertEquals(0, server.getRequestCount());
    }
}
