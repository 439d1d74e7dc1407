package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;


import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.api.ConfigManager;
import server.AppServer;
import server.User;

/** Downloads the app starts: a file book's whole download and its retry, a cloud shelf book's, the app update's package. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsScreensTest extends ScreenServer {

    /** 阅读 on 古城往事's detail page with the server out of reach says the download failed; tapped again once it is back, the book downloads and opens. */
    @Test
    public void aFileBooksDownloadThatFailedIsDoneWhenTappedAgain() throws Exception {
        // not downloaded by an earlier test (the app's folders outlive a test)
        new File(PathUtil.getBookDefaultDir(), "1006.etxt").delete();
        ConfigManager.refreshConfigs(RuntimeEnvironment.getApplication());
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1006", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("江南客")));
        backend.stop();
        detail.findViewById(R.id.act_book_details_read).performClick();
        assertTrue(idleUntil(() -> "下载失败,请稍后再试".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals(null, shadowOf(detail).peekNextStartedActivity());

        // the server is back (its key secret made anew, which the app's configs fetch again)
        backend = AppServer.start();
        ConfigManager.setServerUrl(backend.url());
        ConfigManager.refreshConfigs(RuntimeEnvironment.getApplication());
        detail.findViewById(R.id.act_book_details_read).performClick();
        assertTrue(idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null));
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        SimpleReaderView page = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        assertTrue(idleUntil(() -> page.getCurPageInfo() != null && page.getCurPageInfo().getPlainText().contains("古城的城门每天清晨打开")));
    }

    /** The main screen's update dialog: 升级 downloads the offered package and hands it to the installer. */
    @Test
    public void theUpdatesPackageDownloadsAndGoesToTheInstaller() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        // Not the first start, which shows a theme tip ahead of other popups.
        SupperApplication.launchCount.set(-1);
        Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        final Dialog[] update = new Dialog[1];
        assertTrue(MainScreensTest.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.layout_app_update_btn) != null) {
                    update[0] = d;
                }
            }
            return update[0] != null;
        }));
        update[0].findViewById(R.id.layout_app_update_btn).performClick();
        final Intent[] install = new Intent[1];
        assertTrue(MainScreensTest.waitFor(() -> {
            install[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return install[0] != null && Intent.ACTION_VIEW.equals(install[0].getAction());
        }));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // a file URI can't leave the app from Android 7 on: the installer reads the package through the app's FileProvider
        assertEquals("content", install[0].getData().getScheme());
        try (InputStream apk = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install[0].getData())) {
            assertTrue(apk.read() >= 0);
        }
    }

    /** A file book on the cloud shelf (古城往事, read elsewhere): its row's download icon shows, and once the book is downloaded the row says 已下载 in its place. */
    @Test
    public void aCloudShelfsFileBookDownloadsAndItsRowSaysSo() throws Exception {
        ConfigManager.refreshConfigs(RuntimeEnvironment.getApplication());
        memberWhoReadElsewhere("1006");
        final UserCloudBookShelfActivity books = cloudShelfBooksShowing("古城往事");
        final ListView rows = laidOut((ListView) books.findViewById(R.id.act_user_cloud_bf_book_list));
        ImageView download = (ImageView) rowWith(rows, "古城往事").findViewById(R.id.item_user_cloud_bf_list_download);
        assertNotNull(download.getDrawable());
        download.performClick();
        assertTrue(idleUntil(() -> "下载完成,已放入书架!".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        laidOut(rows);
        assertTrue(shownTexts(rows), shownTexts(rowWith(rows, "古城往事")).endsWith("|已下载|"));
    }

    /** 下载 on 夜雨声's player: all its episodes chosen show their count in 集, their size and the priced one's coins; 立即购买 buys it and downloads all three. */
    @Test
    public void anAudioBooksEpisodesShowTheirSizeAndDownload() throws Exception {
        noBooksKept();
        User u = loggedInMember(100);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1005", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("周野")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        Robolectric.buildService(AudioPlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        MainScreensTest.idle(300);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
        assertTrue(idleUntil(() -> shownTexts(player.getWindow().getDecorView()).contains("第一集 雨夜")));
        player.findViewById(R.id.id_audio_play_act_download_tv).performClick();
        final BatchDownloadActivity batch = Robolectric.buildActivity(BatchDownloadActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        batch.onActionBarClick(withText(batch.getWindow().getDecorView(), "全选"));
        // three silent episodes of 4160 bytes each, counted in 集 as the play list counts them
        String shown = laidOutTexts(batch.getWindow().getDecorView());
        assertTrue(shown, shown.contains("|第1-3集|") && shown.contains("|合计：3集 (0.01M) |20金币|余额：100 金币|立即购买|"));
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        assertTrue(String.valueOf(u.coin), idleUntil(() -> u.coin == 80 && new File(PathUtil.getChapterMp3Path("1005", "100501")).length() > 0
                && new File(PathUtil.getChapterMp3Path("1005", "100503")).length() > 0));
    }

    /** A VIP's chapter download of a comic (猫咪日记, not a VIP book): 第3话 shows its 20 coins struck, with their unit, beside the 16 it costs, and 16 are taken. */
    @Test
    public void aVipsChapterDownloadShowsTheFullPriceStruckAndTakesEightyPercent() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        noBooksKept();
        User me = loggedInMember(100);
        final CartoonReadingActivity comic = VipJobsScreensTest.vipAtComicsThirdChapter();
        final BatchDownloadActivity batch = ComicJobsScreensTest.batchDownload(comic);
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        chapters.performItemClick(null, 0, 0);
        chapters.performItemClick(null, 3, 0);
        String shown = shownTexts(batch.getWindow().getDecorView());
        assertTrue(shown, shown.contains("|20|金币|16金币 （VIP专享8折优惠）|"));
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        assertTrue(String.valueOf(me.coin), idleUntil(() -> me.coin == 84));
    }
}
