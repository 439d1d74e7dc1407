/*
 * Turns a JumpTarget into a screen, dialog, download or mini-program launch, chosen by its integer
 * land type. dispatchLand first logs an analytics click event, then branches to a private opener.
 * Each opener usually validates params with checkParams, builds an Intent, attaches the page-from
 * code and temp intent data, and starts it through startIntent. openLand keeps a static
 * LandCallback during dispatch. Only type 30 loads a book asynchronously and reports start, error
 * and end through that callback. The notify methods clear the callback once loading finishes.
 */
package com.pelverix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.core.sdk.core.EventScope;
import com.google.gson.reflect.TypeToken;
import com.pelverix.activity.BarHasSharedWebActivity;
import com.pelverix.activity.BookClubSpecialActivity;
import com.pelverix.activity.BookCommentBoutiqueActivity;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.ClassifyDetailsActivity;
import com.pelverix.activity.CommunityHomePageActivity;
import com.pelverix.activity.DiscussDetailActivity;
import com.pelverix.activity.HotActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.MyVouchersActivity;
import com.pelverix.activity.R1Activity;
import com.pelverix.activity.RecommendBookListActivity;
import com.pelverix.activity.SignDetailActivity;
import com.pelverix.activity.SpecialBookDetailsActivity;
import com.pelverix.activity.SpecialBookListActivity;
import com.pelverix.activity.TodayReadingActivity;
import com.pelverix.activity.UserExchangeCenterActivity;
import com.pelverix.activity.VIPZoneActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.common.H5JsBridge;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.BookTagListItem;
import com.pelverix.model.Book;
import com.pelverix.model.Category;
import com.pelverix.model.CategoryTab;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.RankInfo;
import com.pelverix.model.SeriesInfo;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.BookLoadTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.umeng.analytics.MobclickAgent;

import app.stats.TimedCode;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * App 落地页
 */
public class LandOpener implements Serializable {

    /**
     * 生成version uid
     */
    private static final long serialVersionUID = 1L;


    /**
     * Shared by every call, so only one pending callback exists at a time; a second openLand
     * replaces the first caller's callback before it has been notified.
     */
    private static LandCallback callback;

    /**
     * Stores the callback so the notify methods can reach it during dispatch. For any type other
     * than 30, nothing asynchronous will notify it later, so it is cleared at once. Type 30 leaves
     * clearing to notifyLoadEnd or notifyLoadError.
     */
    public static int openLand(Context context, JumpTarget jt, LandCallback landCallback) {
        callback = landCallback;
        int result = dispatchLand(context, jt);
        if (jt == null || jt.getLandType() != 30) callback = null;
        return result;
    }


    /**
     * 打开落地页
     *
     * @param context
     * @param jt
     * @return
     */
    public static int dispatchLand(Context context, JumpTarget jt) {
        // Return codes: -1 when nothing can be done (null target, type -1, or no network for type
        // 28); 0 for type 18; 2 for types 0 and 11; 3 for unknown types; 1 otherwise. A 1 does not
        // mean a screen opened, since openers return silently on bad params.
        if (jt == null) return -1;
        int landType = jt.getLandType();
        if (landType == -1) return -1;

        HashMap<String, String> params = new HashMap<>();
        String clickParam = "";
        // Only type 6 labels the click with a param, taking param1 and falling back to param2.
        // Every other type, or a type 6 with both params empty, uses the type number itself, e.g.
        // type 7 logs title "7".
        if (landType == 6) {
            if (StringUtil.isEmpty(jt.getParam1())) {
                clickParam = jt.getParam2();
            } else {
                clickParam = jt.getParam1();
            }
        }
        params.put("title", StringUtil.isEmpty(clickParam) ? (String.valueOf(landType)) : clickParam);

        // Sent before any branching, so unknown types and opens that later fail validation are
        // still counted.
        MobclickAgent.onEventValue(SupperApplication.getInstance(), "ADVERT_CLICK_COUNT_CALC", params, 1);
        // All six list types share openBookList, which switches on the type again to build the
        // matching list intent.
        if (landType == 5 || landType == 9 || landType == 12 ||
                landType == 13 || landType == 14 || landType == 15) {
            openBookList(context, jt);
            return 1;
        }
        // Returns 2 whether or not openPushUrl found an APK to download.
        if (landType == 0) {
            openPushUrl(context, jt);
            return 2;
        }
        if (landType == 1) {
            openWebUrl(context, jt);
            return 1;
        }
        if (landType == 2) {
            openR1Page(context, jt);
            return 1;
        }

        if (landType == 3) {
            openBookClub(context, jt);
            return 1;
        }
        if (landType == 4) {
            openSignDetail(context, jt);
            return 1;
        }
        if (landType == 6) {
            openRecommendList(context, jt);
            return 1;
        }
        if (landType == 7) {
            openBookDetails(context, jt);
            return 1;
        }
        if (landType == 8) {
            openSpecialBook(context, jt, false);
            return 1;
        }
        if (landType == 10) {
            openHotList(context, jt);
            return 1;
        }
        if (landType == 11) {
            showDialog(context, jt);
            return 2;
        }
        if (landType == 16) {
            openClassify(context, jt);
            return 1;
        }
        if (landType == 17) {
            openVipZone(context, jt);
            return 1;
        }
        if (landType == 19) {
            openMyVouchers(context, jt);
            return 1;
        }
        if (landType == 21) {
            openMainUpdate(context, jt);
            return 1;
        }
        if (landType == 22) {
            openDiscuss(context, jt);
            return 1;
        }
        if (landType == 100) {
            openBookJson(context, jt);
            return 1;
        }
        if (landType == 23) {
            openFeedback(context, jt);
            return 1;
        }

        if (landType == 27) {
            openExchangeCenter(context, jt);
            return 1;
        }
        if (landType == 20) {
            openSpecialBook(context, jt, true);
            return 1;
        }
        if (landType == 24) {
            Intent intent = SpecialBookListActivity.createIntent(context);
            SupperActivity.attachPageFrom(jt.getSf(), intent);
            SupperActivity.attachTempIntentData(jt, intent);
            startIntent(context, intent);
            return 1;
        }
        if (landType == 25) {
            Intent intent = BookCommentBoutiqueActivity.createIntent(context);
            SupperActivity.attachPageFrom(jt.getSf(), intent);
            SupperActivity.attachTempIntentData(jt, intent);
            startIntent(context, intent);
            return 1;
        }
        // Type 26 is accepted with code 1 but opens nothing; type 18 likewise opens nothing and
        // returns 0.
        if (landType == 26) {
            return 1;
        }
        if (landType == 18) {
            return 0;
        }
        if (landType == 28) {
            // Type 28 is the only branch that checks connectivity before opening; without a
            // network it toasts and reports -1.
            if (!NetworkUtil.isAvailable(context)) {
                ToastUtil.show(context, "网络无连接，请检查网络!");
                return -1;
            }
            Intent intent = TodayReadingActivity.getStartIntent(context);
            SupperActivity.attachPageFrom(jt.getSf(), intent);
            SupperActivity.attachTempIntentData(jt, intent);
            startIntent(context, intent);
            return 1;
        }

        if (landType == 29) {
            Intent intent = HotActivity.createIntent(context, 3, "-");
            SupperActivity.attachPageFrom(jt.getSf(), intent);
            SupperActivity.attachTempIntentData(jt, intent);
            startIntent(context, intent);
            return 1;
        }

        if (landType == 30) {
            openBookInfo(context, jt);
            return 1;
        }

        if (landType == 31) {
            openCommunity(context, jt);
            return 1;
        }

        if (landType == 32) {
            // The three params are handed to the mini-program launcher unchecked and in order.
            ActivityHelper.launchWechatMiniProgram(context, jt.getParam1(), jt.getParam2(), jt.getParam3());
            return 1;
        }
        if (landType == 33) {
            openReading(context, jt);
            return 1;
        }
        // Any type not matched above reaches this toast, which shows the raw number.
        ToastUtil.show(context, "unknown Type for " + landType);
        return 3;
    }

    /**
     * Reports only when the target's from value is 1. The event key doubles as the single
     * parameter key, e.g. ("Push_OpenBook", "123") sends event Push_OpenBook with {Push_OpenBook:
     * "123"}.
     */
    private static void reportPushStat(Context context, JumpTarget jt, String eventKey, String value) {
        if (jt.getFrom() == 1) {
            HashMap<String, String> params = new HashMap<>();
            params.put(eventKey, value);
            ActivityHelper.reportEventWithParams(context, eventKey, params);
        }
    }

    /**
     * 打开推送url 或直接下载更新
     *
     * @param context
     * @param jt
     * @return true:打开更新;false:其他
     */
    private static boolean openPushUrl(Context context, JumpTarget jt) {
        if (checkParams(jt)) return false;
        String p1 = jt.getParam1();
        if (StringUtil.isEmpty(p1)) return false;

        URL url = null;
        try {
            // A malformed URL is only printed and leaves url null, which the next check turns into
            // false.
            url = new URL(p1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url == null) {
            return false;
        }


        reportPushStat(context, jt, "Push_OpenURL", p1);

        if (StringUtil.toLowerCase(url.getPath()).contains(".apk")) {//直接从url进行更新
            MainActivity.downloadApk(p1, Md5Util.toMd5(p1) + ".apk");
            return true;
        }

        return false;
    }

    private static void openWebUrl(Context context, JumpTarget jt) {
        if (checkParams(jt)) return;
        String url = jt.getParam1();
        // An APK link is downloaded instead of being shown in the web view; any other link falls
        // through to open the page.
        if (openPushUrl(context, jt)) return;
        String title = jt.getParam2();

        // openPushUrl already reported every parseable URL. This call therefore reports only empty
        // or malformed ones, so each open yields exactly one Push_OpenURL event.
        if (!isValidUrl(url)) reportPushStat(context, jt, "Push_OpenURL", url);
        // The web page receives its page-from code through the bridge rather than attachPageFrom
        // on the intent.
        H5JsBridge.setSF(jt.getSf());
        Intent intent = BarHasSharedWebActivity.createIntent(context, title, url, false);
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);
    }


    private static boolean isValidUrl(String s) {
        if (StringUtil.isEmpty(s)) return false;
        try {
            new URL(s);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static void openR1Page(Context context, JumpTarget jt) {
        if (jt == null) return;
        Intent it = null;
        // The pay-intent path needs an Activity instance, so a non-Activity context on a legacy
        // platform uses R1Activity instead. Both paths tag the source as "land_" plus the type,
        // e.g. "land_2".
        if (ActivityHelper.isLegacyPlatform() && context instanceof Activity) {
            it = ActivityHelper.createHwPayIntent((Activity) context);
            it.putExtra("from_url", "land_" + jt.getLandType());
        } else {
            it = R1Activity.createIntent(context, "land_" + jt.getLandType());
        }
        if (it == null) return;
        TimedCode timedCode = jt.getSf();
        if (timedCode != null) {
            SupperActivity.attachPageFrom(timedCode, it);
        }
        SupperActivity.attachTempIntentData(jt, it);
        startIntent(context, it);
    }

    private static void openBookClub(Context context, JumpTarget jt) {
        // Opens the book-club seek page with a fixed title and reads no params, so no checkParams
        // call is made here.
        Intent it = BookClubSpecialActivity.createSeekIntent(context, "书荒互助区");
        TimedCode timedCode = jt.getSf();
        if (timedCode != null) {
            SupperActivity.attachPageFrom(timedCode, it);
        }
        SupperActivity.attachTempIntentData(jt, it);
        startIntent(context, it);
    }

    private static void openSignDetail(Context context, JumpTarget jt) {
        Intent intent = SignDetailActivity.createIntent(context);
        if (jt != null) {
            SupperActivity.attachPageFrom(jt.getSf(), intent);
            SupperActivity.attachTempIntentData(jt, intent);
        }
        startIntent(context, intent);
    }

    private static void openRecommendList(Context context, JumpTarget jt) {
        if (checkParams(jt)) return;

        String tag = jt.getParam1();
        // param2 must be a JSON array of ID strings. The IDs are joined with ":::" into one
        // string, e.g. ["11","22","33"] becomes "11:::22:::33". A null or empty list returns
        // without opening anything.
        List<String> bookIDList = JsonUtil.getGson().fromJson(jt.getParam2(), new TypeToken<List<String>>() {
        }.getType());
        if (bookIDList == null || bookIDList.size() == 0) return;

        StringBuilder bookIds = new StringBuilder();

        for (int i = 0; i < bookIDList.size(); i++) {
            bookIds.append(bookIDList.get(i));
            if (i != bookIDList.size() - 1) {
                bookIds.append(":::");
            }
        }

        Intent it = RecommendBookListActivity.createIntentWithIds(context, bookIds.toString(), tag);
        TimedCode timedCode = jt.getSf();
        if (timedCode != null) {
            SupperActivity.attachPageFrom(timedCode, it);
        }
        SupperActivity.attachTempIntentData(jt, it);
        startIntent(context, it);
    }

    private static void openBookDetails(Context context, JumpTarget jt) {
        if (checkParams(jt)) return;

        String bookID = jt.getParam1();
        reportPushStat(context, jt, "Push_OpenBook", bookID);
        // The last argument tags the origin as class name plus both params, e.g.
        // "LandOpener_123_abc".
        Intent intent = BookDetailsActivity.createIntent(context, bookID, "书籍详情", LandOpener.class.getSimpleName() + "_" + jt.getParam1() + "_" + jt.getParam2());
        TimedCode timedCode = jt.getSf();
        if (timedCode != null) {
            SupperActivity.attachPageFrom(timedCode, intent);
        }
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);
    }

    private static void openSpecialBook(Context context, JumpTarget jt, boolean isReward) {
        if (checkParams(jt)) return;
        String seriesID = jt.getParam1();
        String seriesName = jt.getParam2();
        // Only ID and name are known from the target, so the series is built with a null image
        // URL. The same opener serves type 8 (isReward false) and type 20 (isReward true), which
        // changes the stat key and the details mode.
        SeriesInfo seriesInfo = new SeriesInfo();
        seriesInfo.setImageUrl(null);
        seriesInfo.setSeriesID(seriesID);
        seriesInfo.setSeriesName(seriesName);

        reportPushStat(context, jt, isReward ? "Push_OpenReward" : "Push_OpenSeries", seriesID);

        Intent intent = SpecialBookDetailsActivity.createIntent(context, seriesInfo, isReward);
        TimedCode timedCode = jt.getSf();
        if (timedCode != null) {
            SupperActivity.attachPageFrom(timedCode, intent);
        }
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);
    }

    private static void openHotList(Context context, JumpTarget jt) {
        if (checkParams(jt)) return;

        // param1 must be an integer category ID; a non-numeric value returns silently. Zero and
        // negative numbers are skipped by the num > 0 test.
        String categoryID = jt.getParam1();
        int num;
        try {
            num = Integer.parseInt(categoryID);
        } catch (NumberFormatException e) {
            return;
        }

        if (num > 0) {
            SparseArray<CategoryTab> categoryTabSparseArray = new SparseArray<>();
            CategoryTab ioCategoryTab = new CategoryTab(2, "女频");
            CategoryTab boyCategoryTab = new CategoryTab(1, "男频");
            CategoryTab publishCategoryTab = new CategoryTab(22, "出版");
            CategoryTab feeCategoryTab = new CategoryTab(3, "免费");

            categoryTabSparseArray.put(ioCategoryTab.getID(), ioCategoryTab);
            categoryTabSparseArray.put(boyCategoryTab.getID(), boyCategoryTab);
            categoryTabSparseArray.put(publishCategoryTab.getID(), publishCategoryTab);
            categoryTabSparseArray.put(feeCategoryTab.getID(), feeCategoryTab);

            // Only IDs 1, 2, 3 and 22 have tabs, so any other positive ID returns without opening.
            // For example, "22" opens HotActivity with ID 22 and name "出版".
            CategoryTab categoryTab = categoryTabSparseArray.get(num);
            if (categoryTab == null) return;
            Intent intent = HotActivity.createIntent(context, num, categoryTab.getName());
            TimedCode timedCode = jt.getSf();
            if (timedCode != null) {
                SupperActivity.attachPageFrom(timedCode, intent);
            }
            SupperActivity.attachTempIntentData(jt, intent);
            startIntent(context, intent);
        }
    }

    private static void showDialog(Context context, JumpTarget jt) {
        if (checkParams(jt)) return;

        String title = jt.getParam1();
        String content = jt.getParam2();

        // The dialog needs an Activity. With any other context nothing is shown, yet dispatchLand
        // still returns 2.
        if (context instanceof Activity) {
            SupperActivity.showMessageDialog((Activity) context, title, content, "确定", null, null);
        }

    }

    private static void openClassify(Context context, JumpTarget jt) {
        if (checkParams(jt)) return;

        String classifyID = jt.getParam1();
        // Uses param2 as the category name, or "书籍列表" when param2 is empty.
        String name = getTitleOrDefault(jt);


        Category category = new Category();
        category.setId(classifyID);
        category.setName(name);
        Intent intent = ClassifyDetailsActivity.createIntent(context, category);
        TimedCode timedCode = jt.getSf();
        if (timedCode != null) {
            SupperActivity.attachPageFrom(timedCode, intent);
        }
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);

    }


    private static void openVipZone(Context context, JumpTarget jt) {
        Intent intent = VIPZoneActivity.newIntent(context);
        TimedCode timedCode = jt.getSf();
        if (timedCode != null) {
            SupperActivity.attachPageFrom(timedCode, intent);
        }
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);

    }

    private static void openMyVouchers(Context context, JumpTarget jt) {
        Intent intent = MyVouchersActivity.createIntent(context);
        TimedCode timedCode = jt.getSf();
        if (timedCode != null) {
            SupperActivity.attachPageFrom(timedCode, intent);
        }
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);
    }

    private static void openMainUpdate(Context context, JumpTarget jt) {
        if (checkParams(jt)) return;

        reportPushStat(context, jt, "Push_OpenUpdateBook", "章节更新");

        // Sends the shelf sort event before MainActivity is started.
        BookShelfFragment.sendSortEvent();
        Intent intent = MainActivity.createIntent(context);
        TimedCode timedCode = jt.getSf();
        if (timedCode != null) {
            SupperActivity.attachPageFrom(timedCode, intent);
        }
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);
    }


    private static void openDiscuss(Context context, JumpTarget jt) {
        if (checkParams(jt)) return;

        // param1 chooses among three discussion intents and the matching label that is reported.
        // Any other value reports an empty label and returns at the null check below.
        String type = jt.getParam1();//0:整书评论, 1:章节评论, 2:书荒互助区
        String discussID = jt.getParam2();
        Intent intent = null;

        String kf = "章节评论";

        if (type.equals("0")) {
            intent = DiscussDetailActivity.buildSpecialIntent(context, discussID, "书籍评论", EventScope.any.getUri());
            kf = "书籍评论";
        } else if (type.equals("1")) {
            intent = DiscussDetailActivity.buildChapterIntent(context, discussID, "章节评论", EventScope.any.getUri());
        } else if (type.equals("2")) {
            intent = DiscussDetailActivity.buildDetailIntent(context, discussID, EventScope.any.getUri());
            kf = "书荒互助";
        } else {
            kf = "";
        }

        // Reported before the null check, so an unknown discussion type is still counted.
        reportPushStat(context, jt, "Push_OpenReply", kf);
        if (intent == null) return;

        TimedCode timedCode = jt.getSf();
        if (timedCode != null) {
            SupperActivity.attachPageFrom(timedCode, intent);
        }
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);
    }

    private static void openBookJson(Context context, JumpTarget jt) {
        if (checkParams(jt)) return;
        String param = jt.getParam1();
        if (StringUtil.isEmpty(param)) return;
        // param1 holds a whole Book serialized as JSON. It is parsed with the shared Gson and
        // opened without a network load.
        Book book = JsonUtil.getGson().fromJson(param, Book.class);
        BookDetailsActivity.openBook(book, context, jt);
    }

    private static void openFeedback(Context context, JumpTarget jt) {
        // Takes no params and skips checkParams. It guards attachPageFrom against a null target
        // but passes jt to attachTempIntentData unchecked.
        Intent intent = WebViewActivity.createIntent(context, "意见反馈", H5JsBridge.getFeedBackUrl(), false);
        if (jt != null) {
            SupperActivity.attachPageFrom(jt.getSf(), intent);
        }
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);
    }


    private static void openExchangeCenter(Context context, JumpTarget jt) {
        String fragmentCls = null;
        if (jt != null && jt.getTempIntentData() != null) {
            try {
                // The fragment class name travels in the target's temp data under this key. Any
                // exception while reading it is printed and leaves the name null.
                fragmentCls = jt.getTempIntentData().get("_s_fragment_cls_name_");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The exchange center is started only from onSuccess, after the login task finishes. It
        // uses the task's own context at that point.
        new CheckLoginHighTask(context) {
            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                super.onSuccess(aVoid);
                Intent it = UserExchangeCenterActivity.createIntent(getContext());
                SupperActivity.attachPageFrom(jt.getSf(), it);
                SupperActivity.attachTempIntentData(jt, it);
                startIntent(getContext(), it);
            }
        }.setFragment_cls_name(fragmentCls).execute();
    }


    /**
     * 按列表方式打开
     *
     * @param context
     * @param jt
     */
    private static void openBookList(Context context, JumpTarget jt) {
        Intent intent = null;
        int landType = jt.getLandType();
        // Type 5 needs no params and opens a fixed "new" rank. Types 9, 12, 13, 14 and 15 each run
        // checkParams and return without opening on a mismatch. Titles fall back through
        // getTitleOrDefault.
        switch (landType) {
            case 5:
                RankInfo rankInfo = new RankInfo();
                rankInfo.setID("new");
                rankInfo.setIsServices("1");
                rankInfo.setRankName("最新上架");
                intent = BookListActivity.rankIntent(context, rankInfo);
                break;
            case 12:
                if (checkParams(jt)) return;
                intent = BookListActivity.searchIntent(context, jt.getParam1());
                break;
            case 13:
                if (checkParams(jt)) return;
                intent = BookListActivity.hotTypeIntent(context, jt.getParam1(), getTitleOrDefault(jt));
                break;
            case 9:
                if (checkParams(jt)) return;
                intent = BookListActivity.authorIntent(context, jt.getParam1());
                break;
            case 14:
                if (checkParams(jt)) return;
                String tagID = jt.getParam1();
                String tagName = getTitleOrDefault(jt);

                BookTagListItem bookTagListItem = new BookTagListItem();
                bookTagListItem.setTagID(tagID);
                bookTagListItem.setTagName(tagName);
                intent = BookListActivity.tagIntent(context, bookTagListItem);
                break;
            case 15:
                if (checkParams(jt)) return;
                intent = BookListActivity.partnerIntent(context, jt.getParam1(), getTitleOrDefault(jt));
                break;
        }

        if (intent != null) {
            SupperActivity.attachPageFrom(jt.getSf(), intent);
            SupperActivity.attachTempIntentData(jt, intent);
            startIntent(context, intent);
        }
    }

    private static void notifyLoadStart() {
        if (callback != null) {
            callback.onLoadStart();
        }
    }

    /**
     * Clears the callback after onLoadEnd, so any later notification in the same load is a no-op
     * and onLoadEnd fires at most once.
     */
    private static void notifyLoadEnd() {
        if (callback != null) {
            callback.onLoadEnd();
            callback = null;
        }
    }

    /**
     * An error always ends the load too: onLoadError, then onLoadEnd, then the callback is
     * cleared.
     */
    private static void notifyLoadError(String msg) {
        if (callback != null) {
            callback.onLoadError(msg);
            callback.onLoadEnd();
            callback = null;
        }
    }

    /**
     * 按书籍ID加载书籍信息后打开
     *
     * @param context
     * @param jt
     */
    private static void openBookInfo(final Context context, final JumpTarget jt) {
        // Loads the book by ID with BookLoadTask and reports onLoadStart from onPreExecute. A null
        // result or an exception reports an error. A book missing its page-from code takes the
        // target's. A book not fetched from the network opens directly; a network result goes
        // through openBookByFormat.
        if (checkParams(jt)) return;
        final String bookId = jt.getParam1();
        if (StringUtil.isEmpty(bookId)) return;


        new BookLoadTask(context, bookId, LandOpener.class.getName()) {

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                notifyLoadStart();
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                Book book = (Book) o;
                if (book == null) {
                    notifyLoadError("书籍信息获取失败");
                    return;
                }
                if (book.getBookSF() == null) {
                    if (jt.getSf() != null) book.setBookSF(jt.getSf());
                }
                if (!isFromNetwork()) {
                    notifyLoadEnd();
                    BookDetailsActivity.openBook(book, context, jt);
                    return;
                }
                openBookByFormat(context, book, jt);

            }

            @Override
            protected boolean isOpened() {
                return false;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                notifyLoadError(e.getMessage());
            }
        }.execute();
    }

    /**
     * H5 books (format compared case-insensitively) open in their own page. Online books that are
     * not MP3 are downloaded first, which leaves the callback open until the download ends. All
     * other books end the load and open details tagged "landTypeFor30".
     */
    private static void openBookByFormat(final Context context, Book book, final JumpTarget jt) {
        if ("H5".equalsIgnoreCase(book.getBookFormat())) {
            BookDetailsActivity.openH5Book(context, book);
            notifyLoadEnd();
            return;
        }
        if (book.getBookType() == Book.BookType.ONLINE && !book.isMp3Book()) {
            // Unlike the copy in openBookInfo, this overwrites any existing page-from code with
            // the target's.
            book.setBookSF(jt.getSf());
            openOnlineBook(context, book, jt);
            return;
        }
        notifyLoadEnd();
        Intent intent = BookDetailsActivity.createIntent(context, book, "landTypeFor30");
        SupperActivity.attachPageFrom(jt.getSf(), intent);
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);
    }

    private static void openOnlineBook(final Context context, final Book book, final JumpTarget jt) {
        DownloadOnlineFreeBookTask downloadOnlineFreeBookTask = new DownloadOnlineFreeBookTask(context, book, "", "") {

            @Override
            protected void onSuccess(Boolean result) throws Exception {
                // Only a true result reloads the shelf and opens the book.
                if (result != null && result) {
                    BookShelfFragment.sendReloadEvent();
                    if (isNeedOpen()) {
                        notifyLoadEnd();
                        BookDetailsActivity.openBook(book, context, jt);
                    }
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                notifyLoadError(e.getMessage());
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        };
        // Set before execute, because onSuccess checks isNeedOpen before opening the downloaded
        // book.
        downloadOnlineFreeBookTask.setNeedOpen(true);
        downloadOnlineFreeBookTask.execute();
    }

    /**
     * 打开社区
     */
    public static void openCommunity(Context context, JumpTarget jt) {
        if (checkParams(jt)) return;
        Intent intent = CommunityHomePageActivity.createIntent(context);
        SupperActivity.attachPageFrom(jt.getSf(), intent);
        SupperActivity.attachTempIntentData(jt, intent);
        startIntent(context, intent);
    }

    /**
     * 阅读
     */
    public static void openReading(Context context, JumpTarget jt) {
        // param3 is a 1-based position turned into a 0-based index, clamped at 0: "5" gives 4 and
        // "0" gives 0. A null or non-numeric param3 throws NumberFormatException, which is caught
        // and printed, so nothing opens. This opener attaches no page-from code or temp data.
        try {
            if (checkParams(jt)) return;
            String bookID = jt.getParam1();
            int pos = Integer.parseInt(jt.getParam3());
            Intent intent = BookReadingActivityNew.createIntentByBookId(context, bookID);
            intent.putExtra("WHAT_SEL_INDEX", Math.max(0, pos - 1));
            startIntent(context, intent);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取标题，或默认标题
     *
     * @param jt
     * @return
     */
    private static String getTitleOrDefault(JumpTarget jt) {
        // Used wherever param2 is an optional title.
        return StringUtil.isEmpty(jt.getParam2()) ? "书籍列表" : jt.getParam2();
    }

    /**
     * 参数校验
     *
     * @param jt 待处理落地
     * @return 参数个数不对应时返回true , 否则false
     */
    private static boolean checkParams(JumpTarget jt) {
        // Returns true to reject the target. It counts non-empty param1 and param2, and param3
        // only when the declared count is 3, then compares with getParamCount. Example: count 2,
        // param1 "123", param2 "" gives pc=1, which rejects and toasts
        // "参数个数不对应,type=7,pc=1,paramCount=2". Extra params also reject: count 1 with both param1
        // and param2 set gives pc=2. The toast uses the application instance, so it works whatever
        // context the caller holds.
        int pc = 0;
        if (StringUtil.isNotEmpty(jt.getParam1())) {
            pc++;
        }
        if (StringUtil.isNotEmpty(jt.getParam2())) {
            pc++;
        }
        if (jt.getParamCount() == 3) {
            if (StringUtil.isNotEmpty(jt.getParam3())) {
                pc++;
            }
        }
        boolean result = false;
        if (pc != jt.getParamCount()) {
            result = true;
        }

        if (result) {
            ToastUtil.show(SupperApplication.getInstance(), "参数个数不对应,type=" + jt.getLandType() + ",pc=" + pc + ",paramCount=" + jt.getParamCount());
        }
        return result;
    }

    private static void startIntent(Context context, Intent intent) {
        if (context instanceof Activity) {
            context.startActivity(intent);
            return;
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as the application or a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Used only by type 30 loads. Callers get onLoadStart when loading begins, then onLoadEnd
     * once, preceded by onLoadError on failure.
     */
    public interface LandCallback {

        void onLoadStart();

        void onLoadError(String msg);

        void onLoadEnd();

    }
}
