/*
 * Robolectric tests that build one screen each and check which of its panels are shown or hidden
 * for a given state of the stored user, the server address or the backend's data. Each test sets
 * that state first, then builds its activity with setup(). It waits on idleUntil for a view or
 * text to appear, and only then checks isShown on views found by id. The tests share the backend
 * from ScreenServer, AppPreferences and the ConfigManager server URL. shownTexts and laidOutTexts
 * give the texts with a bar after each one.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.ConfigManager;

/** Panels that the screens' code shows or hides carry the views of their state. */
@RunWith(RobolectricTestRunner.class)
public class PanelStatesScreensTest extends ScreenServer {

    @Test
    public void theNewcomerPageOfAUserNotLoggedInOffersTheLoginAndTheCodeFieldOnly() throws Exception {
        // Puts null user info under the "test" key before the activity exists, so the welfare page
        // opens with no logged-in user.
        AppPreferences.setUserInfo2(null, "test");
        final NewcomerWelfareActivity welfare = Robolectric.buildActivity(NewcomerWelfareActivity.class).setup().get();
        final ListView list = (ListView) welfare.findViewById(R.id.act_welfare_list);
        // getCount includes the list's header views, so this waits for at least one data row: with
        // one header, a count of 1 keeps waiting and a count of 2 passes.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()));
        View face = welfare.getWindow().getDecorView();
        // The trailing bar means a shown text must end with the login words. The texts are passed
        // as the failure message, so a failure shows what was on screen.
        assertTrue(shownTexts(face), shownTexts(face).contains("立即登录|"));
        // The code field must be visible; the next two views must stay hidden for a user who is
        // not logged in.
        assertTrue(face.findViewById(R.id.header_new_welfare_code).isShown());
        assertFalse(face.findViewById(R.id.fg_user_center_head_view_pupil_layout).isShown());
        assertFalse(face.findViewById(R.id.header_new_welfare_overdue_explain).isShown());
    }

    @Test
    public void theCommunityHomeShowsNoBannerNavigationOrTopicsTheServerHasNone() throws Exception {
        // No server data is prepared here, so the backend's community lists are whatever
        // ScreenServer leaves them.
        CommunityHomePageActivity home = Robolectric.buildActivity(CommunityHomePageActivity.class).setup().get();
        // A fixed idle runs first, and then the top post header is awaited as the sign that the
        // page has drawn its header.
        MainScreensTest.idle(2000);
        assertTrue(idleUntil(() -> home.findViewById(R.id.header_community_hp_top_post).isShown()));
        // The hot pager, the navigation list and the post list must all stay hidden when they have
        // nothing to show.
        for (int id : new int[] {R.id.layout_hot_header_view_pager, R.id.header_community_hp_nav_recycle, R.id.header_community_hp_post_recycle}) {
            assertFalse(home.findViewById(id).isShown());
        }
    }

    @Test
    public void theDailyRecommendationThatFailsToLoadHidesItsButtons() throws Exception {
        // Points the API at port 1 on localhost, so the page's request fails and the screen
        // reaches its error text.
        ConfigManager.setServerUrl("http://localhost:1/");
        BookShelfRecommendActivity today = Robolectric.buildActivity(BookShelfRecommendActivity.class).setup().get();
        final View face = today.getWindow().getDecorView();
        // The message argument is computed once, before the wait, so on failure it shows the texts
        // from when the wait began.
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("数据获取异常")));
        String shown = shownTexts(face);
        // Neither the dismiss nor the add-to-shelf button text may appear anywhere on the failed
        // page.
        assertFalse(shown, shown.contains("不感兴趣") || shown.contains("加入书架"));
    }

    @Test
    public void todaysBookShowsHowManyReadersReadIt() throws Exception {
        // another reader has read every book of the store
        for (int id = 1001; id <= 1009; id++) {
            // One progress entry per book id from 1001 to 1009, nine in all, each holding its own
            // id under "bookid" and kept for member 300001.
            com.google.gson.JsonObject read = new com.google.gson.JsonObject();
            read.addProperty("bookid", String.valueOf(id));
            server.Community.of(backend).kept("300001").progress.put(String.valueOf(id), read);
        }
        // Built from the activity's own start intent, so any extras it expects are present.
        final TodayReadingActivity today = Robolectric.buildActivity(TodayReadingActivity.class,
                TodayReadingActivity.getStartIntent(RuntimeEnvironment.getApplication())).setup().get();
        final android.widget.TextView readers = (android.widget.TextView) today.findViewById(R.id.act_today_read_looked_tv);
        // Exactly "1" is expected, because only the one member above has read each book. The
        // current text is the message if the wait fails.
        assertTrue(readers.getText().toString(), idleUntil(() -> "1".equals(readers.getText().toString())));
    }

    @Test
    public void theRewardsOfABookNoOneRewardedShowNoRewardersRow() throws Exception {
        // The reward page is opened as a logged-in member.
        loggedInMember(0);
        Book book = new Book();
        book.setBookID("1001");
        book.setBookTitle("海边的书店");
        // The intent carries the book id, an empty string, the title and the Book itself.
        BookReadingRewardActivity reward = Robolectric.buildActivity(BookReadingRewardActivity.class, BookReadingRewardActivity.newIntent(
                RuntimeEnvironment.getApplication(), "1001", "", "海边的书店", book)).setup().get();
        MainScreensTest.idle(2000);
        // The empty-rewards header must appear, and then the total-rewarders row must not be
        // shown.
        assertTrue(idleUntil(() -> reward.findViewById(R.id.header_reward_without_data).isShown()));
        assertFalse(reward.findViewById(R.id.header_br_reward_total_user_tv).isShown());
    }

    @Test
    public void aVipZoneCardsGridCellShowsOnlyItsBooksCoverAndTitle() throws Exception {
        // The VIP zone is built from its own newIntent.
        VIPZoneActivity zone = Robolectric.buildActivity(VIPZoneActivity.class, VIPZoneActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View list = zone.findViewById(R.id.act_vip_zone_list);
        // laidOutTexts is used for the wait, and shownTexts for the cell's final check below.
        assertTrue(idleUntil(() -> laidOutTexts(list).contains("星辰之下")));
        // The cell is the direct parent of the view whose text is the title.
        android.view.ViewGroup cell = (android.view.ViewGroup) withText(list, "星辰之下").getParent();
        // An exact match with a single bar allows one shown text in the whole cell, so any other
        // visible label fails the test.
        assertEquals("星辰之下|", shownTexts(cell));
    }

    @Test
    public void theCloudShelfsUploadRowHasItsTopLineAboveItsName() throws Exception {
        loggedInMember(0);
        // The cloud shelf categories need a logged-in member, set just above.
        final UserCloudBookShelfCategoryActivity categories = Robolectric.buildActivity(UserCloudBookShelfCategoryActivity.class).setup().get();
        final ListView list = (ListView) categories.findViewById(R.id.act_user_cloud_bf_category_list);
        // Waits for the upload row to show its name and a count of zero books.
        assertTrue(idleUntil(() -> shownTexts(laidOut(list)).contains("我的上传|0本|")));
        View upload = rowWith(list, "我的上传");
        // The top line must be visible inside the same row as the upload name.
        assertTrue(upload.findViewById(R.id.item_uc_bf_ca_list_tv_top_line).isShown());
        // The line's bottom edge may touch but not pass the name's top edge: bottom 12 with top 12
        // passes, bottom 13 fails.
        assertTrue(upload.findViewById(R.id.item_uc_bf_ca_list_tv_top_line).getBottom() <= upload.findViewById(R.id.item_uc_bf_ca_list_tv_name).getTop());
    }
}
