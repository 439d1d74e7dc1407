/*
 * Robolectric tests that reach the store's choosing screens by a user's routes: from the store's
 * search to a tag suggestion and its category, from the settings to the reading preference, and
 * from the VIP zone's ranking card to its book list. categoryAtTag chains MainActivity,
 * BookSearchActivity and ClassifyDetailsActivity, each built from the intent that the screen
 * before it started. lastCall reads the backend's recorded calls to check which parameters a list
 * request carried. chosen tells a selected chip by its text colour.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's choosing screens as a user works them from the app's start (a category's chips, the reader's preference, the VIP zone's rankings), on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreFiltersScreensTest extends ScreenServer {

    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /** The category that the store's search opens at a tag suggested for the word. */
    private static ClassifyDetailsActivity categoryAtTag(String word, String shows) throws Exception {
        MainActivity main = store();
        // The search screen is built from the intent that the store's search icon starts.
        main.findViewById(R.id.fg_book_city_search_iv).performClick();
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText(word);
        final View suggestions = search.findViewById(R.id.act_book_search_lenovo_list);
        // The word followed by 标签 marks a tag suggestion, which must appear before it is tapped.
        assertTrue(laidOutTexts(suggestions), idleUntil(() -> laidOutTexts(suggestions).contains(word + "|标签|")));
        StoreDetailScreensTest.tap(suggestions, word);
        final ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        final View shown = category.findViewById(android.R.id.content);
        // The category is returned only once it shows the expected book.
        assertTrue(laidOutTexts(shown), idleUntil(() -> laidOutTexts(shown).contains(shows)));
        return category;
    }

    /** The last call made to the path, with its parameters. */
    private String lastCall(String path) {
        // Later matches overwrite earlier ones, so the loop ends with the last matching call, or
        // "" if there is none. Matching path plus "?" skips longer paths that only begin with it.
        String last = "";
        // The loop holds the list's lock, so a writer that also locks it cannot change it
        // mid-iteration.
        synchronized (backend.data.calls) {
            for (String c : backend.data.calls) {
                last = c.contains(path + "?") ? c : last;
            }
        }
        return last;
    }

    private static boolean chosen(View chip) {
        // A chip counts as chosen only when its text colour equals this exact ARGB value; the view
        // must be a TextView.
        return ((TextView) chip).getCurrentTextColor() == 0xff529bff;
    }

    /** 武侠 opened at 经典: its chip chosen and only its book; 全部 shows all, 连载 the writing one (and, pulled, one added since), 热血 with 连载 none. */
    @Test
    public void aCategoryOpenedAtATagShowsItChosenAndItsChipsChooseWhatTheySay() throws Exception {
        ClassifyDetailsActivity category = categoryAtTag("经典", "青山剑客");
        final View content = category.findViewById(android.R.id.content);
        View tags = category.findViewById(R.id.act_classify_tag_container);
        // This call only brings the list to layout; its result is unused.
        laidOutTexts(content);
        assertFalse(laidOutTexts(content), laidOutTexts(content).contains("刀客传"));
        assertTrue(chosen(withText(tags, "经典")));
        assertFalse(chosen(withText(tags, "全部")));

        withText(tags, "全部").performClick();
        assertTrue(laidOutTexts(content), idleUntil(() -> laidOutTexts(content).contains("刀客传")));
        assertTrue(laidOutTexts(content).contains("青山剑客"));

        withText(tags, "连载").performClick();
        assertTrue(laidOutTexts(content), idleUntil(() -> !laidOutTexts(content).contains("青山剑客")));
        assertTrue(laidOutTexts(content).contains("刀客传"));

        // a writing book added on the server meanwhile shows once the list is pulled, which then ends
        com.google.gson.JsonObject added = server.Books.book(backend.data, "1009").deepCopy();
        added.addProperty("id", "1099");
        added.addProperty("title", "新刀客");
        // ReflectionHelpers reads the backend's private "loaded" map, so the book joins the
        // server's books array directly.
        java.util.Map<String, com.google.gson.JsonElement> data = org.robolectric.util.ReflectionHelpers.getField(backend.data, "loaded");
        data.get("books").getAsJsonArray().add(added);
        // This short idle lets the screen settle before the pull.
        MainScreensTest.idle(500);
        PagedListsScreensTest.pullFrameDown(category.findViewById(R.id.act_classify_refresh_layout));
        assertTrue(laidOutTexts(content), idleUntil(() -> laidOutTexts(content).contains("新刀客")));
        String pulled = lastCall("/get_books_by_category");
        // The pull asks again for page 1, and keeps 连载 as WritingStatus=1 and the category as
        // CategoryId=1.
        assertTrue(pulled, pulled.contains("PageIndex=1") && pulled.contains("WritingStatus=1") && pulled.contains("CategoryId=1"));
        // The refresh must end before the next chip is clicked.
        assertTrue(idleUntil(() -> !((in.srain.cube.views.ptr.PtrFrameLayout) category.findViewById(R.id.act_classify_refresh_layout)).isRefreshing()));

        withText(tags, "热血").performClick();
        assertTrue(laidOutTexts(content), idleUntil(() -> laidOutTexts(content).contains("该标签没有书籍哟，换个试试吧")));
        String last = lastCall("/get_books_by_category");
        // 热血 adds TagId=11 while 连载 and the category stay set, and no book matches all three.
        assertTrue(last, last.contains("TagId=11") && last.contains("WritingStatus=1") && last.contains("CategoryId=1"));
    }

    /** 武侠 opened at 经典, 连载 picked, the filters scrolled away: the title sums up the chips chosen, 经典 with them (it was left out). */
    @Test
    public void aCategoryOpenedAtATagSumsThatTagUpInItsTitle() throws Exception {
        ClassifyDetailsActivity category = categoryAtTag("经典", "青山剑客");
        withText(category.findViewById(R.id.act_classify_tag_container), "连载").performClick();
        final View content = category.findViewById(android.R.id.content);
        assertTrue(laidOutTexts(content), idleUntil(() -> !laidOutTexts(content).contains("青山剑客")));
        ((android.support.design.widget.AppBarLayout) category.findViewById(R.id.act_classify_app_bar_layout)).setExpanded(false, false);
        assertTrue(idleUntil(() -> !"武侠".equals(text(category, R.id.act_classify_bar_title))));
        // The chosen chips are joined by full-width commas: 经典 first, then 连载, then the sort 按热门.
        assertEquals("经典，连载，按热门", text(category, R.id.act_classify_bar_title));
    }

    /** 喜好设置 → 我是女生 → 保存设置: the store at the app's next start shows the women's channel. */
    @Test
    public void aPreferenceChosenInTheSettingsPicksTheStoresChannel() throws Exception {
        // The stored preference starts at 1; after 我是女生 is saved it must read 2.
        AppPreferences.setHobbyLastSendTagId(1);
        loggedInMember(0);
        SettingActivity settings = settingsFromMyPage();
        StoreDetailScreensTest.tap(settings.getWindow().getDecorView(), "喜好设置");
        final PreferenceChoiceActivity choice = Robolectric.buildActivity(PreferenceChoiceActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        View list = choice.findViewById(R.id.act_pf_choice_list_view);
        laidOutTexts(list);
        View female = withText(list, "我是女生");
        // The loop climbs from the label to the first parent that takes clicks.
        while (!female.hasOnClickListeners()) {
            female = (View) female.getParent();
        }
        female.performClick();
        choice.findViewById(R.id.act_pf_choice_btn_bobby_select_ok_tv).performClick();
        // The screen finishing shows that the save has completed.
        assertTrue(idleUntil(choice::isFinishing));
        assertEquals(2, AppPreferences.getHobbyLastSendTagId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.fg_book_city_view_pager);
        assertTrue(idleUntil(() -> laidOutTexts(pager).contains("言情精选")));
        // Both channel tabs are shown, and the pager opens at index 1, the second tab.
        assertEquals("男频|女频|", shownTexts(main.findViewById(R.id.fg_book_city_tab_layout)));
        assertEquals(1, pager.getCurrentItem());
    }

    /** The VIP zone's 畅销榜 card, its 更多 tapped: the zone's list of that ranking, all its books (it opened an empty tag list). */
    @Test
    public void aVipZoneRankingsMoreListsThatRanking() throws Exception {
        final VIPZoneActivity zone = Robolectric.buildActivity(VIPZoneActivity.class, StoreCardsScreensTest.storeIcon("VIP")).setup().get();
        final View list = zone.findViewById(R.id.act_vip_zone_list);
        assertTrue(laidOutTexts(list), idleUntil(() -> laidOutTexts(list).contains("畅销榜|更多|")));
        View card = withText(list, "畅销榜");
        // The loop climbs until the view holds the card's 更多, so that tap stays within the 畅销榜
        // card.
        while (!shownTexts(card).contains("更多|")) {
            card = (View) card.getParent();
        }
        StoreDetailScreensTest.tap(card, "更多");
        final NewBookListActivity books = Robolectric.buildActivity(NewBookListActivity.class, shadowOf(zone).getNextStartedActivity()).setup().get();
        final View shown = books.getWindow().getDecorView();
        assertTrue(laidOutTexts(shown), idleUntil(() -> laidOutTexts(shown).contains("青山剑客")));
        // 星辰之下 must come before 星河旅人, in the ranking's order.
        assertTrue(laidOutTexts(shown), before(shown, "星辰之下|", "星河旅人|") && laidOutTexts(shown).contains("古城往事"));
        // The regex accepts ID=1 only as a whole parameter, after ? or &, and followed by & or the
        // end, so ID=10 fails.
        assertTrue(lastCall("/get_vip_zone_rank_list"), lastCall("/get_vip_zone_rank_list").matches(".*[?&]ID=1(&.*)?"));
    }
}
