package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.task.BuyChapterTask;
import com.pelverix.util.AppPreferences;

import commonutil.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.User;

/** The store, search, book detail and purchase, message and audio screens, run on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobScreensTest extends ScreenServer {

    /** Nobody is logged in; the authenticator that the manifest declares is registered as at install. */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** The book's detail page, once it shows the server's book; its read button opens the next screen. */
    private Intent readFromDetail(String bookId, final String author) throws Exception {
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), bookId, "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains(author)));
        detail.findViewById(R.id.act_book_details_read).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    /** The texts of a list's rows, scrolled through from the first to the last. */
    private static String listedTexts(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            list.setSelection(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            out.append(shownTexts(list));
        }
        return out.toString();
    }

    @Test
    public void storeTabShowsTheServersChannelsAndTheirBooks() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.fg_book_city_view_pager);
        assertTrue(shownTexts(pager), idleUntil(() -> shownTexts(pager).contains("热门推荐")));
        String tabs = shownTexts(main.findViewById(R.id.fg_book_city_tab_layout));
        assertTrue(tabs, tabs.contains("男频") && tabs.contains("女频"));
        // the main channel's icon row, from the server's icons, above its cards
        String shown = shownTexts(pager);
        for (String icon : new String[] {"排行", "分类", "VIP", "限免", "新书"}) {
            assertTrue(shown, shown.contains(icon));
        }
        pager.findViewById(R.id.ptr_content).scrollBy(0, 400);
        assertTrue(shownTexts(pager), shownTexts(pager).contains("星河旅人"));
    }

    @Test
    public void searchingAWordListsTheBooksWhoseTitlesHoldIt() throws Exception {
        final BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // the server's words ranked 1 to 3 stand in the ranked rows above the history
        final View ranked = search.findViewById(R.id.header_search_history_commend_book_parent);
        assertTrue(shownTexts(ranked), idleUntil(() -> shownTexts(ranked).equals("1|星|2|剑客|3|书店|")));
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("星");
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final ListView results = (ListView) search.findViewById(R.id.act_book_search_result_list);
        assertTrue(listedTexts(results), idleUntil(() -> listedTexts(results).contains("星辰之下")));
        String listed = listedTexts(results);
        assertTrue(listed, listed.contains("星河旅人") && !listed.contains("青山剑客"));
    }

    @Test
    public void messageCenterShowsTheServersNotices() throws Exception {
        loggedInMember(0);
        final MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        assertTrue(idleUntil(() -> shownTexts(center.findViewById(R.id.act_msg_center_viewPager)).contains("欢迎使用")));
    }

    @Test
    public void readingAnAudioBookFromItsDetailOpensThePlayer() throws Exception {
        Intent next = readFromDetail("1005", "周野");
        assertEquals(AudioPlayActivity.class.getName(), next.getComponent().getClassName());
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class, next).setup().get();
        MainScreensTest.idle(500);
        assertFalse(player.isFinishing());
        assertTrue(player.findViewById(R.id.act_audio_play_view).isShown());
    }

    /**
     * Detail, read, and on from the free chapters into 第三章, which auto-buy buys (on while the
     * book's switch is untouched, as the buy screens show it), with the chapters after it that the
     * reader lays out ahead; then a book sold whole, from its reader's buy button, at the price its
     * dialog shows.
     */
    @Test
    public void readingPricedBooksBuysTheirChaptersAndAWholeBook() throws Exception {
        final User u = loggedInMember(200);
        final BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                readFromDetail("1002", "苏晴")).setup().get();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        assertTrue(page(reader), ReaderScreensTest.opened(reader, "她在抽屉里找到一叠旧信"));
        // 第四章 loads ahead behind this page: tapped before it is in, 第三章 opens with no page of it laid out after, and buys no 第五章
        final com.pelverix.core.wdiget.SimpleReaderView view = (com.pelverix.core.wdiget.SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        assertTrue(idleUntil(() -> view.getHelper().getShowables(3) != null));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        // 20 coins for each of 第三章, 第四章 and 第五章
        assertTrue(u.coin + page(reader), idleUntil(() -> u.coin == 140 && page(reader).contains("他们约好在河边见面")));
        assertTrue(backend.data.bought.get(u.id).containsAll(java.util.Arrays.asList("100203", "100204", "100205")));

        BookReadingActivityNew whole = Robolectric.buildActivity(BookReadingActivityNew.class,
                readFromDetail("1009", "陈默")).setup().get();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(whole, ""));
        whole.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        final TextView price = (TextView) whole.findViewById(R.id.act_signle_buy_buy_price_new_2);
        assertTrue(price.getText().toString(), idleUntil(() -> "100金币".equals(price.getText().toString())));
        whole.findViewById(R.id.act_signle_buy_buy_btn_2).performClick();
        // The server takes the coins, then adds the book: both are waited for.
        assertTrue(String.valueOf(u.coin), idleUntil(() -> u.coin == 40 && u.books.contains("1009")));
    }

    /** A discounted book is sold a chapter at a time: a batch of its chapters is refused before any purchase. */
    @Test
    public void aBatchOfADiscountedBooksChaptersIsRefused() throws Exception {
        User u = loggedInMember(100);
        Book book = new Book();
        book.setBookID("1002");
        book.setBookTag(7);
        List<BookChapter> chapters = new ArrayList<BookChapter>();
        for (String id : new String[] {"100203", "100204"}) {
            chapters.add(JsonUtil.getGson().fromJson("{\"id\":\"" + id + "\",\"coin\":20}", BookChapter.class));
        }
        final Exception[] refused = new Exception[1];
        new BuyChapterTask(Robolectric.buildActivity(android.app.Activity.class).setup().get(), book, chapters, 2) {
            @Override
            protected void onException(Exception e) throws RuntimeException {
                refused[0] = e;
            }
        }.execute();
        assertTrue(idleUntil(() -> refused[0] != null));
        assertEquals("优惠类型：7不支持批量下载或购买", refused[0].getMessage());
        assertEquals(0, backend.data.count("/GoodBooks/WebApi/User/PurchaseChapter"));
        assertEquals(100, u.coin);
    }

    /** A listed book with neither intro nor description shows its title and an empty line. */
    @Test
    public void aListedBookWithoutADescriptionStillShows() throws Exception {
        BookListAdapter adapter = new BookListAdapter(RuntimeEnvironment.getApplication());
        Book book = new Book();
        book.setBookTitle("Untold");
        adapter.addItem(book, null);
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertTrue(shownTexts(row).contains("Untold"));
    }

    @Test
    public void theVipZoneShowsTheSignedInUser() throws Exception {
        loggedInMember(0);
        VIPZoneActivity zone = Robolectric.buildActivity(VIPZoneActivity.class,
                VIPZoneActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        MainScreensTest.idle(500);
        String shown = shownTexts(zone.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Reader") && shown.contains("你还不是VIP哦"));
    }

    @Test
    public void theSignedInUsersPrivateLibraryOpens() throws Exception {
        User u = loggedInMember(0);
        PrivateLibraryActivity library = Robolectric.buildActivity(PrivateLibraryActivity.class,
                PrivateLibraryActivity.newIntent(RuntimeEnvironment.getApplication(), u.id, 0)).setup().get();
        MainScreensTest.idle(500);
        assertFalse(library.isFinishing());
    }
}
