package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.squareup.picasso.PicassoProvider;

import server.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import app.api.BookClubService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

/** In-app web pages and the links that open screens, each job from the screen that starts it, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesScreensTest extends ScreenServer {

    /**
     * Each test starts as a guest: the app's stored user outlives a test, and a member that an
     * earlier test logged in is unknown to this test's server. Its gold beans, asked for on 我的,
     * then fail with a toast that may come after the one a test waits for.
     */
    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /** What a page's script gets back from window.android_hostsdk.method(args...), called through the prompt the page's chrome client answers. */
    static String callFromPage(WebViewActivity web, String method, Object... args) throws Exception {
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answer[0] = ((JsPromptResult) r).getStringResult();
            }
        });
        String call = new JSONObject().put("method", method).put("args", new JSONArray(Arrays.asList(args))).toString();
        assertTrue(shadowOf(page).getWebChromeClient().onJsPrompt(page, page.getUrl(), "__jsbridge__" + call, "", result));
        return answer[0];
    }

    /** 我的 → 帮助与反馈, the page the app opens for it. */
    private static WebViewActivity helpPage() throws Exception {
        return helpPageShown().get();
    }

    private static ActivityController<WebViewActivity> helpPageShown() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        ListView rows = (ListView) main.findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> rows(rows).contains("帮助与反馈")));
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (shownTexts(rows.getAdapter().getView(i, null, rows)).equals("帮助与反馈|")) {
                rows.performItemClick(null, i, i);
            }
        }
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * The feedback page asks for a picture (startPictureSelect): the app asks for storage, and once it is
     * allowed the picture picked on 图片选择 is uploaded and its address on the server handed to the page.
     */
    @Test
    public void aPicturePickedForAPageIsUploadedAndItsAddressHandedToThePage() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "harbor.png");
        Bitmap green = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00AA00);
        FileOutputStream out = new FileOutputStream(picture);
        green.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // as the platform does at the app's start: the picture loader's provider, which the manifest declares
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pelverix.com.squareup.picasso");
        Robolectric.buildContentProvider(BookFriendChatScreensTest.Gallery.class).create(MediaStore.AUTHORITY);
        BookFriendChatScreensTest.Gallery.paths = new String[] {picture.getAbsolutePath()};
        WebViewActivity web = helpPage();
        callFromPage(web, "startPictureSelect");
        String[] asked = shadowOf(web).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        MainScreensTest.grantStorage();
        web.onRequestPermissionsResult(shadowOf(web).getLastRequestedPermission().requestCode, asked, new int[] {0});
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(PictureSelectorActivity.class.getName(), pick.getComponent().getClassName());
        PictureSelectorActivity selector = Robolectric.buildActivity(PictureSelectorActivity.class, pick).setup().get();
        RecyclerView list = (RecyclerView) selector.findViewById(R.id.act_picture_selector_list);
        assertTrue(idleUntil(() -> !laidOutTexts(selector.getWindow().getDecorView()).isEmpty() && list.getChildCount() > 0));
        list.getChildAt(0).performClick();
        TextView submit = (TextView) selector.findViewById(R.id.act_picture_selector_submit);
        assertEquals("完成（1/9）", submit.getText().toString());
        submit.performClick();
        assertTrue(idleUntil(selector::isFinishing));
        shadowOf(web).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        String handed = shadowOf(page).getLastLoadedUrl();
        assertTrue(handed, handed.startsWith("javascript:host_sdk.successCallback('[\"" + backend.url() + "/GoodBooks/upload/"));
        assertTrue(handed, handed.endsWith("_harbor.png\"]')"));
    }

    /**
     * A book downloaded from a page (downloadBook) goes on the shelf; the page's link to 书评广场 (handLandFromH5, land 25)
     * opens it, listing the comments that readers wrote on the server under the books followed (downloaded), and no follow list; a comment opens its post.
     */
    @Test
    public void aPagesLinkToTheCommentSquareOpensItWithTheReadersComments() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        new BookClubService().postComment("1001", null, "航标那一章写得真好", 0);
        WebViewActivity web = helpPage();
        downloaded(web, "1006", "古城往事");
        callFromPage(web, "handLandFromH5", "{\"landType\":\"25\"}");
        Intent square = shadowOf(web).getNextStartedActivity();
        assertEquals(BookCommentBoutiqueActivity.class.getName(), square.getComponent().getClassName());
        BookCommentBoutiqueActivity comments = Robolectric.buildActivity(BookCommentBoutiqueActivity.class, square).setup().get();
        View face = comments.getWindow().getDecorView();
        assertTrue(laidOutTexts(face), idleUntil(() -> laidOutTexts(face).contains("航标那一章写得真好")));
        // the downloaded book heads the square among the books followed, three at most: no 去关注更多, and no follow list
        assertTrue(laidOutTexts(face), idleUntil(() -> laidOutTexts(face).contains("|古城往事|")));
        String shown = shownTexts(face);
        assertTrue(shown, shown.startsWith("书评广场|") && shown.contains("|热门评论|") && shown.contains("|《星河旅人》|航标那一章写得真好|0回复|"));
        assertTrue(shown, !shown.contains("去关注更多") && !comments.findViewById(R.id.act_book_comment_boutique_follow_list).isShown());
        // a comment tapped opens its post's page, named after its book
        StoreDetailScreensTest.tap(comments.findViewById(R.id.act_book_comment_boutique_comment_list), "航标那一章写得真好");
        Intent post = shadowOf(comments).getNextStartedActivity();
        assertEquals("星河旅人", post.getStringExtra("title"));
        assertTrue(post.getStringExtra("url"), post.getStringExtra("url").contains("/community/detail/postId/"));
    }

    /** A page asks to download two books already on the shelf, one after the other: the second success names the second book alone, not the first too. */
    @Test
    public void aPagesSecondDownloadNamesOnlyItsOwnBook() throws Exception {
        WebViewActivity web = helpPage();
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        for (String id : new String[] {"1008", "1001"}) {
            callFromPage(web, "handLandFromH5", "{\"landType\":\"30\",\"param1\":\"" + id + "\",\"paramCount\":1}");
            openedInTheReader(web, id);
            callFromPage(web, "downloadBook", id);
            assertTrue(shadowOf(page).getLastLoadedUrl(), idleUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("下载成功：" + id)));
        }
        assertEquals("javascript:host_sdk.successCallback('下载成功：1001')", shadowOf(page).getLastLoadedUrl());
    }

    /** The page asks the member to log in (login): once logged in on the login screen, back on the page, the page gets the member's id. */
    @Test
    public void aPageThatAsksForALoginGetsTheMembersIdBack() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        ActivityController<WebViewActivity> shown = helpPageShown();
        WebViewActivity web = shown.get();
        callFromPage(web, "login");
        assertEquals(LoginActivityNew.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        shown.pause().stop();
        User me = loggedInMember(0);
        shown.restart().start().resume();
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        assertEquals("javascript:host_sdk.successCallback('" + me.id + "')", shadowOf(page).getLastLoadedUrl());
    }

    /** The page asks for the app's details (getInfo): it gets the logged-in member's id among them. */
    @Test
    public void aPageAskingForTheAppsDetailsGetsTheMembersId() throws Exception {
        registerAuthenticator();
        User me = loggedInMember(0);
        WebViewActivity web = helpPage();
        callFromPage(web, "getInfo");
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        assertTrue(idleUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:host_sdk.successCallback(")));
        String handed = shadowOf(page).getLastLoadedUrl();
        assertTrue(handed, handed.contains("\"userId\":\"" + me.id + "\"") && handed.contains("\"isTempUser\":\"1\""));
    }

    /** The page names itself (setViewTitle): the title bar shows that name. */
    @Test
    public void aPageThatNamesItselfShowsItsNameInTheTitleBar() throws Exception {
        WebViewActivity web = helpPage();
        callFromPage(web, "setViewTitle", "常见问题");
        assertEquals("常见问题", web.titleView.getText().toString());
    }

    /** The page's screen has started the reader on the book. */
    private static void openedInTheReader(WebViewActivity web, String bookId) throws Exception {
        assertTrue(idleUntil(() -> shadowOf(web).peekNextStartedActivity() != null));
        Intent opened = shadowOf(web).getNextStartedActivity();
        assertEquals(BookReadingActivityNew.class.getName(), opened.getComponent().getClassName());
        assertEquals(bookId, opened.getStringExtra("book_id"));
    }

    /** The page opens a book (openBook): 星河旅人 opens. */
    @Test
    public void aPageThatOpensABookOpensIt() throws Exception {
        WebViewActivity web = helpPage();
        callFromPage(web, "openBook", "1001");
        openedInTheReader(web, "1001");
    }

    /** A push about a book (land 7), tapped while the main screen is open, opens that book's page, which shows it. */
    @Test
    public void aPushAboutABookTappedOverTheMainScreenOpensItsPage() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        String custom = "{\"title\":\"新书上架\",\"custom\":{\"land\":{\"landType\":\"7\",\"param1\":\"1002\",\"paramCount\":1}}}";
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MiPushHandActivity.class)
                .putExtra("body", new JSONObject().put("body", custom).toString());
        MiPushHandActivity tapped = MainScreensTest.start(MiPushHandActivity.class, push);
        assertTrue(idleUntil(() -> tapped.isFinishing() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), page.getComponent().getClassName());
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class, page).setup().get();
        assertTrue(idleUntil(() -> shownTexts(details.getWindow().getDecorView()).contains("星辰之下")));
    }

    /** A link followed within the page: the back key goes back to the first page, and then closes the page. */
    @Test
    public void theBackKeyOnAFollowedLinkGoesBackThenCloses() throws Exception {
        WebViewActivity web = helpPage();
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        String first = page.getUrl();
        String second = backend.url() + "/qa/detail?id=3";
        assertTrue(!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, second));
        // the page's WebView loads the link itself: its history holds both pages
        shadowOf(page).pushEntryToHistory(first);
        shadowOf(page).pushEntryToHistory(second);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(!web.isFinishing());
        assertEquals(first, page.getUrl());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
    }

    /** The page opens a bag on the shelf (openShelfFolder): the shelf comes up with that bag opened. */
    @Test
    public void aPageThatOpensABagOpensItOnTheShelf() throws Exception {
        WebViewActivity web = helpPage();
        callFromPage(web, "openShelfFolder", "7", "周末书包");
        assertTrue(idleUntil(() -> "周末书包已打开".equals(ShadowToast.getTextOfLatestToast())));
        Intent shelf = shadowOf(web).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals(0, shelf.getIntExtra("tab_index", -1));
    }

    /** The page sends the member to recharge (recharge): 3000金币 paid with 支付宝 on 充值中心, the page is told of the recharge's success. */
    @Test
    public void aPageThatSendsTheMemberToRechargeIsToldOfItsSuccess() throws Exception {
        registerAuthenticator();
        User me = loggedInMember(0);
        ActivityController<WebViewActivity> shown = helpPageShown();
        WebViewActivity web = shown.get();
        callFromPage(web, "recharge");
        Intent recharge = shadowOf(web).getNextStartedActivity();
        assertEquals(R1Activity.class.getName(), recharge.getComponent().getClassName());
        shown.pause();
        R1Activity center = Robolectric.buildActivity(R1Activity.class, recharge).setup().get();
        WalletScreensTest.levelOf3000PaidWithAlipay(center.getWindow().getDecorView(), me);
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        // the recharge's success, with its order, reaches the page
        assertTrue(idleUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:host_sdk.successCallback('")));
    }

    /** The page downloads the book (downloadBook), until the page is told of it and the book is on the shelf. */
    private static void downloaded(WebViewActivity web, String id, String title) throws Exception {
        // as the platform does: the service that the main screen starts, which keeps downloaded books
        Robolectric.buildService(SettingService.class).create().startCommand(0, 1);
        callFromPage(web, "downloadBook", id);
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        assertTrue(idleUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:host_sdk.")));
        // the success names the books that the page has had downloaded, this one among them
        String told = shadowOf(page).getLastLoadedUrl();
        assertTrue(told, told.matches("javascript:host_sdk\\.successCallback\\('([0-9,]*,)?" + id + "(,[0-9,]*)?'\\)"));
        assertTrue(MainScreensTest.shelfTitles().toString(), idleUntil(() -> MainScreensTest.shelfTitles().contains(title)));
    }

    /** The page logs the member out (logoutUser): 注销成功! and the app goes on as a new guest, not the member. */
    @Test
    public void aPageThatLogsTheMemberOutLeavesAGuest() throws Exception {
        registerAuthenticator();
        User me = loggedInMember(0);
        WebViewActivity web = helpPage();
        callFromPage(web, "logoutUser");
        assertTrue(idleUntil(() -> "注销成功!".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(idleUntil(() -> AppPreferences.getUserInfo() != null));
        assertTrue(AppPreferences.getUserInfo().getUserID(), !me.id.equals(AppPreferences.getUserInfo().getUserID()) && AppPreferences.getUserInfo().isTempUser());
    }

    /** The page shows a book's page (showBookDetail): 青山剑客's page opens and shows it. */
    @Test
    public void aPageThatShowsABooksPageOpensIt() throws Exception {
        WebViewActivity web = helpPage();
        callFromPage(web, "showBookDetail", "1003");
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> shownTexts(details.getWindow().getDecorView()).contains("青山剑客")));
    }

    /** The page copies a text (copyText): it is on the clipboard and the page is told so. */
    @Test
    public void aPageThatCopiesATextPutsItOnTheClipboard() throws Exception {
        WebViewActivity web = helpPage();
        callFromPage(web, "copyText", "READ2026GIFT");
        ClipboardManager clip = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("READ2026GIFT", clip.getPrimaryClip().getItemAt(0).getText().toString());
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        assertEquals("javascript:host_sdk.successCallback('1')", shadowOf(page).getLastLoadedUrl());
    }

    /** The page closes itself (exit). */
    @Test
    public void aPageThatExitsCloses() throws Exception {
        WebViewActivity web = helpPage();
        callFromPage(web, "exit");
        assertTrue(web.isFinishing());
    }

    /** A page that failed to load shows the error view; 重试 loads it again and takes the error view away. */
    @Test
    public void aPageThatFailedToLoadIsLoadedAgainByRetry() throws Exception {
        WebViewActivity web = helpPage();
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        String failed = page.getUrl();
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", failed);
        View errors = web.findViewById(R.id.fg_book_wv_child_err_layout);
        View retry = withText(errors, "重试");
        assertTrue(shownTexts(errors), retry != null && retry.isShown());
        page.loadUrl("about:blank");
        retry.performClick();
        assertEquals(failed, shadowOf(page).getLastLoadedUrl());
        assertTrue(withText(errors, "重试") == null);
    }

    /** A window that the page opens (window.open) lies over it; the back key closes that window, and the page's title comes back. */
    @Test
    public void theBackKeyClosesAWindowThePageOpenedAndBringsBackItsTitle() throws Exception {
        WebViewActivity web = helpPage();
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = page.new WebViewTransport();
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, open));
        WebView window = ((WebView.WebViewTransport) open.obj).getWebView();
        assertTrue(window.getParent() == page);
        web.titleView.setText("活动规则");
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!web.isFinishing() && window.getParent() == null);
        assertEquals("帮助与反馈", web.titleView.getText().toString());
    }

    /** A page's link to read a book by its id (handLandFromH5, land 30): 铁甲少年 goes on the shelf and opens in the reader. */
    @Test
    public void aPagesLinkToABookByItsIdPutsItOnTheShelfAndOpensIt() throws Exception {
        WebViewActivity web = helpPage();
        callFromPage(web, "handLandFromH5", "{\"landType\":\"30\",\"param1\":\"1008\",\"paramCount\":1}");
        openedInTheReader(web, "1008");
        assertTrue(MainScreensTest.shelfTitles().contains("铁甲少年"));
    }

    /** The page sends the member to VIP (getVip): the VIP zone opens, and VIP paid with 支付宝 tells the page how it was paid. */
    @Test
    public void aPageThatSendsTheMemberToVipIsToldItWasPaid() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        loggedInMember(0);
        ActivityController<WebViewActivity> shown = helpPageShown();
        WebViewActivity web = shown.get();
        callFromPage(web, "getVip");
        assertEquals(VIPZoneActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        shown.pause();
        VipJobsScreensTest.paidVip();
        WebView page = (WebView) web.findViewById(R.id.act_webview_wv);
        assertTrue(idleUntil(() -> "javascript:host_sdk.successCallback('alipay')".equals(shadowOf(page).getLastLoadedUrl())));
    }

    /** 设置 → 隐私协议, a page with a share icon: the icon tapped offers the page to share. */
    @Test
    public void aSharedPagesShareIconOffersThePage() throws Exception {
        SettingActivity settings = settingsFromMyPage();
        StoreDetailScreensTest.tap(settings.findViewById(R.id.act_setting_list), "隐私协议");
        WebViewActivity web = Robolectric.buildActivity(BarHasSharedWebActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(web.rightActionView.isShown());
        web.rightActionView.performClick();
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("分享到|微信|朋友圈|QQ|QQ空间|新浪微博|取消|", laidOutTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }
}
