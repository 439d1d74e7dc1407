package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.util.AppPreferences;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * A user's pass through local and online reading, audio books and comics, from the screens that
 * start them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalReadingScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        noBooksKept();
    }

    /** The first view under v that shows the text. */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The audio player as a book's detail page opens it, once the system has started its playback service. */
    private static AudioPlayActivity audioPlayer(int chapterMillis) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(chapterMillis, 0));
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class, readFrom1005()).setup().get();
        Robolectric.buildService(AudioPlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        final View root = onMobileData(player);
        assertTrue(idleUntil(() -> shownTexts(root).contains("第一集 雨夜") || shownTexts(root).contains("第二集 灯下")));
        return player;
    }

    /** While a chapter plays, the player's clock shows how far it has got. */
    @Test
    public void theAudioPlayersClockRunsWhileItPlays() throws Exception {
        View root = audioPlayer(600000).getWindow().getDecorView();
        MainScreensTest.idle(3000);
        assertTrue(shownTexts(root), shownTexts(root).matches(".*\\|00:0[1-9]\\|10:00\\|.*"));
    }

    /**
     * 定时 offers its times, and 30分钟 starts a countdown on the timer button that ticks each second
     * (it once re-posted itself at once, so the main thread never idled); 更多 offers 自动购买.
     */
    @Test
    public void theAudioPlayersSleepTimerCountsDownFromTheChosenTime() throws Exception {
        AudioPlayActivity player = audioPlayer(1000);
        View root = player.getWindow().getDecorView();

        find(root, "定时").performClick();
        View timer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("15分钟|30分钟|60分钟|90分钟|", shownTexts(timer));
        timer.findViewById(R.id.popup_audio_play_custom_time_30).performClick();
        MainScreensTest.idle(2000);
        assertTrue(shownTexts(root), shownTexts(root).contains("|29:5"));

        player.findViewById(R.id.id_audio_play_act_more_iv).performClick();
        MainScreensTest.idle(500);
        View more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("详情|自动购买|关闭自动购买|", shownTexts(more));
    }

    /** Read-aloud started in a book pauses the audio book that plays: its clock stops. */
    @Test
    public void readAloudPausesTheAudioBookThatPlays() throws Exception {
        View root = audioPlayer(600000).getWindow().getDecorView();
        readingAloud();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        MainScreensTest.idle(2000);
        assertTrue(shadowOf(tts).getSpokenTextList().size() > 0);
        String clock = shownTexts(root).replaceAll(".*\\|(\\d\\d:\\d\\d)\\|10:00\\|.*", "$1");
        MainScreensTest.idle(3000);
        assertEquals(clock, shownTexts(root).replaceAll(".*\\|(\\d\\d:\\d\\d)\\|10:00\\|.*", "$1"));
    }

    /** The book's auto-buy, on while untouched, turned off with 更多's 自动购买, stays off. */
    @Test
    public void autoBuyTurnedOffInTheAudioPlayerStaysOff() throws Exception {
        AudioPlayActivity player = audioPlayer(600000);
        player.findViewById(R.id.id_audio_play_act_more_iv).performClick();
        MainScreensTest.idle(500);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_audio_play_more_auto_pay).performClick();
        assertEquals("已关闭自动购买", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_book_reading_tv)).getText());
        player.findViewById(R.id.id_audio_play_act_more_iv).performClick();
        MainScreensTest.idle(500);
        View more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("详情|自动购买|开启自动购买|", shownTexts(more));
    }

    /**
     * Left while it plays and opened again from the book's page, the player still offers the priced
     * third episode to a member without coins when the free second one ends (the service keeps the
     * first player's loader, which told only the closed player).
     */
    @Test
    public void aPlayerOpenedAgainOffersThePricedEpisodeWhenTheFreeOnesEnd() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        loggedInMember(0);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ActivityController<AudioPlayActivity> first = Robolectric.buildActivity(AudioPlayActivity.class, readFrom1005());
        first.setup();
        ServiceController<AudioPlayService> service = Robolectric.buildService(AudioPlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        View root = onMobileData(first.get());
        assertTrue(idleUntil(() -> shownTexts(root).contains("第一集 雨夜")));
        first.pause().stop().destroy();

        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayActivity again = Robolectric.buildActivity(AudioPlayActivity.class, readFrom1005()).setup().get();
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        View face = onMobileData(again);
        assertTrue(idleUntil(() -> shownTexts(face).contains("第一集 雨夜")));
        find(face, "下一集").performClick();
        assertTrue(MainScreensTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shownTexts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).contains("第三集 天明")));
    }

    private static Intent readFrom1005() throws Exception {
        BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1005", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("周野")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    /** On mobile data the player asks first. */
    private static View onMobileData(AudioPlayActivity player) throws Exception {
        MainScreensTest.idle(1000);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续播放").performClick();
        return player.getWindow().getDecorView();
    }

    /** The headset's buttons: next moves on to the next episode, and one press of its key pauses. */
    @Test
    public void theHeadsetButtonsMoveOnAndPause() throws Exception {
        View root = audioPlayer(600000).getWindow().getDecorView();
        headset(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(MainScreensTest.waitFor(() -> shownTexts(root).contains("|第二集 灯下|")));
        headset(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(MainScreensTest.waitFor(() -> shownTexts(root).contains("|第二集 灯下|") && shownTexts(root).contains("|播放|")));
    }

    private static void headset(int key) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
    }

    /** The chapter download of a book being read: the chapters the reader has already kept say so. */
    @Test
    public void theChapterDownloadMarksTheChaptersAlreadyKept() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_download_chapters).performClick();
        BatchDownloadActivity batch = Robolectric.buildActivity(BatchDownloadActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        chapters.performItemClick(null, 0, 0);
        String first = shownTexts(chapters.getAdapter().getView(1, null, chapters));
        assertTrue(first, first.startsWith("已下载|第一章 旧货船|免费|"));
        // A kept chapter can't be picked.
        chapters.performItemClick(null, 1, 0);
        assertTrue(shownTexts(batch.getWindow().getDecorView()).contains("合计：0章|"));
    }

    /** A book file imported before (opened from another app) is marked 已导入 in the shelf's file browser. */
    @Test
    public void theFileBrowserMarksABookAlreadyImported() throws Exception {
        MainScreensTest.grantStorage();
        File file = MainScreensTest.bookFile("books/fog.txt", "第一章 雾\n镇上的人都在等船。\n");
        MainScreensTest.bookFile("books/rain.txt", "第一章 雨\n雨下了一整夜。\n");
        importBook(file);

        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                FileBrowserActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        final ListView list = (ListView) browser.findViewById(R.id.act_file_browser_lv);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // Each row: the name, its type and size, then 已导入 or an empty checkbox.
        String shown = rows(list);
        assertTrue(shown, shown.matches("(?s).*fog\\.txt\n[^|]*\\|已导入\\|.*"));
        assertTrue(shown, shown.matches("(?s).*rain\\.txt\n[^|]*\\|\\|.*"));
    }

    /**
     * Wi-Fi 传书 from the shelf's add menu: its panel, shown over the shelf's dim backdrop, is
     * white, so its address can be read (it was see-through).
     */
    @Test
    public void theWifiUploadPanelShowsItsAddressOnAWhitePanel() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        View sortMenuEntry = new View(main);
        sortMenuEntry.setId(R.id.popup_book_sort_tv_sort_import_book);
        ((View.OnClickListener) main.getSupportFragmentManager().findFragmentByTag("BookShelfFragment")).onClick(sortMenuEntry);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_shelf_add_wifi_upload_2).performClick();
        ServiceController<com.pelverix.nanohttpd.WifiUploadService> service = Robolectric.buildService(com.pelverix.nanohttpd.WifiUploadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        try {
            assertTrue(MainScreensTest.waitFor(() -> shownTexts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).contains(":15612")));
            View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            assertEquals(0xFFFFFFFF, ((android.graphics.drawable.ColorDrawable) panel.getBackground()).getColor());
        } finally {
            service.destroy();
        }
    }

    /** The reader's style panel (设置) offers one brightness slider: the night one stays hidden in day mode. */
    @Test
    public void theStylePanelShowsOneBrightnessSlider() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        View panel = reader.findViewById(R.id.layout_reader_style_root);
        assertTrue(panel.isShown());
        assertEquals(1, shownSeekBars(panel));
    }

    private static int shownSeekBars(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return 0;
        }
        int n = v instanceof SeekBar ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += shownSeekBars(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    /** Read-aloud (朗读): its menu offers the stop timer's times from the first session on, and one speed slider. */
    @Test
    public void theReadAloudMenuNamesItsTimerChoices() throws Exception {
        BookReadingActivityNew reader = readingAloud();
        View menu = reader.findViewById(R.id.layout_reader_yuyin_menu_root);
        assertEquals("15分钟|30分钟|60分钟|90分钟|", shownTexts(menu.findViewById(R.id.layout_reader_yuyin_timer_radio_group)));
        int speedSliders = 0;
        for (int i = 0; i < ((ViewGroup) menu).getChildCount(); i++) {
            speedSliders += shownSeekBars(((ViewGroup) menu).getChildAt(i));
        }
        assertEquals(1, speedSliders);
    }

    /** 全文搜索 in a TXT book: the hit tapped in the results opens the reader at its page (it opened pages before it). */
    @Test
    public void aSearchHitInATxtBookOpensItsPage() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 1500; i++) {
            text.append(String.format("第%04d段，清晨的雾还没有散去。\n", i));
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mist.txt");
        java.nio.file.Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
        BookReadingActivityNew reader = openImported(file);
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_search_tv).performClick();
        Intent searchIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookReadSearchActivity search = Robolectric.buildActivity(BookReadSearchActivity.class, searchIntent).setup().get();
        typeAndPressTheKeyboardsKey((TextView) search.findViewById(R.id.layout_actionbar_search_edittext), "第0700段");
        final ListView hits = (ListView) search.findViewById(R.id.layout_reader_search_lv);
        assertTrue(idleUntil(() -> hits.getAdapter().getCount() > 0));
        hits.performItemClick(null, hits.getHeaderViewsCount(), 0);
        shadowOf(reader).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(idleUntil(() -> page(reader).contains("第0700段")));
    }

    /** 全文搜索's hits show the book's text around the word, not the file name that the reader keeps in each chapter's title slot. */
    @Test
    public void aSearchHitAtAChaptersStartShowsOnlyTheBooksText() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mist.txt");
        java.nio.file.Files.write(file.toPath(), "雾从河面上升起来。\n".getBytes("UTF-8"));
        BookReadSearchActivity hitsScreen = openFullTextSearch(openImported(file));
        typeAndPressTheKeyboardsKey((TextView) hitsScreen.findViewById(R.id.layout_actionbar_search_edittext), "雾");
        final ListView hits = (ListView) hitsScreen.findViewById(R.id.layout_reader_search_lv);
        assertTrue(idleUntil(() -> hits.getAdapter().getCount() > 0));
        assertTrue(rows(hits), rows(hits).startsWith("雾从河面上升起来。|"));
    }

    /** A TXT line that starts exactly where a 20 KB chapter ends is read: 全文搜索 finds it (both chapters skipped it). */
    @Test
    public void aTxtLineStartingAtAChaptersEdgeIsRead() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 400; i++) {
            // 64 bytes a line: line 321 starts at byte 20480.
            text.append(String.format("第%03d行山路很长他走了一整天天黑时才到镇上啊\n", i));
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "road.txt");
        java.nio.file.Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
        BookReadSearchActivity hitsScreen = openFullTextSearch(openImported(file));
        typeAndPressTheKeyboardsKey((TextView) hitsScreen.findViewById(R.id.layout_actionbar_search_edittext), "第321行");
        final ListView hits = (ListView) hitsScreen.findViewById(R.id.layout_reader_search_lv);
        assertTrue(idleUntil(() -> hits.getAdapter().getCount() > 0));
    }

    /**
     * An EPUB whose table of contents names only the first of each chapter's files (eight in its
     * spine, two chapters): 目录 lists the chapters by their titles, each following file under its
     * chapter's, not by the package's ids of the files.
     */
    @Test
    public void anEpubsContentsNameItsChaptersThatRunOverSeveralFiles() throws Exception {
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            manifest.append("<item id=\"x" + i + "\" href=\"Text/part" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"x" + i + "\"/>");
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "parts.epub");
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file));
        String[][] entries = {
                {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<package><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>"},
                {"OEBPS/toc.ncx", "<ncx><navMap>"
                        + "<navPoint><navLabel><text>第一章 渡口</text></navLabel><content src=\"Text/part1.xhtml\"/></navPoint>"
                        + "<navPoint><navLabel><text>第二章 河岸</text></navLabel><content src=\"Text/part5.xhtml\"/></navPoint></navMap></ncx>"}};
        for (String[] e : entries) {
            zip.putNextEntry(new java.util.zip.ZipEntry(e[0]));
            zip.write(e[1].getBytes("UTF-8"));
        }
        for (int i = 1; i <= 8; i++) {
            zip.putNextEntry(new java.util.zip.ZipEntry("OEBPS/Text/part" + i + ".xhtml"));
            zip.write(("<html><body><p>第" + i + "节</p></body></html>").getBytes("UTF-8"));
        }
        zip.close();
        BookReadingActivityNew reader = openImported(file);
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
        BookDirNewActivity dir = Robolectric.buildActivity(BookDirNewActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        View contents = dir.findViewById(R.id.act_book_dir_list_lv);
        assertTrue(idleUntil(() -> shownTexts(contents).contains("|第二章 河岸|")));
        assertTrue(shownTexts(contents), shownTexts(contents).startsWith("第一章 渡口||　　第一章 渡口~2|"));
    }

    /**
     * A local book read a little, deleted with a long press on the shelf and imported again, shows
     * no progress on the shelf, as it opens at its start (the shelf kept the deleted reading record).
     */
    @Test
    public void aLocalBookDeletedAndImportedAgainShowsNoProgress() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
        File file = MainScreensTest.bookFile("books/tide.txt", "第一章 潮\n潮水退了。\n");
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntent(RuntimeEnvironment.getApplication(), importBook(file))).setup();
        MainScreensTest.idle(3000);
        reader.pause().stop().destroy();

        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(MainScreensTest.waitFor(() -> shelfRow(main, "tide") != null));
        assertTrue(shownTexts(shelfRow(main, "tide")), !shownTexts(shelfRow(main, "tide")).contains("已读:0.0%"));
        shelfRow(main, "tide").performLongClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除此书") != null));
        View delete = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除此书");
        while (!delete.isClickable()) {
            delete = (View) delete.getParent();
        }
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(idleUntil(() -> !MainScreensTest.shelfTitles().contains("tide.txt")));

        importBook(file);
        MainActivity again = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(MainScreensTest.waitFor(() -> shelfRow(again, "tide") != null));
        assertTrue(shownTexts(shelfRow(again, "tide")), shownTexts(shelfRow(again, "tide")).contains("已读:0.0%"));
    }

    /** The shelf's row that shows the text, scrolling down to it as a user does; or null. */
    static View shelfRow(MainActivity main, String text) {
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        android.support.v7.widget.RecyclerView books = (android.support.v7.widget.RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        books.scrollBy(0, -100000);
        while (true) {
            for (int i = 0; i < books.getChildCount(); i++) {
                if (shownTexts(books.getChildAt(i)).contains(text)) {
                    return books.getChildAt(i);
                }
            }
            if (!books.canScrollVertically(1)) {
                return null;
            }
            books.scrollBy(0, books.getHeight() / 2);
        }
    }
}
