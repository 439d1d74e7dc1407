package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ApiClient;

import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.BaseRequest;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.soltebex.pay.PayUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Data;
import server.User;

/** VIP membership as a user meets it: paying for it on the VIP screen, and what it gives after, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VipJobsScreensTest extends ScreenServer {

    @Before
    public void aMember() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        noBooksKept();
    }

    /** The VIP screen, paid for with Alipay (the test's own call sets the pay stand-in paid), once its success dialog shows. */
    static OpenVipActivity paidVip() throws Exception {
        final OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class,
                OpenVipActivity.createIntent(RuntimeEnvironment.getApplication(), "test")).setup().get();
        assertTrue(idleUntil(() -> text(vip, R.id.act_open_vip_cur_price).endsWith("元")));
        assertEquals("你还不是VIP哦", text(vip, R.id.header_open_vip_date));
        assertFalse(vip.findViewById(R.id.header_open_vip_icon_flag).isShown());
        // the app asks the server for the VIP state at most once in 10 s (the login asked it): the user pays after that
        final String vipState = ApiClient.toMainUrl("/Api/User/GetUserVip");
        assertTrue(idleUntil(() -> System.currentTimeMillis() - BaseRequest.getLastExecTime(vipState) > 10 * 1000));
        PayUtil.setPaid(true);
        try {
            vip.findViewById(R.id.act_open_vip_opening).performClick();
            assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null
                    && shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("有效期至")));
        } finally {
            PayUtil.setPaid(false);
        }
        return vip;
    }

    /** Paid for a year, the VIP screen and its success dialog, a white card, show its end, 续订VIP, and 我的账户 the days held. */
    @Test
    public void aYearsVipPaidShowsItsEndAndDaysHeld() throws Exception {
        loggedInMember(0);
        OpenVipActivity vip = paidVip();
        final String end = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(System.currentTimeMillis() + 360L * 24 * 60 * 60 * 1000);
        String dialog = shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(0xFFFFFFFF, PaymentJobsScreensTest.groundOf((View) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title).getParent()));
        assertTrue(dialog, dialog.contains("你已成功开通VIP服务(360)天档,有效期至" + end));
        assertEquals(end + " 到期", text(vip, R.id.header_open_vip_date));
        assertEquals("续订VIP", text(vip, R.id.act_open_vip_opening));
        ImageView mark = (ImageView) vip.findViewById(R.id.header_open_vip_icon_flag);
        assertTrue(mark.isShown() && mark.getDrawable() != null);

        final VIPZoneActivity zone = Robolectric.buildActivity(VIPZoneActivity.class, VIPZoneActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        String header = laidOutTexts(zone.findViewById(R.id.act_vip_zone_list));
        assertTrue(header, header.startsWith("Reader|" + end + " 到期|"));

        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertTrue(shownTexts(account.getWindow().getDecorView()),
                idleUntil(() -> shownTexts(account.getWindow().getDecorView()).contains("|360|")));
    }

    /** A VIP without coins reads a VIP book's priced chapter: 海边的书店's 第三章, 20 coins. */
    @Test
    public void aVipReadsAVipBooksPricedChapterWithoutCoins() throws Exception {
        loggedInMember(0);
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1007");
        paidVip();
        final BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1007")).setup().get();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        assertTrue(ReaderScreensTest.opened(reader, "书里夹着一张旧书签"));
        // while 第二章 is read, the reader fetches the next chapter ahead, as it does for a VIP in a VIP book
        assertTrue(idleUntil(() -> new File(PathUtil.getOnlineDatPath("1007", "100703")).length() > 10));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        assertTrue(page(reader), idleUntil(() -> page(reader).contains("店主说那本书一直在等他")));
    }

    /** A member made VIP, whose auto-buy for 猫咪日记 is off as its switch saves it, opens its 第3话 from the comic's page (阅读) and its menu. */
    static CartoonReadingActivity vipAtComicsThirdChapter() throws Exception {
        paidVip();
        PathUtil.setOnLineAutoBuyFlag("1004", false);
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1004", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("小团子")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        final CartoonReadingActivity comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        final ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        assertTrue(idleUntil(() -> rows(catalog).contains("第3话 出门")));
        catalog.performItemClick(catalog.getAdapter().getView(2, null, catalog), 2, 0);
        return comic;
    }

    /** A VIP buys a priced chapter of a book that is not a VIP book at 80% (全场八折): 第3话 of a comic, 20 coins, for 16, from its buy panel, white over the dark reader. */
    @Test
    public void aVipBuysAnotherBooksChapterAtEightyPercent() throws Exception {
        User me = loggedInMember(100);
        final View pages = vipAtComicsThirdChapter().findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(laidOutTexts(pages), idleUntil(() -> laidOutTexts(pages).contains("第3话 出门|")));
        // its buy panel stands on white over the comic reader's dark ground
        assertEquals(0xFFFFFFFF, PaymentJobsScreensTest.groundOf(pages.findViewById(R.id.widget_buy_view_buy_layout)));
        pages.findViewById(R.id.widget_buy_view_chapter_btn).performClick();
        assertTrue(String.valueOf(me.coin), idleUntil(() -> me.coin == 84));
    }

    /** A VIP buys a book sold whole from its reader's buy dialog at 80%: 刀客传, 100 金币 struck, for 80. */
    @Test
    public void aVipBuysABookSoldWholeAtEightyPercent() throws Exception {
        final User me = loggedInMember(100);
        paidVip();
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1009", "陈默");
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        assertTrue(idleUntil(() -> "80金币 （VIP专享8折优惠）".equals(text(reader, R.id.act_signle_buy_buy_price_new_2))));
        assertEquals("100", text(reader, R.id.act_signle_buy_buy_price_2));
        assertEquals("金币", text(reader, R.id.act_signle_buy_buy_price_2_unit));
        reader.findViewById(R.id.act_signle_buy_buy_btn_2).performClick();
        assertTrue(String.valueOf(me.coin), idleUntil(() -> me.books.contains("1009")));
        assertEquals(20, me.coin);
    }

    /** A VIP repairs a missed day free each week (免费补签): two days missed this week cost one day's 25 coins. */
    @Test
    public void aVipsRepairOfTwoDaysCostsOne() throws Exception {
        final User me = loggedInMember(100);
        paidVip();
        // the server's clock at this week's Wednesday, 00:30 in the app's days (GMT+8): Monday and Tuesday were missed
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        at.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 30);
        Data.clockShift = at.getTimeInMillis() - System.currentTimeMillis();
        final SignDetailActivity sign = signScreen();
        sign.findViewById(R.id.sign_submit).performClick();
        assertTrue(idleUntil(() -> me.signDays.size() == 1 && "补签2天".equals(text(sign, R.id.sign_submit))));
        sign.findViewById(R.id.sign_submit).performClick();
        TextView submit = (TextView) sign.getWindow().getDecorView().findViewById(R.id.sign_repair_submit);
        assertEquals("25 金币补签", submit.getText().toString());
        submit.performClick();
        assertTrue(idleUntil(() -> me.signDays.size() == 3));
        assertEquals(75, me.coin);
    }
}
