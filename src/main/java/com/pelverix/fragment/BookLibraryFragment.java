/*
 * Shows a book library screen: a left menu of channel groups beside a vertically paged right pane
 * that holds one two-column grid per group. Groups are fetched asynchronously by
 * BookLibraryCategoryNewTask. On success, up to four hobby groups are moved to the top in the
 * order chosen by the stored hobby type, and bindChannels then rebuilds both the menu and the
 * pager. Menu clicks and page changes keep each other's selection in step through
 * currentChannelIndex. Exposure records are built per channel while binding, held in maps keyed by
 * channel index, and uploaded the first time that channel is selected after a bind.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;
import commonutil.ErrorUtils;
import commonutil.JsonUtil;

import app.ui.holder.DividerState;
import app.ui.holder.ToggleStateHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.BookLibCategoryRecyclerAdapterNew;
import com.pelverix.adapter.BigClassifyListAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.CategoryGroup;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.Category;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookLibraryCategoryNewTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.SkinColors;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.stickyVerticalViewPager.StickyRecyclerView;
import com.pelverix.widget.stickyVerticalViewPager.StickyVerticalViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

import com.pelverix.core.ThemeManager;

/**
 * 书库
 */
public class BookLibraryFragment extends SuperFragment implements MainActivity.TabChangeListener {
    
    @InjectView(R.id.fg_book_library_leftmenu_list)
    ListView leftMenuList;
    
    @InjectView(R.id.fg_book_library_rightcontent_view)
    StickyVerticalViewPager rightContentPager;

    @InjectView(R.id.fg_book_library_err_layout)
    ViewGroup errLayout;

    @InjectView(R.id.main_tab_bar_layout_title)
    TextView titleText;

    @InjectView(R.id.main_tab_bar_layout_right)
    ImageView rightIcon;

    @InjectView(R.id.fg_book_library_bar_line)
    View barLine;

    @InjectView(R.id.main_tab_bar_rlayout)
    View titleBarLayout;

    /**
     * Created in setupListeners and refilled by bindChannels, so it must exist before any load
     * result arrives; its rows share indices with channels and with the pager pages.
     */
    private BigClassifyListAdapter leftMenuAdapter;
    
    /**
     * Null until the first successful load; its order after reorderChannels is the order of both
     * the menu rows and the pager pages.
     */
    private List<CategoryGroup> channels;
    
    /**
     * Channel indices, as decimal strings, whose page-view event has not yet been sent;
     * reportChannelPv removes an index after reporting it.
     */
    private List<String> pendingPvChannels;
    
    /**
     * Holds a hobby type code rather than a literal grid width; every grid is built with two spans
     * regardless, and reorderChannels picks the channel order from this value.
     */
    private int columnCount = 2;//当前的阅读偏好类型


    /**
     * Keyed by the channel index as a string, for example "0" for the first channel; filled by
     * bindChannels and drained by flushBannerItems.
     */
    private Map<String,List<StatRecord>> bannerItemsMap = new HashMap<>();
    private Map<String,List<StatRecord>> catItemsMap = new HashMap<>();

    //默认频道和现在显示的频道
    private int defaultChannelIndex = 0, currentChannelIndex = 0;

    /**
     * Category ids already reported by the scroll listener, shared across all channels, so each id
     * yields at most one record.
     */
    private ArrayList<String> reportedIds = new ArrayList<>();

    //滚动时上报可见分类的曝光
    private RecyclerView.OnScrollListener categoryScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only a StickyRecyclerView whose adapter is the category adapter is handled; any
            // other view returns here without reporting.
            BookLibCategoryRecyclerAdapterNew adapter = null;
            if (recyclerView instanceof StickyRecyclerView
                    && ((StickyRecyclerView) recyclerView).getReqAdapter() instanceof BookLibCategoryRecyclerAdapterNew) {
                adapter = (BookLibCategoryRecyclerAdapterNew) ((StickyRecyclerView) recyclerView).getReqAdapter();
            }
            if (adapter == null) {
                return;
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (!(layoutManager instanceof GridLayoutManager)) {
                return;
            }
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            int firstPosition = gridLayoutManager.findFirstVisibleItemPosition();
            int lastPosition = gridLayoutManager.findLastVisibleItemPosition();
            int itemCount = adapter.getItemCount();
            // Positions are -1 when nothing is visible, and a last index equal to or beyond the
            // item count would make getItem fail, so such states are skipped.
            if (lastPosition < firstPosition || firstPosition < 0 || lastPosition >= itemCount) {
                return;
            }
            for (int position = firstPosition; position <= lastPosition; position++) {
                Object data = adapter.getItem(position).getData();
                if (data instanceof Category) {
                    Category category = (Category) data;
                    String categoryId = category.getId();
                    // A linear search of the list; a category that appears in several channels
                    // with the same id is reported only once.
                    if (!reportedIds.contains(categoryId)) {
                        reportedIds.add(categoryId);
                        StatUploader.addToDB(buildPageItem(ActionType.view, category, "分类_item"));
                    }
                }
            }
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.fg_book_library;
    }

    @Override
    public void executeEvent(final AppEvent event) {
        super.executeEvent(event);
        // The superclass handles the event first; only the action bar background event is handled
        // here, and it is posted to the UI thread because the view may not be touched from the
        // event's thread.
        if (event == null) {
            return;
        }
        if (event.getWhat() == SettingService.WHAT_UPPER_Z) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    titleBarLayout.setBackgroundColor(SkinColors.getActionBarBackground());
                }
            });
            return;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A stored value above zero other than 3 is kept, while 0, negatives and 3 all fall back
        // to 2; for example, a stored 22 gives 22 and a stored 3 gives 2.
        int lastColumType= AppPreferences.getHobbyLastSendTagId();
        if (lastColumType>0&&lastColumType!=3){
            this.columnCount=lastColumType;
        }else {
            this.columnCount=2;
        }

        // Seeding "0" to "9" means only the first ten channel indices can ever send a page-view
        // event, each at most once.
        this.pendingPvChannels=new ArrayList<>();

        for (int loop = 0; loop < 10; loop++) {
            this.pendingPvChannels.add(""+loop);
        }

        // setupListeners must run before loadCategories, because the load's success path rebuilds
        // the menu through leftMenuAdapter, which setupListeners creates.
        ensureLayoutInflater();
        setupListeners();
        loadCategories(true);
        titleBarLayout.setBackgroundColor(SkinColors.getActionBarBackground());
        int color = SkinColors.getActionBarTitleColor();
        titleText.setTextColor(color);
        rightIcon.setColorFilter(color);
        titleText.setText("书库");
        rightIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(BookSearchActivity.createWhereFromIntent(getActivity(), "书库"));
                Map<String, String> keyValue = new HashMap<String, String>();
                keyValue.put("Search_PV", "Library");
                DroidUtil.reportEventWithParams(getActivity(), "Search_PV", keyValue);
            }
        });
        // Paired with removeTabChangeListener in onDestroyView so the static listener list drops
        // this fragment with its view.
        MainActivity.addTabChangeListener(this);
        updateBarLineVisibility();
    }

    @Override
    protected void onRetry()
    {
        // The error view is hidden before a new load with a progress dialog; a failure shows it
        // again in onException.
        errLayout.setVisibility(View.GONE);
        loadCategories(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hobby type may have changed while another screen was in front, so it is compared
        // again on every resume.
        syncColumnCount();
        updateBarLineVisibility();
    }

    private void updateBarLineVisibility()
    {
        if("wb".equals(ThemeManager.getInstance().getSkinName()))
        {
            barLine.setVisibility(View.VISIBLE);
        }
        else
        {
            barLine.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK is consumed here and not passed to the superclass; any
        // other result goes to super.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            syncColumnCount();
            return;
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    private void syncColumnCount()
    {
        int type = AppPreferences.getHobbyLastSendTagId();
        // Only negatives map to 2 here, so a stored 0 or 3 is kept as is, and reorderChannels then
        // orders by its default case, which matches type 2.
        type = type<0?2:type;
        if (this.columnCount!=type){
            // Reordering rebinds every page, rebuilding the grids and the cached exposure records
            // for the new order.
            reorderChannels(type);
            this.columnCount=type;
            //通知BookHotFragment偏好类型已变更
            EventScope scope=new EventScope(BookHotFragment.TAG);
            // Carries the new type as event data to the scope named by BookHotFragment.TAG.
            final AppEvent event = new AppEvent(scope, SettingService.WHAT_AC);
            event.setData(columnCount);
            this.sendEvent(event);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, MainActivity would keep calling a fragment whose views are gone.
        MainActivity.removeTabChangeListener(this);
    }

    private void setupListeners() {
        leftMenuAdapter = new BigClassifyListAdapter(getActivity());
        leftMenuList.setAdapter(leftMenuAdapter);

        leftMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Exactly one menu row stays enabled; every other row is switched off in the same
                // pass.
                for (int loopi = 0; loopi < leftMenuAdapter.getItems().size(); loopi++) {
                    ToggleStateHolder state = leftMenuAdapter.getItem(loopi).getState();
                    state.setEnabled(loopi == position);
                }
                // Must be set before loadChannelItems, because records built later read the
                // channel name from currentChannelIndex through getExtraParams.
                currentChannelIndex = position;
                loadChannelItems(position);
                // The bounds check protects the event call when the menu holds more rows than
                // channels.
                if (position < channels.size() && position >= 0) {
                    DroidUtil.reportEventWithKeyValue("Category_Menu_Click", channels.get(position).getName());
                }
                // Moves the right pane to the matching page; the menu is redrawn last, after all
                // states are set.
                rightContentPager.setCurrentPosition(position);
                leftMenuAdapter.notifyDataSetChanged();
            }
        });
        rightContentPager.setOnPageChangeListener(new StickyVerticalViewPager.OnPageChangeListener() {
            @Override
            public void onPageChanged(final int channelIndex) {
                // Mirrors the menu click in reverse: a swipe on the pager selects the matching
                // menu row.
                for (int loopi = 0; loopi < leftMenuAdapter.getItems().size(); loopi++) {
                    ToggleStateHolder state = leftMenuAdapter.getItem(loopi).getState();
                    state.setEnabled(loopi == channelIndex);
                }
                if (channelIndex < channels.size() && channelIndex >= 0) {
                    DroidUtil.reportEventWithKeyValue("Category_Channel_Slip", channels.get(channelIndex).getName());
                }
                currentChannelIndex = channelIndex;
                // Only page changes send the page-view event; a menu click does not call
                // reportChannelPv.
                reportChannelPv(channelIndex);
                loadChannelItems(channelIndex);
                leftMenuAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadCategories(boolean showProgressDiaog) {

        // The retry and first-load paths both pass true; onFinally closes the dialog on success
        // and on failure.
        if (showProgressDiaog) {
            showProgressDialog("");
        }

        BookLibraryCategoryNewTask task = new BookLibraryCategoryNewTask(this.getActivity()) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                List<CategoryGroup> t = (List<CategoryGroup>) result;
                super.onSuccess(t);
                removeErrorView();
                // An empty or null list is treated as an error state; channels keeps its earlier
                // value, so an earlier binding stays in place.
                if (t == null || t.size() == 0) {
                    errLayout.setVisibility(View.VISIBLE);
                    addEmptyView(errLayout);
                    return;
                } else {
                    // The task's type value replaces the one read from preferences in
                    // onViewCreated before the groups are ordered.
                    columnCount=getCategoryType();
                    channels = t;
                    reorderChannels(columnCount);
                    // The page-level view record is queued only after bindChannels has run, so
                    // getExtraParams can return a channel name.
                    StatUploader.addToDB(buildPageItem(ActionType.view, null, PageName.page_self.name())
                            .addPageHistoryMap(getIntentParams()));
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // The error layout is made visible before showErrorView places its content in it.
                errLayout.setVisibility(View.VISIBLE);
                showErrorView(errLayout, e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                BookLibraryFragment.this.closeProgressDialog();
            }
        };
        task.execute();
    }

    private void bindChannels(List<CategoryGroup> channels) {
        // Both containers are cleared because this runs again on every reorder; otherwise pages
        // and menu rows would be appended twice.
        rightContentPager.clear();
        leftMenuAdapter.clearItems();
        if (channels.size() > 0) {
            DroidUtil.reportEventWithKeyValue("Category_Default_Channel", channels.get(0).getName());
        }
        // Read once; it is the height each page's footer pads up to, so short pages still fill the
        // pane.
        int scrollViewHeight=rightContentPager.getParentHeight();
        List<String> titles = new ArrayList<>();
        for (int loop = 0; loop < channels.size(); loop++) {
            // Set to the channel being built so that buildPageItem and getExtraParams stamp its
            // name on every record; it is reset after the loop.
            this.currentChannelIndex = loop;
            int currentHeight = 0;//当前recyclerView内容高度，不含占位视图
            boolean noBanner=true;//是否没有显示分类banner
            CategoryGroup cg = channels.get(loop);
            StickyRecyclerView recyclerView = new StickyRecyclerView(getContext());
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
            recyclerView.setLayoutParams(layoutParams);
            BookLibCategoryRecyclerAdapterNew adapter = new BookLibCategoryRecyclerAdapterNew(getContext());
            // The extra params name the channel of this loop pass, because currentChannelIndex was
            // just set to loop.
            if (getExtraParams()!=null){
                String str = JsonUtil.getGson().toJson(this.getExtraParams());
                adapter.setCategory(str);
            }
            List<StatRecord> pageItems;
            // Only banners with exactly one or exactly four items are shown; any other count adds
            // no entries, stores no records, and leaves noBanner true.
            if (cg.getBanner() != null && cg.getBanner().getItems()!=null) {
                String key=""+loop;
                pageItems = new ArrayList<>();
                if (cg.getBanner().getItems().size() == 1) {
                    // Estimated banner height in px, for example with a 1080 px screen and 110 dp
                    // = 330 px and 39 dp = 117 px: (1080 - 330) / 2 + 117 = 492.
                    currentHeight+=(SupperApplication.getScreenWidth()-DensityUtil.dip2px(getActivity(),110))/2+DensityUtil.dip2px(getContext(),39);
                    for (BannerItem2 item : cg.getBanner().getItems()) {
                        item.setSinglePic(true);
                        item.setChannelName(cg.getName());
                        adapter.addEntry(item, new DividerState(false, false));
                        StatRecord record = buildPageItem(ActionType.view, item, "顶部banner_item");
                        pageItems.add(record);
                    }
                    noBanner=false;
                } else if (cg.getBanner().getItems().size() == 4) {
                    currentHeight+=(SupperApplication.getScreenWidth()-DensityUtil.dip2px(getContext(),118))/2+DensityUtil.dip2px(getContext(),48);
                    for (int loopb = 0; loopb < cg.getBanner().getItems().size(); loopb++) {
                        BannerItem2 item = cg.getBanner().getItems().get(loopb);
                        item.setChannelName(cg.getName());
                        item.setSinglePic(false);
                        // In the 2×2 banner, items 0 and 1 get the first divider flag and items 2
                        // and 3 get the second.
                        adapter.addEntry(item, new DividerState(loopb == 0 || loopb == 1, loopb == 2 || loopb == 3));
                        StatRecord record = buildPageItem(ActionType.view, item, "顶部banner_item");
                        pageItems.add(record);
                    }
                    noBanner=false;
                }
                // Records are stored only when non-empty, so a channel without a usable banner has
                // no key in bannerItemsMap.
                if (pageItems.size() > 0) {
                    this.bannerItemsMap.put(key,pageItems);
                }
            }
            if(cg.getCats()!=null){
                String key=""+loop;
                pageItems = new ArrayList<>();
                for (int loopb = 0; loopb < cg.getCats().size(); loopb++) {
                    Category item = cg.getCats().get(loopb);
                    item.setChannelName(cg.getName());
                    //高度累加
                    if (loopb%2==0){
                        // One 80 dp row is added per pair of categories, matching the two-span
                        // grid; five categories add three rows.
                        currentHeight+=DensityUtil.dip2px(getContext(),80);
                    }

                    // With no banner, the first two categories carry the first divider flag and
                    // add 7 dp each, 14 dp for the top row.
                    if(noBanner&&(loopb == 0 || loopb == 1)){
                        currentHeight+=DensityUtil.dip2px(getContext(),7);
                        adapter.addEntry(item, new DividerState(true, false));
                    }else {
                        adapter.addEntry(item, new DividerState(false, false));
                    }


                    StatRecord record = buildPageItem(ActionType.view, item, "分类_item");
                    pageItems.add(record);
                }
                if (pageItems.size() > 0) {
                    this.catItemsMap.put(key,pageItems);
                }
            }
            recyclerView.setAdapter(adapter);
            // Can be zero or negative when the content is taller than the pane; createFooterView
            // then falls back to the tab bar height.
            int footHeight=scrollViewHeight-currentHeight;
            TextView tf=createFooterView(footHeight);
            recyclerView.addFooterView(tf);
            rightContentPager.addView(recyclerView);
            rightContentPager.addFootView(tf);

            // A hint is added between pages, so n channels get n - 1 hints, and titles supplies
            // their texts.
            if (loop <channels.size()-1){
                rightContentPager.addTextHint();
            }
            titles.add(cg.getName());
            // Row 0 is enabled at creation; the loop after binding resets the selection to
            // defaultChannelIndex.
            ToggleStateHolder state = new ToggleStateHolder(loop == 0);
            leftMenuAdapter.addItem(channels.get(loop), state);
        }

        this.rightContentPager.setPageTextHint(titles);
        for (int loop = 0; loop < leftMenuAdapter.getItems().size(); loop++) {
            ToggleStateHolder state = leftMenuAdapter.getItem(loop).getState();
            boolean defaultSelected = loop == defaultChannelIndex;
            state.setEnabled(defaultSelected);
        }
        leftMenuAdapter.notifyDataSetChanged();
        // Channel 0 is reported and flushed right after binding, because it is the page that shows
        // first.
        reportChannelPv(0);
        loadChannelItems(0);
        this.currentChannelIndex = defaultChannelIndex;
    }

    private void reportChannelPv(int index) {
        // It is null only before onViewCreated; an index outside "0" to "9", or one already
        // reported, returns early.
        if (pendingPvChannels == null) {
            return;
        }
        if (!pendingPvChannels.contains("" + index)) {
            return;
        }
        // index must be within channels, because channels.get is called without a bounds check.
        DroidUtil.reportEventWithKeyValue("Category_Channel_PV", channels.get(index).getName());
        CategoryGroup.BannerData banner = channels.get(index).getBanner();
        // A channel without banner items still counts as reported, so its page-view event is not
        // sent again.
        if (banner == null || banner.getItems() == null) {
            pendingPvChannels.remove("" + index);
            return;
        }
        for (BannerItem2 item : banner.getItems()) {
            DroidUtil.reportEventWithKeyValue("Category_Image_PV", item.getChannelName() + "-" + item.getTitle());
        }
        pendingPvChannels.remove("" + index);
    }

    /**
     * 上报该频道缓存的曝光记录
     */
    private void loadChannelItems(int index){
        // The decimal string key matches the one bindChannels used when storing the records.
        String key=""+index;
        flushBannerItems(key);
        flushCatItems(key);
    }

    private TextView createFooterView( int height){
        TextView tv=new TextView(getContext());
        tv.setTextColor(0xff929292);
        // The footer is always at least the tab bar height; for example, with a tab bar of 150 px,
        // a gap of 300 px gives a top padding of 300 - 150 + 14 dp, while a gap of 100 px is
        // raised to 150 px with only 14 dp padding.
        if (height<=MainActivity.getTabWidgetHeight()){
            height=MainActivity.getTabWidgetHeight();
            tv.setPadding(0,DensityUtil.dip2px(getContext(),14),0,0);
        }else {
            tv.setPadding(0,height-MainActivity.getTabWidgetHeight()+DensityUtil.dip2px(getContext(),14),0,0);
        }

        tv.setLayoutParams(new ViewGroup.LayoutParams(-1,height));
        tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        return tv;
    }

    /**
     * The four hobby groups are taken out and put back at the top in the order of the given type.
     * Types other than 1, 2, 22 and 66 use the order for type 2. With no channels, nothing is
     * reordered or rebound.
     */
    private void reorderChannels(int type)
    {
        if(null == channels || channels.size() == 0)
        {
            return;
        }
        CategoryGroup nanXiangGroup = null;
        CategoryGroup nvXiangGroup = null;
        CategoryGroup qingChunGroup = null;
        CategoryGroup qingShaoNianGroup= null;
        // If two groups share a type code, the last one found is moved, and the other stays where
        // it was.
        for(CategoryGroup group : this.channels)
        {
            int typeCode = group.getHobbyIdByTypename();
            switch(typeCode)
            {
                case 1:
                {
                    nanXiangGroup = group;
                }
                break;
                case 2:
                {
                    nvXiangGroup = group;
                }
                break;
                case 22:
                {
                    qingChunGroup = group;
                }
                break;
                case 66:
                {
                    qingShaoNianGroup=group;
                }
            }
        }
        // All found groups are taken out first, so the inserts below place them at indices 0 to 3
        // in order; for example, [A, B(2), C(1)] with type 1 becomes [C, B, A].
        removeChannel(qingChunGroup);
        removeChannel(nanXiangGroup);
        removeChannel(nvXiangGroup);
        removeChannel(qingShaoNianGroup);
        // Missing groups are skipped, and later inserts clamp to the list size, so fewer than four
        // groups still land at the top in the chosen order.
        switch (type)
        {
            case 1:
            {
                insertChannel(0,nanXiangGroup);
                insertChannel(1,nvXiangGroup);
                insertChannel(2,qingChunGroup);
                insertChannel(3,qingShaoNianGroup);
            }
            break;
            case 2:
            {
                insertChannel(0,nvXiangGroup);
                insertChannel(1, nanXiangGroup);
                insertChannel(2, qingChunGroup);
                insertChannel(3, qingShaoNianGroup);
            }
            break;
            case 22:
            {
                insertChannel(0,qingChunGroup);
                insertChannel(1,nvXiangGroup);
                insertChannel(2,nanXiangGroup);
                insertChannel(3,qingShaoNianGroup);
            }
            break;
            case 66:{
                insertChannel(0,qingShaoNianGroup);
                insertChannel(1,nvXiangGroup);
                insertChannel(2,nanXiangGroup);
                insertChannel(3,qingChunGroup);
            }
            break;
            default:
            {
                insertChannel(0,nvXiangGroup);
                insertChannel(1, nanXiangGroup);
                insertChannel(2, qingChunGroup);
                insertChannel(3, qingShaoNianGroup);
            }
            break;
        }

        bindChannels(channels);
    }

    private void insertChannel(int index,CategoryGroup categoryGroup)
    {
        if(null == categoryGroup)
        {
            return;
        }
        int count = this.channels.size();
        // Clamping keeps add from failing: with one channel left, an insert at index 1 appends at
        // index 1, and on an empty list it goes to index 0.
        index = index > count ? count : index;
        this.channels.add(index,categoryGroup);
    }

    private void removeChannel(CategoryGroup categoryGroup)
    {
        if(null != categoryGroup)
        {
            // List.remove removes only the first element equal to the group.
            this.channels.remove(categoryGroup);
        }
    }

    @Override
    public void onTabSelected(int tabId) {
        // No work is done on tab selection; the check only compares the tab id with this
        // fragment's index.
        if (tabId != getTabIndex2()) {
            return;
        }
    }

    @Override
    public int getTabIndex2() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getTabIndexByClass(BookLibraryFragment.class);
        }
        // Used when the host is not MainActivity, which has no class-to-tab lookup.
        return 2;
    }

    @Override
    public Map<String, Object> getExtraParams() {
        // Returning null here lets buildPageItem and bindChannels skip the channel parameter
        // before any channels are loaded.
        if (this.channels==null||this.channels.size()==0){
            return null;
        }
        Map<String,Object> map=new HashMap<>();
        // An out-of-range currentChannelIndex is caught, the stack trace is shown in a dialog, and
        // the map stays empty, so null is returned.
        try {
            map.put("channel",this.channels.get(this.currentChannelIndex).getName());
        }catch (Exception e){
            e.printStackTrace();
            SupperActivity.showMessageDialog(getActivity(),"title", ErrorUtils.getStackTrace(e),"ok",null,null);
        }

        if (map.size()==0){
            return null;
        }
        return map;
    }

    private StatRecord buildPageItem(ActionType type, Object obj, String target) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.shu_ku.name());
        // Parameters are taken when the record is built, not when it is uploaded, so they reflect
        // currentChannelIndex at build time.
        record.addParamForPage(getExtraParams());
        record.setAction(type.name());
        if (obj != null) {
            // The object is stored as JSON produced by the shared Gson instance; page-level
            // records pass null and carry no action params.
            String gsonStr = JsonUtil.getGson().toJson(obj);
            record.setActionParams(gsonStr);
        }
        record.setTarget(target);
        return record;
    }

    private void flushBannerItems(String key){
        // Records are uploaded at most once per bind: the key is removed after upload and is
        // restored only by the next bindChannels.
        if (this.bannerItemsMap.size()==0||!this.bannerItemsMap.containsKey(key)){
            return;
        }
        List<StatRecord> list=this.bannerItemsMap.get(key);
        if (list!=null&&list.size()!=0){
            for (StatRecord record:list){
                StatUploader.addToDB(record);
            }
            this.bannerItemsMap.remove(key);
        }
    }

    private void flushCatItems(String key){
        // Same drain-once rule as flushBannerItems, applied to the category records of the
        // channel.
        if (this.catItemsMap.size()==0||!this.catItemsMap.containsKey(key)){
            return;
        }
        List<StatRecord> list=this.catItemsMap.get(key);
        if (list!=null&&list.size()!=0){
            for (StatRecord record:list){
                StatUploader.addToDB(record);
            }
            this.catItemsMap.remove(key);
        }
    }
}
