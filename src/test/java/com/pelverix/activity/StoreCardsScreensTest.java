package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store's free channel buttons, its rolling bulletins, the VIP zone's and the limited-offer page's cards, run on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreCardsScreensTest extends ScreenServer {

    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /** The screen that the store's icon of this name opens. */
    static Intent storeIcon(String name) throws Exception {
        MainActivity main = store();
        StoreDetailScreensTest.tap(main.findViewById(R.id.fg_book_city_view_pager), name);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theFreeChannelsButtonsSwitchItsSubChannel() throws Exception {
        HotActivity free = Robolectric.buildActivity(HotActivity.class, storeIcon("限免")).setup().get();
        final View screen = free.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("限时免费")));
        RadioGroup channels = (RadioGroup) free.findViewById(R.id.main_tab_bar_layout_radio_group);
        assertEquals("男生|女生|出版|", laidOutTexts(channels));
        // the user's hobby (men's books) picks the first sub-channel
        assertEquals(R.id.main_tab_bar_layout_radio_button_man, channels.getCheckedRadioButtonId());
        assertTrue(backend.data.calls.toString().contains("TagId=3&") && backend.data.calls.toString().contains("freeTagId=4"));
        withText(channels, "女生").performClick();
        assertTrue(idleUntil(() -> backend.data.calls.toString().contains("freeTagId=5")));
        assertEquals(R.id.main_tab_bar_layout_radio_button_woman, channels.getCheckedRadioButtonId());
        assertEquals(View.GONE, free.findViewById(R.id.main_tab_bar_layout_radio_button_separate_1).getVisibility());
    }

    /** The limited-offer page (the shelf's coupon banner opens it): a card's 更多 lists that card's books. */
    @Test
    public void aLimitedOfferCardsMoreListsItsBooks() throws Exception {
        FreeLimitActivity offers = Robolectric.buildActivity(FreeLimitActivity.class,
                FreeLimitActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication())).setup().get();
        final View screen = offers.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("限时免费|更多|")));
        StoreDetailScreensTest.tap(screen, "更多");
        final NewBookListActivity books = Robolectric.buildActivity(NewBookListActivity.class,
                shadowOf(offers).getNextStartedActivity()).setup().get();
        final View shown = books.getWindow().getDecorView();
        assertTrue(laidOutTexts(shown), idleUntil(() -> laidOutTexts(shown).contains("青山剑客")));
        assertTrue(laidOutTexts(shown), laidOutTexts(shown).contains("限时免费") && laidOutTexts(shown).contains("古城往事"));
    }

    /** Six seconds after the bulletins show on the screen, the second has rolled in: a tap on them opens its book. */
    private static void rollsToTheSecondBulletin(android.app.Activity screen) throws Exception {
        final View shown = screen.getWindow().getDecorView();
        assertTrue(laidOutTexts(shown), idleUntil(() -> laidOutTexts(shown).contains("|完本精选本周更新|")));
        // (Robolectric's ViewAnimator keeps its own shown child, which ViewSwitcher.getNextView doesn't
        // read, so here the preload writes over the shown text: the tap is checked, not the text.)
        MainScreensTest.idle(6500);
        StoreDetailScreensTest.tap(shown, "完本精选本周更新");
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("青山剑客")));
    }

    @Test
    public void theStoresBulletinsRollAndATapOpensTheOneShown() throws Exception {
        rollsToTheSecondBulletin(store());
    }

    /** The channel's own page (its icon 排行 opens it) asks for its cards and its other parts apart. */
    @Test
    public void theChannelPagesBulletinsRollToo() throws Exception {
        rollsToTheSecondBulletin(Robolectric.buildActivity(HotActivity.class, storeIcon("排行")).setup().get());
    }

    /** The channel's own page (its icon 排行 opens it) holds all the channel's cards, as the store's channel does. */
    @Test
    public void theChannelPageHoldsAllTheChannelsCards() throws Exception {
        HotActivity channel = Robolectric.buildActivity(HotActivity.class, storeIcon("排行")).setup().get();
        final ListView cards = (ListView) ((PtrFrameLayout) channel.findViewById(R.id.fg_book_hot_frame_layout)).getContentView();
        assertTrue(idleUntil(() -> {
            cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            cards.layout(0, 0, 1080, 8000);
            return shownTexts(cards).contains("热门推荐|更多|");
        }));
        // 完本精选, with its book for published readers, 古城往事
        assertTrue(shownTexts(cards), shownTexts(cards).contains("|完本精选|更多|"));
        assertTrue(shownTexts(cards), shownTexts(cards).contains("古城往事"));
    }

    /** The book-end page (the reader opens it past a book's last page): its card's 更多 lists the card's books. */
    @Test
    public void aBookEndCardsMoreListsItsBooks() throws Exception {
        com.pelverix.model.Book read = new com.pelverix.model.Book();
        read.setBookID("1001");
        read.setBookTitle("星河旅人");
        BookReCommendationActivity end = Robolectric.buildActivity(BookReCommendationActivity.class,
                BookReCommendationActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(), read)).setup().get();
        final View screen = end.getWindow().getDecorView();
        // the card of its category, 科幻, with the category's other book
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("科幻|更多|")));
        StoreDetailScreensTest.tap(screen, "更多");
        final NewBookListActivity books = Robolectric.buildActivity(NewBookListActivity.class,
                shadowOf(end).getNextStartedActivity()).setup().get();
        final View shown = books.getWindow().getDecorView();
        assertTrue(laidOutTexts(shown), idleUntil(() -> laidOutTexts(shown).contains("铁甲少年")));
        assertTrue(laidOutTexts(shown), laidOutTexts(shown).startsWith("科幻|"));
    }

    @Test
    public void aVipZoneCardsMoreListsItsSectionsBooks() throws Exception {
        final VIPZoneActivity zone = Robolectric.buildActivity(VIPZoneActivity.class, storeIcon("VIP")).setup().get();
        final View list = zone.findViewById(R.id.act_vip_zone_list);
        // the first card, 治愈, with its VIP book, and its 更多
        assertTrue(laidOutTexts(list), idleUntil(() -> laidOutTexts(list).contains("治愈|更多|")));
        StoreDetailScreensTest.tap(list, "更多");
        Intent more = shadowOf(zone).getNextStartedActivity();
        final NewBookListActivity books = Robolectric.buildActivity(NewBookListActivity.class, more).setup().get();
        final View shown = books.getWindow().getDecorView();
        // all the books of the section's tag, the VIP book and the others
        assertTrue(laidOutTexts(shown), idleUntil(() -> laidOutTexts(shown).contains("夜雨声")));
        assertTrue(laidOutTexts(shown), laidOutTexts(shown).contains("星辰之下") && laidOutTexts(shown).contains("治愈"));
        // 阅读 on the audio book's row opens its page, not the text reader
        View row = withText(shown, "夜雨声");
        while (!shownTexts(row).contains("阅读|")) {
            row = (View) row.getParent();
        }
        withText(row, "阅读").performClick();
        Intent next = shadowOf(books).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1005", next.getStringExtra("bookId"));
    }

    /** The store's 分类 opens its category; a finger on 阅读 in a book's row opens the reader (it opened the book's page). */
    @Test
    public void aCategoryRowsReadOpensTheReader() throws Exception {
        ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class, storeIcon("分类")).setup().get();
        final View screen = category.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("星河旅人")));
        View row = withText(screen, "星河旅人");
        while (!shownTexts(row).contains("阅读|")) {
            row = (View) row.getParent();
        }
        StoreDetailScreensTest.touch(category, withText(row, "阅读"));
        Intent next = shadowOf(category).getNextStartedActivity();
        assertEquals(BookReadingActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("book_id"));
    }

    /** A grid card's books (the store's 完本精选) stand side by side, each title under its cover (covers stood in a column over the titles). */
    @Test
    public void aGridCardsTitlesStandUnderTheirCovers() throws Exception {
        final View pager = store().findViewById(R.id.fg_book_city_view_pager);
        assertTrue(idleUntil(() -> laidOutTexts(pager).contains("|完本精选|")));
        View title = withText(pager, "古城往事");
        View row = title;
        while (row.findViewById(R.id.item_hot_0_iv_1) == null) {
            row = (View) row.getParent();
        }
        int[] first = new int[2];
        int[] cover = new int[2];
        int[] at = new int[2];
        row.findViewById(R.id.item_hot_0_iv_1).getLocationInWindow(first);
        row.findViewById(R.id.item_hot_0_iv_3).getLocationInWindow(cover);
        title.getLocationInWindow(at);
        assertEquals(first[1], cover[1]);
        assertTrue(cover[0] > first[0]);
        assertEquals(cover[0], at[0]);
        assertTrue(at[1] >= cover[1] + row.findViewById(R.id.item_hot_0_iv_3).getHeight());
    }
}
