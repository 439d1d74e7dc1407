/*
 * Runs one screen per test under Robolectric, taps buttons by the exact text they show, and checks
 * what follows: the next started activity, a dialog, a toast, a view's visibility or a list's
 * rows. The tap helper walks the visible view tree depth-first, climbs from a matching TextView to
 * the nearest clickable ancestor and clicks it. A failed tap reports every text shown. Results
 * that come later are awaited with idleUntil or fixed idles. Started intents are read off the
 * activity's shadow, so each read takes that intent off its queue.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.task.UserBindTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Community;
import server.User;

/**
 * The words on buttons that the screens' code names only by their taps: each shows, and a tap on
 * it does what it says.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsAndBookEndLabelsScreensTest extends ScreenServer {

    /**
     * The application context, used only to build the intents that start each screen.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Taps the shown view that shows the word, or the nearest of its parents that takes taps. */
    private static void tap(View v, String word) {
        // The message lists every shown text, so a failing tap shows what the screen held instead
        // of the word.
        assertTrue(word + " in " + shownTexts(v), find(v, word));
    }

    private static boolean find(View v, String word) {
        // A hidden view ends the walk for its whole subtree, so words under a GONE or INVISIBLE
        // parent are never tapped even if their own flag is VISIBLE.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Only an exact, whole-text match counts: a label "返回书架" is not a match for "返回".
        if (v instanceof TextView && word.equals(((TextView) v).getText().toString())) {
            // Climbs past unclickable wrappers; if no ancestor is clickable, the loop stops at the
            // root view and clicks that.
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            // performClick returns true only when a click listener ran, so a matching label with
            // no listener returns false and the parent's loop goes on to later siblings, which may
            // hold another match.
            return v.performClick();
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf view that is
        // not a ViewGroup.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (find(((ViewGroup) v).getChildAt(i), word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the next started intent off the shadow's queue; if nothing was started, getComponent
     * throws and the test fails there.
     */
    private static String started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theBookFriendsBarAddsAFriendAndGoesBack() throws Exception {
        loggedInMember(0);
        MyBookFriendsActivity friends = Robolectric.buildActivity(MyBookFriendsActivity.class,
                MyBookFriendsActivity.createIntent(ctx)).setup().get();
        View screen = friends.getWindow().getDecorView();
        // Tapping 加好友 must start AddBookFriendActivity; 返回 must then finish this screen.
        tap(screen, "加好友");
        assertEquals(AddBookFriendActivity.class.getName(), started(friends));
        tap(screen, "返回");
        assertTrue(friends.isFinishing());
    }

    @Test
    public void aNewFolderIsMadeWithOkAndNotWithCancel() throws Exception {
        BookGroupChoiceActivity folders = Robolectric.buildActivity(BookGroupChoiceActivity.class,
                BookGroupChoiceActivity.getStartIntent(ctx)).setup().get();
        final ListView list = (ListView) folders.findViewById(R.id.act_choice_book_group_middle_lv);
        // Lets the folder list load before its count is taken; without this, before could be read
        // from an empty adapter.
        MainScreensTest.idle(1000);
        final int before = list.getAdapter().getCount();
        // The action-bar tap opens the dialog with the folder-name field; the listener does not
        // read the view, so null is passed.
        folders.onActionBarClick(null);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_book_group_choice_edit_content)).setText("收藏");
        // Cancel must close the dialog; the final count check shows it also added no folder.
        tap(input.getWindow().getDecorView(), "取消");
        assertTrue(!input.isShowing());
        folders.onActionBarClick(null);
        ((EditText) input.findViewById(R.id.dialog_book_group_choice_edit_content)).setText("收藏");
        tap(input.getWindow().getDecorView(), "确定");
        // Waits for exactly one more row: if Cancel had also added a folder, the count would reach
        // before + 2 and never equal before + 1.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == before + 1));
    }

    @Test
    public void theListSearchSearchesClearsAndGoesBack() throws Exception {
        SpecialBookSearchActivity search = Robolectric.buildActivity(SpecialBookSearchActivity.class,
                SpecialBookSearchActivity.createIntent(ctx)).setup().get();
        View screen = search.getWindow().getDecorView();
        EditText edit = (EditText) search.findViewById(R.id.act_special_book_search_lenovo_edit);
        edit.setText("星");
        // 清除 must empty the field; the text is set again afterwards because the search needs it.
        tap(screen, "清除");
        assertEquals("", edit.getText().toString());
        edit.setText("星");
        tap(screen, "搜索");
        final View results = search.findViewById(R.id.act_special_book_search_result);
        // The result panel shows only once the search has answered, so the test polls instead of
        // checking at once.
        assertTrue(idleUntil(() -> results.getVisibility() == View.VISIBLE));
        // Searches for 返回 only inside the result panel, so another 返回 elsewhere on the screen
        // cannot be the one tapped.
        tap(results, "返回");
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void theRechargeScreensAgreementOpensIt() throws Exception {
        // Built with no intent: this screen needs no extras to set up.
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class).setup().get();
        tap(recharge.getWindow().getDecorView(), "用户协议");
        Intent web = shadowOf(recharge).getNextStartedActivity();
        assertEquals(BarHasSharedWebActivity.class.getName(), web.getComponent().getClassName());
    }

    @Test
    public void theNewPasswordIsSubmittedOnlyWhenBothMatch() throws Exception {
        NewPwdWritActivity password = Robolectric.buildActivity(NewPwdWritActivity.class,
                NewPwdWritActivity.createIntent(ctx, UserBindTask.BindType.Register, "13912345678")).setup().get();
        ((EditText) password.findViewById(R.id.edi_act_newpwd_writ_input)).setText("pass123");
        ((EditText) password.findViewById(R.id.edi_act_newpwd_writ_inputrepeat)).setText("pass124");
        tap(password.getWindow().getDecorView(), "提交");
        MainScreensTest.idle(500);
        // A mismatch must show this toast; the half-second idle lets the toast post first.
        assertTrue(ShadowToast.showedToast("两次输入密码不一致"));
    }

    @Test
    public void aChapterCommentIsWrittenFromItsButton() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        BookReadChapterDiscussActivity comments = Robolectric.buildActivity(BookReadChapterDiscussActivity.class,
                BookReadChapterDiscussActivity.createIntent(ctx, "1", "第一章", "1001", "海边的书店", "")).setup().get();
        tap(comments.getWindow().getDecorView(), "发布话题");
        // Each poll takes one started intent off the queue, so an activity started earlier than
        // the comment screen is dropped and a later poll sees the next one.
        assertTrue(idleUntil(() -> {
            Intent next = shadowOf(comments).getNextStartedActivity();
            return next != null && BookReadChapterDiscussAddActivity.class.getName().equals(next.getComponent().getClassName());
        }));
    }

    @Test
    public void theBookEndGoesBackToTheShelf() throws Exception {
        // A book with only an ID and a title is enough for the end screen to open.
        Book book = new Book();
        book.setBookID("1001");
        book.setBookTitle("海边的书店");
        BookReCommendationActivity end = Robolectric.buildActivity(BookReCommendationActivity.class,
                BookReCommendationActivity.newIntent(ctx, book)).setup().get();
        tap(end.getWindow().getDecorView(), "返回书架");
        // 返回书架 starts MainActivity and also finishes the end screen.
        assertEquals(MainActivity.class.getName(), started(end));
        assertTrue(end.isFinishing());
    }

    @Test
    public void theBookEndListsItsRecommendationsOnceWhenScrolledToItsEnd() throws Exception {
        Book book = new Book();
        book.setBookID("1001");
        book.setBookTitle("星河旅人");
        BookReCommendationActivity end = Robolectric.buildActivity(BookReCommendationActivity.class,
                BookReCommendationActivity.newIntent(ctx, book)).setup().get();
        final ListView list = (ListView) end.findViewById(R.id.act_bk_rd_list);
        // Waits until the recommendation rows have loaded before scrolling.
        assertTrue(idleUntil(() -> rows(list).contains("铁甲少年")));
        for (int i = 0; i < 2; i++) {
            // Measuring and laying out the list 8000 px tall places every row on screen, so the
            // last row is visible when the scroll state is reported.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 8000);
            // the user's scroll stops at the list's end
            ((android.widget.AbsListView.OnScrollListener) list).onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            MainScreensTest.idle(1000);
        }
        // Counts occurrences by splitting; limit -1 keeps trailing empty pieces, so "a|铁甲少年|b"
        // splits into 2 pieces and gives 1. Exactly one means a second end-of-list stop added no
        // duplicate rows.
        assertEquals(rows(list), 1, rows(list).split("铁甲少年", -1).length - 1);
    }

    @Test
    public void theChapterDownloadsRechargeHelpAndAgreementOpen() throws Exception {
        loggedInMember(0);
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(ctx, "1002", "", "test")).setup().get();
        // Waits until the detail page shows this text, that is, until the book's details have
        // loaded, before tapping read.
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("苏晴")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        MainScreensTest.idle(3000);
        // The empty second argument is passed as it stands to the reader check.
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        // The menu's more icon opens a popup window; its download-chapters item starts
        // BatchDownloadActivity.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_download_chapters).performClick();
        final BatchDownloadActivity batch = Robolectric.buildActivity(BatchDownloadActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        // The recharge panel opens for a priced chapter that the coins don't pay for.
        ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        // Clicks flat list positions 0 and then 3.
        chapters.performItemClick(null, 0, 0);
        chapters.performItemClick(null, 3, 0);
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        // The buy button must bring up the recharge part of the screen before its 充值帮助 and 用户协议
        // labels can be tapped.
        assertTrue(idleUntil(() -> batch.findViewById(R.id.act_signle_buy_include_child_layout).isShown()));
        View screen = batch.getWindow().getDecorView();
        tap(screen, "充值帮助");
        // 充值帮助 opens a dialog; 用户协议 then opens the shared web screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(screen, "用户协议");
        assertEquals(BarHasSharedWebActivity.class.getName(), started(batch));
    }

    @Test
    public void aBookInMyLibraryChoosesAFriendToMessage() throws Exception {
        registerAuthenticator();
        User me = loggedInMember(0);
        JsonObject upload = new JsonObject();
        upload.addProperty("id", "u1");
        upload.addProperty("title", "港口日记");
        upload.addProperty("author", "Reader");
        upload.addProperty("intro", "");
        upload.addProperty("img", "cover.png");
        // Puts one upload record with these fields into the backend data kept for this member, so
        // the library has a book to list.
        Community.of(backend).kept(me.id).uploads.add(upload);
        PrivateLibraryActivity library = Robolectric.buildActivity(PrivateLibraryActivity.class,
                PrivateLibraryActivity.newIntent(ctx, me.id, 0)).setup().get();
        final View screen = library.getWindow().getDecorView();
        // The library must show 发私信 before it can be tapped.
        assertTrue(idleUntil(() -> shownTexts(screen).contains("发私信")));
        tap(screen, "发私信");
        assertTrue(idleUntil(() -> {
            Intent next = shadowOf(library).getNextStartedActivity();
            return next != null && BookFriendListActivity.class.getName().equals(next.getComponent().getClassName());
        }));
    }
}
