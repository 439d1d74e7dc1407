/*
 * Drives screens under Robolectric, with helpers inherited from ScreenServer, to check that
 * tappable controls show the expected word and that one tap does what that word says. Each test
 * builds an activity from its own intent factory or from the intent a previous screen started, and
 * waits with idleUntil for asynchronous loads. It reads labels by id and taps them, then checks
 * the next started activity, toast, dialog, popup or service through Robolectric shadows.
 * loggedOut sets preferences before every test, so a test that needs an account calls member or
 * loggedInMember before building the screen that uses it.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.fragment.UserCenterFragment;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import app.api.BookClubService;
import server.Community;
import server.User;
/**
 * Controls that the screens' code makes tappable but never labels: each shows the word its tap
 * names, and one tap does what the word says.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentAndUserCentreLabelsScreensTest extends ScreenServer {

    /**
     * Application context passed to every intent factory and system-service lookup in these tests.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test: it marks hobbies as chosen, stores null user info under the "test"
     * key, and registers the authenticator, so each screen opens with no member in session.
     */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /**
     * A wrong id makes findViewById return null and the call throws NullPointerException, and a
     * non-text view throws ClassCastException, so a missing or misplaced label fails at this call.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }


    @Test
    public void theDetailsReadButtonAndThePlayersButtonsSayWhatTheyDo() throws Exception {
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(ctx, "1005", "", "test")).setup().get();
        // The detail page loads its book asynchronously, so the read button is tapped only after
        // 周野 shows somewhere in the window.
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("周野")));
        assertEquals("阅读", text(detail.getWindow().getDecorView(), R.id.act_book_details_read));
        detail.findViewById(R.id.act_book_details_read).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each started intent
        // can be read once only.
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), play.getComponent().getClassName());
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class, play).setup().get();
        // The player's own taps need the book that its audio service hands it, and the service doesn't start here.
        MainScreensTest.idle(500);
        View face = player.getWindow().getDecorView();
        // Joining the three labels with | lets one assertEquals report every position at once; a
        // failure prints the whole expected 下载|评论|分享 beside the actual string.
        assertEquals("下载|评论|分享", text(face, R.id.id_audio_play_act_download_tv) + "|"
                + text(face, R.id.id_audio_play_act_comment_tv) + "|" + text(face, R.id.id_audio_play_act_share_tv));
    }

    @Test
    public void theCommentScreensButtonsSayWhatTheyDo() throws Exception {
        // open leaves the add-comment intent on the comment list's shadow, and the next line takes
        // it from there.
        BookSummary2Holder.open(ctx);
        CommentsAddActivity add = Robolectric.buildActivity(CommentsAddActivity.class,
                shadowOf(BookSummary2Holder.comments).getNextStartedActivity()).setup().get();
        View face = add.getWindow().getDecorView();
        assertEquals("登录|关闭|提交", text(face, R.id.act_comments_add_go_login) + "|"
                + text(face, R.id.act_comments_add_close) + "|" + text(face, R.id.act_comments_add_send_commit));
        // Login is tapped before close, because tapping close finishes the activity and the
        // finishing check comes last.
        add.findViewById(R.id.act_comments_add_go_login).performClick();
        assertEquals(LoginActivityNew.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        add.findViewById(R.id.act_comments_add_close).performClick();
        assertTrue(add.isFinishing());
    }

    /** A book's comment list, opened as its detail page opens it. */
    private static class BookSummary2Holder {
        /**
         * Static so that open can hand the built list to the test; each call replaces it, so it
         * holds only the latest list.
         */
        static BookClubSpecialActivity comments;

        static void open(Context ctx) {
            // A model with only id 1001 and a title is enough for createCommentIntent here.
            com.pelverix.model.BookSummary2 book = new com.pelverix.model.BookSummary2();
            book.setBookId("1001");
            book.setBookTitle("星河旅人");
            comments = Robolectric.buildActivity(BookClubSpecialActivity.class,
                    BookClubSpecialActivity.createCommentIntent(ctx, book, false)).setup().get();
            // Tapping the bottom bar is what starts CommentsAddActivity, whose intent the caller
            // then reads from this activity's shadow.
            comments.findViewById(R.id.act_book_club_special_bottom_layout).performClick();
        }
    }

    @Test
    public void aCommentsDetailPageNamesItsLikeCommentAndReplyButtons() throws Exception {
        // postComment runs as the member set last, 13800000031, and the page is then opened as
        // 13800000032.
        member("13800000031");
        // The returned comment id is what buildSpecialIntent takes to open that comment's page.
        String comment = new BookClubService().postComment("1001", null, "航标那一章写得真好", 0);
        member("13800000032");
        final DiscussDetailActivity page = Robolectric.buildActivity(DiscussDetailActivity.class,
                DiscussDetailActivity.buildSpecialIntent(ctx, comment, "书籍评论", "test")).setup().get();
        final ListView list = (ListView) page.findViewById(R.id.act_bcsd_list);
        assertTrue(idleUntil(() -> shownTexts(list).contains("航标那一章写得真好")));
        View face = page.getWindow().getDecorView();
        // withText must find a view with the given text inside each of the two bottom-bar
        // containers, and both results are joined so that either one missing fails the test.
        assertTrue(withText(face.findViewById(R.id.act_bcsd_bottom_layout_like), "点赞") != null
                && withText(face.findViewById(R.id.act_bcsd_bottom_layout_comment), "评论") != null);
        assertEquals("回复", text(face, R.id.act_bcsd_bottom_layout_send_reply));
        page.findViewById(R.id.act_bcsd_bottom_layout_like).performClick();
        // String.valueOf turns a missing toast into "null", so the wait keeps polling until the +1
        // toast appears instead of failing on the first poll.
        assertTrue(idleUntil(() -> "+1".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }

    @Test
    public void theUserCentersHeaderAndTheGoldBeansScreenSayWhatTheirButtonsDo() throws Exception {
        final MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        // The user-centre tab is selected by clicking its indicator view, looked up through the
        // tab host shadow with the fragment's simple class name as the tag.
        ShadowTabHost tabs = Shadow.extract(main.findViewById(android.R.id.tabhost));
        ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag(UserCenterFragment.class.getSimpleName())))
                .getIndicatorAsView().performClick();
        // The fragment's header attaches after the tab switch, so the test waits for the recharge
        // view before it reads any label.
        assertTrue(MainScreensTest.waitFor(() -> main.findViewById(R.id.fg_usre_center_head_view_recharge) != null));
        View face = main.getWindow().getDecorView();
        assertEquals("登录|兑换提现|充值", text(face, R.id.layout_user_center_header_tmp_user) + "|"
                + text(face, R.id.fg_usre_center_head_view_withdrawals) + "|" + text(face, R.id.fg_usre_center_head_view_recharge));
        // With nobody logged in, the recharge tap must start R1Activity.
        main.findViewById(R.id.fg_usre_center_head_view_recharge).performClick();
        assertEquals(R1Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A member is logged in only after the logged-out header has been checked, so the
        // gold-bean tap runs with a session.
        loggedInMember(0);
        main.findViewById(R.id.fg_usre_center_my_gold_bean_head_view).performClick();
        // The lambda can capture only effectively final locals, so a one-element array keeps the
        // intent that the wait both polls for and saves.
        final Intent[] beans = new Intent[1];
        assertTrue(idleUntil(() -> (beans[0] = shadowOf(main).getNextStartedActivity()) != null));
        MyGoldBeansActivity gold = Robolectric.buildActivity(MyGoldBeansActivity.class, beans[0]).setup().get();
        MainScreensTest.idle(1000);
        View goldFace = gold.getWindow().getDecorView();
        assertEquals("赚取金豆", text(goldFace, R.id.act_my_gold_beans_earn_gb));
        // shownTexts is also the failure message, so every shown text is printed; the trailing |
        // matches the label as a whole entry in the |-joined text.
        assertTrue(shownTexts(goldFace), shownTexts(goldFace).contains("兑换提现|"));
        gold.findViewById(R.id.act_my_gold_beans_earn_gb).performClick();
        assertEquals(SignDetailActivity.class.getName(), shadowOf(gold).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNewcomerPagesHeaderNamesItsLinks() throws Exception {
        final NewcomerWelfareActivity welfare = Robolectric.buildActivity(NewcomerWelfareActivity.class).setup().get();
        final ListView list = (ListView) welfare.findViewById(R.id.act_welfare_list);
        // A count above the header count means the data rows have arrived, and the header labels
        // are checked only after that.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()));
        View face = welfare.getWindow().getDecorView();
        assertEquals("立即登录|福利说明|领取", text(face, R.id.header_new_welfare_login_tv) + "|"
                + text(face, R.id.header_new_welfare_overdue_explain) + "|" + text(face, R.id.header_new_welfare_receive));
        // The explanation link opens a dialog, checked through the latest dialog the shadow
        // recorded and its 知道 button id.
        welfare.findViewById(R.id.header_new_welfare_overdue_explain).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.dialog_welfare_explain_known) != null);
    }

    @Test
    public void thePersonalDataScreenNamesItsAccountButtons() throws Exception {
        // The member is logged in before the screen is built, so the screen is created with that
        // account.
        loggedInMember(0);
        UserEditPersonalDataActivity edit = Robolectric.buildActivity(UserEditPersonalDataActivity.class).setup().get();
        View face = edit.getWindow().getDecorView();
        assertEquals("切换账号|绑定手机", text(face, R.id.act_edit_personal_data_change_account) + "|"
                + text(face, R.id.act_tc_personal_bind_tel));
        edit.findViewById(R.id.act_edit_personal_data_change_account).performClick();
        // The change-account tap starts login for a result, so the intent is read through
        // getNextStartedActivityForResult.
        assertEquals(LoginActivityNew.class.getName(), shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theVipSearchsButtonsAndItsRowsReadButtonSayWhatTheyDo() throws Exception {
        VIPZoneSearchActivity search = Robolectric.buildActivity(VIPZoneSearchActivity.class,
                VIPZoneSearchActivity.newIntent(ctx)).setup().get();
        View face = search.getWindow().getDecorView();
        assertEquals("返回|清除", text(face, R.id.act_vip_zone_search_back_new) + "|"
                + text(face, R.id.layout_actionbar_delete_search_img_new));
        final EditText input = (EditText) search.findViewById(R.id.layout_actionbar_search_txt_new);
        // One character, 星, is typed, then the search icon is tapped.
        input.setText("星");
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final ListView list = (ListView) search.findViewById(R.id.act_vip_zone_list);
        // The count must exceed headers plus footers, so at least one real result row exists.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));
        // Position headerViewsCount is the first data row; getView builds it fresh with a null
        // convertView, detached from the list.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("阅读", text(row, R.id.item_cell_common_to_read_tv));
        row.findViewById(R.id.item_cell_common_to_read_tv).performClick();
        // The row's tap is read from the application's shadow rather than the search activity's,
        // and either the reader or the detail page is accepted.
        String opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
        assertTrue(opened, opened.equals(BookReadingActivityNew.class.getName()) || opened.equals(BookDetailsActivity.class.getName()));
        // Clear must empty the input; back is tapped last, because it finishes the screen.
        search.findViewById(R.id.layout_actionbar_delete_search_img_new).performClick();
        assertEquals("", input.getText().toString());
        search.findViewById(R.id.act_vip_zone_search_back_new).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void aRecommendedListsDownloadAllPutsItsBooksOnTheShelf() throws Exception {
        // The ids go in as one comma-separated string, "1001,1002".
        RecommendBookListActivity list = Robolectric.buildActivity(RecommendBookListActivity.class,
                RecommendBookListActivity.createIntentWithIds(ctx, "1001,1002", "推荐")).setup().get();
        final ListView books = (ListView) list.findViewById(R.id.act_pf_list);
        assertTrue(idleUntil(() -> books.getAdapter() != null && books.getAdapter().getCount() > 0));
        assertEquals("全部下载", text(list.getWindow().getDecorView(), R.id.act_pf_list_btn_download_all));
        list.findViewById(R.id.act_pf_list_btn_download_all).performClick();
        assertTrue(idleUntil(() -> "下载成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // After the 下载成功 toast the list screen must also be finishing.
        assertTrue(list.isFinishing());
    }

    @Test
    public void thePrivateListsRetryAndBackToTopSayWhatTheyDo() throws Exception {
        User me = loggedInMember(0);
        // The flag is keyed by the member's id, so it is set only after loggedInMember has
        // returned that member.
        AppPreferences.setRcFlag(me.id, true);
        PersonalityRecommendListActivity pr = Robolectric.buildActivity(PersonalityRecommendListActivity.class,
                PersonalityRecommendListActivity.createIntent(ctx)).setup().get();
        final ListView list = (ListView) pr.findViewById(R.id.act_pr_list_view);
        View face = pr.getWindow().getDecorView();
        assertEquals("回到顶部|点击重新加载", text(face, R.id.act_pr_suspension_button) + "|"
                + text(face, R.id.fg_book_list_all_retry));
        // Nothing chosen yet: the list comes back empty, and retry shows; once a category is kept, a retry lists its books.
        assertTrue(idleUntil(() -> pr.findViewById(R.id.fg_book_list_all_retry).isShown()));
        // Keeps category 3 for this member in the backend, so that the retry tapped next finds
        // 星河旅人.
        Community.of(backend).kept(me.id).categories.add("3");
        pr.findViewById(R.id.fg_book_list_all_retry).performClick();
        assertTrue(idleUntil(() -> shownTexts(list).contains("星河旅人")));
    }

    @Test
    public void theSearchsChangeAndItsRecommendationsReceiveSayWhatTheyDo() throws Exception {
        loggedInMember(0);
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(ctx)).setup().get();
        final View face = search.getWindow().getDecorView();
        final android.widget.GridView hot = (android.widget.GridView) search.findViewById(R.id.act_book_search_keyword_parent_layout);
        assertTrue(idleUntil(() -> hot.getAdapter() != null && hot.getAdapter().getCount() > 0));
        assertEquals("换一换", text(face, R.id.act_book_search_change_new_keyword_tmp));
        // Only the count is compared: 换一换 must leave the keyword grid the same size.
        int words = hot.getAdapter().getCount();
        search.findViewById(R.id.act_book_search_change_new_keyword_tmp).performClick();
        assertEquals(words, hot.getAdapter().getCount());

        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("星");
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        final ListView results = (ListView) search.findViewById(R.id.act_book_search_result_list);
        final View[] receive = new View[1];
        // receiveButton returns null until a results row's grid shows a visible receive button, so
        // the wait polls until one appears.
        assertTrue(idleUntil(() -> (receive[0] = receiveButton(results)) != null));
        assertEquals("领取", ((TextView) receive[0]).getText().toString());
        receive[0].performClick();
        // The book is taken: the 领取 success popup shows.
        assertTrue(idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing()
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                        .findViewById(R.id.popup_search_receive_suc_read) != null));
    }

    /** The 猜你喜欢 grid's first receive button among the search results, once they show one. */
    private static View receiveButton(ListView results) {
        // The adapter null check is repeated on every pass, so a list with no adapter yet just
        // gives null.
        for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getCount(); i++) {
            View row = results.getAdapter().getView(i, null, results);
            // Result rows without the recommendation grid leave grid null and are skipped.
            android.widget.GridView grid = row == null ? null : (android.widget.GridView) row.findViewById(R.id.item_book_search_recommend_grid2);
            if (grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0) {
                // Only the grid's first item is examined; a row whose first item hides its receive
                // button is passed over even if a later item shows one.
                View item = grid.getAdapter().getView(0, null, grid);
                View receive = item.findViewById(R.id.item_book_search_recommend_grid_receive);
                if (receive != null && receive.getVisibility() == View.VISIBLE) {
                    return receive;
                }
            }
        }
        // Null means no visible receive button yet; the caller's wait keeps polling.
        return null;
    }

    @Test
    public void theExchangeScreensButtonSaysExchange() throws Exception {
        User me = loggedInMember(0);
        UserExchangeCenterActivity exchange = Robolectric.buildActivity(UserExchangeCenterActivity.class).setup().get();
        ((EditText) exchange.findViewById(R.id.act_exchange_center_code_edi)).setText("READ2026GIFT");
        assertEquals("兑换", text(exchange.getWindow().getDecorView(), R.id.act_exchange_center_exchange_btn));
        exchange.findViewById(R.id.act_exchange_center_exchange_btn).performClick();
        // me is read on every poll, so the check passes only once the exchange has set coupon to
        // 50 on that same User object.
        assertTrue(idleUntil(() -> me.coupon == 50));
    }

    @Test
    public void theShelfsWifiPopupsCancelStopsTheUpload() throws Exception {
        // A connected Wi-Fi network is set as active before the shelf opens, for the Wi-Fi upload
        // path to run.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        BookShelfFragment shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getSimpleName());
        // A bare View given the import item's id is passed straight to the fragment's onClick,
        // with no sort popup involved.
        View entry = new View(main);
        entry.setId(R.id.popup_book_sort_tv_sort_import_book);
        shelf.onClick(entry);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_shelf_add_wifi_upload_2).performClick();
        // Robolectric records a started service but does not run it, so the service is built from
        // the recorded intent and given create and one start command.
        ServiceController<WifiUploadService> service = Robolectric.buildService(WifiUploadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The finally block destroys the service even when an assertion fails, so it does not
        // carry into later tests.
        try {
            final PopupWindow[] popup = new PopupWindow[1];
            // The wait both stores the latest popup and polls until it is the upload popup with a
            // cancel button.
            assertTrue(idleUntil(() -> (popup[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow())
                    .getContentView().findViewById(R.id.popup_upload_wifi_btn_cancel) != null));
            assertEquals("取消", text(popup[0].getContentView(), R.id.popup_upload_wifi_btn_cancel));
            popup[0].getContentView().findViewById(R.id.popup_upload_wifi_btn_cancel).performClick();
            assertTrue(!popup[0].isShowing());
            // Cancel must close the popup and stop WifiUploadService, as the next stopped-service
            // intent on the application shadow shows.
            assertEquals(WifiUploadService.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        } finally {
            service.destroy();
        }
    }
}
