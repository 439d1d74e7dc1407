package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pelverix.R;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.pay.PayChannel;
import com.pelverix.util.AppPreferences;
import com.soltebex.pay.PayUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.User;

/** The year card as a member buys and uses it, from the reader and 我的, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YearCardPassScreensTest extends ScreenServer {

    /**
     * Without coins, going on from 星辰之下's free chapters opens 充值中心 over the reader; the 半年卡
     * (88元) paid there with 支付宝 (the test's own call sets the pay stand-in paid) lets the reader
     * show the chapter waited for without a coin, and 我的's 年卡 shows its 180 days.
     */
    @Test
    public void aHalfYearCardPaidFromTheReaderReadsTheChapterFreeAndShowsItsDays() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        noBooksKept();
        User me = loggedInMember(0);
        AppPreferences.setLastPayType(PayChannel.alipay);
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1002");
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, "她在抽屉里找到一叠旧信"));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(reader).getNextStartedActivity()) != null
                && R1Activity.class.getName().equals(next[0].getComponent().getClassName())));
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class, next[0]).setup().get();
        WrapRecyclerView levels = (WrapRecyclerView) recharge.findViewById(R.id.act_goldcoin_recharge_lv);
        assertTrue(idleUntil(() -> levels.getAdapter().getItemCount() > levels.getHeaderViewCount() + 3));
        levels.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        levels.layout(0, 0, 1080, 4000);
        View card = levels.getChildAt(levels.getHeaderViewCount() + 3);
        assertTrue(shownTexts(card), shownTexts(card).contains("半年卡"));
        PayUtil.setPaid(true);
        try {
            card.performClick();
            assertTrue(idleUntil(() -> me.cardEnd > 0));
        } finally {
            PayUtil.setPaid(false);
        }
        assertTrue(page(reader), idleUntil(() -> page(reader).contains("他们约好在河边见面")));
        assertTrue(me.records.toString(), me.records.isEmpty());

        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        final View head = main.findViewById(R.id.fg_user_center_user_head_layout).getRootView();
        assertTrue(laidOutTexts(head), idleUntil(() -> laidOutTexts(head).endsWith("|年卡|180|")));
    }
}
