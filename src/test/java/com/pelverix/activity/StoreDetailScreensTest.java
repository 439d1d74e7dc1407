/*
 * Robolectric tests that drive the store's detail screens as a user would. Each test builds an
 * activity with setup() and waits with idleUntil until the server's data appears among its
 * laid-out or shown texts. It then clicks, types or touches, and checks the next started activity,
 * the texts, the positions of views, or the server's records of users and fetched files.
 * readFromDetail opens a book's detail page and presses read, and leaves the started reader's
 * intent for the caller to take through shadowOf. The static helpers tap, touch, touchOnceShown
 * and firstPage serve these tests, and tap is also called from the filter tests.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.api.ConfigManager;
import app.bookmodel.BookSeries;

import com.pelverix.R;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.CartoonPage;
import com.pelverix.model.Category;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.User;

/**
 * The store's VIP zone, a search with no result, a category's filters, and file books and comics
 * opened from their detail pages, and a book list's rewards, run on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailScreensTest extends ScreenServer {

    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /** Clicks the view that shows this text, or the nearest of its parents that takes clicks or is a list's row. */
    static void tap(View root, String text) {
        // withText finds the view that shows the text. The loop then climbs its parents until one
        // has a click listener, one sits directly in an AdapterView, or the parent is no longer a
        // View.
        View v = withText(root, text);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        // A list row is clicked through its AdapterView, at the row's own position, so that the
        // list's item-click listener receives it; a row without a listener would do nothing on
        // performClick.
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            // Otherwise the view reached is clicked, even when the climb stopped at the root
            // without finding a listener.
            v.performClick();
        }
    }

    /** The book's detail page, once it shows the server's book; its read button clicked. */
    private BookDetailsActivity readFromDetail(String bookId, final String author) throws Exception {
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), bookId, "", "test")).setup().get();
        // Waiting for the author's name means read is pressed only after the page shows the
        // server's book.
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains(author)));
        // The reader that this click starts is not built here: callers take its intent from
        // shadowOf(detail), and each getNextStartedActivity call consumes it.
        detail.findViewById(R.id.act_book_details_read).performClick();
        return detail;
    }

    @Test
    public void theVipZoneListsTheServersVipBooksCardByCard() throws Exception {
        final VIPZoneActivity zone = Robolectric.buildActivity(VIPZoneActivity.class,
                VIPZoneActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View list = zone.findViewById(R.id.act_vip_zone_list);
        // Each assertion's message is the current text, so a failure prints what was laid out.
        // laidOutTexts joins the texts with '|', which checks such as "热门推荐|更多|" rely on.
        assertTrue(laidOutTexts(list), idleUntil(() -> laidOutTexts(list).contains("海边的书店")));
        String shown = laidOutTexts(list);
        // a card of each tag of the VIP books (1002 治愈; 1007 治愈 and 经典), and no other book
        assertTrue(shown, shown.contains("治愈") && shown.contains("经典") && shown.contains("星辰之下"));
        assertFalse(shown, shown.contains("星河旅人"));
    }

    @Test
    public void aSearchWithNoResultShowsItsMessageAndTheRanking() throws Exception {
        final BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The message must be absent before any search, so that its later presence can only come
        // from the search.
        assertFalse(laidOutTexts(search.getWindow().getDecorView()).contains("没有找到相关书籍"));
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("潜水艇");
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final View results = search.findViewById(R.id.act_book_search_result_list);
        // the bestsellers stand below the message
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("星辰之下")));
        assertTrue(laidOutTexts(results), laidOutTexts(results).contains("没有找到相关书籍"));
    }

    @Test
    public void aStoreCardsMoreListsItsBooks() throws Exception {
        // tab_index 1 opens MainActivity at the tab whose pager holds the store's cards.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final View pager = main.findViewById(R.id.fg_book_city_view_pager);
        assertTrue(shownTexts(pager), idleUntil(() -> shownTexts(pager).contains("热门推荐|更多")));
        // tap climbs from the first 更多 it finds to a clickable parent. BookListActivity is then
        // built from the intent that the shadow recorded.
        tap(pager, "更多");
        final BookListActivity more = Robolectric.buildActivity(BookListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final View list = more.findViewById(android.R.id.content);
        // One book is awaited first, and the other two are then checked on the same laid-out list.
        assertTrue(laidOutTexts(list), idleUntil(() -> laidOutTexts(list).contains("铁甲少年")));
        assertTrue(laidOutTexts(list), laidOutTexts(list).contains("星河旅人") && laidOutTexts(list).contains("青山剑客"));
    }

    @Test
    public void tappingAHotWordFindsItsBook() throws Exception {
        final BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View screen = search.getWindow().getDecorView();
        // The '|' on both sides matches 铁甲 only as a whole hot word, not as part of a title such
        // as 铁甲少年.
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("|铁甲|")));
        tap(screen, "铁甲");
        final View results = search.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("铁甲少年")));
    }

    @Test
    public void aCategorysFinishedFilterNarrowsItsList() throws Exception {
        // The category is made in the test, with only its id and name set, and handed to the
        // intent.
        Category scifi = new Category();
        scifi.setId("3");
        scifi.setName("科幻");
        final ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class,
                ClassifyDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), scifi)).setup().get();
        final View content = category.findViewById(android.R.id.content);
        assertTrue(laidOutTexts(content), idleUntil(() -> laidOutTexts(content).contains("铁甲少年")));
        assertTrue(laidOutTexts(content).contains("星河旅人"));
        // After 完结 the wait is for 铁甲少年 to go, because the list reloads only once the looper runs.
        // 星河旅人 must stay.
        tap(content, "完结");
        assertTrue(laidOutTexts(content), idleUntil(() -> !laidOutTexts(content).contains("铁甲少年")));
        assertTrue(laidOutTexts(content), laidOutTexts(content).contains("星河旅人"));
    }

    @Test
    public void aFileBookFromItsDetailPageDownloadsAndOpensAtItsFirstPage() throws Exception {
        // as at the app's start, the configs (with the key secret) come first
        ConfigManager.refreshConfigs(RuntimeEnvironment.getApplication());
        final BookDetailsActivity detail = readFromDetail("1006", "江南客");
        // peekNextStartedActivity only looks, so the wait does not consume the intent that the
        // next line takes.
        assertTrue(idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null));
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookReadingActivityNew.class.getName(), next.getComponent().getClassName());
        // The book's file must have been fetched from the server exactly once by the time the
        // reader is started.
        assertEquals(1, backend.data.count("/GoodBooks/book/1006.etxt"));
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class, next).setup().get();
        // A fixed 3000 ms idle lets the reader load and paginate the file before the current
        // page's text is read.
        MainScreensTest.idle(3000);
        String page = ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getCurPageInfo().getPlainText();
        assertTrue(page, page.contains("古城的城门每天清晨打开"));
    }

    @Test
    public void aComicFromItsDetailPageOpensAtItsFirstPageAndReopensAtTheChapterPickedInItsMenu() throws Exception {
        Intent next = shadowOf(readFromDetail("1004", "小团子")).getNextStartedActivity();
        assertEquals(CartoonReadingActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<CartoonReadingActivity> comic = Robolectric.buildActivity(CartoonReadingActivity.class, next).setup();
        // firstPage gives "" until the recycler's first item is a CartoonPage, so endsWith stays
        // false until chapter 1's first image is in.
        assertTrue(idleUntil(() -> firstPage(comic.get()).endsWith("comic/100401-1.png")));
        // 第2话 from the menu's catalog; the reader is closed while its pages still load
        final ListView catalog = (ListView) comic.get().findViewById(R.id.cartoon_reading_menu_catalog_list);
        assertTrue(idleUntil(() -> rows(catalog).contains("第2话 午睡")));
        // Position 1 is the catalog's second row, 第2话. It is clicked with a fresh row view from
        // the adapter, through performItemClick, so the catalog's listener receives position 1.
        catalog.performItemClick(catalog.getAdapter().getView(1, null, catalog), 1, 0);
        assertTrue(idleUntil(() -> firstPage(comic.get()).endsWith("comic/100402-1.png")));
        // The first reader is taken through pause, stop and destroy. A second reader, opened from
        // the detail page again, must then start at chapter 2's first page.
        comic.pause().stop().destroy();
        final CartoonReadingActivity again = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(readFromDetail("1004", "小团子")).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> firstPage(again).endsWith("comic/100402-1.png")));
    }

    @Test
    public void aPricedComicChapterShowsItsBuyWidgetWhoseBuyShowsItsPages() throws Exception {
        noBooksKept();
        // The member starts with 100 coins. Buying the 20-coin chapter must leave 80, as checked
        // at the end.
        User me = loggedInMember(100);
        // the member's auto-buy for this comic is off, as its switch saves it
        PathUtil.setOnLineAutoBuyFlag("1004", false);
        final CartoonReadingActivity comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(readFromDetail("1004", "小团子")).getNextStartedActivity()).setup().get();
        final ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        assertTrue(idleUntil(() -> rows(catalog).contains("第3话 出门")));
        // Position 2 is 第3话, the priced chapter. It shows its buy widget in the recycler instead
        // of its pages.
        catalog.performItemClick(catalog.getAdapter().getView(2, null, catalog), 2, 0);
        final View pages = comic.findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(laidOutTexts(pages), idleUntil(() -> laidOutTexts(pages).contains("第3话 出门|20金币|")));
        pages.findViewById(R.id.widget_buy_view_chapter_btn).performClick();
        assertTrue(idleUntil(() -> firstPage(comic).endsWith("comic/100403-1.png")));
        // me is the server's record of the user, so the 100 − 20 = 80 is read from what the server
        // charged.
        assertEquals(80, me.coin);
    }

    /** Four readers reward a book list: its page lists three, and under them the more row says 等4人打赏 (it lay over the first). */
    @Test
    public void aBookListRewardedByFourShowsItsMoreRowUnderTheTopThree() throws Exception {
        BookSeries s2 = new BookSeries();
        s2.setId("s2");
        // Four users, with ids 200011 to 200014 and 100 coins each, are put on the server, logged
        // in in turn, and each rewards s2 with 10 coins.
        for (int i = 1; i <= 4; i++) {
            final User u = new User("20001" + i);
            u.account = u.phone = "1390000001" + i;
            u.password = "secret1";
            u.coin = 100;
            backend.data.users.put(u.id, u);
            logIn(u);
            final SpecialBookGrantedListActivity grants = Robolectric.buildActivity(SpecialBookGrantedListActivity.class,
                    SpecialBookGrantedListActivity.createIntent(RuntimeEnvironment.getApplication(), s2)).setup().get();
            // The balance must show 100 金币 before the amount is typed, so that the screen has
            // loaded the member's account.
            assertTrue(idleUntil(() -> shownTexts(grants.findViewById(R.id.layout_special_for_dialog_balance)).contains("100 金币")));
            ((EditText) grants.findViewById(R.id.layout_special_for_dialog_editNum)).setText("10");
            // The click on the control with this id is what spends the reward here: the wait below
            // expects the user's coins to go from 100 to 90.
            grants.findViewById(R.id.layout_special_for_dialog_cancel).performClick();
            assertTrue(idleUntil(() -> u.coin == 90));
        }
        final SpecialBookDetailsActivity page = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "s2")).setup().get();
        final View screen = page.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("等4人打赏")));
        // Positions are window coordinates. The more row's top must be at or below the top-three
        // list's top plus its height, so that the two do not overlap.
        int[] more = new int[2];
        int[] rewards = new int[2];
        withText(screen, "等4人打赏").getLocationInWindow(more);
        View top3 = page.findViewById(R.id.act_special_book_detail_grant_list_view);
        top3.getLocationInWindow(rewards);
        assertTrue(more[1] + " " + rewards[1], more[1] >= rewards[1] + top3.getHeight());
    }

    /** A finger on a book list's collect star collects the list (the star stood apart from its 收藏 control). */
    @Test
    public void aBookListsCollectStarCollectsIt() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        final SpecialBookDetailsActivity page = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "s1")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(page.getWindow().getDecorView()).contains("睡前读几页的老书")));
        // touch sends real down and up events at the star's centre, so the view that the hit test
        // finds there gets them, not simply the star's own listener.
        touch(page, page.findViewById(R.id.act_special_book_detail_bottom_collect_flag));
        // String.valueOf turns a missing toast into "null", so the check stays false until a toast
        // with this text is shown.
        assertTrue(idleUntil(() -> "收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }

    /** A finger on a list's reward screen's balance opens the recharge (the balance stood outside its control). */
    @Test
    public void theRewardScreensBalanceOpensTheRecharge() throws Exception {
        loggedInMember(100);
        BookSeries s1 = new BookSeries();
        s1.setId("s1");
        final SpecialBookGrantedListActivity grants = Robolectric.buildActivity(SpecialBookGrantedListActivity.class,
                SpecialBookGrantedListActivity.createIntent(RuntimeEnvironment.getApplication(), s1)).setup().get();
        final View balance = grants.findViewById(R.id.layout_special_for_dialog_balance);
        assertTrue(idleUntil(() -> shownTexts(balance).contains("100 金币")));
        touch(grants, balance);
        // (the login may have started the preference screen before)
        boolean recharge = false;
        // Every started activity is drained, because a login may have queued others first; the
        // test passes if any one of them is R1Activity.
        for (Intent i; (i = shadowOf(grants).getNextStartedActivity()) != null; ) {
            recharge |= R1Activity.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(recharge);
    }

    /** A finger's tap at the middle of the view, through the screen's views. */
    static void touch(android.app.Activity screen, View v) {
        int[] at = new int[2];
        // Window coordinates match the decor view that receives the events.
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        // DOWN and UP share one down time and point, with UP 50 ms later, which the views take as
        // a tap rather than a long press.
        long t = SystemClock.uptimeMillis();
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs the click that the view posts on UP.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * A finger's tap on the view once the screen shows it whole, as a user waits to see what he
     * taps: the reader's batch panel shows before its pay types are in, and until then its
     * 领取累计充值奖励 row pushes 充值并购买 below a small screen's edge.
     */
    static void touchOnceShown(android.app.Activity screen, final View v) throws Exception {
        final android.graphics.Rect shown = new android.graphics.Rect();
        // getGlobalVisibleRect returns false when no part of the view is visible. The size check
        // also requires the whole view on screen, not a clipped part.
        assertTrue(MainScreensTest.waitFor(() -> v.getGlobalVisibleRect(shown)
                && shown.width() == v.getWidth() && shown.height() == v.getHeight()));
        touch(screen, v);
    }

    /** The address of the first page in the comic reader's list, "" while it has none. */
    static String firstPage(CartoonReadingActivity comic) {
        NewRecyclerViewAdapter pages = (NewRecyclerViewAdapter) ((android.support.v7.widget.RecyclerView)
                comic.findViewById(R.id.act_cartoon_reading_recycler)).getAdapter();
        // Any first item whose data is not a CartoonPage also gives "".
        return pages.getItemCount() > 0 && pages.getItem(0).getData() instanceof CartoonPage
                ? ((CartoonPage) pages.getItem(0).getData()).getUrl() : "";
    }
}
