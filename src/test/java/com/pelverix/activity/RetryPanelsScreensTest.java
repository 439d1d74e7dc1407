/*
 * Robolectric screen tests that build an activity with its intent, drive it by clicks and typed
 * text, and wait with idleUntil until data loaded from the backend shows. Each test sets up what
 * the backend holds, through Community.of(backend) or service calls, before the screen is built,
 * so the first load already sees it. Views are checked by their shown texts, their visibility or
 * the activity each click starts. The private tap and shownWithText helpers find a view by the
 * words it shows, so a test can press a button the way a user reads it. Changed network, server
 * address and online config are put back inside the test that changed them.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.Book;
import com.pelverix.model.BookSummary2;
import com.pelverix.model.Category;
import com.pelverix.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;

import app.api.BookClubService;
import app.api.ConfigManager;
import app.api.UserService;

import commonutil.JsonUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Community;

/** A page shows its data again after 重试, and panels that the code shows or hides carry the views of their state. */
@RunWith(RobolectricTestRunner.class)
public class RetryPanelsScreensTest extends ScreenServer {

    /**
     * A fresh folder per test, deleted after it; it holds the text file imported into the reader
     * for the in-book search.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Application context used to build every intent and to reach the connectivity service.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void myBookListsShowAfterARetryOnceTheNetworkIsBack() throws Exception {
        // a member who has collected a book list
        Community.of(backend).kept(member("13800000051")).collectedLists.add("s1");
        // The active network info is saved here so that it can be restored below; setting it to
        // null makes the connectivity manager report no network at all.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The server address is moved away from the backend as well, so any request made despite
        // the missing network still fails; it is set back after the error panel shows.
        ConfigManager.setServerUrl("http://localhost:1/");
        UserOwnBookListActivity lists = Robolectric.buildActivity(UserOwnBookListActivity.class,
                UserOwnBookListActivity.newIntent(ctx)).setup().get();
        // The activity's first fragment holds the lists page, so its view is the root searched for
        // texts and for the retry button.
        final View page = lists.getSupportFragmentManager().getFragments().get(0).getView();
        // The retry button's word comes before the error message in the shown texts, which is what
        // startsWith checks.
        assertTrue(shownTexts(page), idleUntil(() -> shownTexts(page).startsWith("重试|网络无法连接|")));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        ConfigManager.setServerUrl(backend.url());
        // The retry is tapped only after network and address are both back; tapped earlier, it
        // would fail again and leave the error panel up.
        page.findViewById(R.id.layout_error_on_retry_view_btn_ok).performClick();
        final ListView list = (ListView) page.findViewById(R.id.fg_book_list_special_lv);
        assertTrue(rows(list), idleUntil(() -> rows(list).contains("夜读经典")));
        // The list must be visible too, not merely filled behind a still-shown error panel.
        assertTrue(page.isShown() && list.isShown());
    }

    @Test
    public void myCollectedBookListsPulledOnceTheLastIsTakenBackShowNone() throws Exception {
        String me = member("13800000052");
        // The member's collected list is set on the backend before the screen's first load.
        Community.of(backend).kept(me).collectedLists.add("s1");
        UserOwnBookListActivity lists = Robolectric.buildActivity(UserOwnBookListActivity.class,
                UserOwnBookListActivity.newIntent(ctx)).setup().get();
        final ListView list = (ListView) lists.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.fg_book_list_special_lv);
        assertTrue(rows(list), idleUntil(() -> rows(list).contains("夜读经典")));
        // The list is cleared while holding backend.data's monitor, so the change does not
        // interleave with other code that synchronizes on that object.
        synchronized (backend.data) {
            Community.of(backend).kept(me).collectedLists.clear();
        }
        // A pull-down reloads the collection; the old row must go, so an empty answer has to
        // replace the rows rather than leave them.
        PagedListsScreensTest.pullDown(list);
        assertTrue(rows(list), idleUntil(() -> !rows(list).contains("夜读经典")));
    }

    /** Clicks the view under root that shows this text, or the nearest of its parents that takes clicks. */
    private static void tap(View root, String text) {
        View v = shownWithText(root, text);
        // A TextView inside a row or button often has no listener of its own, so the walk climbs
        // to the first clickable ancestor; if no shown view has the text, v is null and the test
        // fails here.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /**
     * Depth-first, in child order: returns the first TextView whose text equals the given text
     * character for character and that is shown, meaning it and every ancestor are visible; hidden
     * copies of the same word are skipped.
     */
    private static View shownWithText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // ViewGroups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownWithText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theVipSearchsHintGoesOnceItsResultsShow() throws Exception {
        VIPZoneSearchActivity search = Robolectric.buildActivity(VIPZoneSearchActivity.class,
                VIPZoneSearchActivity.newIntent(ctx)).setup().get();
        final View face = search.getWindow().getDecorView();
        // Before any search the screen shows its hint line.
        assertTrue(shownTexts(face).contains("输入书名，搜索你喜欢的书吧"));
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("星");
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final ListView list = (ListView) search.findViewById(R.id.act_vip_zone_list);
        assertTrue(idleUntil(() -> rows(list).contains("星辰之下")));
        // Only the hint's opening words are checked, so no part of it may still show once results
        // appear.
        assertFalse(shownTexts(face), shownTexts(face).contains("输入书名"));
    }

    @Test
    public void aBooksCommentsOpenTheWritingScreenFromTheirWriteButtonsWord() throws Exception {
        member("13800000052");
        BookSummary2 book = new BookSummary2();
        book.setBookId("1001");
        book.setBookTitle("星河旅人");
        BookClubSpecialActivity comments = Robolectric.buildActivity(BookClubSpecialActivity.class,
                BookClubSpecialActivity.createCommentIntent(ctx, book, false)).setup().get();
        // The write button is found by its word, so the test holds whichever view carries it.
        tap(comments.getWindow().getDecorView(), "发表评论");
        assertEquals(CommentsAddActivity.class.getName(), shadowOf(comments).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewBookListWithABookOffersItsAddButtonBelowTheBooksOnly() throws Exception {
        member("13800000053");
        SpecialBookNewActivity list = Robolectric.buildActivity(SpecialBookNewActivity.class,
                SpecialBookNewActivity.createIntent(ctx)).setup().get();
        tap(list.getWindow().getDecorView(), "添加书籍");
        Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
        // A device hands the selection over as a copy.
        Parcel p = Parcel.obtain();
        asked.writeToParcel(p, 0);
        // Rewinds the parcel to its start; without this, createFromParcel would read from the end
        // of the written data.
        p.setDataPosition(0);
        SpecialBookSearchActivity search = Robolectric.buildActivity(SpecialBookSearchActivity.class,
                Intent.CREATOR.createFromParcel(p)).setup().get();
        ((EditText) search.findViewById(R.id.act_special_book_search_lenovo_edit)).setText("星河");
        search.findViewById(R.id.act_special_book_search_lenovo_search).performClick();
        final ListView results = (ListView) search.findViewById(R.id.act_special_book_search_result_list);
        assertTrue(idleUntil(() -> rows(results).contains("星河旅人")));
        final ListView books = (ListView) list.findViewById(R.id.act_special_book_new_swipe_list);
        // Rows are built one at a time from the adapter; the row that shows the book has its add
        // button clicked, and the loop ends as soon as the new list screen lists the book.
        for (int i = 0; !rows(books).contains("星河旅人"); i++) {
            View row = results.getAdapter().getView(i, null, results);
            if (shownTexts(row).contains("星河旅人")) {
                row.findViewById(R.id.item_special_search_lenovo_book_add).performClick();
                idleUntil(() -> rows(books).contains("星河旅人"));
            }
        }
        search.finish();
        // The search screen is finished and RESULT_OK with no data is handed back to the list
        // screen, as when the user returns from it.
        shadowOf(list).receiveResult(asked, Activity.RESULT_OK, null);
        // With a book in the list, the top add button is hidden and the list's last row is the add
        // entry.
        assertFalse(list.findViewById(R.id.act_special_book_new_add_btn).isShown());
        assertTrue(rows(books), rows(books).endsWith("添加书籍|"));
    }

    @Test
    public void anOwnHomePageWithoutReadsShowsNoFriendBarOrBooksTitle() throws Exception {
        String me = member("13800000054");
        final PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, me)).setup().get();
        MainScreensTest.idle(2000);
        for (int id : new int[] {R.id.act_person_hp_friend_status_tv, R.id.act_person_hp_friend_private_msg_iv,
                R.id.act_person_hp_friend_status_delete, R.id.head_ph_bk_title_tv}) {
            View v = page.findViewById(id);
            // A view that is absent counts as not shown; the resource entry name in the message
            // tells which view failed.
            assertFalse(page.getResources().getResourceEntryName(id), v != null && v.isShown());
        }
    }

    @Test
    public void aSearchInABookHidesItsStartingPictureOnceItFindsLines() throws Exception {
        File file = tmp.newFile("harbor.txt");
        FileOutputStream out = new FileOutputStream(file);
        // A chapter heading line and two text lines, written as UTF-8, give the search one line
        // that holds the word searched for.
        out.write("第一章 港口\n清晨的雾还没有散去。\n船在黎明前靠岸。\n".getBytes("UTF-8"));
        out.close();
        BookReadingActivityNew reader = openImported(file);
        BookReadSearchActivity search = openFullTextSearch(reader);
        MainScreensTest.idle(500);
        // Before a query the search screen shows its starting picture.
        assertTrue(search.findViewById(R.id.layout_reader_search_init_iv).isShown());
        ((EditText) search.findViewById(R.id.layout_actionbar_search_edittext)).setText("雾");
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final ListView lines = (ListView) search.findViewById(R.id.layout_reader_search_lv);
        assertTrue(idleUntil(() -> rows(lines).contains("雾")));
        assertFalse(search.findViewById(R.id.layout_reader_search_init_iv).isShown());
    }

    @Test
    public void aChapterDiscussionsTitleRowShowsOnlyItsOwnTitleWhenTheListReusesIt() throws Exception {
        String me = member("13800000055");
        new UserService().createDiscuss("1", "灯塔那段写得好");
        new UserService().createDiscuss("1", "结尾有点仓促");
        // A praise on the first discussion makes it a hot one, listed under 热门话题 as well.
        Community.of(backend).posts.get(0).praises.add(me);
        BookReadChapterDiscussActivity discuss = Robolectric.buildActivity(BookReadChapterDiscussActivity.class,
                BookReadChapterDiscussActivity.createIntent(ctx, "1", "第一章", "1001", "海边的书店", "")).setup().get();
        final ListView list = (ListView) discuss.findViewById(R.id.act_book_read_chapter_discuss_list);
        assertTrue(rows(list), idleUntil(() -> rows(list).contains("全部话题")));
        ListAdapter rows = list.getAdapter();
        // Each loop pass overwrites hot and all with the index of the last row that shows that
        // heading; both start at 0.
        int hot = 0;
        int all = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            String shown = shownTexts(rows.getView(i, null, list));
            hot = shown.contains("热门话题") ? i : hot;
            all = shown.contains("全部话题") ? i : all;
        }
        // With the headings at rows 1 and 4, say, 0 < 1 < 4 holds; a 热门话题 heading at row 0 or
        // after 全部话题 fails.
        assertTrue(0 < hot && hot < all);
        // the 全部话题 row's view, handed back by the list for the 热门话题 row
        View row = rows.getView(all, null, list);
        // The 全部话题 row's view is handed back as convertView for the 热门话题 row; its texts must then
        // match a freshly built 热门话题 row, so no old title may remain.
        assertEquals(shownTexts(rows.getView(hot, null, list)), shownTexts(rows.getView(hot, row, list)));
    }

    @Test
    public void aChaptersHotDiscussionIsListedOnceWhenItsNextPageLoads() throws Exception {
        String me = member("13800000057");
        for (int i = 0; i < 16; i++) {
            // Sixteen discussions, enough that the list loads them over more than one page.
            new UserService().createDiscuss("1", "第" + i + "条话题");
        }
        Community.of(backend).posts.get(0).praises.add(me);
        BookReadChapterDiscussActivity discuss = Robolectric.buildActivity(BookReadChapterDiscussActivity.class,
                BookReadChapterDiscussActivity.createIntent(ctx, "1", "第一章", "1001", "海边的书店", "")).setup().get();
        final ListView list = (ListView) discuss.findViewById(R.id.act_book_read_chapter_discuss_list);
        assertTrue(idleUntil(() -> rows(list).contains("全部话题")));
        // The row count after the first page, the baseline for the count after the next page.
        final int firstPage = list.getAdapter().getCount();
        // the user pulls past the first page's end
        discuss.onBottomRefresh();
        assertTrue(idleUntil(() -> list.getAdapter().getCount() > firstPage));
        // The extra idle lets any late answer land, so the count checked next is final.
        MainScreensTest.idle(500);
        // the hot discussion heads the list once, and the next page brings only the discussion left
        assertEquals(firstPage + 1, list.getAdapter().getCount());
    }

    /** The comic reader on this comic, opened at its first chapter. */
    private CartoonReadingActivity comic(String id, String title) {
        // A Book carrying only id, title and the cartoon format is enough for the comic reader,
        // opened at chapter index 0.
        Book book = new Book();
        book.setBookID(id);
        book.setBookTitle(title);
        book.setBookFormat("cartoon");
        return Robolectric.buildActivity(CartoonReadingActivity.class, CartoonReadingActivity.createIntent(ctx, book, 0)).setup().get();
    }

    @Test
    public void theComicReadersMenuShowsNoAutoBuySwitchWithoutItsBuyBar() throws Exception {
        CartoonReadingActivity comic = comic("c1", "Harbour");
        MainScreensTest.idle(1000);
        View menu = comic.findViewById(R.id.act_cartoon_reading_menu);
        assertEquals(View.GONE, menu.findViewById(R.id.cartoon_reading_menu_bottom_bar).getVisibility());
        boolean shown = true;
        // Walks from the auto-buy toggle up to the menu, not including it; shown stays true only
        // if the toggle and every view between it and the menu are VISIBLE.
        for (View v = menu.findViewById(R.id.cartoon_reading_menu_toggle); v != menu; v = (View) v.getParent()) {
            shown &= v.getVisibility() == View.VISIBLE;
        }
        assertFalse(shown);
    }

    @Test
    public void theVipScreensOtherPlansGoWithTheirPopupsClose() throws Exception {
        loggedInMember(0);
        // the other plans link shows where the app's online config asks for it
        AppPreferences.setUmengConfig(JsonUtil.getGson().fromJson("{\"showVipMoreMeal\":1}", AppConfig3.class));
        // The finally block puts back an empty config, so later tests do not see the flag.
        try {
            OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class).setup().get();
            View plans = vip.findViewById(R.id.act_open_vip_other_meal_list);
            assertFalse(plans.isShown());
            // The link is pressed by its words; the plans list must be shown afterwards and hidden
            // again after the close button.
            tap(vip.getWindow().getDecorView(), "选择其它套餐");
            assertTrue(plans.isShown());
            vip.findViewById(R.id.act_open_vip_other_meal_close).performClick();
            MainScreensTest.idle(1000);
            assertFalse(plans.isShown());
        } finally {
            AppPreferences.setUmengConfig(new AppConfig3());
        }
    }

    @Test
    public void aReadingRecordWithoutReadKindsShowsNoKindSlots() throws Exception {
        member("13800000056");
        final UserExperienceActivityNew record = Robolectric.buildActivity(UserExperienceActivityNew.class,
                UserExperienceActivityNew.createIntent(ctx)).setup().get();
        final View face = record.getWindow().getDecorView();
        // A text of the loaded record is awaited first, so the slot checks below run on loaded
        // data.
        assertTrue(idleUntil(() -> shownTexts(face).contains("已陪伴您度过")));
        // With no read kinds, the no-data view shows and the first kind slot is hidden.
        assertTrue(record.findViewById(R.id.act_exp_read_type_without_data).isShown());
        assertFalse(record.findViewById(R.id.act_exp_new_like_book_type1).isShown());
    }

    @Test
    public void aCategorysLoadingSpinnerGoesOnceItsBooksShow() throws Exception {
        Category scifi = new Category();
        scifi.setId("3");
        scifi.setName("科幻");
        final ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class,
                ClassifyDetailsActivity.createIntent(ctx, scifi)).setup().get();
        final RecyclerView books = (RecyclerView) category.findViewById(R.id.act_classify_recycler_view);
        // Waits until the adapter holds more than one item, then idles so the spinner has time to
        // go.
        assertTrue(idleUntil(() -> books.getAdapter().getItemCount() > 1));
        MainScreensTest.idle(500);
        assertFalse(category.findViewById(R.id.act_classify_refresh_mater).isShown());
    }

    @Test
    public void aComicsDrawnPageShowsNoLoadingProgress() throws Exception {
        CartoonReadingActivity comic = comic("1004", "小团子");
        final RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        final View face = comic.getWindow().getDecorView();
        assertTrue(idleUntil(() -> {
            // The window is measured and laid out at 480 by 800 on each poll, since the
            // RecyclerView only creates child views during layout.
            face.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            face.layout(0, 0, 480, 800);
            // The poll ends once the first page row exists and its image view holds a drawable.
            return pages.getChildCount() > 0 && ((ImageView) pages.getChildAt(0).findViewById(R.id.item_cartoon_pager_image_ver)).getDrawable() != null;
        }));
        // The drawn page shows no text at all, so no progress number or loading word remains.
        assertEquals("", shownTexts(pages.getChildAt(0)));
    }

    @Test
    public void aSearchWithNoResultAndNoFriendsShowsNoFriendsLine() throws Exception {
        final BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(ctx)).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("潜水艇");
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final View message = search.findViewById(R.id.act_book_search_result_msg);
        // The no-result message is awaited; the friends line must then stay hidden.
        assertTrue(idleUntil(() -> message.isShown()));
        assertFalse(search.findViewById(R.id.item_book_search_friend_num_desc_tv).isShown());
    }

    @Test
    public void aCommentsDetailPageShowsItsLikeBarWithoutTheReplyFieldOrAPraiseRow() throws Exception {
        member("13800000057");
        // The comment is posted by one member, then a second member opens it, so the viewer is not
        // its author.
        String comment = new BookClubService().postComment("1001", null, "航标那一章写得真好", 0);
        member("13800000058");
        final DiscussDetailActivity page = Robolectric.buildActivity(DiscussDetailActivity.class,
                DiscussDetailActivity.buildSpecialIntent(ctx, comment, "书籍评论", "test")).setup().get();
        final ListView list = (ListView) page.findViewById(R.id.act_bcsd_list);
        assertTrue(idleUntil(() -> shownTexts(list).contains("航标那一章写得真好")));
        assertTrue(page.findViewById(R.id.act_bcsd_bottom_layout_like).isShown());
        assertFalse(page.findViewById(R.id.act_bcsd_bottom_layout_replay_edit).isShown());
        // The like bar shows while the reply field and the praise row stay hidden.
        assertFalse(page.findViewById(R.id.act_bcsl_praise_text).isShown());
    }

    @Test
    public void theLoginsCountryListShowsItsSearchFieldOnlyOnceAskedFor() throws Exception {
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(ctx)).setup().get();
        login.findViewById(R.id.act_login_show_c_name_and_code).performClick();
        // The country list opens as the application's latest popup window, whose content view is
        // searched.
        View countries = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View field = countries.findViewById(R.id.popup_country_code_input_search_edit);
        assertFalse(field.isShown());
        // The search field appears only after 搜索 is tapped and hides again after 取消.
        tap(countries, "搜索");
        assertTrue(field.isShown());
        tap(countries, "取消");
        assertFalse(field.isShown());
    }
}
