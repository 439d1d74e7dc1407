/*
 * Runs WXPayTask against the backend that ScreenServer provides. setUp signs up one user and keeps
 * that user's order list, and each test runs one recharge through call(). PayUtil's paid flag
 * picks the outcome. Left false, the call throws the failure message, one unpaid order exists and
 * the coins stay 0. Set true, the returned WXOrderInfo carries the server's order id. tearDown
 * clears the static flag so that a paid run cannot leak into the next test.
 */
package com.pelverix.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.pelverix.activity.ScreenServer;
import com.pelverix.task.AccountTasksTest;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.order.WXOrderInfo;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import recharge.RechargeItem;

/** A gold recharge: the server's order goes to WeChat Pay; unpaid, it fails and the order stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class WXPayTaskTest extends ScreenServer {

    private Activity activity;

    private List<Map<String, Object>> orders;

    @Before
    public void setUp() throws Exception {
        // The tests later read this reference to see which orders the task created on the backend.
        orders = backend.data.users.get(AccountTasksTest.signUp(backend, "13700000000").getUserID()).orders;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        PayUtil.setPaid(false);
    }

    private Object recharge() throws Exception {
        RechargeItem item = new RechargeItem(2, "coin", 6f, 600, 0, false, false, "");
        return new WXPayTask(activity, item, 6f, 600, "R1Activity", "test").call();
    }

    @Test
    public void unpaidRechargeFailsAndTheOrderStaysUnpaid() throws Exception {
        try {
            recharge();
            fail();
        } catch (Exception e) {
            assertEquals("支付失败", e.getMessage());
        }
        assertEquals(1, orders.size());
        assertEquals(false, orders.get(0).get("paid"));
        // This takes the first user in the backend, which the test expects to be the one signed up
        // in setUp.
        assertEquals(0, backend.data.users.values().iterator().next().coin);
    }

    @Test
    public void paidRechargeCarriesTheServersOrder() throws Exception {
        PayUtil.setPaid(true);
        WXOrderInfo order = (WXOrderInfo) recharge();
        assertEquals(orders.get(0).get("orderId"), order.getSxOrderId());
    }
}
