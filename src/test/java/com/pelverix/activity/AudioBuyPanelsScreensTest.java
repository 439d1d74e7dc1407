package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The audio player's buy popup and its buy and recharge panels: each mode shows only its own lines. */
@RunWith(RobolectricTestRunner.class)
public class AudioBuyPanelsScreensTest extends ScreenServer {

    private AudioPlayActivity player;

    private View popup;

    /**
     * A member without coins plays 夜雨声 from its detail screen, the platform starting the player's
     * service as it asks, and goes on with 下一集 to the priced third episode, which opens the buy popup.
     */
    @Before
    public void atThePricedEpisode() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        loggedInMember(0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1005", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("周野")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        player = Robolectric.buildActivity(AudioPlayActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        Robolectric.buildService(AudioPlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        MainScreensTest.idle(300);
        Dialog mobileData = ShadowDialog.getLatestDialog();
        assertTrue(tap(mobileData.getWindow().getDecorView(), "继续播放"));
        final View face = player.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("夜雨声|周野|")));
        tap(face, "下一集");
        assertTrue(MainScreensTest.waitFor(() -> shownTexts(face).contains("第二集 灯下")));
        tap(face, "下一集");
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static boolean tap(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The buy popup is white over the player; recharging to buy the episode opens the recharge panel, white too, with the single chapter's line alone. */
    @Test
    public void rechargingForAPricedEpisodeShowsOnlyTheSingleChapterLines() throws Exception {
        assertEquals("第三集 天明||20 金币|0 金币|自动购买|余额不足，充值并购买|更多|", shownTexts(popup));
        assertEquals(0xFFFFFFFF, PaymentJobsScreensTest.groundOf(popup.findViewById(R.id.popup_audio_play_single_buy_root_layout)));
        tap(popup, "余额不足，充值并购买");
        final View panel = player.findViewById(R.id.act_signle_buy_include_child_layout);
        assertTrue(idleUntil(() -> panel.isShown()));
        String shown = shownTexts(panel);
        assertTrue(shown, shown.startsWith("你当前有0金币 + 0代金券，充值后自动购买|600金币|6||3000金币|") && shown.contains("|充值帮助|用户协议|"));
        assertFalse(shown, shown.contains("已选") || shown.contains("购买："));
        assertEquals(0xFFFFFFFF, PaymentJobsScreensTest.groundOf(panel));
        assertFalse(player.findViewById(R.id.act_signle_buy_include_batch_buy_layout).isShown());
    }

    /**
     * The buy popup stands at the screen's bottom (above the navigation bar's spacer, where the
     * code puts it) and names the episode and its price before its buttons (it stood at the top,
     * 余额不足，充值并购买 and 更多 first).
     */
    @Test
    public void theBuyPopupStandsAtTheBottomWithItsButtonsLast() throws Exception {
        popup.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        popup.layout(0, 0, 320, 470);
        View content = popup.findViewById(R.id.popup_audio_play_single_buy_root_layout);
        assertEquals(470, content.getBottom());
        assertTrue(before(content, "第三集 天明", "余额不足，充值并购买"));
    }

    /** 更多 opens the batch panel with its offers; 限时充值折扣 opens the recharge screen. */
    @Test
    public void theBatchPanelOffersItsWordsAndTheDiscountOpensRecharge() throws Exception {
        tap(popup, "更多");
        final View batch = player.findViewById(R.id.act_signle_buy_include_batch_buy_layout);
        assertTrue(MainScreensTest.waitFor(() -> batch.isShown()));
        assertTrue(shownTexts(batch), shownTexts(batch).contains("|免费读本书|限时充值折扣|"));
        assertFalse(player.findViewById(R.id.act_signle_buy_include_child_layout).isShown());
        assertTrue(tap(batch, "限时充值折扣"));
        assertEquals(R1Activity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    /** The player's close and more buttons, and the pause and close of its notification, show their icons. */
    @Test
    public void thePlayerAndItsNotificationShowTheirButtons() throws Exception {
        assertNotNull(((ImageView) player.findViewById(R.id.id_audio_play_act_close_iv)).getDrawable());
        assertNotNull(((ImageView) player.findViewById(R.id.id_audio_play_act_more_iv)).getDrawable());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        View shade = shadowOf(notifications).getNotification(1).contentView.apply(RuntimeEnvironment.getApplication(), null);
        ImageView pause = (ImageView) shade.findViewById(R.id.id_audio_play_ntf_pause);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertNotNull(pause.getDrawable());
        assertNotNull(((ImageView) shade.findViewById(R.id.id_audio_play_ntf_close)).getDrawable());
    }

    /**
     * The play list shows the book's three episodes once, though 下一集 was tapped while the
     * service still fetched them (both filled the loader's list: 共6集), under their count; its
     * auto-buy switch says what it is, and the priced episode shows its buy mark; each episode shows
     * its length (the server stand-in sent 0 seconds for each).
     */
    @Test
    public void thePlayListShowsEachEpisodeOnce() throws Exception {
        tap(player.getWindow().getDecorView(), "播放列表");
        AudioPlayListActivity list = Robolectric.buildActivity(AudioPlayListActivity.class,
                shadowOf(player).getNextStartedActivityForResult().intent).setup().get();
        final View sheet = list.getWindow().getDecorView();
        assertTrue(shownTexts(sheet), idleUntil(() -> shownTexts(sheet).contains("播放列表 (共3集)")));
        assertEquals("第一集 雨夜|时长 1''|第二集 灯下|时长 1''|第三集 天明|时长 1''|", rows((ListView) list.findViewById(R.id.act_audio_play_list)));
        ListView episodes = (ListView) list.findViewById(R.id.act_audio_play_list);
        ImageView priced = (ImageView) episodes.getAdapter().getView(2, null, episodes).findViewById(R.id.item_audio_play_list_buy_flag);
        assertEquals(View.VISIBLE, priced.getVisibility());
        assertNotNull(priced.getDrawable());
        assertTrue(laidOutTexts(sheet), before(sheet, "播放列表 (共3集)", "第一集 雨夜"));
        assertTrue(laidOutTexts(sheet), laidOutTexts(sheet).contains("|自动购买|开|"));
    }
}
