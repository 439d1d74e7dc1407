/*
 * Builds a home feed of book cards for one reading channel, with an optional auto-scrolling banner
 * header and an infinite "flow" section at the bottom. On view creation it picks the channel from
 * arguments or stored preferences. reloadData then resets per-load state and starts two page loads
 * whose results mergeHomeData folds into homeData. When the shared loadingCount drops back to
 * zero, onLoadFinished rebuilds every adapter row in a fixed order. Scrolling near the end appends
 * flow pages through loadFlowPage. Scroll callbacks feed reportVisibleCards, which reports each
 * card, book or banner view once per load through the shownKeys set.
 */
package com.pelverix.fragment;

import app.dialog.ShieldBackDialog;
import dialog.ConfirmDialog;
import app.stats.StatUploader;
import app.stats.TimedCode;
import app.task.TaskRunner;
import com.pelverix.core.ThemeManager;
import app.ui.holder.OnItemClickListener;

import ads.BookTag;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.AdvPager;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.HotActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.HotAdapter;
import com.pelverix.adapter.JXImageItemAdapter;
import com.pelverix.ah3.RefreshHeaderLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.BagBookItem;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookBagGroup;
import app.bookmodel.BookSummary;
import com.pelverix.model.BookTag2;
import com.pelverix.model.BulletinItem;
import com.pelverix.model.CardModel;
import com.pelverix.model.CategoryTab;
import com.pelverix.model.Book;
import com.pelverix.model.BannerItem;
import com.pelverix.model.ChannelItem;
import com.pelverix.model.FocusState;
import com.pelverix.model.HomeIcon;
import com.pelverix.model.HomePageData2;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.PositionedBanner;
import com.pelverix.model.SectionCard;
import com.pelverix.model.SelectableList;
import com.pelverix.model.SendStat;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookHobbySelectAddTask;
import com.pelverix.task.ChapterListTask2;
import com.pelverix.task.LoadBookListTask;
import com.pelverix.task.LoadUserNewHobbyTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.LandRouter;
import com.pelverix.util.SkinColors;
import com.pelverix.widget.HotListView;
import com.pelverix.widget.MyAppWidgetProviderNew;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * Implements the adapter row, list item, radio group, MainActivity tab and item-action callbacks,
 * so clicks from every row type and every tab event are handled by this one fragment instance.
 */
public class BookHotFragment extends SuperFragment implements OnItemClickListener, View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, MainActivity.TabChangeListener,
        MainActivity.TabSameClickListener, ListItemModel.ItemActionListener {

    public static String TAG = BookHotFragment.class.getName();


    /**
     * Static, so it is shared by every instance and holds the hobby id last set by any of them;
     * the static reportFeatureCard reads it because it has no instance to ask. It starts at 2
     * before any instance runs.
     */
    private static int currentHobbyId = 2;

    /**
     * Its content view is the HotListView that onViewCreated stores in listView, so the list only
     * exists after injection has filled this field.
     */
    @InjectView(R.id.fg_book_hot_frame_layout)
    PtrFrameLayout refreshLayout= null;

    @InjectView(R.id.fg_book_hot_bar_line)
    View barLine;

    @InjectView(R.id.fg_book_hot_child_err_layout)
    ViewGroup errorLayout= null;

    @InjectView(R.id.main_tab_bar_layout_title)
    TextView titleView= null;

    @InjectView(R.id.main_tab_bar_layout_radio_group)
    RadioGroup tabRadioGroup;

    @InjectView(R.id.main_tab_bar_layout_radio_button_separate_1)
    View separatorOne;

    @InjectView(R.id.main_tab_bar_layout_radio_button_separate_2)
    View separatorTwo;

    @InjectView(R.id.main_tab_bar_layout_right)
    ImageView rightIcon=null;

    @InjectView(R.id.main_tab_bar_layout_right_for_hot)
    ImageView rightIconForHot=null;

    @InjectView(R.id.main_tab_bar_rlayout)
    View barLayout=null;

    /**
     * Not injected: onViewCreated assigns it from refreshLayout.getContentView(), and most methods
     * assume that has already happened.
     */
    HotListView listView=null;

    @InjectView(R.id.main_tab_bar_layout_back_iv_hot)
    ImageView backIconHot = null;

    @InjectView(R.id.main_tab_bar_layout_back_iv)
    ImageView backIcon;

    HotAdapter adapter;

    AdvPager bannerPager;

    View headerView;

    LinearLayout dotsLayout;

    @InjectView(R.id.fg_book_hot_child_status_bar_tv)
    TextView statusTextView;

    JXImageItemAdapter bannerAdapter=null;

    /**
     * Channel id to tab, filled in onAttach with the ids 2, 1, 22 and 3; a lookup with any other
     * hobby id returns null, which leaves currentChannel null and makes loadHomeData return
     * without loading.
     */
    private SparseArray<CategoryTab> channelMap = new SparseArray<>();

    /**
     * Maps the adapter position of a card's first row to that card's CardModel. reportVisibleCards
     * reads it to send one view event per card. resetState clears it, because positions change on
     * every rebuild.
     */
    final SparseArray<CardModel> sectionCards = new SparseArray<>();
    /**
     * The channel whose data is shown. It is re-looked up from channelMap by hobbyId in
     * onViewCreated and on a hobby-change event, and it decides isFreeChannel, titles, stat
     * prefixes and which channel id the load tasks request.
     */
    private volatile CategoryTab currentChannel = null;

    /**
     * Free sub-channel selector. -1 means unset, and 4, 5 and 6 come from the radio buttons or
     * mapHobbyToChannel. It is passed to LoadBookListTask and to the adapter's spacing, and it
     * replaces the title and the stat channel label while the free channel is shown.
     */
    private int channelType=-1;

    private final int getChannelType(){
        return  this.channelType;
    }

    private void setChannelType(int channelType){
        this.channelType = channelType;
    }

    /**
     * Static, so the new-hobby suggestion is fetched once per process; loadUserNewHobby sets it in
     * onFinally, so a failed fetch is not retried either.
     */
    private static final AtomicBoolean hobbyLoaded = new AtomicBoolean(false);

    /**
     * The hobby id this instance shows. It is read for event names, bag colors and radio
     * selection, and it can differ from currentChannel only while the free tab pins it to 3.
     */
    protected volatile int hobbyId=2;

    /**
     * Used as a set of stat keys already reported; the stored value "-" is never read. clearShown
     * empties it at every reloadData, so a reload reports its views again.
     */
    private volatile Map<String,String> shownKeys = new HashMap<>();

    /**
     * Handles two app events: a skin change that recolors the bar, and a hobby change (WHAT_AC,
     * sent by changeHobbyRemote with the new id) that switches channel and reloads.
     */
    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        // Null events are ignored after the base class has seen them.
        if(event==null){
            return;
        }
        if(event.getWhat()==SettingService.WHAT_UPPER_Z){
            // Skin change: the bar, title and icons take the new skin colors. The banner scroll
            // listener, when present, re-reads its cached RGB so the fade uses the new color.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    barLayout.setBackgroundColor(SkinColors.getActionBarBackground());
                    int actionBarTitleColor = SkinColors.getActionBarTitleColor();
                    titleView.setTextColor(actionBarTitleColor);
                    rightIcon.setColorFilter(actionBarTitleColor);
                    backIcon.setColorFilter(actionBarTitleColor);
                    if(bannerScrollListener !=null){
                        bannerScrollListener.refreshColors();
                    }
                }
            });
        }else if(event.getWhat()==SettingService.WHAT_AC){
            // The UITask carries the event data, which must be an Integer hobby id; any failure,
            // such as a wrong data type, is caught and only printed.
            postRunOnUi(new UITask(getActivity(),event.getData()) {
                @Override
                public void run() {
                    try{
                        // In the free tab the channel stays free (hobbyId 3), and the new hobby
                        // only picks the free sub-channel. For example, data 22 gives channelType
                        // 6 and checks the publish radio button; syncRadioChecked does this
                        // without firing onCheckedChanged.
                        if (isFreeTab()) {
                            hobbyId = 3;
                            int id = (Integer) getData();
                            int freeChannel = mapHobbyToChannel(id);
                            setChannelType(freeChannel);
                            syncRadioChecked();
                            updateSeparators(tabRadioGroup.getCheckedRadioButtonId());
                        } else {
                            hobbyId = (Integer) getData();
                        }
                        // Keeps the static copy, used by reportFeatureCard, in step before the
                        // channel and title are recomputed from the new id.
                        currentHobbyId = hobbyId;
                        currentChannel = channelMap.get(hobbyId);
                        titleView.setText(getTitleText());
                        // The old banner header is taken off the list before the rows are cleared,
                        // so the previous channel's carousel does not remain while the new data
                        // loads.
                        if (listView != null && listView.getHeaderViewsCount() > 0 && headerView != null) {
                            listView.removeHeaderView(headerView);
                        }
                        adapter.clearItems();
                        reloadData();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Registers the four fixed channel tabs before any view code runs; onViewCreated and
     * initArguments look channels up in this map.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        CategoryTab femaleTab = new CategoryTab(2, "女频");
        CategoryTab maleTab = new CategoryTab(1, "男频");
        CategoryTab publishTab = new CategoryTab(22,"出版");
        CategoryTab freeTab = new CategoryTab(3,"免费");
        channelMap.put(femaleTab.getID(), femaleTab);
        channelMap.put(maleTab.getID(),maleTab);
        channelMap.put(publishTab.getID(),publishTab);
        channelMap.put(freeTab.getID(),freeTab);
    }

    /**
     * For the free channel with channelType 4, 5 or 6, the title names that free sub-channel. Any
     * other channelType falls back to the channel's own name, and an empty title is returned while
     * no channel is set.
     */
    private String getTitleText() {
        if (currentChannel == null) {
            return "";
        }
        if (isFreeChannel()) {
            if (channelType == 4) {
                return "男生免费";
            }
            if (channelType == 5) {
                return "女生免费";
            }
            if (channelType == 6) {
                return "出版免费";
            }
        }
        return currentChannel.getName();
    }


    /**
     * Any checked id other than the man or woman button is treated as the publish button (channel
     * 6). The separators are updated first, then the switch is reported with the label minus its
     * free suffix, and finally the channel type is set and the feed reloads.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        String freeText = null;
        int channel;
        if (id == R.id.main_tab_bar_layout_radio_button_man) {
            channel = 4;
            freeText = "男生免费";
        } else if (id == R.id.main_tab_bar_layout_radio_button_woman) {
            channel = 5;
            freeText = "女生免费";
        } else {
            channel = 6;
            freeText = "出版免费";
        }
        updateSeparators(id);
        String triggerName = freeText.replace("免费", "");
        StatUploader.addToDB(buildTrackEvent(ActionType.click, null, "频道切换_tab")
                .addParamForAction("title",triggerName));
        DroidUtil.reportEventWithKeyValue("Feature_Free_Pre",triggerName);
        setChannelType(channel);
        reloadData();
    }

    /**
     * Separator one is visible only when neither man nor woman is checked, separator two only when
     * man is checked, and both are hidden for woman.
     */
    private void updateSeparators(int checkedId){
        if (checkedId == R.id.main_tab_bar_layout_radio_button_man) {
            separatorOne.setVisibility(View.GONE);
            separatorTwo.setVisibility(View.VISIBLE);
        }
        else if (checkedId == R.id.main_tab_bar_layout_radio_button_woman) {
            separatorOne.setVisibility(View.GONE);
            separatorTwo.setVisibility(View.GONE);
        }
        else {
            separatorOne.setVisibility(View.VISIBLE);
            separatorTwo.setVisibility(View.GONE);
        }
    }

    /**
     * With arguments present, hobbyId comes from CURRENT_BOOK_HOBBY_ID, falling back to the stored
     * last tag id. Without arguments the stored id is used and a Feature_Home event names that
     * channel, so the stored id must be one of the four keys in channelMap.
     */
    protected void initArguments(){
        Bundle b=getArguments();
        int hl=AppPreferences.getHobbyLastSendTagId();
        if(b!=null){
            hobbyId=b.getInt("CURRENT_BOOK_HOBBY_ID",hl);
        }else{
            hobbyId=hl;
            String name=channelMap.get(hobbyId).getName();
            HashMap<String,String> eMap=new HashMap<String, String>();
            eMap.put("Feature_Home",name);
            DroidUtil.reportEventWithParams(getActivity(),"Feature_Home",eMap);
        }
    }


    /**
     * Order matters here. listView must be taken from the refresh layout before anything uses it.
     * initArguments must run before currentChannel is looked up. The loading footer must be added
     * before bindHomeData sets the adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers for tab changes and same-tab clicks; onDestroyView removes only the tab-change
        // registration.
        listView= (HotListView)refreshLayout.getContentView();
        MainActivity.addTabChangeListener(this);
        MainActivity.addTabSameClickListener(this);

        barLayout.setOnClickListener(this);
        int actionBarTitleColor = SkinColors.getActionBarTitleColor();
        titleView.setTextColor(actionBarTitleColor);
        rightIcon.setColorFilter(actionBarTitleColor);

        // Resetting the cached visible range makes the first reportVisibleCards call after
        // creation process every visible row instead of skipping them as already seen.
        this.firstVisibleCache = -1;
        this.lastVisibleCache = -1;

        initArguments();
        currentHobbyId=hobbyId;
        currentChannel = channelMap.get(hobbyId);

        // A free channel takes its sub-channel from the stored hobby, for example stored 1 gives
        // channelType 4. An explicit CHECK_BOX_HOBBY_ID argument then overrides it.
        if (isFreeChannel() || isFreeTab()) {
            setChannelType(mapHobbyToChannel(AppPreferences.getHobbyLastSendTagId()));
        }

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("CHECK_BOX_HOBBY_ID")) {
            setChannelType(mapHobbyToChannel(bundle.getInt("CHECK_BOX_HOBBY_ID")));
        }
        titleView.setText(getTitleText());

        // Both search icons do the same thing; ScrollListener shows one or the other depending on
        // whether the list is scrolled past its first row.
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(BookSearchActivity.createWhereFromIntent(getActivity(), "二级精选"));
                HashMap<String,String> eMap=new HashMap<String, String>();
                eMap.put("Search_PV","Feature");
                DroidUtil.reportEventWithParams(getActivity(),"Search_PV",eMap);
            }
        });
        rightIconForHot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(BookSearchActivity.createWhereFromIntent(getActivity(), "二级精选"));
                HashMap<String,String> eMap=new HashMap<String, String>();
                eMap.put("Search_PV","Feature");
                DroidUtil.reportEventWithParams(getActivity(),"Search_PV",eMap);
            }
        });

        // ListView on older platforms accepts footer views only before setAdapter, which
        // bindHomeData calls later, so the loading footer is attached here first.
        addLoadingFooter();
        adapter = new HotAdapter(getActivity());
        // Passes hobbyId and channelType into the adapter's layout settings. reloadData re-applies
        // setSpacing each time because channelType can change without recreating the view.
        adapter.setSpanCount(hobbyId);
        adapter.setSpacing(this.channelType);

        // Inside MainActivity the hot-list back icon is hidden and a spacer footer is added.
        // Inside HotActivity the back icon finishes the activity and is nudged up by 3dp.
        if (isInMainActivity()) {
            backIconHot.setVisibility(View.GONE);
            addFooterView();
        } else if (isInHotActivity()) {
            backIconHot.setVisibility(View.VISIBLE);
            backIconHot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            // Moving 3dp from the top padding to the bottom padding shifts the icon up while
            // keeping its total height. For example, at density 2.0, dp3 is 6 px, so top padding
            // becomes top-6 and bottom padding becomes bottom+6.
            int dp3 = DensityUtil.dip2px(getActivity(), 3);
            backIconHot.setPadding(backIconHot.getPaddingLeft(),
                    backIconHot.getPaddingTop() - dp3,
                    backIconHot.getPaddingRight(),
                    backIconHot.getPaddingBottom() + dp3);
        }

        listView.setOnItemClickListener(this);
        backIcon.setOnClickListener(this);
        // This replaces the finish listener set above for HotActivity, so backIconHot clicks go to
        // onClick, which finishes only inside HotActivity.
        backIconHot.setOnClickListener(this);

        // Pull-to-refresh settings. Refresh is triggered on release rather than during the pull,
        // horizontal drags do not start it, and the header stays visible until onLoadFinished
        // calls refreshComplete.
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.0f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.disableWhenHorizontalMove(true);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setInterceptEventWhileWorking(true);

        final RefreshHeaderLayout rl = new RefreshHeaderLayout(getActivity());
        refreshLayout.setHeaderView(rl);
        refreshLayout.addPtrUIHandler(rl);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull reloads the whole feed; loading finishes through onLoadFinished, which
                // closes the refresh header once both loads are done.
                reloadData();
            }
        });

        // In the free tab, or in HotActivity on the free channel, the text title gives way to the
        // sub-channel radio buttons, which are checked to match channelType without triggering a
        // reload.
        if (isFreeTab() || (isInHotActivity() && isFreeChannel())) {
            titleView.setVisibility(View.GONE);
            syncRadioChecked();
            updateSeparators(tabRadioGroup.getCheckedRadioButtonId());
        }

        // Starts the first load, then records one page-view stat carrying the launch intent's page
        // history.
        reloadData();
        StatUploader.addToDB(buildTrackEvent(ActionType.view, null, PageName.page_self.name()).addPageHistoryMap(getIntentParams()));

    }

    /**
     * Key format is "<action>_<distinguishing part>", for example the view action plus an md5 of a
     * banner image; presence alone matters.
     */
    private void markShown(String key) {
        shownKeys.put(key, "-");
    }

    private void clearShown() {
        shownKeys.clear();
    }

    private boolean isShown(String key) {
        return shownKeys.containsKey(key);
    }

    /**
     * Width is always forced to FILL_PARENT. Fresh params are created only when the view has none
     * yet.
     */
    private void setViewHeight(View v, int height) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
        } else {
            lp.width = ViewGroup.LayoutParams.FILL_PARENT;
            lp.height = height;
        }
        v.setLayoutParams(lp);
    }


    /**
     * Clicks on the bar itself are swallowed. The back icons finish the activity only when it is a
     * HotActivity, so in MainActivity they do nothing.
     */
    @Override
    public void onClick(View v) {
        if(v == barLayout){
            return;
        }
        if ((backIcon==v || backIconHot == v)) {
            if (getActivity() instanceof HotActivity) {
                getActivity().finish();
            }
        }

    }

    /**
     * 1 means resumed and 2 means paused; onResume uses the previous value to tell a return from
     * pause apart from the first resume.
     */
    private int resumeState=1;

    /**
     * The banner auto-scroll is restarted only when returning from a pause (prev 2); on first
     * display startBannerScroll has already scheduled it. The global-free tip is re-checked on
     * every resume, and any exception is printed instead of propagating.
     */
    @Override
    public void onResume() {
        super.onResume();
        int prev = resumeState;
        resumeState = 1;
        try {
            if (prev != 1) {
                resumeBannerScroll();
            }
            checkGlobalFreeTip();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a view-type 17 row at position 0 in step with the user's global-free status. The row
     * is removed when global-free no longer holds, and inserted when global-free holds and tips
     * are wanted. Nothing happens while the list is empty or no user info is stored.
     */
    private void checkGlobalFreeTip() {
        if (adapter == null || adapter.getCount() < 1) {
            return;
        }
        if (AppPreferences.getUserInfo() == null) {
            return;
        }
        ListItemModel l = adapter.getListItem(0);
        if (l.getItemViewType() == 17) {
            if (!UserInfo2.hasGlobalFree()) {
                adapter.removeItem(0);
                adapter.notifyDataSetChanged();
            }
            return;
        }
        if (UserInfo2.hasGlobalFree() && UserInfo2.need_tips_for_global_free()) {
            ListItemModel l0 = new ListItemModel<>(17);
            l0.setData(System.currentTimeMillis() + "");
            adapter.insertItem(0, l0);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Stops the banner auto-scroll while paused; removeCallbacksAndMessages(null) also drops any
     * other message posted to this handler.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumeState = 2;
        if (handler != null) {
            if (autoScrollTask != null) {
                handler.removeCallbacks(autoScrollTask);
            }
            handler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Releases the adapter, empties the banner pages, and nulls handler and autoScrollTask.
     * resumeBannerScroll checks for those nulls, so a late post from a previous task returns
     * early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.release();
        }
        if (autoScrollTask != null && handler != null) {
            handler.removeCallbacks(autoScrollTask);
            handler.removeCallbacksAndMessages(null);
        }
        if (this.bannerAdapter != null) {
            try {
                this.bannerAdapter.clearItems();
                this.bannerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        handler = null;
        autoScrollTask = null;
        MainActivity.removeTabChangeListener(this);
    }

    /**
     * Builds a fresh banner header on each setupBanner call, removing the previous one first so
     * the list never carries two banner headers.
     */
    private void initBannerView() {
        if (this.listView != null && this.listView.getHeaderViewsCount() > 0) {
            if (headerView != null) {
                this.listView.removeHeaderView(headerView);
            }
        }

        // Inflated with the application context and a null parent, so the header's layout params
        // come from the list when it is added.
        headerView = LayoutInflater.from(SupperApplication.getInstance()).inflate(R.layout.layout_hot_header, null);
        dotsLayout = (LinearLayout) headerView.findViewById(R.id.layout_hot_header_dots_layout);

        bannerPager = (AdvPager) headerView.findViewById(R.id.layout_hot_header_view_pager);
        bannerPager.setDuration(500);
        // Page scrolls store the pixel offset in the pager's tag and move the dot highlight.
        // Selection reports each banner image once per load, keyed by the md5 of its image URL.
        // The scroll state is kept so resumeBannerScroll does not move the pager while the user
        // drags it.
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (bannerPager != null) {
                    bannerPager.setTag(positionOffsetPixels);
                }
                selectDot(position);
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    BannerItem bi = bannerAdapter.getItems().get(position);
                    String k = ActionType.view + "_" + Md5Util.toMd5(bi.getImg());
                    if (!isShown(k)) {
                        StatUploader.addToDB(buildTrackEvent(ActionType.view, bi, "轮播图_item"));
                        markShown(k);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                bannerScrollState = state;
            }
        });

        // Clicks outside the current item range are ignored. The event name depends on hobbyId (1,
        // 2, 3 or 22); any other id leaves it empty, and then no named event is sent. A banner
        // with a land target is dispatched with timed code "098" and the reading extras.
        bannerPager.setOnItemClickListener(new AdvPager.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                if (bannerAdapter == null || bannerAdapter.getCount() == 0) {
                    return;
                }
                List<BannerItem> items = bannerAdapter.getItems();
                if (items != null && items.size() != 0) {
                    if (index >= 0 && index < items.size()) {
                        BannerItem item = items.get(index);
                        HashMap<String, String> eMap = new HashMap<String, String>();
                        String title = item.getTitle();
                        TimedCode tc = TimedCode.create("098", buildPageParams(item.getTitle()));
                        String eventName = "";
                        switch (hobbyId) {
                            case 1:
                                eventName = "Feature_Focus_Man";
                                break;
                            case 2:
                                eventName = "Feature_Focus_WoMan";
                                break;
                            case 3:
                                eventName = "Feature_Focus_Free";
                                break;
                            case 22:
                                eventName = "Feature_Focus_Publish";
                                break;
                        }
                        JumpTarget ld = item.getLand();
                        if (ld != null) {
                            ld.setSf(tc);
                            ld.setTempIntentData(buildReadingExtras());
                            LandRouter.dispatchLand(getActivity(), ld);
                        }
                        if (StringUtil.isNotEmpty(eventName) && StringUtil.isNotEmpty(title)) {
                            eMap.put(eventName, title);
                            DroidUtil.reportEventWithParams(getActivity(), eventName, eMap);
                        }
                        try {
                            BannerItem bi2 = bannerAdapter.getItems().get(index);
                            StatUploader.addToDB(buildTrackEvent(ActionType.click, bi2, "轮播图_item"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        });

        // Height keeps a 1080:432 aspect ratio of the screen width. For example, width 720 gives
        // round(720*432/1080) = 288. bannerHeight keeps it for the ScrollListener's bar fade.
        int w = SupperApplication.getScreenWidth();
        int h = Math.round(w * 432 * 1.0f / 1080);

        this.bannerHeight = h;

        ViewGroup.LayoutParams bannerLayoutParams = bannerPager.getLayoutParams();
        if (bannerLayoutParams == null) {
            bannerLayoutParams = new ViewGroup.LayoutParams(w, h);
        } else {
            bannerLayoutParams.width = w;
            bannerLayoutParams.height = h;
        }
        bannerPager.setLayoutParams(bannerLayoutParams);
        // setupBanner runs before bindHomeData sets the adapter, so this header is added ahead of
        // setAdapter as well.
        this.listView.addHeaderView(headerView);
    }


    int bannerHeight = 0;

    /**
     * Created only when banners exist; the skin-change handler checks it for null before
     * refreshing colors.
     */
    private ScrollListener bannerScrollListener = null;

    /**
     * A view-type 2 row holding the focus banners. It is inserted before the tag card whose index
     * equals the server's focus position, and reportVisibleCards recognises it by identity.
     */
    private volatile ListItemModel<List<BannerItem>> secondChannelSection = null;

    /**
     * Sub-channel icons grouped five per view-type 10 row by splitBookTagsIntoRows.
     */
    List<ListItemModel<List<ChannelItem>>> bookTagRows = null;

    /**
     * The view-type 12 row showing three bags. A click on the bag section header swaps in the next
     * three from nextBagBooks and redraws the list.
     */
    ListItemModel<List<BagBookItem>> bagCard = null;

    /**
     * Start index of the next three bags to show. -1 means no rotation has happened yet, so the
     * first rotation starts after the three bags addBagCard shows.
     */
    private AtomicInteger bagOffset = new AtomicInteger(-1);

    /**
     * Direction of the next automatic banner step; resumeBannerScroll reverses it at either end.
     */
    ScrollDirection scrollDirection = ScrollDirection.TO_UP;

    private volatile int bannerScrollState = ViewPager.SCROLL_STATE_SETTLING;

    /**
     * Starts the auto-scroll when the fragment becomes visible and stops it when hidden, but only
     * for a carousel with more than one page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (bannerAdapter != null && bannerAdapter.getCount() > 1) {
            if (isVisibleToUser) {
                handler.postDelayed(autoScrollTask, 5000L);
            } else {
                handler.removeCallbacks(autoScrollTask);
            }
        }
    }

    /**
     * Built up by mergeHomeData from both page loads of one reload, and nulled by resetState
     * before the next.
     */
    private volatile HomePageData2 homeData = null;

    enum ScrollDirection {TO_UP, TO_DOWN}


    private final int pageTypeStart = 1;
    private final int pageTypeEnd = 2;

    /**
     * Created lazily with the first banners in setupBanner and nulled in onDestroyView; it is used
     * only for the banner auto-scroll.
     */
    private Handler handler = null;
    private AutoScrollTask autoScrollTask = null;


    /**
     * Card id, as a string, to CardModel. addBookTagCards refills it on each rebuild, and a click
     * on a card's header looks up the "more" list here.
     */
    private Map<String, CardModel> cardTypeMap = new HashMap<String, CardModel>();

    /**
     * Card send-from titles already counted as viewed in this load, mapped to the event name used.
     * This stops repeat view events when a card scrolls in and out.
     */
    final Map<String, String> shownCardTitles = new HashMap<>();


    /**
     * Number of carousel banners from the last setupBanner. A positive count switches the bar to
     * the transparent-over-banner layout and installs the fading ScrollListener.
     */
    volatile int bannerCount = 0;
    /**
     * Number of home page loads still running. onLoadFinished only rebuilds when it is zero, so
     * the list is built once, after both loads of a reload.
     */
    private final AtomicInteger loadingCount = new AtomicInteger(0);


    /**
     * Clears everything derived from the previous load before a new one starts. Adapter rows are
     * cleared later in onLoadFinished, and cardTypeMap in addBookTagCards. Zeroing loadingCount
     * here means the two loads that follow count from zero.
     */
    private void resetState() {
        this.homeData = null;
        this.bookTagRows = null;
        this.secondChannelSection = null;
        this.bannerScrollListener = null;
        this.shownCardTitles.clear();
        this.sectionCards.clear();
        this.flowPage = 0;
        this.flowStartIndex = 0;
        this.secondSectionIndex = -1;
        bannerIndexMap.clear();
        this.firstVisibleCache = -1;
        this.lastVisibleCache = -1;
        this.firstVisibleItem = -1;
        this.lastVisibleItem = -1;
        this.flowCounter.set(0);
        this.loadingCount.set(0);
        this.bagOffset.set(-1);
    }

    /**
     * Clears the reported keys so views are reported again, shows a progress dialog that a touch
     * outside does not dismiss, and starts page types 0 and 1. Each load increments loadingCount,
     * and the list is rebuilt once the counter returns to zero.
     */
    private void reloadData() {
        clearShown();
        adapter.setSpacing(this.channelType);
        this.resetState();
        AlertDialog pd = showProgressDialog("");
        if (pd != null) {
            pd.setCanceledOnTouchOutside(false);
        }
        titleView.setText(getTitleText());
        loadHomeData(0);
        loadHomeData(1);
    }


    /**
     * Runs after each load finishes and returns early until none are pending. It then closes the
     * refresh header and dialog, shows the error view when no book tags arrived, and otherwise
     * rebuilds the rows from homeData.
     */
    private void onLoadFinished() {
        if (this.loadingCount.get() != 0) {
            return;
        }

        // 3: refreshing
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }

        this.closeProgressDialog();

        // An empty or missing tag list counts as a failed load even if banners or bags arrived,
        // because the feed body comes only from tags.
        if (this.homeData == null || this.homeData.getBookTags() == null || this.homeData.getBookTags().size() == 0) {
            showErrorView(errorLayout, new Exception("jxModel is null"));
            return;
        }

        if (this.homeData.getBookTags() != null && this.homeData.getBookTags().size() > 0) {
            removeErrorView();
        }

        // The old header and rows are dropped here. bindHomeData re-creates the banner header
        // before the rows are added again.
        try {
            if (headerView != null) {
                this.listView.removeHeaderView(headerView);
                headerView = null;
            }
            adapter.clearItems();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sub-channel icons appear only inside MainActivity. An icon whose title equals the
        // current channel's name is left out, so the row never links to the channel already shown.
        if (this.homeData != null && (getActivity() instanceof MainActivity)) {
            List<HomeIcon> channelList = homeData.getIcons();
            if (channelList != null && channelList.size() > 0) {
                subChannelList = new ArrayList<>();
                for (HomeIcon hm : channelList) {
                    ChannelItem ci = hm.toHotModelByTag();
                    if (currentChannel.getName().equals(ci.getTitle())) {
                        continue;
                    }
                    subChannelList.add(ci);
                }
                splitBookTagsIntoRows();
                adapter.setItemActionListener(this);
            }
        }
        // Rows are appended in this order: banner header and adapter, sub-channel rows, bulletins,
        // then tag cards with their inserts. addGlobalFreeTip skips its own notify because the
        // single notifyDataSetChanged below covers it.
        bindHomeData();
        addSubChannelCards();
        addBuglets();
        addBookTagCards();

        addGlobalFreeTip(false);

        this.adapter.notifyDataSetChanged();

        // Reports the cards on screen right after the rebuild, using the same inclusive last index
        // (last visible position minus one) that onScroll passes.
        try {
            int t = listView.getFirstVisiblePosition();
            int e = listView.getLastVisiblePosition() - 1;
            reportVisibleCards(t, e);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void setHeaderVisible(boolean isVisible) {
        tabRadioGroup.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }


    /**
     * Installs the banner and the focus carousel, sets the adapter, and attaches a scroll listener
     * that tracks the visible range and requests more flow pages.
     */
    private void bindHomeData() {
        if (this.homeData == null) {
            // Without data the free channel still shows its sub-channel radio buttons, so the user
            // can switch away from an empty result.
            if (isFreeChannel() && (isFreeTab() || isInHotActivity())) {
                setHeaderVisible(true);
            }
            return;
        }
        setupBanner(this.homeData.getCarousels());
        listView.setAdapter(adapter);
        setCarouselData(this.homeData.getFocus());
        AbsListView.OnScrollListener cc = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only an idle list checks for more pages, so a fling does not start several
                // loads.
                if (scrollState != SCROLL_STATE_IDLE) {
                    return;
                }
                // lastVisibleItem is exclusive (first plus count) and includes headers. For
                // example, with one header, 40 rows and lastVisibleItem 37, visibleBottom is 36,
                // which is at least 40-1-4 = 35, so page flowPage+1 loads.
                int visibleBottom = lastVisibleItem - listView.getHeaderViewsCount();
                // start loading the next page when within 4 items of the end
                if (visibleBottom >= (adapter.getCount() - 1 - 4)) {
                    loadFlowPage(flowPage + 1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps the range for the idle check above and reports newly visible cards on
                // every scroll callback.
                BookHotFragment.this.firstVisibleItem = firstVisibleItem;
                BookHotFragment.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
                reportVisibleCards(firstVisibleItem, lastVisibleItem - 1);
            }
        };
        // With banners the listener is wrapped in ScrollListener, which forwards every callback to
        // it and then styles the bar. Without banners it is installed directly, and the free
        // channel shows its radio buttons at once.
        if (bannerCount > 0) {
            bannerScrollListener = new ScrollListener(this, listView, titleView,
                    barLayout, bannerHeight, cc, statusTextView);
            listView.setOnScrollListener(bannerScrollListener);
        } else {
            listView.setOnScrollListener(cc);
            if (isFreeChannel() && (isFreeTab() || isInHotActivity())) {
                setHeaderVisible(true);
            }
        }
    }

    /**
     * Channel id 3 is the free channel; this is false while no channel is set.
     */
    private boolean isFreeChannel() {
        return currentChannel != null && currentChannel.getID() == 3;
    }

    /**
     * The adapter count taken right after the second-channel row is added, or -1 when there is
     * none. styleOrBindCard compares positions against it to choose the second-channel event name.
     */
    private volatile int secondSectionIndex = -1;

    /**
     * Empty focus data leaves any existing section untouched. An existing model is reused with new
     * data, so an equality check in reportVisibleCards keeps working.
     */
    private void setCarouselData(List<BannerItem> secondChannelData) {
        if (secondChannelData == null || secondChannelData.size() == 0) {
            return;
        }
        if (secondChannelSection == null) {
            this.secondChannelSection = new ListItemModel<>(2);
        }
        this.secondChannelSection.setData((secondChannelData));
    }

    /**
     * Chunks the sub-channel icons into rows of five. For example, 12 icons give rows of 5, 5 and
     * 2. The existing list is cleared and reused rather than replaced.
     */
    private void splitBookTagsIntoRows() {
        if (this.subChannelList == null || this.subChannelList.size() == 0) {
            return;
        }
        if (this.bookTagRows == null) {
            this.bookTagRows = new ArrayList<>();
        } else {
            this.bookTagRows.clear();
        }
        List<ChannelItem> row = null;
        for (ChannelItem bt : subChannelList) {
            if (row == null) {
                row = new ArrayList<>();
            }
            row.add(bt);
            if (row.size() == 5) {
                ListItemModel<List<ChannelItem>> l = new ListItemModel<>(10);
                l.setData((row));
                this.bookTagRows.add(l);
                row = null;
            }
        }
        if (row != null && row.size() > 0) {
            ListItemModel<List<ChannelItem>> l = new ListItemModel<>(10);
            l.setData((row));
            this.bookTagRows.add(l);
        }
    }

    /**
     * Creates homeData on the first response, even a null one. A response that carries book tags
     * supplies only the tags and returns. Any other response fills each non-empty section, leaving
     * sections it lacks as they were. This lets the two page loads complete each other in either
     * order.
     */
    private void mergeHomeData(HomePageData2 jx) {
        if (this.homeData == null) {
            this.homeData = new HomePageData2();
        }
        if (jx == null) {
            return;
        }
        List<BookTag2> bookTags = jx.getBookTags();
        if (bookTags != null && bookTags.size() > 0) {
            this.homeData.setBookTags(bookTags);
            return;
        }
        if (jx.getBags() != null) {
            List<BookBag> bagList = jx.getBags().getBookBags();
            if (bagList != null && bagList.size() > 0) {
                this.homeData.setBags(jx.getBags());
            }
        }

        List<BulletinItem> buglets = jx.getBuglets();

        if (buglets != null && buglets.size() > 0) {
            this.homeData.setBuglets(buglets);
        }
        List<BannerItem> banners = jx.getCarousels();
        if (banners != null && banners.size() > 0) {
            this.homeData.setCarousels(banners);
        }
        List<BannerItem> carouselList = jx.getFocus();
        if (carouselList != null && carouselList.size() > 0) {
            this.homeData.setFocus(carouselList);
        }

        List<PositionedBanner> pbList = jx.getBanners();
        if (pbList != null && pbList.size() > 0) {
            this.homeData.setBanners(pbList);
        }

        FocusState es = jx.getExtraInfo();
        if (es != null) {
            this.homeData.setExtraInfo(es);
        }

        List<HomeIcon> channelList = jx.getIcons();
        if (channelList != null && channelList.size() > 0) {
            this.homeData.setIcons(channelList);
        }

    }

    /**
     * No load starts without a channel, and then the counter is not incremented. onFinally always
     * decrements and calls onLoadFinished, so a failed load still lets the rebuild run once the
     * other finishes.
     */
    private void loadHomeData(int pageType) {
        if (currentChannel == null) {
            return;
        }
        this.loadingCount.incrementAndGet();
        LoadBookListTask lbt = new LoadBookListTask(getActivity(), currentChannel.getID(), pageType, getChannelType()) {
            @Override
            protected HomePageData2 run() throws Exception {
                return loadBookList();
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                HomePageData2 jx = (HomePageData2) result;
                super.onSuccess(jx);
                if (jx == null) {
                    return;
                }
                mergeHomeData(jx);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadingCount.decrementAndGet();
                onLoadFinished();
            }

            @Override
            protected HomePageData2 loadBookList() throws Exception {
                // When the network is down the task waits one second before the base load, which
                // may then come from cache.
                if (!NetworkUtil.isAvailable(SupperApplication.getInstance())) {
                    SystemClock.sleep(1000);
                }
                return super.loadBookList();
            }
        };
        // The free tab reads only cached data.
        lbt.setCacheOnly(isFreeTab());
        lbt.execute();
    }

    /**
     * True only when MainActivity is in its special mode, the host is a HotActivity and the free
     * channel is shown.
     */
    protected boolean isFreeTab() {
        return MainActivity.isSpecialMode() && isInHotActivity() && isFreeChannel();
    }

    private boolean isInMainActivity() {
        return getActivity() instanceof MainActivity;
    }

    private boolean isInHotActivity() {
        return getActivity() instanceof HotActivity;
    }

    /**
     * Rotates through the bags three at a time, wrapping to the start. With 5 bags the first call
     * starts at 3 and returns 3, 4, 0 (offset 1), the next returns 1, 2, 3 (offset 4), and the
     * next returns 4, 0, 1. Three or fewer bags return null, so the card is left alone.
     */
    private List<BagBookItem> nextBagBooks() {
        if (homeData == null || homeData.getBags() == null) {
            return null;
        }
        BookBagGroup d = homeData.getBags();
        if (d.getBookBags() == null || d.getBookBags().size() == 0) {
            return null;
        }
        List<BookBag> bookBags = d.getBookBags();
        int size = bookBags.size();
        if (size <= 3) {
            return null;
        }
        if (bagOffset.get() == -1) {
            bagOffset.set(3);
        }
        // An offset past the end, for example after a shorter bag list arrived, restarts the
        // rotation at the first bag.
        if (bagOffset.get() >= size) {
            bagOffset.set(0);
        }
        List<BagBookItem> tl = new ArrayList<>();
        // Setting i to -1 makes the loop's increment restart at index 0. Since size is above
        // three, three items are always collected before a second wrap.
        for (int i = bagOffset.get(); i < size; i++) {
            tl.add(bookBags.get(i).toHotModelByBag());
            if (tl.size() >= 3) {
                bagOffset.set(i + 1);
                return tl;
            }
            // wrap around to the first bag until three are collected
            if (i == size - 1) {
                if (tl.size() < 3) {
                    i = -1;
                }
            }
        }
        return tl;
    }

    /**
     * Section accent color per hobby id. An unknown id gets the same color as hobby 1.
     */
    private int getBagColor() {
        if (hobbyId == 1) {
            return -11363329;
        } else if (hobbyId == 2) {
            return -30790;
        } else if (hobbyId == 3) {
            return -10567175;
        } else if (hobbyId == 22) {
            return -8595090;
        }
        return -11363329;
    }

    /**
     * Shows the first three bags with a header. The header carries the marker
     * "12_change_book_bag", which onItemClick uses to rotate bags instead of opening a list. The
     * header's right text and flag are set only when more than three bags exist.
     */
    private void addBagCard() {
        try {
            if (homeData == null || homeData.getBags() == null || homeData.getBags().getBookBags() == null
                    || homeData.getBags().getBookBags().size() == 0) {
                return;
            }
            List<BookBag> bookBags = homeData.getBags().getBookBags();

            List<BagBookItem> bagBookList = new ArrayList<>();
            for (BookBag b : bookBags) {
                bagBookList.add(b.toHotModelByBag());
                if (bagBookList.size() >= 3) {
                    break;
                }
            }

            this.bagCard = new ListItemModel<>(12);
            bagCard.setData(bagBookList);

            if (this.bagCard != null) {
                // A type 5 row goes in front of each card section here and in addBookTagCards,
                // followed by the type 3 header row and then the content rows.
                adapter.addItem(new ListItemModel<>(5));

                SectionCard sectionCard = new SectionCard<>(homeData.getBags().getName(), "", getBagColor(), bookBags.size() > 3);
                sectionCard.setCard(homeData.getBags());
                sectionCard.setData("12_change_book_bag");
                if (bookBags.size() > 3) {
                    sectionCard.setRightText("换一换");
                } else {
                    sectionCard.setRightText("");
                }
                sectionCard.setTitle(homeData.getBags().getName());

                ListItemModel sectionItem = new ListItemModel<>(3);
                sectionItem.setData(sectionCard);
                adapter.addItem(sectionItem);
                adapter.addItem(this.bagCard);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sub-channel icons from the last load, without the icon named like the current channel.
     */
    private List<ChannelItem> subChannelList = null;


    /**
     * Last flow page loaded; 0 means none yet. The scroll listener asks for flowPage + 1, and the
     * page only advances when a non-empty result arrives.
     */
    private int flowPage = 0;

    /**
     * Registers one card model at the position of the first icon row, then adds the rows. Each
     * icon's view is reported once per load, keyed by the md5 of its icon URL.
     */
    private void addSubChannelCards() {
        if (this.bookTagRows == null || this.bookTagRows.size() <= 0) {
            return;
        }

        int targetRow = adapter.getCount();
        CardModel cm = CardModel.getInstance("子频道", 1, null);
        putSectionCard(targetRow, cm);
        for (ListItemModel<List<ChannelItem>> il : bookTagRows) {
            adapter.addItem(il);
            if (il != null) {
                for (ChannelItem cni : il.getData()) {
                    try {
                        String k = ActionType.view + "_" + Md5Util.toMd5(cni.getIconUrl());
                        if (!isShown(k)) {
                            StatUploader.addToDB(buildTrackEvent(ActionType.view, cni, "子频道_item"));
                            markShown(k);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds one stat record. The page is the free-channel page or the default page, the parent
     * page is empty inside MainActivity and otherwise the launch source, and the page params carry
     * the channel label from getExtraParams. Non-null params are stored as Gson JSON.
     */
    private StatRecord buildTrackEvent(ActionType action, Object params, String target) {
        StatRecord record = StatRecord.getNewInstance();
        String defaultPage = PageName.jin_xuan.name();
        record.setPage(isFreeChannel() ? "免费频道" : defaultPage);
        if (getActivity() instanceof MainActivity) {
            record.setParentPage(null);
        } else {
            record.setParentPage(getLaunchSource());
        }
        record.addParamForPage(getExtraParams());
        record.setAction(action.name());
        if (params != null) {
            record.setActionParams(JsonUtil.getGson().toJson(params));
        }
        record.setTarget(target);
        return record;
    }

    /**
     * Adds the bulletin list row (type 11). It is preceded by a type 7 row only when sub-channel
     * rows came before it. The card's view is reported once and each bulletin once by its id.
     */
    private void addBuglets() {
        if (this.homeData == null || this.homeData.getBuglets() == null || this.homeData.getBuglets().size() <= 0) {
            return;
        }
        if (this.bookTagRows != null && this.bookTagRows.size() > 0) {
            adapter.addItem(new ListItemModel<>(7));
        }
        ListItemModel listItem = new ListItemModel<>(11);
        SelectableList sl = new SelectableList();
        sl.setLst(this.homeData.getBuglets());
        listItem.setData(sl);
        adapter.addItem(listItem);
        List<BulletinItem> bugLetList = sl.getLst();
        if (bugLetList != null && bugLetList.size() > 0) {
            String k = ActionType.view + "_小喇叭_card";
            if (!isShown(k)) {
                StatUploader.addToDB(buildTrackEvent(ActionType.view, null, "小喇叭_card"));
                markShown(k);
            }
            for (BulletinItem bi : bugLetList) {
                try {
                    String k2 = ActionType.view + "_xiao_la_ba_" + bi.getId();
                    if (!isShown(k2)) {
                        StatUploader.addToDB(buildTrackEvent(ActionType.view, bi, "小喇叭_item"));
                        markShown(k2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reacts only to the tab index this fragment occupies. On API 21 and up, banners lay the list
     * under the status bar with no padding. Without banners the list is pushed down 48dp below a
     * solid bar and the status spacer is hidden.
     */
    @Override
    public void onTabSelected(int index) {
        if (index != getTabIndex2()) {
            return;
        }
        if (index == getTabIndex2()) {
            if (Build.VERSION.SDK_INT >= 21) {
                barLayout.setVisibility(View.VISIBLE);
                if (bannerCount > 0) {
                    listView.setPadding(0, 0, 0, 0);
                    statusTextView.setVisibility(View.VISIBLE);
                } else {
                    statusTextView.setVisibility(View.GONE);
                    int dp48 = DensityUtil.dip2px(getActivity(), 48.0F);
                    listView.setPadding(0, dp48, 0, 0);
                    barLayout.setBackgroundColor(SkinColors.getActionBarBackground());
                }
            } else {
                barLayout.setVisibility(View.VISIBLE);
            }
            addGlobalFreeTip(true);
        }
    }

    /**
     * Outside MainActivity the fragment reports tab index 1, so onTabSelected(1) still applies the
     * bar layout there.
     */
    @Override
    public int getTabIndex2() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getTabIndexByClass(getClass());
        }
        return 1;
    }

    /**
     * Inserts the type 17 tip only into a non-empty list that does not already start with one, so
     * repeat calls from onLoadFinished and onTabSelected add no second tip. Pass notify false when
     * the caller refreshes the list itself.
     */
    private void addGlobalFreeTip(boolean notify) {
        if (!UserInfo2.need_tips_for_global_free()) {
            return;
        }
        if (UserInfo2.hasGlobalFree()) {
            if (adapter != null && adapter.getCount() > 0 && adapter.getListItem(0).getItemViewType() != 17) {
                ListItemModel tip = new ListItemModel<>(17);
                tip.setData("" + System.currentTimeMillis());
                adapter.insertItem(0, tip);
                if (notify) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One auto-scroll step, run by AutoScrollTask every five seconds. It stops when the view is
     * destroyed or paused. When the banner header is scrolled off screen, it only reschedules. A
     * carousel with one page or none stops the cycle.
     */
    private void resumeBannerScroll() {
        if (autoScrollTask == null || handler == null) {
            return;
        }
        if (viewDestroyed) {
            return;
        }
        if (resumeState == 2) {
            return;
        }
        int count = 0;

        if (listView.getFirstVisiblePosition() > 0) {
            handler.removeCallbacks(autoScrollTask);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(autoScrollTask, 5000L);
            return;
        }

        count = bannerAdapter.getCount();

        if (count <= 1) {
            handler.removeCallbacks(autoScrollTask);
            return;
        }
        int currentItem = bannerPager.getCurrentItem();
        // Ping-pongs across the pages. With 4 pages and TO_UP, item 3 steps to 4, which is out of
        // range, so it goes to 2 and turns TO_DOWN. Going down past 0 clamps to 0 and turns TO_UP.
        if (scrollDirection == ScrollDirection.TO_UP) {
            currentItem++;
        } else {
            currentItem--;
        }
        if (currentItem >= count) {
            currentItem = count - 2;
            scrollDirection = ScrollDirection.TO_DOWN;
        }
        if (currentItem < 0) {
            currentItem = 0;
            scrollDirection = ScrollDirection.TO_UP;
        }
        // While the user drags the pager the step is skipped, but the next tick is still
        // scheduled.
        if (bannerScrollState != ViewPager.SCROLL_STATE_DRAGGING) {
            bannerPager.setCurrentItem(currentItem);
        }
        handler.removeCallbacks(autoScrollTask);
        if (viewDestroyed) {
            return;
        }
        handler.postDelayed(autoScrollTask, 5000L);
    }


    /**
     * Clears any pending tick and schedules the first step only when the fragment is visible;
     * setUserVisibleHint starts it later otherwise.
     */
    private void startBannerScroll() {
        handler.removeCallbacks(autoScrollTask);
        if(bannerAdapter==null||bannerAdapter.getCount()<1){
            return;
        }
        if (getUserVisibleHint()) {
            handler.postDelayed(autoScrollTask, 5000L);
        }
    }


    /**
     * Retry is ignored while a load is still running. Otherwise it hides the error view, empties
     * the list and reloads.
     */
    @Override
    public void onRetry() {
        if (loadingCount.get() != 0) {
            return;
        }
        errorLayout.setVisibility(View.GONE);
        adapter.clearItems();
        reloadData();
    }

    /**
     * Does nothing and returns null without stat data. A flow row (position at or after
     * flowStartIndex) uses code "097" and the flow event; other rows use code "100" and the
     * feature card event. replaceType 1 overrides the code with "090". The details page then opens
     * with the timed code attached and a click stat with the book's params.
     */
    private TimedCode onBookClick(int position, Book book, SendStat ss) {
        TimedCode tc = null;
        if (ss != null) {
            if (this.flowStartIndex > 0 && position >= this.flowStartIndex) {
                tc = TimedCode.create("097", buildPageParams(null));
                DroidUtil.reportEventWithKeyValue(getFlowPrefix(), ss.getTagName());
            } else {
                tc = TimedCode.create("100", buildPageParams(ss.getTagName()));
                reportFeatureCard(ss.getSendFromTitle(), book.getBookTitle());
            }
            if (ss.isDG()) {
                TaskRunner.reportEvent(book.getBookID(), app.event.ActionType.Rec_click, book.getRequestId());
            } else {
                TaskRunner.reportEvent(book.getBookID(), app.event.ActionType.View, book.getRequestId());
            }
            Intent it = BookDetailsActivity.createIntent(getActivity(), book, BookHotFragment.class.getSimpleName());
            if (book.getReplaceType() == 1) {
                tc = TimedCode.create("090", buildPageParams(ss.getTagName()));
            }
            if (tc != null) {
                SupperActivity.attachPageFrom(tc, it);
            }
            startActivity(it);
            try {
                StatRecord sr = buildTrackEvent(ActionType.click, null, book.getTempCardName() + "_item");
                sr.addParamForAction(book.buildParamsMap());
                StatUploader.addToDB(sr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tc;
    }

    /**
     * Opens the reader when the book can be read, otherwise the details page named after source's
     * class, so source must then be non-null. Returns true once it has opened one, so the row opens
     * no other.
     */
    @Override
    public boolean onReadBtnClick(SendStat stat, Book book, int position, Object source) {
        if (book != null) {
            TimedCode tc;
            // Timed-code choice mirrors onBookClick, except that the flow code "097" is created
            // without page params.
            if (this.flowStartIndex > 0 && position >= this.flowStartIndex) {
                tc = TimedCode.create("097", null);
            } else {
                tc = TimedCode.create("100", buildPageParams(stat != null ? stat.getTagName() : null));
            }
            if (book.getReplaceType() == 1) {
                tc = TimedCode.create("090", buildPageParams(stat != null ? stat.getTagName() : null));
            }
            Intent it;
            if (book.canReading()) {
                it = BookReadingActivityNew.createIntentByBookId(getActivity(), book.getBookID());
            } else {
                it = BookDetailsActivity.createIntent(getActivity(), book.getBookID(), book.getBookTitle(), source.getClass().getName());
            }
            if (tc != null) {
                SupperActivity.attachPageFrom(tc, it);
            }
            startActivity(it);
        }
        return book != null;
    }


    /**
     * The position is shifted past the header views so it indexes the adapter. Clicks on footers
     * or beyond the rows return early.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        position -= this.listView.getHeaderViewsCount();
        if (position >= this.adapter.getCount()) {
            return;
        }
        ListItemModel l = this.adapter.getListItem(position);
        if (l == null) {
            return;
        }
        int type = l.getItemViewType();

        // Row types 0, 2, 5, 7, 9, 10 and 12 react to clicks elsewhere or not at all. 1, 4, 6 and
        // 8 hold one Book, 3 is a card header, 11 the bulletins and 15 a positioned banner.
        switch (type) {
            case 5:
            case 7:
            case 0:
            case 2:
                break;
            case 1:
            case 4:
            case 6:
            case 8:
                Book ht = (Book) l.getData();
                onBookClick(position, ht, l.getStat());
                break;
            case 9:
                break;
            case 3: {
                String eventName;
                SectionCard<?> sc = (SectionCard<?>) l.getData();
                Object tt = sc.getData();
                // A string marker means the bag header: a click rotates to the next three bags.
                // Any other header opens the full list for its card id.
                if (tt != null && (tt instanceof String)) {
                    if (tt.toString().equals("12_change_book_bag")) {
                        if (currentChannel != null) {
                            DroidUtil.reportEventWithKeyValue("Feature_Bag_Exchange", getTitleText());
                        }
                        List<BagBookItem> tl = this.nextBagBooks();
                        if (tl != null && tl.size() > 0) {
                            this.bagCard.setData(tl);
                            this.adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // The header's card id must be in cardTypeMap, which addBookTagCards filled
                    // from the same tags. In the free tab the list screen gets the is_free_tab
                    // flag.
                    String cid = sc.getCardTypeId();
                    CardModel cardModel = this.cardTypeMap.get(cid);
                    String ct = cardModel.getTitle();
                    Intent it = BookListActivity.hotTypeIntent(getActivity(), cid, ct);
                    if (isFreeTab()) {
                        it.putExtra("is_free_tab", true);
                    }
                    TimedCode tc = TimedCode.create("100", buildPageParams(sc.getTitle()));
                    SupperActivity.attachPageFrom(tc, it);
                    startActivity(it);
                    switch (hobbyId) {
                        case 1:
                            eventName = "Feature_More_Man";
                            break;
                        case 2:
                            eventName = "Feature_More_WoMan";
                            break;
                        case 3:
                            eventName = "Feature_More_Free";
                            break;
                        case 22:
                            eventName = "Feature_More_Publish";
                            break;
                        default:
                            eventName = "";
                    }
                    if (StringUtil.isNotEmpty(eventName)) {
                        HashMap<String, String> eMap = new HashMap<String, String>();
                        eMap.put(eventName, cardModel.getSendFromTitle());
                        DroidUtil.reportEventWithParams(getActivity(), eventName, eMap);
                    }

                    try {
                        StatUploader.addToDB(buildTrackEvent(ActionType.click, sc.getCard(), sc.getTitle() + "_更多_button"));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                break;
            }
            case 10:
                break;
            // Acts on the bulletin currently selected in the list. Its land target, if any, opens
            // with code "099", and a hobby-specific event is sent only for hobby ids 1, 2, 3 and
            // 22.
            case 11: {
                SelectableList sl = (SelectableList) l.getData();
                BulletinItem bi = sl.getSelItem();
                HashMap<String, String> eMap = new HashMap<String, String>();
                String eventName = "";
                TimedCode tc = TimedCode.create("099", buildPageParams(bi.getTitle()));
                switch (hobbyId) {
                    case 1:
                        eventName = "Feature_Trumpet_Man";
                        break;
                    case 2:
                        eventName = "Feature_Trumpet_WoMan";
                        break;
                    case 3:
                        eventName = "Feature_Trumpet_Free";
                        break;
                    case 22:
                        eventName = "Feature_Trumpet_Publish";
                        break;
                }
                JumpTarget ld = bi.getLand();
                if (ld != null) {
                    ld.setSf(tc);
                    ld.setTempIntentData(buildReadingExtras());
                    LandRouter.dispatchLand(getActivity(), ld);
                }
                if (StringUtil.isNotEmpty(eventName)) {
                    eMap.put(eventName, bi.getTitle());
                    DroidUtil.reportEventWithParams(getActivity(), eventName, eMap);
                }
                try {
                    StatUploader.addToDB(buildTrackEvent(ActionType.click, bi, "小喇叭_item"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 12: {
                break;
            }
            // Positioned banner: its stat, when present, names the event and the timed code "095"
            // before its land target is dispatched.
            case 15:
                PositionedBanner pb = (PositionedBanner) l.getData();
                SendStat ss = l.getStat();
                TimedCode tc = null;
                if (ss != null) {
                    DroidUtil.reportEventWithKeyValue(this.getBannerPrefix(), ss.getTagName());
                    tc = TimedCode.create("095", buildPageParams(ss.getTagName()));
                }
                JumpTarget ld = pb.getLand();
                if (ld != null) {
                    ld.setSf(tc);
                    ld.setTempIntentData(buildReadingExtras());
                    LandRouter.dispatchLand(getActivity(), ld);
                }
                StatUploader.addToDB(buildTrackEvent(ActionType.click, pb, pb.getTitle() + "_item"));
                break;
        }

    }

    /**
     * Keys are adapter positions, because toSectionIndex returns its argument unchanged.
     */
    private void putSectionCard(int position, CardModel cm) {
        this.sectionCards.put(toSectionIndex(position), cm);
    }

    /**
     * Turns each book tag into a card and inserts the focus carousel, the bag card and positioned
     * banners before the tag whose index the server gave. A bag or focus position at or past the
     * tag count is replaced by a random index in range. For example, with 8 tags, position 10
     * becomes one of 0 to 7. A negative position matches no tag.
     */
    private void addBookTagCards() {
        if (this.homeData == null) {
            return;
        }
        List<BookTag2> tagList = this.homeData.getBookTags();
        int tagSize = tagList.size();
        cardTypeMap.clear();

        int tagBagPosition = -1;
        int carouselPosition = -1;

        if (this.homeData.getBags() != null) {
            tagBagPosition = this.homeData.getBags().getPosition();

            if (tagBagPosition >= tagSize) {
                tagBagPosition = (new Random()).nextInt(tagSize);
            }
        }

        if (this.homeData.getExtraInfo() != null) {
            carouselPosition = this.homeData.getExtraInfo().getFocusPosition();
            if (carouselPosition >= tagSize) {
                carouselPosition = (new Random()).nextInt(tagSize);
            }
        }

        Map<String, PositionedBanner> pbMap = null;

        List<PositionedBanner> pbList = this.homeData.getBanners();
        if (pbList != null && pbList.size() > 0) {
            // A LinkedHashMap keyed by the tag index as a string. Banners with a negative position
            // are skipped, and two banners landing on the same index leave only the later one.
            pbMap = new LinkedHashMap<>();
            for (PositionedBanner pbm : pbList) {
                int p = pbm.getPosition();
                if (p < 0) {
                    continue;
                }
                if (p >= tagSize) {
                    p = (new Random()).nextInt(tagSize);
                }
                pbMap.put("" + p, pbm);
            }
        }

        for (int i = 0, size = tagList.size(); i < size; i++) {
            BookTag2 ht = tagList.get(i);
            String cardId = "" + ht.getId();
            String cardTitle = ht.getName();
            // Records every tag's card model, including tags that the book-count filter below
            // leaves out, so header clicks can resolve them.
            cardTypeMap.put(cardId, ht.getTempCard());
            int from = ht.getTagDataSource();
            SendStat ss = new SendStat();
            ss.setFrom(from);
            ss.setTagName(cardTitle);
            ss.setTabName(getTitleText());
            int maxSingleCount = BookShelfFragment.getFixedHeaderCount();
            List<BookSummary> bookList = ht.getBooks();
            int layout = ht.getLayout();

            // The carousel is inserted before tag i's own rows, even when tag i is filtered out
            // below.
            if (i == carouselPosition && this.secondChannelSection != null) {
                adapter.addItem(new ListItemModel<>(5));
                int tt = adapter.getCount();
                this.putSectionCard(tt, CardModel.getInstance("二级频道", 1, secondChannelSection.getData()));
                adapter.addItem(this.secondChannelSection);
                int sp = adapter.getCount();
                this.secondSectionIndex = toSectionIndex(sp);

            }

            if (i == tagBagPosition) {
                this.addBagCard();
            }
            String pi = "" + i;
            if (pbMap != null && pbMap.containsKey(pi)) {
                PositionedBanner pb = pbMap.get(pi);
                ListItemModel<?> ph = new ListItemModel<>(5);
                adapter.addItem(ph);

                this.putSectionCard(adapter.getCount(), CardModel.getInstance(pb.getTitle(), 1, pb));
                ListItemModel<PositionedBanner> pl = new ListItemModel<PositionedBanner>(15);

                pl.setData((pb));
                pl.setStat(ss);
                adapter.addItem(pl);

                pbMap.remove(pi);
                // Marks the position after the banner row so styleOrBindCard reports cards found
                // there under the banner event prefix.
                bannerIndexMap.put("" + toSectionIndex(adapter.getCount()), "-");
            }


            // Only tags with 3 to 15 books become cards. Tags outside that range still received
            // their carousel, bag or banner inserts above.
            if (bookList == null || bookList.size() == 0 || bookList.size() < 3 || bookList.size() > 15) {
                continue;//过滤数据
            }
            for (BookSummary bs : bookList) {
                bs.setTempCardName(cardTitle);

                bs.setTempCard(ht.getSimpleClone());
            }

            // The more link is shown only when the tag's hideMore is 0.
            boolean showMore = ht.getHideMore() == 0 ? true : false;

            // Layouts 1 and 12 to 17: after the header, each book gets its own type 4 row, with a
            // type 7 row between books but not after the last.
            switch (layout) {
                case 1:
                case 12:
                case 13:
                case 17:
                case 14:
                case 15:
                case 16: {
                    adapter.addItem(new ListItemModel<>(5));
                    ListItemModel l = new ListItemModel<>(3);
                    SectionCard sc = new SectionCard<>(cardTitle, cardId, this.getBagColor(), showMore);
                    sc.setExpire(ht.getResidualTime());
                    sc.setCard(ht.getSimpleClone());
                    l.setData(sc);
                    this.putSectionCard(adapter.getCount(), ht.getTempCard());
                    adapter.addItem(l);
                    if (bookList.size() > 0) {
                        for (int k = 0; k < bookList.size(); k++) {
                            Book b = bookList.get(k).toBook();
                            ListItemModel li = new ListItemModel<>(4);
                            li.setCcb(this);
                            li.setStat(ss);
                            li.setData(b);
                            adapter.addItem(li);
                            if (k != bookList.size() - 1) {
                                adapter.addItem(new ListItemModel<>(7));
                            }
                        }
                    }
                    break;
                }
                case 9:
                case 7:
                // Layouts 6, 7 and 9: books go into rows of three, the first row type 0 and later
                // rows type 14. A final group of fewer than three is not shown. For example, 8
                // books give two rows and leave two out.
                case 6: {
                    adapter.addItem(new ListItemModel<>(5));
                    ListItemModel l = new ListItemModel<>(3);
                    SectionCard sc = new SectionCard<>(cardTitle, cardId, this.getBagColor(), showMore);
                    sc.setExpire(ht.getResidualTime());
                    sc.setCard(ht.getSimpleClone());
                    l.setData(sc);
                    this.putSectionCard(adapter.getCount(), ht.getTempCard());
                    adapter.addItem(l);
                    if (bookList.size() > 0) {
                        List<List<Book>> r = new ArrayList<>();
                        List<Book> sb = null;
                        for (int k = 0; k < bookList.size(); k++) {
                            if (sb == null) {
                                sb = new ArrayList<>();
                            }
                            sb.add(bookList.get(k).toBook());
                            if (sb.size() >= 3) {
                                r.add(sb);
                                sb = null;
                            }
                        }
                        int q = 0;
                        for (List<Book> bl : r) {
                            ListItemModel li = new ListItemModel<>(q == 0 ? 0 : 14);
                            li.setCcb(this);
                            li.setStat(ss);
                            li.setData(bl);
                            adapter.addItem(li);
                            q++;
                        }

                    }
                    break;
                }
                // Layout 2: the first book gets a type 4 row, and the rest get type 8 rows
                // separated by type 7 rows.
                case 2: {
                    adapter.addItem(new ListItemModel<>(5));

                    ListItemModel l = new ListItemModel<>(3);
                    SectionCard sc = new SectionCard<>(cardTitle, cardId, this.getBagColor(), showMore);
                    sc.setExpire(ht.getResidualTime());
                    sc.setCard(ht.getSimpleClone());
                    l.setData(sc);
                    this.putSectionCard(adapter.getCount(), ht.getTempCard());

                    adapter.addItem(l);
                    if (bookList.size() > 0) {
                        Book first = bookList.get(0).toBook();
                        ListItemModel head = new ListItemModel<>(4);
                        head.setCcb(this);
                        head.setStat(ss);
                        head.setData(first);
                        adapter.addItem(head);
                        for (int k = 1; k < bookList.size(); k++) {
                            Book b = bookList.get(k).toBook();
                            ListItemModel li = new ListItemModel<>(8);
                            li.setStat(ss);
                            li.setData(b);
                            adapter.addItem(li);
                            if (k != bookList.size() - 1) {
                                adapter.addItem(new ListItemModel<>(7));
                            }
                        }
                    }
                    break;
                }
                // Layout 3: the first book gets a type 6 row, and all remaining books share one
                // type 0 row.
                case 3: {
                    adapter.addItem(new ListItemModel<>(5));
                    ListItemModel l = new ListItemModel<>(3);
                    SectionCard sc = new SectionCard<>(cardTitle, cardId, this.getBagColor(), showMore);
                    sc.setExpire(ht.getResidualTime());
                    sc.setCard(ht.getSimpleClone());
                    l.setData(sc);
                    this.putSectionCard(adapter.getCount(), ht.getTempCard());
                    adapter.addItem(l);
                    if (bookList.size() > 0) {
                        Book hb = bookList.get(0).toBook();
                        ListItemModel l1 = new ListItemModel<>(6);
                        l1.setStat(ss);
                        l1.setData(hb);
                        adapter.addItem(l1);
                        List<Book> tl = new ArrayList<>();
                        for (int k = 1; k < bookList.size(); k++) {
                            tl.add(bookList.get(k).toBook());
                        }
                        ListItemModel l2 = new ListItemModel<>(0);
                        l2.setCcb(this);
                        l2.setStat(ss);
                        l2.setData(tl);
                        adapter.addItem(l2);
                    }
                    break;
                }

                // Any other layout: the first maxSingleCount books share one type 0 row and the
                // rest get type 1 rows. For example, with a limit of 3 and 7 books, there is one
                // row of three and then four single rows.
                default: {
                    List<Book> books = new ArrayList<>();
                    List<Book> moreBooks = new ArrayList<>();
                    for (BookSummary bs : bookList) {
                        if (books.size() < maxSingleCount) {
                            books.add(bs.toBook());
                            continue;
                        }
                        moreBooks.add(bs.toBook());
                    }
                    adapter.addItem(new ListItemModel<>(5));
                    ListItemModel l = new ListItemModel<>(3);
                    SectionCard sc = new SectionCard<>(cardTitle, cardId, this.getBagColor(), showMore);
                    sc.setExpire(ht.getResidualTime());
                    sc.setCard(ht.getSimpleClone());
                    l.setData(sc);
                    this.putSectionCard(adapter.getCount(), ht.getTempCard());
                    adapter.addItem(l);

                    ListItemModel l4 = new ListItemModel<>(0);
                    l4.setCcb(this);
                    l4.setData(books);
                    l4.setStat(ss);
                    adapter.addItem(l4);

                    adapter.addItem(new ListItemModel<>(7));
                    for (int k = 0; k < moreBooks.size(); k++) {
                        Book b = moreBooks.get(k);
                        ListItemModel l5 = new ListItemModel<Book>(1);
                        l5.setStat(ss);
                        l5.setData(b);
                        adapter.addItem(l5);
                        if (k != moreBooks.size() - 1) {
                            adapter.addItem(new ListItemModel<>(7));
                        }
                    }
                    break;
                }
            }

        }
        // Once the cards are built, the new-hobby suggestion is checked, but only while
        // MainActivity's current tab is 1.
        if (getActivity() instanceof MainActivity) {
            if (((MainActivity) getActivity()).getCurrentTab() == 1) {
                this.loadUserNewHobby();
            }
        }
    }

    /**
     * Asks the server for a suggested hobby at most once per process. A dialog appears only when
     * the suggestion is positive and differs from the stored hobby, and confirming starts the
     * remote change.
     */
    private void loadUserNewHobby() {
        if (hobbyLoaded.get()) {
            return;
        }
        new LoadUserNewHobbyTask(getActivity()) {
            @Override
            protected void onSuccess(Integer integer) throws Exception {
                int currentId = AppPreferences.getHobbyLastSendTagId();
                if (integer <= 0 || integer == currentId) {
                    return;
                }
                Bundle b = new Bundle();
                b.putInt("new_id", integer);
                DroidUtil.reportEventByName("Pre_Tint_PV");
                showHobbyDialog(BookHotFragment.this.getActivity(), integer, b, new ConfirmDialog.DialogCallback() {
                    @Override
                    public void onOK(Bundle bundle) {
                        DroidUtil.reportEventWithKeyValue("Pre_Tint_Click", "立即修改");
                        int id = bundle.getInt("new_id");
                        BookHotFragment.this.changeHobbyRemote(id);
                    }

                    @Override
                    public void onCancel(Bundle bundle) {
                        DroidUtil.reportEventWithKeyValue("Pre_Tint_Click", "暂不修改");
                    }
                });
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                hobbyLoaded.set(true);
            }
        }.execute();
    }

    /**
     * Sends the view event for a card entering the screen. The name is chosen in this order:
     * second-channel position, flow rows, positions after banners, then a hobby-specific name.
     * Each card title is counted once per load, followed by one stat record per card title.
     */
    private void styleOrBindCard(CardModel cm, int position) {
        if (cm == null) {
            return;
        }
        String dk = "default";
        if (position == this.secondSectionIndex) {
            dk = getSecondPVPrefix();
        } else if (this.flowStartIndex > 0 && position >= this.flowStartIndex) {
            dk = getFlowPVPrefix();
        } else if (this.bannerIndexMap.containsKey("" + position)) {
            dk = getBannerPVPrefix();
        } else {
            switch (this.hobbyId) {
                case 1:
                    dk = "Feature_CardPV_Man";
                    break;
                case 2:
                    dk = "Feature_CardPV_WoMan";
                    break;
                case 3:
                    dk = "Feature_CardPV_Free";
                    break;
                case 22:
                    dk = "Feature_CardPV_Publish";
                    break;
            }
        }
        String t = cm.getSendFromTitle();
        // Deduplication is by send-from title, so two cards with the same title send only one
        // named event in a load.
        if (shownCardTitles.containsKey(t)) {
            return;
        }
        HashMap<String, String> eMap = new HashMap<>();
        eMap.put(dk, t);
        shownCardTitles.put(t, dk);
        DroidUtil.reportEventWithParams(getActivity(), dk, eMap);
        try {
            String k = ActionType.view + "_" + cm.getTitle() + "_card";
            if (!isShown(k)) {
                StatUploader.addToDB(buildTrackEvent(ActionType.view, cm.getCard(), cm.getTitle() + "_card"));
                markShown(k);
            }

        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Positions are used unchanged as section keys; keeping the call lets every reader and writer
     * go through one mapping.
     */
    private final int toSectionIndex(int position) {
        return position;
    }

    /**
     * Reset to 0 by resetState and when flow page 1 arrives.
     */
    private final AtomicInteger flowCounter = new AtomicInteger(0);

    /**
     * No banners sets bannerCount to 0 and re-applies the bar layout for that case. Otherwise it
     * creates the timer objects, sizes the status spacer on API 21 and up outside the free
     * channel, builds a new header and adapter, and starts auto-scroll. Setup failures are printed
     * and the carousel card view is still reported.
     */
    private void setupBanner(List<BannerItem> banners) {
        if (banners == null || banners.size() == 0) {
            this.bannerCount = 0;
            this.onTabSelected(this.getTabIndex2());
            return;
        }
        if (autoScrollTask == null) {
            autoScrollTask = new AutoScrollTask(this);
        }

        if (handler == null) {
            handler = new Handler();
        }
        this.bannerCount = banners.size();

        this.onTabSelected(this.getTabIndex2());

        if (Build.VERSION.SDK_INT >= 21 && !isFreeChannel()) {
            int sh = DensityUtil.getStatusBarHeight(getActivity());
            setViewHeight(statusTextView, sh);
        }

        if (bannerAdapter != null) {
            bannerAdapter = null;
        }
        try {
            initBannerView();
            bannerAdapter = new JXImageItemAdapter(banners, getActivity());
            bannerAdapter.setPageLimit(hobbyId);
            bannerPager.setAdapter(bannerAdapter);
            addPageDots(bannerAdapter.getCount());

            startBannerScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String k = ActionType.view + "_" + hobbyId + "_轮播图_card";
        if (!isShown(k)) {
            StatUploader.addToDB(this.buildTrackEvent(ActionType.view, null, "轮播图_card"));
            markShown(k);
        }
    }

    /**
     * Sends the card click event named by the shared currentHobbyId. For example, hobby 22 sends
     * Feature_Card_Publish with the value card title followed by the book title in 《》. Unknown
     * hobbies use the name "default".
     */
    public static void reportFeatureCard(String cardTitle, String bookTitle) {
        HashMap<String, String> eMap = new HashMap<>();
        String eventName;
        switch (currentHobbyId) {
            case 1:
                eventName = "Feature_Card_Man";
                break;
            case 2:
                eventName = "Feature_Card_WoMan";
                break;
            case 3:
                eventName = "Feature_Card_Free";
                break;
            case 22:
                eventName = "Feature_Card_Publish";
                break;
            default:
                eventName = "default";
        }
        eMap.put(eventName, cardTitle + "《" + bookTitle + "》");
        DroidUtil.reportEventWithParams(SupperApplication.getInstance(), eventName, eMap);
    }

    /**
     * Tells MainActivity that the hobby changed (WHAT_UPPER_N). It tells this fragment class
     * (WHAT_UPPER_M) only when a handler is registered under its class name.
     */
    public static void sendHobbyChangedEvents() {
        //发消息
        AppEvent ae = new AppEvent(EventScope.any, findLocation(MainActivity.class));
        ae.setWhat(SettingService.WHAT_UPPER_N);
        ae.setData("1");
        BaseApplication.getDefaultMessageSender().sendEvent(ae);

        if (BaseApplication.containsMessageHandListener(BookHotFragment.class.getName())) {
            AppEvent ae1 = new AppEvent(EventScope.any, findLocation(BookHotFragment.class));
            ae1.setWhat(SettingService.WHAT_UPPER_M);
            BaseApplication.getDefaultMessageSender().sendEvent(ae1);
        }
    }


    /**
     * Acts only for icons with a land target. Id 3 additionally tags the jump with the timed code
     * "11". The Feature_Channel event and click stat are sent after dispatch.
     */
    @Override
    public void onItemClick3(View v, int id, ChannelItem mi) {
        if (mi.getLand() != null) {
            JumpTarget ld = mi.getLand();
            if (id == 3) {
                ld.setSf(TimedCode.create("11"));
            }
            ld.setTempIntentData(buildReadingExtras());
            LandRouter.dispatchLand(getActivity(), ld);
            HashMap<String, String> eMap = new HashMap<String, String>();
            eMap.put("Feature_Channel", mi.getTitle());
            DroidUtil.reportEventWithParams(getActivity(), "Feature_Channel", eMap);
            try {
                StatUploader.addToDB(buildTrackEvent(ActionType.click, mi, "子频道_item"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Extras attached to every land jump: this class's name, its URL params as JSON, and the page
     * history built from the host activity's intent.
     */
    private Map<String, String> buildReadingExtras() {
        Map<String, String> rMap = new HashMap<String, String>();
        rMap.put("_s_from_m_address_e_", this.getClass().getName());
        rMap.put("KEY_FROM_URL_PARAMS", this.toUrlParamsJson());
        rMap.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(this.getActivity().getIntent(), this.getClass().getName()));
        return rMap;
    }

    /**
     * Dots are rebuilt only while their layout is visible. The first dot starts selected, matching
     * the pager's first page.
     */
    protected final void addPageDots(int count) {
        LinearLayout layout = dotsLayout;
        if (layout == null) {
            return;
        }
        if (layout.getVisibility() != View.VISIBLE) {
            return;
        }
        if (dotsLayout.getChildCount() > 0) {
            dotsLayout.removeAllViews();
        }
        int margin = DensityUtil.dip2px(getActivity(), 4.0F);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dot.setLayoutParams(params);
            params.leftMargin = margin;
            params.rightMargin = margin;
            dot.setScaleType(ImageView.ScaleType.FIT_CENTER);
            setDotSelected(dot, i == 0);
            dotsLayout.addView(dot);
        }
    }

    /**
     * A position past the last dot wraps by modulo. For example, with 5 dots, position 7 selects
     * dot 2.
     */
    protected void selectDot(int position) {
        LinearLayout layout = dotsLayout;
        if (layout == null) {
            return;
        }
        int childCount = layout.getChildCount();
        if (childCount == 0) {
            return;
        }
        if (position > childCount - 1) {
            position %= childCount;
        }
        for (int i = 0; i < childCount; i++) {
            setDotSelected((ImageView) dotsLayout.getChildAt(i), i == position);
        }
    }

    /**
     * Both states use the same drawable and differ only in tint.
     */
    private void setDotSelected(ImageView dot, boolean selected) {
        if (selected) {
            dot.setImageResource(R.drawable.point_tab_normal);
            dot.setColorFilter(getResources().getColor(R.color.white));
        } else {
            dot.setImageResource(R.drawable.point_tab_normal);
            dot.setColorFilter(getResources().getColor(R.color.col_gary));
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_hot_child;
    }


    /**
     * Static so it can be shown without an instance. Optional args replace the button labels:
     * args[0] is the cancel text and args[1] the confirm text. After show, the window's content is
     * replaced with myView, which holds the labels, image and buttons wired below.
     */
    public static void showHobbyDialog(Activity context, int target, Bundle bundle,
                                       ConfirmDialog.DialogCallback back, String... args) {
        final AlertDialog build = ShieldBackDialog.create(context);
        String confirmText = "立即修改";
        String cancelText = "暂不修改";
        if (args != null && args.length > 0) {
            cancelText = args[0];
            if (args.length >= 2) {
                confirmText = args[1];
            }
        }
        View myView = LayoutInflater.from(context).inflate(R.layout.dialog_skin_change_hobby, null);
        View contentView = context.getLayoutInflater().inflate(R.layout.dialog_skin_change_hobby, null);
        build.setView(contentView);
        build.show();

        Window window = build.getWindow();
        window.setContentView(myView);

        Button dialog_ok = (Button) myView.findViewById(R.id.dialog_ok);
        Button dialog_cancel = (Button) myView.findViewById(R.id.dialog_cancel);
        TextView dialog_content = (TextView) myView.findViewById(R.id.dialog_content);
        ImageView dialog_iv = (ImageView) myView.findViewById(R.id.dialog_iv);
        View dialog_iv_bg = myView.findViewById(R.id.dialog_iv_bg_view);
        GradientDrawable gradientDrawable = (GradientDrawable) dialog_iv_bg.getBackground();

        dialog_ok.setText(confirmText);
        dialog_cancel.setText(cancelText);
        // Targets 1 and 2 set both the image and the hobby word. Target 22 sets the image but
        // keeps the default word, and any other target changes neither.
        String taijie = " 出版 ";
        if (target == 1) {
            dialog_iv.setImageResource(R.drawable.hobby_choice_man);
            gradientDrawable.setColor(Color.parseColor("#90C1FE"));
            taijie = " 男生 ";
        } else if (target == 2) {
            dialog_iv.setImageResource(R.drawable.hobby_choic_wowan);
            gradientDrawable.setColor(Color.parseColor("#F8A4C6"));
            taijie = " 女生 ";
        } else if (target == 22) {
            dialog_iv.setImageResource(R.drawable.hobby_choice_pub);
            gradientDrawable.setColor(Color.parseColor("#5FE6A1"));
        }
        dialog_iv_bg.setBackgroundDrawable(gradientDrawable);
        String head = "我们发现您最近偏爱看";
        String headWithHobby = head + taijie;
        String middle = headWithHobby + "小说，是否将阅读偏好修改为";
        String middleWithHobby = middle + taijie;
        String text = middleWithHobby + "，方便您找书？";

        SpannableString ss = new SpannableString(text);

        StyleSpan span = new StyleSpan(Typeface.BOLD);
        // The two bold spans cover exactly the two inserted copies of the hobby word, because each
        // span starts at the end of the text before it and ends after the word is appended.
        ss.setSpan(span, head.length(), headWithHobby.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        StyleSpan span2 = new StyleSpan(Typeface.BOLD);
        ss.setSpan(span2, middle.length(), middleWithHobby.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        dialog_content.setText(ss);

        // ConfirmDialog gets 1 for the OK button and 0 for cancel, plus the bundle and the dialog
        // it closes.
        dialog_ok.setOnClickListener(new ConfirmDialog(back,
                1, bundle, build));
        dialog_cancel.setOnClickListener(new ConfirmDialog(back,
                0, bundle, build));
    }

    /**
     * Set while a remote hobby change runs, so a second confirm is ignored until onFinally clears
     * it.
     */
    boolean dialogShowing = false;

    /**
     * Saves the new hobby remotely without saving books. On success it posts WHAT_AC with the id
     * to this fragment, which executeEvent turns into a channel switch and reload, and then
     * notifies the home widget provider if the activity is still attached.
     */
    private void changeHobbyRemote(final int newHobbyId) {
        if (dialogShowing) {
            return;
        }
        dialogShowing = true;
        BookHobbySelectAddTask bhsa = new BookHobbySelectAddTask(getActivity(), newHobbyId) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                Boolean aBoolean = (Boolean) result;
                super.onSuccess(aBoolean);
                try {
                    DroidUtil.reportEventByName("Pre_Tint_Done");
                    AppEvent ae = new AppEvent(BookHotFragment.this.getLocation(), SettingService.WHAT_AC);
                    ae.setData(newHobbyId);
                    BookHotFragment.this.sendEvent(ae);

                    if (BookHotFragment.this.getActivity() == null) {
                        return;
                    }
                    Intent action = new Intent("com.pelverix.HOBBY_TAG_ID_CHANGED");
                    DroidUtil.sendExplicitBroadcast(BookHotFragment.this.getActivity(), action, MyAppWidgetProviderNew.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                dialogShowing = false;
            }
        };
        bhsa.setSaveBooks(false);
        bhsa.execute();
    }

    /**
     * Guards against overlapping flow page requests; onFinally clears it on both success and
     * failure.
     */
    private final AtomicBoolean loadingFlow = new AtomicBoolean(false);

    /**
     * Adapter position just after the flow header row, or 0 before flow page 1 has arrived.
     * Clicks, reports and event names treat rows at or past it as flow rows.
     */
    private volatile int flowStartIndex = 0;

    /**
     * Loads one flow page for the current channel, except in the free channel. The footer shows
     * loading meanwhile. An empty result leaves flowPage unchanged, so the next idle scroll asks
     * for the same page again.
     */
    private void loadFlowPage(int targetPage) {
        if (this.loadingFlow.get()) {
            return;
        }
        if (isFreeChannel()) {
            return;
        }
        this.loadingFlow.set(true);

        setFooterState(2);
        new ChapterListTask2(getActivity(), currentChannel.getID(), targetPage) {
            @Override
            protected List<BookTag> run() throws Exception {
                return fetchChapters();
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                List<BookTag> bookTags = (List<BookTag>) result;
                super.onSuccess(bookTags);
                if (bookTags == null || bookTags.size() == 0) {
                    return;
                }

                // The task's page becomes the current page, so the next trigger from the
                // scroll listener asks for flowPage + 1.
                flowPage = this.getPage();
                // Flow page 1 restarts the counter and, below, adds the type 16 header row that
                // marks where flow rows begin.
                if (flowPage == 1) {
                    flowCounter.set(0);
                }

                if (this.getPage() == 1) {
                    String k = ActionType.view + "_" + hobbyId + "_达观信息流_card";
                    if (!isShown(k)) {
                        StatUploader.addToDB(buildTrackEvent(ActionType.view, null, "达观信息流_card"));
                        markShown(k);
                    }
                    ListItemModel<Void> l = new ListItemModel<>(16);
                    adapter.addItem(l);
                    flowStartIndex = adapter.getCount();
                }
                for (int i = 0, si = bookTags.size(); i < si; i++) {
                    BookTag bt = bookTags.get(i);
                    // Each tag gets a stat name from page and position. For example, the third tag
                    // of page 2 becomes "达观信息流_p2_3", which also becomes its books' card name.
                    String tabName = "达观信息流_p" + flowPage + "_" + (i + 1);
                    SendStat ss = new SendStat();
                    ss.setFrom(bt.getTagDataSource());
                    ss.setTagName(tabName);
                    ss.setTabName(getTitleText());
                    List<BookSummary> bookList = bt.getBooks();
                    if (bookList == null || bookList.size() == 0) {
                        continue;//过滤数据
                    }
                    if (bookList.size() < 3 || (bookList.size() > 15)) {
                        continue;
                    }
                    for (BookSummary bs : bookList) {
                        bs.setTempCardName(tabName);
                        bs.setTempCard(bt.getTempCard(tabName).getCard());
                    }
                    int maxSingleCount = BookShelfFragment.getFixedHeaderCount();

                    int layout = bt.getLayout();

                    // A type 5 row separates every flow tag except the very first, which follows
                    // the type 16 header row directly.
                    if (i != 0 || flowPage != 1) {
                        adapter.addItem(new ListItemModel<>(5));
                    }

                    int currentIndex;


                    // The same layouts as addBookTagCards, but with no header row. The card model
                    // is registered at the tag's first content row, and rows of several books get
                    // KEY_SHOW_OR_HIDDEN_DISCOUNT_BOOK set to "0".
                    switch (layout) {
                        case 1:
                        case 12:
                        case 13:
                        case 17:
                        case 14:
                        case 15:
                        case 16: {
                            if (bookList.size() > 0) {
                                currentIndex = adapter.getCount();
                                putSectionCard(currentIndex, bt.getTempCard(tabName));
                                for (int k = 0; k < bookList.size(); k++) {
                                    Book b = bookList.get(k).toBook();
                                    ListItemModel li = new ListItemModel<>(4);
                                    li.setCcb(BookHotFragment.this);
                                    li.setStat(ss);
                                    li.setData(b);
                                    adapter.addItem(li);
                                    if (k != bookList.size() - 1) {
                                        adapter.addItem(new ListItemModel<>(7));
                                    }
                                }
                            }
                            break;
                        }
                        case 9:
                        case 7:
                        case 6:
                            currentIndex = adapter.getCount();
                            putSectionCard(currentIndex, bt.getTempCard(tabName));
                            if (bookList.size() > 0) {
                                List<List<Book>> r = new ArrayList<>();
                                List<Book> sb = null;
                                for (int k = 0; k < bookList.size(); k++) {
                                    if (sb == null) {
                                        sb = new ArrayList<>();
                                    }
                                    sb.add(bookList.get(k).toBook());
                                    if (sb.size() >= 3) {
                                        r.add(sb);
                                        sb = null;
                                    }
                                }
                                int q = 0;
                                for (List<Book> bl : r) {
                                    ListItemModel li = new ListItemModel<>(q == 0 ? 0 : 14);
                                    li.put("KEY_SHOW_OR_HIDDEN_DISCOUNT_BOOK", "0");
                                    li.setCcb(BookHotFragment.this);
                                    li.setStat(ss);
                                    li.setData(bl);
                                    adapter.addItem(li);
                                    q++;
                                }

                            }
                            break;
                        case 2: {
                            if (bookList.size() > 0) {
                                currentIndex = adapter.getCount();
                                putSectionCard(currentIndex, bt.getTempCard(tabName));
                                Book first = bookList.get(0).toBook();
                                ListItemModel head = new ListItemModel<>(4);
                                head.setCcb(BookHotFragment.this);
                                head.setStat(ss);
                                head.setData(first);
                                adapter.addItem(head);
                                for (int k = 1; k < bookList.size(); k++) {
                                    Book b = bookList.get(k).toBook();
                                    ListItemModel li = new ListItemModel<>(8);
                                    li.setStat(ss);
                                    li.setData(b);
                                    adapter.addItem(li);
                                    if (k != bookList.size() - 1) {
                                        adapter.addItem(new ListItemModel<>(7));
                                    }
                                }
                            }
                            break;
                        }
                        case 3: {

                            currentIndex = adapter.getCount();

                            putSectionCard(currentIndex, bt.getTempCard(tabName));

                            if (bookList.size() > 0) {
                                Book b = bookList.get(0).toBook();
                                ListItemModel l = new ListItemModel<>(6);
                                l.setStat(ss);
                                l.setData(b);
                                adapter.addItem(l);
                                List<Book> tl = new ArrayList<>();
                                for (int k = 1; k < bookList.size(); k++) {
                                    tl.add(bookList.get(k).toBook());
                                }
                                ListItemModel l2 = new ListItemModel<>(0);
                                l2.put("KEY_SHOW_OR_HIDDEN_DISCOUNT_BOOK", "0");
                                l2.setCcb(BookHotFragment.this);
                                l2.setStat(ss);
                                l2.setData(tl);
                                adapter.addItem(l2);
                            }
                            break;
                        }


                        default: {
                            currentIndex = adapter.getCount();
                            putSectionCard(currentIndex, bt.getTempCard(tabName));
                            List<Book> books = new ArrayList<>();
                            List<Book> moreBooks = new ArrayList<>();
                            for (BookSummary bs : bookList) {
                                if (books.size() < maxSingleCount) {
                                    books.add(bs.toBook());
                                    continue;
                                }
                                moreBooks.add(bs.toBook());
                            }

                            ListItemModel l4 = new ListItemModel<>(0);
                            l4.setCcb(BookHotFragment.this);
                            l4.put("KEY_SHOW_OR_HIDDEN_DISCOUNT_BOOK", "0");

                            l4.setData(books);
                            l4.setStat(ss);
                            adapter.addItem(l4);

                            adapter.addItem(new ListItemModel<>(7));

                            for (int k = 0; k < moreBooks.size(); k++) {
                                Book b = moreBooks.get(k);
                                ListItemModel l5 = new ListItemModel<Book>(1);
                                l5.setStat(ss);
                                l5.setData(b);
                                adapter.addItem(l5);
                                if (k != moreBooks.size() - 1) {
                                    adapter.addItem(new ListItemModel<>(7));
                                }
                            }
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
            }

            @Override
            protected List<BookTag> fetchChapters() throws Exception {
                // Debug builds wait two seconds before fetching.
                if (AppConfig2.isDebugModel()) {
                    SystemClock.sleep(2000);
                }
                return super.fetchChapters();
            }

            // Clears the guard and hides the footer whatever the outcome.
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadingFlow.set(false);
                setFooterState(3);
            }
        }.execute();
    }

    /**
     * Extra space at the end of the list inside MainActivity.
     */
    private void addFooterView() {
        this.listView.addFooterView(MainActivity.createSpacerView(getActivity()));
    }

    View footerView = null;

    int footerHeight = 0;

    /**
     * Measures the footer once, then hides it by giving it a bottom padding equal to minus its own
     * height. It is added as not selectable, so it never reaches onItemClick as a row.
     */
    private void addLoadingFooter() {
        if (layoutInflater == null) {
            ensureLayoutInflater();
        }
        if (footerView == null) {
            footerView = layoutInflater.inflate(R.layout.refresh_footer_2, null);
            measureFooter(footerView);
        }
        footerHeight = footerView.getMeasuredHeight();
        // hide the footer by pushing it below the list until a page is loading
        footerView.setPadding(0, 0, 0, footerHeight * -1);
        footerView.invalidate();
        this.listView.addFooterView(footerView, null, false);
    }

    // 2: loading, 3: idle
    private void setFooterState(int state) {
        // Loading shows the footer at full height. If the last data row is already on screen, the
        // selection jumps to the last view in the list (headers + rows + footers - 1) so the
        // spinner comes into view. State 3 hides it again.
        if (state == 2) {
            footerView.setPadding(0, 0, 0, 0);
            try {
                int lp = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();
                if (lp >= (adapter.getCount() - 1)) {
                    int fir = listView.getHeaderViewsCount() + adapter.getCount() + listView.getFooterViewsCount() - 1;
                    listView.setSelection(fir);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (state == 3) {
            footerView.setPadding(0, 0, 0, footerHeight * -1);
        }
    }

    /**
     * Measures the footer before it is attached. The width spec is built with zero size, and the
     * height is exact when the params give a positive height, otherwise unconstrained, so the
     * footer takes its natural height.
     */
    private void measureFooter(View footer) {
        ViewGroup.LayoutParams layoutParams = footer.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, layoutParams.width);
        int lpHeight = layoutParams.height;
        int heightSpec;

        if (lpHeight > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        footer.measure(widthSpec, heightSpec);
    }


    /**
     * Tapping tab 1 again scrolls the list smoothly to the top.
     */
    @Override
    public void onSameTabClick(View v, int position) {
        if (position != 1) {
            return;
        }
        if(listView!=null){
            listView.smoothScrollToPosition(0);
        }
    }

    /**
     * Event name prefixes all end with a channel letter from appendChannelSuffix. For example,
     * channel 22 gives Feature_Banner_P.
     */
    private String getBannerPrefix() {
        StringBuilder sb = new StringBuilder("Feature_Banner_");
        return appendChannelSuffix(sb);
    }

    private String getBannerPVPrefix() {
        StringBuilder sb = new StringBuilder("Feature_BannerPV_");
        return appendChannelSuffix(sb);
    }


    private String getFlowPrefix() {
        StringBuilder sb = new StringBuilder("Feature_Flow_");
        return appendChannelSuffix(sb);
    }

    private String getFlowPVPrefix() {
        StringBuilder sb = new StringBuilder("Feature_FlowPV_");
        return appendChannelSuffix(sb);
    }

    private String getSecondPVPrefix() {
        StringBuilder sb = new StringBuilder("Feature_SecondPV_");
        return appendChannelSuffix(sb);
    }

    /**
     * Channel ids 1, 2, 3 and 22 append M, W, F and P; any other id leaves the prefix unchanged.
     * It reads currentChannel without a null check, so it needs a channel to be set.
     */
    private String appendChannelSuffix(StringBuilder sb) {
        if (this.currentChannel.getID() == 1) {
            sb.append("M");
        } else if (this.currentChannel.getID() == 2) {
            sb.append("W");
        } else if (this.currentChannel.getID() == 3) {
            sb.append("F");
        } else if (this.currentChannel.getID() == 22) {
            sb.append("P");
        }
        return sb.toString();
    }

    /**
     * The last range passed to reportVisibleCards, used to skip rows that were already processed.
     */
    private int firstVisibleCache = -1;
    private int lastVisibleCache = -1;
    /**
     * The live range from onScroll, where lastVisibleItem is exclusive and counts header views.
     */
    private int firstVisibleItem = -1;
    private int lastVisibleItem = -1;

    /**
     * Adapter positions, as strings, that directly follow a positioned banner row; used as a set.
     */
    private volatile Map<String, String> bannerIndexMap = new HashMap<>();

    /**
     * Processes only rows that have newly entered the range. For example, with a previous range of
     * 3 to 8 and a new range of 5 to 10, only 9 and 10 are handled. It does nothing when no card
     * is registered or the range is unchanged.
     */
    private void reportVisibleCards(int fv, int lv) {
        if (this.sectionCards == null || this.sectionCards.size() == 0) {
            return;
        }
        if (this.firstVisibleCache == fv && this.lastVisibleCache == lv) {
            return;
        }
        for (int i = fv; i <= lv; i++) {
            // skip rows already reported in the previous visible range
            if (i >= this.firstVisibleCache && i <= this.lastVisibleCache) {
                continue;
            }
            // The card lookup runs before the bounds check, so a position past the last row can
            // still match a registered card.
            CardModel c = this.sectionCards.get(this.toSectionIndex(i));
            if (c != null) {
                this.styleOrBindCard(c, i);
            }
            if (i >= this.adapter.getCount()) {
                continue;
            }
            ListItemModel li = this.adapter.getListItem(i);
            Object dt = li.getData();
            // The second-channel row reports every banner in it. The shared key is marked after
            // the first, so the whole list is reported once per load.
            if (li == this.secondChannelSection) {
                try {
                    ActionType pf = ActionType.view;
                    String ek = pf.name() + "_二级频道_item";
                    if (!isShown(ek) && li.getData() != null) {
                        List<BannerItem> bannerList = this.secondChannelSection.getData();
                        if (bannerList != null && bannerList.size() > 0) {
                            for (BannerItem bm : bannerList) {
                                StatUploader.addToDB(buildTrackEvent(pf, bm, "二级频道_item"));
                                markShown(ek);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this.flowStartIndex > 0 && fv > this.flowStartIndex) {
                try {
                    if (dt instanceof Book) {
                        reportBookCard((Book) dt);
                    } else if (dt instanceof List) {
                        List list = (List) dt;
                        if (list.size() > 0) {
                            for (Object bi : list) {
                                Book hb = (Book) bi;
                                reportBookCard(hb);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (dt instanceof Book) {
                Book hb = (Book) dt;
                try {
                    reportBookCard(hb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (li.getItemViewType() == 0 || li.getItemViewType() == 14) {
                try {
                    List list = (List) dt;
                    if (list != null && list.size() > 0) {
                        for (Object bi : list) {
                            Book hb = (Book) bi;
                            reportBookCard(hb);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The cache is updated even when nothing new was reported, so the next call compares
        // against this range.
        this.firstVisibleCache = fv;
        this.lastVisibleCache = lv;
    }

    /**
     * Each book is reported once per load by its id, even if it appears in several cards; the stat
     * target is its card name plus "_item".
     */
    private void reportBookCard(Book b) {
        try {
            ActionType t = ActionType.view;
            String tn = b.getTempCardName() + "_item";
            String k = t.name() + "_" + b.getBookID();
            if (!isShown(k)) {
                StatRecord sr = buildTrackEvent(t, null, tn);
                sr.addParamForAction(b.buildParamsMap());
                StatUploader.addToDB(sr);
                markShown(k);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bar's bottom line appears only for the "wb" skin, and only when asked to be visible.
     */
    private void setBarLineVisible(boolean visible) {
        if (visible) {
            if ("wb".equals(ThemeManager.getInstance().getCurrentSkin())) {
                barLine.setVisibility(View.VISIBLE);
            } else {
                barLine.setVisibility(View.GONE);
            }
        } else {
            barLine.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a hobby id into a free sub-channel. Id 3 is first replaced by the stored hobby; then 1
     * gives 4, 22 gives 6 and anything else gives 5. For example, id 3 with stored 22 gives 6, and
     * stored 3 gives 5.
     */
    private int mapHobbyToChannel(int id) {
        int targetId = id == 3 ? AppPreferences.getHobbyLastSendTagId() : id;
        int freeChannel = 5;
        if (targetId == 1) {
            freeChannel = 4;
        } else if (targetId == 2) {
            freeChannel = 5;
        } else {
            if (targetId == 22) {
                freeChannel = 6;
            }
        }
        return freeChannel;
    }

    /**
     * Detaches the listener while checking a button, so the programmatic check does not run
     * onCheckedChanged, which would send stats and reload. On hobby 3 with a set channelType the
     * button follows channelType; otherwise it follows hobbyId.
     */
    private void syncRadioChecked() {
        tabRadioGroup.setOnCheckedChangeListener(null);
        if (hobbyId == 3 && channelType >= 0) {
            if (channelType == 4) {
                tabRadioGroup.check(R.id.main_tab_bar_layout_radio_button_man);
            } else if (channelType == 5) {
                tabRadioGroup.check(R.id.main_tab_bar_layout_radio_button_woman);
            } else {
                tabRadioGroup.check(R.id.main_tab_bar_layout_radio_button_pub);
            }
        } else if (hobbyId ==1 ) {
            tabRadioGroup.check(R.id.main_tab_bar_layout_radio_button_man);
        } else if (hobbyId == 2) {
            tabRadioGroup.check(R.id.main_tab_bar_layout_radio_button_woman);
        } else {
            tabRadioGroup.check(R.id.main_tab_bar_layout_radio_button_pub);
        }
        tabRadioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Holds the fragment weakly, so a pending five-second post does not keep a destroyed fragment
     * alive, and does nothing once it is gone.
     */
    private static class AutoScrollTask implements Runnable {

        WeakReference<BookHotFragment> hostRef = null;

        public AutoScrollTask(BookHotFragment host) {
            super();
            hostRef = new WeakReference<>(host);
        }

        @Override
        public void run() {
            if (hostRef.get() != null) {
                hostRef.get().resumeBannerScroll();
            }
        }
    }

    /**
     * Forwards every callback to the fragment's own list listener first, then restyles the bar.
     * The bar is opaque once the list is past its first row and fades in while the banner header
     * scrolls out.
     */
    private static class ScrollListener implements AbsListView.OnScrollListener {
        private AbsListView listView;
        private TextView title;
        private View barLayout;
        private int headerHeight;
        private AbsListView.OnScrollListener delegate = null;
        private TextView statusTextView;
        private int red, blue, green;

        private WeakReference<BookHotFragment> hostRef;

        /**
         * Caches the skin's bar color as separate channels, so the alpha can be varied per scroll.
         */
        private void loadColors() {
            int t = SkinColors.getActionBarBackground();
            red = Color.red(t);
            blue = Color.blue(t);
            green = Color.green(t);
        }

        /**
         * Called on skin change; re-reads the color and restyles at once, without waiting for the
         * next scroll.
         */
        public void refreshColors() {
            int t = SkinColors.getActionBarBackground();
            red = Color.red(t);
            blue = Color.blue(t);
            green = Color.green(t);
            updateScrollStyle();
        }

        public ScrollListener(BookHotFragment host,
                              AbsListView listView,
                              TextView title,
                              View barLayout,
                              int headerHeight,
                              AbsListView.OnScrollListener delegate, TextView statusTextView) {
            super();
            this.hostRef = new WeakReference<>(host);
            this.listView = listView;
            this.title = title;
            this.barLayout = barLayout;
            this.headerHeight = headerHeight;
            this.delegate = delegate;
            this.statusTextView = statusTextView;
            loadColors();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegate != null) {
                delegate.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (this.delegate != null) {
                this.delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

            // The bar is not styled once the fragment has been collected.
            final BookHotFragment host = this.hostRef.get();

            if (host == null) {
                return;
            }

            updateScrollStyle();


        }

        private void updateScrollStyle(){

            int pos = listView.getFirstVisiblePosition();

            // Past the first row: an opaque bar, the title shown except on the free channel, the
            // top search icon, and a back icon only outside MainActivity. The free channel also
            // shows its radio buttons.
            if (pos > 0) {
                int argb = Color.argb(255, red, green, blue);
                barLayout.setBackgroundColor(argb);
                statusTextView.setBackgroundColor(argb);
                final BookHotFragment host = this.hostRef.get();
                if (host != null) {
                    if (host.isFreeChannel()) {
                        if (title.getVisibility() != View.GONE) {
                            title.setVisibility(View.GONE);
                        }
                    } else {
                        if (title.getVisibility() != View.VISIBLE) {
                            title.setVisibility(View.VISIBLE);
                        }
                    }
                    host.rightIcon.setVisibility(View.VISIBLE);
                    host.rightIconForHot.setVisibility(View.GONE);
                    if (host.isInMainActivity()) {
                        host.backIconHot.setVisibility(View.GONE);
                        host.backIcon.setVisibility(View.GONE);
                    } else {
                        host.backIconHot.setVisibility(View.GONE);
                        host.backIcon.setVisibility(View.VISIBLE);
                    }
                    if (host.isFreeChannel() && host.tabRadioGroup.getVisibility() != View.VISIBLE) {
                        host.tabRadioGroup.setVisibility(View.VISIBLE);
                    }
                    host.setBarLineVisible(true);
                }
                return;
            }

            // At the top, the title and top search icon hide, and the free channel's radio buttons
            // hide so they do not cover the banner.
            title.setVisibility(View.GONE);
            final BookHotFragment host = this.hostRef.get();
            if (host != null) {
                host.rightIcon.setVisibility(View.GONE);
                host.rightIconForHot.setVisibility(View.VISIBLE);

                host.setBarLineVisible(false);

                if (host.isInMainActivity()) {
                    host.backIconHot.setVisibility(View.GONE);
                    host.backIcon.setVisibility(View.GONE);
                } else {
                    host.backIconHot.setVisibility(View.VISIBLE);
                    host.backIcon.setVisibility(View.GONE);
                }
                if (host.isFreeChannel() && host.tabRadioGroup.getVisibility() != View.GONE) {
                    host.tabRadioGroup.setVisibility(View.GONE);
                }
            }
            View v = listView.getChildAt(0);
            if (v == null) {
                return;
            }
            // fade the bar in as the banner header scrolls out of view
            int alpha = (int) (255 * ((Math.abs(v.getTop())) / (headerHeight * 1.0f)));
            // For example, with headerHeight 288 and the first child at top -144, alpha is
            // 255*144/288 = 127, a half-transparent bar.
            int argb = Color.argb(alpha, red, green, blue);
            barLayout.setBackgroundColor(argb);
            statusTextView.setBackgroundColor(argb);
        }
    }

    /**
     * Book row callbacks from the adapter go through the same handling as list item clicks.
     */
    @Override
    public void callback(Book book, int index, int type, SendStat ss) {
        this.onBookClick(index, book, ss);
    }


    /**
     * Page params for stat records. The channel label is the channel's name, or for the free
     * channel with channelType 4, 5 or 6, the matching channel label.
     */
    @Override
    public Map<String, Object> getExtraParams() {
        Map<String, Object> extraParams = new HashMap<>();
        String tt = currentChannel.getName();
        if (isFreeChannel()) {
            if (channelType == 4) {
                tt = "男频";
            }
            if (channelType == 5) {
                tt = "女频";
            }
            if (channelType == 6) {
                tt = "出版";
            }
        }
        extraParams.put("channel", tt);
        return extraParams;
    }

    /**
     * Params attached to timed codes. The title is added only when non-empty, and the channel
     * label follows getExtraParams but falls back to "UNKNOWN" while no channel is set.
     */
    private Map<String, String> buildPageParams(String t) {
        Map<String, String> pm = new HashMap<>();
        if (StringUtil.isNotEmpty(t)) {
            pm.put("title", t);
        }
        String tt = currentChannel != null ? currentChannel.getName() : "UNKNOWN";
        if (isFreeChannel()) {
            if (channelType == 4) {
                tt = "男频";
            }
            if (channelType == 5) {
                tt = "女频";
            }
            if (channelType == 6) {
                tt = "出版";
            }
        }
        pm.put("channel", tt);
        return pm;
    }
}
