/*
 * Base screen for browsing a category's books: it wires a collapsing app bar, a pull-to-refresh
 * frame, a wrapped recycler list with a header spacer and a load-more footer, and horizontal tag
 * rows whose selection sets the audience, status, charge, order and category-id filters. onCreate
 * runs initPreset first, then reads the "category" extra; without one it hands loading to
 * onReloadRequested(true) and skips the first loadPage. Tag clicks update the filter fields and
 * title labels in MyOnTagListener, then request a reload through setLoadingState or
 * onReloadRequested. A static click counter blocks further tag clicks until releaseTagClickLock is
 * called. Book and tag views and clicks are written as StatRecords, with each book id and tag name
 * logged as viewed once per screen.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import enums.BookStatus;
import enums.ChargeType;
import enums.HobbyTagEnum;

import analytics.ActionType;
import analytics.StatRecord;

import app.bookmodel.BookSummary;
import app.stats.StatUploader;
import app.stats.TimedCode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.core.ThemeManager;

import com.pelverix.R;
import com.pelverix.adapter.BaseClassifyAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.model.Category;
import com.pelverix.util.AppPreferences;
import com.pelverix.widget.PtrRefreshHeader;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.InjectView;

/**
 * 按分类浏览
 */
public abstract class BaseClassifyActivity<Adapter extends BaseClassifyAdapter> extends
        SupperActivity implements View.OnClickListener, WrapRecyclerView.LoadMoreListener,
        WrapRecyclerView.ItemClickListener, PtrHandler {

    //栏目标题
    private String pageTitle;

    //无数据占位view所有父view
    private FrameLayout headerSpacer;

    //无数据占位view
    private View noDataView;

    //错误view
    private View errorView;

    //占位view高度
    private int emptyViewHeight;

    //返回按钮
    @InjectView(R.id.act_classify_bar_icon_left)
    protected View backIcon;

    //标题中间区域
    @InjectView(R.id.act_classify_bar_middle)
    protected View barMiddle;

    //标题栏标题tv
    @InjectView(R.id.act_classify_bar_title)
    protected TextView barTitle;

    //吸顶标识
    @InjectView(R.id.act_classify_bar_hung_flag)
    protected View hungFlag;

    /**
     * Right-hand bar icon; its clicks go to onRightIconClick, which does nothing here.
     */
    @InjectView(R.id.act_classify_bar_right)
    protected ImageView barRight;

    //刷新view
    @InjectView(R.id.act_classify_refresh_layout)
    protected PtrFrameLayout refreshLayout;

    //refreshLayout的自定义header
    protected PtrRefreshHeader refreshHeader;

    /**
     * Collapsing bar; its offset listener in setupScrollListeners toggles hungFlag, barMiddle and
     * the title text.
     */
    @InjectView(R.id.act_classify_app_bar_layout)
    protected AppBarLayout appBar;

    /**
     * watchTagVisibility only looks at the first child of this container and expects it to be a
     * TagLayout.
     */
    @InjectView(R.id.act_classify_tag_container)
    protected LinearLayout tagContainer;

    //列表view
    @InjectView(R.id.act_classify_recycler_view)
    protected WrapRecyclerView recyclerView;

    //加载中蒙板layout
    @InjectView(R.id.act_classify_mater_layout)
    protected LinearLayout materLayout;

    //加载中蒙板view
    @InjectView(R.id.act_classify_refresh_mater)
    protected MaterialHeader materHeader;

    /**
     * Divider under the bar, shown only when the current theme name is "wb".
     */
    @InjectView(R.id.act_classify_bar_line)
    protected View barLine;

    //列表Adapter
    protected Adapter adapter;

    //当前分类数据
    protected Category category;

    //排序规则
    protected Order order;
    //AppBarLayout滑动偏移
    protected int appBarOffset = 0;

    //列表滚动y值
    protected int scrollY = 0;

    //当前页号
    protected int page = 1;

    //当前分类ID
    protected String categoryId = "";

    //当前连载状态
    protected BookStatus bookStatus = BookStatus.Unknown;

    //当前人群性别
    protected HobbyTagEnum audience = HobbyTagEnum.woman;

    //计费类型
    protected ChargeType chargeType = ChargeType.Default;

    //标题分类label
    protected String categoryLabel = "";

    //标题状态label
    protected String statusLabel = "";

    //标题计费label
    protected String chargeLabel = "";

    //标题排序label
    protected String orderLabel = "按热门";
    /**
     * Ids of books already logged as viewed, so scrolling back over a book does not log it again;
     * cleared in onDestroy.
     */
    private final ArrayList<String> loggedBookIds = new ArrayList<>();
    /**
     * Tag names already logged as viewed; the key is the name alone, so two String-extra tags with
     * the same name log once between them.
     */
    private final ArrayList<String> loggedTagNames = new ArrayList<>();
    /**
     * Static, so one counter is shared by every instance of every subclass in the process. A tag
     * click increments it, any nonzero value makes TagLayout ignore further tag clicks, and
     * releaseTagClickLock lowers it again.
     */
    private static AtomicLong pendingTagClicks = new AtomicLong();

    /**
     * Set lazily to 1dp in pixels by adjustHeaderHeight; the non-empty spacer height is five times
     * this value.
     */
    private int spacerHeight = 0;
    /**
     * This class only reads the flag; while it is true, load-more, pull refresh and
     * setLoadingState(true) are all refused.
     */
    protected boolean loading = false;
    /**
     * When true, onLoadMore stops at once and shows a "no more" toast instead of calling loadMore.
     */
    protected boolean noMoreData = false;

    /**
     * A retry from the base activity reloads the first page with showLoad true, the same as
     * onCreate and the error view's button.
     */
    @Override
    protected void onRetryClick(){
        loadPage(true);
    }

    /**
     * Compares the theme name at call time; onCreate calls it once, so a theme change later does
     * not update the divider through this path.
     */
    private void updateDividerVisibility() {
        if ("wb".equals(ThemeManager.getInstance().getThemeName())) {
            barLine.setVisibility(View.VISIBLE);
        } else {
            barLine.setVisibility(View.GONE);
        }
    }

    //设置栏目标题
    protected void setPageTitle(String pageTitle){
        // If set before the category is read, for example in initPreset, the value survives only
        // when no category extra is passed, because onCreate replaces it with the category name.
        // It is the title shown while the app bar is not fully collapsed.
        this.pageTitle = pageTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view is wired or the intent is read, so subclasses can prepare state
        // that the steps below use.
        initPreset();

        // Clears a counter that another screen may have left raised; otherwise every tag click on
        // this screen would be ignored.
        pendingTagClicks.set(0);

        int lastHobby = AppPreferences.getHobbyLastSendTagId();
        // Replaces the field's woman default with the audience last saved in preferences, and
        // createAudienceTags marks that tag as selected.
        audience = HobbyTagEnum.fromValue(lastHobby);

        category = (Category) getIntent().getSerializableExtra("category");
        boolean loadPageDefer = false;
        // With no category extra the first load is deferred: onReloadRequested(true) must fetch
        // the category itself, and loadPage is not called below.
        if (category == null) {
            loadPageDefer = true;
            //未传分类时交由子类重新加载
            onReloadRequested(true);
        } else {
            pageTitle = category.getName();
        }
        // Fallback title "其它" when the category has no name or none was set.
        if (StringUtil.isEmpty(pageTitle)) {
            pageTitle = "其它";
        }
        // The frame's header view must be a PtrRefreshHeader, or this cast throws; the same object
        // is registered as a UI handler below.
        refreshHeader = (PtrRefreshHeader) refreshLayout.getHeaderView();
        barTitle.setText(pageTitle);
        backIcon.setOnClickListener(this);
        barRight.setOnClickListener(this);
        barMiddle.setOnClickListener(this);

        // Skips child layout while a pull refresh is running and swallows any layout exception, so
        // the list is not relaid out as its data is replaced mid-refresh.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        return;
                    }
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        String emptyMessage = getEmptyMessage();
        // Must run before loadPage: handleLoadError and adjustHeaderHeight use the headerSpacer,
        // noDataView, errorView and emptyViewHeight created here.
        setupEmptyViews(emptyMessage);
        // createAdapter is called once, after the header spacer has been added to the list.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(this);
        recyclerView.setOnItemClickListener(this);
        refreshLayout.setPtrHandler(this);
        refreshLayout.addPtrUIHandler(refreshHeader);
        // Horizontal drags, such as swiping a tag row, do not start a pull refresh.
        refreshLayout.disableWhenHorizontalMove(true);

        materHeader.setColorSchemeColors(new int[]{0xff529bff});

        recyclerView.setRippleResource(R.drawable.item_ripple_def);

        // Installs the offset and scroll listeners that keep appBarOffset and scrollY current;
        // checkCanDoRefresh depends on both.
        setupScrollListeners();

        updateDividerVisibility();

        // Only a screen opened with a category starts its first load here, with the loading
        // indicator requested.
        if (!loadPageDefer) {
            loadPage(true);
        }

        // The footer is set last; onLoadMore and its footer state depend on it.
        setupFooter();
    }

    //标签栏滚动或首次布局后上报可见标签
    protected void watchTagVisibility() {
        // Only the first child is checked, so a tag row placed at any other index is never
        // watched.
        View scrollChild = tagContainer.getChildAt(0);

        if (scrollChild instanceof TagLayout) {
            final TagLayout currentTagLayout = (TagLayout) scrollChild;
            // Every horizontal scroll rechecks which labels are on screen; the dedupe list keeps
            // repeats from being logged.
            currentTagLayout.setOnTagScrollListener(new OnTagScrollListener() {
                @Override
                public void onTagScroll(View view, int x, int y, int oldx, int oldy) {
                    reportVisibleTags(view);
                }
            });

            // Labels have no visible rect until laid out, so the first report waits for a global
            // layout; the listener removes itself so it fires once.
            currentTagLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Only report once after the first layout
                    currentTagLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Calculate visibility of items and report the visible ones
                    reportVisibleTags((View) currentTagLayout.getContentLayout());
                }
            });
        }
    }

    /**
     * getLocalVisibleRect is true for any label partly inside the scroll window. Scanning stops at
     * the first visible child whose view tag is not a Tag, or whose extra is not a String, so rows
     * of audience, status or order tags (enum or Order extras) log nothing. Only category rows
     * with String ids are reported. Off-screen labels are skipped and the scan goes on.
     */
    private void reportVisibleTags(View view) {
        if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;
            for (int i = 0, len = layout.getChildCount(); i < len; i++) {
                View childView = layout.getChildAt(i);
                Rect rect = new Rect();
                if (childView.getLocalVisibleRect(rect)) {
                    Object tag2 = childView.getTag();
                    if (tag2 instanceof Tag) {
                        Tag tag = (Tag) tag2;

                        if (tag.getTagExtra() instanceof String) {
                            String tagName = tag.getTagName();

                            if (!loggedTagNames.contains(tagName)) {
                                loggedTagNames.add(tagName);

                                Map<String, Object> actionParams = tag.getActionParams();

                                // Each newly seen tag becomes one view record with target
                                // "标签_button", carrying the tag's name and extra as action params.
                                StatRecord pageLog = createPageLog(analytics.ActionType.view,
                                        getPageName(),
                                        "标签_button",
                                        getBehaviorExtras(),
                                        actionParams);
                                StatUploader.addToDB(pageLog);
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backIcon) { //返回按钮被点击了
            finish();
        } else if (v == barRight) { //右侧按钮被点击了
            onRightIconClick();
        } else if (v == barMiddle) { //顶部标题区域被点击了
            // barMiddle is enabled only while the bar is fully collapsed, so this tap expands it.
            // appBarOffset is zeroed at once so checkCanDoRefresh does not wait for the listener.
            appBarOffset = 0;
            appBar.setExpanded(true);
        }
    }

    //设置AppBarLayout滚动监听和列表滚动监听
    private void setupScrollListeners() {
        // offset is 0 when fully expanded and -height when fully collapsed. For example, with
        // height 300 an offset of -300 counts as collapsed, and the title becomes the joined
        // labels: with statusLabel "连载，", orderLabel "按最新" and the other two empty, it reads
        // "连载，按最新".
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                appBarOffset = offset;
                int totalHeight = appBar.getHeight();
                // A height of 0 means the bar has not been laid out yet; the flag is hidden and
                // the title tap disabled rather than treating every offset as collapsed.
                if (totalHeight == 0) {
                    hungFlag.setVisibility(View.GONE);
                    barMiddle.setEnabled(false);
                } else {
                    if (offset <= -totalHeight) {
                        if (hungFlag.getVisibility() != View.VISIBLE) {
                            hungFlag.setVisibility(View.VISIBLE);
                        }
                        barMiddle.setEnabled(true);
                        barTitle.setText(categoryLabel + statusLabel + chargeLabel + orderLabel);
                    } else {
                        if (hungFlag.getVisibility() != View.GONE) {
                            hungFlag.setVisibility(View.GONE);
                        }
                        barMiddle.setEnabled(false);
                        barTitle.setText(pageTitle);
                    }
                }
            }
        });

        // scrollY is the running sum of vertical deltas and is the value checkCanDoRefresh tests
        // for zero; it is not read back from the list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Scroll callbacks can arrive after the screen is torn down; nothing is updated or
                // logged then.
                if (isSelfDestoryed()) {
                    return;
                }
                scrollY += dy;
                // When a scroll reports while the list is idle, such as one caused by layout, and
                // the sum is at or above the top, the bar is reopened so header and list stay in
                // step.
                if (BaseClassifyActivity.this.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    if (scrollY <= 0) {
                        appBar.setExpanded(true);
                    }
                }

                if (adapter == null) {
                    return;
                }

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                if (!(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                int totalCount = adapter.getItemCount();


                // Skips the pass when nothing is visible (positions of -1) or the last visible
                // position is beyond the adapter's count, so getItem below stays in range.
                if (lastVisiblePosition < firstVisiblePosition || firstVisiblePosition < 0 || lastVisiblePosition >= totalCount) {
                    return;
                }

                // Logs only BookSummary items, once per book id, as view records with target
                // "书籍_item".
                for (int l = firstVisiblePosition; l <= lastVisiblePosition; l++) {
                    Object obj = adapter.getItem(l).getData();
                    if (obj instanceof BookSummary) {
                        BookSummary bookSummary = (BookSummary) obj;
                        String bookId = bookSummary.getId();
                        if (!loggedBookIds.contains(bookId)) {
                            loggedBookIds.add(bookId);
                            StatRecord pageLog = createPageLog(analytics.ActionType.view, getPageName(), "书籍_item", getBehaviorExtras(), bookSummary.buildParamsMap());
                            StatUploader.addToDB(pageLog);
                        }
                    }
                }

            }
        });
    }

    //设置header和无数据view
    private void setupEmptyViews(String emptyMessage) {
        // The spacer starts 5dp tall with a 5dp top padding and a grey background; handleLoadError
        // later puts the no-data or error view inside it.
        int h = DensityUtil.dip2px(this, 5);
        RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        headerSpacer = new FrameLayout(this);
        headerSpacer.setLayoutParams(rlp);
        headerSpacer.setBackgroundColor(0xfff6f6f6);
        headerSpacer.setPadding(0, h, 0, 0);
        recyclerView.addHeaderView(headerSpacer);

        // Inflated with no parent so the view can be added to headerSpacer later; a null or empty
        // subclass message falls back to the default text.
        noDataView = LayoutInflater.from(this).inflate(R.layout.layout_with_out_data, null);
        TextView messageTv = (TextView) noDataView.findViewById(R.id.tv_without_data_msg);
        messageTv.setText(StringUtil.isEmpty(emptyMessage) ? "该标签没有书籍哟，换个试试吧" : emptyMessage);

        errorView = LayoutInflater.from(this).inflate(R.layout.layout_error_on_retry_view, null);
        noDataView.setBackgroundColor(Color.WHITE);
        errorView.setBackgroundColor(Color.WHITE);

        // The error view's retry button reloads with the indicator, like onRetryClick.
        errorView.findViewById(R.id.layout_error_on_retry_view_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage(true);
            }
        });

        // emptyViewHeight is the screen height less 260dp. For example, a 1920px-tall screen at
        // density 3 gives 1920 - 780 = 1140px for the placeholder.
        DisplayMetrics dm = new DisplayMetrics();
        Display display = DensityUtil.getDisplay(this);
        display.getMetrics(dm);

        int itemHeight = dm.heightPixels;
        int cellHeight = DensityUtil.dip2px(this, 260);

        emptyViewHeight = itemHeight - cellHeight;
    }

    //处理加载失败
    protected void handleLoadError(Exception e) {
        // Old items are removed first so the placeholder is not shown under stale rows.
        clearAdapter();
        headerSpacer.setVisibility(View.VISIBLE);
        // The spacer holds at most one of noDataView or errorView; removing the old one first also
        // keeps the reused view from already having a parent when it is added again.
        if (headerSpacer.getChildCount() > 0) {
            headerSpacer.removeAllViews();
        }
        adjustHeaderHeight(true);
        String msg = "网络无法连接";
        // A null exception means the load succeeded but was empty, so the no-data view is shown. A
        // real failure shows the error view, worded "网络无法连接" when no network is available and
        // "加载失败，请稍后再试！" otherwise.
        if (e == null) {
            headerSpacer.addView(noDataView);
        } else {
            if (NetworkUtil.isAvailable(SupperApplication.getAppContext())) {
                msg = "加载失败，请稍后再试！";
            }

            TextView errMsgTv = (TextView) errorView.findViewById(R.id.layout_error_on_retry_view_err_msg);
            errMsgTv.setText(msg);
            headerSpacer.addView(errorView);
        }
    }

    //调节占位view高度
    protected void adjustHeaderHeight(boolean empty) {
        // With empty true the spacer fills emptyViewHeight; otherwise it is 5dp (five times the
        // cached 1dp). The params are applied only on a change, which avoids a relayout on every
        // load.
        if (spacerHeight == 0) {
            spacerHeight = DensityUtil.dip2px(this, 1);
        }
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) headerSpacer.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        boolean needUpdate = false;
        if (empty) {
            if (layoutParams.height != emptyViewHeight) {
                layoutParams.height = emptyViewHeight;
                needUpdate = true;
            }
        } else {
            int spacerHeight_ = spacerHeight * 5;
            if (layoutParams.height != spacerHeight_) {
                layoutParams.height = spacerHeight_;
                needUpdate = true;
            }
        }
        if (needUpdate) {
            headerSpacer.setLayoutParams(layoutParams);
        }
    }

    //右侧按钮点击，子类按需重写
    protected void onRightIconClick() {
    }

    //构造tagLayout
    protected TagLayout createTagLayout(Tag[] tags) {
        // Default tag rows use a 6dp top and bottom margin around each label.
        return createTagLayout(tags, DensityUtil.dip2px(this, 6));
    }

    /**
     * Labels are 25dp tall with 15dp side padding, and every row reports selections to a new
     * MyOnTagListener. Labels are drawn only when tags are given.
     */
    protected TagLayout createTagLayout(Tag[] tags, int paddingMargin) {
        TagLayout tagLayout = new TagLayout(this);
        int h = DensityUtil.dip2px(this, 25);
        int pd = DensityUtil.dip2px(this, 15);
        tagLayout.setTagHeight(h);
        tagLayout.setTagMargin(0, paddingMargin, 0, paddingMargin);
        tagLayout.setTagPadding(pd, 0, pd, 0);
        tagLayout.setOnTagListener(new MyOnTagListener());

        if (tags != null && tags.length != 0) {
            tagLayout.addTags(tags);
            tagLayout.drawTagViews();
        }
        return tagLayout;
    }

    //构建人群标签数据
    protected Tag[] createAudienceTags() {
        // The tag matching the audience restored in onCreate starts selected.
        return new Tag[]{
                Tag.newTag("女生原创", HobbyTagEnum.woman, audience == HobbyTagEnum.woman),
                Tag.newTag("男生原创", HobbyTagEnum.man, audience == HobbyTagEnum.man),
                Tag.newTag("出版图书", HobbyTagEnum.publish, audience == HobbyTagEnum.publish)
        };
    }

    //构建连载标签数据
    protected Tag[] createStatusTags() {
        // "全部" always starts selected, whatever bookStatus currently holds.
        return new Tag[]{
                Tag.newTag("全部", BookStatus.Unknown, true),
                Tag.newTag("连载", BookStatus.Writing, false),
                Tag.newTag("完结", BookStatus.Completed, false)
        };
    }

    //构建排序标签数据
    protected Tag[] createOrderTags() {
        // Cartoon categories get three order tags without "按收藏". Traced: cartoon gives [按热门(1),
        // 按最新(2), 按评分(3)]; otherwise [按热门(1), 按收藏(5), 按最新(2), 按评分(3)], with start moving one slot
        // per added tag.
        boolean cartoon = category != null && category.isCartoon();
        int num = cartoon ? 3 : 4;
        Tag[] tags = new Tag[num];
        int start = 0;
        tags[start] = Tag.newTag("按热门", new Order(1, "按热门"), true);
        if (!cartoon) {
            start++;
            tags[start] = Tag.newTag("按收藏", new Order(5, "按收藏"), false);
        }
        start++;
        tags[start] = Tag.newTag("按最新", new Order(2, "按最新"), false);
        start++;
        tags[start] = Tag.newTag("按评分", new Order(3, "按评分"), false);
        return tags;
    }

    /**
     * Lowers the shared counter by one but not below zero; once it reaches zero, tag clicks are
     * accepted again.
     */
    protected void releaseTagClickLock() {
        if (pendingTagClicks.get() > 0) {
            pendingTagClicks.decrementAndGet();
        }
    }

    //清空adapter
    private void clearAdapter() {
        // Notifies the adapter only when there was something to clear.
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // The shared click counter is reset only when an adapter exists; the dedupe lists are
        // always cleared.
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
            pendingTagClicks.set(0);
        }
        loggedBookIds.clear();
        loggedTagNames.clear();
    }

    @Override
    public boolean onLoadMore() {
        // Refuses while there is no more data, a load is running, a pull refresh is active or the
        // loading overlay is up. It ends the footer's loading state either way and toasts only in
        // the no-more-data case.
        if (noMoreData || loading || refreshLayout.isRefreshing() || materLayout.getVisibility() == View.VISIBLE) {
            recyclerView.refreshLoadMoreComplete();
            if (noMoreData) {
                ToastUtil.show(BaseClassifyActivity.this, "没有更多了～");
            }
            return false;
        }
        loadMore();
        return true;
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Positions outside the adapter's range, for example from header or footer views, are
        // ignored.
        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }

        String name = this.getClass().getSimpleName();
        // Uses code "012" when the concrete class is named ClassifyDetailsActivity and "016" for
        // any other subclass; the code goes into the page-from map below.
        String tc = "ClassifyDetailsActivity".equalsIgnoreCase(name) ? "012" : "016";

        Object itemData = adapter.getItem(position).getData();

        Intent intent = null;
        if (itemData instanceof app.bookmodel.BookSummary) {
            app.bookmodel.BookSummary book = (app.bookmodel.BookSummary) itemData;
            // The source tag is the class name plus "_b" for BookSummary items and "_a" for Book
            // items.
            intent = BookDetailsActivity.createIntent(this, book.getId(), book.getTitle(), name + "_b");
            // A page-from map built from the code and page title is attached only when this screen
            // has no page-from URL of its own.
            if (getPageFromUrl() == null) {
                app.stats.TimedCode map = app.stats.TimedCode.createTitleMap(tc, pageTitle);
                SupperActivity.attachPageFrom(map, intent);
            }
            startActivity(intent);
            StatRecord pageLog = createPageLog(analytics.ActionType.click, getPageName(), "书籍_item", getBehaviorExtras(), book.buildParamsMap());
            StatUploader.addToDB(pageLog);
        } else if (itemData instanceof Book) {
            Book book = (Book) itemData;
            intent = BookDetailsActivity.createIntent(this, book.getBookID(), book.getBookTitle(), name + "_a");
            if (getPageFromUrl() == null) {
                app.stats.TimedCode map = app.stats.TimedCode.createTitleMap(tc, pageTitle);
                SupperActivity.attachPageFrom(map, intent);
            }
            startActivity(intent);
            // The Book itself is passed as action params, so createPageLog serializes it with
            // Gson.
            StatRecord pageLog = createPageLog(analytics.ActionType.click, getPageName(), "书籍_item", getBehaviorExtras(), book);
            StatUploader.addToDB(pageLog);
        }
    }

    @Override
    public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
        // A pull refresh may start only when the app bar is fully expanded and the list sum of
        // scroll deltas is back at zero.
        return appBarOffset == 0 && scrollY == 0;
    }

    @Override
    public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
        // A refresh started during another load is ended at once instead of issuing a second
        // request (the frame is already refreshing when it calls this).
        if (loading || materLayout.getVisibility() == View.VISIBLE) {
            refreshLayout.refreshComplete();
            return;
        }
        // Both refresh paths in this class, this one and setLoadingState, pass false; onCreate and
        // the retry paths pass true.
        loadPage(false);
    }

    //设置加载状态
    protected void setLoadingState(boolean loading) {
        // Ignored while loading or refreshing. Otherwise it shows the overlay, starts its
        // animation and requests a page; while the overlay is visible, load-more and pull refresh
        // are refused. Passing false hides the overlay and resets its header.
        if (loading) {
            if (this.loading || refreshLayout.isRefreshing()) {
                return;
            }
            materLayout.setVisibility(View.VISIBLE);
            materHeader.onUIRefreshBegin(null);
            loadPage(false);
        } else {
            materLayout.setVisibility(View.GONE);
            materHeader.onUIReset(null);
        }
    }

    //自定义footer
    private void setupFooter() {
        // The inherited inflater must be initialised before use; the footer is forced to full
        // width and 45dp tall.
        initInflater();
        View footerView = inflater.inflate(R.layout.refresh_footer_2, recyclerView, false);
        ViewGroup.LayoutParams params = footerView.getLayoutParams();
        int height = DensityUtil.dip2px(this, 45);
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            footerView.setLayoutParams(params);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = DensityUtil.dip2px(this, 45);
        }
        recyclerView.setOnLoadMoreView(new SignDetailActivity.LoadMoreFooterView(footerView));
    }

    /**
     * Same record without action params.
     */
    public StatRecord createPageLog(ActionType action, String page, String target, Object pageParams) {
        return createPageLog(action, page, target, pageParams, null);
    }

    /**
     * The parent page is this screen's page key, and page params are stored as Gson JSON. String
     * action params are used as they are when not empty, and other objects are serialized to JSON.
     * A failure serializing action params is printed and the record is still returned without
     * them.
     */
    public StatRecord createPageLog(ActionType action, String page, String target, Object pageParams, Object actionParams) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(page);
        statRecord.setParentPage(getPageKey());
        if (pageParams != null) {
            String pageParamsJson = JsonUtil.getGson().toJson(pageParams);
            statRecord.setPageParams(pageParamsJson);
        }
        try {
            if (actionParams != null) {
                if (actionParams instanceof String) {
                    String params = (String) actionParams;
                    if (StringUtil.isNotEmpty(params)) {
                        statRecord.setActionParams(params);
                    }
                } else {
                    String actionParamsJson = JsonUtil.getGson().toJson(actionParams);
                    statRecord.setActionParams(actionParamsJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        statRecord.setAction(action.name());
        statRecord.setTarget(target);
        return statRecord;
    }

    /**
     * Called by TagLayout after a click has restyled the row and raised the shared counter.
     */
    static interface OnTagListener {
        public void onTagSelected(Tag tag);
    }

    /**
     * Gets the inner LinearLayout rather than the scroll view, which is what reportVisibleTags
     * looks for.
     */
    static interface OnTagScrollListener {
        public void onTagScroll(View view, int x, int y, int oldx, int oldy);
    }

    /**
     * HorizontalScrollView with one horizontal LinearLayout child that holds a TextView per tag.
     * Sizes and spacing set through the setters apply only to labels drawn after they are set.
     */
    static class TagLayout extends HorizontalScrollView {

        private LinearLayout mLinear;

        public LinearLayout getContentLayout(){
            return mLinear;
        }

        /**
         * Tags in display order; drawTagViews makes one label per entry.
         */
        private ArrayList<Tag> mData = new ArrayList<Tag>();

        /**
         * Zero leaves the label at wrap content; a nonzero value fixes that dimension in pixels.
         */
        private int tagWidth = 0;
        private int tagHeight = 0;

        private int paddingTop = 0;
        private int paddingLeft = 0;
        private int paddingRight = 0;
        private int paddingBottom = 0;

        private int marginTop = 0;
        private int marginLeft = 0;
        private int marginRight = 0;
        private int marginBottom = 0;

        private OnTagListener mOnTagListener;
        private OnTagScrollListener mOnTagScrollListener;

        public TagLayout(Context context) {
            super(context);
            init(context);
        }

        public TagLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public TagLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        /**
         * The inner layout is the scroll view's only child, and both scroll bars are hidden.
         */
        private void init(Context context) {
            mLinear = new LinearLayout(context);
            mLinear.setOrientation(LinearLayout.HORIZONTAL);
            mLinear.setHorizontalScrollBarEnabled(false);

            this.addView(mLinear);

            this.setHorizontalScrollBarEnabled(false);
        }

        public void setOnTagListener(OnTagListener listener) {
            this.mOnTagListener = listener;
        }

        public void setOnTagScrollListener(OnTagScrollListener listener) {
            this.mOnTagScrollListener = listener;
        }

        /**
         * A new drawable per label: white fill, 20dp corners, 1dp stroke in the highlight colour
         * also used for selected text.
         */
        private GradientDrawable getCheckSelectedDrawable() {

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.WHITE);
            drawable.setCornerRadius(DensityUtil.dip2px(getContext(), 20));
            drawable.setStroke(DensityUtil.dip2px(getContext(), 1), 0xff529bff);
            return drawable;
        }

        public void setTagHeight(int tagHeight) {
            this.tagHeight = tagHeight;
        }

        public void setTagWidth(int tagWidth) {
            this.tagWidth = tagWidth;
        }

        public void setTagPadding(int padding) {
            setTagPadding(padding, padding, padding, padding);
        }

        public void setTagPadding(int paddingLeft, int paddingTop,
                                  int paddingRight, int paddingBottom) {
            this.paddingTop = paddingTop;
            this.paddingLeft = paddingLeft;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }

        public void setTagPaddingTop(int paddingTop) {
            this.paddingTop = paddingTop;
        }

        public void setTagPaddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
        }

        public void setTagPaddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
        }

        public void setTagPaddingBottom(int paddingBottom) {
            this.paddingBottom = paddingBottom;
        }

        public void setTagMargin(int margin) {
            setTagMargin(margin, margin, margin, margin);
        }

        public void setTagMargin(int marginLeft, int marginTop, int marginRight,
                                 int marginBottom) {
            this.marginTop = marginTop;
            this.marginLeft = marginLeft;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
        }

        public void setTagMarginTop(int marginTop) {
            this.marginTop = marginTop;
        }

        public void setTagMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
        }

        public void setTagMarginRight(int marginRight) {
            this.marginRight = marginRight;
        }

        public void setTagMarginBottom(int marginBottom) {
            this.marginBottom = marginBottom;
        }

        /**
         * Null tags are dropped, so the label count matches the non-null tags.
         */
        public void addTag(Tag tag) {
            checkTagArr();
            if (tag != null) {
                mData.add(tag);
            }
        }

        public void addTags(Tag[] tags) {
            for (Tag item : tags) {
                addTag(item);
            }
        }

        public void addTags(ArrayList<Tag> tags) {
            for (Tag tag : tags) {
                addTag(tag);
            }
        }

        /**
         * Appends one label to mLinear per tag in mData, styled from the tag's own selected flag.
         * Each label's view tag holds its Tag for the click handler and reportVisibleTags to read
         * back.
         */
        public void drawTagViews() {
            if (mData != null && mData.size() != 0) {

                for (Tag tag : mData) {
                    TextView label = new TextView(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(marginLeft, marginTop, marginRight,
                            marginBottom);

                    if (tagWidth != 0) {
                        params.width = tagWidth;
                    }
                    if (tagHeight != 0) {
                        params.height = tagHeight;
                    }
                    label.setGravity(Gravity.CENTER);
                    label.setLayoutParams(params);
                    label.setText(tag.getTagName());
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    label.setPadding(paddingLeft, paddingTop, paddingRight,
                            paddingBottom);

                    if (tag.isSelected()) {
                        label.setTextColor(0xff529bff);
                        label.setBackgroundDrawable(getCheckSelectedDrawable());
                    } else {
                        label.setTextColor(0xff353c46);
                        label.setBackgroundColor(Color.TRANSPARENT);
                    }
                    label.setTag(tag);

                    label.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            //上一次标签点击未处理完时忽略
                            if(pendingTagClicks.get()!=0){
                                return;
                            }

                            TextView sv = (TextView) v;

                            Tag tag;

                            if (sv.getTag() == null) {
                                tag = null;
                            } else {
                                tag = (Tag) sv.getTag();
                            }
                            if (tag == null) return;
                            // Restyles every child so only the clicked label looks selected; the
                            // Tag objects' selected flags are not changed. Each child is cast to
                            // TextView.
                            for (int i = 0, len = mLinear.getChildCount(); i < len; i++) {
                                TextView label = (TextView) mLinear.getChildAt(i);
                                if (label == v) {
                                    label.setTextColor(0xff529bff);
                                    label.setBackgroundDrawable(getCheckSelectedDrawable());
                                } else {
                                    label.setTextColor(0xff353c46);
                                    label.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }
                            // Raised before the listener runs, so further clicks are ignored until
                            // releaseTagClickLock brings the counter back to zero.
                            pendingTagClicks.incrementAndGet();
                            if (mOnTagListener != null) {
                                mOnTagListener.onTagSelected((Tag) sv.getTag());
                            }
                        }

                    });

                    mLinear.addView(label);
                }
            }
        }

        /**
         * Recreates the list if it is null, so addTag does not fail.
         */
        private void checkTagArr() {
            if (mData == null) {
                mData = new ArrayList<Tag>();
            }
        }

        /**
         * Passes mLinear, not this scroll view, so reportVisibleTags finds the LinearLayout it
         * expects.
         */
        @Override
        protected void onScrollChanged(int x, int y, int oldx, int oldy) {
            super.onScrollChanged(x, y, oldx, oldy);
            if (mOnTagScrollListener != null) {
                mOnTagScrollListener.onTagScroll(mLinear, x, y, oldx, oldy);
            }
        }

    }

    /**
     * A label with a payload: the extra's runtime type decides which filter MyOnTagListener sets,
     * and isSelected only sets the first drawn style.
     */
    public static class Tag implements Serializable {

        private static final long serialVersionUID = 1L;

        private String tagName;

        private Object tagExtra;

        private boolean isSelected;

        private Tag(String tagName, Object tagExtra, boolean isSelected) {
            this.tagName = tagName;
            this.tagExtra = tagExtra;
            this.isSelected = isSelected;
        }

        public String getTagName() {
            return tagName;
        }
        public Object getTagExtra() {
            return tagExtra;
        }

        public static Tag newTag(String tagName, Object tagExtra) {
            return new Tag(tagName, tagExtra, false);

        }

        public static Tag newTag(String tagName, Object tagExtra,
                                 boolean isSelected) {
            return new Tag(tagName, tagExtra, isSelected);

        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        /**
         * tagName is always present. A non-empty String extra goes in as is, any enum as its
         * toString, and other objects unchanged for later Gson serialization. For example, the
         * "连载" status tag gives tagName "连载" and tagExtra BookStatus.Writing.toString().
         */
        public Map<String, Object> getActionParams() {
            Map<String, Object> map = new HashMap<>();

            map.put("tagName", this.tagName);
            if (tagExtra != null) {
                if (this.tagExtra instanceof String) {
                    String tagExtra = (String) this.tagExtra;
                    if (StringUtil.isNotEmpty(tagExtra)) {
                        map.put("tagExtra", this.tagExtra);
                    }
                } else if (this.tagExtra.getClass().isEnum() || this.tagExtra instanceof Enum) {
                    map.put("tagExtra", this.tagExtra.toString());
                } else {
                    map.put("tagExtra", this.tagExtra);
                }
            }

            return map;
        }
    }

    /**
     * Inner class, so it writes the activity's filter and label fields directly.
     */
    class MyOnTagListener implements OnTagListener {

        @Override
        public void onTagSelected(Tag tag) {

            boolean needReload = false;
            String buttonName = "标签_button";

            Object tagExtra = tag.getTagExtra();
            String tagName = tag.getTagName();

            // Checked in order: ChargeType, HobbyTagEnum, BookStatus and Order, and anything else
            // is cast to String as a category id. "全部" clears its label; other names gain "，". For
            // example, "完结" sets statusLabel to "完结，". orderLabel keeps the bare name and ends the
            // collapsed title.
            if (tagExtra instanceof ChargeType) { //收费类别
                buttonName = "收费类别_button";
                chargeType = (ChargeType) tagExtra;
                if (!"全部".equals(tagName)) {
                    tagName = tagName + "，";
                } else {
                    tagName = "";
                }
                chargeLabel = tagName;
            } else if (tagExtra instanceof HobbyTagEnum) { //用户偏好
                buttonName = "用户偏好_button";
                // A new audience clears the category filter and takes the reload path rather than
                // a plain page load.
                categoryId = "";
                categoryLabel = "";
                needReload = true;
                audience = (HobbyTagEnum) tagExtra;
            } else if (tagExtra instanceof BookStatus) { //连载状态
                buttonName = "连载状态_button";
                if (!"全部".equals(tagName)) {
                    tagName = tagName + "，";
                } else {
                    tagName = "";
                }
                statusLabel = tagName;
                bookStatus = (BookStatus) tagExtra;
            } else if (tagExtra instanceof Order) { //排序
                buttonName = "排序_button";
                orderLabel = tagName;
                order = (Order) tagExtra;
                onOrderChanged();
            } else { //标签
                if (!"全部".equals(tagName)) {
                    tagName = tagName + "，";
                } else {
                    tagName = "";
                }
                categoryLabel = tagName;
                categoryId = (String) tagExtra;
                onTagChanged();
            }

            if (needReload) {
                // The overlay is shown directly instead of through setLoadingState, so the reload
                // is requested even while a load or refresh is running.
                materLayout.setVisibility(View.VISIBLE);
                materHeader.onUIRefreshBegin(null);
                onReloadRequested(false);
            } else {
                setLoadingState(true);
            }

            // The click record is written after the reload request, with the button name picked by
            // the extra type above.
            Map<String, Object> actionParams = tag.getActionParams();

            StatRecord pageLog = createPageLog(analytics.ActionType.click, getPageName(), buttonName, getBehaviorExtras(), actionParams);
            StatUploader.addToDB(pageLog);
        }

    }

    /**
     * Order payload for order tags; createOrderTags uses ids 1, 5, 2 and 3 with the tag's own
     * name.
     */
    static class Order {

        //排序ID
        private int orderId;
        //排序名称
        private String orderName;

        Order(int orderId, String orderName) {
            this.orderId = orderId;
            this.orderName = orderName;
        }

        public int getOrderId() {
            return orderId;
        }

        public void setOrderId(int orderId) {
            this.orderId = orderId;
        }

        public String getOrderName() {
            return orderName;
        }

        public void setOrderName(String orderName) {
            this.orderName = orderName;
        }
    }

    /////////////////////////////////////////////////子类实现的方法/////////////////////////////////////////////////

    //未传分类或切换人群时重新加载分类数据
    protected void onReloadRequested(boolean defer) {
    }

    //标签变更时的操作
    protected void onTagChanged() {

    }

    /**
     * Called after order and orderLabel are set and before setLoadingState requests the page.
     */
    protected void onOrderChanged() {

    }

    /**
     * Called once in onCreate; the result is also used by the scroll and item-click handlers.
     */
    protected abstract Adapter createAdapter();

    /**
     * Called from onLoadMore only after its guards pass; empty by default.
     */
    protected void loadMore() {

    }

    /**
     * Called from onCreate, the retry paths, pull refresh and setLoadingState; empty by default.
     */
    protected void loadPage(boolean showLoad){

    }

    //onCreate开始时的预处理
    protected void initPreset() {

    }

    //无数据时展示的message
    protected String getEmptyMessage() {
        // Null selects the default no-data message in setupEmptyViews.
        return null;
    }

    //埋点所需的页面名称
    protected String getPageName() {
        // Used as the page of every StatRecord this class creates; null by default.
        return null;
    }


    @Override
    protected int getContentView() {
        // Every @InjectView id above must exist in this layout.
        return R.layout.act_classify_details;
    }

}
