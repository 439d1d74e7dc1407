package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.Books;

/**
 * The online reader's chapters read across their pages, with text wrapped at the page's width by
 * the native graphics; against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineChaptersScreensTest extends ScreenServer {

    /** A new install, with no chapters or reading places kept by an earlier test. */
    @Before
    public void newInstall() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1001");
    }

    /** 星河旅人's chapters on the server, each its name and its text as the pages show it (no line breaks). */
    private Map<String, String> chapterTexts() {
        Map<String, String> texts = new LinkedHashMap<>();
        for (JsonObject c : Books.chapters(Books.book(backend.data, "1001"))) {
            texts.put(c.get("name").getAsString(), c.get("text").getAsString().replace("\n", ""));
        }
        return texts;
    }

    /**
     * The pages turned from the one shown, on to the book's end (the end page started) or back to
     * its first page, their texts joined in reading order under their chapter's title.
     */
    private static Map<String, String> read(BookReadingActivityNew reader, boolean on) throws Exception {
        Map<String, String> read = new LinkedHashMap<>();
        String shown = null;
        for (int i = 0; i < 20 && shadowOf(reader).peekNextStartedActivity() == null
                && !(text(reader, R.id.layout_reader_progress_chapter_title) + page(reader)).equals(shown); i++) {
            shown = text(reader, R.id.layout_reader_progress_chapter_title) + page(reader);
            read.merge(text(reader, R.id.layout_reader_progress_chapter_title), page(reader), on ? String::concat : (a, b) -> b + a);
            EpubReadingScreensTest.turn(reader, on);
        }
        return read;
    }

    /**
     * Pages turned on to the end and back again, in a font made bigger four times in the style
     * panel (a paragraph runs over pages), hold each chapter's text once, where pages and chapters meet.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlineChaptersTurnedOnAndBackShowEachChaptersTextOnce() throws Exception {
        BookReadingActivityNew reader = ReaderSettingsScreensTest.stylePanel();
        for (int i = 0; i < 4; i++) {
            reader.findViewById(R.id.layout_reader_style_font_size_plus).performClick();
            MainScreensTest.idle(1000);
        }
        reader.findViewById(R.id.layout_reader_style_root).performClick();
        assertTrue(ReaderScreensTest.opened(reader, ""));
        Map<String, String> texts = chapterTexts();
        assertFalse(page(reader), texts.get("第一章 旧货船").startsWith(page(reader) + "　　"));
        assertEquals(texts, read(reader, true));
        shadowOf(reader).getNextStartedActivity();
        assertEquals(texts, read(reader, false));
    }

    /** The book's row tapped on the shelf (in the app's group while it is unread): the reader it starts, the shelf left behind it. */
    private static ActivityController<BookReadingActivityNew> fromShelf(ActivityController<MainActivity> main) throws Exception {
        ViewGroup frame = (ViewGroup) main.get().findViewById(R.id.fg_book_shelf_frame_layout);
        RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(idleUntil(() -> laidOutTexts(books).contains("林远") || laidOutTexts(books).contains("Pelverix")));
        if (withText(books, "林远") == null) {
            StartPathsScreensTest.rowOf(books, "Pelverix").performClick();
            assertTrue(idleUntil(() -> withText(books, "林远") != null));
        }
        StartPathsScreensTest.rowOf(books, "林远").performClick();
        assertTrue(idleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null));
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                ReaderSettingsScreensTest.copy(shadowOf(main.get()).getNextStartedActivity())).setup();
        main.pause().stop();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader.get(), ""));
        return reader;
    }

    /**
     * A shelf book's free chapters, all chosen in the reader's 章节下载 and downloaded there (立即下载),
     * are read page by page once the book is opened again from the shelf with the server and the
     * network gone.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void freeChaptersDownloadedInTheReaderAreReadOfflineWhenTheShelfOpensTheBookAgain() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        new AddBookTask(RuntimeEnvironment.getApplication(), "1001", true).call();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        ActivityController<BookReadingActivityNew> reader = fromShelf(main);
        reader.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        BatchDownloadActivity batch = BuyPanelsScreensTest.chapterDownload(reader.get());
        ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        batch.onActionBarClick(withText(batch.getWindow().getDecorView(), "全选"));
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        File last = new File(PathUtil.getOnlineDatPath("1001", "100103"));
        assertTrue(idleUntil(() -> last.length() > 10));
        reader.get().findViewById(R.id.layout_reader_bottom_menu_top_left_layout).performClick();
        reader.pause();
        main.restart().start().resume();
        reader.stop().destroy();
        // the book's cover, opened over the shelf, closes before the book is tapped again
        assertTrue(MainScreensTest.waitFor(() -> ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildCount() == 1));

        backend.stop();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(chapterTexts(), read(fromShelf(main).get(), true));
    }
}
