/*
 * Drives the app's screens under Robolectric and checks that buttons show their label and that one
 * tap performs their action. The recursive tap helper walks the view tree depth-first, finds a
 * visible TextView whose text equals the label, climbs to the nearest clickable ancestor and
 * clicks it. menuTap reopens the reader's bottom menu when it is hidden, taps, then idles so
 * chapter loads finish. Each test builds its activity, waits with idleUntil or
 * MainScreensTest.idle for asynchronous loads, and then asserts on the next started activity, a
 * toast, a dialog's state or the shown texts; loggedInMember, idleUntil and shownTexts are
 * inherited from ScreenServer.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Buttons that their screens' code makes tappable but never gives a word: each shows the word of
 * what its tap does, and one tap on each screen does it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderAndWelfareLabelsScreensTest extends ScreenServer {

    /** Clicks the shown view that shows the text, or the nearest of its parents that takes clicks. */
    private static boolean tap(View v, String text) {
        // Only this view's own visibility is checked, but returning here skips its whole subtree,
        // so a label inside a GONE or INVISIBLE group is never tapped.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares characters whatever CharSequence the TextView holds, so a Spanned
        // label still matches the plain String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            // The climb stops at the first clickable view, or at the root when the next parent is
            // not a View; in that case the root is clicked as it is.
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            // performClick returns false when no listener ran, and the parent's loop then goes on
            // to later siblings instead of stopping the search.
            return v.performClick();
        }
        // Children are searched in index order, so when two views show the same label, the earlier
        // one in the layout wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the reader's menu button that shows the text, opening the menu first if it is closed. */
    private static void menuTap(BookReadingActivityNew reader, View menu, String text) throws Exception {
        // The menu key is sent only when the menu is hidden, so a menu already on screen is tapped
        // as it stands.
        if (!menu.isShown()) {
            reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        }
        assertTrue(tap(menu, text));
        // Gives the tapped action up to 3000 ms of main-thread work, enough for a chapter to load
        // and its page to be built before the caller asserts.
        MainScreensTest.idle(3000);
    }

    @Test
    public void theReadersMenusNameTheirButtonsAndNextChapterTurnsTheChapter() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        View menu = reader.findViewById(R.id.layout_reader_bottom_menu_root);
        String shown = shownTexts(menu);
        // shownTexts ends each shown text with "|", as the exact "夜间|" for the night button shows,
        // so these checks match whole labels in order.
        assertTrue(shown, shown.contains("上一章|下一章|") && shown.contains("目录|设置|朗读|"));
        assertEquals("夜间|", shownTexts(reader.findViewById(R.id.layout_reader_bottom_menu_night)));
        SimpleReaderView page = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        // The index is read before the tap so the check below can prove 下一章 moved exactly one
        // chapter.
        int chapter = page.getCurrentReaderRecord().getChapterIndex();
        assertTrue(tap(menu, "下一章"));
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, "第一座航标"));
        assertEquals(chapter + 1, page.getCurrentReaderRecord().getChapterIndex());
        // The reader has built the page after the shown one, here chapter 3's: 下一章 still opens it,
        // and says the last chapter is shown only there.
        menuTap(reader, menu, "下一章");
        assertTrue(page(reader), ReaderScreensTest.opened(reader, "航标里藏着一段很短的信号"));
        menuTap(reader, menu, "下一章");
        // A third 下一章 from chapter 3 does not move on; the toast is the only sign of it.
        assertEquals("当前已是最后一章", ShadowToast.getTextOfLatestToast());
        // A page back to chapter 2 builds chapter 1's page before it: 上一章 still opens chapter 1.
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at x = 2, halfway down the page, make a tap at the left
        // edge, which turns one page back.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, page.getHeight() / 2, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, page.getHeight() / 2, 0));
        MainScreensTest.idle(2000);
        assertTrue(page(reader), ReaderScreensTest.opened(reader, "第一座航标"));
        menuTap(reader, menu, "上一章");
        assertTrue(page(reader), ReaderScreensTest.opened(reader, "林舟醒来时"));

        // The earlier chapter jump may have closed the menu, so it is reopened before looking for
        // 设置.
        if (!menu.isShown()) {
            reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        }
        assertTrue(tap(menu, "设置"));
        View style = reader.findViewById(R.id.layout_reader_style_root);
        // The style panel's texts must begin with the two font size buttons and end with 更多设置.
        assertTrue(shownTexts(style), shownTexts(style).startsWith("字号减|字号加|") && shownTexts(style).endsWith("更多设置|"));
        assertTrue(tap(style, "更多设置"));
        assertEquals(BookReadSetting.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBookSoldWholeOffersVipFromItsBuyDialog() throws Exception {
        // The member starts with 200 coins, so the buy dialog is reached by someone who has a
        // balance.
        loggedInMember(200);
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1009")).setup().get();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        View dialog = reader.findViewById(R.id.act_signle_buy_include_child_buy_dialog);
        assertTrue(idleUntil(() -> shownTexts(dialog).startsWith("开通VIP可免费读本书|")));
        // Drops the intents started so far, so the one read next can only come from the VIP
        // offer's tap.
        shadowOf(reader).clearNextStartedActivities();
        assertTrue(tap(dialog, "开通VIP可免费读本书"));
        // The VIP screen is started for a result, so the reader can later be handed its result
        // code.
        android.content.Intent open = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(OpenVipActivity.class.getName(), open.getComponent().getClassName());

        // paid for, the VIP screen tells it, and the reader hears that VIP is opened
        com.soltebex.pay.PayUtil.setPaid(true);
        // The finally block resets the static paid flag even when an assertion fails, so it does
        // not carry into other tests.
        try {
            OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class, open).setup().get();
            // The tap waits until the price text ends in 元, i.e. the screen's price data has
            // arrived.
            assertTrue(idleUntil(() -> String.valueOf(((TextView) vip.findViewById(R.id.act_open_vip_cur_price)).getText()).endsWith("元")));
            vip.findViewById(R.id.act_open_vip_opening).performClick();
            assertTrue(idleUntil(() -> "VIP开通成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        } finally {
            com.soltebex.pay.PayUtil.setPaid(false);
        }
    }

    @Test
    public void aGuestWritingAChapterCommentIsOfferedLogin() throws Exception {
        // User info is set to null so the comment screen opens with no member logged in.
        AppPreferences.setUserInfo2(null, "test");
        BookReadChapterDiscussAddActivity add = Robolectric.buildActivity(BookReadChapterDiscussAddActivity.class,
                BookReadChapterDiscussAddActivity.createIntent(RuntimeEnvironment.getApplication(), "1", "第一章")).setup().get();
        assertTrue(tap(add.findViewById(android.R.id.content), "登录"));
        assertEquals(LoginActivityNew.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBookListsBarAddsItsBooksToTheShelfAndTheSearchOffersToReadThem() throws Exception {
        loggedInMember(0);
        SpecialBookDetailsActivity page = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "s1")).setup().get();
        View screen = page.findViewById(android.R.id.content);
        // The add button stays disabled until the list's data arrives, so waiting for it comes
        // before any text check.
        assertTrue(idleUntil(() -> page.findViewById(R.id.act_special_book_detail_bottom_adding).isEnabled()));
        assertTrue(shownTexts(screen), shownTexts(screen).contains("收藏|") && shownTexts(screen).contains("加入书架|"));
        TextView adding = (TextView) page.findViewById(R.id.act_special_book_detail_add_text);
        assertEquals("加入书架", adding.getText().toString());
        page.findViewById(R.id.act_special_book_detail_bottom_adding).performClick();
        assertTrue(idleUntil(() -> "正在为你添加到书架".equals(ShadowToast.getTextOfLatestToast())));
        // After the add, the bar's label changes to 已加入书架 once the task ends.
        assertTrue(idleUntil(() -> shownTexts(screen).contains("已加入书架|")));

        // The search offers a shelf book whose title holds the typed words, with a button to read it.
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("星河");
        ListView lenovo = (ListView) search.findViewById(R.id.act_book_search_lenovo_list);
        assertTrue(idleUntil(() -> {
            // Measured before it is laid out, as a layout pass does: the suggestions are added in one
            // message and the list told in the next, and a layout alone between them would find the
            // adapter's count changed.
            int exactly = View.MeasureSpec.EXACTLY;
            // A fixed 1080 by 1920 EXACTLY size makes the list build its visible rows, and the
            // layout places them, so shownTexts can read them.
            lenovo.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly));
            lenovo.layout(0, 0, 1080, 1920);
            // The first suggestion row must show the shelf book's title and then its 阅读 button.
            return shownTexts(lenovo).startsWith("星河旅人|阅读|");
        }));
        assertTrue(tap(lenovo, "阅读"));
        assertEquals(BookReadingActivityNew.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theProfilesAvatarAndPhoneChoicesNameWhatTheyDo() throws Exception {
        loggedInMember(0);
        // The permissions are granted before the screen opens, so its permission checks report
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserEditPersonalDataActivity edit = Robolectric.buildActivity(UserEditPersonalDataActivity.class).setup().get();
        edit.findViewById(R.id.act_edit_personal_user_icon).performClick();
        // The avatar's choices show in a PopupWindow, read through the application's latest popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("拍照|相册|", shownTexts(popup));
        assertTrue(tap(popup, "相册"));
        // The 相册 choice must start an activity for a result with request code 1112.
        assertEquals(1112, shadowOf(edit).getNextStartedActivityForResult().requestCode);
        // Cleared so that the peek below sees only what the 更换 button starts.
        shadowOf(edit).clearNextStartedActivities();

        edit.findViewById(R.id.act_tv_personal_tel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View buttons = dialog.getWindow().getDecorView();
        assertEquals("更换|取消|", shownTexts(buttons));
        assertTrue(tap(buttons, "更换"));
        // The 更换 tap dismisses the dialog before anything else happens.
        assertFalse(dialog.isShowing());
        // The next screen is started later on the main thread, so the test waits until an intent
        // is queued.
        assertTrue(idleUntil(() -> shadowOf(edit).peekNextStartedActivity() != null));
        assertEquals(BindMobileActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theWelfareRulesCloseFromTheirButton() throws Exception {
        // No member is logged in; the rules dialog needs none.
        NewcomerWelfareActivity welfare = Robolectric.buildActivity(NewcomerWelfareActivity.class).setup().get();
        welfare.findViewById(R.id.header_new_welfare_overdue_explain_top).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The label is searched in the dialog's decor view, since the dialog owns a separate
        // window from the activity.
        assertTrue(tap(dialog.getWindow().getDecorView(), "关闭"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theVouchersHeaderOpensTheWelfareCentre() throws Exception {
        loggedInMember(0);
        MyVouchersActivity vouchers = Robolectric.buildActivity(MyVouchersActivity.class,
                MyVouchersActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // 福利中心 is searched across the whole content view, the header included.
        assertTrue(tap(vouchers.findViewById(android.R.id.content), "福利中心"));
        assertEquals(SignDetailActivity.class.getName(), shadowOf(vouchers).getNextStartedActivity().getComponent().getClassName());
    }
}
