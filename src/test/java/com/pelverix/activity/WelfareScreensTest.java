package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.pay.PayChannel;
import com.pelverix.util.AppPreferences;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.api.ConfigManager;
import server.Data;
import server.User;

/** Sign-in, the welfare centre, exchange codes, share rewards and vouchers spent, as a member meets them, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WelfareScreensTest extends ScreenServer {

    @Before
    public void installed() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
    }

    /** Without coins, vouchers pay for 星辰之下's priced chapter as the reader goes on to it; 我的 then counts what is left of them. */
    @Test
    public void vouchersPayForAPricedChapterAndMyPageCountsWhatIsLeft() throws Exception {
        User me = loggedInMember(0);
        noBooksKept();
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1002");
        final User.Voucher gift = new User.Voucher();
        gift.coupon = gift.left = 50;
        gift.source = "兑换码";
        gift.addTime = System.currentTimeMillis();
        gift.endDate = gift.addTime + 30 * 86400000L;
        me.vouchers.add(gift);
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, "她在抽屉里找到一叠旧信"));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        assertTrue(idleUntil(() -> page(reader).contains("他们约好在河边见面")));
        // the reader buys the next chapter ahead too, from what is left
        MainScreensTest.idle(2000);
        assertTrue(String.valueOf(me.coin), idleUntil(() -> me.coin == 0 && gift.left < 50));
        assertTrue(String.valueOf(gift.left), gift.left < 50);

        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        final View head = main.findViewById(R.id.fg_user_center_user_head_layout).getRootView();
        assertTrue(laidOutTexts(head), idleUntil(() -> laidOutTexts(head).contains("|金币|0|代金券|" + gift.left + "|")));
    }

    /** The reader's 更多 → 分享 to 微信 gives the day's share beans (每日分享), named in the reward dialog. */
    @Test
    public void aBookSharedFromTheReaderGivesTheDaysShareBeans() throws Exception {
        final User me = loggedInMember(0);
        SignJobsScreensTest.wechatInstalled();
        BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1001", "林远");
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_share).performClick();
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(laidOutTexts(panel.getWindow().getDecorView()).startsWith("分享到|微信|"));
        panel.getListView().performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> me.bean == 10
                && laidOutTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("恭喜获得10金豆")));
    }

    /**
     * A repair that the coins don't cover asks to recharge; once 600金币 are paid there and the page
     * is back, the panel reads the new balance and the repair takes its price.
     */
    @Test
    public void aRepairIsPaidAfterARechargeFromItsPanel() throws Exception {
        Calendar wednesday = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        wednesday.set(Calendar.HOUR_OF_DAY, 12);
        Data.clockShift = wednesday.getTimeInMillis() - System.currentTimeMillis();
        final User me = loggedInMember(0);
        AppPreferences.setLastPayType(PayChannel.alipay);
        final SignDetailActivity sign = signScreen();
        sign.findViewById(R.id.sign_submit).performClick();
        assertTrue(idleUntil(() -> "补签2天".equals(text(sign, R.id.sign_submit))));
        sign.findViewById(R.id.sign_submit).performClick();
        View repair = sign.getWindow().getDecorView().findViewById(R.id.sign_repair_content);
        repair.findViewById(R.id.sign_repair_submit).performClick();
        assertTrue(UserJobScreensTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        ShadowActivity.IntentForResult recharge = shadowOf(sign).getNextStartedActivityForResult();
        WalletScreensTest.firstLevelPaid(recharge.intent, me);
        shadowOf(sign).receiveResult(recharge.intent, Activity.RESULT_OK, new Intent());

        assertTrue(shownTexts(repair), idleUntil(() -> "本周可补签2天|签满7天赢大奖，补签可获代金券奖励|50 金币补签|".equals(shownTexts(repair))));
        repair.findViewById(R.id.sign_repair_submit).performClick();
        assertTrue(idleUntil(() -> me.signDays.size() == 3));
        assertEquals(550, me.coin);
    }

    /** A code copied in another app fills the 兑换 field as the screen opens; exchanged, it leaves the field and the clipboard. */
    @Test
    public void aCodeCopiedElsewhereFillsTheExchangeFieldAndIsClearedOnceExchanged() throws Exception {
        final User me = loggedInMember(0);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "READ2026GIFT"));
        ActivityController<UserExchangeCenterActivity> screen = Robolectric.buildActivity(UserExchangeCenterActivity.class).setup();
        UserExchangeCenterActivity exchange = screen.get();
        assertEquals("READ2026GIFT", text(exchange, R.id.act_exchange_center_code_edi));
        exchange.findViewById(R.id.act_exchange_center_exchange_btn).performClick();
        // the server keeps the coupons before the app has read its reply
        assertTrue(idleUntil(() -> me.coupon == 50 && "".equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString())));
        screen.pause().resume();
        assertEquals("", text(exchange, R.id.act_exchange_center_code_edi));
        assertTrue(!exchange.findViewById(R.id.act_exchange_center_exchange_btn).isEnabled());
    }

    /** The welfare centre that could not load offers 重新获取 and 重试; a retry once the server answers shows the day to sign and the tasks. */
    @Test
    public void theWelfareCentreThatFailedToLoadShowsTheDayToSignOnRetry() throws Exception {
        loggedInMember(0);
        ConfigManager.setServerUrl("http://localhost:1/");
        final SignDetailActivity sign = Robolectric.buildActivity(SignDetailActivity.class).setup().get();
        final View page = sign.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(page).contains("重新获取|签到信息获取失败π_π|")));
        ConfigManager.setServerUrl(backend.url());
        sign.findViewById(R.id.layout_error_on_retry_view_btn_ok).performClick();
        assertTrue(laidOutTexts(page), idleUntil(() -> laidOutTexts(page).contains("今日签到|已签到 0 天,签满 7 天抽大奖|")
                && laidOutTexts(page).contains("做任务 领福利|")));
    }
}
