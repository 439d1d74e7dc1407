/*
 * Robolectric tests drive the app's search, VIP list, upload, library, sign-in and friends screens
 * against the backend that ScreenServer sets up. Each test builds the first activity from an
 * intent, acts on its views, then builds the next activity from the intent the previous one
 * recorded with getNextStartedActivity. Loading happens in the background, so each check waits
 * with idleUntil and compares the laid-out or shown texts, which the expected strings show joined
 * with "|". Every test starts signed out. Tests that need a member sign one in, and some switch
 * the reported network off and back on.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.task.LoadSearchHistoryTask;
import com.pelverix.util.AppPreferences;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Community;

/** The search screen, a VIP card's book list, the upload screens' and my library's search, the sign-in tasks and the friends page, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchListsScreensTest extends ScreenServer {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; imported() writes its
     * text files here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A field initializer, so it is read when each test instance is created; it serves the intents
     * and the connectivity service.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each one starts signed out; tests that need a member call member
     * or loggedInMember themselves.
     */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        // Done before any activity of the test is built.
        registerAuthenticator();
    }

    @Test
    public void aSearchShowsOnlyItsResultsAndClearingItBringsBackTheHotWords() throws Exception {
        // The main screen from store() is the one that holds the store's search icon.
        MainActivity main = store();
        main.findViewById(R.id.fg_book_city_search_iv).performClick();
        // The click only records an intent, because Robolectric does not start activities itself;
        // the search screen is built from that recorded intent.
        final BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final View screen = search.getWindow().getDecorView();
        // idleUntil keeps idling until the condition holds and returns whether it did. The
        // screen's texts are the failure message. The pipes on both sides make "铁甲" match a whole
        // entry rather than part of a longer title such as 铁甲少年.
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("|铁甲|")));
        // the words ranked 1 to 3 show a picture beside their rank (the server gives them none of their own)
        ViewGroup ranked = (ViewGroup) search.findViewById(R.id.header_search_history_commend_book_parent);
        // Only the first three children of the ranked header are checked, and the first child of
        // each is the rank's picture.
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) ((ViewGroup) ranked.getChildAt(i)).getChildAt(0)).getDrawable());
        }

        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("星河");
        // The search is started by the icon here, not by the keyboard's key.
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final View results = search.findViewById(R.id.act_book_search_result_list);
        // The check waits on the result list alone, so a hot word or history row holding the same
        // title cannot satisfy it.
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(results).contains("星河旅人")));
        // the hot words, their tabs and the history are gone while the results show
        assertFalse(laidOutTexts(screen), laidOutTexts(screen).contains("|铁甲|"));
        assertFalse(search.findViewById(R.id.act_book_search_history_list).isShown());

        // The delete icon clears the field. The next check does not idle, so the hot words must
        // return at once.
        search.findViewById(R.id.layout_actionbar_delete_search_img_new).performClick();
        assertTrue(laidOutTexts(screen), laidOutTexts(screen).contains("|铁甲|"));
        assertFalse(results.isShown());
    }

    @Test
    public void aSearchThatFindsNothingShowsItsPictureAndMessageOverTheRanking() throws Exception {
        // The screen is built straight from createIntent, so this test needs no main screen.
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new), "潜水艇");
        final View results = search.findViewById(R.id.act_book_search_result_list);
        // The message and the ranking's first title are adjacent in the joined texts, so this
        // single match proves the message sits directly above 星辰之下.
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("没有找到相关书籍，看看大家都在读的吧|星辰之下|")));
        ImageView picture = (ImageView) search.findViewById(R.id.act_book_search_result_img);
        // isShown also requires every ancestor to be visible, so the picture must not be hidden
        // inside a collapsed parent.
        assertTrue(picture.isShown());
        assertNotNull(picture.getDrawable());
    }

    /** The history keeps 50 words: a new search drops the oldest, and the one before it stays second. */
    @Test
    public void aFullSearchHistoryKeepsTheLastSearchUnderTheNewOne() throws Exception {
        // The 50 words go in through the static history call before the screen exists, so the
        // screen opens on a full history with 词1 oldest and 词50 newest.
        for (int i = 1; i <= 50; i++) {
            LoadSearchHistoryTask.addSearchHistory("词" + i);
        }
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // This search makes a 51st word, so 词1 should drop out while 词50 moves to second place.
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new), "星河");
        final View results = search.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("星河旅人")));
        // The back arrow leaves the results and shows the history list again.
        search.findViewById(R.id.act_book_search_back_new).performClick();
        final View history = search.findViewById(R.id.act_book_search_history_list);
        // The expected text starts at the 搜索历史 header, so 星河 must be the first row under it,
        // followed by 词50 and 词49.
        assertTrue(laidOutTexts(history), idleUntil(() -> laidOutTexts(history).contains("搜索历史|星河|词50|词49|")));
    }

    /** A hot word tapped is searched and kept in the history, which a later search screen offers again. */
    @Test
    public void aTappedHotWordIsSearchedAndItsHistoryRowSearchesItAgain() throws Exception {
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View screen = search.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("|铁甲|")));
        // StoreDetailScreensTest's tap helper clicks the view showing "铁甲" inside the hot-word
        // area.
        StoreDetailScreensTest.tap(search.findViewById(R.id.act_book_search_keyword_parent_layout), "铁甲");
        final View results = search.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("|铁甲少年|韩山|")));

        // A second search screen in the same test reads the history the first one wrote, so the
        // word outlives the activity that searched it.
        BookSearchActivity later = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final ListView history = (ListView) later.findViewById(R.id.act_book_search_history_list);
        assertTrue(laidOutTexts(history), idleUntil(() -> laidOutTexts(history).contains("搜索历史|铁甲|")));
        // The header's text view is found first; its parent is the header row among the list's
        // children.
        View row = withText(history, "搜索历史");
        // The child after the header row is the newest history entry, 铁甲.
        row = history.getChildAt(history.indexOfChild((View) row.getParent()) + 1);
        // performItemClick goes through the list's item listener as a touch would.
        // getPositionForView turns the child into its adapter position, which counts any header
        // views.
        history.performItemClick(row, history.getPositionForView(row), 0);
        final View laterResults = later.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(laterResults), idleUntil(() -> laidOutTexts(laterResults).contains("|铁甲少年|韩山|")));
    }

    /** The shelf's search icon opens the search, whose suggestions offer the shelf's books that hold the typed word, all of them once asked. */
    @Test
    public void theShelfsSearchOffersItsBooksAndShowsThemAllWhenAsked() throws Exception {
        // Stored under the "test" key before MainActivity is built, so the screen reads it when it
        // opens.
        AppPreferences.setHobbySelected2(true, "test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(ctx)).setup().get();
        View icon = main.findViewById(R.id.fg_book_shelf_soft_search);
        assertTrue(idleUntil(() -> laidOutTexts(main.findViewById(R.id.fg_book_shelf_frame_layout)).contains("星河旅人")));
        // A non-zero width shows the icon was laid out as well as visible before it is clicked.
        assertTrue(icon.isShown() && icon.getWidth() > 0);
        icon.performClick();
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("星");
        final ListView suggestions = (ListView) search.findViewById(R.id.act_book_search_lenovo_list);
        // startsWith fixes the order. One shelf book with its 阅读 button comes first, then the
        // show-all row counting both shelf books that hold 星, then the further suggestions 星河旅人
        // and 星辰之下.
        assertTrue(laidOutTexts(suggestions), idleUntil(() -> laidOutTexts(suggestions).startsWith("星河旅人|阅读|查看全部书架书籍(2)|星河旅人|星辰之下|")));
        StoreDetailScreensTest.tap(suggestions, "查看全部书架书籍(2)");
        // This is checked without idling, so expanding to both shelf books, each with 阅读, needs no
        // load, and the show-all row is gone.
        assertTrue(laidOutTexts(suggestions), laidOutTexts(suggestions).startsWith("星河旅人|阅读|星辰之下|阅读|星河旅人|星辰之下|"));
    }

    /** With nothing typed, the search key takes the book the field suggests to its page. */
    @Test
    public void theFieldsSuggestedBookSearchedWithNothingTypedOpensItsPage() throws Exception {
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final EditText field = (EditText) search.findViewById(R.id.layout_actionbar_search_txt_new);
        // Focusing the field lets it take the suggested title as its hint, which arrives
        // asynchronously.
        field.requestFocus();
        assertTrue(idleUntil(() -> "海边的书店".equals(String.valueOf(field.getHint()))));
        // An empty word is sent, so the search key must use the book named in the hint.
        typeAndPressTheKeyboardsKey(field, "");
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // The page built from the started intent must show 宋知 once it loads.
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("宋知")));
    }

    /** The search's results for this word, once the books its readers may like show above them as given. */
    private static BookSearchActivity likedWith(String word, final String liked) throws Exception {
        // Each call builds a fresh search screen, so tests using it do not share a screen's state.
        final BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText(word);
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final View screen = search.getWindow().getDecorView();
        // `liked` is a fragment of the joined texts. For example, "铁甲少年|领取|" means the title is
        // followed directly by its 领取 button.
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains(liked)));
        return search;
    }

    @Test
    public void aBookTheSearchGuessesTheReaderLikesOpensItsPage() throws Exception {
        BookSearchActivity search = likedWith("星", "铁甲少年|领取|");
        // The guessed book is tapped inside the result list, which holds the 猜你喜欢 section.
        StoreDetailScreensTest.tap(search.findViewById(R.id.act_book_search_result_list), "铁甲少年");
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("韩山")));
    }

    @Test
    public void aGuessedBookThatIsNotFreeOffersNoReceiving() throws Exception {
        BookSearchActivity search = likedWith("青山", "猜你喜欢|刀客传|");
        // The whole screen is checked, so no row anywhere may offer 领取 for the 青山 search.
        assertFalse(laidOutTexts(search.getWindow().getDecorView()).contains("领取"));
    }

    @Test
    public void aBookReceivedFromTheSearchOffersItsReadingAndOpensIt() throws Exception {
        // The member is signed in before the search screen is built, so the receive is made as
        // that member.
        loggedInMember(0);
        BookSearchActivity search = likedWith("星", "铁甲少年|领取|");
        // the line over books to receive says what a receive does, and goes once received
        assertTrue(laidOutTexts(search.getWindow().getDecorView()).contains("猜你喜欢|限时免费，领取后放入书架|铁甲少年|领取|"));
        StoreDetailScreensTest.tap(search.getWindow().getDecorView(), "领取");
        // The receive answers with a popup; Robolectric keeps the latest popup window on the
        // application's shadow.
        assertTrue(idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // assertEquals demands exactly these two buttons and nothing else in the popup.
        assertEquals("去阅读|关闭|", laidOutTexts(popup));
        // After receiving, the header is followed directly by the book, so the notice and the 领取
        // button have both gone.
        assertTrue(laidOutTexts(search.getWindow().getDecorView()).contains("猜你喜欢|铁甲少年|"));
        StoreDetailScreensTest.tap(popup, "去阅读");
        // Only the class of the started activity is compared; the reader is not built.
        assertEquals(BookReadingActivityNew.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // searched again, the book received is no more offered to receive
        assertFalse(laidOutTexts(likedWith("星", "猜你喜欢|铁甲少年|").getWindow().getDecorView()).contains("领取"));
    }

    /** The keyboard's action key, as the search field asks the keyboard for it, searches the typed word. */
    @Test
    public void theKeyboardsSearchKeySearchesTheTypedWord() throws Exception {
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The helper sends the field's keyboard action, so the search runs without the icon.
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new), "星河");
        final View results = search.findViewById(R.id.act_book_search_result_list);
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("星河旅人")));
    }

    @Test
    public void aSearchForAWritersNameShowsTheWriterWhoseRowOpensTheirPage() throws Exception {
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("苏晴");
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final View results = search.findViewById(R.id.act_book_search_result_list);
        // The writer's row shows the name followed by their book.
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("|苏晴|星辰之下|")));
        // the writer, who has no picture of their own on the server, shows the app's
        assertNotNull(((ImageView) search.findViewById(R.id.item_book_search_author_icon)).getDrawable());
        StoreDetailScreensTest.tap(results, "苏晴");
        final AuthorHomePageActivity author = Robolectric.buildActivity(AuthorHomePageActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // "全部作品(1)" is the count of works, followed by the only one.
        assertTrue(idleUntil(() -> laidOutTexts(author.getWindow().getDecorView()).contains("全部作品(1)|星辰之下")));
        assertNotNull(((ImageView) author.findViewById(R.id.header_author_hp_icon)).getDrawable());
    }

    /** A category's name finds its books under a row of that category, whose 查看全部 opens it; a tag's under the tag's row. */
    @Test
    public void aSearchForACategoryOrATagShowsItsRowAboveItsBooks() throws Exception {
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new), "科幻");
        final View results = search.findViewById(R.id.act_book_search_result_list);
        // The category header and its 查看全部 link come before the category's titles. An empty text
        // then separates them from the ordinary result 星河旅人 by 林远.
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("根据“科幻”分类推荐|查看全部|星河旅人|铁甲少年||星河旅人|林远|")));
        StoreDetailScreensTest.tap(results, "查看全部");
        final ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertTrue(laidOutTexts(category.getWindow().getDecorView()), idleUntil(() -> laidOutTexts(category.getWindow().getDecorView()).contains("铁甲少年")));

        // The same screen searches again while showing results. The `results` view found earlier
        // is reused, so the list must be updated in place.
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new), "治愈");
        assertTrue(laidOutTexts(search.getWindow().getDecorView()), idleUntil(() -> laidOutTexts(results).contains("根据“治愈”标签推荐|查看全部|星辰之下|夜雨声|海边的书店|")));
    }

    @Test
    public void aVipCardsMoreListShowsNoDeletingNotice() throws Exception {
        MainActivity main = store();
        // Tapping "VIP" in the store's pager opens the VIP zone.
        StoreDetailScreensTest.tap(main.findViewById(R.id.fg_book_city_view_pager), "VIP");
        final VIPZoneActivity zone = Robolectric.buildActivity(VIPZoneActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final View list = zone.findViewById(R.id.act_vip_zone_list);
        // A card titled 治愈 followed by its 更多 link.
        assertTrue(laidOutTexts(list), idleUntil(() -> laidOutTexts(list).contains("治愈|更多|")));
        StoreDetailScreensTest.tap(list, "更多");
        NewBookListActivity books = Robolectric.buildActivity(NewBookListActivity.class,
                shadowOf(zone).getNextStartedActivity()).setup().get();
        final View shown = books.getWindow().getDecorView();
        assertTrue(laidOutTexts(shown), idleUntil(() -> laidOutTexts(shown).contains("夜雨声")));
        // This is checked once 夜雨声 shows: no "正在删除" text may appear anywhere on the screen.
        assertFalse(laidOutTexts(shown), laidOutTexts(shown).contains("正在删除"));
    }

    private Book imported(String name) throws Exception {
        // The file is named after the book, with a .txt ending.
        File file = tmp.newFile(name + ".txt");
        FileOutputStream out = new FileOutputStream(file);
        // One chapter whose heading carries the name, encoded as UTF-8.
        out.write(("第一章 " + name + "\n船在黎明前靠岸。\n").getBytes("UTF-8"));
        // The stream is closed before the import, so the bytes are on disk when importBook reads
        // the file.
        out.close();
        // importBook from ScreenServer brings the file into the app; the callers here ignore the
        // returned Book.
        return importBook(file);
    }

    @Test
    public void theUploadScreensSearchEntryOpensItsFieldAndCancelClosesIt() throws Exception {
        // Each test that creates a member uses its own phone number.
        member("13800000031");
        imported("harbor");
        imported("meadow");
        UserUploadActivity upload = Robolectric.buildActivity(UserUploadActivity.class, UserUploadActivity.newIntent(ctx, 0)).setup().get();
        // the uploaded books' page shows its entry, not its field
        assertTrue(upload.findViewById(R.id.act_user_upload_top_search).isShown());
        assertFalse(upload.findViewById(R.id.act_user_upload_search_edi).isShown());

        ((ViewPager) upload.findViewById(R.id.act_user_upload_viewPager)).setCurrentItem(1);
        // Page 1 of the pager holds the books waiting to upload.
        final ListView waiting = (ListView) upload.findViewById(R.id.act_user_wait_upload_list_view);
        // rows, and the loading dialog closed: the search entry answers 请稍等 until the load has ended
        assertTrue(rows(waiting), idleUntil(() -> rows(waiting).contains("harbor") && rows(waiting).contains("meadow")
                && !ShadowDialog.getLatestDialog().isShowing()));
        // The entry must be shown only once the rows have loaded and the dialog has closed; before
        // that it answers 请稍等.
        View entry = upload.findViewById(R.id.act_user_wait_upload_top_search);
        EditText field = (EditText) upload.findViewById(R.id.act_user_wait_upload_search_edi);
        // The entry's shown texts must be exactly the one word 搜索.
        assertEquals("搜索|", shownTexts(entry));
        assertFalse(field.isShown());

        // Tapping the entry swaps it for the field, with its find and cancel icons.
        StoreDetailScreensTest.tap(entry, "搜索");
        assertTrue(field.isShown());
        assertFalse(entry.isShown());
        ImageView find = (ImageView) upload.findViewById(R.id.act_user_wait_upload_search_iv);
        ImageView cancel = (ImageView) upload.findViewById(R.id.act_user_wait_upload_search_cancel);
        assertNotNull(find.getDrawable());
        assertNotNull(cancel.getDrawable());
        typeAndPressTheKeyboardsKey(field, "harbor");
        // This is checked without idling, so filtering to harbor must take effect as soon as the
        // key is pressed.
        assertTrue(rows(waiting), rows(waiting).contains("harbor") && !rows(waiting).contains("meadow"));

        // Cancel must restore the full list, show the entry again and hide the field.
        cancel.performClick();
        assertTrue(rows(waiting), rows(waiting).contains("meadow"));
        assertTrue(entry.isShown());
        assertFalse(field.isShown());
    }

    /** My uploaded books are searched with the keyboard's key, on the upload screen's first page and in my library. */
    @Test
    public void theKeyboardsSearchKeySearchesMyUploadedBooks() throws Exception {
        String me = member("13800000033");
        for (String title : new String[] {"港口日记", "草地笔记"}) {
            // 港口日记 gets id u1 and 草地笔记 gets u2.
            upload(me, title.equals("港口日记") ? "u1" : "u2", title);
        }
        UserUploadActivity upload = Robolectric.buildActivity(UserUploadActivity.class, UserUploadActivity.newIntent(ctx, 0)).setup().get();
        final ListView uploaded = (ListView) upload.findViewById(R.id.act_user_upload_list_new_view);
        // The test waits until the loading dialog has closed as well, just as it did for the
        // waiting list.
        assertTrue(rows(uploaded), idleUntil(() -> rows(uploaded).contains("草地笔记") && !ShadowDialog.getLatestDialog().isShowing()));
        upload.findViewById(R.id.act_user_upload_top_search).performClick();
        typeAndPressTheKeyboardsKey((EditText) upload.findViewById(R.id.act_user_upload_search_edi), "港口");
        assertTrue(rows(uploaded), idleUntil(() -> rows(uploaded).contains("港口日记") && !rows(uploaded).contains("草地笔记")));

        // The same member's library, opened with the member's id, is searched the same way.
        PrivateLibraryActivity library = Robolectric.buildActivity(PrivateLibraryActivity.class,
                PrivateLibraryActivity.newIntent(ctx, me, 0)).setup().get();
        final View books = library.findViewById(R.id.act_private_library_frame_layout);
        assertTrue(idleUntil(() -> laidOutTexts(books).contains("草地笔记")));
        typeAndPressTheKeyboardsKey((EditText) library.findViewById(R.id.act_private_library_search_edi), "港口");
        assertTrue(laidOutTexts(books), idleUntil(() -> laidOutTexts(books).contains("港口日记") && !laidOutTexts(books).contains("草地笔记")));
    }

    /** A new search of my uploads, after the last one was paged on to its end, lists that keyword's books alone. */
    @Test
    public void aNewSearchAfterPagingTheLastOneListsOnlyItsOwnBooks() throws Exception {
        String me = member("13800000034");
        // This loop stores 52 uploads: 港口日记0 to 港口日记50 (ids u0 to u50) and 草地笔记 (id u51). The 51
        // titles holding 港口 make the search's results run past one page.
        for (int i = 0; i <= 51; i++) {
            upload(me, "u" + i, i < 51 ? "港口日记" + i : "草地笔记");
        }
        UserUploadActivity upload = Robolectric.buildActivity(UserUploadActivity.class, UserUploadActivity.newIntent(ctx, 0)).setup().get();
        final ListView uploaded = (ListView) upload.findViewById(R.id.act_user_upload_list_new_view);
        // 港口日记2 stands for a loaded first page of the unfiltered list.
        assertTrue(rows(uploaded), idleUntil(() -> rows(uploaded).contains("港口日记2") && !ShadowDialog.getLatestDialog().isShowing()));
        upload.findViewById(R.id.act_user_upload_top_search).performClick();
        EditText field = (EditText) upload.findViewById(R.id.act_user_upload_search_edi);
        typeAndPressTheKeyboardsKey(field, "港口");
        // The trailing pipe stops 港口日记10 to 港口日记19 from matching 港口日记1.
        assertTrue(rows(uploaded), idleUntil(() -> rows(uploaded).contains("港口日记1|") && !rows(uploaded).contains("草地笔记")));
        // its second page, the oldest upload, comes at the list's end
        PagedListsScreensTest.scrollToEnd(uploaded);
        // 港口日记0, the oldest, arrives only after the list is scrolled to its end and the next page
        // loads.
        assertTrue(rows(uploaded), idleUntil(() -> rows(uploaded).contains("港口日记0|")));

        // This new search follows the paging. No 港口 title may remain, so the earlier pages must
        // not be kept.
        typeAndPressTheKeyboardsKey(field, "草地");
        assertTrue(rows(uploaded), idleUntil(() -> rows(uploaded).contains("草地笔记") && !rows(uploaded).contains("港口")));
    }

    /** A book that the member uploaded, as the server keeps it. */
    private void upload(String me, String id, String title) {
        // Every upload gets the same author, an empty intro and the same cover; only the id and
        // title differ.
        JsonObject book = new JsonObject();
        book.addProperty("id", id);
        book.addProperty("title", title);
        book.addProperty("author", "Reader");
        book.addProperty("intro", "");
        book.addProperty("img", "cover.png");
        // The book is added to the uploads that Community keeps for this member on the backend.
        Community.of(backend).kept(me).uploads.add(book);
    }

    @Test
    public void aSignInTaskRowOffersItsAction() throws Exception {
        loggedInMember(0);
        // The sign-in screen is built without an intent.
        final SignDetailActivity sign = Robolectric.buildActivity(SignDetailActivity.class).setup().get();
        // The pull-to-refresh layout wraps the list, and its content view is that list.
        final View list = ((PtrFrameLayout) sign.findViewById(R.id.act_sign_detail_ptr)).getContentView();
        assertTrue(idleUntil(() -> laidOutTexts(list).contains("时长兑换代金券")));
        View row = withText(list, "时长兑换代金券");
        // The loop climbs from the text view to the list's direct child, which is the whole task
        // row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        // The row's last shown text must be its action, 去完成.
        assertTrue(shownTexts(row), shownTexts(row).endsWith("|去完成|"));
    }

    /** The page of the pager that is on screen. */
    private static View pageShown(ViewPager pager) {
        // The result is dropped; the call is made so the pager's views are laid out before their
        // positions are compared.
        laidOutTexts(pager.getRootView());
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A ViewPager scrolls sideways, so the page on screen has its left edge at the scroll
            // offset. For example, with 1080-wide pages and the second page showing, scrollX is
            // 1080 and matches the child whose left is 1080.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // Returned when no child lines up with the scroll offset.
        return null;
    }

    @Test
    public void aFailedFriendsLoadShowsItsRetryAloneAndARetryShowsTheFriends() throws Exception {
        member("13800000032");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the retry.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network the friends load fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        MyBookFriendsActivity friends = Robolectric.buildActivity(MyBookFriendsActivity.class,
                MyBookFriendsActivity.createIntent(ctx)).setup().get();
        final ViewPager pager = (ViewPager) friends.findViewById(R.id.act_my_friends_pager);
        // Only the page on screen is read, so text on the off-screen page cannot match.
        assertTrue(idleUntil(() -> shownTexts(pageShown(pager)).contains("重试")));
        // the requests' page is not on this one (the IM connection may list its cached, empty friends beside the error)
        assertTrue(shownTexts(pageShown(pager)).endsWith("重试|网络无法连接|"));
        assertFalse(shownTexts(pageShown(pager)).contains("暂无好友申请"));

        // The network is restored before the retry, so the retried load can succeed.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        StoreDetailScreensTest.tap(pageShown(pager), "重试");
        // The empty-friends message must appear and the retry must be gone from the page on
        // screen.
        assertTrue(shownTexts(pageShown(pager)), idleUntil(() -> shownTexts(pageShown(pager)).contains("还没有书友呢,快去添加吧")
                && !shownTexts(pageShown(pager)).contains("重试")));
    }
}
