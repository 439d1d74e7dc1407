package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.NoteRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens that the reader opens beside its page: the contents screen with its tabs, and the
 * online dictionary. The server is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSideScreensTest extends ScreenServer {

    static BookReadingActivityNew reader() throws Exception {
        return reader("1001");
    }

    private static BookReadingActivityNew reader(String bookId) throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), bookId)).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        return reader;
    }

    /** The reader's 目录, as its bottom menu opens it. */
    static BookDirNewActivity contents(BookReadingActivityNew reader) {
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
        return Robolectric.buildActivity(BookDirNewActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
    }

    /** A long press on a line selects it; 笔记 opens the note editor, where a remark is written and kept. */
    private static void writeANote(BookReadingActivityNew reader) {
        ReaderScreensTest.selectALine(reader).findViewById(R.id.popup_book_reading_action_notes).performClick();
        BookNoteAddActivity editor = Robolectric.buildActivity(BookNoteAddActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.act_book_add_note_mark_tv)).setText("不回头的航程");
        editor.findViewById(R.id.act_book_add_note_complete_tv).performClick();
    }

    /** A tap on the note's mark on the page; the popup that shows its remark. */
    static View tapTheNoteMark(BookReadingActivityNew reader) throws Exception {
        SimpleReaderView page = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        NoteRegion mark = null;
        float x = 0, y = 0;
        for (y = 0; mark == null && y < page.getHeight(); y += 2) {
            for (x = 0; mark == null && x < page.getWidth(); x += 2) {
                NoteRegion r = page.getCurPageInfo().findNoteAt(x, y);
                mark = r != null && r.isNoteTag() ? r : null;
            }
        }
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        MainScreensTest.idle(500);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The tab's page (a bookmark or note list) after a click on the tab. */
    static View tab(BookDirNewActivity dir, int position) throws Exception {
        ((ViewGroup) dir.findViewById(R.id.act_tabhost_tabs)).getChildAt(position).performClick();
        MainScreensTest.idle(2000);
        // The pager's adapter tags each page with the pager's id and the page's position.
        return dir.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.act_tabhost_pager + ":" + position).getView();
    }

    /** Swipes a card's middle row to the left, and clicks the 删除 that it shows. */
    static void swipeAndDelete(View page) throws Exception {
        swipeAndDelete((ListView) page.findViewById(R.id.act_book_mark_note_lv), 1);
    }

    /** Swipes the list's row to the left, and clicks the 删除 that it shows. */
    private static void swipeAndDelete(ListView list, int position) throws Exception {
        View row = list.getChildAt(position);
        float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 40, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x - 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
        ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(0);
        assertEquals("删\n除|", shownTexts(menu));
        menu.getChildAt(0).performClick();
        MainScreensTest.idle(2000);
    }

    @Test
    public void theContentsScreenNamesItsTabsAndABookmarkSwipedAsideIsDeleted() throws Exception {
        BookReadingActivityNew reader = reader();
        // 更多, then 书签: the reader keeps a bookmark of its page.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        MainScreensTest.idle(500);
        assertTrue(reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).getWidth() > 0);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_market_tv).performClick();
        assertTrue(MainScreensTest.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast())));

        BookDirNewActivity dir = contents(reader);
        assertEquals("目录|书签|笔记|", shownTexts(dir.findViewById(R.id.act_tabhost_tabs)));
        View bookmarks = tab(dir, 1);
        swipeAndDelete(bookmarks);
        assertEquals("暂无书签|添加书签,阅读不掉档|", shownTexts(bookmarks));
    }

    @Test
    public void aNoteWrittenInTheReaderShowsItsRemarkByItsMarkIsListedOnceAsOneCardAndSwipedAsideIsDeleted() throws Exception {
        writeANote(reader());

        // The book opened again marks the note on its page; a tap on the mark shows the remark.
        BookReadingActivityNew reader = reader();
        View tips = tapTheNoteMark(reader);
        View remark = withText(tips, "不回头的航程");
        int[] at = new int[2];
        remark.getLocationInWindow(at);
        assertTrue(remark.isShown() && remark.getHeight() > 0 && at[1] + remark.getHeight() <= tips.getHeight());

        // One card: the chapter's title, the noted text, the remark and when it was written, each once.
        View notes = tab(contents(reader), 2);
        String[] card = shownTexts(notes.findViewById(R.id.act_book_mark_note_lv)).split("\\|");
        assertEquals(4, card.length);
        assertEquals("第一章 旧货船", card[0]);
        assertEquals("注:  不回头的航程", card[2]);
        assertTrue(card[3], card[3].matches("刚刚|\\d+秒前"));
        swipeAndDelete(notes);
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("暂无笔记|阅读时,选中文字写下你的感悟吧|", shownTexts(notes));
    }

    @Test
    public void theDictionaryOfASelectedLineOffersItsWaysAndLooksTheSelectionUpInThePickedOne() throws Exception {
        BookReadingActivityNew reader = reader();
        // A long press on a line selects it; 词典 opens the online dictionary on it.
        ReaderScreensTest.selectALine(reader).findViewById(R.id.popup_book_reading_action_dict).performClick();
        TranslationActivity dict = Robolectric.buildActivity(TranslationActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        // The second icon of the bar offers the ways.
        ((ViewGroup) dict.findViewById(R.id.action_bar_right_linear_layout)).getChildAt(1).performClick();
        MainScreensTest.idle(500);
        View ways = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = (ListView) ways.findViewById(R.id.pop_translation_way_lv);
        shadowOf(list).populateItems();
        assertEquals("百度翻译|维基百科|谷歌翻译|有道|", shownTexts(list));

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("在线字典-维基百科", ((TextView) dict.findViewById(R.id.action_bar_title)).getText().toString());
        String url = shadowOf((WebView) dict.findViewById(R.id.act_translation_web)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://mobile.wikipedia.org/transcode.php?go=") && !url.endsWith("go="));
    }

    @Test
    public void aNoteInMyNotesShowsOnceWithItsTimeAndShareButtonOverTheHiddenShareCard() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        BookReadingActivityNew reader = reader();
        writeANote(reader);

        // 我的笔记, then the book's row: its notes.
        UserNotesListActivity mine = Robolectric.buildActivity(UserNotesListActivity.class,
                UserNotesListActivity.createIntent(reader)).setup().get();
        ListView books = (ListView) mine.findViewById(R.id.act_user_notes_list);
        assertTrue(idleUntil(() -> books.getCount() > books.getHeaderViewsCount()));
        int row = books.getHeaderViewsCount();
        books.performItemClick(books.getChildAt(row), row, row);
        UserNotesDetailListActivity notes = Robolectric.buildActivity(UserNotesDetailListActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        View screen = notes.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(screen).contains("不回头的航程")));
        // The book's title heads the screen; the note is one card: the noted text, the remark, when it was written and 分享.
        String shown = shownTexts(screen);
        assertTrue(shown, shown.matches("星河旅人\\|[^|]+\\|注:\t不回头的航程\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\|分享\\|"));

        // Swiped aside, 删除 and 确定: the note is gone, and so is the screen.
        swipeAndDelete((ListView) notes.findViewById(R.id.act_user_notes_detail_list), 0);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertTrue(idleUntil(() -> ShadowToast.showedToast("删除成功") && notes.isFinishing()));
        // 我的笔记 syncs with the server again, which has let the note go too.
        assertTrue(shownTexts(books), idleUntil(() -> shownTexts(mine.getWindow().getDecorView()).contains("共0条笔记|")));
        assertFalse(shownTexts(books), shownTexts(books).contains("星河旅人"));
    }

    @Test
    public void theContentsMarkTheChaptersThatCostCoins() throws Exception {
        noBooksKept();
        // 星辰之下 for a guest: its last three chapters cost coins, and none is bought.
        ListView chapters = (ListView) tab(contents(reader("1002")), 0).findViewById(R.id.act_book_dir_list_lv);
        StringBuilder marked = new StringBuilder();
        for (int i = chapters.getHeaderViewsCount(); i < chapters.getAdapter().getCount(); i++) {
            View row = chapters.getAdapter().getView(i, null, chapters);
            ImageView flag = (ImageView) row.findViewById(R.id.item_chapter_info_iv_money_flag);
            if (flag != null && flag.getVisibility() == View.VISIBLE && flag.getDrawable() != null) {
                marked.append(shownTexts(row.findViewById(R.id.item_chapter_info_tv)));
            }
        }
        assertEquals("第三章 约定|第四章 远行|第五章 回信|", marked.toString());
    }

    @Test
    public void aSelectedLinesMenuOffersItsActionsInOneRowAndItsHandlesShow() throws Exception {
        BookReadingActivityNew reader = reader();
        View menu = ReaderScreensTest.selectALine(reader);
        MainScreensTest.idle(500);
        // The handles that drag the selection's ends.
        for (int id : new int[] {R.id.act_read_sel_start_iv, R.id.act_read_sel_end_iv}) {
            View handle = reader.findViewById(id);
            assertTrue(handle.isShown() && handle.getWidth() > 0 && handle.getHeight() > 0);
        }
        assertEquals("复制|笔记|分享|词典|划线|", shownTexts(menu));
        for (String action : new String[] {"复制", "笔记", "分享", "词典", "划线"}) {
            View v = withText(menu, action);
            int[] at = new int[2];
            v.getLocationInWindow(at);
            assertTrue(action, v.getHeight() > 0 && at[1] + v.getHeight() <= menu.getHeight());
        }
    }
}
