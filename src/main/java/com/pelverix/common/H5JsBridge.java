/*
 * Exposes static entry points that an H5 page inside a WebView calls to reach native features such
 * as sharing, opening books, lists and search, downloading books or bags, login, payment
 * authorization and statistics. Every entry point receives the calling WebView and reports back
 * through onJsCallback, which injects a call to one of the page's host_sdk callbacks. Navigation
 * methods build an Intent, stamp it with the source info from getSF and the page statistics from
 * putStatisticsByActivity, which consumes the parameters that setWebStatisticsParams stored
 * earlier. Download methods chain asynchronous tasks and record per-book results in the shared
 * downLoadMap until checkCallbackJs sees that every entry has an outcome. All state is static, so
 * it is shared by every WebView that uses the bridge.
 */
package com.pelverix.common;

import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.api.ApiClient;
import app.api.ConfigManager;
import app.data.UrlInfo;
import app.exception.AutoBuyException;
import app.stats.StatUploader;
import app.stats.TimedCode;
import app.stats.TokenInfo;
import app.ui.holder.HotBook4ReadHolder;
import analytics.ActionType;
import analytics.PageMapper;
import analytics.PageTracker;
import analytics.StatRecord;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskType;
import com.google.gson.reflect.TypeToken;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.LoginActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.PersonalityRecommendCustomActivity;
import com.pelverix.activity.R1Activity;
import com.pelverix.activity.ShareHelper;
import com.pelverix.activity.SpecialBookDetailsActivity;
import com.pelverix.activity.VIPZoneActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.SeriesInfo;
import com.pelverix.model.ShareInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.AddBooksToDbTask;
import com.pelverix.task.AlipayAuthTask;
import com.pelverix.task.BookDownloadTask;
import com.pelverix.task.OpenBagTask;
import com.pelverix.task.BookListByIdsTask;
import com.pelverix.task.BooksByIdsTask;
import com.pelverix.task.CreateBookGroupTask;
import com.pelverix.task.LoadTokenTask;
import com.pelverix.task.SaveBooksTask2;
import com.pelverix.task.UserLoginTask;
import com.pelverix.task.UserLogoutTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.LandRouter;
import com.pelverix.util.SkinColors;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//jsAPI
public class H5JsBridge {

    private static final String TAG = H5JsBridge.class.getSimpleName();

    public static final String PARENT_URL_H5 = "PARENT_URL_H5";

    /**
     * Names the native page the bridge last sent the user to; recharge, login, getVip and
     * openUserCategory store the matching value in mType.
     */
    public enum PendingAction {
        none,
        login,
        recharge,
        vip,
        custom_category
    }


    /**
     * Set just before or just after opening the corresponding page; within this class it is only
     * written, never reset to none.
     */
    public static PendingAction mType = PendingAction.none;

    /**
     * Download progress for the current batch, keyed by book id: an empty string means still
     * pending, "true" means added or downloaded, "false" means failed. checkCallbackJs reports
     * only once no value is empty.
     */
    private static Map<String, String> downLoadMap = new HashMap<>();

    /**
     * Monitor guarding reads and writes of sourceInfo in setSF and getSF.
     */
    private static final Object lock_sf = new Object();

    /**
     * Source code attached to intents opened from H5 pages; set by setShareParam through setSF and
     * read by getSF.
     */
    private static TimedCode sourceInfo = null;

    /**
     * Keeps createTempUser from starting a second login task while one is still running; cleared
     * in that task's onFinally.
     */
    private static boolean isCreatingUser = false;

    /**
     * Sent to the page as the sdkVersion field by getInfo.
     */
    private static int hostSdkVersion = 6;

    /**
     * Maps a result code to a page callback: 1 calls successCallback, 0 errorCallback, -1
     * cancelCallback; any other code sends nothing. The message is placed in a single-quoted
     * JavaScript string, so backslashes, quotes and line breaks are escaped first. For example,
     * msg it's becomes it\'s, and a null msg turns into the text null through String.valueOf.
     */
    public static void onJsCallback(WebView mWebView, int code, String msg) {
        // 转义后放入JS单引号字符串,避免消息内容破坏或注入脚本
        String safeMsg = String.valueOf(msg).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The escape order matters: backslashes are doubled before quotes are escaped, otherwise
        // the backslash added for a quote would itself be doubled.
        switch (code) {
            case 1:
                mWebView.loadUrl("javascript:host_sdk.successCallback('" + safeMsg + "')");
                break;
            case 0:
                mWebView.loadUrl("javascript:host_sdk.errorCallback('" + safeMsg + "')");
                break;
            case -1:
                mWebView.loadUrl("javascript:host_sdk.cancelCallback('" + safeMsg + "')");
                break;
            default:
                break;
        }
    }

    /**
     * 分享给好友
     */
//    title - 分享标题, url - 分享url, description - 描述内容, icon - 分享icon展示图片地址
    public static void share(final WebView mWebView, String title, String url, String description, String icon, String panelTitle) {

        // The WebView's context is cast to Activity because ShareHelper is built on one.
        ShareHelper share = new ShareHelper((Activity) mWebView.getContext());

        // On success the chosen platform's enum name goes back to the page; on failure an empty
        // error message is sent. Either way release2 is called on the helper once the outcome is
        // known.
        ShareListener listener = new ShareListener() {
            @Override
            public void onSuccess(SHARE_MEDIA platform, ShareHelper ref) {
                onJsCallback(mWebView, 1, platform.name());
                ref.release2();
            }

            @Override
            public void onFailed(ShareHelper ref) {
                onJsCallback(mWebView, 0, "");
                ref.release2();
            }
        };

        // Configures the share data and listener before showShareDialog, which then lets the user
        // pick a platform.
        share.setShareDataWithListener(title, url, description, icon, panelTitle, listener);

        share.showShareDialog();
    }

    /**
     * 分享
     */
    public static void share(final WebView mWebView, String jsonStr) {

        // Accepts a JSON object that Gson maps onto ShareInfo; an empty string is rejected before
        // parsing.
        if (StringUtil.isEmpty(jsonStr)) {
            onJsCallback(mWebView, 0, "json str is empty");
            return;
        }

        ShareInfo info = null;

        // A parse failure leaves info null, which the check below turns into an early return.
        try {
            info = JsonUtil.getGson().fromJson(jsonStr, new TypeToken<ShareInfo>() {
            }.getType());
        } catch (Exception err) {
            err.printStackTrace();
            onJsCallback(mWebView, 0, "data exception");
        }

        if (info == null) {
            onJsCallback(mWebView, 0, "data exception");
            return;
        }

        ShareHelper share = new ShareHelper((Activity) mWebView.getContext());

        ShareListener listener = new ShareListener() {
            @Override
            public void onSuccess(SHARE_MEDIA platform, ShareHelper ref) {
                onJsCallback(mWebView, 1, platform.name());
                ref.release2();
            }

            @Override
            public void onFailed(ShareHelper ref) {
                onJsCallback(mWebView, 0, "");
                ref.release2();
            }
        };

        // Unlike the explicit-argument overload, this passes the platform list from the JSON, so
        // the page can limit which targets the dialog offers.
        share.setShareInfoWithDesc(info.getTitle(),
                info.getUrl(),
                info.getDescription(),
                info.getIcon(),
                info.getPlatforms(),
                info.getPanelTitle(),
                listener);

        share.showShareDialog();
    }

    /**
     * 获取APP相关信息
     */
    public static void getInfo(final WebView mWebView) {
        // Runs LoadTokenTask first so that LoadTokenTask.getToken can supply a token; the reply is
        // built in onFinally, so it is sent whether or not the token load succeeded.
        new LoadTokenTask(mWebView.getContext()) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                // Starts from the common API request parameters and adds app, device, user and
                // theme fields before the whole map is serialised to JSON for the success
                // callback.
                Map<String, String> map = ApiClient.buildCommonParams();

                try {
                    int color1 = SkinColors.getActionBarBackground();
                    int color2 = SkinColors.getActionBarTitleColor();

                    // Integer.toHexString on an ARGB colour usually yields eight digits including
                    // alpha. Example: 0xFF3366CC gives ff3366cc, which is not six long, so
                    // substring(2) drops the alpha byte and leaves 3366cc, sent as #3366cc.
                    String bgColor16 = Integer.toHexString(color1);
                    String txtColor16 = Integer.toHexString(color2);

                    // Any exception while reading or formatting the colours only skips bgColor and
                    // txtColor; the rest of the map is still sent.
                    if (bgColor16.length() != 6) {
                        bgColor16 = bgColor16.substring(2);
                    }

                    if (txtColor16.length() != 6) {
                        txtColor16 = txtColor16.substring(2);
                    }

                    map.put("bgColor", "#" + bgColor16);
                    map.put("txtColor", "#" + txtColor16);

                } catch (Exception err) {
                    err.printStackTrace();
                }

                // isTempUser is -1 when no user is stored; otherwise it is "0" when isTempUser()
                // is true and "1" when it is false.
                map.put("isTempUser", "-1");

                UserInfo2 user2 = AppPreferences.getUserInfo();
                if (user2 != null) {
                    map.put("userId", user2.getUserID());
                    map.put("isTempUser", user2.isTempUser() ? "0" : "1");
                }


                map.put("hobbyId", AppPreferences.getHobbyLastSendTagId() + "");

                // The push registration id is sent as pushToken alongside the app type, version
                // and device fields.
                String tk = SupperApplication.getPushAgent().getRegistrationId();
                map.put("appTypeCode", String.valueOf(SettingService.getAppType()));
                map.put("pushToken", tk);
                map.put("version", SettingService.getVersionName());
                map.put("osver", Build.VERSION.RELEASE);
                map.put("phoneName", Build.MODEL);
                map.put("appName", context.getString(R.string.app_name));
                map.put("sdkVersion", hostSdkVersion + "");

                // The token field is present only when LoadTokenTask holds a token.
                TokenInfo ti = LoadTokenTask.getToken();
                if (ti != null) {
                    map.put("token", ti.getToken());
                }

                // A serialisation failure is reported through the error callback instead of the
                // map.
                try {
                    String str = JsonUtil.getGson().toJson(map);
                    onJsCallback(mWebView, 1, str);
                } catch (Exception err) {
                    err.printStackTrace();
                    onJsCallback(mWebView, 0, "to json error!");
                }

            }

        }.execute();
    }

    /**
     * 打开书籍
     */
    public static void openBook(WebView webView, String bookId) {

        if (StringUtil.isEmpty(bookId)) {
            onJsCallback(webView, 0, "书籍信息获取失败(id is null)!");
            return;
        }

        handOpenBook(webView.getContext(), bookId, webView);
    }

    /**
     * Looks the book up with BookListByIdsTask first. If the result map holds it,
     * BookDetailsActivity opens it directly. Otherwise the book is fetched by id, downloaded with
     * DownloadOnlineFreeBookTask and opened when that task succeeds or reports AutoBuyException.
     */
    private static void handOpenBook(final Context context, final String bookId, final WebView webView) {
        List<String> bookIds = new ArrayList<>();
        bookIds.add(bookId);

        new BookListByIdsTask(context, bookIds) {
            @Override
            protected void onSuccess(final Map<String, Book> resultMap) throws Exception {
                super.onSuccess(resultMap);

                // The source info is read once, when the lookup completes, and the same value is
                // passed to every openBook call made from this request.
                final TimedCode tSF = getSF();

                // Without a live Activity for this WebView nothing is opened and no callback is
                // sent.
                final Activity act = HotBook4ReadHolder.findActivity(webView);

                if (act == null) {
                    return;
                }

                // Page history starts from the current activity's intent. When
                // setWebStatisticsParams has stored page info, its pageFrom entries are appended
                // and its page name and params replace the defaults; this path reads
                // curStatisticInfo but does not clear it.
                if (resultMap != null && resultMap.containsKey(bookId)) {
                    ArrayList<String> pageHistory = SupperActivity.getPageHistory(act.getIntent());
                    String pn = PageMapper.getPage(act.getClass().getName());

                    Map<String, Object> params = null;

                    if (curStatisticInfo != null) {
                        pageHistory.addAll(curStatisticInfo.getPageFrom());
                        pn = curStatisticInfo.getPageName();
                        params = curStatisticInfo.getPageParams();
                    }

                    BookDetailsActivity.openBook(resultMap.get(bookId), getContext(), tSF, pn, params, pageHistory);

                } else {
                    // Not found by the first lookup, so the book is fetched by id; a null or empty
                    // result ends the request without a callback.
                    new BooksByIdsTask(getContext(), bookId) {
                        @Override
                        protected void onSuccess(List<Book> bookDetailWithExtInfoModels) throws Exception {
                            super.onSuccess(bookDetailWithExtInfoModels);

                            if (bookDetailWithExtInfoModels == null || bookDetailWithExtInfoModels.size() == 0) {
                                return;
                            }

                            for (Book bookDetailWithExtInfoModel : bookDetailWithExtInfoModels) {
                                // Each returned book gets its own download task, and
                                // setNeedOpen(true) is applied before execute so the success
                                // branch opens the details page.
                                DownloadOnlineFreeBookTask downloadTask = new DownloadOnlineFreeBookTask(getContext(), bookDetailWithExtInfoModel, "", "") {
                                    @Override
                                    protected void onSuccess(Boolean aBoolean) throws Exception {
                                        if (isNeedOpen()) {

                                            ArrayList<String> pageHistory = SupperActivity.getPageHistory(act.getIntent());
                                            String pn = PageMapper.getPage(act.getClass().getName());

                                            Map<String, Object> params = null;

                                            if (curStatisticInfo != null) {
                                                pageHistory.addAll(curStatisticInfo.getPageFrom());
                                                pn = curStatisticInfo.getPageName();
                                                params = curStatisticInfo.getPageParams();
                                            }

                                            BookDetailsActivity.openBook(bookDetailWithExtInfoModel, getContext(), tSF, pn, params, pageHistory);

                                        }
                                    }

                                    @Override
                                    protected void onException(Exception e) throws RuntimeException {
                                        // AutoBuyException is handled as a case that still opens
                                        // the details page, using the same statistics as the
                                        // success path; any other exception shows a retry toast
                                        // instead.
                                        if (e instanceof AutoBuyException) {

                                            ArrayList<String> pageHistory = SupperActivity.getPageHistory(act.getIntent());
                                            String pn = PageMapper.getPage(act.getClass().getName());

                                            Map<String, Object> params = null;

                                            if (curStatisticInfo != null) {
                                                pageHistory.addAll(curStatisticInfo.getPageFrom());
                                                pn = curStatisticInfo.getPageName();
                                                params = curStatisticInfo.getPageParams();
                                            }

                                            BookDetailsActivity.openBook(bookDetailWithExtInfoModel, getContext(), tSF, pn, params, pageHistory);

                                        } else {
                                            super.onException(e);

                                            ToastUtil.show(getContext(), "打开失败，请点击重试!");
                                        }
                                    }
                                };

                                downloadTask.setNeedOpen(true);
                                downloadTask.execute();
                            }

                        }

                        // Only a failure of the by-id fetch reaches the page, with the exception
                        // message as error text; download failures are shown as toasts only.
                        @Override
                        protected void onException(Exception e) throws RuntimeException {
                            super.onException(e);

                            onJsCallback(webView, 0, e.getMessage());
                        }

                        // Overridden to report false.
                        @Override
                        protected boolean isOpened() {
                            return false;
                        }
                    }.execute();
                }
            }
        }.execute();
    }

    /**
     * 打开书籍列表
     * seriesId - 标签/专题id
     */
    public static void     openBookList(WebView mWebView, String seriesId) {

        // Opens the series list through BookListActivity.specialIntent with a fixed display title;
        // an empty seriesId is reported as an error.
        if (StringUtil.isEmpty(seriesId)) {
            onJsCallback(mWebView, 0, "书籍信息获取失败(seriesId is null)!");
            return;
        }

        // tag/categeory  list
        Context ctx = mWebView.getContext();
        // Every navigation entry point below follows the same order: build the intent, attach the
        // source info from getSF, add statistics with putStatisticsByActivity (which clears the
        // stored page parameters) and only then start the activity.
        Intent intent = BookListActivity.specialIntent(ctx, new SeriesInfo(seriesId, "专题列表"));
        // attachPageFrom receives whatever getSF holds, which is null until setShareParam stores a
        // source code.
        SupperActivity.attachPageFrom(getSF(), intent);
        // The WebView's tag under tag_id_by_fg_cls_name, when it is a String, is used by
        // putStatisticsByActivity to build the page history.
        putStatisticsByActivity(HotBook4ReadHolder.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));
        ctx.startActivity(intent);
    }

    /**
     * 打开搜索
     */
    public static void		searchBook(WebView mWebView, String queryWord) {

        Context context = mWebView.getContext();

        Intent intent = null;

        // An empty query opens the plain search page; a non-empty one opens it with the keyword
        // already filled in.
        if (StringUtil.isEmpty(queryWord)) {

            intent = BookSearchActivity.createIntent(context);

        } else {

            intent = BookSearchActivity.createKeywordIntent(context, queryWord);

        }

        // 来源页面
        intent.putExtra("isH5",true);
        // The intent is also flagged with the isH5 extra so the search page can tell it was opened
        // from a web page.
        SupperActivity.attachPageFrom(getSF(), intent);
        putStatisticsByActivity(HotBook4ReadHolder.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));
        context.startActivity(intent);
    }

    /**
     * 显示搜索框
     */
    public static void		showSearch(WebView mWebView) {
        Context context = mWebView.getContext();
        // Always opens search without a keyword, unlike searchBook.
        Intent intent = BookSearchActivity.createIntent(context);
        // 来源页面
        SupperActivity.attachPageFrom(getSF(), intent);
        putStatisticsByActivity(HotBook4ReadHolder.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));
        context.startActivity(intent);
    }

    /**
     * 显示书籍详情
     * bookId - 书籍id
     */
    public static void		showBookDetail(WebView mWebView, String bookId) {
        // The id goes straight to BookDetailsActivity.createIntent with an empty second argument
        // and this class's simple name as the last one.
        if (StringUtil.isEmpty(bookId)) {
            onJsCallback(mWebView, 0, "show book detail error:bookId is error!");
            return;
        }
        Context context = mWebView.getContext();
        Intent intent = BookDetailsActivity.createIntent(context, bookId, "", H5JsBridge.class.getSimpleName());
        // If no Activity can be found for the WebView, the details page is not opened and the page
        // gets no callback.
        Activity activity =HotBook4ReadHolder.findActivity(mWebView);
        if(activity==null){
            return;
        }
        SupperActivity.attachPageFrom(getSF(), intent);

        putStatisticsByActivity(activity, intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));
        context.startActivity(intent);
    }

    /**
     * 充值 - 跳转到充值页面
     */
    public static void		recharge(WebView mWebView) {
        // mType is set before the check below, so it stays recharge even when no page is opened.
        H5JsBridge.mType=PendingAction.recharge;
        Context ctx = mWebView.getContext();

        // When ActivityHelper.isNotchSupported returns true for the current activity, the method
        // returns without opening R1Activity.
        if (ctx instanceof Activity && ActivityHelper.isNotchSupported((Activity) ctx, -1, ctx.getClass().getName())) {
            return;
        }

        Intent intent = R1Activity.createIntent(ctx, "H5");
        putStatisticsByActivity(HotBook4ReadHolder.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));
        ctx.startActivity(intent);
    }


    /**
     * 登录方法
     */
    public static void        login(WebView mWebView) {
        Context ctx = mWebView.getContext();

        Intent intent = LoginActivityNew.createLoginIntent(ctx);
        putStatisticsByActivity(HotBook4ReadHolder.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));
        ctx.startActivity(intent);

        // Set after startActivity returns, unlike recharge and getVip, which set it first.
        mType = PendingAction.login;
    }

    /**
     * 退出H5页面
     */
    public static void exit(WebView view) {
        ((Activity) view.getContext()).finish();
    }

    /**
     * 是否可关闭H5页面
     */
    public static void setCloseable(WebView view, String closeable) {
        // Writes a static field on WebViewActivity, so the value is shared by all WebViewActivity
        // instances; contexts of other types are ignored.
        if (view.getContext() instanceof WebViewActivity) {
            WebViewActivity.closeable = closeable;
        }
    }

    /**
     * 是否可退出H5页面
     */
    public static void setCloseable(WebView view, boolean able) {
        // Converts the flag to "true" or "false" and delegates to the String overload.
        setCloseable(view, String.valueOf(able));
    }

    /**
     * 设置标题名
     *
     * @param webView
     * @param title
     */
    public static void setPageInfo(WebView webView, String top_bar_state, String title) {
        // Only the title is stored, again as a static WebViewActivity field; top_bar_state is not
        // read.
        if (webView.getContext() instanceof WebViewActivity) {
            WebViewActivity.overrideTitle = title;
        }
    }

    /**
     * 打开会员中心
     */
    public static void getVip(WebView webView) {

        Context context=webView.getContext();
        // The pending action is recorded before the VIP page intent is built and started.
        H5JsBridge.mType=PendingAction.vip;

        Intent intent =VIPZoneActivity.newIntent(context);
        SupperActivity.attachPageFrom(getSF(), intent);
        putStatisticsByActivity(HotBook4ReadHolder.findActivity(webView), intent, webView.getTag(R.id.tag_id_by_fg_cls_name));
        context.startActivity(intent);
    }


    /**
     * 打开用户自定义品类设置页
     */
    public static void		openUserCategory(WebView mWebView) {
        Context ctx = mWebView.getContext();
        Intent intent  = PersonalityRecommendCustomActivity.createIntent(ctx);
        putStatisticsByActivity(HotBook4ReadHolder.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));
        ctx.startActivity(intent);

        // Set after the category settings page has been started.
        mType = PendingAction.custom_category;
    }


    /**
     * 打开书架中的文件夹
     */
    public static void openShelfFolder(WebView mWebView, String bagId, String bagName) {
        if (StringUtil.isEmpty(bagId)) {
            onJsCallback(mWebView, 0, "bagId is null");
            return;
        }
        handOpenShelfFolder(mWebView, bagId, bagName);
    }

    /**
     * OpenBagTask resolves the bag. On success the app switches to the first tab of MainActivity,
     * then an event carrying bag_id and bag_name is sent to the BookShelfFragment location so the
     * shelf can open that folder. A null group is reported to the page as an error.
     */
    private static void handOpenShelfFolder(final WebView mWebView, final String bagId, final String bagName) {
        new OpenBagTask(mWebView.getContext(), bagId, bagName) {
            @Override
            protected void onSuccess(BookGroup bookGroup) throws Exception {
                super.onSuccess(bookGroup);
                if (bookGroup == null) {
                    onJsCallback(mWebView, 0, "书包不存在");
                    return;
                }

                // Tab index 0 is passed to createIntentForTab; the tab chosen is decided inside
                // MainActivity.
                Intent intent = MainActivity.createIntentForTab(getContext(), 0);
                putStatisticsByActivity(HotBook4ReadHolder.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));
                getContext().startActivity(intent);

                // The event is sent after startActivity, through the application's default message
                // sender, with SettingService.WHAT_OPEN_SHELF_FOLDER as its code.
                AppEvent appEvent = new AppEvent(BaseActivity.findLocation(BookShelfFragment.class), SettingService.WHAT_OPEN_SHELF_FOLDER);

                HashMap<String, String> map = new HashMap<>();
                map.put("bag_id", bagId);
                map.put("bag_name", bagName);
                appEvent.setExtra(map);
                SupperApplication.getDefaultMessageSender().sendEvent(appEvent);
            }
        }.execute();
    }

    /**
     * 下载书包
     */
    public static void downloadBookBag(WebView mWebView, String bookIds, String bagName, String bagId) {
        // Both the id list and the bag id must be non-empty; bagName is checked later in
        // handDownloadBookBag.
        if (StringUtil.isEmpty(bookIds) || StringUtil.isEmpty(bagId)) {
            onJsCallback(mWebView, 0, "bookIds or bagId is null");
            return;
        }

        handDownloadBookBag(mWebView.getContext(), bookIds, bagName, bagId, mWebView);
    }

    /**
     * Creates a book group for the bag, fetches the listed books and saves the online ones into
     * that group on the shelf. The chain is CreateBookGroupTask, then BooksByIdsTask, then
     * SaveBooksTask2 in addToSelf, each started from the previous task's success hook.
     */
    private static void handDownloadBookBag(final Context context, String bookIds, final String bagName, final String bagId, final WebView webView) {
        final List<String> bookIdList = new ArrayList<>();
        // A comma-separated id string is split into a list; for example a,b,c becomes three ids
        // and a string without commas becomes a one-element list.
        if (bookIds.contains(",")) {
            Collections.addAll(bookIdList, bookIds.split(","));
        } else {
            bookIdList.add(bookIds);
        }

        if (bookIdList.size() < 1) {
            onJsCallback(webView, 0, "数据格式错误");
            return;
        }

        // An empty bag name or id ends the request with an error before any task runs.
        if (StringUtil.isEmpty(bagName) || StringUtil.isEmpty(bagId)) {
            onJsCallback(webView, 0, "bagId or bagName is null");
            return;
        }

        BookGroup instance = new BookGroup();
        instance.setGroupName(bagName);
        instance.setTagId(bagId);
        // The group is created with bag name and tag id set, the id list and an extra argument of
        // 1.
        new CreateBookGroupTask(context, instance, 1, bookIdList) {
            @Override
            protected void onSuccess(final BookGroup bookGroup) throws Exception {
                super.onSuccess(bookGroup);
                if (bookGroup == null) {
                    onJsCallback(webView, 0, "书包分组创建失败");
                    return;
                }
                // Ids are joined with ::: for BooksByIdsTask; for example [a, b, c] becomes
                // a:::b:::c, and a single id has no separator.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < getBookIdList().size(); i++) {
                    sb.append(getBookIdList().get(i));
                    if (i < getBookIdList().size() - 1) {
                        sb.append(":::");
                    }
                }

                // The new group's id is captured so each fetched online book can be assigned to it
                // before saving.
                final int groupId = bookGroup.getGroupId();

                new BooksByIdsTask(getContext(), sb.toString()) {
                    @Override
                    protected void onSuccess(List<Book> books) throws Exception {
                        super.onSuccess(books);
                        if (books == null || books.size() == 0) {
                            onJsCallback(webView, 0, "书籍信息获取失败");
                            return;
                        }
                        List<Book> needCacheNetBooks = new ArrayList<>();

                        // Only books of type ONLINE are placed into the group and saved; other
                        // types are skipped.
                        for (Book book : books) {
                            if (book.getBookType() == Book.BookType.ONLINE) {
                                book.setGroupId(groupId);
                                needCacheNetBooks.add(book);
                            }
                        }

                        // When no fetched book is online, nothing is saved and the page gets no
                        // callback.
                        if (needCacheNetBooks.size() > 0) {
                            addToSelf(getContext(), needCacheNetBooks, webView);
                        }
                    }
                }.execute();
            }
        }.execute();


    }


    /**
     * 添加到书架
     */
    private static void addToSelf(Context context, List<Book> needCacheNetBooks, final WebView webView) {
        // A null or empty list returns without starting a task or sending a callback.
        if (needCacheNetBooks == null || needCacheNetBooks.size() == 0) {
            return;
        }
        // The success callback and the shelf reload are sent from onFinally, after the save task
        // has finished.
        new SaveBooksTask2(context, needCacheNetBooks) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                onJsCallback(webView, 1, "下载成功");

                BookShelfFragment.sendReloadEvent();
            }
        }.execute();
    }

    /**
     * 批量下载书
     *
     * @param mWebView
     * @param bookIds
     */
    public static void downloadBook(final WebView mWebView, String bookIds) {
        if (StringUtil.isEmpty(bookIds)) {
            onJsCallback(mWebView, 0, "bookIds is null");
            return;
        }

        handleDownloadBook(mWebView.getContext(), bookIds, mWebView);
    }

    /**
     * Splits the ids, asks BookListByIdsTask which books are already present, and sends only the
     * missing ones on to downLoadBooks. Books already present count as successes straight away.
     */
    private static void handleDownloadBook(final Context context, String bookIds, final WebView webView) {
        final List<String> bookIdList = new ArrayList<>();
        if (bookIds.contains(",")) {
            Collections.addAll(bookIdList, bookIds.split(","));
        } else {
            bookIdList.add(bookIds);
        }

        if (bookIdList.size() < 1) {
            onJsCallback(webView, 0, "数据格式错误!");
            return;
        }

        // The task is given the id list and returns a map keyed by book id; getBookIds reads that
        // list back for the loop below.
        new BookListByIdsTask(context, bookIdList) {
            @Override
            protected void onSuccess(Map<String, Book> bookMap) throws Exception {
                super.onSuccess(bookMap);

                final List<String> downLoadBookList = new ArrayList<>();

                // Each new batch starts from an empty map, so only the latest batch is tracked.
                downLoadMap.clear();

                // Example: ids a,b with only a in the result map give downLoadMap {a: true, b: ""}
                // and downLoadBookList [b], so b alone is fetched and a is already counted as
                // done.
                for (String bookId : getBookIds()) {
                    if (bookMap == null || !bookMap.containsKey(bookId)) {
                        downLoadBookList.add(bookId);
                        downLoadMap.put(bookId, "");
                    } else {
                        downLoadMap.put(bookId, "true");
                    }
                }

                // Missing ids are joined with ::: (for example [b, c] becomes b:::c) before being
                // passed to downLoadBooks.
                if (downLoadBookList.size() >= 1) {
                    StringBuilder sb = new StringBuilder();

                    for (int i = 0; i < downLoadBookList.size(); i++) {
                        sb.append(downLoadBookList.get(i));
                        if (i < downLoadBookList.size() - 1) {
                            sb.append(":::");
                        }
                    }
                    downLoadBooks(getContext(), sb.toString(), webView);

                } else {
                    // Every id was found, so the success message lists all keys; the counter c
                    // places a comma between keys but not after the last. The key order follows
                    // HashMap iteration.
                    if (downLoadMap.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("下载成功：");
                        int c = 0;
                        for (String str : downLoadMap.keySet()) {
                            sb.append(str);
                            if (c < downLoadMap.size() - 1) {
                                sb.append(",");
                            }
                            c++;
                        }
                        onJsCallback(webView, 1, sb.toString());
                    } else {
                        onJsCallback(webView, 0, "无下载书籍");
                    }
                }
            }
        }.execute();

    }

    /**
     * Fetches the books by id, then splits them by writestatus: books with writestatus 0 are
     * queued in BookDownloadTask with a BookDownloadCallback, and the others are added to the
     * shelf database by downloadOnlineBook when their type is ONLINE.
     */
    private static void downLoadBooks(Context context, String bookIds, final WebView webView) {
        new BooksByIdsTask(context, bookIds) {
            @Override
            protected void onSuccess(List<Book> books) throws Exception {
                super.onSuccess(books);
                if (books == null || books.size() == 0) {
                    onJsCallback(webView, 0, "书籍信息获取失败!");
                    return;
                }

                List<Book> netBooks = new ArrayList<>();
                for (Book book : books) {
                    // Each queued download gets its own BookDownloadCallback bound to this
                    // WebView, which fills in downLoadMap when that book finishes or fails.
                    if (book.getWritestatus() == 0) {
                        BookDownloadTask.enqueueDownload(SupperApplication.getDefaultMessageSender(), new BookDownloadCallback(webView, getContext()), book);
                    } else {
                        if (book.getBookType() == Book.BookType.ONLINE) {
                            netBooks.add(book);
                        }
                    }
                }

                // The ONLINE books are passed in one list, so a single database task handles them
                // all.
                if (netBooks.size() > 0) {
                    downloadOnlineBook(getContext(), netBooks, webView);
                }
            }
        }.execute();
    }

    /**
     * Adds the books to the database, asks the shelf to reload, merges the task's per-book status
     * map into downLoadMap and then checks whether the batch is complete.
     */
    private static void downloadOnlineBook(Context context, List<Book> books, final WebView webView) {
        new AddBooksToDbTask(context, books) {
            @Override
            protected void onSuccess(Integer integer) throws Exception {
                super.onSuccess(integer);
                BookShelfFragment.sendReloadEvent();

                // putAll overwrites entries with the same key, so status values from the task
                // replace the pending empty strings.
                downLoadMap.putAll(getAddBookToDBStatus());

                checkCallbackJs(webView);
            }
        }.execute();
    }

    /**
     * Reports the batch only when every entry in downLoadMap has a value. The loop stops at the
     * first empty value, in which case nothing is sent. Otherwise successes and failures are
     * collected separately, and values other than true or false are ignored.
     */
    private static void checkCallbackJs(WebView webView) {
        boolean isFinish = true;
        List<String> success = new ArrayList<>();
        List<String> fail = new ArrayList<>();
        for (String key : downLoadMap.keySet()) {
            String value = downLoadMap.get(key);
            // StringUtil.isEmpty also covers a null value, so a key mapped to null counts as
            // pending.
            if (StringUtil.isEmpty(value)) {
                isFinish = false;
                break;
            }
            if (value.equalsIgnoreCase("true")) {
                success.add(key);
            } else if (value.equalsIgnoreCase("false")) {
                fail.add(key);
            }

        }
        // Both callbacks can fire for one batch. Example: {a: true, b: false} sends
        // successCallback with a and then errorCallback with b; a batch with only successes sends
        // just the first.
        if (isFinish) {
            if (success.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < success.size(); i++) {
                    sb.append(success.get(i));
                    if (i < success.size() - 1) {
                        sb.append(",");
                    }
                }
                onJsCallback(webView, 1, sb.toString());
            }
            if (fail.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < fail.size(); i++) {
                    sb.append(fail.get(i));
                    if (i < fail.size() - 1) {
                        sb.append(",");
                    }
                }
                onJsCallback(webView, 0, sb.toString());
            }
        }

    }

    /**
     * Receives BookDownloadTask events for books queued by downLoadBooks. Success and error are
     * moved to the UI thread, where they update downLoadMap and call checkCallbackJs.
     * Cancellation, progress and status changes are not handled.
     */
    private static class BookDownloadCallback implements TaskBase<Book> {

        List<String> taskIdList = new ArrayList<>();

        /**
         * Held weakly so a queued download does not keep the WebView alive; get() returns null
         * once the WebView has been collected.
         */
        private WeakReference<WebView> webView;

        /**
         * Passed to each UITask posted on success or error.
         */
        private Context ctx;

        public BookDownloadCallback(WebView webView, Context ctx) {
            this.webView = new WeakReference<>(webView);
            this.ctx = ctx;
        }

        @Override
        public void onSuccess(final String taskId, Book book) {
            // The task id is given to UITask as its data and read back through getData as the
            // downLoadMap key, so the key is the id the download task reports.
            SupperApplication.getInstance().postRunOnUi(new UITask(ctx, taskId) {
                @Override
                public void run() {
                    BookShelfFragment.sendReloadEvent();

                    // Marking the entry true and rechecking runs on the UI thread, the same thread
                    // as the other handlers that change downLoadMap.
                    final String bookId = (String) getData();
                    downLoadMap.put(bookId, "true");

                    checkCallbackJs(webView.get());
                }
            });
        }

        /**
         * Records the id of each task created for this callback; getTaskIdList returns this list
         * to the task framework.
         */
        @Override
        public void onCreated(Task task) {
            if (task != null) {
                taskIdList.add(task.getId());
            }
        }

        @Override
        public void onCanceled(String taskId) {

        }

        @Override
        public void onError(String taskId, final Throwable throwable) {
            // A failed download marks its entry false; checkCallbackJs then includes it in the
            // error list once no entry is pending.
            SupperApplication.getInstance().postRunOnUi(new UITask(ctx, taskId) {
                @Override
                public void run() {
                    String bookId = (String) getData();
                    downLoadMap.put(bookId, "false");
                    checkCallbackJs(webView.get());
                }
            });
        }


        @Override
        public void onProgressUpdate(String taskId, Task.Progress progress) {

        }

        @Override
        public void onStatusChanged(String taskId, Task task, Task.Status from, Task.Status to) {

        }

        /**
         * Returns the live list filled by onCreated, not a copy.
         */
        @Override
        public List<String> getTaskIdList() {
            return taskIdList;
        }

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public boolean isDisabled() {
            return false;
        }

        @Override
        public TaskType getTaskType() {
            return TaskType.download;
        }
    }

    /**
     * 设置标题栏文字
     */
    public static void setViewTitle(WebView webView, String title) {

        // Only a WebViewActivity has titleView; for other contexts the call does nothing, and any
        // exception is swallowed with no callback.
        try {

            if (webView.getContext() instanceof WebViewActivity) {
                ((WebViewActivity) webView.getContext()).titleView.setText(title);
            }

        } catch (Exception err) {

        }

    }

    /**
     * 复制文本
     */
    public static void copyText(WebView webView, String content) {

        try {

            // Any failure here, including a missing clipboard service, is reported as error code 0
            // with message 0; success sends 1.
            ClipboardManager clipboardManager = (ClipboardManager) webView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(content);


            // The success callback is sent only after setText returns without throwing.
            onJsCallback(webView, 1, "1");

        } catch (Exception err) {
            onJsCallback(webView, 0, "0");
        }

    }

    /**
     * 打开微信APP
     */
    public static void openWeixin(WebView webView) {
        UMShareAPI umShareAPI = UMShareAPI.get(webView.getContext());

        Activity act = (Activity) webView.getContext();

        // Checks through UMShareAPI whether the WEIXIN client is installed and returns an error
        // instead of starting an activity that cannot resolve.
        boolean wechatInstalled = umShareAPI.isInstall(act, SHARE_MEDIA.WEIXIN);
        if (!wechatInstalled) {
            onJsCallback(webView, 0, "未安装微信客户端");
            return;
        }

        Intent intent = new Intent();
        // The explicit component targets the client's launcher activity; FLAG_ACTIVITY_NEW_TASK
        // starts it in its own task.
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_VIEW);
        intent.setComponent(cmp);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        webView.getContext().startActivity(intent);

        // Success is reported as soon as startActivity returns, not when the other app is actually
        // shown.
        onJsCallback(webView, 1, "跳转成功");
    }

    /**
     * 开始本地化的意见反馈
     *
     * @param webView
     */
    public static void startLocalFeedBack(WebView webView) {

        // A null WebView is ignored; otherwise the same WebView navigates to the feedback page.
        if (webView == null) return;

        webView.loadUrl(getFeedBackUrl());

    }

    /**
     * Builds the feedback URL from the configured prefix and appends app, device and user query
     * parameters. Each pair is joined with ? if the text so far has no question mark and with &
     * otherwise; for example, prefix p gives p?appid=…&pushToken=…. Values are appended as they
     * are, and the parameter order follows HashMap iteration.
     */
    public static String getFeedBackUrl() {

        UrlInfo ui = ConfigManager.getUrlInfo();

        // Without URL info from ConfigManager a built-in address is used; it already contains a
        // query string, so every appended pair is joined with &.
        String url = ui == null ? "https://act.reader.example/feedback/dialog?hostsdk=fullscreen" : ui.getFeedbackPre();

        Map<String, String> map = new HashMap<>();
        UserInfo2 user = AppPreferences.getUserInfo();
        String userId = user == null ? "" : user.getUserID();
        String appVer = SettingService.getVersionName();
        String deviceCode = SettingService.getDeviceID();
        String deviceModel = Build.MODEL;
        String tk = SupperApplication.getPushAgent().getRegistrationId();
        map.put("appid", "android_reader_" + SettingService.getAppType());
        map.put("pushToken", tk);
        map.put("appver", appVer);
        map.put("osver", Build.VERSION.RELEASE);
        map.put("deviceType", deviceModel);
        // userId is added only for a stored user with a non-empty id; the other fields are always
        // present.
        if (StringUtil.isNotEmpty(userId)) {
            map.put("userId", userId);
        }
        map.put("deviceId", deviceCode);

        StringBuilder sb = new StringBuilder(url);

        Set<String> keys = map.keySet();
        for (String str : keys) {
            // The whole builder is scanned on each iteration, so once the first ? is in place all
            // later pairs use &.
            if (sb.toString().contains("?")) {
                sb.append("&");
            } else {
                sb.append("?");
            }
            sb.append(str);
            sb.append("=");
            sb.append(map.get(str));
        }

        return sb.toString();

    }

    /**
     * 打开书籍详情
     */
    public static void openBookListDetail(WebView webView, String seriesId) {
        // Opens SpecialBookDetailsActivity for the series, following the same intent stamping as
        // the other navigation methods.
        if (StringUtil.isEmpty(seriesId)) {
            onJsCallback(webView, 0, "seriesId is null");
            return;
        }

        Context context= webView.getContext();

        Intent intent=SpecialBookDetailsActivity.createIntent(webView.getContext(),seriesId);

        SupperActivity.attachPageFrom(getSF(), intent);

        putStatisticsByActivity(HotBook4ReadHolder.findActivity(webView), intent, webView.getTag(R.id.tag_id_by_fg_cls_name));

        context.startActivity(intent);
    }

    /**
     * 打开书籍列表
     * tagId - 标签id, tagName - 标签名
     */
    public static void openBookListByHotType(WebView mWebView, String tagId, String tagName) {
        // An empty tagId is reported as an error; tagName may be empty and is passed to
        // hotTypeIntent unchanged.
        if (StringUtil.isEmpty(tagId)) {
            onJsCallback(mWebView, 0, "H5 Exception: tagId is name");
            return;
        }

        Context ctx = mWebView.getContext();
        Intent intent=BookListActivity.hotTypeIntent(ctx,tagId,tagName);

        SupperActivity.attachPageFrom(getSF(), intent);
        putStatisticsByActivity(HotBook4ReadHolder.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));
        ctx.startActivity(intent);

    }

    /**
     * 跳转分享界面
     */
    public static void shareImg(WebView mWebView, String img, String panelTitle) {
        // Reuses the explicit share overload with a single space for title, url and description,
        // so only the image and panel title carry content.
        share(mWebView, " ", " ", " ", img, panelTitle);
    }

    /**
     * 设置状态栏颜色
     *
     * @param mWebView
     * @param color
     */
    public static void setStatusBarColor(WebView mWebView, String color) {


        // An empty colour string is ignored silently, and so is a non-WebViewActivity context.
        if (StringUtil.isEmpty(color)) {
            return;
        }

        if (mWebView.getContext() instanceof WebViewActivity) {
            try {
                // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; an unparsable
                // string throws and is caught below, leaving both colours unchanged.
                int colorInt = Color.parseColor(color);
                WebViewActivity webViewActivity = (WebViewActivity) mWebView.getContext();
                webViewActivity.setDividerColor(colorInt);
                // The divider colour is set on every version, while Window.setStatusBarColor
                // exists only from API 21 and is therefore called only past this check.
                if (ActivityHelper.isAtLeastLollipop()) {
                    webViewActivity.getWindow().setStatusBarColor(colorInt);
                }

            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }


    /**
     * 处理H5传来的跳转信息
     */
    public static void handLandFromH5(WebView mWebView, String landInfo) {

        if (StringUtil.isEmpty(landInfo)) {
            onJsCallback(mWebView, 0, "H5 Exception: landInfo is empty");
            return;
        }

        // Parses the JSON into a JumpTarget and hands it to LandRouter.dispatchLand with the
        // WebView's context; a null result returns without any callback.
        JumpTarget jumpTarget = JsonUtil.getGson().fromJson(landInfo, new TypeToken<JumpTarget>() {
        }.getType());
        if (jumpTarget == null) {
            return;
        }

        LandRouter.dispatchLand(mWebView.getContext(),jumpTarget);

    }


    /**
     * 处理事件是否传递给父布局
     *
     * @param webView
     * @param isH5Scroll
     */
    public static void isH5Scroll(WebView webView, boolean isH5Scroll) {
        // Passing true keeps parent views from intercepting the page's touch events so the page
        // can scroll itself; false lets parents intercept again.
        webView.requestDisallowInterceptTouchEvent(isH5Scroll);
    }

    /**
     * 系统浏览器打开
     *
     * @param webView
     * @param url
     */
    public static void loadUrlBySystemBrower(WebView webView, String url) {
        Intent intent;
        try {
            // URI_INTENT_SCHEME lets intent: URIs as well as ordinary URLs be parsed into an
            // Intent.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector and adding the BROWSABLE category means the
            // parsed URI cannot name an explicit target; the system resolves it from action, data
            // and category. Parse or start failures are only logged.
            intent.setComponent(null);
            intent.setSelector(null);

            webView.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户微信公众号openid
     *
     * @param webView
     */
    public static void loadUserOpenIdFromWX(final WebView webView) {
        // Removes any stored WEIXIN authorisation first and requests platform info only once the
        // removal completes, so the user goes through authorisation again. Errors or cancellation
        // during removal send nothing to the page.
        final UMShareAPI share = UMShareAPI.get(webView.getContext());

        if (!(webView.getContext() instanceof Activity)) {
            return;
        }

        final Activity act = (Activity) webView.getContext();

        share.deleteOauth(act, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                // The listener receives the WebView so it can report the openid or the failure to
                // the page.
                share.getPlatformInfo(act, SHARE_MEDIA.WEIXIN, new WeixinOpenIdListener(webView));
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });

    }

    //微信openId监听器
    private static class WeixinOpenIdListener implements UMAuthListener {

        private WebView mWebView;

        public WeixinOpenIdListener(WebView webView) {
            this.mWebView = webView;
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        /**
         * A null or empty result map returns silently. For WEIXIN or WEIXIN_CIRCLE the openid
         * entry is sent on success or reported as an error when empty; results for any other
         * platform produce no callback.
         */
        @Override
        public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> map) {
            if (map == null || map.size() == 0) {
                return;
            }

            if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                String openId = map.get("openid");
                if (StringUtil.isEmpty(openId)) {
                    onJsCallback(mWebView, 0, "openId is null");
                    return;
                }

                onJsCallback(mWebView, 1, openId);
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            // Errors use code 0 and cancellation uses code -1, so the page receives errorCallback
            // or cancelCallback respectively.
            onJsCallback(mWebView, 0, "load openId error");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            onJsCallback(mWebView, -1, "load openId cancel");
        }
    }


    /**
     * 支付宝授权,返回Json格式的支付宝回传序列
     *
     * @param mWebview
     */
    public static void loadAuthByAlipay(final WebView mWebview) {
        // Needs a live Activity for the authorisation task; without one nothing is started and no
        // callback is sent.
        Activity act = HotBook4ReadHolder.findActivity(mWebview);

        if (act == null) {
            return;
        }

        boolean isInstalled = checkAliPayInstalled(act);

        if (!isInstalled) {
            onJsCallback(mWebview, 0, "未安装支付宝客户端");
            return;
        }

        // The activity is passed twice to AlipayAuthTask; on success the returned map is sent to
        // the page as JSON.
        new AlipayAuthTask(act, act) {
            @Override
            protected void onSuccess(Map<String, String> stringStringMap) throws Exception {
                super.onSuccess(stringStringMap);

                if (stringStringMap == null) {
                    onJsCallback(mWebview, 0, "result is null");
                    return;
                }

                // Starts empty so that a serialisation failure falls into the empty check and
                // becomes an error callback.
                String jsonText = "";

                try {
                    jsonText = JsonUtil.getGson().toJson(stringStringMap);
                } catch (Exception err) {
                    err.printStackTrace();
                }

                if (StringUtil.isEmpty(jsonText)) {
                    onJsCallback(mWebview, 0, "数据异常");
                    return;
                }

                onJsCallback(mWebview, 1, jsonText);
            }
        }.execute();
    }

    /**
     * 检测支付宝客户端是否安装
     *
     * @param context 当前Activity
     * @return true 安装 false 未安装
     */
    public static boolean checkAliPayInstalled(Context context) {
        // Builds a VIEW intent for the alipays scheme and checks whether any activity resolves it.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no installed activity handles the intent, which makes
        // the method return false.
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }


    // 当前H5页面设置的统计参数
    private static PageAction curStatisticInfo;


    /**
     * 设置H5统计数据
     *
     * @param webView
     * @param jsonStr
     */
    public static void setWebStatistics(WebView webView, String jsonStr) {
        // Takes a JSON array of PageAction items, turns each into a StatRecord and stores it with
        // StatUploader.addToDB. One bad item is skipped or reported by its index without stopping
        // the others. No success callback is sent after the loop.
        final boolean isDebug = AppConfig2.isDebugModel();
        if (StringUtil.isEmpty(jsonStr)) {
            onJsCallback(webView, 0, "json str is null");
            return;
        }

        Logger.e("_setWebStatistics", "(1)jsonStr=" + jsonStr);

        List<PageAction> result = null;

        // A parse exception leaves result null, which the next check reports as an error.
        try {
            result = JsonUtil.getGson().fromJson(jsonStr, new TypeToken<List<PageAction>>() {
            }.getType());
        } catch (Exception err) {
            err.printStackTrace();
        }

        if (result == null) {
            onJsCallback(webView, 0, "数据解析异常");
            Logger.e("_setWebStatistics", "(2)result == null");
            return;
        }
        Logger.e("_setWebStatistics", "(3)result.size()=" + result.size());

        // findActivity is wrapped in try/catch so an exception there ends the method the same way
        // as a null activity.
        Activity activity = null;

        try {

            activity = HotBook4ReadHolder.findActivity(webView);

        } catch (Exception err) {
            Logger.e("_setWebStatistics", "(3-1)err", err);
        }


        if (activity == null) {
            Logger.e("_setWebStatistics", "(4)activity == null");
            return;
        }

        //默认的父页面是当前的activity页面
        Object tag = webView.getTag(R.id.tag_id_by_fg_cls_name);
        // The default parent page is the WebView's String tag if present, otherwise the page key
        // from the activity's intent.
        String defParentPage = tag instanceof String ? (String) tag : SupperActivity.getPageKeyOf(activity.getIntent());

        for (int i = 0; i < result.size(); i++) {
            try {
                PageAction pageAction = result.get(i);
                // A parent page of / is the placeholder for the default parent computed above.
                if (pageAction.getParentPage().equals("/")) {
                    pageAction.setParentPage(defParentPage);
                }

                StatRecord tmpRecord = pageAction.toStatRecord();
                // A null record is reported with a one-based index; for example the third item
                // gives a message naming item 3, and the loop continues.
                if (tmpRecord == null) {
                    onJsCallback(webView, 0, "请检查第" + (i + 1) + "条传递的参数");
                    Logger.e("_setWebStatistics", "(5)tmpRecord == null,index=" + (i + 1));
                    continue;
                }
                // Only view actions whose target equals the literal page marker get the behaviour
                // path built from the activity's intent plus the item's pageFrom entries.
                if (pageAction.getActionType().equalsIgnoreCase(ActionType.view.name()) && pageAction.getTarget().equals("页面")) {
                    Map<String, Object> paths = SupperActivity.buildBehaviorPath(activity.getIntent());
                    SupperActivity.appendBehaviorPaths(paths, pageAction.getPageFrom());
                    tmpRecord.addPageHistoryMap(paths);
                }
                if (isDebug) {
                    Logger.e("_setWebStatistics", "(6)sr=" + JsonUtil.getGson().toJson(tmpRecord));
                }
                // Records are written to the local database through StatUploader, one per valid
                // item.
                StatUploader.addToDB(tmpRecord);
            } catch (Exception err) {
                Logger.e("_setWebStatistics", "(7)err", err);
                continue;
            }
        }

    }


    /**
     * 设置页面统计参数
     *
     * @param webView
     * @param statisticsInfo
     */
    public static void setWebStatisticsParams(WebView webView, String statisticsInfo) {

        Logger.e("_setWebStatisticsParams", "(1)----------" + statisticsInfo);

        // Cleared first, so an empty string, a parse failure or incomplete data all leave no
        // stored page parameters.
        curStatisticInfo = null;

        if (StringUtil.isEmpty(statisticsInfo)) {
            Logger.e("_setWebStatisticsParams", "(2)-----statisticsJsonStr is null");
            return;
        }

        PageAction tmpInfo = null;

        try {
            tmpInfo = JsonUtil.getGson().fromJson(statisticsInfo, new TypeToken<PageAction>() {
            }.getType());

            if (tmpInfo == null) {
                Logger.e("_setWebStatisticsParams", "(4)-----tmpInfo is null");
                return;
            }

            // Stored only when both a page name and a non-empty pageFrom list are present; the
            // next putStatisticsByActivity call consumes it.
            if (!StringUtil.isEmpty(tmpInfo.getPageName()) && tmpInfo.getPageFrom() != null && tmpInfo.getPageFrom().size() != 0) {
                curStatisticInfo = tmpInfo;
                return;
            }

            //页面名或来源缺失时不处理
            Logger.e("_setWebStatisticsParams", "(5)-----参数异常,pageName = " + tmpInfo.getPageName() + "\tpageFrom = " + tmpInfo.getPageFrom());
        } catch (Exception err) {
            err.printStackTrace();
            Logger.e("_setWebStatisticsParams", "(3)-----try exception---" + err.getMessage());
        } finally {
            // The finally block sends the success code with complete for every path inside the
            // try, including the null-result return, rejected data and exceptions; only the
            // empty-input return before the try sends nothing.
            onJsCallback(webView, 1, "complete");
        }
    }

    /**
     * Writes the source page name, page history and optional URL params into the intent for the
     * next activity, then clears curStatisticInfo so the stored parameters apply to one navigation
     * only. A null activity returns before anything is written or cleared.
     */
    private static void putStatisticsByActivity(Activity curActivity, Intent newActIntent, Object webViewTag) {

        if (curActivity == null) {
            return;
        }

        ArrayList<String> pageHistory = null;

        // A String tag on the WebView is passed to buildPageHistory; otherwise the history comes
        // from the current activity's intent unchanged.
        if (webViewTag != null && webViewTag instanceof String) {
            pageHistory = SupperActivity.buildPageHistory(curActivity.getIntent(), (String) webViewTag);
        } else {
            pageHistory = SupperActivity.getPageHistory(curActivity.getIntent());
        }

        String pn = PageMapper.getPage(curActivity.getClass().getName());

        Map<String, Object> params = null;
        String dataJson = null;

        // Stored page parameters extend the history with their pageFrom entries and replace the
        // page name taken from PageMapper.
        if (curStatisticInfo != null) {

            pageHistory.addAll(curStatisticInfo.getPageFrom());
            pn = curStatisticInfo.getPageName();
            params = curStatisticInfo.getPageParams();

            if (params != null) {
                try {
                    // Params are serialised only when the map has entries, so an empty map adds no
                    // URL params to the intent.
                    if (params.size() > 0) {
                        dataJson = JsonUtil.getGson().toJson(params);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }

            }
        }

        // The page name is written even when no stored parameters exist, using the PageMapper name
        // of the current activity.
        SupperActivity.attachFromAddress(newActIntent, pn);
        SupperActivity.putPageHistory(newActIntent, pageHistory);

        if (StringUtil.isNotEmpty(dataJson)) {
            SupperActivity.putFromUrlParams(newActIntent, dataJson);
        }

        // Clearing here means a second navigation without a new setWebStatisticsParams call uses
        // only the activity-based defaults.
        clearStatisticInfo();
    }


    /**
     * 设置分享参数
     *
     * @param webView
     * @param jsonParams
     */
    public static void setShareParam(WebView webView, String jsonParams) {

        // Reads sourceType and sourceTitle from a JSON object of strings and stores a TimedCode
        // built from them with setSF; the remaining keys plus a title entry become the code's
        // extra map. Empty or unparsable input and a missing sourceType return silently.
        if (StringUtil.isEmpty(jsonParams)) {
            return;
        }

        Map<String, String> map = null;

        try {
            map = JsonUtil.getGson().fromJson(jsonParams, new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (Exception err) {
            err.printStackTrace();
        }

        if (map == null || map.size() == 0) {
            return;
        }

        //兼容字段 sourceType (string)：来源类型   sourceTitle (string)：来源标题
        String stCode = map.get("sourceType");

        if (StringUtil.isEmpty(stCode)) {
            return;
        }

        // First created without extras only to read its code for the check below.
        TimedCode tc = TimedCode.create(stCode);

        String code = tc.getCode();

        // Codes of two characters or fewer must be one of the listed values; longer codes skip the
        // check. For example 62 passes, 05 returns early and 1234 passes.
        if (code.length() <= 2) {

            String[] arr = new String[]{"62", "63", "64", "67", "68", "69"};

            Map<String, String> cMap = new HashMap<>();
            for (String str : arr) {
                cMap.put(str, str);
            }

            if (!cMap.containsKey(code)) {
                return;
            }

        }

        // The title is moved from sourceTitle to title, and both source keys are removed so they
        // are not repeated in the extras.
        String title = map.get("sourceTitle");

        map.remove("sourceType");
        map.remove("sourceTitle");

        map.put("title", title);

        // The final TimedCode carries the stripped map; setSF then replaces the current source
        // info.
        tc = TimedCode.create(stCode, map);

        setSF(tc);

    }


    /**
     * 上传H5页面统计数据
     */
    public static void uploadPageEndStatistics(WebView webView, String jsonStr) {

        // Expects a JSON object with string values for duration and pageName and uploads the
        // duration through PageTracker; only empty or unparsable input is reported to the page.
        if (StringUtil.isEmpty(jsonStr)) {
            onJsCallback(webView, 0, "statisticsInfo is null");
            return;
        }

        Map<String, String> map = null;

        try {
            map = JsonUtil.getGson().fromJson(jsonStr, new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (Exception err) {
            err.printStackTrace();
            onJsCallback(webView, 0, "data exception");
        }

        if (map == null || map.size() == 0) {
            onJsCallback(webView, 0, "data exception2");
            return;
        }

        String durationStr = map.get("duration");
        String pageName = map.get("pageName");

        try {

            // Long.valueOf throws for a missing or non-numeric duration; for example 1500 becomes
            // 1500L, while an absent key ends in the catch below without an upload or callback.
            long duration = Long.valueOf(durationStr);

            // The duration is added as a parameter to the record from PageTracker.get_act_sr for
            // the page, and that record is uploaded under the same page name.
            PageTracker.upload(pageName, PageTracker.get_act_sr(pageName, null).addParamForAction("duration", duration));

        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * H5调用本地相册
     *
     * @param webView
     */
    public static void startPictureSelect(WebView webView) {
        // Only a WebViewActivity can open the picker; the selected result is handled there, not
        // sent through onJsCallback.
        if (webView.getContext() instanceof WebViewActivity) {
            WebViewActivity webViewActivity = (WebViewActivity) webView.getContext();
            webViewActivity.openImagePicker();
        }
    }

    /**
     * 重新登录
     */
    public static void reLogin(WebView webView) {
        try {
            // The event scope is the class name of the WebView's context, passed to
            // MainActivity.sendLocationEvent through the default message sender.
            EventScope scope = new EventScope(webView.getContext().getClass().getName());
            MainActivity.sendLocationEvent(SupperApplication.getDefaultMessageSender(), scope);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    /***
     * 获取公共参数
     * @param webView
     * @param jwtDataJson
     */
    public static void getCommonParam(WebView webView, String jwtDataJson) {
        // Builds device claims plus the user id, encodes them with ApiClient.buildJwtClaims and
        // returns the encoded map as JSON. The finally block sends it on success or an error when
        // nothing was produced.
        String str = "";
        try {
            Map<String, Object> deviceClaims = ApiClient.buildDeviceParams();
            UserInfo2 user = AppPreferences.getUserInfo();
            if (user != null) {
                deviceClaims.put("userId", user.getUserID());
            }
            //设备信息
            Map<String, String> jwtEncodeMap = ApiClient.buildJwtClaims(deviceClaims);
            // Optional page data is encoded separately; only its commonParam entry is copied into
            // the reply under the key jwtData, and any failure here leaves the reply without that
            // key.
            if (StringUtil.isNotEmpty(jwtDataJson)) {
                try {
                    Map<String, Object> dataMap = JsonUtil.getGson().fromJson(jwtDataJson, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    if (dataMap != null && dataMap.size() > 0) {
                        Map<String, String> claims = ApiClient.buildJwtClaims(dataMap);
                        // Gson parses JSON numbers in a Map<String, Object> as Double, so numeric
                        // page values reach buildJwtClaims in that form.
                        String jwtStrTmp = claims.get("commonParam");
                        if (StringUtil.isNotEmpty(jwtStrTmp)) {
                            jwtEncodeMap.put("jwtData", jwtStrTmp);
                        }
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
            String json = JsonUtil.getGson().toJson(jwtEncodeMap);
            str = (json);
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            // str is still empty if building the device claims or serialising threw, which turns
            // the finally block into an error callback.
            if (StringUtil.isEmpty(str)) {
                onJsCallback(webView, 0, ("str is null"));
            } else {
                onJsCallback(webView, 1, (str));
            }
        }

    }

    /**
     * 打开指定页面(暂未实现)
     *
     * @param tabId
     */
    public static void openPage(WebView webView, String tabId) {

    }


    /**
     * 设置来源信息
     *
     * @param si
     */
    public static void setSF(TimedCode si) {

        // A null code is ignored, so once set the source info stays until replaced by a non-null
        // value.
        if (si == null) {
            return;
        }

        // Writes under lock_sf, so readers in getSF see either the old or the new value.
        synchronized (lock_sf) {
            sourceInfo = si;
        }

    }

    /**
     * Returns null until setSF has stored a code.
     */
    public static TimedCode getSF() {
        synchronized (lock_sf) {
            return sourceInfo;
        }
    }


    /**
     * Called after each stamped navigation so stored page parameters are used once.
     */
    private static void clearStatisticInfo() {
        curStatisticInfo = null;
    }


    /**
     * 退出当前登录
     */
    public static void logoutUser(WebView webView) {
        changeToTmpAccount(webView.getContext());
    }


    /**
     * Logs the user out. On success it shows a toast, tries to create a temporary user and sends
     * MainActivity's update event; on failure it shows a toast with code 001.
     */
    private static void changeToTmpAccount(Context context) {
        new UserLogoutTask(context) {
            @Override
            protected void onSuccess(Boolean aBoolean) throws Exception {
                super.onSuccess(aBoolean);

                ToastUtil.show(getContext(), "注销成功!");
                // createTempUser returns at once if user info is still stored, so a new temporary
                // account is created only when logout has left no user behind.
                createTempUser(getContext());

                MainActivity.sendUpdateEvent();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                ToastUtil.show(SupperApplication.getInstance(), "切换失败[001]");
            }
        }.execute();
    }


    /**
     * Starts a login with empty credentials and a WebViewActivity tag to create a temporary
     * account. Returns early when user info exists or when a creation is already running.
     */
    private static void createTempUser(Context context) {

        if (AppPreferences.getUserInfo() != null) {
            return;
        }

        // The flag is set before the task starts and cleared in onFinally, so a second call during
        // that time does nothing.
        if (isCreatingUser) {
            return;
        }

        isCreatingUser = true;

        // The task is given empty strings for its two credential arguments.
        new UserLoginTask(context, "", "", "WebViewActivity") {
            @Override
            protected void onFinally() throws RuntimeException {
                // The override does not call super.onFinally; it only resets the guard flag.
                isCreatingUser = false;
            }

            @Override
            protected void onSuccess(UserInfo2 userInfo2) throws Exception {
                super.onSuccess(userInfo2);
            }

            // Failures show a toast with code 002 and do not call super.onException.
            @Override
            protected void onException(Exception e) throws RuntimeException {
                ToastUtil.show(SupperApplication.getInstance(), "切换失败[002]");
            }
        }.execute();
    }


}
