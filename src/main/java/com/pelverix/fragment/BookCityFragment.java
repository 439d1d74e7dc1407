/*
 * Hosts the featured bookstore page. It loads a channel list with LoadPrimaryTitlesTask, builds a
 * ViewPager of per-channel fragments through the nested ViewPagerAdapter, and binds a
 * SlidingTabLayout to that pager. The default tab comes from the hobby tag id stored in
 * AppPreferences. getDefaultBigTagType maps that id to a big-tag type string, which both the load
 * task and findDefaultTabIndex use. currentChannel and lastChannel track the selected and previous
 * channels, so PageTracker can pause one and resume the other on each change. Search clicks, tab
 * clicks and channel exposures are written as StatRecord events through StatUploader, and
 * exposedChannels limits each channel's exposure event to once per fragment instance.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.NewBaseTabStatePagerAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.model.BigTagLink;
import com.pelverix.model.TitleItem;
import com.pelverix.model.TimeStamp;
import com.pelverix.model.TimeStampCache;
import com.pelverix.service.SettingService;
import com.pelverix.task.LoadPrimaryTitlesTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.SkinColors;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.tl.SlidingTabLayout;
import com.pelverix.widget.tl.SlidingTabListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * 书城主页
 *
 */
public class BookCityFragment extends SuperFragment implements View.OnClickListener, MainActivity.TabChangeListener, SlidingTabListener {

    /**
     * Static, so every instance of this fragment shares it. It is set to the default index after a
     * load and to the tapped index in onTabSelect and onTabReselect.
     */
    private static final AtomicInteger selectedTabIndex = new AtomicInteger();

    @InjectView(R.id.fg_book_city_tab_layout)
    SlidingTabLayout tabLayout;//channel tab

    @InjectView(R.id.fg_book_city_view_pager)
    ViewPager viewPager;

    @InjectView(R.id.fg_book_city_err_layout)
    ViewGroup errLayout;

    @InjectView(R.id.fg_book_city_search_iv)
    View searchView;

    @InjectView(R.id.main_tab_bar_layout_right_layout)
    View rightLayout;

    /**
     * Replaced by a new adapter on each successful channel load and null before the first one. The
     * exposure scans and the tab callbacks read channels from it.
     */
    ViewPagerAdapter pagerAdapter;

    /**
     * Null until a load succeeds. reloadData, onTabSelected, onResume, onPause and
     * onChannelChanged check it for null or empty and do nothing before channels exist.
     */
    List<TitleItem> channels = null;

    /**  当前的频道 **/
    TitleItem currentChannel = null;

    /**  上个频道 **/
    TitleItem lastChannel = null;

    /**
     * Converted from dp to px once, on the first successful load; 0 means not yet computed.
     */
    private int tabWidth = 0;//tab宽度
    private int tabHeight = 0;//tab高度

    /** 顶部栏宽度 **/
    private int tabLayoutWidth = -1;
    /** 已曝光的频道 **/
    private Map<String, String> exposedChannels = new HashMap<>();

    @Override
    protected int getContentView() {
        return R.layout.fg_book_city;
    }

    /**
     * Passes the event to the superclass first, then handles two SettingService codes.
     * WHAT_UPPER_Z repaints the tab bar from SkinColors, and WHAT_AV rebuilds the channel list.
     * Both are posted through postRunOnUi.
     */
    @Override
    public void executeEvent(AppEvent e) {
        super.executeEvent(e);
        // A null event still reaches super.executeEvent, but it stops here before getWhat is
        // called on it.
        if (e == null) {
            return;
        }
        else if (e.getWhat() == SettingService.WHAT_UPPER_Z) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    tabLayout.setBackgroundColor(SkinColors.getActionBarBackground());
                }
            });

        }else if(e.getWhat() == SettingService.WHAT_AV){
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    reloadData();
                }
            });
        }
    }

    /**
     * Runs only after channels have loaded. It tears down the fragments the current adapter
     * created, then loads channels again, which installs a fresh adapter.
     */
    @SuppressWarnings("all")
    private void reloadData(){
        if(channels != null && channels.size() != 0){
            try {
                // A failure while destroying the cached pages is printed and ignored, so the
                // reload still goes ahead.
                pagerAdapter.destroyCachedItems(viewPager);
            }catch (Exception e){
                e.printStackTrace();
            }

            loadChannels(getDefaultBigTagType());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        // The status bar is styled only when hosted in MainActivity. Any exception from that call
        // is printed and the view setup continues.
        if (activity instanceof MainActivity) {
            try {
                ((MainActivity) activity).setStatusBarStyle((MainActivity.getStatusBarHeight(activity)), DroidUtil.getStatusBarColor(true));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        //记录精选的刷新时间
        TimeStampCache.getInstance().put(PageName.jin_xuan, TimeStamp.getNewInstance());
        // The search icon and the right layout both lead to onClick, which opens the search
        // screen.
        this.searchView.setOnClickListener(this);
        rightLayout.setOnClickListener(this);
        // Records a page view event with no channel and an empty target.
        StatUploader.addToDB(buildPageEvent(ActionType.view, null, "", null));
        loadChannels(getDefaultBigTagType());
        // Registered here and removed in onDestroyView. The two calls must stay paired so
        // MainActivity does not keep calling a destroyed view.
        MainActivity.addTabChangeListener(this);
        // A swipe between pages reaches onChannelChanged through onPageSelected, so PageTracker
        // switches channels for swipes as well as taps.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onChannelChanged(position);
            }
        });

        // A second view event targets the search box and carries the intent parameters.
        StatUploader.addToDB(buildPageEvent(ActionType.view, null, "搜索框", null).addPageHistoryMap(getIntentParams()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the addTabChangeListener from onViewCreated.
        MainActivity.removeTabChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (searchView == v || rightLayout == v) {// 搜索
            startActivity(BookSearchActivity.createFromClassIntent(getActivity(), BookCityFragment.class, "精选"));

            HashMap<String, String> map = new HashMap<>();
            map.put("Search_PV", "Feature");
            DroidUtil.reportEventWithParams(getActivity(), "Search_PV", map);

            // getExtraParams adds the currently selected channel name to the click record.
            StatUploader.addToDB(buildPageEvent(ActionType.click, null, "搜索框", null).addPageHistoryMap(getIntentParams()).addParamForPage(getExtraParams()));
        }
    }

    /**
     * Runs the load task for the given big-tag type. onSuccess casts the result to a TitleItem
     * list and hands it to onChannelsLoaded. onException shows the error view, which onRetry later
     * hides before loading again. onFinally resumes page tracking whether the load succeeded or
     * failed.
     */
    private void loadChannels(String bigTagType) {

        new LoadPrimaryTitlesTask(getActivity(), bigTagType) {

            @SuppressWarnings("all")
            @Override
            protected void onSuccess(Object t) throws Exception {
                List<TitleItem> tits = (List<TitleItem>) t;
                onChannelsLoaded(tits);
            }

            @SuppressWarnings("all")
            protected void onChannelsLoaded(final List<TitleItem> tits) throws Exception {
                // Sizes of 150 dp by 30 dp are computed only once, and later loads reuse them.
                if (tabWidth == 0) {
                    tabWidth = DensityUtil.dip2px(BookCityFragment.this.getActivity(), 150.0F);
                }
                if (tabHeight == 0) {
                    tabHeight = DensityUtil.dip2px(BookCityFragment.this.getActivity(), 30.0F);
                }
                // The superclass receives the list before any fragment state changes.
                super.onSuccess(tits);
                channels = tits;
                BookCityFragment.this.closeProgressDialog();
                // Each load creates a new adapter over the new list. The earlier adapter's pages
                // are destroyed only through reloadData.
                pagerAdapter = new ViewPagerAdapter(BookCityFragment.this.getFragmentManager(), getContext(), tits);
                viewPager.setAdapter(pagerAdapter);
                // Keeps up to five pages on each side of the current one alive.
                viewPager.setOffscreenPageLimit(5);
                // For example, if the stored tag id is 2 and the list is [Man channel, Woman
                // channel], index 1 is chosen. The index is then stored, applied to the tab bar
                // and used to pick currentChannel.
                int defaultTabIndex = findDefaultTabIndex(tits);
                tabLayout.setViewPager(viewPager);
                selectedTabIndex.set(defaultTabIndex);
                tabLayout.setCurrentTab(defaultTabIndex);
                currentChannel = tits.get(defaultTabIndex);
                // lastChannel starts equal to currentChannel, so the first channel change pauses
                // tracking for the default channel.
                lastChannel = currentChannel;

                tabLayout.setOnTabSelectListener(BookCityFragment.this);

                // Runs as a task posted to the tab layout, so the width is read after the view has
                // been laid out. Storing tabLayoutWidth also lets onTabScrolled begin its exposure
                // checks, since it returns early while the width is -1.
                tabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        tabLayoutWidth = tabLayout.getWidth();
                        //判断当前tab是否已超出tabLayout坐标
                        try {
                            LinearLayout
                                    firstChildView =
                                    (LinearLayout) tabLayout.getChildAt(0);
                            // Walks the tab views from last to first and pairs tab view i with
                            // channel i of the adapter.
                            for (int i = firstChildView.getChildCount() - 1; i >= 0; i--) {
                                View tabView = firstChildView.getChildAt(i);
                                int[] pointLocation = new int[2];
                                tabView.getLocationInWindow(pointLocation);
                                // A tab counts as exposed when its left edge x in the window is at
                                // most the layout width. With a width of 1080 px, a tab at x = 900
                                // is reported and one at x = 1200 is not.
                                if (pointLocation[0] <= tabLayoutWidth) {
                                    TitleItem channel = pagerAdapter.getChannels().get(i);
                                    // The key is built from the channel name, so two channels with
                                    // the same name share one exposure record.
                                    String k = "i" + channel.getName();
                                    if (!exposedChannels.containsKey(k)) {
                                        // 上报
                                        StatUploader.addToDB(buildPageEvent(ActionType.view, channel, "顶部频道_item", channel.getName()));
                                        exposedChannels.put(k, "");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // The error view always receives the same fixed message, whatever exception
                // occurred.
                BookCityFragment.this.showErrorView(errLayout, new Exception("jxModel is null"));
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Page tracking resumes once loading ends, on success and on failure alike.
                PageTracker.onResume(BookCityFragment.this, "startLoadData()");// 加载数据完毕,走onResume
            }
        }.execute();
    }

    /**
     * Maps the stored hobby tag id to a big-tag type: 1 gives Man, 2 Woman, 22 Publish and 3 Free.
     * Any other id falls back to Woman.
     */
    private static String getDefaultBigTagType() {
        int tagid = AppPreferences.getHobbyLastSendTagId();
        if (tagid == 1) {
            return "Man";
        } else if (tagid == 2) {
            return "Woman";
        } else if (tagid == 22) {
            return "Publish";
        } else if (tagid == 3) {
            return "Free";
        }
        return "Woman";
    }

    /**
     * Returns 0 for a null or empty list, or when the first item is a recommendation item.
     * Otherwise it returns the first index whose event data big-tag type equals the default type,
     * ignoring case, and 0 when none matches.
     */
    private int findDefaultTabIndex(List<TitleItem> list) {
        if (list == null || list.size() == 0) {
            return 0;
        }
        TitleItem tagItem = list.get(0);
        //如果已经显示推荐，直接定位到0，否则定位到默认大类频道
        if (tagItem != null && tagItem.isTuiJian()) {
            return 0;
        }

        String name = getDefaultBigTagType();
        for (int i = 0; i < list.size(); i++) {
            BigTagLink bt = list.get(i).getEventData();
            // Items without event data or with an empty type are skipped and never match.
            if (bt != null && !StringUtil.isEmpty(bt.getBigTagType())) {
                if (name.equalsIgnoreCase(bt.getBigTagType())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Hides the error layout, then repeats the initial load with the current default type.
     */
    @Override
    public void onRetry() {
        errLayout.setVisibility(View.GONE);
        loadChannels(getDefaultBigTagType());
    }

    /**
     * Called when the main screen's tab changes. When the new tab is the one holding this
     * fragment, tracking resumes; otherwise it pauses with the current channel's parameters.
     */
    @Override
    public void onTabSelected(int position) {
        if (channels == null || channels.size() == 0) {
            return;
        }

        if (position == getTabIndex2()) {
            PageTracker.onResume(BookCityFragment.this, "onChanged(),tabIndex=" + position);
        } else {
            PageTracker.onPause(this, PageTracker.get_act_sr(null, getExtraParams()));// 暂停当前页面
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (channels == null || channels.size() == 0) {
            return;
        }
        // The cast is inside the try, so a host that is not MainActivity only prints the
        // exception. Tracking resumes only when this fragment's tab is the main screen's current
        // tab.
        try {
            MainActivity ma = (MainActivity) getActivity();
            if (ma != null && ma.getCurrentTab() == getTabIndex2()) {
                PageTracker.onResume(BookCityFragment.this, "onResume()");
            }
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
        // Pauses tracking only while this fragment's tab is the current main tab, which mirrors
        // the check in onResume.
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null && ma.getCurrentTab() == getTabIndex2()) {
            PageTracker.onPause(this, PageTracker.get_act_sr(null, getExtraParams()));// 暂停当前页面
        }
    }

    private void onChannelChanged(int position) {
        if (channels == null || channels.size() == 0) {
            return;
        }
        // The channels shift first, so the pause that follows reports the previous channel and the
        // resume reports the new one.
        lastChannel = currentChannel;
        currentChannel = channels.get(position);
        PageTracker.onPause(this, PageTracker.get_act_sr(null, getLastChannelParams()));// 暂停上一个频道页面
        PageTracker.onResume(this, "tj_on_tab_changed()");// 立即统计新频道页面
    }

    @Override
    public int getTabIndex2() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getTabIndexByClass(BookCityFragment.class);
        }
        return 1;
    }

    @Override
    public Map<String, Object> getExtraParams() {
        Map<String, Object> map = new HashMap<>();
        if (currentChannel != null) {
            map.put("channel", currentChannel.getName());
        }
        return map;
    }

    /**
     * Same shape as getExtraParams but built from the previous channel, which the pause in
     * onChannelChanged uses.
     */
    private Map<String, Object> getLastChannelParams() {
        Map<String, Object> map = new HashMap<>();
        if (lastChannel != null) {
            map.put("channel", lastChannel.getName());
        }
        return map;
    }


    /**
     * Stores the tapped index, records a click event for that channel, then moves the channel
     * tracking to it.
     */
    @Override
    public void onTabSelect(int position) {
        selectedTabIndex.set(position);
        TitleItem channel = pagerAdapter.getChannels().get(position);
        StatUploader.addToDB(buildPageEvent(ActionType.click, channel, "顶部频道_item", channel.getName()));
        onChannelChanged(position);
    }

    /**
     * Handles a tap on the already selected tab exactly like a new selection, including the click
     * record and the tracking switch.
     */
    @Override
    public void onTabReselect(int position) {
        selectedTabIndex.set(position);
        TitleItem channel = pagerAdapter.getChannels().get(position);
        StatUploader.addToDB(buildPageEvent(ActionType.click, channel, "顶部频道_item", channel.getName()));
        onChannelChanged(position);
    }

    /**
     * Every record uses the jin_xuan page. The parent page is null inside MainActivity and the
     * launch source elsewhere. A channel parameter is added only for a non-empty name, and params
     * are stored as Gson JSON only when non-null.
     */
    private StatRecord buildPageEvent(ActionType actionType, Object params, String target, String channel) {
        StatRecord event = StatRecord.getNewInstance();
        event.setPage(PageName.jin_xuan.name());
        if(getActivity() instanceof  MainActivity){
            event.setParentPage(null);
        }else {
            event.setParentPage(getLaunchSource());
        }
        if (StringUtil.isNotEmpty(channel)) {
            event.addParamForPage(buildChannelParam(channel));
        }
        event.setAction(actionType.name());
        if (params != null) {
            event.setActionParams(JsonUtil.getGson().toJson(params));
        }
        event.setTarget(target);
        return event;
    }

    private Map<String, Object> buildChannelParam(String channel) {
        Map<String, Object> map = new HashMap<>();
        map.put("channel", channel);
        return map;
    }

    /**
     * Reports tabs that scroll into view with the same left-edge test used after loading. It exits
     * while the layout width is still unknown (-1) and once the exposure count reaches the tab
     * count, for example 6 keys for 6 tabs.
     */
    @Override
    public void onTabScrolled(SlidingTabLayout slidingTabLayout, int index, int position, int left, int right) {
        //顶部栏宽度尚未获取
        if (tabLayoutWidth == -1) {
            return;
        }

        if (exposedChannels.size() >= slidingTabLayout.getTabCount()) {
            return;
        }
        //判断当前坐标是否已超出TAB LAYOUT的坐标
        try {
            LinearLayout
                    firstChildView =
                    (LinearLayout) slidingTabLayout.getChildAt(0);
            for (int i = 0; i < firstChildView.getChildCount(); i++) {
                View tabView = firstChildView.getChildAt(i);
                int[] pointLocation = new int[2];
                tabView.getLocationInWindow(pointLocation);
                if (pointLocation[0] <= tabLayoutWidth) {
                    TitleItem channel = pagerAdapter.getChannels().get(i);
                    String k = "i" + channel.getName();
                    if (!exposedChannels.containsKey(k)) {
                        // 上报
                        StatUploader.addToDB(buildPageEvent(ActionType.view, channel, "顶部频道_item", channel.getName()));
                        exposedChannels.put(k, "");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Supplies one fragment per channel. getItem records each fragment it creates in fragmentMap,
     * keyed by position, so destroyCachedItems can tear them down before a reload. The context is
     * held only through a WeakReference.
     */
    public static class ViewPagerAdapter extends NewBaseTabStatePagerAdapter {

        private WeakReference<Context> contextRef;
        private final List<TitleItem> channels;
        /**
         * Keys are positions written as decimal strings and parsed back in destroyCachedItems.
         * Creating a fragment again for the same position overwrites that entry.
         */
        private LinkedHashMap<String, Fragment> fragmentMap = new LinkedHashMap<>();

        public ViewPagerAdapter(FragmentManager fm, Context context, List<TitleItem> channels) {
            super(fm);
            this.contextRef = new WeakReference<>(context);
            this.channels = channels;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return channels.get(position).getName();
        }


        public List<TitleItem> getChannels() {
            return channels;
        }


      /**
       * Does nothing when no fragments are recorded or the pager is null. Each destroyItem failure
       * is printed and skipped, and the map is cleared afterwards in every case.
       */
      public void destroyCachedItems(ViewPager viewPager) {
          if (fragmentMap == null || fragmentMap.size() == 0) {
              return;
          }
          if (viewPager == null) {
              return;
          }
          for (String posKey : fragmentMap.keySet()) {
              try {
                  destroyItem(viewPager, Integer.parseInt(posKey), fragmentMap.get(posKey));
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
          fragmentMap.clear();
      }

        /**
         * 相对应tab位置创建相关fragment
         */
        @Override
        public Fragment getItem(int position) {
            // The kind of fragment depends on the channel's event type and event data; every
            // fragment then receives its position, channel id and channel name as arguments.
            TitleItem channel = channels.get(position);
            int eventType = channel.getEventType();
            BigTagLink bt = channel.getEventData();
            Bundle bundle = new Bundle();
            Fragment fg = null;
            // Event type 0 with event data is a native channel. Positions 0 to 4 get their own
            // subclasses, and later positions get BookCityFragmentChild, each with the big-tag
            // type argument.
            if (eventType == 0 && bt != null) {
                //如果当前是主要频道 相应创建
                if (position == 1) {
                    fg = new BookCityFragmentByPos1();
                } else if (position == 2) {
                    fg = new BookCityFragmentByPos2();
                } else if (position == 3) {
                    fg = new BookCityFragmentByPos3();
                } else if (position == 4) {
                    fg = new BookCityFragmentByPos4();
                }else if (position == 0) {
                    fg =new BookCityFragmentByPos0();
                }else {
                    fg = new BookCityFragmentChild();
                }

                bundle.putString("_big_tag_type_", bt.getBigTagType());
            } else if (eventType == 1 && bt != null) {
                // Event type 1 with data opens a web page from the link's URL, passing this host
                // class name.
                fg = new WebViewFragment();
                bundle.putString("_s_fragment_cls_name_", BookCityFragment.class.getName());
                bundle.putString("_url_", bt.getUrl());
            } else {
                // Any other combination, including missing event data, shows an error page
                // carrying the channel serialized as JSON.
                fg = new ErrorFragment();
                bundle.putString("_err_msg_", JsonUtil.getGson().toJson(channel));
            }
            // Recorded before the arguments are set, so a later reload can destroy this page.
            fragmentMap.put(String.valueOf(position), fg);
            bundle.putInt("_pos_", position);
            bundle.putString("_channel_id_", channel.getId());
            bundle.putString("_channel_name_", channel.getName());
            fg.setArguments(bundle);
            return fg;
        }

        @Override
        public int getCount() {
            return channels.size();
        }
    }

}
