package com.pelverix.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.pay.PayChannel;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.soltebex.pay.PayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.User;

/** Audio books, the player's buy and recharge panels and its play list: 夜雨声 from its page. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayListScreensTest extends ScreenServer {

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

    /**
     * 播放列表's 批量下载 from 第一集: all three episodes chosen and bought (20 coins); the list, back
     * on the screen, no longer flags 第三集 to buy, and 第三集 picked there plays from the device
     * with the server out of reach.
     */
    @Test
    public void episodesDownloadedFromThePlayListPlayFromTheDevice() throws Exception {
        noBooksKept();
        User me = loggedInMember(100);
        List<DataSource> kept = new ArrayList<>();
        for (String episode : new String[] {"100501", "100502", "100503"}) {
            kept.add(DataSource.toDataSource(PathUtil.getChapterMp3Path("1005", episode)));
        }
        AudioPlayActivity player = jobs.player(600000);
        final View face = player.getWindow().getDecorView();
        StoreDetailScreensTest.tap(face, "播放列表");
        ActivityController<AudioPlayListActivity> list = Robolectric.buildActivity(AudioPlayListActivity.class,
                shadowOf(player).getNextStartedActivityForResult().intent).setup();
        final ListView episodes = (ListView) list.get().findViewById(R.id.act_audio_play_list);
        assertTrue(idleUntil(() -> rows(episodes).contains("第三集 天明")));
        assertTrue(laidOut(episodes).getChildAt(2).findViewById(R.id.item_audio_play_list_buy_flag).isShown());
        StoreDetailScreensTest.tap(list.get().getWindow().getDecorView(), "批量下载");
        BatchDownloadActivity batch = Robolectric.buildActivity(BatchDownloadActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        batch.onActionBarClick(withText(batch.getWindow().getDecorView(), "全选"));
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        assertTrue(idleUntil(() -> me.coin == 80 && new File(PathUtil.getChapterMp3Path("1005", "100503")).length() > 0));
        batch.finish();
        list.pause().resume();
        assertFalse(laidOut(episodes).getChildAt(2).findViewById(R.id.item_audio_play_list_buy_flag).isShown());
        backend.stop();
        // from here the media player opens only the episodes' files on the device
        ShadowMediaPlayer.setMediaInfoProvider(source -> kept.contains(source) ? new ShadowMediaPlayer.MediaInfo(600000, 0) : null);
        StoreDetailScreensTest.tap(episodes, "第三集 天明");
        shadowOf(player).receiveResult(list.get().getIntent(), shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("第三集 天明|00:0")));
        MainScreensTest.idle(2000);
        assertTrue(shownTexts(face), shownTexts(face).contains("第三集 天明|00:0") && shownTexts(face).contains("|暂停|"));
    }
}
