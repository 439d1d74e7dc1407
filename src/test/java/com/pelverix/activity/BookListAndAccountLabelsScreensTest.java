/*
 * Robolectric tests that open screens, tap the buttons they show by the words on them, and check
 * what follows: the next started activity, a dialog, a toast, a popup or a field's value. The
 * shared clickText walks a view tree depth-first from the view given, skipping any view that is
 * not VISIBLE, and clicks the first exact text match or its nearest clickable ancestor; other test
 * classes in the package call it too. Several tests idle the main looper or lay out a ListView
 * before looking, because lists build their rows only during layout. App preferences outlive a
 * test, so a test that changes the online config puts the default back in a finally block.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.bookmodel.BookSeries;

import com.pelverix.R;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.Category;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import commonutil.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The words on buttons that the screens' code makes tappable but never labels, each tapped as a
 * user taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookListAndAccountLabelsScreensTest extends ScreenServer {

    /**
     * The application context, used to build the screens' intents and to read the package name for
     * the store link.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Clicks the shown view that shows the text, or the nearest of its parents that takes clicks. */
    static boolean clickText(View v, String text) {
        // The walk starts at v and prunes any subtree whose root is INVISIBLE or GONE, so a match
        // inside a hidden child is never clicked; the visibility of v's own ancestors is not
        // checked.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The whole text must match exactly: "清空" does not match a view that reads "清空消息".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            // Climbs to the first clickable ancestor; if none is clickable, the climb stops at the
            // topmost View (whose parent is not a View) and clicks that.
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            // Reports true once performClick has been called, whether or not any listener handled
            // the click.
            v.performClick();
            return true;
        }
        // Children are searched in order and the first match ends the walk, so of two views
        // reading "返回" the earlier one in the tree is clicked.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The frame that holds the activity's own layout, which leaves out views that belong only to
     * the window's decor.
     */
    private static View content(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    @Test
    public void theMessageCentersClearAsksToClearAllNotices() throws Exception {
        loggedInMember(0);
        final MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        // Waits until the pager's notices show 欢迎使用 before tapping 清空.
        assertTrue(idleUntil(() -> shownTexts(center.findViewById(R.id.act_msg_center_viewPager)).contains("欢迎使用")));
        assertTrue(clickText(content(center), "清空"));
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("是否确认清除所有消息！"));
    }

    @Test
    public void aboutFromSettingsSendsTheUserToRateTheApp() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(ctx, SettingActivity.class)).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.act_setting_list);
        // Each row's view is built from the adapter only to read its words; every row containing
        // 关于 is clicked, with no break after a match.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (shownTexts(rows.getAdapter().getView(i, null, rows)).contains("关于")) {
                rows.performItemClick(null, i, i);
            }
        }
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(clickText(content(about), "去评分"));
        Intent market = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The expected link is built from the running package name, so the test follows whatever
        // application id the build uses.
        assertEquals("market://details?id=" + ctx.getPackageName(), market.getDataString());
    }

    @Test
    public void myAccountsRechargeOpensTheRechargeScreen() throws Exception {
        loggedInMember(5);
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class,
                MyAccountActivity.createIntent(ctx)).setup().get();
        assertTrue(clickText(content(account), "充值"));
        assertEquals(R1Activity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openVipsRuleAndOtherPlansButtons() throws Exception {
        loggedInMember(0);
        OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class).setup().get();
        assertTrue(clickText(content(vip), "VIP规则"));
        // The rules screen is checked only through the title extra of the intent it was started
        // with.
        assertEquals("VIP规则", shadowOf(vip).getNextStartedActivity().getStringExtra("title"));
        // the other plans link shows where the app's online config asks for it
        AppPreferences.setUmengConfig(JsonUtil.getGson().fromJson("{\"showVipMoreMeal\":1}", AppConfig3.class));
        // The config set just above persists in preferences, so the finally block puts back a
        // default AppConfig3 even when an assertion fails, keeping the link hidden for later
        // tests.
        try {
            vip = Robolectric.buildActivity(OpenVipActivity.class).setup().get();
            assertTrue(clickText(content(vip), "选择其它套餐"));
            assertEquals(View.VISIBLE, vip.findViewById(R.id.act_open_vip_other_meal).getVisibility());
        } finally {
            AppPreferences.setUmengConfig(new AppConfig3());
        }
    }

    @Test
    public void theGenderDialogSetsTheChosenGender() throws Exception {
        loggedInMember(0);
        UserEditPersonalDataActivity edit = Robolectric.buildActivity(UserEditPersonalDataActivity.class).setup().get();
        // The gender row opens a dialog listing 男 and 女; picking one must write it back into the
        // same row's text.
        edit.findViewById(R.id.act_tv_personal_sex).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shownTexts(dialog).contains("男|女|"));
        assertTrue(clickText(dialog, "男"));
        assertEquals("男", ((TextView) edit.findViewById(R.id.act_tv_personal_sex)).getText().toString());
    }

    @Test
    public void aNewBookListsButtonsAddSubmitAndGoBack() throws Exception {
        loggedInMember(0);
        SpecialBookNewActivity list = Robolectric.buildActivity(SpecialBookNewActivity.class,
                SpecialBookNewActivity.createIntent(ctx)).setup().get();
        assertTrue(clickText(content(list), "添加书籍"));
        assertEquals(SpecialBookSearchActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(clickText(content(list), "发表"));
        // Runs the main looper's pending tasks so that work queued by the tap completes before the
        // toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("书单名不能为空！"));
        assertTrue(clickText(content(list), "返回"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void aBookListsRewardDrawsAnAmountAndRewards() throws Exception {
        loggedInMember(0);
        BookSeries series = new BookSeries();
        series.setId("1");
        SpecialBookGrantedListActivity grants = Robolectric.buildActivity(SpecialBookGrantedListActivity.class,
                SpecialBookGrantedListActivity.createIntent(ctx, series)).setup().get();
        assertTrue(clickText(content(grants), "打赏"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("请输入打赏金额"));
        assertTrue(clickText(content(grants), "随机金额"));
        // 随机金额 fills the amount field; the number must fall between 10 and 200 inclusive, e.g. 57
        // passes, and an empty field would make parseInt throw.
        int amount = Integer.parseInt(((EditText) grants.findViewById(R.id.layout_special_for_dialog_editNum)).getText().toString());
        assertTrue(amount >= 10 && amount <= 200);
    }

    @Test
    public void aCategorysBarShowsItsTitleAndGoesBack() throws Exception {
        Category scifi = new Category();
        scifi.setId("3");
        scifi.setName("科幻");
        ClassifyDetailsActivity category = Robolectric.buildActivity(ClassifyDetailsActivity.class,
                ClassifyDetailsActivity.createIntent(ctx, scifi)).setup().get();
        assertTrue(shownTexts(category.findViewById(R.id.act_classify_bar_middle)).startsWith("科幻|"));
        assertTrue(clickText(content(category), "返回"));
        assertTrue(category.isFinishing());
    }

    @Test
    public void aBookListsFooterOpensItsRewards() throws Exception {
        loggedInMember(0);
        SpecialBookDetailsActivity page = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(ctx, "s2")).setup().get();
        final ListView books = (ListView) page.findViewById(R.id.act_special_book_detail_list);
        // The adapter's count includes header and footer views, so they are subtracted to leave
        // only the book rows, e.g. 1 header + 3 books + 1 footer gives 5 - 1 - 1 = 3.
        assertTrue(idleUntil(() -> books.getAdapter().getCount() - books.getHeaderViewsCount() - books.getFooterViewsCount() == 3));
        // ListView creates row and footer views only during layout, so the list is measured and
        // given a 1080 by 5000 pixel frame.
        books.measure(0, 0);
        books.layout(0, 0, 1080, 5000);
        // a list with no rewards yet offers 去打赏 in their place, and none of the rewards' parts
        assertTrue(idleUntil(() -> {
            // Laid out again on each poll so the footer reflects rewards data that arrives after
            // the first layout.
            books.layout(0, 0, 1080, 5000);
            return shownTexts(books).contains("|去打赏|");
        }));
        assertFalse(shownTexts(books).contains("更多打赏"));
        assertTrue(clickText(books, "我要打赏"));
        assertEquals(SpecialBookGrantedListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void seekingABookLoggedOutOffersTheLogin() throws Exception {
        // Clears the stored user so the seek-book screen shows its logged-out state with a 登录
        // button.
        AppPreferences.setUserInfo2(null, "test");
        BookClubIssuedSeekBookActivity seek = Robolectric.buildActivity(BookClubIssuedSeekBookActivity.class,
                BookClubIssuedSeekBookActivity.createIntent(ctx)).setup().get();
        assertTrue(clickText(content(seek), "登录"));
        assertEquals(LoginActivityNew.class.getName(), shadowOf(seek).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCustomRecommendationsSaveAsksForACategory() throws Exception {
        loggedInMember(0);
        final PersonalityRecommendCustomActivity custom = Robolectric.buildActivity(PersonalityRecommendCustomActivity.class,
                PersonalityRecommendCustomActivity.createIntent(ctx)).setup().get();
        assertTrue(idleUntil(() -> {
            // Save is tapped again on every poll, not once; clickText's result is ignored here, so
            // a button not yet shown only keeps the poll false until a toast starting with
            // 请至少选择一个分类 appears.
            clickText(content(custom), "保存");
            return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("请至少选择一个分类");
        }));
    }

    @Test
    public void aBooksRewardRecordsOpenTheFullList() throws Exception {
        BookReadingRewardRecordActivity records = Robolectric.buildActivity(BookReadingRewardRecordActivity.class,
                BookReadingRewardRecordActivity.newIntent(ctx, "1001")).setup().get();
        // Searched from the decor view rather than the content frame.
        assertTrue(clickText(records.getWindow().getDecorView(), "查看更多"));
        assertEquals(BookReadingRewardRecordChildActivity.class.getName(),
                shadowOf(records).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBookAddedTodayIsReadFromItsRow() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        // Puts book 1007 on the shelf as added today, so the recommend-add list has a row carrying
        // 读读看.
        new AddBookTask(ctx, "1007", true).call();
        BookShelfRecommendAddActivity today = Robolectric.buildActivity(BookShelfRecommendAddActivity.class,
                BookShelfRecommendAddActivity.createIntent(ctx)).setup().get();
        final ListView rows = (ListView) today.findViewById(R.id.act_bf_recommend_add_list);
        assertTrue(idleUntil(() -> rows.getAdapter().getCount() > 0));
        rows.measure(0, 0);
        // Laid out so the adapter's rows exist as child views that clickText can find.
        rows.layout(0, 0, 1080, 3000);
        assertTrue(clickText(rows, "读读看"));
        assertEquals(BookReadingActivityNew.class.getName(), shadowOf(today).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShelfsUploadAwayFromWifiOffersACancel() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        // The shelf fragment is looked up by the tag it is added under, its class's simple name.
        BookShelfFragment shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getSimpleName());
        // shelf.onClick is handed a new View carrying the import entry's id, which is what routes
        // the call to the import branch.
        View entry = new View(main);
        entry.setId(R.id.popup_book_sort_tv_sort_import_book);
        shelf.onClick(entry);
        // The latest popup is the import menu; its wifi upload item opens a second popup, which
        // then becomes the latest.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_book_shelf_add_wifi_upload_2).performClick();
        PopupWindow dataLine = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(clickText(dataLine.getContentView(), "取消"));
        // 取消 must dismiss that second popup, not merely receive the click.
        assertFalse(dataLine.isShowing());
    }
}
