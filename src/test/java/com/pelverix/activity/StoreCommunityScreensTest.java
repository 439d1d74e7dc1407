package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The store's channel page, book page and community screens, run as a user runs them on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreCommunityScreensTest extends ScreenServer {

    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /** The channel page (the store's 排行) turned on its side shows its cards once, not a second page of them over the first. */
    @Test
    public void theChannelPageTurnedShowsItsCardsOnce() throws Exception {
        ActivityController<HotActivity> controller = Robolectric.buildActivity(HotActivity.class, StoreCardsScreensTest.storeIcon("排行")).setup();
        final View first = controller.get().getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(first).contains("热门推荐|更多|")));
        controller.recreate();
        final HotActivity turned = controller.get();
        final View screen = turned.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("热门推荐|更多|")));
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.act_hot_root_layout)).getChildCount());
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    }

    /** The window's rectangle of a view. */
    private static android.graphics.Rect at(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return new android.graphics.Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
    }

    /** A card's white title on the channel page (the store's 排行) stands on its coloured block, its 更多 on the title's line (the block lay in an empty row under the title, which stood white on the white page). */
    @Test
    public void aChannelCardsTitleStandsOnItsBlockBesideItsMore() throws Exception {
        HotActivity channel = Robolectric.buildActivity(HotActivity.class, StoreCardsScreensTest.storeIcon("排行")).setup().get();
        final View screen = channel.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("热门推荐|更多|")));
        View title = withText(screen, "热门推荐");
        View header = (View) title.getParent();
        while (header.findViewById(R.id.item_hot_3_tv_right_text) == null) {
            header = (View) header.getParent();
        }
        android.graphics.Rect block = at(header.findViewById(R.id.item_hot_3_left_layout));
        android.graphics.Rect words = at(title);
        assertTrue(block + " " + words, block.contains(words));
        android.graphics.Rect more = at(withText(header, "更多"));
        assertTrue(words + " " + more, more.top < words.bottom && more.bottom > words.top && more.left >= words.right);
    }

    /** A category's books (the store's 分类) show no tick box beside them: nothing there picks books (each row had one that did nothing). */
    @Test
    public void aCategorysRowsShowNoTickBox() throws Exception {
        ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class, StoreCardsScreensTest.storeIcon("分类")).setup().get();
        final View screen = category.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("星河旅人")));
        View row = withText(screen, "星河旅人");
        while (row.findViewById(R.id.item_book_list_cb) == null) {
            row = (View) row.getParent();
        }
        assertFalse(row.findViewById(R.id.item_book_list_cb).isShown());
    }

    /** A book list made by a member with no picture of their own shows the default avatar beside their name (the avatar stood blank). */
    @Test
    public void aMembersBookListShowsItsMakersAvatar() throws Exception {
        String maker = member("13800000041");
        com.google.gson.JsonObject list = server.Community.of(backend).lists.get(0).deepCopy();
        list.addProperty("seriesID", "s41");
        list.addProperty("createUserID", maker);
        server.Community.of(backend).lists.add(list);
        final SpecialBookDetailsActivity page = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), "s41")).setup().get();
        final View screen = page.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("用户0041")));
        android.widget.ImageView avatar = (android.widget.ImageView) page.findViewById(R.id.layout_special_book_list_details_header_create_user_icon);
        assertTrue(avatar.isShown() && avatar.getDrawable() != null && avatar.getHeight() > 0);
    }
}
