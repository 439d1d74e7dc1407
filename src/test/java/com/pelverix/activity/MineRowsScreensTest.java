package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pelverix.R;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 我的 tab's entries as a member goes through them, from the main screen, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MineRowsScreensTest extends ScreenServer {

    /**
     * 我的's 年卡 (0 days left for a member without one) opens 充值中心, which offers the server's
     * cards after its coin levels: 半年卡 at 88元 and 年卡 at 158元.
     */
    @Test
    public void theYearCardEntryOpensTheRechargeOfferingTheCards() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        loggedInMember(0);
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        final View head = main.findViewById(R.id.fg_user_center_user_head_layout).getRootView();
        assertTrue(idleUntil(() -> shownTexts(head).contains("Reader|")));
        assertTrue(laidOutTexts(head), laidOutTexts(head).endsWith("|年卡|0|"));
        assertTrue(UserJobScreensTest.clickText(head, "年卡"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(R1Activity.class.getName(), next.getComponent().getClassName());
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class, next).setup().get();
        final WrapRecyclerView levels = (WrapRecyclerView) recharge.findViewById(R.id.act_goldcoin_recharge_lv);
        assertTrue(idleUntil(() -> levels.getAdapter().getItemCount() > levels.getHeaderViewCount()));
        String shown = laidOutTexts(recharge.getWindow().getDecorView());
        assertTrue(shown, shown.contains("9800金币|98|+1500代金券|15元|现88元|180天畅读|半年卡|现158元|全年畅读|年卡|"));
    }
}
