/*
 * Shows one channel of a book-city page as a single RecyclerView list. The channel type, name and
 * id come from the fragment's arguments, and `getTypeCode` turns the type into the numeric code
 * that picks colours, event names and layout counts. `loadData3`, pull-to-refresh and `onRetry`
 * all call `startLoadData2`, which clears the per-load state and starts
 * `LoadRecommendedCategoryTask`. When that task finishes, `onLoadFinished` rebuilds the adapter: a
 * banner carousel header, channel icon rows, bulletins, then one card per book tag, with the bag,
 * focus and positioned-banner cards inserted at configured tag indices. Statistics are sent once
 * per key through `shownKeys` and held in `pendingRecords` until the fragment is visible. A
 * `Handler` with a weakly referenced task drives the carousel auto-scroll.
 */
package com.pelverix.fragment;

import app.dialog.ShieldBackDialog;
import app.stats.StatUploader;
import app.stats.TimedCode;
import app.task.TaskRunner;
import app.ui.holder.OnItemClickListener;
import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import dialog.ConfirmDialog;


import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.AdvPager;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.GuideActivity;
import com.pelverix.activity.HotActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.HotRecyclerViewAdapter;
import com.pelverix.adapter.JXImageItemAdapter;
import com.pelverix.ah3.RefreshFooterLayout;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookBagGroup;
import app.bookmodel.BookSummary;
import com.pelverix.model.BookTag2;
import com.pelverix.model.BulletinItem;
import com.pelverix.model.BannerItem;
import com.pelverix.model.CardHeaderData;
import com.pelverix.model.CardModel;
import com.pelverix.model.CategoryTab;
import com.pelverix.model.ChannelItem;
import com.pelverix.model.HomeIcon;
import com.pelverix.model.HomePageData2;
import com.pelverix.model.HotBook;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.PositionedBanner;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.SelectableList;
import com.pelverix.model.SendStat;
import com.pelverix.model.TagRef;
import com.pelverix.model.UserInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookHobbySelectAddTask;
import com.pelverix.task.LoadRecommendedCategoryTask;
import com.pelverix.task.LoadUserNewHobbyTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.pelverix.widget.MyAppWidgetProviderNew;
import com.yq.adt.Adv_Type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * 书城频道 Fragment
 */
public class BookCityFragmentChild extends LazyFragment implements OnItemClickListener,
        View.OnClickListener,
        WrapRecyclerView.ItemClickListener,
        ListItemModel.ItemActionListener {
    /**
     * `getTypeCode` returns these codes for "Man" and "Woman". `createChannelTabs` also uses them
     * as tab ids, and `channelColor` compares against them.
     */
    private final int typeMaleValue = 1, typeFemaleValue = 2;
    /**
     * Holds 1 after `onResume` and 2 after `onPause`. While it is 2, `autoScrollBanner` does
     * nothing. `onResume` restarts scrolling only when it was not already 1, so the first resume
     * after creation leaves scrolling to `bindBannerList`.
     */
    private int pauseState = 1;
    private final String logTag = getClass().getSimpleName();
    HotRecyclerViewAdapter adapter;
    /**
     * Static, so one flag serves every instance in the process. Once any instance's hobby task
     * reaches `onFinally`, whether it succeeded or failed, `checkNewHobby` is a no-op everywhere.
     */
    private static final AtomicBoolean hobbyTaskDone = new AtomicBoolean(false);
    @InjectView(R.id.fg_book_hot_frame_layout)
    SwipeRefreshLayout refreshLayout;
    @InjectView(R.id.ptr_content)
    WrapRecyclerView recyclerView;

    @InjectView(R.id.fg_book_hot_child_err_layout)
    ViewGroup errorLayout;
    /**
     * Floating recommend-banner image. `bindRecommendBanner` shows it, `HideBannerTask` hides it
     * six seconds after `showRecommendBanner`, and `onClick` handles taps on it.
     */
    @InjectView(R.id.fg_book_hot_child_adv_iv)
    ImageView advImage;
    /**
     * Carousel header, its pager and its dot row. `initBannerHeader` rebuilds all three on every
     * bind and replaces the previous header in the list.
     */
    View headerView;
    AdvPager advPager;
    LinearLayout dotsLayout;
    int bannerHeight = 0;
    JXImageItemAdapter bannerAdapter = null;
    /**
     * Maps a list position, passed through `toCardIndex`, to the card that starts there.
     * `reportVisibleRange` looks up each newly visible position here to send a card view event.
     * `buildChannelCards` fills it and `resetState` empties it.
     */
    final SparseArray<CardModel> cardInfos = new SparseArray<>();
    /**
     * Set at the end of `onViewCreated`. Together with the visible hint, it decides in
     * `isReadyToShow` whether stats go out now or wait in a queue.
     */
    private volatile boolean viewCreated3 = false;

    /**
     * Tabs keyed by id (1, 2, 22, 3), built in `onAttach`. `addFreeHeader` and `onClick` look them
     * up by the id stored on the free-header images.
     */
    private volatile SparseArray<CategoryTab> channelTabs = null;

    /**
     * Works as a set of view-stat keys already reported in the current load; only the keys matter.
     * `startLoadData2` clears it, so a reload reports every view again.
     */
    private volatile Map<String, String> shownKeys = new HashMap<>();

    private final int focusBannerCount = 4;
    /**
     * A list item of view type 2 that holds exactly four focus banners. It is created on first use
     * and its data is replaced on later loads. `resetState` sets it to null, so the focus card
     * appears only if the new data has four banners.
     */
    private volatile ListItemModel<List<BannerItem>> focusItem = null;
    /**
     * Rows of at most five channel items, built by `buildChannelRows` and added at the top of the
     * list.
     */
    List<ListItemModel<List<ChannelItem>>> channelRows = null;
    /**
     * The list item showing three bags. Tapping the bag header's change action replaces its data
     * with the next three from `takeBagBooks`.
     */
    ListItemModel<List<HotBook>> bagItem = null;
    /**
     * Index of the next bag to show on rotation; -1 means rotation has not started. `resetState`
     * does not touch it, so the rotation position carries over a reload.
     */
    private AtomicInteger bagCursor = new AtomicInteger(-1);
    private int flowIndex = 0;
    private boolean dataReady = false;
    private AtomicBoolean viewReady = new AtomicBoolean(false);
    /**
     * Maps a position string to a positioned banner, so `reportCardView` can recognise a banner
     * card and use the banner's title as the event value.
     */
    private volatile Map<String, PositionedBanner> bannerMap = new HashMap<>();

    /**
     * The stored value is a placeholder; `isShown` only checks that the key is present.
     */
    private void markShown(String keyName) {
        shownKeys.put(keyName, "-");
    }

    private void clearShown() {
        shownKeys.clear();
    }

    private boolean isShown(String keyName) {
        return shownKeys.containsKey(keyName);
    }


    /**
     * Maps the channel-type argument to a code, matching case-insensitively after trimming.
     * Unknown or missing types give -1. For example, " free " becomes "free", which matches "Free"
     * and gives 3. The code picks the adapter span count, the banner page limit, the header colour
     * and the channel suffix of event names.
     */
    private int getTypeCode() {
        // Despite its name, `isReadyToLoad` returns the channel-type string argument, or null.
        String beforeType = isReadyToLoad();
        if (beforeType == null) {
            return -1;
        }

        beforeType = beforeType.trim();

        int type = -1;
        if (beforeType.equalsIgnoreCase("Man")) {
            type = typeMaleValue;
        } else if (beforeType.equalsIgnoreCase("Woman")) {
            type = typeFemaleValue;
        } else if (beforeType.equalsIgnoreCase("Publish")) {
            type = 22;
        } else if (beforeType.equalsIgnoreCase("Free")) {
            type = 3;
        } else if (beforeType.equalsIgnoreCase("Featured")) {
            type = 100; // 精品频道为100
        }
        return type;
    }

    /**
     * 获取频道大类型
     */
    protected final String isReadyToLoad() {
        // `getArguments()` is null when no Bundle was set, so this fragment must be created with
        // arguments, or these getters throw `NullPointerException`.
        Bundle args = getArguments();
        return args.getString("_big_tag_type_");
    }

    /**
     * 获取频道名称
     */
    protected final String getChannelName() {
        Bundle args = getArguments();
        return args.getString("_channel_name_");
    }

    /**
     * 获取频道ID
     */
    protected final String getChannelId() {
        Bundle args = getArguments();
        return args.getString("_channel_id_");
    }

    @Override
    public void onAttach(Activity activity) {
        // Builds the tab table before any view exists, so both the free header and its click
        // handler can resolve tab ids.
        super.onAttach(activity);

        channelTabs = createChannelTabs();
    }

    /**
     * Returns a new table on every call, keyed by tab id: 2 and 1 for the two gendered tabs, 22
     * for publish and 3 for free. Each tab's display label is stored with it.
     */
    public static SparseArray<CategoryTab> createChannelTabs() {
        CategoryTab girlTab = new CategoryTab(2, "女频");
        CategoryTab boyTab = new CategoryTab(1, "男频");
        CategoryTab pubTab = new CategoryTab(22, "出版");
        CategoryTab freeTab = new CategoryTab(3, "免费");

        SparseArray<CategoryTab> tabs = new SparseArray<>();
        tabs.put(girlTab.getID(), girlTab);
        tabs.put(boyTab.getID(), boyTab);
        tabs.put(pubTab.getID(), pubTab);
        tabs.put(freeTab.getID(), freeTab);

        return tabs;
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_city_child;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears the last reported range, so the first report on a new view treats every position
        // as newly visible.
        visibleStart = -1;
        visibleEnd = -1;

        addFooterView();

        setLoadMoreView();

        adapter = new HotRecyclerViewAdapter(this.getActivity());
        // The channel code doubles as the adapter's span count, for example 1 for "Man" and -1 for
        // an unknown type.
        adapter.setSpanCount(getTypeCode());
        recyclerView.setOnItemClickListener(this);

        // Turns item animations off before the adapter is attached, so the full-list
        // `notifyDataSetChanged` calls redraw without animating.
        disableItemAnimation(recyclerView);
        adapter.setHasStableIds(false);
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh runs the same full reload as the first load, using the fragment's own
        // arguments.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startLoadData2("onRefresh()", isReadyToLoad(), getChannelId());
            }
        });

        // Set last, so stats are queued rather than sent until the list is fully set up.
        viewCreated3 = true;
    }

    private boolean isReadyToShow() {
        return viewCreated3 && getUserVisibleHint();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the previous pause state before overwriting it; the auto-scroll decision needs the
        // old value.
        int earliestState = pauseState;
        pauseState = 1;
        try {
            // The value is 2 only after `onPause`, which removed the pending scroll task, so
            // scrolling restarts here. `autoScrollBanner` itself returns early when there is no
            // task or handler yet.
            if (earliestState != 1) {
                autoScrollBanner();
            }

            // The global-free state may have changed while the fragment was paused, so the tip row
            // at the top is re-synced.
            refreshFreeTip();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a view-type 17 tip row at position 0 in step with `UserInfo`. It removes the row when
     * global free has ended, and inserts a new one when global free is active and a tip is wanted.
     * It does nothing on an empty list or when no user info is stored.
     */
    private void refreshFreeTip() {
        if (adapter == null || adapter.getDataCount() < 1) {
            return;
        }
        if (AppPreferences.getUserInfo() == null) {
            return;
        }
        int first = adapter.getItemViewType(0);
        if (first == 17) {
            if (!UserInfo.hasGlobalFree()) {
                adapter.removeItem(0);
                adapter.notifyDataSetChanged();
            }
        } else {
            if (UserInfo.hasGlobalFree()) {
                if (UserInfo.need_tips_for_global_free()) {
                    // The row carries the current time in milliseconds as a string.
                    ListItemModel<String> item = new ListItemModel<String>(17);
                    item.setData(System.currentTimeMillis() + "");
                    adapter.insertItem(0, item);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the fragment paused before clearing callbacks, so a scroll task that still runs
        // stops at the pause check.
        pauseState = 2;
        if (handler != null) {
            if (autoScrollTask != null) {
                handler.removeCallbacks(autoScrollTask);
            }
            // Removes every pending callback and message on this handler. `HideBannerTask` is
            // posted on `advImage`, not on this handler, so it is not affected.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the adapter's resources and empties the carousel, so nothing holds views from the
        // destroyed hierarchy.
        if (adapter != null) {
            adapter.releaseResources();
        }
        if (autoScrollTask != null && handler != null) {
            handler.removeCallbacks(autoScrollTask);
            handler.removeCallbacksAndMessages(null);
        }

        if (bannerAdapter != null) {
            try {
                bannerAdapter.clearItems();
                bannerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Dropping the handler and task makes `autoScrollBanner` return immediately. The next
        // `bindBannerList` creates fresh ones.
        handler = null;
        autoScrollTask = null;

    }


    /**
     * Replaces the carousel header. It removes the old header if the list has one, inflates a new
     * header with the application context, and wires the page-change and click listeners. It then
     * sizes the pager and adds the header to the list. `bindBannerList` must set `bannerAdapter`
     * after this call, because the listeners read that field.
     */
    private void initBannerHeader() {

        if (recyclerView != null) {
            if (recyclerView.getHeaderViewCount() > 0) {
                if (headerView != null) {
                    recyclerView.removeHeaderView(headerView);
                }
            }
        }

        headerView = LayoutInflater.from(SupperApplication.getInstance()).inflate(R.layout.layout_hot_header, null);
        dotsLayout = (LinearLayout) headerView.findViewById(R.id.layout_hot_header_dots_layout);
        advPager = (AdvPager) headerView.findViewById(R.id.layout_hot_header_view_pager);
        advPager.setDuration(500);
        advPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float arg1, int positionOffsetPixels) {
                if (advPager != null) {
                    // Stores the scroll offset in pixels as the pager's tag, then highlights the
                    // dot for the page currently being scrolled.
                    advPager.setTag(positionOffsetPixels);
                }
                selectDot(position);
            }

            @Override
            public void onPageSelected(int position) {
                // Sends a view stat once per banner image, keyed by the MD5 of its image URL. Only
                // the "Man" and "Woman" channels (codes 1 and 2) also send an ad page-view event.
                // `reportAdvOnce` holds that event back while the fragment is not visible.
                try {
                    BannerItem bannerItem = bannerAdapter.getItems().get(position);
                    String sk = ActionType.view + "_" + Md5Util.toMd5(bannerItem.getImg());
                    if (!isShown(sk)) {
                        reportRecord(buildReport(ActionType.view, bannerItem, "轮播图_item"));
                        markShown(sk);

                        int typeCode = getTypeCode();
                        String eventName = null;
                        if (typeCode == 1) {
                            eventName = "homepage_man_banner_PV";
                        } else if (typeCode == 2) {
                            eventName = "homepage_woman_banner_PV";
                        }
                        if (StringUtil.isNotEmpty(eventName)) {
                            reportAdvOnce(bannerItem, eventName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // `autoScrollBanner` reads this value so it does not move the pager while the user
                // is dragging it.
                scrollState = state;
            }
        });
        advPager.setOnItemClickListener(new AdvPager.OnItemClickListener() {

            @Override
            public void onItemClick(int currentPosition) {
                // Both guards stop taps on an empty or out-of-range page. Past them, the banner's
                // landing target is opened with timed code "091" and the route parameters.
                if (bannerAdapter == null || bannerAdapter.getCount() == 0) {
                    return;
                }
                List<BannerItem> list = bannerAdapter.getItems();
                if (list == null || list.size() == 0 || currentPosition < 0 || currentPosition >= list.size()) {
                    return;
                }
                BannerItem item = list.get(currentPosition);
                HashMap<String, String> map = new HashMap<>();

                String sendFromTitle = item.getTitle();
                TimedCode tc = TimedCode.create("091", buildPageParams(sendFromTitle));
                JumpTarget land = item.getLand();
                if (land != null) {
                    land.setSf(tc);
                    land.setTempIntentData(buildRouteParams());
                    LandRouter.dispatchLand(BookCityFragmentChild.this.getActivity(), land);
                }


                String eventName = "";
                if (StringUtil.isNotEmpty(eventName) && StringUtil.isNotEmpty(sendFromTitle)) {
                    map.put(eventName, sendFromTitle);
                    DroidUtil.reportEventWithParams(BookCityFragmentChild.this.getActivity(), eventName, map);
                }
                // Sends the click stat for the banner and, for channel codes 1 and 2 only, the ad
                // click event.
                try {
                    BannerItem advHot = bannerAdapter.getItems().get(currentPosition);
                    StatRecord record = buildReport(ActionType.click, advHot, "轮播图_item");
                    reportRecord(record);

                    int typeCode = getTypeCode();
                    String eventName2 = null;
                    if (typeCode == 1) {
                        eventName2 = "homepage_man_banner_click";
                    } else if (typeCode == 2) {
                        eventName2 = "homepage_woman_banner_click";
                    }
                    if (StringUtil.isNotEmpty(eventName2)) {
                        reportAdv(Adv_Type.self, eventName2, advHot);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // The banner keeps a 1080:432 ratio inside the screen width minus 32 dp. For example, on a
        // 1080 px screen at density 3, 32 dp is 96 px, so the width is 984 and the height is
        // round(984 × 432 / 1080) = 394.
        int width = SupperApplication.getScreenWidth() - DensityUtil.dip2px(getActivity(), 32);
        bannerHeight = Math.round(width * 432 * 1.0f / (1080));
        ViewGroup.LayoutParams layoutParams = advPager.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(width, bannerHeight);
        } else {
            layoutParams.width = width;
            layoutParams.height = bannerHeight;
        }
        advPager.setLayoutParams(layoutParams);
        // The header is added to the list only after its size is set.
        recyclerView.addHeaderView(headerView);
    }

    /**
     * 推荐Banner展示6秒后自动隐藏
     */
    private void showRecommendBanner() {
        // Runs only when the fragment is showing, data is loaded and the image is visible. Each
        // call posts a new six-second hide task. It also marks the banner as shown in preferences,
        // so `bindRecommendBanner` skips it on later loads.
        if (isReadyToShow() && cityData != null && advImage.getVisibility() == View.VISIBLE) {
            advImage.postDelayed(new HideBannerTask(this), 6 * 1000L);

            AppPreferences.markAdvShowed(cityData.getRecomendBanner());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (bannerAdapter != null && bannerAdapter.getCount() > 1) {
            if (isVisibleToUser) {
                handler.postDelayed(autoScrollTask, 5 * 1000);
            } else {
                handler.removeCallbacks(autoScrollTask);
            }
        }

        showRecommendBanner();
    }

    /**
     * Clears everything one load builds (data, card positions, dedupe maps, visible ranges and
     * counters), so the next `onLoadFinished` rebuilds positions from zero. It leaves `bagCursor`,
     * `pendingRecords` and the banner adapter as they are.
     */
    private void resetState() {
        dataReady = false;
        cityData = null;
        channelRows = null;
        focusItem = null;
        reportedCards.clear();
        cardInfos.clear();
        flowIndex = 0;
        flowStartPosition = 0;
        secondFocusPosition = -1;

        bannerMap.clear();

        visibleStart = -1;
        visibleEnd = -1;

        scrollFirst = -1;
        scrollLast = -1;

        pendingCount.set(0);
        loadingCount.set(0);
    }

    /**
     * 开始加载网络数据
     *
     * @param from       调用来源
     * @param channel    频道大类型
     * @param categoryId 频道ID
     */
    protected final void startLoadData2(String from, final String channel, final String categoryId) {
        Logger.e(logTag, "startLoadData(),from=" + from + ",hashCode=" + this.hashCode());
        clearShown();

        resetState();

        showLoadingDialog();

        loadCityData(channel, categoryId);

    }


    private void showLoadingDialog() {
        // Touching outside does not close the dialog; it stays until `onLoadFinished` runs.
        AlertDialog ad = showProgressDialog("");
        if (ad != null) {
            ad.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Runs from the load task's `onFinally`, whether the load succeeded or failed. It stops the
     * spinner and dialog, then shows the error view when there are no book tags. Otherwise it
     * clears the list and rebuilds it in display order: channel rows, then sections, bulletins,
     * cards and the free tip. It finishes with one notify and a report of the rows already on
     * screen.
     */
    private void onLoadFinished() {

        // While a load is still counted as running, its own completion call does the rebuild
        // instead.
        if (loadingCount.get() != 0) {
            return;
        }

        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

        closeProgressDialog();

        // Book tags are required. Without them the list is not rebuilt and the error view, with
        // its retry action, is shown. This check also guarantees `buildChannelCards` a non-empty
        // tag list.
        if (cityData == null || cityData.getBookTags() == null ||
                cityData.getBookTags().size() == 0) {
            showErrorView(errorLayout, new Exception("jxModel is null"));
            return;
        }

        if (cityData.getBookTags() != null && cityData.getBookTags().size() > 0) {
            removeErrorView();
        }

        try {
            // Drops the old carousel header before clearing items; `bindSections` adds a new
            // header if there are carousel items.
            if (headerView != null) {
                recyclerView.removeHeaderView(headerView);
                headerView = null;
            }
            adapter.clearData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        bindRecommendBanner();
        if (cityData != null) {
            Activity activity = getActivity();
            // Channel icon rows are built only when the host is `MainActivity` and there are at
            // least five icons. Any icon whose title equals this channel's name is left out. For
            // example, six icons with one matching the channel name give five items, which fit in
            // one row.
            if (activity instanceof MainActivity) {
                List<HomeIcon> iconList = cityData.getIcons();
                if (iconList != null && iconList.size() >= 5) {
                    freeChannels = new ArrayList<ChannelItem>();

                    String channel = getChannelName();

                    for (HomeIcon hi : iconList) {
                        ChannelItem chi = hi.toHotModelByTag();
                        if (channel != null && channel.equals(chi.getTitle())) {
                            continue;
                        }
                        freeChannels.add(chi);
                    }
                    buildChannelRows();
                    adapter.setItemListener(this);
                    // These rows are added first, so they sit above everything `bindSections` and
                    // the card builder add.
                    for (ListItemModel<List<ChannelItem>> row : channelRows) {
                        adapter.addItem(row);
                    }
                }
            }
        }

        bindSections();

        addBuglets();

        buildChannelCards();

        addFreeTip(false);

        // A single notify after all the additions; `addFreeTip(false)` relies on this call.
        adapter.notifyDataSetChanged();

        try {
            // Reports the cards already on screen without waiting for a scroll, using the same
            // range rule as the scroll listener in `bindSections`.
            reportVisibleRange(findFirstVisible(), findLastVisible() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private int findFirstVisible() {
        // Requires the list to use a `LinearLayoutManager`. It returns `RecyclerView.NO_POSITION`
        // (-1) when no item is completely visible.
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        return llm.findFirstCompletelyVisibleItemPosition();
    }

    private int findLastVisible() {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        return llm.findLastCompletelyVisibleItemPosition();
    }

    /**
     * 绑定推荐一句话Banner
     */
    private void bindRecommendBanner() {
        try {
            // The banner is shown only if the data has one and `AppPreferences` has not recorded
            // it as shown. Otherwise the image is hidden.
            BannerItem recomendBannerItem = cityData.getRecomendBanner();
            if (recomendBannerItem != null && (!AppPreferences.isAdvShowed(recomendBannerItem))) {
                advImage.setVisibility(View.VISIBLE);
                advImage.setOnClickListener(this);

                // The first record goes straight to storage and bypasses the visibility queue; the
                // second goes through `reportRecord`.
                StatRecord record = buildReport(ActionType.view, recomendBannerItem, "底部悬浮banner");
                StatUploader.addToDB(record);

                record = buildReport(ActionType.view, recomendBannerItem, "精选底部非常驻广告_item");
                reportRecord(record);

                ImageLoaderUtil.displayImageWithDefault(recomendBannerItem.getImg(),
                        advImage);
                // This call schedules the hide and records the banner as shown.
                showRecommendBanner();
            } else {
                advImage.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the carousel header first and the free-channel header second, then stores the focus
     * banners for `buildChannelCards` to insert.
     */
    private void bindSections() {
        if (cityData == null) {
            return;
        }

        List<BannerItem> advList = cityData.getCarousels();
        bindBannerList(advList);
        addFreeHeader();
        applyFocusBanners(cityData.getFocus());


        // Removes the previous listener so repeated loads do not stack scroll listeners that each
        // report every scroll.
        if (cityScrollListener != null) {
            recyclerView.removeOnScrollListener(cityScrollListener);
        }
        RecyclerView.OnScrollListener sls = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Saves the completely visible range on every scroll and reports it.
                // `reportVisibleRange` skips positions that were already in the last range.
                scrollFirst = findFirstVisible();
                scrollLast = findLastVisible();

                reportVisibleRange(scrollFirst, scrollLast - 1);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        };
        cityScrollListener = sls;
        recyclerView.addOnScrollListener(sls);
    }

    private RecyclerView.OnScrollListener cityScrollListener = null;

    private void applyFocusBanners(List<BannerItem> list) {
        // Only a list of exactly four banners is used. For example, three banners leave
        // `focusItem` as `resetState` left it (null), so no focus card is inserted.
        if (list == null || list.size() != 4) {
            return;
        }
        if (focusItem == null) {
            focusItem = new ListItemModel<List<BannerItem>>(2);
        }
        focusItem.setData(list);
    }


    /**
     * Groups the channel items into view-type 10 rows of five, in order; the remainder becomes a
     * shorter last row. For example, seven channels give a row of five and a row of two.
     */
    private void buildChannelRows() {
        if (freeChannels == null || freeChannels.size() == 0) {
            return;
        }
        if (channelRows == null) {
            channelRows = new ArrayList<>();
        } else {
            channelRows.clear();
        }
        List<ChannelItem> rowList = null;
        for (ChannelItem ci : freeChannels) {
            if (rowList == null) {
                rowList = new ArrayList<>();
            }
            rowList.add(ci);
            if (rowList.size() == 5) {
                ListItemModel<List<ChannelItem>> row = new ListItemModel<>(10);
                row.setData(rowList);
                channelRows.add(row);
                rowList = null;
            }
        }

        if (rowList != null && rowList.size() > 0) {
            ListItemModel<List<ChannelItem>> row = new ListItemModel<>(10);
            row.setData(rowList);
            channelRows.add(row);
        }

    }

    /**
     * Stores the loaded data for `onLoadFinished`. Each secondary title is converted to an icon,
     * and those icons replace the data's own icons only when there is at least one. With none, the
     * icons from the response stay.
     */
    private void applyCityData(HomePageData2 hpd) {
        if (hpd == null) {
            return;
        }
        this.cityData = hpd;

        List<SecondaryTitle> list = hpd.getSecondaryTitles();
        List<HomeIcon> iconList = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (SecondaryTitle st : list) {
                iconList.add(st.toIcon());
            }
        }
        if (iconList.size() > 0) {
            cityData.setIcons(iconList);
        }
    }


    private volatile HomePageData2 cityData = null;
    /**
     * Number of loads in flight. `loadCityData` increments it and the task's `onFinally`
     * decrements it. `onLoadFinished` and `onRetry` do nothing while it is non-zero.
     */
    private final AtomicInteger loadingCount = new AtomicInteger(0);

    /**
     * Starts the category task with the given channel type and id. A successful, non-null result
     * is stored through `applyCityData`. In every case `onFinally` decrements the counter and
     * calls `onLoadFinished`; after a failure `cityData` is still null from `resetState`, which
     * leads to the error view.
     */
    private void loadCityData(String channelName, String categoryId) {
        loadingCount.incrementAndGet();
        new LoadRecommendedCategoryTask(getActivity(), channelName, categoryId) {

            protected void handleCityResult(HomePageData2 o) throws Exception {
                super.onSuccess(o);
                if (o == null) {
                    return;
                }
                applyCityData(o);
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                // The untyped result is cast to `HomePageData2`, so the task's `run` must return
                // that type or null.
                handleCityResult((HomePageData2) o);
            }

            @Override
            protected Object run() throws Exception {
                return loadRecommendedCategory();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadingCount.decrementAndGet();
                onLoadFinished();
            }

            @Override
            protected HomePageData2 loadRecommendedCategory() throws Exception {
                // When no network is available, waits one second on the task's thread and then
                // still makes the request.
                if (!NetworkUtil.isAvailable(SupperApplication.getInstance())) {
                    SystemClock.sleep(1 * 1000);
                }
                return super.loadRecommendedCategory();
            }
        }.execute();
    }

    /**
     * Returns the next three bags for the change action, starting at `bagCursor` and wrapping to
     * the start, and moves the cursor past them. It returns null when there are three bags or
     * fewer, or no bag data. For example, with 5 bags the first call starts at 3 and takes bags 3,
     * 4 and 0. At index 4 the list holds two, so `i` is set to -1 and the loop continues from 0.
     * The cursor then becomes 1, and the next calls give 1, 2, 3 and then 4, 0, 1.
     */
    private List<HotBook> takeBagBooks() {
        if (cityData == null || cityData.getBags() == null) {
            return null;
        }
        List<HotBook> hotBookList = null;
        BookBagGroup bbg = cityData.getBags();
        if (bbg.getBookBags() == null || bbg.getBookBags().size() == 0) {
            return hotBookList;
        }
        List<BookBag> bags = bbg.getBookBags();
        int bagSize = bags.size();
        if (bagSize <= 3) {
            return null;
        }

        // The first three bags are already on screen from `addBagCard`, so rotation starts at
        // index 3.
        if (bagCursor.get() == -1) {
            bagCursor.set(3);
        }

        // A cursor left at the end, for example 6 after taking bags 3 to 5 of six, restarts at 0.
        if (bagCursor.get() >= bagSize) {
            bagCursor.set(0);
        }
        hotBookList = new ArrayList<HotBook>();

        for (int i = bagCursor.get(); i < bagSize; i++) {
            BookBag bb = bags.get(i);
            hotBookList.add(bb.toHotModelByBag());
            if (hotBookList.size() >= 3) {
                bagCursor.set(i + 1);
                break;
            }
            if (i == bagSize - 1 && hotBookList.size() < 3) {
                i = -1;
            }
        }

        return hotBookList;
    }

    /**
     * Adds a spacer, a header and the first three bags. The header gets "换一换" and the
     * "12_change_book_bag" marker only when there are more than three bags. onItemClick uses that
     * marker to call takeBagBooks.
     */
    private void addBagCard() {

        try {
            if (cityData == null || cityData.getBags() == null || cityData.getBags().getBookBags() == null ||
                    cityData.getBags().getBookBags().size() == 0) {
                return;
            }
            // The initial bag row shows the first three bags, or fewer if there are fewer.
            List<BookBag> jxModelBooks = cityData.getBags().getBookBags();
            List<HotBook> books = new ArrayList<>();
            for (BookBag b : jxModelBooks) {
                books.add(b.toHotModelByBag());
                if (books.size() >= 3) {
                    break;
                }
            }
            // Kept in a field so the header's change action can swap its data in place.
            bagItem = new ListItemModel<List<HotBook>>(12);
            bagItem.setData(books);
            if (bagItem != null) {
                // A view-type 5 item goes before the header, as `addSpacer` adds before other
                // cards.
                adapter.addItem(new ListItemModel<>(5));
                // The header takes the channel colour. Its right side is enabled only when there
                // are more than three bags to rotate through.
                CardHeaderData itemHeader = new CardHeaderData<>(cityData.getBags().getName(), "",
                        channelColor(), jxModelBooks.size() > 3);
                itemHeader.setCard(cityData.getBags());
                itemHeader.setData("12_change_book_bag");
                if (jxModelBooks.size() > 3) {
                    itemHeader.setRightText("换一换");
                } else {
                    itemHeader.setRightText("");
                }
                itemHeader.setTitle(cityData.getBags().getName());
                ListItemModel headerItem = new ListItemModel<>(3);
                headerItem.setData(itemHeader);
                adapter.addItem(headerItem);
                adapter.addItem(bagItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an ARGB int chosen by channel code. Codes other than 2, 3 and 22, including -1 and
     * 100, get the same value as code 1.
     */
    private int channelColor() {
        int colorInt = -11363329;

        int typeCode = getTypeCode();
        if (typeCode == typeMaleValue) {
            colorInt = -11363329;
        } else if (typeCode == typeFemaleValue) {
            colorInt = -30790;
        } else if (typeCode == 3) {
            colorInt = -10567175;
        } else if (typeCode == 22) {
            colorInt = -8595090;
        }

        return colorInt;
    }

    /**
     * Builds a stat record without sending it. The page is set to `jin_xuan`, and the parent page
     * is null when hosted in `MainActivity` or the launch source otherwise. The channel name comes
     * from `getExtraParams`, the action name from the enum, `data` as Gson JSON when it is not
     * null, and the position name as the target.
     */
    private StatRecord buildReport(ActionType at, Object data, String posName) {
        StatRecord ad = StatRecord.getNewInstance();
        ad.setPage(PageName.jin_xuan.name());
        if (getActivity() instanceof MainActivity) {
            ad.setParentPage(null);
        } else {
            ad.setParentPage(getLaunchSource());
        }

        ad.addParamForPage(getExtraParams());

        ad.setAction(at.name());

        if (data != null) {
            ad.setActionParams(JsonUtil.getGson().toJson(data));
        }
        ad.setTarget(posName);

        return ad;
    }

    /**
     * Adds the bulletin card as a view-type 11 item wrapping the list in a `SelectableList`. A
     * view-type 7 separator goes before it only when channel rows are above it. It also sends one
     * card view stat and one view stat per bulletin id for each load.
     */
    private void addBuglets() {
        if (cityData == null || cityData.getBuglets() == null ||
                cityData.getBuglets().size() <= 0) {
            return;
        }
        if (channelRows != null && channelRows.size() > 0) {
            adapter.addItem(new ListItemModel<>(7));
        }

        ListItemModel<SelectableList> item = new ListItemModel<>(11);

        SelectableList sl = new SelectableList();
        sl.setLst(cityData.getBuglets());
        item.setData(sl);
        adapter.addItem(item);

        List<BulletinItem> aboutItems = sl.getLst();
        if (aboutItems != null && aboutItems.size() > 0) {

            String sk = ActionType.view + "_小喇叭_" + "card";
            if (!isShown(sk)) {
                StatRecord record = buildReport(ActionType.view, null, "小喇叭_card");
                reportRecord(record);
                markShown(sk);
            }

            Iterator<BulletinItem> it = aboutItems.iterator();
            while (it.hasNext()) {
                BulletinItem a = it.next();
                try {
                    sk = ActionType.view + "_" + "xiao_la_ba_" + a.getId();
                    if (!isShown(sk)) {
                        StatRecord record = buildReport(ActionType.view, a, "小喇叭_item");
                        reportRecord(record);
                        markShown(sk);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inserts the view-type 17 tip at position 0 only when a tip is wanted, global free is active,
     * the list is not empty, and no tip is already first. `onLoadFinished` passes false because it
     * notifies the adapter right after this call.
     */
    private void addFreeTip(boolean needRefreshAdapter) {
        if (!UserInfo.need_tips_for_global_free()) {
            return;
        }
        if (UserInfo.hasGlobalFree()) {
            if (adapter != null && adapter.getDataCount() > 0) {
                if (adapter.getItemViewType(0) != 17) {
                    ListItemModel<String> item = new ListItemModel<String>(17);
                    item.setData(System.currentTimeMillis() + "");
                    adapter.insertItem(0, item);
                    if (needRefreshAdapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Holds the fragment weakly, so a task still queued on the handler does not keep a destroyed
     * fragment in memory. Each run calls `autoScrollBanner`, which posts the task again.
     */
    private static class AutoScrollTask implements Runnable {

        WeakReference<BookCityFragmentChild> w = null;

        public AutoScrollTask(BookCityFragmentChild bookCityFragmentChild) {
            w = new WeakReference<>(bookCityFragmentChild);
        }

        @Override
        public void run() {
            if (w.get() != null) {
                w.get().autoScrollBanner();
            }
        }
    }

    private AutoScrollTask autoScrollTask = null;
    private Handler handler = null;
    /**
     * The carousel moves back and forth: TO_UP steps the page index up and TO_DOWN steps it down.
     */
    ScrollDirection scrollDirection = ScrollDirection.TO_UP;
    /**
     * Starts at 2, the value of `ViewPager.SCROLL_STATE_SETTLING`. Only the dragging state stops a
     * page change.
     */
    private volatile int scrollState = 2;

    /**
     * Advances the carousel one page and posts itself again five seconds later. It stops when
     * there is no task or handler, when the view is destroyed, or when the fragment is paused. For
     * example, with four pages starting at 0 the sequence is 1, 2, 3, then 4 wraps to 2 and turns
     * down, then 1, 0, then -1 clamps to 0 and turns up, then 1. That gives 0→1→2→3→2→1→0→0→1.
     */
    private void autoScrollBanner() {
        if (autoScrollTask == null || handler == null || viewDestroyed) {
            return;
        }
        if (pauseState == 2) {
            return;
        }
        // When the header is not the first fully visible row, the user has scrolled the list, so
        // this tick is skipped and the check is retried in five seconds.
        if (findFirstVisible() > 0) {
            handler.removeCallbacks(autoScrollTask);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(autoScrollTask, 5000);
            return;
        }
        int currentCount = bannerAdapter.getCount();
        if (currentCount <= 1) {
            handler.removeCallbacks(autoScrollTask);
            return;
        }
        int currentItem = advPager.getCurrentItem();
        if (ScrollDirection.TO_UP == scrollDirection) {
            currentItem = currentItem + 1;
        } else {
            currentItem = currentItem - 1;
        }
        if (currentItem >= currentCount) {
            currentItem = currentCount - 2;
            scrollDirection = ScrollDirection.TO_DOWN;
        }
        if (currentItem < 0) {
            currentItem = 0;
            scrollDirection = ScrollDirection.TO_UP;
        }
        // During a drag the page stays where the user holds it, but the next tick is still
        // scheduled.
        if (scrollState != ViewPager.SCROLL_STATE_DRAGGING) {
            advPager.setCurrentItem(currentItem);
        }
        handler.removeCallbacks(autoScrollTask);
        if (viewDestroyed) {
            return;
        }
        handler.postDelayed(autoScrollTask, 5000);
    }

    /**
     * Cancels any pending tick, then schedules one five seconds out when there is at least one
     * banner and the fragment is visible.
     */
    private void restartAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
        if (bannerAdapter == null || bannerAdapter.getCount() < 1) {
            return;
        }
        if (!getUserVisibleHint()) {
            return;
        }
        handler.postDelayed(autoScrollTask, 5 * 1000);
    }

    @Override
    public void onRetry() {
        // A retry during a running load is ignored, so two loads never rebuild the list at once.
        if (loadingCount.get() != 0) {
            return;
        }
        errorLayout.setVisibility(View.GONE);
        adapter.clearData();
        startLoadData2("onRetryButtonClick()", isReadyToLoad(), getChannelId());

    }

    @Override
    public void onItemClick(View view, int position) {
        if (position < 0 || position >= adapter.getDataCount()) {
            return;
        }
        // The adapter's item wraps the `ListItemModel` that was added in `buildChannelCards`, so
        // the model is read through `getData()`.
        ListItemModel item = (ListItemModel) adapter.getItem(position).getData();
        if (item == null) {
            return;
        }
        int type = item.getItemViewType();
        // Clicks on these view types are not handled here.
        if (type == 5 || type == 7 || type == 0 || type == 2 || type == 14 || type == 26) {
            return;
        }
        if (type == 9) {
            return;
        }
        if (type == 1 || type == 4 || type == 6 || type == 8) {
            openBookFromCard(position, (Book) item.getData(), item.getStat());
            return;
        }
        if (type == 3) {
            CardHeaderData tagData = (CardHeaderData) item.getData();
            Object tn = tagData.getData();
            // A string marker on the header means it is the bag header. Only the
            // "12_change_book_bag" marker acts: it fetches the next three bags and refreshes the
            // whole list with them.
            if (tn != null && tn instanceof String) {
                if (tn.toString().equals("12_change_book_bag")) {
                    DroidUtil.reportEventWithKeyValue("Feature_Bag_Exchange", isReadyToLoad());
                    List<HotBook> books = takeBagBooks();
                    if (books != null && books.size() > 0) {
                        bagItem.setData(books);
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            String tagName = tagData.getCardTypeId();
            // `buildChannelCards` stored the card under the same key as the header's card type id,
            // which is the tag id as a string.
            CardModel ci = cardTypeMap.get(tagName);
            String cardTitle = ci.getTitle();
            // The full list opens only when the header shows its right text, meaning the tag's
            // `hideMore` was 0. The channel "more" event and the click stat are sent either way.
            if (tagData.isShowRightText()) {
                startActivity(BookListActivity.hotTypeIntent(this.getActivity(), tagName, cardTitle));
            }
            int typeCode = getTypeCode();
            String eventName = "";
            if (typeCode == 1) {
                eventName = "Feature_More_Man";
            } else if (typeCode == 2) {
                eventName = "Feature_More_WoMan";
            } else if (typeCode == 3) {
                eventName = "Feature_More_Free";
            } else if (typeCode == 22) {
                eventName = "Feature_More_Publish";
            }
            if (StringUtil.isNotEmpty(eventName)) {
                HashMap<String, String> map = new HashMap<>();
                map.put(eventName, ci.getSendFromTitle());
                DroidUtil.reportEventWithParams(getActivity(), eventName, map);
            }
            try {
                StatRecord sr = buildReport(ActionType.click, tagData.getCard(), tagData.getTitle() + "_更多_button");
                reportRecord(sr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (type == 11) {
            // Uses the bulletin currently selected in the card and opens its landing target with
            // timed code "092".
            BulletinItem abi = ((SelectableList) item.getData()).getSelItem();

            String eventName = "";
            HashMap<String, String> map = new HashMap<>();
            String sendFromTitle = abi.getTitle();
            TimedCode tc = TimedCode.create("092", buildPageParams(abi.getTitle()));
            JumpTarget land = abi.getLand();
            if (land != null) {
                land.setSf(tc);
                land.setTempIntentData(buildRouteParams());
                LandRouter.dispatchLand(BookCityFragmentChild.this.getActivity(), land);
            }
            if (StringUtil.isNotEmpty(eventName)) {
                map.put(eventName, sendFromTitle);
                DroidUtil.reportEventWithParams(BookCityFragmentChild.this.getActivity(),
                        eventName, map);
            }
            try {
                StatRecord record = buildReport(ActionType.click, abi, "小喇叭_item");
                reportRecord(record);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (type == 10) {
            return;
        }
        if (type == 12) {
            return;
        }
        if (type == 15) {
            // Positioned banners open with timed code "095" and send a channel-suffixed banner
            // event. The `TimedCode` stays null when the item has no `SendStat`.
            PositionedBanner banner = (PositionedBanner) item.getData();
            SendStat ss = item.getStat();
            TimedCode tc = null;
            if (ss != null) {
                String from = ss.getTagName();
                DroidUtil.reportEventWithKeyValue(bannerEventPrefix(), from);
                tc = TimedCode.create("095", buildPageParams(from));
            }
            JumpTarget land = banner.getLand();
            if (land != null) {
                land.setSf(tc);
                land.setTempIntentData(buildRouteParams());
                LandRouter.dispatchLand(BookCityFragmentChild.this.getActivity(), land);
            }
            reportRecord(buildReport(ActionType.click, banner, "中部banner_item"));
        }
    }

    /**
     * Opens the book details page when a `SendStat` is present and does nothing otherwise; it
     * returns the timed code used, or null. A position at or after a non-zero `flowStartPosition`
     * gets "097" and the flow event. Any other position gets "093" and the card click event. A
     * replace type of 1 overrides either choice with "090".
     */
    private TimedCode openBookFromCard(int position, Book book, SendStat ss) {
        TimedCode sf = null;
        if (ss != null) {
            if (flowStartPosition > 0 && position >= flowStartPosition) {
                sf = TimedCode.create("097", buildPageParams(null));
                String eventPrefix = flowEventPrefix();
                DroidUtil.reportEventWithKeyValue(eventPrefix, ss.getTagName());
            } else {
                sf = TimedCode.create("093", buildPageParams(ss.getTagName()));
                reportCardClick(ss.getSendFromTitle(), book.getBookTitle());
            }
            // Sends a recommendation-click event when the `SendStat` is flagged by `isDG`, and a
            // plain view event otherwise. Both carry the book id and its request id.
            if (ss.isDG()) {
                TaskRunner.reportEvent(book.getBookID(), app.event.ActionType.Rec_click, book.getRequestId());
            } else {
                TaskRunner.reportEvent(book.getBookID(), app.event.ActionType.View, book.getRequestId());
            }

            Intent intent = BookDetailsActivity.createIntent(getActivity(), book,
                    BookCityFragmentChild.class.getSimpleName());
            if (book.getReplaceType() == 1) {
                sf = TimedCode.create("090", buildPageParams(ss.getTagName()));
            }
            if (sf != null) {
                SupperActivity.attachPageFrom(sf, intent);
            }
            startActivity(intent);

            //统计书籍打开
            try {
                StatRecord record = buildReport(ActionType.click, null, book.getTempCardName() + "_item");
                record.addParamForAction(book.buildParamsMap());
                reportRecord(record);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sf;
    }


    /**
     * Returns the position unchanged, so `cardInfos` keys equal list positions.
     */
    private final int toCardIndex(int position) {
        return position;
    }

    private void putCardInfo(int position, CardModel ci) {
        cardInfos.put(toCardIndex(position), ci);
    }

    /**
     * Adds one card per book tag, in order. Before each tag's own card it may insert, at that tag
     * index, the focus item, the bag card and a positioned banner. The tag's `getLayout()` theme
     * decides how its books become header, book, row and strip items. Tags with fewer than 3 or
     * more than 15 books add no card of their own, but inserts for their index still happen.
     */
    private void buildChannelCards() {
        if (cityData == null) {
            return;
        }

        List<BookTag2> tagList = cityData.getBookTags();
        // `onLoadFinished` has already checked that the list is non-null and non-empty, so
        // `nextInt(tagListSize)` below always gets a positive bound.
        int tagListSize = tagList.size();

        cardTypeMap.clear();

        int bagPosition = -1;
        if (cityData.getBags() != null) {
            bagPosition = cityData.getBags().getPosition();

            // A position past the last tag is moved to a random tag index. For example, 4 tags and
            // position 7 give a random index from 0 to 3. A negative position never matches a tag
            // index, so the bag card is then left out.
            if (bagPosition >= tagListSize) {
                bagPosition = new Random().nextInt(tagListSize);
            }
        }

        int focusPosition = -1;
        if (cityData.getExtraInfo() != null) {
            focusPosition = cityData.getExtraInfo().getFocusPosition();
            if (focusPosition >= tagListSize) {
                focusPosition = new Random().nextInt(tagListSize);
            }
        }

        // Keyed by tag index as a string. Negative positions are skipped and out-of-range ones
        // moved to a random index. If two banners land on the same index, the later one replaces
        // the earlier.
        Map<String, PositionedBanner> posBanners = null;
        List<PositionedBanner> banners = cityData.getBanners();
        if (banners != null && banners.size() > 0) {
            posBanners = new LinkedHashMap<>();
            for (PositionedBanner pb : banners) {
                int pos = pb.getPosition();
                if (pos < 0) {
                    continue;
                }

                if (pos >= tagListSize) {
                    pos = new Random().nextInt(tagListSize);
                }
                posBanners.put("" + pos, pb);
            }

        }

        // A mutable flag. It is set only after a theme-1234 card, so the next section leaves out
        // its leading spacer.
        AtomicBoolean skipSpacer = new AtomicBoolean(false);
        for (int i = 0; i < tagList.size(); i++) {
            BookTag2 bt = tagList.get(i);
            String key = "" + bt.getId();
            String cardTitle = bt.getName();

            // Lets a header click find this tag's card by its tag-id key.
            cardTypeMap.put(key, bt.getTempCard());

            // Shared by every item of this tag. The click handlers read the tag name and source
            // from it, and `openBookFromCard` acts only when it is present.
            SendStat stat = new SendStat();
            stat.setFrom(bt.getTagDataSource());
            stat.setTagName(cardTitle);
            stat.setTabName(getChannelName());

            // Number of books the default theme puts in its first row item.
            int rowCount = BookShelfFragment.getFixedHeaderCount();

            int theme = bt.getLayout();

            //加入二级频道
            if (i == focusPosition && focusItem != null) {
                adapter.addItem(new ListItemModel<>(5));
                putCardInfo(adapter.getDataCount(), CardModel.getInstance("二级频道",
                        1, focusItem.getData()));
                adapter.addItem(focusItem.setStat(stat));
                secondFocusPosition = toCardIndex(adapter.getDataCount());
            }


            if (i == bagPosition) {
                addBagCard();
            }

            if (posBanners != null && posBanners.containsKey("" + i)) {
                PositionedBanner pb = posBanners.get("" + i);
                addSpacer(skipSpacer.get());
                ListItemModel<PositionedBanner> item = new ListItemModel<>(15);
                item.setData(pb);
                item.setStat(stat);
                adapter.addItem(item);
                // Removed once placed, so each positioned banner appears only once.
                posBanners.remove("" + i);

                int pos = toCardIndex(adapter.getDataCount());
                bannerMap.put("" + pos, pb);
                putCardInfo(pos, CardModel.getInstance(pb.getTitle(),
                        1, pb));
                skipSpacer.set(false);
            }

            List<BookSummary> books = bt.getBooks();

            // Only tags with 3 to 15 books, inclusive, get a card.
            if (books == null || books.size() == 0) {
                continue;
            }

            if (books.size() < 3) {
                continue;
            }

            if (books.size() > 15) {
                continue;
            }

            // Stamps each summary with the card name and a copy of the card. Book click and book
            // view stats name the card as "<card name>_item".
            for (BookSummary bs : books) {
                bs.setTempCardName(cardTitle);
                bs.setTempCard(bt.getSimpleClone());
            }

            boolean showRight = false;
            // A `hideMore` of 0 enables the header's right text, which is what makes a header
            // click open the full list.
            if (bt.getHideMore() == 0) {
                showRight = true;
            }

            // Themes 1 and 12 to 17: a header, then each book as a view-type 4 item, with a
            // view-type 7 separator between books but not after the last.
            if (theme == 1 || (theme >= 12 && theme <= 17)) {
                addSpacer(skipSpacer.get());
                ListItemModel item = new ListItemModel<>(3);
                CardHeaderData chd = new CardHeaderData<>(cardTitle, key, channelColor(), showRight);
                chd.setExpire(bt.getResidualTime());
                chd.setCard(bt.getSimpleClone());
                item.setData(chd);
                putCardInfo(adapter.getDataCount(), bt.getTempCard());
                adapter.addItem(item);

                if (books.size() > 0) {
                    for (int j = 0; j < books.size(); j++) {
                        Book book = books.get(j).toBook();
                        ListItemModel<Book> bookItem = new ListItemModel<>(4);
                        bookItem.setCcb(BookCityFragmentChild.this);
                        bookItem.setStat(stat);
                        bookItem.setData(book);
                        adapter.addItem(bookItem);

                        if (j != books.size() - 1) {
                            adapter.addItem(new ListItemModel<>(7));
                        }
                    }
                }
                skipSpacer.set(false);
            } else if (theme == 2) {
                addSpacer(skipSpacer.get());
                ListItemModel item = new ListItemModel<>(3);
                CardHeaderData chd = new CardHeaderData<>(cardTitle, key, channelColor(), showRight);
                chd.setExpire(bt.getResidualTime());
                chd.setCard(bt.getSimpleClone());
                item.setData(chd);
                putCardInfo(adapter.getDataCount(), bt.getTempCard());
                adapter.addItem(item);


                if (books.size() > 0) {

                    Book hotBook = books.get(0).toBook();

                    ListItemModel<Book> itemL = new ListItemModel<>(4);
                    itemL.setCcb(BookCityFragmentChild.this);
                    itemL.setStat(stat);
                    itemL.setData(hotBook);
                    adapter.addItem(itemL);

                    ListItemModel<Book> book;
                    for (int j = 1; j < books.size(); j++) {
                        Book hotBook2 = books.get(j).toBook();
                        book = new ListItemModel<>(8);
                        book.setStat(stat);

                        book.setData(hotBook2);

                        adapter.addItem(book);

                        if (j != books.size() - 1) {
                            adapter.addItem(new ListItemModel<>(7));
                        }
                    }
                }
                skipSpacer.set(false);
            } else if (theme == 3) {
                addSpacer(skipSpacer.get());
                ListItemModel item = new ListItemModel<>(3);
                CardHeaderData chd = new CardHeaderData<>(cardTitle, key, channelColor(), showRight);
                chd.setExpire(bt.getResidualTime());
                chd.setCard(bt.getSimpleClone());
                item.setData(chd);
                putCardInfo(adapter.getDataCount(), bt.getTempCard());
                adapter.addItem(item);


                if (books.size() > 0) {

                    Book hotBook = books.get(0).toBook();

                    ListItemModel<Book> itemL = new ListItemModel<>(6);
                    itemL.setStat(stat);
                    itemL.setData(hotBook);
                    adapter.addItem(itemL);

                    List<Book> restBooks = new ArrayList<>();
                    ListItemModel<List<Book>> book;
                    for (int j = 1; j < books.size(); j++) {
                        Book hotBook2 = books.get(j).toBook();
                        restBooks.add(hotBook2);
                    }

                    book = new ListItemModel<>(0);
                    book.setCcb(BookCityFragmentChild.this);
                    book.setStat(stat);

                    book.setData(restBooks);

                    adapter.addItem(book);
                }
                skipSpacer.set(false);
            } else if (theme == 6 || theme == 7 || theme == 9) {
                addSpacer(skipSpacer.get());
                ListItemModel item = new ListItemModel<>(3);
                CardHeaderData chd = new CardHeaderData<>(cardTitle, key, channelColor(), showRight);
                chd.setExpire(bt.getResidualTime());
                chd.setCard(bt.getSimpleClone());
                item.setData(chd);
                putCardInfo(adapter.getDataCount(), bt.getTempCard());
                adapter.addItem(item);


                if (books.size() > 0) {

                    // 每3本一行，不足3本的剩余部分不展示
                    List<List<Book>> bookLists = new ArrayList<>();
                    List<Book> bookRow = null;
                    for (int j = 0; j < books.size(); j++) {
                        if (bookRow == null) {
                            bookRow = new ArrayList<>();
                        }
                        bookRow.add(books.get(j).toBook());
                        if (bookRow.size() >= 3) {
                            bookLists.add(bookRow);
                            bookRow = null;
                        }
                    }

                    // The first row uses view type 0 and every later row type 14. For example, 8
                    // books give a type-0 row of books 1–3, a type-14 row of books 4–6, and no row
                    // for books 7 and 8.
                    int rowIndex = 0;

                    for (List<Book> brs : bookLists) {
                        ListItemModel<List<Book>> itemW = null;
                        if (rowIndex == 0) {
                            itemW = new ListItemModel<>(0);
                        } else {
                            itemW = new ListItemModel<>(14);
                        }
                        itemW.setCcb(BookCityFragmentChild.this);
                        itemW.setStat(stat);
                        itemW.setData(brs);
                        adapter.addItem(itemW);
                        rowIndex++;
                    }
                }
                skipSpacer.set(false);
            } else if (theme == 26) {
                addSpacer(skipSpacer.get());
                ListItemModel item = new ListItemModel<>(3);
                CardHeaderData chd = new CardHeaderData<>(cardTitle, key, channelColor(), showRight);
                chd.setExpire(bt.getResidualTime());
                chd.setCard(bt.getSimpleClone());
                item.setData(chd);
                putCardInfo(adapter.getDataCount(), bt.getTempCard());
                adapter.addItem(item);

                if (books.size() > 0) {
                    Book hotBook = books.get(0).toBook();
                    ListItemModel<Book> itemL = new ListItemModel<>(4);
                    itemL.setCcb(BookCityFragmentChild.this);
                    itemL.setStat(stat);
                    itemL.setData(hotBook);
                    adapter.addItem(itemL);
                }

                List<Book> bookList = new ArrayList<>();
                for (int j = 1; j < books.size(); j++) {
                    bookList.add(books.get(j).toBook());
                }
                if (bookList.size() > 0) {
                    ListItemModel<List<Book>> itemScroll = new ListItemModel<>(22);
                    itemScroll.setCcb(BookCityFragmentChild.this);
                    itemScroll.setData(bookList);
                    itemScroll.setStat(stat);
                    adapter.addItem(itemScroll);
                    adapter.addItem(new ListItemModel<>(25));
                }
                skipSpacer.set(false);
            } else if (theme == 27) {
                addSpacer(skipSpacer.get());
                ListItemModel item = new ListItemModel<>(3);
                CardHeaderData chd = new CardHeaderData<>(cardTitle, key, channelColor(), showRight);
                chd.setExpire(bt.getResidualTime());
                chd.setCard(bt.getSimpleClone());
                item.setData(chd);
                putCardInfo(adapter.getDataCount(), bt.getTempCard());
                adapter.addItem(item);

                List<Book> bookList = new ArrayList<>();
                for (BookSummary b : books) {
                    bookList.add(b.toBook());
                }
                adapter.addItem(new ListItemModel<>(24));
                ListItemModel<List<Book>> itemScroll = new ListItemModel<>(22);
                itemScroll.setCcb(BookCityFragmentChild.this);
                itemScroll.setData(bookList);
                itemScroll.setStat(stat);
                adapter.addItem(itemScroll);
                adapter.addItem(new ListItemModel<>(25));
                skipSpacer.set(false);
            } else if (theme == 28) {
                addSpacer(skipSpacer.get());
                ListItemModel item = new ListItemModel<>(3);
                CardHeaderData chd = new CardHeaderData<>(cardTitle, key, channelColor(), showRight);
                chd.setExpire(bt.getResidualTime());
                chd.setCard(bt.getSimpleClone());
                item.setData(chd);
                putCardInfo(adapter.getDataCount(), bt.getTempCard());
                adapter.addItem(item);

                List<Book> firstStrip = new ArrayList<>();
                List<Book> secondStrip = new ArrayList<>();
                for (int j = 0; j < books.size(); j++) {
                    Book book = books.get(j).toBook();
                    if (j <= 3) {
                        firstStrip.add(book);
                    } else {
                        secondStrip.add(book);
                    }
                }
                if (firstStrip.size() > 0) {
                    adapter.addItem(new ListItemModel<>(24));
                    ListItemModel<List<Book>> itemScroll = new ListItemModel<>(22);
                    itemScroll.setCcb(BookCityFragmentChild.this);
                    itemScroll.setData(firstStrip);
                    itemScroll.setStat(stat);
                    adapter.addItem(itemScroll);
                }
                if (secondStrip.size() > 0) {
                    adapter.addItem(new ListItemModel<>(24));
                    ListItemModel<List<Book>> itemScroll = new ListItemModel<>(22);
                    itemScroll.setCcb(BookCityFragmentChild.this);
                    itemScroll.setData(secondStrip);
                    itemScroll.setStat(stat);
                    adapter.addItem(itemScroll);
                }
                adapter.addItem(new ListItemModel<>(25));
                skipSpacer.set(false);
            } else if (theme == 29) {
                addSpacer(skipSpacer.get());
                ListItemModel item = new ListItemModel<>(3);
                CardHeaderData chd = new CardHeaderData<>(cardTitle, key, channelColor(), showRight);
                chd.setExpire(bt.getResidualTime());
                chd.setCard(bt.getSimpleClone());
                item.setData(chd);
                putCardInfo(adapter.getDataCount(), bt.getTempCard());
                adapter.addItem(item);

                for (int j = 0; j < books.size(); j++) {
                    Book book = books.get(j).toBook();
                    ListItemModel<Book> bookItem = new ListItemModel<>(4);
                    bookItem.setCcb(BookCityFragmentChild.this);
                    bookItem.setStat(stat);
                    bookItem.setData(book);
                    adapter.addItem(bookItem);

                    if (j < books.size() - 1) {
                        adapter.addItem(new ListItemModel<>(7));
                    }
                }
                skipSpacer.set(false);
            } else if (theme == 1234) {

                List<Book> bookList = new ArrayList<>();
                for (BookSummary b : books) {
                    bookList.add(b.toBook());
                }


                ListItemModel<List<Book>> itemScroll = new ListItemModel<>(26);
                itemScroll.setCcb(BookCityFragmentChild.this);
                itemScroll.setData(bookList);
                itemScroll.setStat(stat);
                adapter.addItem(itemScroll);

                skipSpacer.set(true);
            } else {
                List<Book> rowBooks = new ArrayList<>();
                List<Book> singleBooks = new ArrayList<>();

                for (BookSummary bs : books) {
                    if (rowBooks.size() < rowCount) {
                        rowBooks.add(bs.toBook());
                    } else {
                        singleBooks.add(bs.toBook());
                    }
                }

                addSpacer(skipSpacer.get());
                ListItemModel item = new ListItemModel<>(3);
                CardHeaderData chd = new CardHeaderData<>(cardTitle, key, channelColor(), showRight);
                chd.setExpire(bt.getResidualTime());
                chd.setCard(bt.getSimpleClone());
                item.setData(chd);
                putCardInfo(adapter.getDataCount(), bt.getTempCard());
                adapter.addItem(item);

                ListItemModel<List<Book>> fallItem = new ListItemModel<>(0);
                fallItem.setCcb(BookCityFragmentChild.this);
                fallItem.setData(rowBooks);
                fallItem.setStat(stat);
                adapter.addItem(fallItem);
                adapter.addItem(new ListItemModel<>(7));

                ListItemModel<Book> book;
                for (int j = 0; j < singleBooks.size(); j++) {
                    Book singleBook = singleBooks.get(j);
                    book = new ListItemModel<>(1);
                    book.setStat(stat);
                    book.setData(singleBook);
                    adapter.addItem(book);
                    if (j != singleBooks.size() - 1) {
                        adapter.addItem(new ListItemModel<>(7));
                    }
                }
                skipSpacer.set(false);
            }
        }

        // The hobby check runs only when the host is `MainActivity` and its current tab index is
        // 1.
        if (getActivity() instanceof MainActivity) {
            int tabPos = ((MainActivity) getActivity()).getCurrentTab();
            if (tabPos == 1) {
                checkNewHobby();
            }
        }
    }

    private void addSpacer(boolean skipSpacer) {
        if (!skipSpacer) {
            ListItemModel<String> spaceItem = new ListItemModel<>(5);
            adapter.addItem(spaceItem);
        }
    }

    /**
     * Runs at most once per process. When the task returns a positive hobby id different from the
     * last one sent, as stored in `AppPreferences`, it shows the change dialog. Confirming saves
     * the new hobby through `changeHobby`, and both buttons send a click event.
     */
    private void checkNewHobby() {
        if (hobbyTaskDone.get()) {
            return;
        }
        new LoadUserNewHobbyTask(getActivity()) {
            @Override
            protected void onSuccess(Integer o) throws Exception {
                handleNewHobby(o);
            }

            protected void handleNewHobby(Integer newId) throws Exception {
                int cid = AppPreferences.getHobbyLastSendTagId();

                if (newId.intValue() > 0 && newId.intValue() != cid) {
                    Bundle b = new Bundle();
                    b.putInt("new_id", newId);
                    DroidUtil.reportEventByName("Pre_Tint_PV");
                    showHobbyDialog(BookCityFragmentChild.this.getActivity(), newId.intValue(), b,
                            new ConfirmDialog.DialogCallback() {
                        @Override
                        public void onOK(Bundle arg) {
                            DroidUtil.reportEventWithKeyValue("Pre_Tint_Click", "立即修改");
                            int nid = arg.getInt("new_id");
                            changeHobby(nid);
                        }

                        @Override
                        public void onCancel(Bundle arg) {
                            DroidUtil.reportEventWithKeyValue("Pre_Tint_Click", "暂不修改");
                        }
                    });
                }

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                hobbyTaskDone.set(true);
            }
        }.execute();
    }

    /**
     * Sends a channel event the first time a card's title value is seen in this load. The event
     * name is chosen by whether the position is the second focus position, falls in the flow
     * range, holds a positioned banner, or else by channel code. It then sends one view stat per
     * card title.
     */
    private void reportCardView(int position, CardModel ci) {
        if (ci == null) {
            return;
        }

        String eventName = null;
        String from = null;

        if (position == secondFocusPosition) {
            eventName = secondPvPrefix();
        } else if (flowStartPosition > 0 && position >= flowStartPosition) {
            eventName = flowPvPrefix();
        } else if (bannerMap.containsKey("" + position)) {
            // For a positioned banner the event value is the banner's title; for all other cards
            // it is the card's send-from title.
            eventName = bannerPvPrefix();
            try {
                PositionedBanner banner = bannerMap.get("" + position);
                from = banner.getTitle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            int typeCode = getTypeCode();
            if (typeCode == 1) {
                eventName = "Feature_CardPV_Man";
            } else if (typeCode == 2) {
                eventName = "Feature_CardPV_WoMan";
            } else if (typeCode == 22) {
                eventName = "Feature_CardPV_Publish";
            } else if (typeCode == 3) {
                eventName = "Feature_CardPV_Free";
            } else {
                eventName = "default";
            }
        }

        if (StringUtil.isEmpty(from)) {
            from = ci.getSendFromTitle();
        }

        // Deduplicates by the value string, so two cards with the same title value produce one
        // channel event per load.
        if (reportedCards.containsKey(from)) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put(eventName, from);


        reportedCards.put(from, eventName);
        DroidUtil.reportEventWithParams(getActivity(), eventName, map);

        try {
            String sk = ActionType.view + "_" + ci.getTitle() + "_card";
            if (!isShown(sk)) {
                StatRecord record = buildReport(ActionType.view, ci.getCard(), ci.getTitle() + "_card");
                reportRecord(record);
                markShown(sk);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Banners whose ad page-view events arrived while the fragment was hidden. The next
     * `reportAdvOnce` call made while visible sends them, using that call's event name, and
     * empties the list.
     */
    private final List<BannerItem> pendingAdvs = new ArrayList<>();

    /**
     * Sets up the carousel for a non-empty list. It creates the scroll task and handler on first
     * use, rebuilds the header, attaches a new adapter and dots, and schedules scrolling. A null
     * or empty list leaves no carousel header at all, because `onLoadFinished` already removed it.
     */
    private void bindBannerList(List<BannerItem> advs) {

        if (advs == null) {
            bannerCount = 0;
            return;
        }
        if (advs.size() == 0) {
            bannerCount = 0;
            return;
        }

        if (autoScrollTask == null) {
            autoScrollTask = new AutoScrollTask(BookCityFragmentChild.this);
        }
        if (handler == null) {
            handler = new Handler();
        }
        bannerCount = advs.size();
        if (bannerAdapter != null) {
            bannerAdapter = null;
        }

        // The channel code also serves as the banner adapter's page limit, for example 2 for
        // "Woman".
        int pageLimit = getTypeCode();
        try {
            initBannerHeader();
            bannerAdapter = new JXImageItemAdapter(advs, getActivity());
            bannerAdapter.setPageLimit(pageLimit);
            advPager.setAdapter(bannerAdapter);
            addSpacerCount(bannerAdapter.getCount());
            restartAutoScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The key includes the channel code, so the carousel card view is sent once per load for
        // each channel code.
        String sk = ActionType.view + "_" + pageLimit + "_轮播图_card";
        if (!isShown(sk)) {
            StatRecord record = buildReport(ActionType.view, null, "轮播图_card");
            reportRecord(record);
            markShown(sk);
        }

    }

    volatile int bannerCount = 0;

    /**
     * Direction of the carousel's back-and-forth auto-scroll.
     */
    enum ScrollDirection {
        TO_UP, TO_DOWN
    }


    /**
     * Event names end with the channel letter. For example, code 2 gives "Feature_Banner_W", and
     * code 100 gives "Feature_Banner_" with no suffix.
     */
    private String bannerEventPrefix() {
        return appendChannelSuffix(new StringBuilder("Feature_Banner_"));
    }

    private String bannerPvPrefix() {
        return appendChannelSuffix(new StringBuilder("Feature_BannerPV_"));
    }

    private String flowEventPrefix() {
        return appendChannelSuffix(new StringBuilder("Feature_Flow_"));
    }

    private String flowPvPrefix() {
        return appendChannelSuffix(new StringBuilder("Feature_FlowPV_"));
    }

    private String secondPvPrefix() {
        return appendChannelSuffix(new StringBuilder("Feature_SecondPV_"));
    }

    /**
     * The channel's letter as BookHotFragment adds it: 1 M, 2 W, 3 F, 22 P, others none.
     */
    private String appendChannelSuffix(StringBuilder sb) {
        int typeCode = getTypeCode();
        if (typeCode == 1) {
            sb.append("M");
        } else if (typeCode == 2) {
            sb.append("W");
        } else if (typeCode == 3) {
            sb.append("F");
        } else if (typeCode == 22) {
            sb.append("P");
        }
        return sb.toString();
    }

    /**
     * Sends the card click event named by channel code, or "default" for other codes. Its value is
     * the card title followed by the book title in 《》. For example, card "Top" and book "X" give
     * "Top《X》".
     */
    public void reportCardClick(String channel, String bookName) {
        HashMap<String, String> map = new HashMap<>();

        String eventName = "";

        int typeCode = getTypeCode();
        if (typeCode == 1) {
            eventName = "Feature_Card_Man";
        } else if (typeCode == 2) {
            eventName = "Feature_Card_WoMan";
        } else if (typeCode == 22) {
            eventName = "Feature_Card_Publish";
        } else if (typeCode == 3) {
            eventName = "Feature_Card_Free";
        } else {
            eventName = "default";
        }
        String from = channel + "《" + bookName + "》";
        map.put(eventName, from);
        DroidUtil.reportEventWithParams(SupperApplication.getInstance(), eventName, map);
    }

    @Override
    public void onItemClick3(View view, int position, ChannelItem priorChannel) {
        if (priorChannel.getLand() != null) {
            JumpTarget land = priorChannel.getLand();
            land.setTempIntentData(buildRouteParams());
            land.setSf(TimedCode.create("101", buildPageParams(priorChannel.getTitle())));
            LandRouter.dispatchLand(BookCityFragmentChild.this.getActivity(), land);

            HashMap<String, String> map = new HashMap<>();
            map.put("Feature_Channel", priorChannel.getTitle());
            DroidUtil.reportEventWithParams(BookCityFragmentChild.this.getActivity(),
                    "Feature_Channel", map);

            try {
                StatRecord record = buildReport(ActionType.click, priorChannel, "子频道_item");
                reportRecord(record);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Route data attached to every landing target opened from this page: the source page name, URL
     * parameters as JSON, the page history built from the host activity's intent, the channel name
     * and this fragment's class name. It needs an attached activity.
     */
    private Map<String, String> buildRouteParams() {
        Map<String, String> params = new HashMap<>();
        params.put("_s_from_m_address_e_", PageName.jin_xuan.name());
        params.put("KEY_FROM_URL_PARAMS", toUrlParamsJson());
        params.put("KEY_FROM_PAGE_HISTORY",
                SupperActivity.buildPageHistoryJson(getActivity().getIntent(),
                        PageName.jin_xuan.name()));
        params.put("get_city_by_channel_name", getChannelName());
        params.put("_s_fragment_cls_name_", this.getClass().getName());
        return params;
    }


    /**
     * Builds one dot per banner, each with 4 dp of margin on both sides, and highlights the first.
     * Nothing happens when the dot row is missing or not visible.
     */
    protected final void addSpacerCount(int count) {
        if (dotsLayout == null) {
            return;
        }
        if (dotsLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        if (dotsLayout.getChildCount() > 0) {
            dotsLayout.removeAllViews();
        }
        int margin = DensityUtil.dip2px(this.getActivity(), 4);
        for (int i = 0; i < count; i++) {
            ImageView circleImage = new ImageView(this.getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            circleImage.setLayoutParams(lp);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            circleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            styleDot(circleImage, i == 0);
            dotsLayout.addView(circleImage);
        }
    }

    /**
     * Highlights one dot and dims the rest. A position past the last dot wraps by modulo; for
     * example, with 3 dots position 4 highlights dot 1.
     */
    protected void selectDot(int position) {
        if (dotsLayout == null) {
            return;
        }
        int childCount = dotsLayout.getChildCount();
        if (childCount == 0) {
            return;
        }
        if (position > childCount - 1) {
            position = position % childCount;
        }
        for (int i = 0; i < childCount; i++) {
            ImageView iv = (ImageView) dotsLayout.getChildAt(i);
            styleDot(iv, i == position);
        }
    }

    /**
     * Both states use the same drawable; only the tint differs, white for the selected dot and
     * `col_gary` for the others.
     */
    private void styleDot(ImageView iv, boolean select) {
        if (select) {
            iv.setImageResource(R.drawable.point_tab_normal);
            iv.setColorFilter(getResources().getColor(
                    R.color.white));
        } else {
            iv.setImageResource(R.drawable.point_tab_normal);
            iv.setColorFilter(getResources().getColor(
                    R.color.col_gary));
        }
    }


    /**
     * Log tag for the card lines written in `reportVisibleRange`.
     */
    private final String logPrefix = "AGCSDFCCX_ABCD";


    /**
     * The range last reported. Positions inside it are skipped on the next report, so only newly
     * visible positions send stats.
     */
    private int visibleStart = -1, visibleEnd = -1;

    private int scrollFirst = -1;
    private int scrollLast = -1;


    /**
     * Sends view stats for positions that entered the visible range. For each position outside the
     * previous range it sends the card event, if a card starts there, and then a stat chosen by
     * the item's view type or data. For example, a previous range of 2–5 and a new range of 4–8
     * process only 6, 7 and 8. Nothing is sent while no cards are registered.
     */
    private void reportVisibleRange(int start, int end) {
        if (cardInfos == null || cardInfos.size() == 0) {
            return;
        }
        // An unchanged range sends nothing and leaves the saved range as it is.
        if (visibleStart == start && visibleEnd == end) {
            return;
        }
        for (int pos = start; pos <= end; pos++) {
            if (pos >= visibleStart && pos <= visibleEnd) {
                continue;//重复的
            }
            CardModel ci = cardInfos.get(toCardIndex(pos));
            if (ci != null) {
                Logger.e(logPrefix, "index=" + toCardIndex(pos) + ",title=" + ci.getTitle());
                reportCardView(pos, ci);
            }
            // Positions past the adapter's data still get the card lookup, but no item-level stat.
            if (pos >= adapter.getDataCount()) {
                continue;
            }
            ListItemModel listItem = (ListItemModel) adapter.getItem(pos).getData();
            Object cObj = listItem.getData();
            if (listItem.getItemViewType() == 15) {
                // The key includes the position, so the same banner at two positions reports
                // twice.
                String bsk = ActionType.view.name() + "_" + "中部banner_item" + "_" + pos;
                if (!isShown(bsk)) {
                    reportRecord(buildReport(ActionType.view, cObj, "中部banner_item"));
                    markShown(bsk);
                }
            } else if (listItem.getItemViewType() == 27) {
                String hsk = ActionType.view.name() + "_" + "阅读喜好_button";
                if (!isShown(hsk)) {
                    reportRecord(buildReport(ActionType.view, cObj, "阅读喜好_button"));
                    markShown(hsk);
                }
            } else if (listItem == focusItem) {
                try {
                    String sk = ActionType.view.name() + "_" + "二级频道_item";
                    if (!isShown(sk)) {
                        if (listItem.getData() == null) {
                            continue;
                        }
                        List<BannerItem> banners = focusItem.getData();
                        if (banners == null || banners.size() <= 0) {
                            continue;
                        }
                        for (BannerItem b : banners) {
                            reportRecord(buildReport(ActionType.view, b, "二级频道_item"));
                            markShown(sk);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (flowStartPosition > 0 && start > flowStartPosition) {
                //流量卡时,只需要报告书籍的展示
                try {
                    if (cObj instanceof Book) {
                        Book book = (Book) cObj;
                        reportBookView(book);
                    } else if (cObj instanceof List) {
                        List books = (List) cObj;
                        if (books.size() > 0) {
                            Iterator<Book> it = books.iterator();
                            while (it.hasNext()) {
                                Book book = it.next();
                                reportBookView(book);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cObj instanceof Book) {
                Book book = (Book) cObj;
                try {
                    reportBookView(book);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (listItem.getItemViewType() == 0 ||
                    listItem.getItemViewType() == 14 ||
                    listItem.getItemViewType() == 26) {
                try {
                    List<Book> books = (List<Book>) cObj;
                    if (books != null && books.size() > 0) {
                        Iterator<Book> it = books.iterator();
                        while (it.hasNext()) {
                            Book book = it.next();
                            reportBookView(book);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (listItem.getItemViewType() == 20) {
                // This record goes straight to storage on every pass that reaches a view-type 20
                // item, with no `shownKeys` check.
                StatUploader.addToDB(buildReport(ActionType.view, null, "找书神器_item"));
            }
        }

        // Saved last, so the next call can skip positions already reported in this range.
        visibleStart = start;
        visibleEnd = end;
    }

    /**
     * Sends a book view stat once per book id in each load, targeted at "<card name>_item" and
     * carrying the book's parameter map.
     */
    private void reportBookView(Book book) {
        try {
            ActionType at = ActionType.view;
            String position = book.getTempCardName() + "_item";
            String sk = at.name() + "_" + book.getBookID();
            if (!isShown(sk)) {
                StatRecord record = buildReport(at, null, position);
                record.addParamForAction(book.buildParamsMap());
                reportRecord(record);
                markShown(sk);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 阅读偏好修改提示对话框
     */
    public static void showHobbyDialog(final Activity activity, int channelId, Bundle extra,
                                       ConfirmDialog.DialogCallback dialogCallback, String... btnText) {
        final AlertDialog localDialog = ShieldBackDialog.create(activity);
        String enter = "立即修改";
        String cancel;
        if (btnText != null && btnText.length > 0) {
            cancel = btnText[0];
            if (btnText.length >= 2) {
                enter = btnText[1];
            }
        } else {
            cancel = "暂不修改";
        }
        View localView = LayoutInflater.from(activity).inflate(R.layout.dialog_skin_change_hobby, null);
        // The wired buttons belong to `localView`, which is set as the window's content after
        // `show()`. The view passed to `setView` is a separate inflation.
        localDialog.setView(activity.getLayoutInflater().inflate(R.layout.dialog_skin_change_hobby, null));
        localDialog.show();
        localDialog.getWindow().setContentView(localView);

        Button confirmBT = (Button) localView.findViewById(R.id.dialog_ok);
        Button cancelBT = (Button) localView.findViewById(R.id.dialog_cancel);
        TextView content = (TextView) localView.findViewById(R.id.dialog_content);
        ImageView clockImage = (ImageView)
                localView.findViewById(R.id.dialog_iv);
        View bgView = localView.findViewById(R.id.dialog_iv_bg_view);
        GradientDrawable bgDrawable = (GradientDrawable) bgView.getBackground();
        confirmBT.setText(enter);
        cancelBT.setText(cancel);

        String sexName = " 出版 ";
        if (channelId == 1) {
            sexName = " 男生 ";
            clockImage.setImageResource(R.drawable.hobby_choice_man);
            bgDrawable.setColor(Color.parseColor("#90C1FE"));
        } else if (channelId == 2) {
            sexName = " 女生 ";
            clockImage.setImageResource(R.drawable.hobby_choic_wowan);
            bgDrawable.setColor(Color.parseColor("#F8A4C6"));
        } else if (channelId == 22) {
            sexName = " 出版 ";
            clockImage.setImageResource(R.drawable.hobby_choice_pub);
            bgDrawable.setColor(Color.parseColor("#5FE6A1"));
        }

        bgView.setBackgroundDrawable(bgDrawable);

        String msg = "我们发现您最近偏爱看" + sexName + "小说，是否将阅读偏好修改为" + sexName + "，方便您找书？";
        SpannableString spanText = new SpannableString(msg);
        // Bolds both occurrences of the label, with offsets taken from the text lengths before
        // each one. For example, with " 男生 " (4 chars) after a 10-char prefix, the spans cover
        // 10–14 and 27–31, since the middle text is 13 chars.
        spanText.setSpan(new StyleSpan(Typeface.BOLD), "我们发现您最近偏爱看".length(), ("我们发现您最近偏爱看" + sexName).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new StyleSpan(Typeface.BOLD), ("我们发现您最近偏爱看" + sexName + "小说，是否将阅读偏好修改为").length(), ("我们发现您最近偏爱看" + sexName + "小说，是否将阅读偏好修改为" + sexName).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setText(spanText);

        // The same extra Bundle goes to both buttons, so the callback reads "new_id" from it.
        confirmBT.setOnClickListener(new ConfirmDialog(dialogCallback, 1, extra, localDialog));
        cancelBT.setOnClickListener(new ConfirmDialog(dialogCallback, 0, extra, localDialog));
    }

    /**
     * Blocks a second save while one is running; the task's `onFinally` clears it.
     */
    boolean hobbyChanging = false;

    /**
     * Saves the new hobby channel without saving books. On success it sends the done event and
     * posts an app event carrying the channel id to this fragment's location. It then broadcasts
     * an explicit change intent to the widget provider, but only while an activity is attached.
     */
    private void changeHobby(final int channelId) {
        if (hobbyChanging) {
            return;
        }
        hobbyChanging = true;
        BookHobbySelectAddTask task = new BookHobbySelectAddTask(getActivity(), channelId) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleSaveResult((Boolean) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
            }

            protected void handleSaveResult(Boolean result) throws Exception {
                super.onSuccess(result);
                try {
                    DroidUtil.reportEventByName("Pre_Tint_Done");
                    AppEvent appEvent = new AppEvent(BookCityFragmentChild.this.getLocation(),
                            SettingService.WHAT_AC);
                    appEvent.setData(channelId);
                    BookCityFragmentChild.this.sendEvent(appEvent);
                    if (BookCityFragmentChild.this.getActivity() == null) {
                        return;
                    }
                    Intent bi = new Intent("com.pelverix.HOBBY_TAG_ID_CHANGED");
                    DroidUtil.sendExplicitBroadcast(BookCityFragmentChild.this.getActivity(), bi,
                            MyAppWidgetProviderNew.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                hobbyChanging = false;
            }
        };
        task.setSaveBooks(false);
        task.execute();
    }

    /**
     * Sends the event on every call; callers deduplicate through `shownKeys`. While the fragment
     * is hidden, the banner is queued instead and flushed by the next visible call.
     */
    private void reportAdvOnce(BannerItem jxModel, String eventName) {
        if (jxModel == null) {
            return;
        }
        if (isReadyToShow()) {
            reportAdv(Adv_Type.self, eventName, jxModel);
            if (pendingAdvs.size() > 0) {
                Iterator<BannerItem> it = pendingAdvs.iterator();
                while (it.hasNext()) {
                    BannerItem jm = it.next();
                    reportAdv(Adv_Type.self, eventName, jm);
                }
                pendingAdvs.clear();
            }
        } else {
            pendingAdvs.add(jxModel);
        }
    }

    /**
     * The event map holds the object as Gson JSON under "config", left out when the object is
     * null, and the ad source name under "source".
     */
    private void reportAdv(Adv_Type advType, String eventName, Object o) {
        HashMap<String, String> map = new HashMap<>();
        if (o != null) {
            map.put("config", JsonUtil.getGson().toJson(o));
        }
        map.put("source", GuideActivity.advTypeName(advType));
        DroidUtil.reportEventWithParams(getActivity(), eventName, map);
    }

    /**
     * The title is added only when it is non-empty; the channel name is always put, even when it
     * is null.
     */
    private Map<String, String> buildPageParams(String from) {
        Map<String, String> params = new HashMap<>();
        if (StringUtil.isNotEmpty(from)) {
            params.put("title", from);
        }
        params.put("channel", getChannelName());
        return params;
    }

    /**
     * 关闭列表项动画
     */
    public static void disableItemAnimation(RecyclerView mRecyclerView) {
        if (mRecyclerView == null) {
            return;
        }
        try {
            mRecyclerView.getItemAnimator().setAddDuration(0);
            mRecyclerView.getItemAnimator().setChangeDuration(0);
            mRecyclerView.getItemAnimator().setMoveDuration(0);
            mRecyclerView.getItemAnimator().setRemoveDuration(0);
            ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the card title values already reported to their event name for this load; `resetState`
     * clears it.
     */
    final Map<String, String> reportedCards = new HashMap<>();

    /**
     * Maps a tag id string to the tag's card, rebuilt on each `buildChannelCards`. A header click
     * reads its title and send-from title from here.
     */
    private Map<String, CardModel> cardTypeMap = new HashMap<>();


    private AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * Records made while the fragment was not ready to show. They are written only when a later
     * `reportRecord` call runs while the fragment is ready.
     */
    private final List<StatRecord> pendingRecords = new ArrayList<>();

    /**
     * While the fragment is ready to show, the new record is written first and then every queued
     * record. Otherwise the record joins the queue. Null records are ignored.
     */
    private void reportRecord(StatRecord record) {
        if (record == null) {
            return;
        }
        if (isReadyToShow()) {
            StatUploader.addToDB(record);
            if (pendingRecords.size() > 0) {
                Iterator<StatRecord> it = pendingRecords.iterator();
                while (it.hasNext()) {
                    StatRecord sr = it.next();
                    StatUploader.addToDB(sr);
                }
                pendingRecords.clear();
            }
        } else {
            pendingRecords.add(record);
        }
    }

    @Override
    public void callback(Book book, int position, int secondAction, SendStat from) {
        openBookFromCard(position, book, from);
    }

    @Override
    public Map<String, Object> getExtraParams() {
        Map<String, Object> map = new HashMap<>();
        map.put("channel", getChannelName());
        return map;
    }

    @Override
    public boolean onReadBtnClick(SendStat ss, Book book, int position, Object passObj) {
        if (book != null) {
            TimedCode tc = null;
            if (flowStartPosition > 0 && position >= flowStartPosition) {
                tc = TimedCode.create("097", null);
            } else {
                String from = null;
                if (ss != null) {
                    from = ss.getTagName();
                }
                tc = TimedCode.create("093", buildPageParams(from));
            }
            if (book.getReplaceType() == 1) {
                String from = null;
                if (ss != null) {
                    from = ss.getTagName();
                }
                tc = TimedCode.create("090",
                        buildPageParams(from));
            }
            Intent bookIntent;
            if (book.canReading()) {
                bookIntent = BookReadingActivityNew.createIntentByBookId(
                        getActivity(), book.getBookID());
            } else {
                bookIntent = BookDetailsActivity.createIntent(getActivity(),
                        book.getBookID(), book.getBookTitle(), passObj.getClass().getName());
            }
            if (tc != null) {
                SupperActivity.attachPageFrom(tc, bookIntent);
            }
            startActivity(bookIntent);
            try {
                StatRecord record = buildReport(ActionType.click, null, book.getTempCardName() + "_item");
                record.addParamForAction(book.buildParamsMap());
                reportRecord(record);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    View freeHeader = null;

    private List<ChannelItem> freeChannels;

    @Override
    protected void loadData3() {
        reportRecord(buildReport(ActionType.view, null, PageName.page_self.name()).addPageHistoryMap(getIntentParams()));

        startLoadData2("loadData()", isReadyToLoad(), getChannelId());
    }


    /**
     * 免费频道入口Header
     */
    private void addFreeHeader() {
        if (!isFreeChannel()) {
            return;
        }
        if (freeHeader != null) {
            recyclerView.removeHeaderView(freeHeader);
            freeHeader = null;
        }
        List<TagRef> refList = cityData.getFreeTabs();
        if (refList == null || refList.size() == 0) {
            return;
        }

        ensureLayoutInflater();
        freeHeader = layoutInflater.inflate(R.layout.hot_frag_free_header, recyclerView, false);
        ImageView iv1 = (ImageView) freeHeader.findViewById(R.id.hot_frag_free_header_img);
        ImageView iv2 = (ImageView) freeHeader.findViewById(R.id.hot_frag_free_header_img2);

        int margin = DensityUtil.dip2px(getActivity(), 46);

        int width = (SupperApplication.getScreenWidth() - margin) / 2;
        int height = Math.round(width * 150 * 1.0f / (471));
        BitmapUtils.setLayoutParamsByPX(iv1, width, height);
        BitmapUtils.setLayoutParamsByPX(iv2, width, height);

        SparseIntArray sparseIntArray = new SparseIntArray();
        sparseIntArray.put(1, R.drawable.free_for_man);
        sparseIntArray.put(2, R.drawable.free_for_woman);
        sparseIntArray.put(22, R.drawable.free_for_pub);

        ImageView[] ivv = new ImageView[]{iv1, iv2};

        for (int i = 0; i < ivv.length; i++) {
            if (i >= refList.size()) {
                break;
            }
            TagRef ref = refList.get(i);
            // An entry with an empty tag id still uses up its image slot but leaves that image
            // unset.
            if (StringUtil.isEmpty(ref.getTagId())) {
                continue;
            }
            String refKey = ref.getTagId();
            // "FreeWoman" gives 2, "FreePublish" gives 22, and any other tag id gives 1. Each of
            // these ids has both an image and a tab, so the lookups below find entries.
            int tabID = 1;
            if ("FreeWoman".equalsIgnoreCase(refKey)) {
                tabID = 2;
            } else if ("FreePublish".equalsIgnoreCase(refKey)) {
                tabID = 22;
            }
            int imgResID = sparseIntArray.get(tabID);

            ivv[i].setImageResource(imgResID);
            ivv[i].setTag(tabID);
            ivv[i].setOnClickListener(this);

            CategoryTab categoryTab = channelTabs.get(tabID);
            StatRecord record = buildReport(ActionType.view, null, "非偏好免费频道入口_button");
            record.addParamForAction("title", categoryTab.getName());
            // This view stat goes straight to storage and is sent on every load, without the
            // visibility queue or a `shownKeys` check.
            StatUploader.addToDB(record);
        }

        recyclerView.addHeaderView(freeHeader);
    }

    private boolean isFreeChannel() {
        String channel = isReadyToLoad();
        return "free".equalsIgnoreCase(channel);
    }


    private void addFooterView() {
        recyclerView.addFooterView(MainActivity.createSpacerView(getActivity()));
    }

    private void setLoadMoreView() {
        recyclerView.setOnLoadMoreView(new RefreshFooterLayout(getActivity()));
    }

    /**
     * Holds the fragment weakly, so the six-second hide posted on `advImage` does not keep the
     * fragment alive. If the fragment is gone by then, it does nothing.
     */
    private static class HideBannerTask implements Runnable {
        private final WeakReference<BookCityFragmentChild> childRef;

        public HideBannerTask(BookCityFragmentChild child) {
            this.childRef = new WeakReference<BookCityFragmentChild>(child);
        }

        @Override
        public void run() {
            if (childRef.get() == null) {
                return;
            }
            childRef.get().advImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (advImage == v) {
            if (cityData != null) {
                BannerItem banner = cityData.getRecomendBanner();
                if (banner != null) {
                    StatUploader.addToDB(buildReport(ActionType.click, banner, "底部悬浮banner"));
                    StatRecord record = buildReport(ActionType.click, banner, "精选底部非常驻广告_item");
                    reportRecord(record);
                    JumpTarget land = banner.getLand();
                    if (land != null) {
                        land.setTempIntentData(buildRouteParams());
                        land.setSf(TimedCode.create("096", buildPageParams(banner.getTitle())));
                        LandRouter.dispatchLand(BookCityFragmentChild.this.getActivity(), land);
                    }
                }
            }
        } else if (v.getId() == R.id.hot_frag_free_header_img || v.getId() == R.id.hot_frag_free_header_img2) {
            int tabID = (Integer) v.getTag();
            CategoryTab categoryTab = channelTabs.get(tabID);
            if (categoryTab == null) {
                return;
            }
            StatRecord record = buildReport(ActionType.click, null, "非偏好免费频道入口_button");
            record.addParamForAction("title", categoryTab.getName());
            StatUploader.addToDB(record);

            Intent intent = HotActivity.createIntent(getActivity(), 3, "免费");
            intent.putExtra("get_city_by_channel_name", categoryTab.getName());
            startActivity(intent);
        }
    }

    /**
     * Position compared in `reportCardView` to pick the second-focus event; `buildChannelCards`
     * sets it when the focus card is inserted, and `resetState` resets it to -1.
     */
    private volatile int secondFocusPosition = -1;
    /**
     * When non-zero, positions at or after it count as flow cards for click codes and event names;
     * `resetState` sets it to 0.
     */
    private volatile int flowStartPosition = 0;

}
