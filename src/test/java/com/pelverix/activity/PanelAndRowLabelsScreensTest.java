package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import app.api.BookClubService;
import dispatch.TaskDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Controls that the screens' code names by their taps but never fills: each shows a word or an
 * image, and a tap on it does what it says.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelAndRowLabelsScreensTest extends ScreenServer {

    @Test
    public void theSignInsAwardPanelHoldsItsAwardAndClosesByItsButton() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        // The submit button is not tagged until the screen's data has loaded, so the test waits
        // for the tag before it clicks.
        loggedInMember(100);
        SignDetailActivity sign = Robolectric.buildActivity(SignDetailActivity.class).setup().get();
        assertTrue(idleUntil(() -> sign.findViewById(R.id.sign_submit).getTag() != null));
        sign.findViewById(R.id.sign_submit).performClick();
        // String.valueOf turns a missing toast into "null", which does not end with 代金券, so the
        // wait keeps polling instead of failing on a null.
        assertTrue(idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("代金券")));
        final ImageView close = (ImageView) sign.getWindow().getDecorView().findViewById(R.id.sign_award_close);
        // isShown is true only once the close image and all of its ancestors are attached and
        // visible, so this wait also covers the award panel being added to the window.
        assertTrue(idleUntil(close::isShown));
        assertNotNull(close.getDrawable());
        // the panel shows the award, no word made of its views' names; its add-all button sits in its books' panel
        View panel = sign.getWindow().getDecorView().findViewById(R.id.sign_award_content);
        // The panel's own texts are passed as the assertion message, so a failure prints what the
        // panel actually showed.
        assertTrue(shownTexts(panel), !shownTexts(panel).contains("奖励"));
        assertNotNull(sign.getWindow().getDecorView().findViewById(R.id.sign_award_recommend_layout).findViewById(R.id.sign_award_change_btn));
        close.performClick();
        // After the close tap the panel leaves the window, so the same id lookup on the decor view
        // returns null.
        assertTrue(idleUntil(() -> sign.getWindow().getDecorView().findViewById(R.id.sign_award_close) == null));
    }

    @Test
    public void aNewcomerCardsBookRowShowsItsReadButtonAndOpensTheBook() throws Exception {
        final NewcomerWelfareActivity welfare = Robolectric.buildActivity(NewcomerWelfareActivity.class).setup().get();
        final ListView list = (ListView) welfare.findViewById(R.id.act_welfare_list);
        // The rows arrive asynchronously, so the test polls readButton until one row has the
        // button.
        assertTrue(idleUntil(() -> readButton(list) != null));
        TextView read = readButton(list);
        assertEquals("阅读", read.getText().toString());
        read.performClick();
        // The click only records an intent, and getNextStartedActivity reads it back; the test
        // accepts either the reader or the book details screen as the target.
        String opened = shadowOf(welfare).getNextStartedActivity().getComponent().getClassName();
        assertTrue(opened, opened.equals(BookReadingActivityNew.class.getName()) || opened.equals(BookDetailsActivity.class.getName()));
    }

    /** The read button of the list's first row that has one, as the list shows that row; null while none does. */
    private static TextView readButton(ListView list) {
        // getView is called with a null convertView, so each row is built fresh even if the list
        // was never laid out. An empty adapter skips the loop and returns null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null && row.findViewById(R.id.item_cell_common_to_read_tv) != null) {
                return (TextView) row.findViewById(R.id.item_cell_common_to_read_tv);
            }
        }
        return null;
    }

    @Test
    public void aLongPressedPicturesSaveButtonShowsAndAsksToSave() throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createIntent(
                RuntimeEnvironment.getApplication(), "兑换记录", "http://127.0.0.1/page.html", false)).setup().get();
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        // The stubbed hit test says the long press landed on an image, which is the case in which
        // the long-click listener offers a save popup.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://127.0.0.1/p.png"));
        // The listener is called directly, because a long press on the shadow WebView is not
        // simulated.
        shadowOf(page).getOnLongClickListener().onLongClick(page);
        ImageView save = (ImageView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_popup_web_long_click_save_iv);
        assertNotNull(save.getDrawable());
        save.performClick();
        // The save tap dismisses the popup before any saving is done.
        assertTrue(!shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // saving the picture asks for the storage permission first
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void theShelfsFirstStartTipIsClosedByItsButton() throws Exception {
        // A new start: no popup that an earlier test's start left waiting in the queue, and this is the run's first start.
        ReflectionHelpers.setField(TaskDispatcher.getInstance(), "current", null);
        ((java.util.List<?>) ReflectionHelpers.getField(TaskDispatcher.getInstance(), "queue")).clear();
        // A launch count of 1 marks this as the first start, which is the case the tip is tied to.
        SupperApplication.launchCount.set(1);
        Robolectric.buildActivity(MainActivity.class).setup();
        // the tip waits for the update notice that the start shows first, closed by 关闭
        final View[] close = new View[1];
        assertTrue(idleUntil(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                // Every shown dialog is checked on each poll. A showing dialog sets close[0] to
                // its close view, which may be null, while a dialog that is no longer showing
                // keeps the value found so far.
                close[0] = d.isShowing() ? d.findViewById(R.id.layout_app_update_close) : close[0];
            }
            return close[0] != null;
        }));
        close[0].performClick();
        // The tip is detected by its ok view, because the latest popup may still be some other
        // window while the tip is not yet shown.
        assertTrue(MainScreensTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_new_year_theme_ok) != null));
        android.widget.PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView ok = (TextView) tip.getContentView().findViewById(R.id.popup_new_year_theme_ok);
        assertEquals("我知道了", ok.getText().toString());
        ok.performClick();
        assertTrue(!tip.isShowing());
    }

    @Test
    public void theShelfTagsTheBookLastReadAndAnAudioBook() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        // call() returns the book's title followed by 添加成功, which confirms that each id added the
        // expected book.
        assertEquals("海边的书店添加成功", new AddBookTask(RuntimeEnvironment.getApplication(), "1007", true).call());
        assertEquals("铁甲少年添加成功", new AddBookTask(RuntimeEnvironment.getApplication(), "1008", true).call());
        assertEquals("夜雨声添加成功", new AddBookTask(RuntimeEnvironment.getApplication(), "1005", true).call());
        // the book read last, as the reader keeps it for a book of the reader's chosen preference
        AppPreferences.setLastReadBookId("1008");
        final MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        // The book list is taken as the frame's last child; the frame can hold other children
        // before it.
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        // Rows are matched by author, so each check also scrolls the list until that book's row is
        // attached.
        assertTrue(MainScreensTest.waitFor(() -> row(books, "韩山") != null && row(books, "宋知") != null && row(books, "周野") != null));
        // 夜雨声 (周野), an audio book, is tagged 听
        assertTrue(shownTexts(row(books, "周野")), shownTexts(row(books, "周野")).contains("|听|"));
        // 铁甲少年 (韩山) is tagged 最近阅读; 海边的书店 (宋知) is not
        assertTrue(shownTexts(row(books, "韩山")), shownTexts(row(books, "韩山")).contains("|最近阅读|"));
        // Checking for 阅读| rejects 最近阅读 and any other tag ending in 阅读.
        assertTrue(!shownTexts(row(books, "宋知")).contains("阅读|"));
    }

    /** The row of a list (the shelf's books, the recharge levels) that shows the text, scrolled to; null while none does. */
    private static View row(RecyclerView books, String text) {
        // The search starts from the top, then scrolls down half a height at a time for at most 20
        // steps. With the 8000-pixel recharge list each step is 4000 pixels. Only attached
        // children are searched, and the search stops early once the list cannot scroll further.
        books.scrollBy(0, -100000);
        for (int page = 0; page < 20; page++) {
            for (int i = 0; i < books.getChildCount(); i++) {
                if (shownTexts(books.getChildAt(i)).contains(text)) {
                    return books.getChildAt(i);
                }
            }
            if (!books.canScrollVertically(1)) {
                break;
            }
            books.scrollBy(0, books.getHeight() / 2);
        }
        return null;
    }

    @Test
    public void aRechargeLevelsBoxHoldsItsCoinsAndPriceAndNoOtherWord() throws Exception {
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class).setup().get();
        final RecyclerView levels = (RecyclerView) recharge.findViewById(R.id.act_goldcoin_recharge_lv);
        // More than two levels must load before the layout pass; otherwise the 3000金币 row might
        // not exist yet.
        assertTrue(idleUntil(() -> levels.getAdapter() != null && levels.getAdapter().getItemCount() > 2));
        // An explicit 1080x8000 layout gives the recycler attached children and a height for row
        // to scroll by, since nothing lays it out under Robolectric.
        levels.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        levels.layout(0, 0, 1080, 8000);
        View level = row(levels, "3000金币");
        assertTrue(shownTexts(level), !shownTexts(level).contains("充值"));
        // the box that a picked level is framed by holds the level's coins and price
        View box = level.findViewById(R.id.item_recharge_content_layout);
        assertTrue(shownTexts(box), shownTexts(box).startsWith("3000金币|") && shownTexts(box).contains("|3元|"));
    }

    @Test
    public void aCommentsReplyRowShowsTheReplyAndNoOtherWord() throws Exception {
        registerAuthenticator();
        member("13800000061");
        // postComment returns the comment's id, which the detail intent uses to open that
        // comment's page.
        String comment = new BookClubService().postComment("1001", null, "航标那一章写得真好", 0);
        // A second member logs in, so the reply is posted by someone other than the comment's
        // author.
        member("13800000062");
        DiscussDetailActivity page = Robolectric.buildActivity(DiscussDetailActivity.class,
                DiscussDetailActivity.buildSpecialIntent(RuntimeEnvironment.getApplication(), comment, "书籍评论", "test")).setup().get();
        final ListView list = (ListView) page.findViewById(R.id.act_bcsd_list);
        assertTrue(idleUntil(() -> shownTexts(list).contains("航标那一章写得真好")));
        android.widget.EditText reply = (android.widget.EditText) page.findViewById(R.id.act_bcsd_bottom_layout_replay_edit);
        shadowOf(page).setCurrentFocus(reply);
        reply.setText("我也喜欢那一章");
        page.findViewById(R.id.act_bcsd_bottom_layout_send_reply).performClick();
        assertTrue(idleUntil(() -> rows(list).contains("我也喜欢那一章")));
        // the reply's row: who, when, what; no word made of its box's name
        assertTrue(rows(list), rows(list).contains("我也喜欢那一章|") && !rows(list).contains("评论|"));
    }

    @Test
    public void aGuestsUserCentreNamesItsGoldBeansEntry() throws Exception {
        final MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        org.robolectric.shadows.ShadowTabHost tabs = org.robolectric.shadow.api.Shadow.extract(main.findViewById(android.R.id.tabhost));
        ((org.robolectric.shadows.ShadowTabHost.ShadowTabSpec) org.robolectric.shadow.api.Shadow.extract(tabs.getSpecByTag(
                com.pelverix.fragment.UserCenterFragment.class.getSimpleName()))).getIndicatorAsView().performClick();
        // The user centre's views exist only once its fragment is attached after the tab tap, so
        // the test waits for the entry's id to resolve.
        assertTrue(MainScreensTest.waitFor(() -> main.findViewById(R.id.fg_usre_center_my_gold_bean_head_view) != null));
        // a guest's entry has no balance to show, and still says where it leads
        assertEquals("我的金豆", ((TextView) main.findViewById(R.id.fg_usre_center_my_gold_bean_head_view)).getText().toString());
    }
}
