/*
 * Hosts a tabbed pager of fixed news channels, each page a ShortEssayFragmentChild, with a
 * first-run guide popup and a full-screen channel grid popup. Creating the view starts a
 * feed-config task. Its completion stores an ad config and then builds the pager and tab strip.
 * Until then channels is null, and resume, pause and channel tracking return early. The selected
 * channel index lives in one static AtomicInteger that the pager, tab strip and grid popup all
 * read and write, and channel changes are logged as click and view stat records. Theme-change
 * events re-tint the tab strip, divider and expand button on the UI thread.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import feed.Category;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.NewBaseTabPagerAdapter;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.TabExpandAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.TimeStamp;
import com.pelverix.model.TimeStampCache;
import com.pelverix.model.BaiduAdInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.BaiduFeedIdTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.SkinColors;
import com.pelverix.widget.tl.SlidingTabLayout;
import com.pelverix.widget.tl.SlidingTabListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * Registers with MainActivity as a tab-change listener when the view is created and as a key-down
 * handler on resume, and with the tab strip as its select listener.
 */
public class ShortEssayFragment extends SuperFragment implements View.OnClickListener, MainActivity.KeyDownHandler, MainActivity.TabChangeListener, SlidingTabListener {

    @InjectView(R.id.fg_short_essay_tab_layout)
    SlidingTabLayout tabLayout;// 频道TAB

    @InjectView(R.id.fg_short_essay_view_pager)
    ViewPager viewPager;

    @InjectView(R.id.fg_short_essay_err_layout)
    ViewGroup errLayout;

    @InjectView(R.id.iv_short_essay_tab_expand)
    ImageView expandButton;

    @InjectView(R.id.view_line)
    View lineView;

    ViewPagerAdapter pagerAdapter;

    WrapRecyclerView expandRecyclerView;
    ImageView foldButton;
    TabExpandAdapter tabExpandAdapter;

    List<Category> channels = null;
    /**
     * Static, so every instance of this fragment shares it and it outlives a destroyed view until
     * setupViewPager resets it to 0; the grid popup also reads it to mark the current cell.
     */
    private static final AtomicInteger selectedTabIndex = new AtomicInteger();

    /**
     * Zero means not yet computed; setupViewPager fills it once, from 150dp.
     */
    private int tabHeight = 0;

    /**
     * Zero means not yet computed; setupViewPager fills it once, from 30dp.
     */
    private int tabMargin = 0;

    @Override
    protected int getContentView() {
        return R.layout.fg_short_essay;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TimeStampCache.getInstance().put(PageName.jin_xuan, TimeStamp.getNewInstance());
        // The config load is asynchronous and the pager is built only in the task's onFinally, so
        // the tabs stay empty until the task ends.
        this.loadFeedConfig();
        // Paired with removeTabChangeListener in onDestroyView, so the registration lasts as long
        // as the view.
        MainActivity.addTabChangeListener(this);
        // 显示精选引导
        try {
            // Errors here are caught so they cannot stop the tinting and pager listener set up
            // below.
            showGuidePopup();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int tabColor = SkinColors.getTabTextColor();
        lineView.setBackgroundColor(tabColor);
        // The divider takes the raw tab color, but the expand button swaps one specific color for
        // another fixed tint; the theme handler repeats this substitution, so both places must
        // change together.
        if (tabColor == -2135920102) {
            tabColor = -256871910;
        }
        expandButton.setColorFilter(tabColor);
        expandButton.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page selection always logs, unlike onTabSelect, which skips a position equal to
                // the stored index.
                selectedTabIndex.set(i);
                trackChannelSwitch(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.removeTabChangeListener(this);
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        // Null events are passed to the superclass first and only then ignored here.
        if (event == null) {
            return;
        }

        if (event.getWhat() == SettingService.WHAT_THEME_CHANGED) {
            // The view changes are posted as a UITask so they run on the UI thread, whatever
            // thread delivered the event.
            postRunOnUi(new UITask() {

                @Override
                public void run() {
                    tabLayout.setBackgroundColor(SkinColors.getActionBarBackground());
                    int tabColor = SkinColors.getTabTextColor();
                    lineView.setBackgroundColor(tabColor);
                    if (tabColor == -2135920102) {
                        tabColor = -256871910;
                    }
                    expandButton.setColorFilter(tabColor);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view == expandButton) {
            try {
                showExpandPopup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拉取百度feed流的相关配置信息
     */
    private void loadFeedConfig() {
        // Anonymous subclass that keeps the result in adInfo between onSuccess and onFinally.
        BaiduFeedIdTask task = new BaiduFeedIdTask(getContext()) {

            BaiduAdInfo adInfo;

            @Override
            protected void onSuccess(Object t) throws Exception {
                // The cast expects the task to deliver a BaiduAdInfo; any other type throws
                // ClassCastException out of onSuccess.
                applyAdInfo((BaiduAdInfo) t);
            }

            ;

            protected void applyAdInfo(BaiduAdInfo t) throws Exception {
                // Runs the base success handling before keeping the result for onFinally.
                super.onSuccess(t);
                this.adInfo = t;
            }

            // Runs whether or not the request succeeded. Without ad info it falls back to
            // createAdConfig, so a stored config always exists before the pager is built. The pager
            // is built only while the view still exists; a new view loads the config again.
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (adInfo == null) {
                    adInfo = createAdConfig();
                }
                AppPreferences.setBaiduAdInfo(adInfo);
                if (getView() != null) {
                    setupViewPager();
                }
            }

        };

        task.execute();

    }

    private void setupViewPager() {

        // The list is rebuilt from createChannels on every call, retries included, so it is always
        // the same fixed channels.
        List<Category> channels = createChannels();

        if (tabHeight == 0) {
            tabHeight = DensityUtil.dip2px(getActivity(), 150.0F);
        }

        if (tabMargin == 0) {
            tabMargin = DensityUtil.dip2px(getActivity(), 30.0F);
        }

        // Set before the adapter is attached so that tracking, onResume and onPause see a
        // non-empty list once the pager exists.
        this.channels = channels;
        removeErrorView();
        // Every call replaces the adapter and the tab binding; the child fragment manager makes
        // the pages children of this fragment.
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), getContext(), channels);
        viewPager.setAdapter(this.pagerAdapter = pagerAdapter);
        tabLayout.setViewPager(viewPager);
        // 重置选中索引
        selectedTabIndex.set(0);
        tabLayout.setCurrentTab(0);
        tabLayout.setOnTabSelectListener(this);
    }

    /**
     * List order sets positions: entry i is page i, tab i and grid cell i. The first entry joins
     * five ids with commas, and each of those ids also has its own entry further down.
     */
    private List<Category> createChannels() {
        List<Category> channels = new ArrayList<Category>();
        channels.add(new Category("1008,1016,1018,1033,1032", "推荐"));
        channels.add(new Category("1001", "娱乐"));
        channels.add(new Category("1002", "体育"));
        channels.add(new Category("1004", "IT"));
        channels.add(new Category("1005", "手机"));
        channels.add(new Category("1006", "财经"));
        channels.add(new Category("1007", "汽车"));
        channels.add(new Category("1008", "房产"));
        channels.add(new Category("1009", "时尚"));
        channels.add(new Category("1011", "文化"));
        channels.add(new Category("1012", "军事"));
        channels.add(new Category("1013", "科技"));
        channels.add(new Category("1014", "健康"));
        channels.add(new Category("1015", "母婴"));
        channels.add(new Category("1016", "社会"));
        channels.add(new Category("1017", "美食"));
        channels.add(new Category("1018", "家居"));
        channels.add(new Category("1019", "游戏"));
        channels.add(new Category("1020", "历史"));
        channels.add(new Category("1021", "时政"));
        channels.add(new Category("1024", "美女"));
        channels.add(new Category("1025", "搞笑"));
        channels.add(new Category("1027", "旅游"));
        channels.add(new Category("1028", "动物"));
        channels.add(new Category("1030", "摄影"));
        channels.add(new Category("1031", "动漫"));
        channels.add(new Category("1032", "女人"));
        channels.add(new Category("1033", "生活"));
        channels.add(new Category("9999", "其他"));
        return channels;
    }

    @Override
    public void onRetry() {
        // Rebuilds the pager with the same fixed channels; the feed config is not loaded again.
        errLayout.setVisibility(View.GONE);
        setupViewPager();
    }

    @Override
    public void onTabSelected(int index) {
        // Logs only when the main tab just selected is this fragment's own tab.
        if (index == getTabIndex2()) {
            StatUploader.addToDB(buildStatEvent(PageName.page_self.name(), ActionType.view, null).addPageHistoryMap(getIntentParams()));
            if (channels != null) {
                // Uses the shared index. For example, after a swipe to page 2 the view record
                // carries 体育.
                Category category = channels.get(selectedTabIndex.get());
                StatUploader.addToDB(buildStatEvent("频道_item", ActionType.view, category.getName()));
            } else {
                // Before the pager exists, the record uses the name of the first channel in
                // createChannels.
                StatUploader.addToDB(buildStatEvent("频道_item", ActionType.view, "推荐"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // No key handler is registered before the pager has been built.
        if (channels == null || channels.size() == 0) {
            return;
        }
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            // A host that is not a MainActivity throws ClassCastException here, which is caught
            // and printed.
            mainActivity.addKeyDownHandler("2", this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (channels == null || channels.size() == 0) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        // getActivity returns null once the fragment is detached.
        if (activity != null) {
            int index = activity.getCurrentTab();
            // The page pause is tracked only while this fragment's main tab is the one shown.
            if (index == getTabIndex2()) {
                PageTracker.onPause(this, PageTracker.get_act_sr(null, getIntentParams()));
            }
        }
    }

    @Override
    public void onTabScrolled(SlidingTabLayout tabLayout, int pos, int offsetPix, int positionOffset, int positionOffsetPixels) {
    }

    private void trackChannelSwitch(int index) {
        if (channels == null || channels.size() == 0) {
            return;
        }

        // The index comes from pager or tab positions built from this same list, so it stays in
        // range.
        Category category = channels.get(index);
        // Each switch writes two records, a click and then a view, both carrying the channel name.
        StatUploader.addToDB(buildStatEvent("频道_item", ActionType.click, category.getName()));
        StatUploader.addToDB(buildStatEvent("频道_item", ActionType.view, category.getName()));
    }

    /**
     * One page per channel: the title is the channel name, and each page fragment is made on
     * demand from its position and category.
     */
    public static class ViewPagerAdapter extends NewBaseTabPagerAdapter {

        /**
         * Held weakly so the adapter does not keep the activity alive.
         */
        private WeakReference<Context> contextRef;
        /**
         * The caller's list is stored directly, so the page count follows that list.
         */
        private final List<Category> channels;

        public ViewPagerAdapter(FragmentManager fm, Context context, List<Category> channels) {
            super(fm);
            this.contextRef = new WeakReference<Context>(context);
            this.channels = channels;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return channels.get(position).getName();
        }

        @Override
        public Fragment getItem(int position) {
            Category ls = channels.get(position);
            return ShortEssayFragmentChild.newInstance(position, ls);
        }

        @Override
        public int getCount() {
            return channels.size();
        }

    }

    @Override
    public int getTabIndex2() {
        // Asks the host for this class's tab position; any other host gets 3.
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getTabIndexByClass(ShortEssayFragment.class);
        }
        return 3;
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while a popup is showing; returning false lets other handlers
        // process the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //点击返回的时候，如果弹窗还存在则使它消失
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTabReselect(int pos) {
        // Reselecting a tab or picking a grid cell only updates the stored index and writes no
        // stat records.
        selectedTabIndex.set(pos);
    }

    @Override
    public void onTabSelect(int pos) {
        // Only real changes are logged: tapping the current tab, or a position the pager already
        // stored, records nothing.
        if (pos != selectedTabIndex.get()) {
            selectedTabIndex.set(pos);
            trackChannelSwitch(pos);
        }
    }

    private StatRecord buildStatEvent(String page, ActionType action, String value) {
        StatRecord record = StatRecord.getNewInstance();
        // The page is the runtime class name, while target holds the label passed in.
        record.setPage(getClass().getName());
        record.setTarget(page);
        record.setAction(action.name());

        // A parent page is set only when hosted outside MainActivity, taken from getLaunchSource.
        if (getActivity() instanceof MainActivity) {
            record.setParentPage(null);
        } else {
            record.setParentPage(getLaunchSource());
        }

        // The channel param needs a non-empty value, but "type" is added for any non-null value.
        // So "体育" gives {"type":"体育"}, "" gives {"type":""}, and null gives {}.
        if (StringUtil.isNotEmpty(value)) {
            record.addParamForPage(buildChannelParams(value));
        }

        Map<String, String> params = new HashMap<>();
        if (value != null) {
            params.put("type", value);
        }
        record.setActionParams(JsonUtil.getGson().toJson(params));
        return record;
    }

    private Map<String, Object> buildChannelParams(String channel) {
        Map<String, Object> map = new HashMap<>();
        map.put("channel", channel);
        return map;
    }

    void showGuidePopup() {
        Activity activity = getActivity();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            //防止 Activity has destroyed
            return;
        }
        // The flag is set only in the dismiss listener, so a guide that is never dismissed shows
        // again the next time the view is created.
        if (!AppPreferences.isGuideShownFlag()) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_short_essay_guide, null, false);
            int width = SupperApplication.getScreenWidth();
            int height = SupperApplication.getScreenHeight();
            // A screen-sized window that is not focusable, so the back key goes to the activity;
            // that is why handleKeyDown dismisses it.
            popupWindow = new PopupWindow(view, width, height, false);
            view.findViewById(R.id.pop_short_essay_guide_ll).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Clearing the field lets showExpandPopup build its own popup later.
                    AppPreferences.setGuideShownFlag(true);
                    popupWindow = null;
                }
            });
            int offsetY = 0;
            // Lets the screen-sized window reach past the screen edges.
            popupWindow.setClippingEnabled(false);
            popupWindow.showAtLocation(tabLayout, Gravity.NO_GRAVITY, 0, offsetY);
        }
    }

    public void showExpandPopup() {

        Activity context = getActivity();
        if (context == null || context.isDestroyed() || context.isFinishing()) {
            //防止 Activity has destroyed
            return;
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_short_essay_expand, null, false);
        // The content is inflated and bound on every call. A new PopupWindow is made only while
        // the field is null; otherwise the existing window is shown again.
        initExpandView(view);
        int width = SupperApplication.getScreenWidth();

        int height = SupperApplication.getScreenHeight();
        int statusHeight = DensityUtil.getStatusBarHeight(getActivity());

        if (popupWindow == null) {
            popupWindow = new PopupWindow(view, width, height);
            // The window starts at y 0 and is not clipped, so padding by the status bar height
            // keeps the grid below the status bar.
            view.setPadding(0, statusHeight, 0, 0);
            popupWindow.setClippingEnabled(false);
        }

        popupWindow.showAtLocation(tabLayout, Gravity.NO_GRAVITY, 0, 0);

    }

    public void initExpandView(View view) {
        // The views and the adapter are looked up and created only when expandRecyclerView is
        // still null, which is on the first call.
        if (expandRecyclerView == null) {
            expandRecyclerView = (WrapRecyclerView) view.findViewById(R.id.wrv_short_essay_tab_expand);
            foldButton = (ImageView) view.findViewById(R.id.iv_tab_expand_fold);

            // Four channel cells per row.
            expandRecyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 4));

            tabExpandAdapter = new TabExpandAdapter(getContext());
            expandRecyclerView.setAdapter(tabExpandAdapter);
        }
        foldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });

        // The items are rebuilt on every open so the highlighted cell follows the current shared
        // index.
        tabExpandAdapter.clearItems();

        // One cell per channel in pager order; a cell is highlighted when its position equals the
        // stored index.
        for (int i = 0; i < createChannels().size(); i++) {
            Category c = createChannels().get(i);
            TabExpandAdapter.ExpandState state = new TabExpandAdapter.ExpandState();
            state.setSelected(i == selectedTabIndex.get());
            tabExpandAdapter.addItem(c, state, new OnItemStateChangeListener<Category, TabExpandAdapter.ExpandState>() {
                @Override
                public void onStateChanged(AdapterItem<Category, TabExpandAdapter.ExpandState> item, View v, int... poss) {
                    // The clicked cell's position.
                    int pos = poss[0];

                    // Clears every selection, then marks the clicked cell. For example, with
                    // stored index 0 and a tap on cell 5, cell 0 is cleared and cell 5 is set.
                    for (int i = 0; i < tabExpandAdapter.getItems().size(); i++) {
                        AdapterItem<Category, TabExpandAdapter.ExpandState> c = tabExpandAdapter.getItems().get(i);
                        if (c.getState().isSelected()) {
                            c.getState().setSelected(false);
                        }

                        if (pos == i && !c.getState().isSelected()) {
                            c.getState().setSelected(true);
                        }
                    }
                    tabExpandAdapter.notifyDataSetChanged();
                    // Moves the tab strip to the picked channel, then stores the index through
                    // onTabReselect, which does not log.
                    tabLayout.setCurrentTab(pos);
                    onTabReselect(pos);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            });
        }
        tabExpandAdapter.notifyDataSetChanged();
    }

    /**
     * The config is chosen by package name, and any package other than com.pelverix gets the
     * second pair.
     */
    public static final BaiduAdInfo createAdConfig() {
        String packageId = "";
        // The config is chosen from the running application's package name.
        packageId = SupperApplication.getInstance().getPackageName();
        BaiduAdInfo baiduAdInfo = new BaiduAdInfo();
        if ("com.pelverix".equals(packageId)) {
            baiduAdInfo.setAppId("YOUR_BAIDU_APP_ID");
            baiduAdInfo.setSecret("YOUR_BAIDU_SECRET");
        } else {
            baiduAdInfo.setAppId("YOUR_BAIDU_APP_ID_OTHER");
            baiduAdInfo.setSecret("YOUR_BAIDU_SECRET_OTHER");
        }
        return baiduAdInfo;
    }
}
