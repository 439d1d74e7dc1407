package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.task.LoadSearchHistoryTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The search screen's jobs, reached from the store's search icon, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest extends ScreenServer {

    /** The store's search icon opens the search screen, shown once its hot words have loaded. */
    private static BookSearchActivity searchFromTheStore() throws Exception {
        MainActivity main = store();
        main.findViewById(R.id.fg_book_city_search_iv).performClick();
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final View screen = search.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("|铁甲|")));
        return search;
    }

    private static BookSearchActivity searched(String word) throws Exception {
        BookSearchActivity search = searchFromTheStore();
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new), word);
        return search;
    }

    /** The page that the screen opened, once it shows the text. */
    private static <T extends android.app.Activity> T opened(android.app.Activity from, Class<T> page, final String shows) throws Exception {
        final T next = Robolectric.buildActivity(page, shadowOf(from).getNextStartedActivity()).setup().get();
        assertTrue(laidOutTexts(next.getWindow().getDecorView()), idleUntil(() -> laidOutTexts(next.getWindow().getDecorView()).contains(shows)));
        return next;
    }

    /** A book of the results tapped opens its page. */
    @Test
    public void aResultTappedOpensItsBooksPage() throws Exception {
        BookSearchActivity search = searched("星河");
        final View results = search.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("|星河旅人|林远|")));
        StoreDetailScreensTest.tap(results, "星河旅人");
        opened(search, BookDetailsActivity.class, "星河旅人|林远|一艘旧货船");
    }

    /** The suggestions while typing: a writer opens their page, a category its list, and a title is searched. */
    @Test
    public void aSuggestedWriterCategoryOrTitleIsOpenedOrSearched() throws Exception {
        BookSearchActivity search = searchFromTheStore();
        EditText field = (EditText) search.findViewById(R.id.layout_actionbar_search_txt_new);
        final View suggestions = search.findViewById(R.id.act_book_search_lenovo_list);
        field.setText("林远");
        assertTrue(laidOutTexts(suggestions), idleUntil(() -> laidOutTexts(suggestions).contains("林远|作者|")));
        StoreDetailScreensTest.tap(suggestions, "林远");
        opened(search, AuthorHomePageActivity.class, "全部作品(1)|星河旅人");

        field.setText("科幻");
        assertTrue(laidOutTexts(suggestions), idleUntil(() -> laidOutTexts(suggestions).contains("科幻|分类|")));
        StoreDetailScreensTest.tap(suggestions, "科幻");
        final ClassifyDetailsActivity category = opened(search, ClassifyDetailsActivity.class, "铁甲少年");
        assertTrue(laidOutTexts(category.getWindow().getDecorView()).contains("星河旅人"));

        field.setText("古城");
        // the title's row is the last (a shelf book holding the word would stand above it)
        assertTrue(laidOutTexts(suggestions), idleUntil(() -> laidOutTexts(suggestions).endsWith("古城往事|")));
        ListView rows = (ListView) suggestions;
        View title = rows.getChildAt(rows.getChildCount() - 1);
        rows.performItemClick(title, rows.getPositionForView(title), 0);
        final View results = search.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("|古城往事|江南客|")));
        assertFalse(suggestions.isShown());
    }

    /** A word ranked 1 to 3 above the hot words, tapped, is searched. */
    @Test
    public void aRankedHotWordTappedIsSearched() throws Exception {
        BookSearchActivity search = searchFromTheStore();
        StoreDetailScreensTest.tap(search.findViewById(R.id.header_search_history_commend_book_parent), "剑客");
        final View results = search.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("|青山剑客|陈风|")));
    }

    /** The back key leaves the results for the words, whose history holds a word searched again once, on top; then it closes the screen. */
    @Test
    public void theBackKeyLeavesTheResultsThenTheScreenAndAWordSearchedAgainTopsTheHistory() throws Exception {
        LoadSearchHistoryTask.clearSearchHistory();
        BookSearchActivity search = searchFromTheStore();
        final View screen = search.getWindow().getDecorView();
        EditText field = (EditText) search.findViewById(R.id.layout_actionbar_search_txt_new);
        final View results = search.findViewById(R.id.act_book_search_result_list);
        for (final String[] word : new String[][] {{"星河", "星河旅人"}, {"剑客", "青山剑客"}, {"星河", "星河旅人"}}) {
            typeAndPressTheKeyboardsKey(field, word[0]);
            assertTrue(laidOutTexts(results), idleUntil(() -> results.isShown() && laidOutTexts(results).contains("|" + word[1] + "|")));
            search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(results.isShown());
            assertFalse(search.isFinishing());
        }
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("|搜索历史|星河|剑客|清除搜索记录|")));
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(search.isFinishing());
    }

    /** A book of a tag's row tapped opens its page; the row's 查看全部 opens the category of its first book at that tag. */
    @Test
    public void aTagRowsBookOpensItsPageAndItsLookAllTheTagsList() throws Exception {
        BookSearchActivity search = searched("治愈");
        final View results = search.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("根据“治愈”标签推荐|查看全部|星辰之下|夜雨声|海边的书店|")));
        StoreDetailScreensTest.tap(search.findViewById(R.id.item_book_search_ct_title).getRootView(), "夜雨声");
        BookDetailsActivity detail = opened(search, BookDetailsActivity.class, "夜雨声|周野|");
        assertEquals("1005", detail.getIntent().getStringExtra("bookId"));
        StoreDetailScreensTest.tap(results, "查看全部");
        final ClassifyDetailsActivity category = opened(search, ClassifyDetailsActivity.class, "星辰之下");
        assertTrue(laidOutTexts(category.getWindow().getDecorView()).contains("言情|"));
    }

    /** The store's search opens with its field focused, the keyboard up to type in it; a search puts the keyboard away. */
    @Test
    public void theStoresSearchOpensWithItsFieldFocusedForTheKeyboard() throws Exception {
        BookSearchActivity search = searchFromTheStore();
        EditText field = (EditText) search.findViewById(R.id.layout_actionbar_search_txt_new);
        InputMethodManager keyboard = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        MainScreensTest.idle(300);
        assertTrue(field.isFocused());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        typeAndPressTheKeyboardsKey(field, "星河");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /** A book received from the search's 猜你喜欢 goes on the shelf of the main screen that opened the search. */
    @Test
    public void aBookReceivedFromTheSearchGoesOnTheShelf() throws Exception {
        loggedInMember(0);
        MainActivity main = store();
        main.findViewById(R.id.fg_book_city_search_iv).performClick();
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new), "星");
        final View screen = search.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("铁甲少年|领取|")));
        StoreDetailScreensTest.tap(screen, "领取");
        assertTrue(idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
        StoreDetailScreensTest.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "关闭");
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        main.selectTab(0);
        final View shelf = main.findViewById(R.id.fg_book_shelf_frame_layout);
        assertTrue(laidOutTexts(shelf), idleUntil(() -> laidOutTexts(shelf).contains("|铁甲少年|韩山|")));
    }

    /** 阅读 on a book of the results opens the reader at that book. */
    @Test
    public void readOnAResultOpensTheReaderAtItsBook() throws Exception {
        noBooksKept();
        BookSearchActivity search = searched("星河");
        final View results = search.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("|星河旅人|林远|")));
        withText(results, "阅读").performClick();
        assertTrue(idleUntil(() -> shadowOf(search).peekNextStartedActivity() != null));
        final BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class, shadowOf(search).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> "第一章 旧货船".equals(text(reader, R.id.layout_reader_progress_chapter_title))));
    }

    /** From the shelf's search: the search key with nothing typed, under the field's own hint, asks for a word; with no network it says so; neither shows results. */
    @Test
    public void aSearchWithNothingTypedOrNoNetworkSaysSoAndShowsNoResults() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(idleUntil(() -> main.findViewById(R.id.fg_book_shelf_soft_search).isShown()));
        main.findViewById(R.id.fg_book_shelf_soft_search).performClick();
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final View results = search.findViewById(R.id.act_book_search_result_list);
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        assertTrue(idleUntil(() -> "搜索书架、书城、书友的私人书库".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(results.isShown());

        ConnectivityManager network = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new), "星河");
        assertTrue(idleUntil(() -> "亲，木有网络，请检测网络连接！".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(results.isShown());
    }
}
