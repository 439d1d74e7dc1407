package com.pelverix.activity;

import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.User;

/** Switching accounts: a member logs out in 设置 and another logs in, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSwitchScreensTest extends ScreenServer {

    /** The VIP flag on 我的's head, tinted orange for a VIP and grey otherwise. */
    private static int flagColour(View head) {
        ImageView flag = (ImageView) head.findViewById(R.id.fg_usre_center_head_flag_iv);
        return flag.getColorFilter() instanceof PorterDuffColorFilter ? ((PorterDuffColorFilter) flag.getColorFilter()).getColor() : 0;
    }

    /**
     * A VIP holding a year card, with coins, sees them on 我的; once another member without either
     * logs in in their place, 我的 shows that member's own account (no coins, no card, the grey
     * flag), and going on from 星辰之下's free chapters, a VIP book, opens 充值中心 over the reader.
     */
    @Test
    public void theNextMemberHasNeitherTheVipNorTheYearCardOfTheOneBefore() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        noBooksKept();
        User a = serverMember(300);
        // VIP days and a year card bought on another phone; the app asks for the VIP state as it
        // logs in (at most once in 10 s: a second login right after asks nothing)
        a.vipStart = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        a.vipEnd = a.vipStart + 31 * 24 * 60 * 60 * 1000L;
        a.cardEnd = System.currentTimeMillis() + 100L * 24 * 60 * 60 * 1000L;
        logIn(a);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        main.get().selectTab(3);
        ListView centre = (ListView) main.get().findViewById(R.id.fg_user_center_list_view);
        View head = main.get().findViewById(R.id.fg_user_center_user_head_layout).getRootView();
        assertTrue(laidOutTexts(head), idleUntil(() -> laidOutTexts(head).contains("|金币|300|代金券|0|年卡|100|")
                && flagColour(head) == 0xFFF59739));

        OtherMemberLoginScreensTest other = new OtherMemberLoginScreensTest();
        other.backend = backend;
        OtherMemberLoginScreensTest.switchTo(other.secondMember(), main, centre);
        assertTrue(laidOutTexts(head), idleUntil(() -> laidOutTexts(head).startsWith("Second|")
                && laidOutTexts(head).contains("|金币|0|代金券|0|年卡|0|") && flagColour(head) == 0xFFD1D1D1));
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1002");
        WalletScreensTest.rechargeOpenedByTheReader(BuyPanelsScreensTest.reader("1002", "苏晴"));
    }
}
