/*
 * Walks the store's browsing screens while logged out: book lists, the search with its
 * suggestions, hot words, hint and history, the store's channel tabs and icons, and the category,
 * author and VIP search pages. Each test builds its first activity with Robolectric, and idleUntil
 * polls the laid-out texts until the expected words appear. Taps go through
 * StoreDetailScreensTest.tap or performClick, and the next screen is checked by the class name of
 * the Intent shadowOf recorded, or built from it. The asserted strings put | after each view's
 * text, so a check such as |剑客| matches only a word shown on its own.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelverix.R;
import com.pelverix.model.Category;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The store's and the channel page's icons, a book list's add to shelf, the search's tag suggestions and hot-word tabs, run on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseScreensTest extends ScreenServer {

    /**
     * Clears the stored user before each test, so the store and the search run logged out.
     */
    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /**
     * Opens the lists screen and then the 一口气读完 list, adds its books to the shelf, and checks the
     * label right away and again on a fresh screen for list s2.
     */
    @Test
    public void aBookListsAddToShelfShowsOnlyItsAddedState() throws Exception {
        SpecialBookListActivity lists = Robolectric.buildActivity(SpecialBookListActivity.class,
                SpecialBookListActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(idleUntil(() -> laidOutTexts(lists.getWindow().getDecorView()).contains("一口气读完")));
        StoreDetailScreensTest.tap(lists.getWindow().getDecorView(), "一口气读完");
        final SpecialBookDetailsActivity list = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                shadowOf(lists).getNextStartedActivity()).setup().get();
        final View screen = list.getWindow().getDecorView();
        // The tap is made only once the add button is enabled.
        assertTrue(idleUntil(() -> list.findViewById(R.id.act_special_book_detail_bottom_adding).isEnabled()));
        StoreDetailScreensTest.tap(screen, "加入书架");
        // The pipes on both sides make each check match a whole label: without them, 加入书架 would
        // also match inside 已加入书架.
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("|已加入书架|")));
        assertFalse(laidOutTexts(screen), laidOutTexts(screen).contains("|加入书架|"));
        // opened again, the list's books are known to be on the shelf
        final SpecialBookDetailsActivity again = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "s2")).setup().get();
        // No tap is made on this screen, so the added label must show on its own.
        assertTrue(idleUntil(() -> laidOutTexts(again.getWindow().getDecorView()).contains("|已加入书架|")));
    }

    /**
     * Typing 治愈 must bring a suggestion marked 标签; tapping it opens ClassifyDetailsActivity, built
     * from the recorded Intent.
     */
    @Test
    public void aTagSuggestedInTheSearchOpensItsCategoryAtThatTag() throws Exception {
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("治愈");
        final View screen = search.getWindow().getDecorView();
        // No search is run: the suggestion must come from the typed text alone and read the word,
        // then 标签.
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("治愈|标签|")));
        // The tap is made inside the suggestion list act_book_search_lenovo_list.
        StoreDetailScreensTest.tap(search.findViewById(R.id.act_book_search_lenovo_list), "治愈");
        final ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        final View shown = category.getWindow().getDecorView();
        // the category of the tag's first book, 言情, with its book of that tag
        assertTrue(laidOutTexts(shown), idleUntil(() -> laidOutTexts(shown).contains("星辰之下")));
        // The category name 言情 is checked only once the book has shown.
        assertTrue(laidOutTexts(shown), laidOutTexts(shown).contains("言情|"));
    }

    @Test
    public void theSearchsHotWordTabsShowTheWordsOfTheirReaders() throws Exception {
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View words = search.getWindow().getDecorView();
        // The first tab's words load first; 剑客 is among them and must be gone once 女生 is tapped.
        assertTrue(idleUntil(() -> laidOutTexts(words).contains("|剑客|")));
        StoreDetailScreensTest.tap(words, "女生");
        // the words that find women's books
        assertTrue(laidOutTexts(words), idleUntil(() -> !laidOutTexts(words).contains("|剑客|")));
        // The women's words must hold 猫咪 and not 铁甲.
        assertTrue(laidOutTexts(words), laidOutTexts(words).contains("|猫咪|") && !laidOutTexts(words).contains("|铁甲|"));
        // a tab tapped while 加载中... still shows is dropped, as the screen means
        assertTrue(idleUntil(() -> !(Boolean) ReflectionHelpers.getField(search, "hotWordsLoading")));
        StoreDetailScreensTest.tap(words, "男生");
        assertTrue(laidOutTexts(words), idleUntil(() -> laidOutTexts(words).contains("|剑客|")));
        // Back on 男生, neither 书店 nor 猫咪 may remain, so the words were replaced, not added to.
        assertFalse(laidOutTexts(words), laidOutTexts(words).contains("|书店|") || laidOutTexts(words).contains("|猫咪|"));
    }

    /** The 女频 tab of the store offers its icons as the 男频 tab does; its 言情 opens that category. */
    @Test
    public void theWomensChannelsIconsShowAndOpenTheirPages() throws Exception {
        // tab_index 1 in the Intent opens MainActivity on the store.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final ViewGroup pages = (ViewGroup) main.findViewById(R.id.fg_book_city_view_pager);
        assertTrue(idleUntil(() -> laidOutTexts(pages).contains("言情精选")));
        StoreDetailScreensTest.tap(main.findViewById(R.id.fg_book_city_tab_layout), "女频");
        // Each page child is checked and the last one showing 言情精选 is kept; if none shows it,
        // women stays null.
        View women = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            women = laidOutTexts(pages.getChildAt(i)).contains("言情精选") ? pages.getChildAt(i) : women;
        }
        // The icons must read 排行, 言情, VIP, 限免 and 新书, in that order.
        assertTrue(laidOutTexts(women), laidOutTexts(women).contains("排行|言情|VIP|限免|新书|"));
        StoreDetailScreensTest.tap(women, "言情");
        final ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final View shown = category.getWindow().getDecorView();
        assertTrue(laidOutTexts(shown), idleUntil(() -> laidOutTexts(shown).contains("星辰之下")));
    }

    /** The store's search icon shows, and a tap on it opens the search. */
    @Test
    public void theStoresSearchIconShowsAndOpensTheSearch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final View pages = main.findViewById(R.id.fg_book_city_view_pager);
        assertTrue(idleUntil(() -> laidOutTexts(pages).contains("热门推荐")));
        View search = main.findViewById(R.id.fg_book_city_search_iv);
        // The decor view is laid out so the icon gets its size, since a view not yet laid out has
        // width and height 0.
        laidOutTexts(main.getWindow().getDecorView());
        // isShown alone would pass for a view of no size, so width and height are checked too.
        assertTrue(search.isShown() && search.getWidth() > 0 && search.getHeight() > 0);
        search.performClick();
        assertEquals(BookSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The channel page that the store's 排行 opens shows its back and search icons; back closes it. */
    @Test
    public void theChannelPagesBackAndSearchIconsShowAndWork() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final View pages = main.findViewById(R.id.fg_book_city_view_pager);
        assertTrue(idleUntil(() -> laidOutTexts(pages).contains("热门推荐")));
        StoreDetailScreensTest.tap(pages, "排行");
        // HotActivity is built from the Intent the 排行 tap recorded, and 热门推荐 showing means its
        // data has come.
        final HotActivity channel = Robolectric.buildActivity(HotActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final View screen = channel.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("热门推荐")));
        View search = channel.findViewById(R.id.main_tab_bar_layout_right_for_hot);
        View back = channel.findViewById(R.id.main_tab_bar_layout_back_iv_hot);
        assertTrue(search.isShown() && search.getWidth() > 0 && back.isShown() && back.getWidth() > 0);
        search.performClick();
        // Search is checked by the Intent it records, and back by the activity finishing.
        assertEquals(BookSearchActivity.class.getName(), shadowOf(channel).getNextStartedActivity().getComponent().getClassName());
        back.performClick();
        assertTrue(channel.isFinishing());
    }

    /** The VIP zone's search shows its search icon (the search itself is RetryPanelsScreensTest's). */
    @Test
    public void theVipZoneSearchsIconShows() throws Exception {
        VIPZoneSearchActivity search = Robolectric.buildActivity(VIPZoneSearchActivity.class,
                VIPZoneSearchActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Laid out first so the icon's width is measured.
        laidOutTexts(search.getWindow().getDecorView());
        View icon = search.findViewById(R.id.layout_actionbar_search_iv);
        assertTrue(icon.isShown() && icon.getWidth() > 0);
    }

    @Test
    public void aCategorysSearchIconShowsAndOpensTheSearch() throws Exception {
        // A category is built by hand, id 3 and name 科幻, and passed to createIntent; 星河旅人 showing
        // means its books have loaded.
        Category scifi = new Category();
        scifi.setId("3");
        scifi.setName("科幻");
        ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class,
                ClassifyDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), scifi)).setup().get();
        final View screen = category.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("星河旅人")));
        View icon = category.findViewById(R.id.act_classify_bar_right);
        assertTrue(icon.isShown() && icon.getWidth() > 0);
        icon.performClick();
        assertEquals(BookSearchActivity.class.getName(), shadowOf(category).getNextStartedActivity().getComponent().getClassName());
    }

    /** An author's page, as the search's author suggestion opens it, shows its back icon, which closes it. */
    @Test
    public void anAuthorsPageShowsItsBackIconWhichClosesIt() throws Exception {
        // The page is opened by the author's name 苏晴 and must list 星辰之下 before the back icon is
        // checked.
        AuthorHomePageActivity author = Robolectric.buildActivity(AuthorHomePageActivity.class,
                AuthorHomePageActivity.createIntent(RuntimeEnvironment.getApplication(), "苏晴")).setup().get();
        final View screen = author.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("星辰之下")));
        View back = author.findViewById(R.id.author_home_page_back_iv);
        assertTrue(back.isShown() && back.getWidth() > 0);
        back.performClick();
        assertTrue(author.isFinishing());
    }

    /** The search field offers the words of the reader's choice (women's books, until another is chosen), each time it opens. */
    @Test
    public void theSearchFieldsWordIsABookOfTheReadersChoice() throws Exception {
        // Six fresh search screens must each show the same title, so a hint that changed between
        // openings would fail here.
        for (int i = 0; i < 6; i++) {
            final BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                    BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
            final EditText field = (EditText) search.findViewById(R.id.layout_actionbar_search_txt_new);
            field.requestFocus();
            // a book's title, in place of the field's own hint
            assertTrue(idleUntil(() -> String.valueOf(field.getHint()).matches("海边的书店|星河旅人")));
            // The poll takes either title, so it ends as soon as a title replaces the field's
            // hint; the assertion then requires 海边的书店.
            assertEquals("海边的书店", String.valueOf(field.getHint()));
        }
    }

    /** A search is kept in the search history, under its title, and 清除搜索记录 clears it once confirmed. */
    @Test
    public void theSearchHistoryShowsItsTitleAndItsClearClearsIt() throws Exception {
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("剑客");
        // The search icon runs the typed search; 青山剑客 showing means the results have come.
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final View screen = search.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("青山剑客")));
        // Back from the results, the history must read 搜索历史, 剑客 and 清除搜索记录, in that order.
        search.findViewById(R.id.act_book_search_back_new).performClick();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("搜索历史|剑客|清除搜索记录|")));
        StoreDetailScreensTest.tap(screen, "清除搜索记录");
        // Clearing asks first, and dialog_ok on the latest dialog confirms it.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(laidOutTexts(screen), idleUntil(() -> !laidOutTexts(screen).contains("搜索历史")));
        // |剑客|清除 matches only the history entry followed by the clear label.
        assertFalse(laidOutTexts(screen), laidOutTexts(screen).contains("|剑客|清除"));
    }

    /** The store's 分类 opens its category, whose filters stand above its books (they stood under the list, at the screen's foot). */
    @Test
    public void aCategorysFiltersStandAboveItsBooks() throws Exception {
        MainActivity main = store();
        StoreDetailScreensTest.tap(main.findViewById(R.id.fg_book_city_view_pager), "分类");
        ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final View screen = category.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("完结")));
        // getLocationInWindow fills x then y, so index 1 compares tops: a filter at 300 over a
        // book at 520 passes, and the failure message shows both numbers.
        int[] filter = new int[2];
        int[] book = new int[2];
        withText(screen, "完结").getLocationInWindow(filter);
        withText(screen, "星河旅人").getLocationInWindow(book);
        assertTrue(filter[1] + " " + book[1], filter[1] < book[1]);
    }
}
