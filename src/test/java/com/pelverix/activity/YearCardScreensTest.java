package com.pelverix.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.pay.PayChannel;
import com.pelverix.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.User;

/** The year card as a member buys and uses it, from the reader and 我的, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YearCardScreensTest extends ScreenServer {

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
        WalletScreensTest.levelPaid(WalletScreensTest.rechargeOpenedByTheReader(reader), 3, "半年卡", () -> me.cardEnd > 0);
        assertTrue(page(reader), idleUntil(() -> page(reader).contains("他们约好在河边见面")));
        assertTrue(me.records.toString(), me.records.isEmpty());

        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        final View head = main.findViewById(R.id.fg_user_center_user_head_layout).getRootView();
        assertTrue(laidOutTexts(head), idleUntil(() -> laidOutTexts(head).endsWith("|年卡|180|")));
    }
}
