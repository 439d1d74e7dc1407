package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.User;

/** Audio books as a listener plays them, from 夜雨声's page: its episodes, and what else plays beside them. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsScreensTest extends ScreenServer {

    private ActivityController<AudioPlayActivity> player;

    private ServiceController<AudioPlayService> service;

    /** The player and its service outlive a test unless closed (the service's instance is static). */
    @After
    public void closePlayer() {
        close(player, service);
    }

    /** Closes the player screen and the play service that a test started, if it started them. */
    static void close(ActivityController<AudioPlayActivity> player, ServiceController<AudioPlayService> service) {
        if (player != null) {
            player.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** 夜雨声's player from its page, from its first episode, once it plays (继续播放 on mobile data). */
    AudioPlayActivity player(int episodeMillis) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(episodeMillis, 0));
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1005");
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1005", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("周野")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        player = Robolectric.buildActivity(AudioPlayActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        service = Robolectric.buildService(AudioPlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
        assertTrue(idleUntil(() -> shownTexts(player.get().getWindow().getDecorView()).contains("第一集 雨夜")));
        return player.get();
    }

    /** A member with coins and auto-buy turned off in 更多 buys the priced 第三集 with its popup's 购买本集: 20 coins go, and it plays. */
    @Test
    public void aPricedEpisodeBoughtInItsPopupPlays() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        noBooksKept();
        User me = loggedInMember(100);
        final View face = player(600000).getWindow().getDecorView();
        player.get().findViewById(R.id.id_audio_play_act_more_iv).performClick();
        MainScreensTest.idle(500);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_audio_play_more_auto_pay).performClick();
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下")));
        withText(face, "下一集").performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        withText(popup, "购买本集").performClick();
        assertTrue(idleUntil(() -> me.coin == 80 && shownTexts(face).contains("第三集 天明|00:0")));
    }

    /** Episodes picked in the chapter download play from the device while the server is out of reach: 下一集 plays 第二集's and 第三集's files. */
    @Test
    public void downloadedEpisodesPlayFromTheDevice() throws Exception {
        noBooksKept();
        User me = loggedInMember(100);
        List<DataSource> kept = new ArrayList<>();
        for (String episode : new String[] {"100501", "100502", "100503"}) {
            kept.add(DataSource.toDataSource(PathUtil.getChapterMp3Path("1005", episode)));
        }
        final View face = player(600000).getWindow().getDecorView();
        player.get().findViewById(R.id.id_audio_play_act_download_tv).performClick();
        BatchDownloadActivity batch = Robolectric.buildActivity(BatchDownloadActivity.class, shadowOf(player.get()).getNextStartedActivity()).setup().get();
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        batch.onActionBarClick(withText(batch.getWindow().getDecorView(), "全选"));
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        assertTrue(idleUntil(() -> me.coin == 80 && new File(PathUtil.getChapterMp3Path("1005", "100503")).length() > 0));
        backend.stop();
        // from here the media player opens only the episodes' files on the device
        ShadowMediaPlayer.setMediaInfoProvider(source -> kept.contains(source) ? new ShadowMediaPlayer.MediaInfo(600000, 0) : null);
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下|00:0")));
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第三集 天明|00:0")));
    }

    /** 分享 in the player, once its cover shows, hands the cover to 微信 as the share's image, beside the book's text. */
    @Test
    public void theBooksShareFromThePlayerCarriesItsCover() throws Exception {
        PathUtil.mkAllDirs(); // as the launcher does at each start
        noBooksKept();
        loggedInMember(0);
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareImgUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wechat, send);
        final AudioPlayActivity face = player(600000);
        assertTrue(idleUntil(() -> ((ImageView) face.findViewById(R.id.id_audio_play_act_icon_iv)).getDrawable() != null));
        face.findViewById(R.id.id_audio_play_act_share_tv).performClick();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        ListView platforms = ShadowAlertDialog.getLatestAlertDialog().getListView();
        platforms.performItemClick(platforms.getAdapter().getView(0, null, platforms), 0, 0); // 微信
        Intent shared = shadowOf(face).getNextStartedActivity();
        while (!Intent.ACTION_SEND.equals(shared.getAction())) { // the login's screens come first
            shared = shadowOf(face).getNextStartedActivity();
        }
        assertEquals("image/*", shared.getType());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("夜雨声") && shared.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    /**
     * The playing notification tapped while the player is open brings that player back, 第二集 playing
     * on, with no second player asking about mobile data again (the manifest let each tap open another
     * player, so its onNewIntent was never reached).
     */
    @Test
    public void theNotificationBringsBackTheOpenPlayer() throws Exception {
        final View face = player(600000).getWindow().getDecorView();
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下")));
        Dialog mobileData = ShadowDialog.getLatestDialog();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        ActivityInfo screen = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(tapped.getComponent(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, screen.launchMode);
        player.newIntent(tapped);
        service.startCommand(0, 2);
        MainScreensTest.idle(2000);
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("夜雨声|周野|") && shownTexts(face).contains("第二集 灯下|") && shownTexts(face).contains("|暂停|")));
        assertFalse(ShadowDialog.getLatestDialog() != mobileData && ShadowDialog.getLatestDialog().isShowing());
    }
}
