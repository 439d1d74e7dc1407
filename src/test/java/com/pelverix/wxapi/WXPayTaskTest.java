package com.pelverix.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import app.api.ConfigManager;

import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.order.WXOrderInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import recharge.RechargeItem;

/** A gold recharge: the server's order goes to WeChat Pay, and an unpaid answer is a failure. */
@RunWith(RobolectricTestRunner.class)
public class WXPayTaskTest {

    private MockWebServer server;

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
        UserInfo user = new UserInfo();
        user.setUserID("reader01");
        user.setUserRoleID("1");
        user.setLgaxy("secret");
        AppPreferences.setUserInfo2(user, "test");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"data\":{\"orderId\":\"o42\"}}"));
    }

    @After
    public void tearDown() throws Exception {
        PayUtil.setPaid(false);
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    private Object recharge() throws Exception {
        RechargeItem item = new RechargeItem(2, "coin", 6f, 600, 0, false, false, "");
        return new WXPayTask(activity, item, 6f, 600, "R1Activity", "test").call();
    }

    @Test
    public void unpaidRechargeFails() throws Exception {
        try {
            recharge();
            fail();
        } catch (Exception e) {
            assertEquals("支付失败", e.getMessage());
        }
        assertEquals("/create_mx_app_order", server.takeRequest().getPath().replaceAll("\\?.*", ""));
    }

    @Test
    public void paidRechargeCarriesTheServersOrder() throws Exception {
        PayUtil.setPaid(true);
        WXOrderInfo order = (WXOrderInfo) recharge();
        assertEquals("o42", order.getSxOrderId());
    }
}
