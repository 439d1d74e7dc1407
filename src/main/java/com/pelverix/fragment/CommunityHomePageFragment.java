/*
 * Builds the community home screen: a collapsing header with a banner carousel, a quick-navigation
 * grid, a topic list and pinned posts sits above a two-tab pager of post lists, and the tab bar
 * swaps its title for a tab strip once the header is fully collapsed. onViewCreated wires the
 * views, the pager and pull-to-refresh, then runs GetCommunityHomePageDataTask, whose success
 * fills each section in turn and then starts a message-count task that can show the red dot. A
 * pull-to-refresh is forwarded as an AppEvent to the child fragment of the current tab and ends
 * when EVENT_REFRESH_COMPLETE arrives in executeEvent. While the fragment is resumed, a Handler
 * posts a weakly held AutoScrollTask that moves the banner every 5 seconds, and the shared
 * shownKeys map limits banner, nav and topic view records to one per key. Clicks and views are
 * recorded through buildTrackEvent into StatUploader, and each JumpTarget that is opened gets
 * buildIntentParams attached first.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.Md5Util;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.AdvPager;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.CommunityHomePageAdapter_VP;
import com.pelverix.adapter.CommunityHomePageNavAdapter;
import com.pelverix.adapter.CommunityHomePagePostAdapter;
import com.pelverix.adapter.JXImageItemAdapter;
import com.pelverix.ah3.RefreshHeaderLayout;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.BannerItem;
import com.pelverix.model.HomePageData;
import com.pelverix.model.IconItem;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.NavigationItem;
import com.pelverix.model.TopPostItem;
import com.pelverix.service.SettingService;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.GetCommunityHomePageDataTask;
import com.pelverix.task.GetCommunityMsgByUserTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.SkinColors;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.LandOpener;
import com.pelverix.widget.NoScrollViewPager;
import com.pelverix.widget.tl.SlidingTabLayout;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class CommunityHomePageFragment extends SuperFragment implements View.OnClickListener, MainActivity.KeyDownHandler, MainActivity.TabChangeListener,PtrHandler {

    /**
     * Runnable that the banner handler posts. It holds the fragment only through a WeakReference,
     * so a pending post does not keep the fragment alive, and it does nothing once the fragment
     * has been collected.
     */
    private static class AutoScrollTask implements Runnable {

        WeakReference<CommunityHomePageFragment> fragment = null;

        public AutoScrollTask(CommunityHomePageFragment fragment) {
            this.fragment = new WeakReference<CommunityHomePageFragment>(fragment);
        }

        @Override
        public void run() {
            if (fragment.get() != null)
                fragment.get().autoScrollNext();
        }
    }

    @InjectView(R.id.main_tab_bar_rlayout)
    RelativeLayout tabBarLayout;

    @InjectView(R.id.main_tab_bar_layout_community_left1)
    ImageView leftIcon;

    @InjectView(R.id.main_tab_bar_layout_community_right1)
    ImageView rightIcon;

    @InjectView(R.id.id_community_hp_frame_layout)
    PtrFrameLayout refreshLayout;

    @InjectView(R.id.main_tab_bar_layout_right_point)
    View rightPointView;

    @InjectView(R.id.main_tab_bar_layout_right)
    ImageView rightImage;

    @InjectView(R.id.main_tab_bar_layout_title)
    TextView titleView;

    @InjectView(R.id.main_tab_bar_layout_tab)
    SlidingTabLayout slidingTab;

    @InjectView(R.id.main_tab_bar_layout_back_iv)
    ImageView backIcon;

    @InjectView(R.id.fg_chp_err_layout)
    RelativeLayout errorLayout;

    /**
     * ViewPager，承载精华、全部两个子页面
     */
    @InjectView(R.id.id_community_hp_post_vp)
    NoScrollViewPager postViewPager;
    private CommunityHomePageAdapter_VP pagerAdapter;

    /**
     * Last offset reported by the AppBarLayout. It is 0 when the bar is fully expanded and
     * negative as the bar collapses. checkCanDoRefresh and autoScrollNext both read it.
     */
    private int verticalOffset;
    @InjectView(R.id.id_community_hp_abl_layout)
    AppBarLayout appBarLayout;

    /**
     * 轮播图
     */
    @InjectView(R.id.header_community_hp_advert_root_layout)
    RelativeLayout advertRootLayout;
    @InjectView(R.id.layout_hot_header_view_pager)
    AdvPager headerPager;
    @InjectView(R.id.layout_hot_header_dots_layout)
    LinearLayout dotsLayout;

    /**
     * 导航栏
     */
    @InjectView(R.id.header_community_hp_nav_root_layout)
    LinearLayout navRootLayout;
    @InjectView(R.id.header_community_hp_nav_recycle)
    WrapRecyclerView navRecycle;
    private CommunityHomePageNavAdapter navAdapter;

    /**
     * 话题
     */
    @InjectView(R.id.header_community_hp_post_recycle)
    WrapRecyclerView postRecycle;
    @InjectView(R.id.header_community_hp_post_root_layout)
    LinearLayout postRootLayout;
    private CommunityHomePagePostAdapter postAdapter;

    /**
     * 置顶帖子
     */
    @InjectView(R.id.header_community_hp_top_post)
    LinearLayout topPostLayout;

    private AppBarLayout.OnOffsetChangedListener offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
            // Before layout the height is 0, and |i| >= 0 would then always count as collapsed, so
            // callbacks at that point are ignored.
            if (CommunityHomePageFragment.this.appBarLayout.getHeight() == 0) return;
            CommunityHomePageFragment.this.verticalOffset = i;
            // When the header is fully collapsed, the tab strip replaces the title and the child
            // pager may be swiped. While any part of the header still shows, swiping between tabs
            // is blocked. Example: with height 600, an offset of -600 counts as collapsed and -599
            // does not.
            if (Math.abs(i) >= CommunityHomePageFragment.this.appBarLayout.getHeight()) {
                slidingTab.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                postViewPager.setNoScroll(false);
            } else {
                slidingTab.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                postViewPager.setNoScroll(true);
            }
        }
    };

    /**
     * 消息中心
     */
    private JumpTarget messageLand;

    /**
     * The two state constants are final and are set here. lifecycleState starts at 1, which equals
     * STATE_RESUMED, so the first onResume does not call autoScrollNext and setupCarousel
     * schedules the first scroll instead.
     */
    public CommunityHomePageFragment() {
        STATE_RESUMED = 1;
        STATE_PAUSED = 2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page-view record is written first. initViews then runs before loadHomePage, so the
        // listeners, pager and refresh setup exist before the task's callbacks fill the header
        // sections.
        StatUploader.addToDB(buildTrackEvent(ActionType.view, null, PageName.page_self.name()).addPageHistoryMap(getIntentParams()));
        initViews();
        loadHomePage();
    }

    /**
     * 初始化控件
     */
    private void initViews() {

        tabBarLayout.setBackgroundColor(SkinColors.getActionBarBackground());
        refreshTabColors();

        rightImage.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        leftIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
        // Inside MainActivity the fragment is a tab: it joins the static tab-change listeners and
        // registers its key handler under the key "4". In any other host it is a standalone
        // screen, so the back icon is shown and, on Lollipop and later, gets the skin's ripple
        // background.
        if (getActivity() instanceof MainActivity) {
            MainActivity.addTabChangeListener(this);
            ((MainActivity)getActivity()).addKeyDownHandler("4",this);
        }else{
            backIcon.setVisibility(View.VISIBLE);
            if(DroidUtil.isAtLeastLollipop()){
                backIcon.setBackgroundResource(SkinColors.getBackRippleRes());
            }
        }
        // setupPager binds slidingTab to the pager that refreshTabColors has only colored so far.
        // setupRefresh comes last and installs this fragment as the PtrHandler.
        setupPager();
        setupRefresh();
    }


    private void setupRefresh(){
        // Pull settings for the ptr library. A resistance of 1.7 slows the pull, and a ratio of 1
        // means the pull must reach the full header height before a refresh starts.
        // setPullToRefresh(false) starts the refresh on release rather than during the pull, and
        // horizontal drags are not taken as pulls.
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.disableWhenHorizontalMove(true);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setInterceptEventWhileWorking(true);
        // The header view is both shown and registered as a UI handler, so it follows the pull and
        // refresh states. This fragment decides when a pull may start and what a refresh does.
        RefreshHeaderLayout header=new RefreshHeaderLayout(getActivity());
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(this);
    }

    /**
     * 初始化子页面ViewPager
     */
    private void setupPager() {
        // onRefreshBegin treats tab 0 as CommunityHomePageFragmentEssence and any other tab as
        // CommunityHomePageFragmentAll, so the order of these titles must stay in step with that
        // mapping.
        String[] items = {"精华","全部"};
        pagerAdapter = new CommunityHomePageAdapter_VP(getFragmentManager(), Arrays.asList(items));
        postViewPager.setAdapter(pagerAdapter);
        postViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Map<String,Object> map=new HashMap<>();
                // Position 1 is recorded with the second title, and any other position with the
                // first.
                map.put("tab",position==1?"全部":"精华");
                StatUploader.addToDB(buildTrackEvent(ActionType.click, map,"滑动切换"));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        slidingTab.setViewPager(postViewPager);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // A refresh may start only while the app bar is fully expanded (offset 0), so a pull
        // cannot begin with the header partly scrolled away.
        return verticalOffset == 0;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // The refresh itself is done by the child list of the current tab. The event goes only to
        // that child's scope, and the header stays open until EVENT_REFRESH_COMPLETE reaches
        // executeEvent.
        EventScope findLand=
                findLocation(slidingTab.getCurrentTab()==0?CommunityHomePageFragmentEssence.class:CommunityHomePageFragmentAll.class);
        sendEvent(new AppEvent(
                findLand,
                SettingService.EVENT_REFRESH_BEGIN));
    }

    private void loadHomePage() {
        new GetCommunityHomePageDataTask(getActivity()) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                // Casts the untyped result and hands it to the typed overload below, where the
                // work happens.
                HomePageData homePageData=(HomePageData) o;
                onSuccess(homePageData);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The dialog opened here is closed in onFinally below.
                CommunityHomePageFragment.this.showProgressDialog("正在加载...");
            }

            protected void onSuccess(HomePageData target) throws Exception {
                super.onSuccess(target);
                // A null payload leaves every section as it is and skips the message count.
                if (target == null)
                    return;

                // Saved before the sections are built so the message button can open it.
                // openMessageCenter does nothing while it is null.
                messageLand = target.getMessageLand();

                //加载icon
                setupIcons(target.getIcons());

                //加载轮播图
                setupCarousel(target.getCarousels());

                //加载快捷导航
                setupNavItems(target.getNavigations());

                //加载话题
                setupPostItems(target.getTopics());

                //加载置顶帖子
                setupTopPosts(target.getTopPosts());

                // The unread count is fetched only after the home data has loaded successfully.
                loadMessageCount();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // A failure shows errorLayout. onRetry hides it again before it reloads.
                CommunityHomePageFragment.this.showErrorView(errorLayout,e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                CommunityHomePageFragment.this.closeProgressDialog();
            }
        }.execute();
    }

    /**
     * 备注：加载小红点显示
     */
    private void loadMessageCount() {
        new GetCommunityMsgByUserTask(getActivity()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                Integer itemCount=(Integer)o;
                onSuccess(itemCount);
            }

            protected void onSuccess(Integer target) throws Exception {
                super.onSuccess(target);
                // A positive count shows the red dot. Zero or less leaves the dot's visibility
                // unchanged, so a dot that is already shown stays shown.
                if (target > 0) {
                    rightPointView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Starts equal to STATE_RESUMED (1). onPause sets it to STATE_PAUSED, and autoScrollNext stops
     * while it holds that value.
     */
    private int lifecycleState = 1;

    private final int STATE_RESUMED;

    private final int STATE_PAUSED;

    @Override
    public void onResume() {
        super.onResume();
        int old = lifecycleState;
        lifecycleState = STATE_RESUMED;
        // Only a return from the paused state restarts the carousel, and autoScrollNext then
        // reposts each following tick itself. Exceptions from it are caught and printed here.
        if (old != STATE_RESUMED) {
            try {
                autoScrollNext();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleState = STATE_PAUSED;
        // Removes the pending AutoScrollTask and every other message on this handler, so no tick
        // fires while the fragment is paused. onResume restarts the cycle.
        if (handler != null) {
            if (autoScrollTask != null)
                handler.removeCallbacks(autoScrollTask);
            handler.removeCallbacksAndMessages(null);
        }

    }

    @Override
    protected void onRetry() {
        super.onRetry();
        errorLayout.setVisibility(View.GONE);
        loadHomePage();
        // Besides reloading the header data, EVENT_RELOAD is broadcast with EventScope.any rather
        // than sent to a single child.
        sendEvent(new AppEvent(EventScope.any, SettingService.EVENT_RELOAD));
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the injected fields. The back icon finishes the
        // whole host activity.
        if (v == rightImage) {
            openMessageCenter();
        } else if (v == backIcon) {
            getActivity().finish();
        } else if (v == leftIcon) {
            onIconClicked(0);
        } else if (v == rightIcon) {
            onIconClicked(1);
        }
    }

    /**
     * 0 means the left icon and any other value the right, as orientationKey maps them. The stored
     * target and name come from setupIcons, and the method returns when no target was stored for
     * that side.
     */
    private void onIconClicked(int orientation) {
        String orientationKey = orientationKey(orientation);
        JumpTarget land = landByOrientation.get(orientationKey);
        if (land == null)
            return;
        // The click record uses the icon's server name plus the "_button" suffix, with the target
        // serialized as its params.
        StatUploader.addToDB(buildTrackEvent(ActionType.click, land, nameByOrientation.get(orientationKey)+"_button"));
        LandOpener.dispatchLand(getActivity(), land);
    }

    private void openMessageCenter() {
        if (messageLand == null)
            return;
        // The login check runs first. Only its success callback attaches fresh intent params,
        // opens the message center and records the click.
        new CheckLoginHighTask(getActivity()) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                onSuccess((Void)o);
            }

            protected void onSuccess(Void t) throws Exception {
                super.onSuccess(t);
                messageLand.setTempIntentData(buildIntentParams());
                LandOpener.dispatchLand(CommunityHomePageFragment.this.getActivity(), messageLand);
                StatUploader.addToDB(buildTrackEvent(ActionType.click, null, "消息中心_button"));
            }
        }.setFragment_cls_name(getClass().getName()).execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the static tab-listener registration made in initViews, then releases the nav and
        // topic adapters and empties the banner adapter.
        MainActivity.removeTabChangeListener(this);
        if (postAdapter != null) {
            postAdapter.release();
        }
        if (navAdapter != null) {
            navAdapter.release();
        }
        if (bannerAdapter != null) {
            bannerAdapter.clearItems();
        }
    }


    /**
     * 左右两个图标
     */
    private Map<String, ImageView> iconViewsByOrientation = null;
    /**
     * The three maps share the keys LEFT and RIGHT from orientationKey and hold, per side, the
     * icon view, its jump target and the name used in click records. They stay null until the
     * first non-empty icon list arrives.
     */
    private Map<String, JumpTarget> landByOrientation = null;
    private Map<String, String> nameByOrientation=null;
    private void setupIcons(List<IconItem> iconItems) {
        if (iconItems == null || iconItems.size() == 0)
            return;

        // The maps are created on first use and then reused on later loads.
        if (iconViewsByOrientation == null || iconViewsByOrientation.size() == 0) {
            initIconMaps();
        }

        for (int i = 0; i < iconItems.size(); i++) {
            final IconItem iconItem = iconItems.get(i);
            // Any orientation other than 0 maps to RIGHT, so several items can land on one side.
            // The last such item wins for the target and the name, while each item still records a
            // view and loads its image.
            String orientationKey = orientationKey(iconItem.getOrientation());
            if (iconViewsByOrientation.containsKey(orientationKey)) {
                final ImageView imageView = iconViewsByOrientation.get(orientationKey);
                if (imageView != null) {
                    StatUploader.addToDB(buildTrackEvent(ActionType.view, iconItem.getLand(),iconItem.getName()+"_button"));
                    ImageLoaderUtil.displayImageWithDefault(iconItem.getImg(), imageView);
                    // The icon is made visible 500 ms after its image load starts. This goes
                    // through the view's own post queue, so the handler cleanup in onPause does
                    // not cancel it.
                    imageView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                    if (iconItem.getLand() != null) {
                        // Intent params are attached when the icon loads, not when it is clicked,
                        // so they reflect the state at load time.
                        iconItem.getLand().setTempIntentData(buildIntentParams());
                    }
                    landByOrientation.put(orientationKey, iconItem.getLand());
                    nameByOrientation.put(orientationKey,iconItem.getName());
                }
            }
        }
    }

    private void initIconMaps() {
        iconViewsByOrientation = new HashMap<String, ImageView>();
        landByOrientation = new HashMap<String, JumpTarget>();
        nameByOrientation=new HashMap<>();
        iconViewsByOrientation.put("LEFT", leftIcon);
        iconViewsByOrientation.put("RIGHT", rightIcon);
    }

    /**
     * 轮播图
     */
    private JXImageItemAdapter bannerAdapter = null;

    private AutoScrollTask autoScrollTask = null;

    /**
     * Dedup set for view records, shared by banner, nav and topic items. Only the keys matter, and
     * the value is a placeholder. Each key is the action type, a section marker ("_", "_nav_" or
     * "_post_") and an MD5 hash. The set lives as long as the fragment instance, so items seen
     * before a reload are not recorded again.
     */
    private volatile Map<String,String> shownKeys=new HashMap<>();

    /**
     * TO_UP means the carousel is moving to higher indices. autoScrollNext flips the direction at
     * either end, so the banner runs back and forth instead of wrapping around.
     */
    BookHotFragment.ScrollDirection scrollDirection=BookHotFragment.ScrollDirection.TO_UP;

    /**
     * autoScrollNext moves the pager only when this is not 1. With the starting value 2, it moves.
     */
    private volatile int autoScrollMode = 2;


    private void setupCarousel(List<BannerItem> bannerItems) {

        // With no banners, the root layout is left as it is and no task or handler is created, so
        // autoScrollNext returns at once.
        if (bannerItems == null || bannerItems.size() == 0)
            return;

        StatUploader.addToDB(buildTrackEvent(ActionType.view,null, "轮播图_card"));

        // The task and handler are created once and reused across reloads. The Handler binds to
        // the looper of the thread that calls this method.
        if (autoScrollTask == null)
            autoScrollTask = new AutoScrollTask(CommunityHomePageFragment.this);
        if (handler == null)
            handler = new Handler();
        // Setup errors are caught and printed, so the remaining sections in the home-page callback
        // still load.
        try {

            setupAdvPager();

            bannerAdapter = new JXImageItemAdapter(bannerItems,getActivity());
            headerPager.setAdapter(bannerAdapter);

            buildDots(bannerAdapter.getCount());

            scheduleAutoScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupAdvPager() {
        advertRootLayout.setVisibility(View.VISIBLE);
        headerPager.setDuration(500);
        headerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Each scroll stores the pixel offset in the pager's tag and updates the dots for
                // position, which is the page currently on the left.
                if (headerPager!=null)
                    headerPager.setTag(positionOffsetPixels);
                updateDots(position);
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Records a banner view at most once per image, keyed by the MD5 of its image
                    // string, however often the carousel returns to that banner.
                    BannerItem bannerItem = bannerAdapter.getItems().get(position);
                    String item_md5 = Md5Util.toMd5(bannerItem.getImg());
                    StringBuilder markKeyBuilder = new StringBuilder();
                    markKeyBuilder.append(ActionType.view).append("_").append(item_md5);
                    String markKey = markKeyBuilder.toString();
                    if (!isShown(markKey)) {
                        StatUploader.addToDB(buildTrackEvent(ActionType.view, bannerItem, "轮播图_item"));
                        markShown(markKey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        headerPager.setOnItemClickListener(new AdvPager.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Ignores clicks that arrive before there is data or that fall outside the list.
                // The target is opened before the click is recorded.
                if (bannerAdapter==null||bannerAdapter.getCount()==0) return;
                List<BannerItem> bannerItems=bannerAdapter.getItems();
                if (bannerItems==null||bannerItems.size()==0||pos<0||pos>=bannerItems.size()) return;
                JumpTarget jumpTarget = bannerItems.get(pos).getLand();
                if (jumpTarget!=null){
                    jumpTarget.setTempIntentData(buildIntentParams());
                    LandOpener.dispatchLand(getActivity(),jumpTarget);
                }
                try {
                    BannerItem bannerItem=bannerAdapter.getItems().get(pos);
                    StatUploader.addToDB(buildTrackEvent(ActionType.click,bannerItem ,"轮播图_item"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Sizes the banner to the full screen width at a 360:113 width-to-height ratio. Example: a
        // width of 1080 px gives a height of round(1080 × 113 / 360) = 339 px.
        int depth = 113;
        int w = SupperApplication.getScreenWidth();
        int h = Math.round(w * depth * 1.0f / 360);
        ViewGroup.LayoutParams layoutParams = headerPager.getLayoutParams();
        // Builds new params when the pager has none and otherwise resizes the existing ones in
        // place. setLayoutParams is called in both cases to apply the change.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(w, h);
        } else {
            layoutParams.width = w;
            layoutParams.height = h;
        }
        headerPager.setLayoutParams(layoutParams);
    }

    private void markShown(String key) {
        shownKeys.put(key,"-");
    }

    private boolean isShown(String key) {
        return shownKeys.containsKey(key);
    }

    protected void updateDots(int position) {
        if (dotsLayout == null)
            return;
        int childCount = dotsLayout.getChildCount();
        if (childCount == 0)
            return;
        // Positions past the last dot are folded back by modulo. Example: with 5 dots, position 7
        // selects dot 2.
        if (position > childCount - 1) {
            position = position % childCount;
        }

        for (int i = 0; i < childCount; i++) {

            ImageView childAt = (ImageView) dotsLayout.getChildAt(i);

            setDotState(childAt, i == position);
        }
    }

    private void setDotState(ImageView view, boolean isChecked) {
        if (isChecked) {
            // Both states use the same drawable and differ only in tint: white for the current
            // page and col_gary for the rest.
            view.setImageResource(R.drawable.point_tab_normal);
            view.setColorFilter(getResources().getColor(R.color.white));
        } else {
            view.setImageResource(R.drawable.point_tab_normal);
            view.setColorFilter(getResources().getColor(R.color.col_gary));
        }
    }

    protected final void buildDots(final int itemCount) {
        if (dotsLayout == null)
            return;
        // No dots are built while the dots layout is not visible. Existing dots are replaced, not
        // appended to.
        if (dotsLayout.getVisibility() != View.VISIBLE)
            return;
        if (dotsLayout.getChildCount() > 0) {
            dotsLayout.removeAllViews();
        }
        // Each dot gets 4 dp of margin on each side. -2 is WRAP_CONTENT for both sizes, and the
        // first dot starts selected to match page 0.
        int left = DensityUtil.dip2px(getActivity(), 4);
        for (int i = 0; i < itemCount; i++) {
            ImageView imageView = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            imageView.setLayoutParams(params);
            params.leftMargin = left;
            params.rightMargin = left;
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            setDotState(imageView, i == 0);
            dotsLayout.addView(imageView);
        }

    }

    private Handler handler = null;

    /**
     * Highest last-visible topic index already scanned for view records. It starts at -1 so the
     * first scroll scans the whole visible range.
     */
    private int lastVisiblePosition = -1;

    private void scheduleAutoScroll() {
        // Any pending tick is removed first so that repeated setup does not stack two timers.
        // Nothing is posted while the fragment is hidden from the user, and the next onResume
        // after a pause restarts the cycle.
        handler.removeCallbacks(autoScrollTask);
        if (bannerAdapter != null && bannerAdapter.getCount() >= 1) {

            if (!getUserVisibleHint())
                return;

            handler.postDelayed(autoScrollTask, 5000);
        }
    }

    private void autoScrollNext() {

        // Returns without reposting when the view is gone (the inherited viewDestroyed flag) or
        // the fragment is paused. That ends the cycle until onResume.
        if (autoScrollTask == null || handler == null || viewDestroyed)
            return;

        if (lifecycleState == STATE_PAUSED)
            return;

        // The header is collapsed, so the banner is off-screen. This turn is skipped, but ticking
        // continues every 5 s. removeCallbacksAndMessages(null) clears the whole handler queue,
        // not only this task.
        if (Math.abs(verticalOffset) >= appBarLayout.getHeight()) {
            handler.removeCallbacks(autoScrollTask);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(autoScrollTask, 5000);
            return;
        }

        int count = bannerAdapter.getCount();
        // One banner or none needs no scrolling, so the cycle stops here.
        if (count <= 1) {
            handler.removeCallbacks(autoScrollTask);
            return;
        }
        int currentItem = headerPager.getCurrentItem();
        // Back-and-forth walk. Example with 4 banners, moving up from 3: 4 >= 4, so the next item
        // is 2 and the direction turns down. Moving down from 0: -1 is set to 0 and the direction
        // turns up, so index 0 is held for two ticks before the walk climbs again.
        if (scrollDirection== BookHotFragment.ScrollDirection.TO_UP){
            currentItem++;
        }else{
            currentItem--;
        }
        if (currentItem>=count){
            currentItem=count-2;
            scrollDirection= BookHotFragment.ScrollDirection.TO_DOWN;
        }
        if (currentItem<0){
            currentItem=0;
            scrollDirection=BookHotFragment.ScrollDirection.TO_UP;
        }
        if (autoScrollMode != 1)
            headerPager.setCurrentItem(currentItem);
        handler.removeCallbacks(autoScrollTask);
        // Rechecked so that no tick is queued after the view is gone.
        if (viewDestroyed)
            return;
        handler.postDelayed(autoScrollTask, 5000);
    }

    /**
     * 快捷导航，如果超过8个导航，就要优先显示前七个，第8个位置固定为“查看更多”，点击后更新整个列表为全部nav item，消失的item加上消失效果
     */
    private List<NavigationItem> allNavItems = null;

    /**
     * A fresh adapter is created each time nav data arrives. A click on an item whose resId is not
     * -1 hits the see-more entry from setupNavItems: that entry is removed and every item from
     * index 7 of allNavItems is appended. Example with 12 items: 7 items plus see-more show at
     * first, and the click leaves items 0 to 11 showing.
     */
    private void setupNav() {
        navRootLayout.setVisibility(View.VISIBLE);
        navAdapter = new CommunityHomePageNavAdapter(getActivity());
        navRecycle.setAdapter(navAdapter);
        navRecycle.setOnItemClickListener(new WrapRecyclerView.WrapRecyclerItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                NavigationItem navigationItem = (NavigationItem) navAdapter.getWrapper(pos).getData();
                StatUploader.addToDB(buildTrackEvent(ActionType.click,navigationItem ,"子频道_item"));
                if (navigationItem.getResId() != -1) {
                    navAdapter.removeItem(pos);
                    navAdapter.notifyItemRemoved(pos);
                    for (int i = 7; i < allNavItems.size(); i++) {
                        NavigationItem item = allNavItems.get(i);
                        navAdapter.addItem(item, null);
                        // Server items (resId -1) are keyed by the MD5 of their image and the
                        // see-more entry by its fixed label, so each appears in the view records
                        // only once.
                        String item_md5=item.getResId()==-1? Md5Util.toMd5(item.getImg()):"查看更多";
                        StringBuilder markKeyBuilder = new StringBuilder();
                        markKeyBuilder.append(ActionType.view).append("_nav_").append(item_md5);
                        String markKey=markKeyBuilder.toString();
                        if (!isShown(markKey)) {
                            StatUploader.addToDB(buildTrackEvent(ActionType.view, item, "子频道_item"));
                            markShown(markKey);
                        }
                    }
                    navAdapter.notifyItemRangeChanged(7, allNavItems.size());
                    return;
                }
                // An ordinary item opens its target with fresh intent params. An item with no
                // target does nothing beyond the click record.
                JumpTarget jumpTarget = navigationItem.getLand();
                if (jumpTarget == null) {
                    return;
                }
                jumpTarget.setTempIntentData(buildIntentParams());
                LandOpener.dispatchLand(getActivity(), jumpTarget);
            }
        });
    }

    private void setupNavItems(List<NavigationItem> navItems) {

        // Empty data leaves navRootLayout as it is. Only non-empty data makes it visible.
        if (navItems == null || navItems.size() == 0)
            return;
        setupNav();

        // Nine or more items are cut to the first seven plus a see-more entry built with a
        // drawable resource, which is what the click handler checks for. Exactly eight items are
        // shown as they are. allNavItems keeps the full list only in the cut case.
        if (navItems.size() > 8) {
            allNavItems = navItems;
            List<NavigationItem> limitItems = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                NavigationItem navigationItem = navItems.get(i);
                limitItems.add(navigationItem);
            }
            limitItems.add(new NavigationItem("查看更多", R.drawable.icon_community_hp_nav));
            navItems = limitItems;
        }

        for (int i = 0; i < navItems.size(); i++) {
            NavigationItem item = navItems.get(i);
            navAdapter.addItem(item, null);
            String item_md5=item.getResId()==-1? Md5Util.toMd5(item.getImg()):"查看更多";
            StringBuilder markKeyBuilder = new StringBuilder();
            markKeyBuilder.append(ActionType.view).append("_nav_").append(item_md5);
            String markKey=markKeyBuilder.toString();
            if (!isShown(markKey)) {
                StatUploader.addToDB(buildTrackEvent(ActionType.view, item, "子频道_item"));
                markShown(markKey);
            }
        }
        // A single notifyDataSetChanged runs after all the items have been added.
        navAdapter.notifyDataSetChanged();
    }

    /**
     * Topic rows also carry NavigationItem data. A click records the item and opens its target as
     * nav items do, but there is no see-more case.
     */
    private void setupPosts(){
        postRootLayout.setVisibility(View.VISIBLE);
        postAdapter=new CommunityHomePagePostAdapter(getActivity());
        postRecycle.setAdapter(postAdapter);
        postRecycle.setOnItemClickListener(new WrapRecyclerView.WrapRecyclerItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                NavigationItem navigationItem = (NavigationItem) postAdapter.getWrapper(pos).getData();
                StatUploader.addToDB(buildTrackEvent(ActionType.click,navigationItem ,"话题_item"));
                JumpTarget jumpTarget = navigationItem.getLand();
                if (jumpTarget == null) {
                    return;
                }
                jumpTarget.setTempIntentData(buildIntentParams());
                LandOpener.dispatchLand(getActivity(), jumpTarget);
            }
        });
        postRecycle.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    if (postAdapter == null) return;
                    int dataCount = postAdapter.getItemCount();
                    if (dataCount < 1) return;
                    LinearLayoutManager layoutManager = (LinearLayoutManager) postRecycle.getLayoutManager();
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    // Scans only when the list shows an item further down than before, so
                    // scrolling back up records nothing. The scan covers every row from first to
                    // last visible, and shownKeys drops repeats. Example: after rows 0–3 were
                    // recorded, a scroll showing rows 2–5 scans 2–5 and records only 4 and 5.
                    if (last <= lastVisiblePosition) return;
                    for (int i = first; i <= last; i++) {
                        NavigationItem navigationItem = (NavigationItem) postAdapter.getWrapper(i).getData();
                        String item_md5= Md5Util.toMd5(navigationItem.getImg());
                        StringBuilder markKeyBuilder = new StringBuilder();
                        markKeyBuilder.append(ActionType.view).append("_post_").append(item_md5);
                        String markKey=markKeyBuilder.toString();
                        if (!isShown(markKey)) {
                            StatUploader.addToDB(buildTrackEvent(ActionType.view, navigationItem, "话题_item"));
                            markShown(markKey);
                        }
                    }
                    lastVisiblePosition = last;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void setupPostItems(List<NavigationItem> postItems){
        // The topic section appears only when there are topics, and items are added in server
        // order.
        if(postItems==null||postItems.size()==0) return;
        setupPosts();
        for (int i = 0; i < postItems.size(); i++) {
            postAdapter.addItem(postItems.get(i),null);
        }
        postAdapter.notifyDataSetChanged();
    }

    private void setupTopPosts(List<TopPostItem> topPostItems){
        // Each pinned post gets its own inflated row, appended to topPostLayout. A view record is
        // written for each post on every load, with no shownKeys check.
        if(topPostItems==null||topPostItems.size()==0) return;
        for (int i = 0; i < topPostItems.size(); i++) {
            LayoutInflater inflater=LayoutInflater.from(getActivity());
            View v=inflater.inflate(R.layout.item_community_hp_post_1,null);
            TextView tv=(TextView) v.findViewById(R.id.item_community_hp_top_post_desc);
            final TopPostItem tp=topPostItems.get(i);

            StatUploader.addToDB(buildTrackEvent(ActionType.view,tp, "置顶帖_item"));

            tv.setText(topPostItems.get(i).getTitle());

            // The listener captures tp, so each row opens its own post's target, with params built
            // at click time.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tp.getLand()!=null){
                        tp.getLand().setTempIntentData(buildIntentParams());
                        LandOpener.dispatchLand(getActivity(), tp.getLand());
                    }
                    StatUploader.addToDB(buildTrackEvent(ActionType.click,tp, "置顶帖_item"));
                }
            });

            topPostLayout.addView(v);

        }
    }


    @Override
    public void onTabSelected(int tabIndex) {
        if (tabIndex != getTabIndex2()) {
        }
    }

    @Override
    public int getTabIndex2() {
        // Inside MainActivity the tab index comes from the activity's lookup by class. Any other
        // host gets the fixed index 4.
        if (getActivity() instanceof MainActivity) {
            return (((MainActivity) getActivity()).getTabIndexByClass(CommunityHomePageFragment.class));
        }
        return 4;
    }

    @Override
    protected int getContentView() {
        return R.layout.community_hp_layout;
    }

    @Override
    public Map<String, Object> getExtraParams() {
        return null;
    }

    /**
     * 0 is LEFT, and every other value, negative ones included, is RIGHT.
     */
    private String orientationKey(int orientation) {
        return orientation == 0 ? "LEFT" : "RIGHT";
    }

    @Override
    public void executeEvent(AppEvent event) {

        // A skin change re-tints the tab bar, the title, all four icons and the tab strip. A
        // refresh completion closes the pull header. Both kinds of view work are queued through
        // postRunOnUi as a UITask.
        super.executeEvent(event);
        if (event == null)
            return;

        if (event.getWhat() == SettingService.EVENT_SKIN_CHANGED) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    tabBarLayout.setBackgroundColor(SkinColors.getActionBarBackground());
                    int textColor = SkinColors.getActionBarTitleColor();
                    titleView.setTextColor(textColor);
                    rightImage.setColorFilter(textColor);
                    backIcon.setColorFilter(textColor);
                    leftIcon.setColorFilter(textColor);
                    rightIcon.setColorFilter(textColor);
                    refreshTabColors();
                }
            });
        }else if (event.getWhat() == SettingService.EVENT_REFRESH_COMPLETE) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    refreshLayout.refreshComplete();
                }
            });
        }
    }

    private void refreshTabColors(){
        int actionBarTitleColor = SkinColors.getActionBarTitleColor();
        slidingTab.setIndicatorColor(actionBarTitleColor);
        slidingTab.setTextSelectColor(actionBarTitleColor);
        slidingTab.setTextUnselectColor(actionBarTitleColor);
    }


    /**
     * Every record is tagged with the shequ page. actionParams, when given, are serialized to JSON
     * with the shared Gson, which is why models, jump targets and maps can all be passed in.
     */
    private StatRecord buildTrackEvent(ActionType actionType, Object actionParams,String target) {
        StatRecord e=StatRecord.getNewInstance();
        e.setAction(actionType.name());
        e.setPage(PageName.shequ.name());
        e.setTarget(target);
        if(actionParams!=null){
            e.setActionParams(JsonUtil.getGson().toJson(actionParams));
        }
        return e;
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent e) {
        // Returns false, so no key event is ever consumed here.
        return false;
    }

    /**
     * A new map is built for every jump. It holds the source page name, the URL params from
     * toUrlParamsJson and, when the fragment is attached to an activity, the page history built
     * from that activity's intent plus this class name.
     */
    private Map<String, String> buildIntentParams() {
        Map<String, String> res = new HashMap<>();
        res.put("_s_from_m_address_e_", PageName.shequ.name());
        res.put("KEY_FROM_URL_PARAMS", toUrlParamsJson());
        if (getActivity() != null) {
            res.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(getActivity().getIntent(), getClass().getName()));
        }
        return res;
    }
}
