package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.User;

/** The records of a member's money, each from its screen, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoneyRecordsScreensTest extends ScreenServer {

    private User user;

    @Before
    public void loggedIn() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        user = loggedInMember(100);
    }

    /** A voucher of the sign-in's, given yesterday, that ends in the days given. */
    private void voucher(int coupon, int days) {
        User.Voucher v = new User.Voucher();
        v.coupon = v.left = coupon;
        v.source = "签到";
        v.addTime = System.currentTimeMillis() - 86400000L;
        v.endDate = System.currentTimeMillis() + days * 86400000L;
        user.vouchers.add(v);
    }

    /**
     * Vouchers spent in the reader (its auto-buy of 第三章, 20, then the batch panel's 后2章, 40), the soonest to end
     * first: 我的代金券 stamps the spent one used, shows what is left of the other and counts it, as 我的账户 does.
     */
    @Test
    public void vouchersSpentInTheReaderShowAsUsedAndLeftOnTheirScreens() throws Exception {
        user.coin = 0;
        voucher(20, 3);
        voucher(100, 9);
        BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        assertTrue(idleUntil(() -> user.coupon == 100));
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        final View batch = reader.findViewById(R.id.act_signle_buy_include_batch_buy_layout);
        assertTrue(MainScreensTest.waitFor(() -> batch.isShown()));
        withText(batch, "立即购买").performClick();
        assertTrue(idleUntil(() -> user.coupon == 60));

        final MyVouchersActivity vouchers = Robolectric.buildActivity(MyVouchersActivity.class).setup().get();
        final ListView list = (ListView) vouchers.findViewById(R.id.act_vouchers_list);
        assertTrue(laidOutTexts(list), idleUntil(() -> laidOutTexts(list).startsWith("可用代金券: 60|")));
        ImageView used = (ImageView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.item_vouchers_status);
        assertEquals(R.drawable.icon_vouchers_used, shadowOf(used.getDrawable()).getCreatedFromResId());
        View left = list.getChildAt(list.getHeaderViewsCount() + 1);
        assertTrue(shownTexts(left), shownTexts(left).contains("|60|代金券|"));
        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertTrue(idleUntil(() -> "60".equals(text(account, R.id.act_user_account_vouchers_tv))));
    }

    /**
     * 我的金豆's 晒金豆 (shown once beans were earned) shared to 微信 brings the day's 10 beans: back on the page, it
     * reloads, its 10 the newest record over the sign-in's 5, and 当前 and 累计获得 both 15.
     */
    @Test
    public void beansSharedFromTheirPageShowAsItsNewestRecordOnComingBack() throws Exception {
        SignJobsScreensTest.wechatInstalled();
        Map<String, Object> signed = new HashMap<String, Object>();
        signed.put("createDate", "2026-12-16 10:00:00");
        signed.put("num", 5);
        signed.put("name", "签到（金豆）");
        signed.put("type", 0);
        user.records.add(signed);
        user.bean = 5;
        ActivityController<MyGoldBeansActivity> page = Robolectric.buildActivity(MyGoldBeansActivity.class,
                MyGoldBeansActivity.newIntent(RuntimeEnvironment.getApplication(), "个人中心")).setup();
        final View content = page.get().findViewById(android.R.id.content);
        assertTrue(idleUntil(() -> laidOutTexts(content).contains("没有更多了")));
        page.get().findViewById(R.id.act_my_gold_beans_share_balance).performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> user.bean == 15));
        page.pause().resume();
        assertTrue(laidOutTexts(content), idleUntil(() -> laidOutTexts(content).contains("|当前\n15[icon]|累计获得\n15[icon]|我的金豆（金豆）|")
                && laidOutTexts(content).contains("|+10|签到（金豆）|2026-12-16 10:00:00|+5|没有更多了")));
    }
}
