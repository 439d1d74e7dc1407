package com.pelverix.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.pay.PayChannel;
import com.pelverix.util.AppPreferences;
import com.soltebex.pay.PayUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.User;

import static org.robolectric.Shadows.shadowOf;

/** Audio books, a pass through the player's buy and recharge panels and its play list: 夜雨声 from its page. */
@RunWith(RobolectricTestRunner.class)
public class AudioListPassScreensTest extends ScreenServer {

    /** Opens 夜雨声's player as AudioJobsScreensTest does, and closes it after each test. */
    private final AudioJobsScreensTest jobs = new AudioJobsScreensTest();

    @After
    public void closePlayer() {
        jobs.closePlayer();
    }

    /**
     * A member without coins taps 第三集's 余额不足，充值并购买: the recharge panel stands over the player,
     * and its 600金币 level touched and paid (the test's own call sets the pay stand-in paid) buys
     * 第三集, which plays, 580 coins left (the panel stood below the player's controls, its levels
     * beyond the screen's bottom, where no touch reached them).
     */
    @Test
    public void aRechargeFromTheBuyPopupBuysTheEpisodeAndPlaysIt() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        noBooksKept();
        AppPreferences.setLastPayType(PayChannel.alipay);
        User me = loggedInMember(0);
        AudioPlayActivity player = jobs.player(600000);
        final View face = player.getWindow().getDecorView();
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下")));
        withText(face, "下一集").performClick();
        withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "余额不足，充值并购买").performClick();
        final View panel = player.findViewById(R.id.act_signle_buy_include_child_layout);
        assertTrue(idleUntil(() -> panel.isShown()));
        PayUtil.setPaid(true);
        try {
            StoreDetailScreensTest.touch(player, panel.findViewById(R.id.item_recharge_content_layout));
            assertTrue(idleUntil(() -> me.records.toString().contains("num=600, name=充值")));
        } finally {
            PayUtil.setPaid(false);
        }
        assertTrue(shownTexts(face), idleUntil(() -> me.coin == 580 && shownTexts(face).contains("第三集 天明|00:0") && !panel.isShown()));
    }
}
