package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.db.BookDao;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;
import server.User;

/** Audio books: 夜雨声's player from its page, moved by its buttons, the headset's and the notification's. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerButtonsScreensTest extends ScreenServer {

    /** Opens 夜雨声's player as AudioJobsScreensTest does, and closes it after each test. */
    private final AudioJobsScreensTest jobs = new AudioJobsScreensTest();

    @After
    public void closePlayer() {
        jobs.closePlayer();
    }

    /** A press of a headset or remote's media button, as the system hands it to the app. */
    private static void pressMediaButton(int keyCode) {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON);
        press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        RuntimeEnvironment.getApplication().sendBroadcast(press);
    }

    /** 更多's 自动购买 in the player, tapped while auto-buy is on. */
    private static void turnAutoBuyOff(AudioPlayActivity player) throws Exception {
        player.findViewById(R.id.id_audio_play_act_more_iv).performClick();
        MainScreensTest.idle(500);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_audio_play_more_auto_pay).performClick();
    }

    /** 上一集 at 第二集 plays 第一集 again from its start. */
    @Test
    public void thePreviousEpisodePlaysFromItsStart() throws Exception {
        final View face = jobs.player(600000).getWindow().getDecorView();
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下|00:0")));
        withText(face, "上一集").performClick();
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("第一集 雨夜|00:0")));
    }

    /** The headset's next button plays 第二集; its previous button goes back to 第一集. */
    @Test
    public void theHeadsetsNextAndPreviousButtonsMoveBetweenEpisodes() throws Exception {
        final View face = jobs.player(600000).getWindow().getDecorView();
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("第二集 灯下|00:0")));
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("第一集 雨夜|00:0")));
    }

    /** One press of the headset's button pauses the episode that plays; one more plays it on. */
    @Test
    public void theHeadsetsButtonPausesAndPlays() throws Exception {
        final View face = jobs.player(600000).getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("|暂停|")));
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        MainScreensTest.idle(1000);
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("|播放|")));
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        MainScreensTest.idle(1000);
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("|暂停|")));
    }

    /** A member with 100 coins, no episode kept or known bought by an earlier test. */
    private User memberWith100Coins() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        noBooksKept();
        return loggedInMember(100);
    }

    /** The player's notification button (id) tapped: the service gets the intent it sends, as the system hands it on. */
    private static void tapNotification(int id, int startId) {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        View shown = shadowOf(notifications).getNotification(1).contentView.apply(RuntimeEnvironment.getApplication(), null);
        shown.findViewById(id).performClick();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ((AudioPlayService) AudioPlayService.getInstance()).onStartCommand(tapped, 0, startId);
    }

    /** The notification's pause button pauses the player, and its play button plays on. */
    @Test
    public void theNotificationsPauseAndPlayButtonsWork() throws Exception {
        final View face = jobs.player(600000).getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("|暂停|")));
        tapNotification(R.id.id_audio_play_ntf_pause, 3);
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("|播放|")));
        tapNotification(R.id.id_audio_play_ntf_play, 4);
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("|暂停|")));
    }

    /** With auto-buy on, as it is untouched, 下一集 to the priced 第三集 buys it for a member with coins: 20 coins go, and it plays. */
    @Test
    public void aPricedEpisodeIsBoughtByItselfWithAutoBuyOn() throws Exception {
        User me = memberWith100Coins();
        final View face = jobs.player(600000).getWindow().getDecorView();
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下")));
        withText(face, "下一集").performClick();
        assertTrue(shownTexts(face), idleUntil(() -> me.coin == 80 && shownTexts(face).contains("第三集 天明|00:0")));
    }

    /** The priced 第三集 picked in 播放列表, auto-buy turned off, offers its buy popup; 购买本集 there buys it and plays it. */
    @Test
    public void aPricedEpisodePickedInThePlayListIsBoughtInItsPopup() throws Exception {
        User me = memberWith100Coins();
        AudioPlayActivity player = jobs.player(600000);
        final View face = player.getWindow().getDecorView();
        turnAutoBuyOff(player);
        StoreDetailScreensTest.tap(face, "播放列表");
        AudioPlayListActivity list = Robolectric.buildActivity(AudioPlayListActivity.class,
                shadowOf(player).getNextStartedActivityForResult().intent).setup().get();
        final ListView episodes = (ListView) list.findViewById(R.id.act_audio_play_list);
        assertTrue(idleUntil(() -> rows(episodes).contains("第三集 天明")));
        StoreDetailScreensTest.tap(laidOut(episodes), "第三集 天明");
        shadowOf(player).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        withText(popup, "购买本集").performClick();
        assertTrue(shownTexts(face), idleUntil(() -> me.coin == 80 && shownTexts(face).contains("第三集 天明|00:0")));
    }

    /** The player's close, on 夜雨声 not kept, asks 喜欢本书就放入书架吧！; its OK puts the book on the shelf and closes the player. */
    @Test
    public void closingThePlayerOffersTheShelfAndItsOkKeepsTheBook() throws Exception {
        noBooksKept();
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BookDao.class).deleteBookById("1005");
        AudioPlayActivity player = jobs.player(600000);
        MainScreensTest.idle(2000);
        player.findViewById(R.id.id_audio_play_act_close_iv).performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("喜欢本书就放入书架吧！")));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(idleUntil(() -> player.isFinishing() && MainScreensTest.shelfTitles().contains("夜雨声")));
    }

    /** Two quick presses of the headset's button play the next episode, 第二集. */
    @Test
    public void twoQuickPressesOfTheHeadsetsButtonPlayTheNextEpisode() throws Exception {
        final View face = jobs.player(600000).getWindow().getDecorView();
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        MainScreensTest.idle(1000);
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("第二集 灯下|00:0") && shownTexts(face).contains("|暂停|")));
    }

    /** The notification's close pauses the episode and takes the notification away. */
    @Test
    public void theNotificationsClosePausesAndRemovesIt() throws Exception {
        final View face = jobs.player(600000).getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("|暂停|")));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        tapNotification(R.id.id_audio_play_ntf_close, 3);
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("|播放|") && shadowOf(notifications).getNotification(1) == null));
    }

    /** The buy popup's 更多, auto-buy turned off, buys 后1集 with 立即购买: 20 coins go, and 下一集 plays 第三集. */
    @Test
    public void theEpisodeAfterBoughtInTheBatchPanelPlays() throws Exception {
        User me = memberWith100Coins();
        AudioPlayActivity player = jobs.player(600000);
        final View face = player.getWindow().getDecorView();
        turnAutoBuyOff(player);
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下")));
        withText(face, "下一集").performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        withText(popup, "更多").performClick();
        final View batch = player.findViewById(R.id.act_signle_buy_include_batch_buy_layout);
        assertTrue(MainScreensTest.waitFor(() -> batch.isShown()));
        withText(batch, "立即购买").performClick();
        assertTrue(idleUntil(() -> me.coin == 80 && ShadowToast.showedToast("购买成功!")));
        withText(face, "下一集").performClick();
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("第三集 天明|00:0")));
    }

    /** At 第二集 the notification names the book and 第二集. */
    @Test
    public void theNotificationNamesTheBookAndTheEpisodePlaying() throws Exception {
        final View face = jobs.player(600000).getWindow().getDecorView();
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下|00:0")));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        View shown = shadowOf(notifications).getNotification(1).contentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals("夜雨声|第二集 灯下|", shownTexts(shown));
    }

    /** 播放列表 at 第二集 marks 第二集 as playing, in the playing colour, and flags the priced 第三集 to buy. */
    @Test
    public void thePlayListMarksTheEpisodePlayingAndThePricedOne() throws Exception {
        noBooksKept();
        AudioPlayActivity player = jobs.player(600000);
        final View face = player.getWindow().getDecorView();
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下|00:0")));
        StoreDetailScreensTest.tap(face, "播放列表");
        AudioPlayListActivity list = Robolectric.buildActivity(AudioPlayListActivity.class,
                shadowOf(player).getNextStartedActivityForResult().intent).setup().get();
        final ListView episodes = (ListView) list.findViewById(R.id.act_audio_play_list);
        assertTrue(idleUntil(() -> rows(episodes).contains("第三集 天明")));
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < laidOut(episodes).getChildCount(); i++) {
            View row = episodes.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.item_audio_play_list_title);
            marks.append(title.getText()).append(title.getCurrentTextColor() == player.getResources().getColor(R.color.col_529bff) ? "*" : "")
                    .append(row.findViewById(R.id.item_audio_play_list_current_play_flag).isShown() ? " playing" : "")
                    .append(row.findViewById(R.id.item_audio_play_list_buy_flag).isShown() ? " priced" : "").append('|');
        }
        assertEquals("第一集 雨夜|第二集 灯下* playing|第三集 天明 priced|", marks.toString());
    }

    /** 夜雨声 opened again at 第二集, where it was left: 上一集 plays 第一集 from its start. */
    @Test
    public void thePreviousEpisodeOfTheOneLeftPlays() throws Exception {
        AudioJobsScreensTest first = new AudioJobsScreensTest();
        final View face = first.player(600000).getWindow().getDecorView();
        withText(face, "下一集").performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第二集 灯下|00:0")));
        first.closePlayer();
        ActivityController<AudioPlayActivity> player = Robolectric.buildActivity(AudioPlayActivity.class, MediaScreensTest.readFromItsPage("1005", "周野")).setup();
        ServiceController<AudioPlayService> service = Robolectric.buildService(AudioPlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        try {
            assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
            final View again = player.get().getWindow().getDecorView();
            assertTrue(shownTexts(again), idleUntil(() -> shownTexts(again).contains("第二集 灯下|")));
            withText(again, "上一集").performClick();
            assertTrue(shownTexts(again), idleUntil(() -> shownTexts(again).contains("第一集 雨夜|00:0") && shownTexts(again).contains("|暂停|")));
        } finally {
            AudioJobsScreensTest.close(player, service);
        }
    }

    /** 夜雨声, kept on the shelf and listened to, is listed in the shelf's 阅读记录, and its row opens its page. */
    @Test
    public void anAudioBookListenedToIsListedInTheReadingRecord() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
        new AddBookTask(RuntimeEnvironment.getApplication(), "1005", true).call();
        AudioJobsScreensTest listened = new AudioJobsScreensTest();
        listened.player(600000);
        listened.closePlayer();
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        MyReadingRecordActivity record = HistoryJobsScreensTest.readingRecordListing(main, "夜雨声|周野|");
        StoreDetailScreensTest.tap(record.getWindow().getDecorView(), "夜雨声");
        Intent opened = shadowOf(record).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), opened.getComponent().getClassName());
    }
}
