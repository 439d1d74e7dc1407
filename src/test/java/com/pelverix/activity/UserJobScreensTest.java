package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelverix.R;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.model.UserInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The login, recharge and sign-in screens, each going through the server. */
@RunWith(RobolectricTestRunner.class)
public class UserJobScreensTest extends ScreenServer {

    private static void logIn() {
        UserInfo user = new UserInfo();
        user.setUserID("reader01");
        user.setUserRoleID("1");
        user.setLgaxy("secret");
        AppPreferences.setUserInfo2(user, "test");
    }

    @Test
    public void loginWithPhoneAndPasswordKeepsTheUser() throws Exception {
        replies.put("/user_login_2", "{\"status\":200,\"data\":{\"resultType\":1,"
                + "\"user\":{\"id\":\"reader01\",\"name\":\"Reader\",\"tel\":\"13800000000\",\"roleId\":\"1\"}}}");
        final LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        login.findViewById(R.id.act_login_switch_mode).performClick();
        ((EditText) login.findViewById(R.id.act_login_after_usr_edit)).setText("13800000000");
        ((EditText) login.findViewById(R.id.act_login_after_pwd_edit)).setText("secret");
        login.findViewById(R.id.act_login_after_sx_submit).performClick();
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppPreferences.getUserInfo() != null;
            }
        }));
        UserInfo2 user = AppPreferences.getUserInfo();
        assertEquals("reader01", user.getUserID());
        assertEquals(1, AccountManager.get(login).getAccountsByType(LoginActivityNew.getAccountType()).length);
        assertTrue(askedFor("/user_login_2").contains("13800000000"));
    }

    @Test
    public void payingAPackageGoesThroughThePayStandInAndStaysUnpaid() throws Exception {
        logIn();
        final String payUrl = "weixin://wap/pay?prepayid=o42";
        replies.put("/create_mx_app_order", "{\"status\":200,\"data\":{\"orderId\":\"o42\","
                + "\"html\":\"<a href='" + payUrl + "'>pay</a>\"}}");
        ActivityController<R1Activity> controller = Robolectric.buildActivity(R1Activity.class).setup();
        final R1Activity r1 = controller.get();
        final WrapRecyclerView list = (WrapRecyclerView) r1.findViewById(R.id.act_goldcoin_recharge_lv);
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > list.getHeaderViewCount();
            }
        }));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(list.getHeaderViewCount()).itemView.performClick();
        final WebView[] page = new WebView[1];
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                page[0] = findWebView(r1.getWindow().getDecorView());
                return page[0] != null && shadowOf(page[0]).getLastLoadDataWithBaseURL() != null;
            }
        }));
        // The order's pay page opens its WeChat link: the pay SDK does not take it, WeChat is asked.
        assertTrue(shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], payUrl));
        assertEquals(payUrl, shadowOf(r1).getNextStartedActivity().getDataString());

        // Back on the screen the balance is checked; unpaid, it has not grown.
        controller.pause().resume();
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return askedFor("/get_balance") != null;
            }
        }));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "充值成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
            }
        });
        assertFalse("充值成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    @Test
    public void signInShowsTheCardFeedAndSigningTodayShowsTheReward() throws Exception {
        logIn();
        replies.put("/get_card_feed", "{\"status\":200,\"data\":{\"isEnd\":true,\"moreWonderfulCards\":[{\"title\":\"Reading week\"}]}}");
        replies.put("/get_welfare_configs", "{\"status\":200,\"data\":{\"welfares\":[]}}");
        replies.put("/User/FindSignDetails", "{\"status\":\"1\",\"systemTime\":" + System.currentTimeMillis()
                + ",\"returnJSON\":{\"signDetails\":[]}}");
        replies.put("/User/Sign", "{\"status\":\"1\",\"returnJSON\":{\"bean\":5,\"coupon\":2}}");
        final SignDetailActivity sign = Robolectric.buildActivity(SignDetailActivity.class).setup().get();
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shownTexts(sign.findViewById(android.R.id.content)).contains("Reading week")
                        && sign.findViewById(R.id.sign_submit).getTag() != null;
            }
        }));
        assertEquals(0, sign.findViewById(R.id.sign_submit).getTag());
        sign.findViewById(R.id.sign_submit).performClick();
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "2代金券".equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
            }
        }));
    }
}
