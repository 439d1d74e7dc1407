/*
 * Runs the bookshelf tab. It loads the current group's folders and books from local storage, sorts
 * them and renders them into a recycler list with an "add book" placeholder at the end, then adds
 * banners, an operations cover tile and online update badges on top. A load runs as loadGroup,
 * then BookGroupLoadTask, then renderBooksSorted, then BookSortTask, then renderBooks. Other
 * screens reach it through the static send* helpers, whose event codes are handled in
 * executeEvent. The static bookUpdateMap of online chapter info is shared with static lookups such
 * as needsChapterUpdate. An edit mode swaps the top bar and hides the bottom tab bar so the user
 * can check items to delete, move or put into the feed pool. Every PopupWindow except the second
 * feed guide step goes into one popupWindow field, and each show dismisses the previous one.
 */
package com.pelverix.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.core.sdk.core.UITask;
import com.core.sdk.task.BackgroundTask;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.ListItem;
import com.cq.lanniser.imui.utils.DateUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookFeedListActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.CartoonReadingActivity;
import com.pelverix.activity.CartoonReadingH5Activity;
import com.pelverix.activity.DataLineUploadActivity;
import com.pelverix.activity.FileBrowserActivity;
import com.pelverix.activity.FreeLimitActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.MyReadingRecordActivity;
import com.pelverix.activity.PDFBrowseActivity;
import com.pelverix.activity.ShareHelper;
import com.pelverix.activity.SignDetailActivity;
import com.pelverix.activity.UserCloudBookShelfCategoryActivity;
import com.pelverix.adapter.BookGroupAdapter;
import com.pelverix.adapter.BookShelfAdapter;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.base.AppConfig;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.BookShelfRelLayout;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookFeedDao;
import com.pelverix.db.UpdateExtraInfoDao;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.BannerItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookFeed;
import com.pelverix.model.BookGroup;
import com.pelverix.model.BookInfo2;
import com.pelverix.model.BookUpdateInfo;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.PromoItem;
import com.pelverix.model.TimeStamp;
import com.pelverix.model.TimeStampCache;
import com.pelverix.model.UserInfo;
import com.pelverix.nanohttpd.FileEventListener;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.refresh.PullToRefreshRecyclerView;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookGroupUpdateTask;
import com.pelverix.task.AdvPosListTask;
import com.pelverix.task.BookCategorySyncTask;
import com.pelverix.task.BookFeedAllListTask;
import com.pelverix.task.BookFileImportTask;
import com.pelverix.task.BookSortTask;
import com.pelverix.task.CreateBookGroupTask;
import com.pelverix.task.DeleteBooksTask;
import com.pelverix.task.DownloadFileTask;
import com.pelverix.task.FattenedBookTask;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.InitBuiltInBookTask;
import com.pelverix.task.LoadOpenBookBgTask;
import com.pelverix.task.OpenBagTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.SaveBookListTask;
import com.pelverix.task.UpdateFeedChaptersTask;
import com.pelverix.task.online.BookInfoBatchTask;
import com.pelverix.task.specialbook.BookGroupLoadTask;
import com.pelverix.task.specialbook.BuildInBookLoadTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.BookOpenAnimator;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.pelverix.util.NotificationHelper;
import com.pelverix.util.PathUtil;
import com.pelverix.util.PdfV2Opener;
import com.pelverix.util.SkinColors;
import com.pelverix.util.ViewAnimations;
import com.pelverix.widget.GuideArrowsMarkView;

import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import ads.ShelfInfo;
import ads.ShelfTag;
import analytics.ActionType;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;
import app.anim.FlipAnimator;
import app.anim.FlipCallback;
import app.api.ApiClient;
import app.api.BookApi;
import app.dialog.ShieldBackDialog;
import dialog.ConfirmDialog;
import app.ui.holder.SelectionState;
import dispatch.ScheduledTask;
import dispatch.TaskDispatcher;
import com.pelverix.core.ThemeManager;
import app.stats.TimedCode;
import app.stats.StatUploader;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import roboguice.inject.InjectView;

public class BookShelfFragment extends SuperFragment implements View.OnClickListener,AdapterView.OnItemClickListener,
        MainActivity.KeyDownHandler,MainActivity.TabChangeListener,PullToRefreshRecyclerView.RefreshListener,
        WrapRecyclerView.ItemClickListener,WrapRecyclerView.ItemLongClickListener,FileEventListener{

    private final static String TAG=BookShelfFragment.class.getSimpleName();

    /**
     * Online book info keyed by book id. refreshOnlineUpdateFlags merges into it, and the static
     * lookups getUpdateInfo, needsChapterUpdate, hasNewVersion and getChapterUpdateDate read it.
     * Being static, it is shared by every instance and by callers outside this class.
     * onDestroyView empties it, so those lookups return null, false or 0 until a later fetch fills
     * it again.
     */
    private static volatile Map<String, BookInfo2> bookUpdateMap = new HashMap<String, BookInfo2>();

    /**
     * Pixel sizes measured once per process by getStatusBarOffset. A value of 0 means not measured
     * yet, so each one is computed on first need and then reused by every instance.
     */
    private static int sortPopupHeight=0;

    private static int statusBarHeight=0;

    private static int popupPadding=0;
    @InjectView(R.id.fg_book_shelf_select_all_item)
    TextView selectAllText;
    @InjectView(R.id.fg_book_shelf_bottom_layout_edit)
    View editBottomLayout;
    @InjectView(R.id.fg_book_shelf_left_top_ad)
    GifImageView leftTopAdImage;
    @InjectView(R.id.fg_book_shelf_top_m2_layout)
    View topM2Layout;
    @InjectView(R.id.fg_book_shelf_top_m1_layout)
    View topM1Layout;
    /**
     * List of target groups. onItemClick(AdapterView, ...) tells its clicks apart from other
     * adapter views by identity and then moves the checked books.
     */
    ListView listView;
    @InjectView(R.id.fg_book_shelf_popup_window_bg)
    TextView popupBgText;
    View footerView;

    /**
     * Header that holds the banner and coupon switcher. It is null until addBannerHeader builds
     * one and again after removeBannerHeader, which is why setHeaderVisible and
     * BannerSwitchHandler test it before use.
     */
    View bannerHeaderView;
    View headerView3;
    /**
     * Scheduled tasks that show one-off popups; each popup's dismiss listener calls complete() on
     * its task.
     */
    NewYearTipTask newYearTask;
    RecordGuideTask recordGuideTask;
    PopupWindow feedGuide2Popup;

    /**
     * Host view for the book-opening animation, looked up only when config flag A4 is 1. While it
     * is null, openBook goes straight to the details screen instead of animating, and
     * loadOpenBookAnimation returns early.
     */
    private volatile ViewGroup popupParent;
    /**
     * Book the last sort reported as current. findReadingBookPosition looks for it,
     * refreshOnlineUpdateFlags adds it to the online check, and deleteItems clears it when it is
     * the first deleted book.
     */
    private volatile Book currentBook;
    /**
     * Rotation animator for the sort icon; rotateSortIcon creates it on first use and replays it
     * afterwards.
     */
    private Animator rotateAnimator;
    private ViewSwitcher bannerSwitcher;
    private ImageView bannerImage;
    /**
     * First non-null banner from the last banner load; tapping the banner opens its landing
     * target.
     */
    private BannerItem bannerConfig;
    private TextView couponText;

    @Inject
    BookDao bookDao;

    @Inject
    BookFeedDao feedDao;

    WrapRecyclerView bookListView;

    @InjectView(R.id.fg_book_shelf_frame_layout)
    PtrFrameLayout refreshLayout;

    @InjectView(R.id.fg_book_shelf_content_layout)
    BookShelfRelLayout contentLayout;

    @InjectView(R.id.fg_book_shelf_top_layout_normal)
    View normalTopLayout;
    @InjectView(R.id.fg_book_shelf_top_layout_edit)
    View editTopLayout;
    @InjectView(R.id.fg_book_shelf_jump_sign)
    ImageView signImage;
    @InjectView(R.id.fg_book_shelf_delete)
    TextView deleteButton;
    @InjectView(R.id.fg_book_shelf_add_feed_iv)
    ImageView addFeedImage;
    @InjectView(R.id.fg_book_shelf_move)
    TextView moveButton;
    @InjectView(R.id.fg_book_shelf_finished)
    TextView finishedButton;
    @InjectView(R.id.fg_book_shelf_top_layout_all)
    View selectAllLayout;
    @InjectView(R.id.fg_book_shelf_sort_flag)
    ImageView sortFlagImage;
    @InjectView(R.id.fg_book_shelf_top_title)
    TextView topTitle;
    @InjectView(R.id.fg_book_shelf_sort_name)
    TextView sortNameText;
    @InjectView(R.id.fg_book_shelf_sort_list)
    ImageView sortListImage;

    @InjectView(R.id.fg_book_shelf_record_imv)
    ImageView recordImage;
    @InjectView(R.id.fg_book_shelf_back_icon)
    ImageView backIcon;

    @InjectView(R.id.fg_book_shelf_soft_search)
    ImageView searchImage;

    @InjectView(R.id.fg_book_shelf_reading_record)
    View readingRecordView;

    @InjectView(R.id.fg_book_shelf_content_layout_status_bar_tv)
    View statusBarView;

    /**
     * Adapter for the shelf list. It is set to null in onDestroyView, so helpers that can run from
     * late async callbacks (notifyChanged, notifyItemRange, bindOtherBanner) check it first.
     */
    private volatile BookShelfAdapter shelfAdapter=null;

    /**
     * Running total of vertical scroll deltas since the view was created. Pull-to-refresh may
     * start only while it is 0, that is, with the list back at its top.
     */
    private int scrollOffset=0;

    ShareHelper shareHelper=null;
    boolean viewReady=false;
    BookOpenAnimator openBookAnimHelper=null;

    /**
     * Private codes for the fragment's message queue. msgRefreshSort sends the shelf location
     * event once no group load is running. msgRefreshBook plays the sign icon's animation.
     */
    private final int msgRefreshSort=-102;

    private final int msgRefreshBook=-103;

    /**
     * Adapter position of the last opened item, or -1. Each tap resets it, and it is passed to the
     * cartoon reader. When the user sort order is 4, the folder count is stored here instead.
     */
    private volatile int lastOpenIndex=-1;

    /**
     * True while the open animation runs; taps and long presses on items are ignored meanwhile.
     */
    private volatile boolean opening=false;
    private volatile boolean editMode=false;
    private volatile boolean loadingGroup=false;
    /**
     * Last loaded folders and books of the current group. bookList is what sorting and update
     * checks read, and loadBuiltInBooks appends to it in place.
     */
    private List<BookGroup> groupList=null;
    private List<Book> bookList=null;
    /**
     * Group id 0 is the root. currentGroup always holds a clone made by cloneSlef, so edits to the
     * current copy leave rootGroup untouched.
     */
    private final BookGroup rootGroup=new BookGroup(0,"书架");
    private volatile BookGroup currentGroup= rootGroup.cloneSlef();
    /**
     * Counts finished render, banner and update-flag passes; in this class it is only ever
     * incremented.
     */
    private final AtomicInteger loadCount=new AtomicInteger(0);

    BookGroupAdapter groupAdapter=null;

    /**
     * Time of the last online update check per group id string. refreshOnlineUpdateFlags skips a
     * group checked less than an hour ago.
     */
    private final Map<String,AtomicLong> groupUpdateTimes=new LinkedHashMap<String,AtomicLong>();

    /**
     * One-shot gate for loadBuiltInBooks. It is set before the task runs, so a failed load is not
     * retried in this instance.
     */
    private AtomicBoolean builtInLoaded=new AtomicBoolean(false);

    /**
     * 0 until the reading-record guide has been queued once in this instance, then 1.
     */
    private int recordGuideState=0;

    /**
     * Set to 1 when the recharge popup is registered, so handleTabSelected asks for it at most
     * once per instance.
     */
    private final AtomicInteger popupShown=new AtomicInteger(0);

    /**
     * True while GetBookShelfBannerTask runs; a second loadAdBanner call in that window returns at
     * once.
     */
    private volatile boolean bannerLoading=false;

    /**
     * Banner count from the last load; scheduleBannerSwitch alternates the slots only when it is
     * above 1.
     */
    private volatile int bannerSize=0;

    /**
     * What code of the delayed banner switch message; onDestroyView removes it so the handler does
     * nothing after the view is gone.
     */
    private final int msgBannerSwitch=6425;

    private Handler bannerHandler=null;

    View couponView=null;

    /**
     * Operations tile fetched by loadOtherBanner and kept, so later renders insert it again
     * without another request.
     */
    private ShelfTag operationBanner=null;

    private final String adTag="loadTopLeftYYAd";

    /**
     * Set once the top-left ad image has been downloaded and bound; until then setCurrentGroup
     * leaves that image hidden at the root.
     */
    private boolean leftAdLoaded=false;

    public BookShelfFragment(){
        super();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stores a fresh timestamp for this page under its page name in the shared timestamp
        // cache.
        TimeStampCache.getInstance().put(PageName.shu_jia,TimeStamp.getNewInstance());
        // The pull-to-refresh layout wraps the recycler list, so the list is taken from it rather
        // than injected on its own.
        bookListView=(WrapRecyclerView) refreshLayout.getContentView();
        BookCityFragmentChild.disableItemAnimation(bookListView);
        // Tints the title and two icons with the action bar title color. The search icon is set to
        // white later in this method and then tinted again by refreshBookList at the end.
        final int themeColor = SkinColors.getActionBarTitleColor();
        topTitle.setTextColor(themeColor);
        searchImage.setColorFilter(themeColor);
        sortListImage.setColorFilter(themeColor);
        openBookAnimHelper= BookOpenAnimator.newInstance();
        // popupParent is looked up only under flag A4, which is what turns on the animated book
        // opening.
        if(AppPreferences.getUmengConfig().getA4()==1&&getActivity()!=null) {
            try {
                popupParent = (ViewGroup) getActivity().findViewById(android.R.id.content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When scrolling stops, the update badges are refreshed and the visible books reported.
        // Both calls are wrapped so a failure there cannot break scrolling.
        bookListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                try{
                    super.onScrollStateChanged(recyclerView, newState);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                if(bookListView!=null&&shelfAdapter!=null&&newState==RecyclerView.SCROLL_STATE_IDLE){
                    try {
                        refreshOnlineUpdateFlags();
                        shelfAdapter.reportVisibleBooks(bookListView);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollOffset += dy;
            }
        });
        // Lollipop and later get a spacer as tall as the status bar above the content; older
        // versions collapse the spacer to zero height.
        int statusBarHeight=DensityUtil.getStatusBarHeight(getActivity());
        if(DroidUtil.isAtLeastLollipop()){
            setViewHeight(statusBarView,statusBarHeight);
        }else{
            setViewHeight(statusBarView,0);
        }
        MainActivity activity=(MainActivity) getActivity();
        if(activity!=null) {
            statusBarView.setVisibility(View.VISIBLE);
        }

        // The adapter is given a 60 dp height converted to pixels, for example 180 px at density
        // 3.
        int themeTextHeight2=DensityUtil.dip2px(getActivity(),60f);
        shelfAdapter=new BookShelfAdapter(getActivity(),themeTextHeight2);

        // The pull header can be dragged, but onRefreshBegin does nothing and every finger lift
        // calls refreshComplete, so a pull never leaves the shelf in a refreshing state.
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.0f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.disableWhenHorizontalMove(true);
        refreshLayout.setKeepHeaderWhenRefresh(false);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is allowed only when the accumulated scroll offset is 0, that is, when
                // the list sits at its top.
                return scrollOffset==0;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

            }
        });
        contentLayout.setTouchEventListener(new BookShelfRelLayout.TouchListener() {
            @Override
            public boolean onTouchEventReceived(MotionEvent event) {
                // On finger up the header is closed whether or not a refresh was marked; st is
                // only logged.
                if(event.getAction()==MotionEvent.ACTION_UP){
                    byte st=refreshLayout.isRefreshing()?PtrFrameLayout.PTR_STATUS_LOADING:PtrFrameLayout.PTR_STATUS_INIT;
                    Logger.e(tag,"st="+st);
                    if(refreshLayout.isRefreshing()&&refreshLayout.getHeaderView()!=null){
                        refreshLayout.refreshComplete();
                    }
                    refreshLayout.refreshComplete();
                }
                // During a move, returning the list's long-click flag lets the layout consume the
                // gesture while an item long-press is in progress.
                if(event.getAction()==MotionEvent.ACTION_MOVE) {
                    return bookListView.getItemViewHandLongClick();
                }
                return false;
            }

            @Override
            public void onTouchCancel() {
                // Cancel and finish both clear that flag so the next gesture starts fresh.
                bookListView.setItemViewHandLongClick(false);
            }

            @Override
            public void onTouchFinish() {
                bookListView.setItemViewHandLongClick(false);
            }
        });
        // This static header is added first; the banner header is later inserted at header index
        // 1, after it.
        addHeaderView3();
        bookListView.setOnItemClickListener(this);
        bookListView.setOnItemLongClickListener(this);
        bookListView.setAdapter(shelfAdapter);
        signImage.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addFeedImage.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        finishedButton.setOnClickListener(this);
        sortListImage.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        // Resets to a fresh root copy each time the view is created, so a recreated view starts at
        // the root.
        currentGroup = rootGroup.cloneSlef();
        backIcon.setOnClickListener(this);
        shareHelper = new ShareHelper(getActivity());
        shareHelper.setTaskType(5);
        popupBgText.setOnClickListener(this);
        leftTopAdImage.setOnClickListener(this);
        // Adds space at the bottom of the list for the tab bar before any data arrives.
        addFooterSpace();
        // The first load waits for the hobby tag sync, successful or not, because loadInitialData
        // runs from the sync's onFinally. When the list is already downloaded, the load starts at
        // once.
        if(!AppPreferences.isHobbyListDownloaded()) {
            int bid = AppPreferences.getHobbyLastSendTagId();
            new BookCategorySyncTask(bid){
                @Override
                protected void onFinally() {
                    super.onFinally();
                    loadInitialData();
                }
            }.execute();
        }else {
            loadInitialData();
        }
        searchImage.setOnClickListener(this);
        readingRecordView.setOnClickListener(this);
        searchImage.setColorFilter(Color.WHITE);
        // Marks the view as built; onDestroyView sets it back to false.
        viewReady=true;
        if(mGlobalView!=null) {
            // A touch listener that returns false leaves every touch to the normal dispatch.
            mGlobalView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
        sortNameText.setOnClickListener(this);
        // Registered here and removed in onDestroyView, so tab changes reach only a fragment that
        // still has its view.
        MainActivity.addTabChangeListener(this);
        StatUploader.addToDB(buildStatRecord(ActionType.view,null, PageName.page_self.name()).addPageHistoryMap(getIntentParams()));
        // Applies the current skin colors to the bars without redrawing the adapter.
        refreshBookList();
    }

    /**
     * Sets the width to MATCH_PARENT and the height to the given pixels, creating layout params
     * when the view has none yet.
     */
    private void setViewHeight(View view,int height){
        ViewGroup.LayoutParams layoutParams=view.getLayoutParams();
        if(layoutParams==null){
            layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
        }else{
            layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height=height;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * The background color goes to the select-all bar; the foreground color goes to every label
     * and icon tint in both the normal and the edit top bars.
     */
    private void setTabColors(int backgroundColor,int foreColor){
        selectAllLayout.setBackgroundColor(backgroundColor);
        sortNameText.setTextColor(foreColor);
        selectAllText.setTextColor(foreColor);
        topTitle.setTextColor(foreColor);
        finishedButton.setTextColor(foreColor);
        sortFlagImage.setColorFilter(foreColor);
        backIcon.setColorFilter(foreColor);
        sortListImage.setColorFilter(foreColor);
        searchImage.setColorFilter(foreColor);
        recordImage.setColorFilter(foreColor);
        signImage.setColorFilter(foreColor);
    }

    /**
     * Same as refreshSkin(false): recolors the bars only.
     */
    private void refreshBookList(){
        refreshSkin(false);
    }

    /**
     * Imports built-in books into the given group behind a progress dialog. If the task reports
     * false, the task's group is deleted without its books. In every case the current group is
     * reloaded afterwards.
     */
    private void importBuiltInBook(final int gid){
        new InitBuiltInBookTask(getActivity(),gid){

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("(1)正在处理内置书籍...");
            }

            @Override
            protected void onSuccess(Boolean aBoolean) throws Exception {
                super.onSuccess(aBoolean);
                if(!aBoolean){
                    List<Integer> groupIds=new ArrayList<Integer>();
                    groupIds.add(getGroupId());
                    deleteItems(groupIds,null,false);
                }
            }
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                reloadGroup(currentGroup);
            }
        }.execute();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (bannerHandler != null) {
                // Stops the pending banner switch so BannerSwitchHandler does not act after the
                // view is gone.
                bannerHandler.removeMessages(msgBannerSwitch);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // viewReady false and a null adapter tell later callbacks that the view no longer exists.
        viewReady=false;
        if(shelfAdapter!=null){
            shelfAdapter.destroy();
            shelfAdapter=null;
        }
        if(groupAdapter!=null){
            groupAdapter.destory();
        }
        shareHelper.release2();
        // Clears the static update map shared by all instances; badges come back only after a
        // later online fetch.
        bookUpdateMap.clear();
        MainActivity.removeTabChangeListener(this);
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        if(msg.what==msgRefreshSort) {
            // Drops queued copies of this code so repeated requests collapse into one.
            removeMessage(msg.what);
            // While a group load runs, the request is posted again every 2 s until loadingGroup
            // clears; only then is the shelf location event sent.
            if(loadingGroup) {
                sendEmptyMessageDelayed(msgRefreshSort, 2000L);
                return;
            }else{
                sendBookShelfLocationEvent();
            }
        }else if(msg.what==msgRefreshBook) {
            try{
                // Plays the sign icon's frame animation once, then after 1 s replaces it with the
                // static icon. If the background is not an AnimationDrawable, the cast throws and
                // the catch absorbs it.
                final AnimationDrawable shelfAd=(AnimationDrawable) signImage.getBackground();
                shelfAd.setOneShot(true);
                shelfAd.start();
                signImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        signImage.setBackground(null);
                        signImage.setImageResource(R.drawable.f_bs_normal);
                    }
                },1000);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // Re-runs the tab-selected checks for whichever tab is now current; handleTabSelected
            // acts only on tab 0.
            if(getActivity() instanceof MainActivity){
                MainActivity activity=(MainActivity) getActivity();
                if(activity!=null){
                    handleTabSelected(activity.getCurrentTab());
                }
            }
        }
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        if (event == null) return;
        // What code 0 carries no action.
        if(event.getWhat()==0){
            return;
        }
        // A skin change recolors the bars and redraws every row on the UI thread.
        if(event.getWhat()== SettingService.EVENT_WHAT_SKIN_CHANGED){
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    refreshSkin(true);
                }
            });

        }else if(event.getWhat()==SettingService.EVENT_WHAT_RELOAD_GROUP){
            // A reload asked for during a group load, which may have read the books before the
            // change, waits through the 2 s msgRefreshSort retry.
            if(loadingGroup) {
                sendEmptyMessageDelayed(msgRefreshSort, 2000L);
                return;
            }
            reloadGroup(currentGroup);
        }else if(event.getWhat()==SettingService.EVENT_WHAT_READ_RECORD_CHANGED){
            // Reading records changed: they are reloaded, and the current book list is then sorted
            // again.
            loadReadRecord2();
        }else if(event.getWhat()==SettingService.EVENT_WHAT_RELOAD_BOOK_COVER_CHANGED){
            try {
                // The book_index extra says which adapter row to refresh. A missing or negative
                // value ends handling, and a value that is not a number throws into the outer
                // catch.
                HashMap<String, String> map = event.getExtra();
                String bookIndex = map.get("book_index");
                if (!StringUtil.isNotEmpty(bookIndex)) return;
                final int index = Integer.parseInt(bookIndex);
                if (index < 0) return;
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        boolean isComputing = false;
                        if (bookListView != null) {
                            // Despite its name, isComputing is true when the list is idle or not
                            // laying out, which is when a single-row change can be posted.
                            isComputing = bookListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE || (!bookListView.isComputingLayout());
                        }
                        // A valid index with the list ready refreshes only that row. Otherwise, or
                        // if the partial refresh throws, the whole group is reloaded.
                        if (shelfAdapter != null && shelfAdapter.getItemCount() > index && isComputing) {
                            try {
                                notifyItemRange(index, 1, "WHAT_RELOAD_BOOK_COVER_CHANGED");
                            } catch (Exception e) {
                                reloadGroup(currentGroup);
                                e.printStackTrace();
                            }
                        } else {
                            reloadGroup(currentGroup);
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(event.getWhat()==SettingService.EVENT_WHAT_WIFI_SERVICE_STATE){
            // The extras carry started and url. Success shows the upload address popup; failure
            // shows a toast and removes the dimmed background.
            HashMap<String,String> map=event.getExtra();
            postRunOnUi(new UITask(getActivity(),map) {
                @Override
                public void run() {
                    try {
                        HashMap<String, String> resultMap = (HashMap<String, String>) getData();
                        String isStarted = resultMap.get("started");
                        if ("true".equalsIgnoreCase(isStarted)) {
                            String ip = resultMap.get("url");
                            showWifiUploadPopup(ip);
                        } else {
                            ToastUtil.show(getContext(), "WIFI服务启动失败");
                            showArrowHint(false);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }else if(event.getWhat()==SettingService.EVENT_WHAT_REFRESH_SHELF){
            // Data equal to true means a full refresh back at the root with progress; any other
            // value reloads the current group silently.
            final String flag=(String) event.getData();
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    refreshShelf("true".equals(flag));
                }
            });
        }else if(event.getWhat()==SettingService.EVENT_WHAT_LAST_BOOK_CHANGED){
            // Reloads the current group without progress to pick up the new last-read book; this
            // is skipped while another group load runs.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    loadGroup(currentGroup, false);
                }
            });
        }else if(event.getWhat()==SettingService.EVENT_WHAT_OPEN_BAG){
            // Opens a bag as a group. A non-null result becomes the current group and is loaded
            // with force, which bypasses the loadingGroup check and also triggers the one-shot
            // built-in book load.
            HashMap<String, String> bagInfo = event.getExtra();
            if (bagInfo == null || bagInfo.size() == 0) return;
            final String bagId = bagInfo.get("bag_id");
            final String bagName = bagInfo.get("bag_name");
            new OpenBagTask(getActivity(), bagId, bagName) {
                @Override
                protected void onSuccess(BookGroup g) throws Exception {
                    super.onSuccess(g);
                    if (g == null) return;
                    ToastUtil.show(getContext(), bagName + "已打开");
                    setCurrentGroup(g);
                    loadGroup(g, true, true);
                }
            }.execute();
        }else if(event.getWhat()==SettingService.EVENT_WHAT_SHELF_IGNORED){
            // intentionally not handled here
        }else if(event.getWhat()==SettingService.EVENT_WHAT_RELEASE_OPEN_ANIM){
            // Releases the open-book animation's resources on the UI thread.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    if(openBookAnimHelper!=null){
                        openBookAnimHelper.release();
                    }
                }
            });
        }else if(event.getWhat()==SettingService.EVENT_WHAT_LOAD_UPDATE_FLAG){
            // Re-checks online update badges, subject to the one-hour throttle per group.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    refreshOnlineUpdateFlags();
                }
            });
        }else if(event.getWhat()==SettingService.EVENT_WHAT_FEED_BACK_SHELF_CHANGE){
            // A feed book went back to the shelf: the feed list is reloaded, then the current
            // books are sorted and rendered again.
            Logger.e("tag_feed","养肥区有书籍放回书架");
            new BookFeedAllListTask(getContext()){

                @Override
                protected void onSuccess(List<BookFeed> bookFeeds) throws Exception {
                    super.onSuccess(bookFeeds);
                    reloadAfterFeed();
                }
            }.execute();
        }
    }

    /**
     * Leaves edit mode first so rows come back unchecked. With isRefresh, backToRoot starts a root
     * load and the following reload is ignored if that load is still running. Without it, the
     * current group reloads quietly. Exceptions are swallowed.
     */
    private void refreshShelf(boolean isRefresh){
        try {
            if (editMode) {
                exitEditMode();
            }
            if (isRefresh) {
                if (currentGroup.getGroupId() != rootGroup.getGroupId()) {
                    backToRoot();
                }
                reloadGroup(rootGroup);
            } else {
                loadGroup(currentGroup, false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moves every checked book into the tapped group. The group id is also written onto the
        // in-memory Book objects. Id -1 is the new-group entry, which asks for a name first.
        if(parent==listView){
            List<String> bookIds=new ArrayList<String>();
            BookGroup group=groupAdapter.getItem(position).getData();
            for(AdapterItem item:shelfAdapter.getItems()){
                if(item.getData() instanceof Book){
                    if(((SelectionState)item.getState()).getChecked()){
                        Book book=(Book) item.getData();
                        book.setGroupId(group.getGroupId());
                        bookIds.add(book.getBookID());
                    }
                }
            }
            if(bookIds.size()==0){
                ToastUtil.show(getActivity(),"请先选择书籍");
                return;
            }
            dismissPopupWindow();
            if(group.getGroupId()==-1){
                showGroupNameDialog((BookGroup) null,bookIds);
            }else{
                moveBooksToGroup(bookIds,group.getGroupId());
            }
        }
    }

    private void openCartoonBook(final Book book){
        // Concatenation turns a null format into the text "null", so this check cannot throw; the
        // comparison ignores case and surrounding spaces.
        final boolean isH5= "h5".equalsIgnoreCase((""+book.getBookFormat()).trim());
        // On Wi-Fi the book opens at once, on mobile data the user confirms first, and with
        // neither detected it opens without asking.
        if(NetworkUtil.isWifi(getActivity())){
            if(isH5) {
                // H5 books record the last-read id; native cartoon books get lastOpenIndex passed
                // to their reader instead.
                setLastBookId(book.getBookID());
                startActivity(CartoonReadingH5Activity.createIntent(getActivity(), book));
            }else{
                startActivity(CartoonReadingActivity.createIntent(getActivity(), book, lastOpenIndex));
            }
            reportCartoonRead();
        }else if(NetworkUtil.isGPRS(getActivity())){
            SupperActivity.showConfirmDialog(getActivity(), "温馨提示",
                    "您当前正在使用数据流量，请确认是否继续阅读？", null, new ConfirmDialog.DialogCallback() {
                        @Override
                        public void onOK(Bundle extra) {
                            if(isH5){
                                setLastBookId(book.getBookID());
                                startActivity(CartoonReadingH5Activity.createIntent(getActivity(),book));
                            }else {
                                startActivity(CartoonReadingActivity.createIntent(getActivity(), book, lastOpenIndex));
                            }
                            reportCartoonRead();
                        }
                        @Override
                        public void onCancel(Bundle extra) {
                        }
                    }, "取消阅读", "继续阅读");
        }else{
            // Without a detected network, only the H5 branch sends the read event.
            if(isH5){
                setLastBookId(book.getBookID());
                startActivity(CartoonReadingH5Activity.createIntent(getActivity(),book));
                reportCartoonRead();
            }else{
                startActivity(CartoonReadingActivity.createIntent(getActivity(), book, lastOpenIndex));
            }
        }
    }

    /**
     * Analytics event marking a cartoon read started from the shelf.
     */
    private void reportCartoonRead(){
        HashMap<String, String> umMap = new HashMap<String, String>();
        umMap.put("Cartoon_Read", "书架");
        DroidUtil.reportEventWithParams(getActivity(), "Cartoon_Read", umMap);
    }

    /**
     * Builds analytics params for a book, or returns null for a null book. Imported books send
     * their title as book_id plus an import marker; others send their id and any promotion label.
     * Entries from getFromMap are copied last, so a key there replaces the same key set earlier.
     */
    public static Map<String,Object> buildBookStatParams(Book book){
        if(book==null){
            return null;
        }
        Map<String,Object> map=book.buildParamsMap();
        String fs=book.getFromSource();
        String fss=null;
        // From-source values 6 and 7 add a type label; any other value adds none.
        if("6".equals(fs)){
            fss="新安装";
        }else if("7".equals(fs)){
            fss="非新安装";
        }
        if(StringUtil.isNotEmpty(fss)){
            map.put("type",fss);
        }
        map.put("add_time",book.getDownloadTime());
        if(book.isImportedBook()){
            map.put("import","1");
            map.put("book_id",book.getBookTitle());
        }else{
            map.put("book_id",book.getBookID());
            String discounts= GetBookShelfBannerTask.getBookPromotionLabel(book.getBookID());
            if(StringUtil.isNotEmpty(discounts)){
                map.put("discounts",discounts);
            }
        }
        try {
            map.put("book_source", book.getFromSource());
            Map<String, ?> stats = book.getFromMap();
            if (stats != null) {
                Set<String> keys = stats.keySet();
                for (String k : keys) {
                    map.put(k, stats.get(k));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return map;
    }

    private void openBook(final Book book,final View clickView) {
        // A null book, or one without an id, is ignored.
        if (book == null || StringUtil.isEmpty(book.getBookID())) {
            return;
        }
        String fromSource=book.getFromSource();
        // The first read of a book with from-source 7 and no read record sends a one-off event
        // carrying its title and built text.
        if(StringUtil.isNotEmpty(fromSource)&&"7".equals(fromSource.trim())&&ReadRecordAllListLoadTask.getReadRecord(book.getBookID())==null){
            String ss=""+book.getBookTitle()+"_"+ book.getBuiltText();
            DroidUtil.reportEventWithKeyValue("Shelf_Inside_Book_Read", ss);
        }
        StatUploader.addToDB(buildStatRecord(ActionType.click,buildBookStatParams(book),"书籍_item"));
        // Checks run in this order: H5 format, cartoon, audio, non-PDF types, then the two PDF
        // types. Each earlier match returns.
        if("H5".equalsIgnoreCase(book.getBookFormat())){
            openCartoonBook(book);
            return;
        }
        if(book.isCartoonBook()) {
            setLastBookId(book.getBookID());
            BookDetailsActivity.openBook(book, getActivity(), null);
            return;
        }else if(book.isMp3Book()){
            startReader(book, (MainActivity) getActivity(), -1, PageName.shu_jia.name(), toUrlParamsJson());
            return;
        }
        final String bookId=book.getBookID();
        // For non-PDF types the animated open is used when popupParent exists. The reading
        // background loads first, and the animation starts in onFinally, so it runs even if that
        // load failed.
        if(book.getBookType() != Book.BookType.PDF&&book.getBookType() != Book.BookType.PDFV2){
            if(popupParent==null){
                BookDetailsActivity.openBook(book, getActivity(), book.getBookSF());
                setLastBookId(bookId);
                return;
            }
            new LoadOpenBookBgTask(getActivity()){
                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    openBookWithAnimation(clickView,bookId, getBackgroundRes(),book);
                }
            }.execute();
            return;
        }
        // With sort order 4, lastOpenIndex becomes the folder count, which is the first book row
        // at the root.
        if(AppPreferences.getLastSortTypeByUser()==4){
            lastOpenIndex=groupList!=null?groupList.size():-1;
        }
        // A downloaded PDF whose file is missing goes to the details screen, tagged with suffix
        // _a, instead of opening.
        if (book.isDownloadBook()&&!FileUtil2.fileExist(PathUtil.getBookFilePath(book))){
            startActivity(BookDetailsActivity.createIntent(SupperApplication.getInstance(), book
                    .getBookID(), book.getBookTitle(),BookShelfFragment.class.getSimpleName()+"_a"));
            return;
        }
        BookDetailsActivity.openBook(book, getActivity(), book.getBookSF());
        setLastBookId(bookId);
    }

    private void openBookWithAnimation(View clickView, final String bookId,int bgResId,final Book book){
        // Page name and params are fixed before opening, so the reader receives the values from
        // tap time.
        final String pageName = PageName.shu_jia.name(), tabNameT = toUrlParamsJson();
        int count=-1;
        try {
            opening=true;
            // opening blocks further taps until onOpened or a failure clears it. open returns a
            // count, and a negative count means the animation did not start.
            count=openBookAnimHelper.open(getActivity(), popupParent, clickView,bookId, bgResId, new BookOpenAnimator.OpenCallback() {
                @Override
                public void onOpened() {
                    startReader(book, (MainActivity) getActivity(),
                            -1, pageName,
                            tabNameT);
                    setLastBookId(bookId);
                    // With sort order 4 the list scrolls to the last folder row, counting header
                    // views, and lastOpenIndex becomes the folder count. Example: 3 folders and 2
                    // headers scroll to position 3 - 1 + 2 = 4.
                    if(AppPreferences.getLastSortTypeByUser()==4){
                        int index=groupList!=null?groupList.size():-1;
                        if(index>=0){
                            if(groupList!=null&&groupList.size()>0){
                                bookListView.smoothScrollToPosition(groupList.size()-1+bookListView.getHeaderViewCount());
                            }
                        }
                        lastOpenIndex=index;
                    }
                    opening=false;
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            ArrayList<String> historys = SupperActivity.buildPageHistory(getActivity().getIntent(),PageName.shu_jia.name());
            BookDetailsActivity.openBook(book, getActivity(), book.getBookSF(),
                    pageName, getExtraParams(), historys);
            setLastBookId(bookId);
            opening=false;
            count=-1;
        }
        // Any negative count ends the opening state; -2 means the reader is started directly,
        // without the animation.
        if(count<0){
            opening=false;
            if(count==-2){
                startReader(book, (MainActivity) getActivity(),
                        -1, pageName,
                        tabNameT);
                setLastBookId(bookId);
            }
        }
    }

    /**
     * Stores the id as last read and, when it differs from the previous id, asks the shelf to
     * reload.
     */
    public static void setLastBookId(String bookId){
        updateLastBookId(bookId,true);
    }

    /**
     * Posts a read-record change to this fragment. The handler reloads records and re-sorts, and
     * does not read the index or id extras.
     */
    public static void sendOpenBookEvent(String bookId,int index,MessageSender sender){
        AppEvent appEvent=new AppEvent(findLocation(BookShelfFragment.class),SettingService.EVENT_WHAT_READ_RECORD_CHANGED);
        HashMap<String,String> data=new HashMap<String,String>();
        data.put("book_index",""+index);
        data.put("book_id",bookId);
        appEvent.setExtra(data);
        sender.sendEvent(appEvent);
    }

    /**
     * Posts a cover change for one row; the receiver refreshes that adapter index, or reloads the
     * group when it cannot.
     */
    public static void sendBookReloadEvent(String bookId,MessageSender sender,int index){
        AppEvent appEvent=new AppEvent(findLocation(BookShelfFragment.class),SettingService.EVENT_WHAT_RELOAD_BOOK_COVER_CHANGED);
        HashMap<String,String> data=new HashMap<String,String>();
        data.put("book_index",""+index);
        data.put("book_id",bookId);
        appEvent.setExtra(data);
        sender.sendEvent(appEvent);
    }

    /**
     * The comparison ignores case, so ids that differ only in case cause no reload.
     */
    private static void updateLastBookId(String bookId,boolean needRefresh){
        String oldBookId=AppPreferences.getLastReadBookId();
        AppPreferences.setLastReadBookId(bookId);
        if(needRefresh&&(!oldBookId.equalsIgnoreCase(bookId))) {
            refreshAfterChange();
        }
    }

    /**
     * sendReloadEvent and sendRefreshEvent post the same reload-group event.
     */
    public static void sendReloadEvent(){
        AppEvent appEvent=new AppEvent(findLocation(BookShelfFragment.class),SettingService.EVENT_WHAT_RELOAD_GROUP);
        SupperApplication.getDefaultMessageSender().sendEvent(appEvent);
    }

    public static void sendRefreshEvent(){
        AppEvent appEvent=new AppEvent(findLocation(BookShelfFragment.class),SettingService.EVENT_WHAT_RELOAD_GROUP);
        SupperApplication.getDefaultMessageSender().sendEvent(appEvent);
    }

    /**
     * Posts the event that re-runs refreshOnlineUpdateFlags, not a re-sort.
     */
    public static void sendSortEvent(){
        AppEvent appEvent=new AppEvent(findLocation(BookShelfFragment.class),SettingService.EVENT_WHAT_LOAD_UPDATE_FLAG);
        SupperApplication.getDefaultMessageSender().sendEvent(appEvent);
    }

    /**
     * true returns the shelf to the root and reloads it; false reloads the current group without
     * progress.
     */
    public static void sendWifiFlagEvent(boolean flag){
        AppEvent appEvent=new AppEvent(SupperActivity.findLocation(BookShelfFragment.class), SettingService.EVENT_WHAT_REFRESH_SHELF);
        appEvent.setData(flag?"true":"false");
        BaseApplication.getDefaultMessageSender().sendEvent(appEvent);
    }

    /**
     * Posts the last-book event, which reloads the current group quietly.
     */
    private static void refreshAfterChange(){
        AppEvent appEvent=new AppEvent(SupperActivity.findLocation(BookShelfFragment.class),SettingService.EVENT_WHAT_LAST_BOOK_CHANGED);
        BaseApplication.getDefaultMessageSender().sendEvent(appEvent);
    }

    /**
     * Runs refreshAfterChange on the background task handler after the given delay in
     * milliseconds; posting the event is all it does there.
     */
    public static void postRefreshDelayed(long delayed){
        BackgroundTask.getTaskHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
              refreshAfterChange();
            }
        }, delayed);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.popup_book_sort_tv_sort_import_book){
            showAddMenu();
        }else if(v==sortNameText){
            // Tapping the sort name cycles the order 4, 1, 3, 4 and saves it. Any other stored
            // value, such as 2, maps to 4 through the default. Example: stored 1 gives 3, which
            // updateSortTitle names the recent-download order.
            int method= AppPreferences.getLastSortTypeByUser();
            SparseIntArray array=new SparseIntArray(3);
            array.put(4,1);
            array.put(1,3);
            array.put(3,4);
            renderBooksSorted(array.get(method,4),true, false,"顶部");
        }else if(v==searchImage){
            startActivity(BookSearchActivity.createBookShelfIntent(getActivity(),true,"书架"));
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Search_PV", "Shelf");
            DroidUtil.reportEventWithParams(getActivity(), "Search_PV", map);
        }else if(v==readingRecordView){
            startActivity(MyReadingRecordActivity.createIntent(getActivity(), BookShelfFragment.class.getSimpleName()));
            StatUploader.addToDB(buildStatRecord(ActionType.click,null,"阅读记录_button"));
        }else if(v==popupBgText){
            // The dimmed background closes itself only when no popup is showing; while one is
            // open, that popup's dismiss listener does this.
            if (popupWindow == null || (!popupWindow.isShowing())) {
                showArrowHint(false);
            }
        }else if(v.getId()==R.id.popup_book_sort_tv_sort_edit_book_shelf){
            dismissPopupWindow();
            enterEditMode();
            DroidUtil.reportEvent(getActivity(), "Shelf_Menu_Edit");
        }else if(v==selectAllText){
            boolean select=false;
            // The button label doubles as its state: the select-all text means the tap selects
            // everything, and the label switches to cancel.
            if("全选".equals(selectAllText.getText().toString())) {
                selectAllText.setText("取消");
                select=true;
            }else{
                selectAllText.setText("全选");
                select=false;
            }
            int count=0;
            for(AdapterItem item:shelfAdapter.getItems()){
                SelectionState state=(SelectionState) item.getState();
                if(item.getData() instanceof Book){
                    // The add-book placeholder is never checked. Books take the new state, while
                    // folders keep theirs and are counted only if already checked. Example: 3
                    // books, the placeholder and one checked folder count 4 after select all.
                    if("DEFAULT".equals(((Book) item.getData()).getBookID())){
                        state.setChecked(false);
                        continue;
                    }
                    state.setChecked(select);
                    if(select){
                        count++;
                    }
                    continue;
                }
                if(item.getData() instanceof BookGroup){
                    if(item.getState()!=null){
                        if(state.getChecked()){
                            count++;
                        }
                    }
                    continue;
                }
            }
            if(count > 0) {
                String delText = String.format(Locale.getDefault(), "删除 (%d)", count);
                deleteButton.setText(delText);
            }else{
                deleteButton.setText("删除");
            }
            notifyChanged("tvSelectAll");
        }else if(v==finishedButton){
            exitEditMode();
        }else if(v==deleteButton){
            confirmDelete();
        }else if(v==addFeedImage){
            addToFeedPool();
        }else if(v==moveButton){
            // Only checked books are moved; checked folders are left out here.
            List<String> bookIds=new ArrayList<String>();
            for(AdapterItem item:shelfAdapter.getItems()){
                if(item.getData() instanceof Book){
                    if(((SelectionState)item.getState()).getChecked()){
                        bookIds.add(((Book) item.getData()).getBookID());
                    }
                }
            }
            if(bookIds.size()==0){
                ToastUtil.show(getActivity(),"请先选择书籍");
                return;
            }
            showGroupMoveDialog(bookIds);
        }else if(v==sortListImage){
            // The list icon goes straight into edit mode.
            enterEditMode();
            DroidUtil.reportEvent(getActivity(), "Shelf_Menu_Edit");
        }else if(v.getId()==R.id.popup_book_shelf_add_import_local){
            dismissPopupWindow();
            startActivity(FileBrowserActivity.createIntent(getActivity(),currentGroup.getGroupId()));
        }else if(v.getId()==R.id.popup_book_shelf_add_import_from_yun){
            startActivity(UserCloudBookShelfCategoryActivity.newIntent(getActivity()));
        }else if(v.getId()==R.id.popup_book_shelf_add_download_more){
            dismissPopupWindow();
            ((MainActivity)getActivity()).selectTab(1);
        }else if(v.getId()==R.id.popup_book_shelf_add_wifi_upload_2){
            // On Wi-Fi the dismiss listener is removed before dismissing, so the dimmed background
            // stays until the service reports its state. Without Wi-Fi, the cable-upload option is
            // offered instead.
            if(NetworkUtil.isWifi(getActivity())){
                if(popupWindow!=null){
                    popupWindow.setOnDismissListener(null);
                }
                WifiUploadService.start(this,getActivity());
                dismissPopupWindow();
            }else{
                showDataLinePopup();
            }
            DroidUtil.reportEvent(getActivity(),"Shelf_Menu_Wifi");
        }else if(v.getId()==R.id.popup_upload_wifi_btn_cancel){
            dismissPopupWindow();
            // Cancelling the upload popup also stops the upload service.
            if(getActivity()!=null) {
                WifiUploadService.stop(getActivity());
            }
        }else if(v==backIcon){
            backToRoot();
        }else if(v.getId()==R.id.popup_upload_data_line_btn_cancel){
            dismissPopupWindow();
        }else if(v.getId()==R.id.popup_upload_data_line){
            dismissPopupWindow();
            startActivity(DataLineUploadActivity.createBookImportIntent(getActivity()));
        }else if(v.getId()==R.id.layout_shelf_ad_banner_content_banner_layout){
            // Tapping the banner opens its landing target with a source tag and page params
            // attached; without a banner or a target, nothing happens.
            if(bannerConfig==null){
                return;
            }
            JumpTarget jumpTarget=bannerConfig.getLand();
            if(jumpTarget==null){
                return;
            }
            jumpTarget.setSf(TimedCode.createTitleMap("004",bannerConfig.getTitle()));
            jumpTarget.setTempIntentData(buildBannerParams());
            LandRouter.dispatchLand(getActivity(), jumpTarget);
            StatUploader.addToDB(buildStatRecord(ActionType.click,bannerConfig,"banner_button"));
            HashMap<String,String> map=new HashMap<String,String>(2);
            map.put("config",JsonUtil.getGson().toJson(bannerConfig));
            map.put("source","运营配置");
            DroidUtil.reportEventWithParams(getActivity(),"Shelf_Banner_Click",map);
        }else if(v.getId()==R.id.layout_shelf_ad_banner_content_coupon_layout){
            startActivity(FreeLimitActivity.createIntent(getActivity()));
            StatUploader.addToDB(buildStatRecord(ActionType.click,null,"banner_button").addParamForAction("title","优惠"));
            HashMap<String,String> map=new HashMap<String,String>(2);
            map.put("config","优惠");
            map.put("source","运营配置");
            DroidUtil.reportEventWithParams(getActivity(),"Shelf_Banner_Click",map);
        }else if(v==signImage){
            DroidUtil.reportEventByName("Shelf_Sign_Click");
            startActivity(SignDetailActivity.createIntent(getActivity()));
        }else if(v.getId()==R.id.popup_book_sort_tv_feed_pool){
            dismissPopupWindow();
            StatUploader.addToDB(buildStatRecord(ActionType.click,null,"养肥区_item"));
            startActivity(BookFeedListActivity.createIntent(getActivity()));
        }else if(v==leftTopAdImage){
            // The top-left ad keeps its PromoItem as the view tag, set when the ad loaded; until
            // then a tap does nothing.
            if(v.getTag() instanceof PromoItem){
                PromoItem promoItem=(PromoItem) v.getTag();
                LandRouter.dispatchLand(getActivity(),promoItem.getLand());
                HashMap<String,Object> map=new HashMap<String,Object>();
                map.put("config",promoItem);
                StatUploader.addToDB(buildStatRecord(ActionType.click,map,"导航栏左侧gif_button"));
            }
        }
    }

    /**
     * Switches title and icons to the root and reloads it with progress.
     */
    private void backToRoot(){
        setCurrentGroup(rootGroup);
        reloadRootGroup();
    }

    /**
     * Shows progress, reloads the read records, then re-sorts. If the sort declines to run, the
     * dialog is closed here; otherwise the sort task closes it.
     */
    private void loadReadRecord2(){
        new ReadRecordAllListLoadTask(getActivity()){
            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("");
            }
            @Override
            protected void onFinally() throws RuntimeException {
                int sortMethod=AppPreferences.getLastSortTypeByUser();
                boolean sortResult=renderBooksSorted(sortMethod,false,false,"loadReadRecord()");
                if(!sortResult)
                {
                    closeProgressDialog();
                }
            }
        }.execute();
    }

    /**
     * Stores a clone and sets the title: the app name at the root, the group name elsewhere.
     * Inside a group the back icon shows and the left ad hides; at the root the ad shows only once
     * it has loaded.
     */
    private void setCurrentGroup(BookGroup currentGroup) {
        this.currentGroup = currentGroup.cloneSlef();
        topTitle.setText(currentGroup.getGroupId()==0?getResources().getString(R.string.app_name):currentGroup.getGroupName());
        if(currentGroup.getGroupId()==createRootGroup().getGroupId()){
            backIcon.setVisibility(View.GONE);
            if(leftAdLoaded) {
                leftTopAdImage.setVisibility(View.VISIBLE);
            }
        }else{
            backIcon.setVisibility(View.VISIBLE);
            leftTopAdImage.setVisibility(View.GONE);
        }
    }

    private void toggleEditMode(){
        selectAllText.setText("全选");
        // editMode flips before the flip animation, so the callbacks and setHeaderVisible read the
        // new value.
        if(!editMode){
            editMode = true;
            FlipAnimator.flipForward(normalTopLayout, editTopLayout, new FlipCallback() {
                @Override
                public void onFinished() {
                    normalTopLayout.setVisibility(View.GONE);
                    normalTopLayout.clearAnimation();
                    editTopLayout.setVisibility(View.VISIBLE);
                    editBottomLayout.setVisibility(View.VISIBLE);
                    editTopLayout.clearAnimation();
                    topM2Layout.setVisibility(View.GONE);
                    topM1Layout.setVisibility(View.GONE);
                    // Entering edit mode removes the banner header and the add-book placeholder
                    // before redrawing.
                    setHeaderVisible(editMode);
                    editBottomLayout.setVisibility(View.VISIBLE);
                    updateDefaultItem();
                    notifyChanged("procressEdit");
                }
            });
        }else{
            editMode=false;
            FlipAnimator.flipBackward(editTopLayout, normalTopLayout, new FlipCallback() {
                @Override
                public void onFinished() {
                    selectAllText.setText("全选");
                    finishedButton.setText("完成");
                    normalTopLayout.setVisibility(View.VISIBLE);
                    normalTopLayout.clearAnimation();
                    editTopLayout.setVisibility(View.GONE);
                    editBottomLayout.setVisibility(View.GONE);
                    editTopLayout.clearAnimation();
                    topM2Layout.setVisibility(View.GONE);
                    topM1Layout.setVisibility(View.GONE);
                    // Leaving edit mode scrolls to the top, restores the banner header and appends
                    // the placeholder again.
                    bookListView.smoothScrollToPosition(0);
                    setHeaderVisible(editMode);
                    editBottomLayout.setVisibility(View.GONE);
                    updateDefaultItem();
                    notifyChanged("procressFinished");
                }
            });
        }
        // These run at once, before the animation ends: the bottom tab bar hides while editing and
        // the sort label is filled in.
        deleteButton.setText("删除");
        updateTabBar(editMode);
        if(editMode){
            int method= AppPreferences.getLastSortTypeByUser();
            updateSortTitle(method);
        }
    }

    // hides the banner header while editing, restores it afterwards
    void setHeaderVisible(boolean visible){
        View header=bannerHeaderView;
        if(header!=null){
            if(visible) {
                bookListView.removeHeaderView(header);
            }else{
                bookListView.addHeaderView(1,header);
            }
        }
    }

    /**
     * Keeps the add-book placeholder in step with edit mode. While editing, the placeholder is
     * removed from the last row. Outside edit mode it is appended unless the last row already
     * holds it. An empty adapter gets one only outside edit mode.
     */
    private void updateDefaultItem(){
        int n=shelfAdapter.getItemCount()-1;
        boolean addDefault=true;
        if(n>=0&&shelfAdapter.getItemCount()>n) {
            AdapterItem adapterItem = shelfAdapter.getItem(n);
            Object data = adapterItem.getData();
            if (data instanceof Book) {
                String flag = ((Book) data).getBookID();
                if(editMode){
                    if("DEFAULT".equals(flag)){
                        shelfAdapter.removeItem(n);
                    }
                    addDefault=false;
                }else if("DEFAULT".equals(flag)){
                    addDefault=false;
                }
            }
        }
        if(!editMode&&addDefault){
            shelfAdapter.addItem(createDefaultBook(), new SelectionState(editMode,false));
        }
    }

    /**
     * Marks every row selectable; confirmDelete deletes only rows that are both selected and
     * checked.
     */
    private void enterEditMode(){
        toggleEditMode();
        for(AdapterItem item:shelfAdapter.getItems()){
            SelectionState selectionState=(SelectionState) item.getState();
            selectionState.setSelected(true);
        }
    }

    /**
     * Clears selection and check marks so nothing stays checked into the next edit session.
     */
    private void exitEditMode(){
        toggleEditMode();
        for(AdapterItem item:shelfAdapter.getItems()){
            SelectionState state=(SelectionState) item.getState();
            state.setSelected(false);
            state.setChecked(false);
        }
    }

    /**
     * Redraws all rows and then recounts the delete label; the time is only logged.
     */
    private void notifyChanged(String from){
        if(shelfAdapter==null){
            return;
        }
        String time=DateUtil2.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss");
        Logger.i(tag,"notifyItemChanged(1),from="+from+",time="+time);
        shelfAdapter.notifyDataSetChanged();
        updateDeleteButton();
    }

    /**
     * Redraws only the given rows and leaves the delete label as it is.
     */
    private void notifyItemRange(int start,int count,String from){
        if(shelfAdapter==null){
            return;
        }
        String time=DateUtil2.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss");
        Logger.i(tag,"notifyItemChanged(2),from="+from+",time="+time);
        shelfAdapter.notifyItemRangeChanged(start, count);
    }

    /**
     * Confirmation that deletes the given folders and books with deleteBooks true, so books inside
     * deleted folders go too.
     */
    private void showConfirmDialog(Activity activity,String title,String content,
                                   final List<Integer> groupIds,final List<String> bookIds){
        SupperActivity.showConfirmDialog(activity, title, content, null, new ConfirmDialog.DialogCallback() {
            @Override
            public void onOK(Bundle extra) {
                deleteItems(groupIds, bookIds, true);
            }

            @Override
            public void onCancel(Bundle extra) {

            }
        });
    }

    /**
     * Hides the bottom tab bar while editing and shows it again afterwards.
     */
    private void updateTabBar(boolean b){
        if(getActivity() instanceof MainActivity){
            MainActivity activity=(MainActivity) getActivity();
            activity.setBottomBarHidden(b);
        }
    }


    private void confirmDelete(){
        ArrayList<AdapterItem> items=shelfAdapter.getItems();
        List<Integer> groupIds=new ArrayList<Integer>();
        List<String> bookIds=new ArrayList<String>();
        StringBuilder names=new StringBuilder();
        for(AdapterItem item:items){
            SelectionState state=(SelectionState) item.getState();
            // Only rows both selected and checked count; each folder name is appended after its
            // own separator.
            if(state.getSelected()&&state.getChecked()){
                if(item.getData() instanceof BookGroup){
                    BookGroup g=(BookGroup) item.getData();
                    names.append("、");
                    names.append(g.getGroupName());
                    groupIds.add(g.getGroupId());
                }else if(item.getData() instanceof Book){
                    bookIds.add(((Book) item.getData()).getBookID());
                }
            }
        }
        // Drops the leading separator. Example: folders A and B first give separator, A,
        // separator, B, and then A, separator, B.
        if(names.length()>0){
            names.deleteCharAt(0);
        }
        if(groupIds.size()==0&&bookIds.size()==0){
            ToastUtil.show(getActivity(),"请选择你要删除的项");
            return;
        }
        String title="提示";
        // The count in the message covers folders and books together. When folders are included,
        // the message also names them and warns that their contents go too.
        String content="你确定要删除所选的"+(groupIds.size()+bookIds.size())+"个项目吗?";
        if(groupIds.size()>0){
            content+="包括目录("+names.toString()+")"+"中的子项也会被删除。";
        }
        showConfirmDialog(getActivity(), title, content, groupIds, bookIds);
    }

    /**
     * Type 1 creates a group; a positive id switches to type 2, which updates that group and keeps
     * its bag id. Example: the new-group dialog passes -1, so a group is created holding the given
     * books, while a rename passes the real id. The current group reloads on success.
     */
    private void saveGroup(final int groupId, String groupName, String bagId, final List<String> bookIds){
        BookGroup group=new BookGroup(groupName.trim());
        int type=1;
        if (groupId > 0) {
            group.setGroupId(groupId);
            group.setTagId(bagId);
            type = 2;
        }
        new CreateBookGroupTask(getActivity(),group,type,bookIds){
            @Override
            protected void onSuccess(BookGroup bookGroup) throws Exception {
                reloadGroup(currentGroup);
            }
        }.execute();
    }


    /**
     * Deletes behind a progress dialog; deleteBooks decides whether books inside deleted folders
     * are removed. If the first deleted book is the current one, currentBook is cleared. The
     * current group reloads on success, and the dialog closes in every case.
     */
    private void deleteItems(final List<Integer> groupIds,final List<String> bookIds,boolean deleteBooks){
        new DeleteBooksTask(getActivity(),groupIds, bookIds,deleteBooks){

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("正在删除...");
            }

            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                if(currentBook!=null&&bookIds!=null&&bookIds.size()>0){
                    if(bookIds.get(0).equalsIgnoreCase(currentBook.getBookID())){
                        currentBook=null;
                    }
                }
                reloadGroup(currentGroup);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Moves books behind a progress dialog. A positive changed count reloads the group; zero or
     * null shows a failure toast.
     */
    private void moveBooksToGroup(final List<String> bookIds,final int groupId){
        new BookGroupUpdateTask(getActivity(),bookIds, groupId){

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("正在移动...");
            }

            @Override
            protected void onSuccess(Integer integer) throws Exception {
                if(integer!=null&&integer>0){
                    reloadGroup(currentGroup);
                }else{
                    ToastUtil.show(getActivity(),"移动失败！");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * A root entry with id 0, used by the move dialog and for root comparisons.
     */
    private BookGroup createRootGroup(){
        BookGroup group=new BookGroup("根目录");
        group.setGroupId(0);
        return group;
    }

    /**
     * Id -1 marks the move-to-new-group entry; GroupChoiceListener and onItemClick answer it by
     * asking for a name.
     */
    private BookGroup createNewGroup(){
        BookGroup group=new BookGroup();
        group.setGroupId(-1);
        group.setGroupName("移到新目录");
        return group;
    }

    private void showSortPopup() {
        ensureLayoutInflater();
        View popupView = layoutInflater.inflate(
                R.layout.popup_book_sort, getPopupParent());
        int padding=DensityUtil.dip2px(getActivity(),15f);
        // Top padding puts the menu below the 48 dp bar and the status bar. Example at density 3
        // with a 72 px status bar: 144 + 72 = 216 px.
        popupView.setPadding(0,DensityUtil.dip2px(getActivity(),48f)+getStatusBarOffset(),padding,0);
        int screenHeight = SupperApplication.getScreenHeight();
        popupView.findViewById(R.id.popup_book_sort_tv_sort_edit_book_shelf).setOnClickListener(this);
        popupView.findViewById(R.id.popup_book_sort_tv_sort_import_book).setOnClickListener(this);
        popupView.findViewById(R.id.popup_book_sort_tv_feed_pool).setOnClickListener(this);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // The window spans the full screen height, so a tap outside the menu lands on the popup
        // view and dismisses it.
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                screenHeight, true);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
                (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation_alpha);
        // Every dismiss plays the sort icon's rotation back from 90 to 0 degrees.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rotateSortIcon();
            }
        });
        // Clipping is off so the full-height window may extend over the status bar area.
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(mGlobalView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Names the sort order only while editing, where the label is shown: 4 recent reading, 1 by
     * title, 3 recent download, 2 by author. Any other value clears the label.
     */
    private void updateSortTitle(int sort){
        if(editMode) {
            String sortName="";
            if(sort==4){
                sortName="最近阅读";
            }else if(sort==1){
                sortName="书名排序";
            }else if(sort==3){
                sortName="最近下载";
            }else if(sort==2){
                sortName="作者排序";
            }
            sortNameText.setText(sortName);
        }
    }

    private List<Book> getBookList(){
        return bookList;
    }

    /**
     * Sorts bookList in a task and renders the result. It returns false and does nothing when the
     * view is destroyed or no books have loaded yet; callers then clear loadingGroup and the
     * progress dialog themselves.
     */
    private boolean renderBooksSorted(final int sortMethod, boolean savePrefs, final boolean rb, final String postion) {
        Logger.i(tag, "sortBookList(),sortMethod=" + sortMethod + ",callFrom=" + postion);
        if(viewDestroyed) return false;
        // savePrefs stores the order as the user's choice before sorting; only the sort-name tap
        // passes true.
        if(savePrefs) {
            AppPreferences.setLastSortTypeByUser(sortMethod);
        }
        List<Book> books=getBookList();
        if(books==null){
            return false;
        }
        updateSortTitle(sortMethod);
        new BookSortTask(getActivity(),books,sortMethod){
            @Override
            protected void onSuccess(Object result) throws Exception {
                List<Book> sortedBooks = (List<Book>) result;
                super.onSuccess(sortedBooks);
                // The sort task supplies the current book and the unread books that renderBooks
                // places near the top.
                currentBook=getCurrentBook();
                renderBooks(sortedBooks,getUnreadBooks());
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // A progress dialog appears only for more than 200 books.
                if(getBooks()!=null&&getBooks().size()>200){
                    showProgressDialog("");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadingGroup=false;
                closeProgressDialog();
                try {
                    // rb true, as passed by a forced load, adds built-in books next, which sorts
                    // again with rb false. Otherwise the online badges are checked.
                    if(rb) {
                        loadBuiltInBooks();
                    }else{
                        refreshOnlineUpdateFlags();
                    }
                    shelfAdapter.reportVisibleBooks(bookListView);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.execute();
        return true;
    }

    /**
     * Placeholder with id DEFAULT. Tapping it switches to tab 1, and it is excluded from checking
     * and deleting.
     */
    private Book createDefaultBook(){
        Book book=new Book();
        book.setBookID("DEFAULT");
        return book;
    }

    private void renderBooks(List<Book> books,List<Book> unreads){
        if(books==null){
            books=new ArrayList<Book>();
        }
        // Rebuilds the adapter from scratch: folders first, at the root only, then the sorted
        // books.
        shelfAdapter.clear();
        int startIndex=0;
        if(currentGroup.getGroupId()==rootGroup.getGroupId()){
            if(groupList!=null&&groupList.size()>0){
                startIndex=groupList.size();
                for(BookGroup item:groupList){
                    shelfAdapter.addItem(item, new SelectionState(editMode, false));
                }
            }
        }
        int bookSize=books.size();
        for(Book item:books){
            shelfAdapter.addItem(item, new SelectionState(editMode, false));
        }
        if(unreads!=null&&unreads.size()>0){
            // Unread books are inserted from position min(items so far, 2). Example: 3 folders and
            // 5 books give min(8, 2) = 2, so unread books follow the first two folders. With no
            // folders and one book they start at 1.
            int index=Math.min((bookSize+startIndex),2);
            for(Book item:unreads){
                shelfAdapter.addItem(index,item, new SelectionState(editMode, false));
                index+=1;
            }
        }
        // Outside edit mode the placeholder goes last.
        if(!editMode){
            shelfAdapter.addItem(createDefaultBook(),new SelectionState(editMode,false));
        }
        incrementLoadCount();
        notifyChanged("onLoadSuccess()");
        // Each rebuild puts the operations tile back at row 0.
        loadOtherBanner();
    }

    /**
     * Bottom menu for adding books: local import, download, Wi-Fi upload and cloud. The dimmed
     * background shows with it and hides on dismiss.
     */
    private void showAddMenu(){
        ensureLayoutInflater();
        View popupView = layoutInflater.inflate(
                R.layout.popup_book_shelf_add, getPopupParent());
        popupView.findViewById(R.id.popup_book_shelf_add_import_local).setOnClickListener(this);
        popupView.findViewById(R.id.popup_book_shelf_add_download_more).setOnClickListener(this);
        popupView.findViewById(R.id.popup_book_shelf_add_wifi_upload_2).setOnClickListener(this);
        popupView.findViewById(R.id.popup_book_shelf_add_import_from_yun).setOnClickListener(this);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
                popupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopupWindow();
                    }
                });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
                (Bitmap) null));
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showArrowHint(false);
            }
        });
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        showArrowHint(true);
    }

    /**
     * Fades the dimmed background in or out, and does nothing if it is already in the requested
     * state.
     */
    private void showArrowHint(boolean show){
        if(show){
            if(popupBgText.getVisibility()==View.VISIBLE){
                return;
            }
            popupBgText.setVisibility(View.VISIBLE);
            ViewAnimations.fadeIn(popupBgText,null);
        }else{
            if(popupBgText.getVisibility()==View.GONE){
                return;
            }
            popupBgText.setVisibility(View.GONE);
            ViewAnimations.fadeOut(popupBgText,null);
        }
    }

    /**
     * Shows the connected network name and the upload address from the service. Closing it hides
     * the dimmed background, and its cancel button also stops the service through onClick.
     */
    private void showWifiUploadPopup(String ip){
        ensureLayoutInflater();
        View popupView = layoutInflater.inflate(
                R.layout.popup_upload_wifi_new, getPopupParent());
        popupView.findViewById(R.id.popup_upload_wifi_btn_cancel).setOnClickListener(this);
        ((TextView)popupView.findViewById(R.id.popup_upload_wifi_tv_name)).setText(String.format("已连接WiFi:%s",getWifiSsid()));
        ((TextView)popupView.findViewById(R.id.popup_upload_wifi_type_tv_name)).setText("请确保手机与电脑在同一局域网下\n上传书籍过程中请勿关闭此页面");
        ((TextView)popupView.findViewById(R.id.popup_upload_wifi_tv_address)).setText(ip);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopupWindow();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
                (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showArrowHint(false);
            }
        });
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        showArrowHint(true);
    }

    /**
     * Shown when not on Wi-Fi: offers cable upload or cancel.
     */
    private void showDataLinePopup(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View popupView = inflater.inflate(R.layout.popup_upload_data_line, null);
        popupView.findViewById(R.id.popup_upload_data_line_btn_cancel).setOnClickListener(this);
        popupView.findViewById(R.id.popup_upload_data_line).setOnClickListener(this);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopupWindow();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
                (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        dismissPopupWindow();
                    }
                });
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Returns the current network name, or an empty string if it cannot be read. Android returns
     * the name in double quotes when it is readable text, and it is shown as returned.
     */
    private String getWifiSsid() {
        String wifiSsid;
        try {
            Context context = getActivity().getApplicationContext();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiSsid = wifiManager.getConnectionInfo().getSSID();
        } catch (Exception e) {
            e.printStackTrace();
            wifiSsid = "";
        }
        return wifiSsid;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity=(MainActivity) getActivity();
        if(mainActivity!=null) {
            // Back keys reach handleKeyDown only while resumed; onPause removes the handler under
            // the same key.
            mainActivity.addKeyDownHandler("0", this);
        }
        // Page time tracking starts only when the shelf is the current tab.
        if(mainActivity!=null&&mainActivity.getCurrentTab()==getTabIndex2()){
            PageTracker.onResume(this);
        }
        // Finishes a pending open animation when coming back from a book.
        loadOpenBookAnimation();
        try {
            updateBannerSwitcher();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Refreshes badges and visibility reports; errors are swallowed.
        if(shelfAdapter!=null){
            try{
                refreshOnlineUpdateFlags();
                shelfAdapter.reportVisibleBooks(bookListView);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity mainActivity=(MainActivity) getActivity();
        // Stops page tracking with the paid or free label, only when the shelf is the current tab.
        if(mainActivity!=null&&mainActivity.getCurrentTab()==getTabIndex2()){
            PageTracker.onPause(this, PageTracker.get_act_sr(PageName.shu_jia.name(), getExtraParams()));
        }
        if(mainActivity!=null) {
            mainActivity.removeKeyDownHandler("0");
        }
    }

    /**
     * Back is consumed first to leave edit mode, then to leave a group for the root. Repeated key
     * events, other keys and back at the root outside edit mode return false, leaving them to the
     * activity.
     */
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(event.getRepeatCount() == 0) {
                if(editMode){
                    exitEditMode();
                    return true;
                }
                if(currentGroup.getGroupId()!=rootGroup.getGroupId()){
                    backToRoot();
                    return true;
                }
            }
        }
        return false;
    }

    private void showConfirmDialog(Activity activity,String title,String content,ConfirmDialog.DialogCallback callback){
        SupperActivity.showConfirmDialog(activity, title, content, null, callback);
    }

    private void renameGroup(BookGroup group){
        showGroupNameDialog(group,null);
    }

    /**
     * A rename puts the group's id, name and bag id in the bundle. A new group puts id -1 and uses
     * a hint as both name and default text.
     */
    private void showGroupNameDialog(BookGroup item, final List<String> bookIds) {
        Bundle data=new Bundle();
        String title;
        String titleText;
        String defaultText="";
        if(item!=null){
            data.putInt("group_id",item.getGroupId());
            data.putString("group_name",item.getGroupName());
            data.putString("bag_id",item.getTagId());
            titleText=item.getGroupName();
            title="重命名";
        }else{
            data.putInt("group_id",-1);
            data.putString("group_name","请输入分组名称");
            title="新建分组";
            titleText="";
            defaultText="请输入分组名称";
        }
        SupperActivity.showInputDialog(getActivity(), title, defaultText, titleText, data,
                new ConfirmDialog.DialogCallback() {
                    @Override
                    public void onOK(Bundle extra) {
                        String groupName = extra.getString("et_content");
                        int groupId = extra.getInt("group_id");
                        String bagId = extra.getString("bag_id");
                        String orginGroupName = extra.getString("group_name");
                        // A new group needs a name; a rename with an empty name keeps the original
                        // one.
                        if (groupId == -1 && StringUtil.isEmpty(groupName)) {
                            ToastUtil.show(getActivity(), "请输入分组名称");
                            return;
                        }
                        if (!StringUtil.isNotEmpty(groupName)) {
                            groupName = orginGroupName;
                        }
                        saveGroup(groupId, groupName, bagId, bookIds);
                    }

                    @Override
                    public void onCancel(Bundle extra) {

                    }
                });
    }

    /**
     * Lists every folder except the current one, adds the root when inside a folder, and ends with
     * the new-group entry. The names array keeps that order, which GroupChoiceListener relies on
     * to map the chosen index back. Example: inside folder B with folders A and B, the choices are
     * A, root, new.
     */
    private void showGroupMoveDialog(List<String> bookIds){
        List<BookGroup> groups=new ArrayList<>();
        if(groupList!=null&&groupList.size()>0){
            for(BookGroup g:groupList){
                if(currentGroup.getGroupId()==g.getGroupId()){
                    continue;
                }
                groups.add(g);
            }
        }
        if(currentGroup.getGroupId()!=rootGroup.getGroupId()){
            groups.add(createRootGroup());
        }
        groups.add(createNewGroup());
        String[] items=new String[groups.size()];
        int i=0;
        for(BookGroup g:groups){
            items[i]=g.getGroupName();
            i++;
        }
        GlobalListDialog.newInstance2(getFragmentManager()).setTitle("请选择分组")
                .setItems(items).setItemClickListener(
                new GroupChoiceListener(bookIds, groups)).showDialog();
    }

    /**
     * Cached online info for an id, or null.
     */
    public static BookInfo2 getUpdateInfo(String bookId){
        return bookUpdateMap.get(bookId);
    }

    private void refreshOnlineUpdateFlags(){
        if(shelfAdapter!=null&&bookListView!=null){
            long now=System.currentTimeMillis();
            // Throttled per group: a group checked less than an hour (3,600,000 ms) ago is
            // skipped. Because of Math.abs, a clock set back by less than an hour also skips.
            String gId=""+(currentGroup!=null?currentGroup:rootGroup).getGroupId();
            AtomicLong time=groupUpdateTimes.get(gId);
            if(time!=null&&Math.abs(now-time.get())<(60*60*1000)){
                return;
            }
            List<Book> bookList=new ArrayList<Book>();
            Map<String,String> map=new HashMap<String,String>();
            List<Book> loadBooks=getBookList();
            if(loadBooks!=null&&loadBooks.size()>0){
                // Only online books are checked, each id once; the current book is added as well
                // if it is online and not listed yet.
                for(Book b:loadBooks){
                    if(b.getBookType()== Book.BookType.ONLINE) {
                        String bookId=b.getBookID();
                        if(!map.containsKey(bookId)) {
                            bookList.add(b);
                            map.put(bookId,"-");
                        }
                    }
                }
            }
            if(currentBook!=null&&currentBook.getBookType()== Book.BookType.ONLINE){
                String bookId=currentBook.getBookID();
                if(!map.containsKey(bookId)) {
                    bookList.add(currentBook);
                    map.put(bookId,"-");
                }
            }
            // No time is recorded when there is nothing to check, so the next call tries again.
            if(bookList.size()<=0){
                return;
            }
            // The time is stored before the request, so a failed request still blocks retries for
            // an hour.
            groupUpdateTimes.put(gId,new AtomicLong(now));
            final List<Integer> flaggedIndexes = new ArrayList<Integer>();
            new BookInfoBatchTask(getActivity(),bookList){
                // Only the first 12 books are examined for the chapter badge, and at most 12 rows
                // are redrawn.
                final int limit=12;

                @Override
                protected Map<String, BookInfo2> queryBookInfos() throws Exception {
                    // New results are merged into the shared map, which keeps entries from earlier
                    // fetches.
                    Map<String, BookInfo2> result=super.queryBookInfos();
                    if(result!=null&&result.size()!=0) {
                        bookUpdateMap.putAll(result);
                        List<Book> books = getBooks();
                        if (books != null && books.size() > 0) {
                            int index = 0;
                            for (Book b : books) {
                                boolean flag = needsChapterUpdate(b);
                                if (flag) {
                                    flaggedIndexes.add(index);
                                }
                                index += 1;
                                if (index >= limit) {
                                    break;
                                }
                            }
                           setComplete(flaggedIndexes.size() > 0);
                        }

                        // Feed pool entries are updated from the whole shared map, not only from
                        // this fetch.
                        updateFeedStatus(bookUpdateMap);
                    }
                    return result;
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    incrementLoadCount();
                    // Rows are redrawn only when at least one book was flagged.
                    if(flaggedIndexes.size()<=0){
                        return;
                    }
                    if(flaggedIndexes.size()>0){
                        try {
                            int count,start;
                            // Books start after the folders at the root. Example: 3 folders and 20
                            // rows give start 3 and count 17, capped to 12. If the partial redraw
                            // throws, every row is redrawn.
                            start=currentGroup.getGroupId()==rootGroup.getGroupId()&&groupList!=null?groupList.size():0;
                            count=shelfAdapter.getItemCount()-start;
                            if(count<0){
                                count=0;
                            }else if(count>limit){
                                count=limit;
                            }
                            notifyItemRange(Math.max(0,start), count, "loadUpdateFlagByOnLineBook");
                            updateDeleteButton();
                        }catch (Exception e){
                            notifyChanged("loadUpdateFlagByOnLineBook");
                        }
                    }
                }

                @Override
                protected boolean isOpened() {
                    return false;
                }
            }.execute();
        }
    }

    /**
     * Loads built-in books once per instance. When the task reports added books, they are appended
     * to bookList and sorted again with rb false, so this does not recurse. Badges are checked
     * afterwards in every case.
     */
    private void loadBuiltInBooks(){
       if(builtInLoaded.get()){
           return;
       }
        builtInLoaded.set(true);
        new BuildInBookLoadTask(getActivity()){
            @Override
            protected void onSuccess(Object result) throws Exception {
                List<Book> bookList = (List<Book>) result;
                super.onSuccess(bookList);
                if(bookList!=null&&bookList.size()!=0&&getHasAddedBooks()){
                    List<Book> shelfBooks=BookShelfFragment.this.getBookList();
                    if(shelfBooks!=null){
                        shelfBooks.addAll(bookList);
                    }
                    int method= AppPreferences.getLastSortTypeByUser();
                    BookShelfFragment.this.renderBooksSorted(method,false,false,"loadBuiltInBook()");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                refreshOnlineUpdateFlags();
            }
        }.execute();
    }

    /**
     * True when the online chapter date is later than the book's last known update time. Only
     * online books with write status 101 or 102 and an entry in the shared map can qualify.
     */
    public static boolean needsChapterUpdate(Book book){
        if(bookUpdateMap==null||bookUpdateMap.size()==0){
            return false;
        }
        if(book==null){
            return false;
        }
        if(book.getBookType()!= Book.BookType.ONLINE){
            return false;
        }
        if(book.getWritestatus()!=101&&book.getWritestatus()!=102){
            return false;
        }
        String bookId=book.getBookID();
        BookInfo2 bookInfo2=bookUpdateMap.get(bookId);
        if(bookInfo2==null){
            return false;
        }
        long defTime=0,time=0;
        String sLastUpdateTime=book.getLastUpdateTimeForOnLine();
        try{
            // The stored time may be digits (milliseconds), yyyy-MM-dd HH:mm:ss, the same with
            // slashes, or anything starting with yyyy-MM-dd, of which only the date part is used.
            // Other forms leave 0. Example: 1000 parses to 1000, and a chapter date of 1500 gives
            // true.
            if(StringUtil.isNotEmpty(sLastUpdateTime)) {
                if(sLastUpdateTime.matches("\\d+")){
                    time=Long.parseLong(sLastUpdateTime);
                }else if(sLastUpdateTime.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")){
                    time=DateUtil2.getMillonsByDateStr(sLastUpdateTime, "yyyy-MM-dd HH:mm:ss");
                }else if(sLastUpdateTime.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}")){
                    time=DateUtil2.getMillonsByDateStr(sLastUpdateTime, "yyyy/MM/dd HH:mm:ss");
                }else if(sLastUpdateTime.matches("\\d{4}-\\d{2}-\\d{2}.*")){
                    time=DateUtil2.getMillonsByDateStr(sLastUpdateTime.substring(0, 10), "yyyy-MM-dd");
                }
            }
            AppConfig3 appConfig=null;
            // A missing time falls back to the download time minus the configured cache time, then
            // to the book's own update time minus that cache time. Example: download time 5000 and
            // cache time 1000 give 4000, so a chapter date of 4500 counts as new.
            if(time<=defTime){
                if(book.getDownloadTime()>defTime){
                    appConfig= AppPreferences.getUmengConfig();
                    time=book.getDownloadTime()-appConfig.getBookCacheTime();
                }
            }
            if(time<=defTime){

                if(appConfig==null){
                    appConfig= AppPreferences.getUmengConfig();
                }
                time=book.convertToLongByBookLastUpdateTime()-appConfig.getBookCacheTime();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        boolean result=true;
        if((bookInfo2.getChapterUpdateDate() > time)){
            result=true;
        }else{
            result=false;
        }
        return result;
    }

    /**
     * Like needsChapterUpdate, but compares the online last update date with the book's stored
     * update time, with no fallbacks.
     */
    public static boolean hasNewVersion(Book book){
        if(bookUpdateMap==null||bookUpdateMap.size()==0){
            return false;
        }
        if(book.getBookType()!= Book.BookType.ONLINE){
            return false;
        }
        if(book.getWritestatus()!=101&&book.getWritestatus()!=102){
            return false;
        }
        String bookId=book.getBookID();
        BookInfo2 bookInfo2=bookUpdateMap.get(bookId);
        if(bookInfo2==null){
            return false;
        }
        boolean result=false;
        long time=book.convertToLongByBookLastUpdateTime();
        if((bookInfo2.getLastUpdateDate() > time)){
            result=true;
        }else{
            result=false;
        }
        return result;
    }

    /**
     * Online chapter date for an id, or 0 when it is unknown.
     */
    public static long getChapterUpdateDate(String bookId){
        if(bookUpdateMap==null||bookUpdateMap.size()==0){
            return 0L;
        }
        BookInfo2 bookInfo2=bookUpdateMap.get(bookId);
        if(bookInfo2==null){
            return 0L;
        }
        return bookInfo2.getChapterUpdateDate();
    }

    /**
     * Font files uploaded through the Wi-Fi server are skipped. Other non-empty files are
     * imported, replacing a book with the same file. The shelf refresh is then posted, or retried
     * every 2 s while a group load runs.
     */
    @Override
    public void onFileUploaded(final String fn, final String filePath) {
        Logger.i(tag,"fn:"+fn+",path:"+filePath);
        if(fn.toLowerCase().endsWith(".ttf")||
                fn.toLowerCase().endsWith(".otf")||fn.toLowerCase().endsWith(".ttc")){
            return;
        }

        File f=new File(filePath);
        if(f.exists()&&f.length()>0){
            List<File> files=new ArrayList<File>();
            files.add(f);
            BookFileImportTask task=new BookFileImportTask(getActivity(),files,null) {
                @Override
                protected void onSuccess(Object result) throws Exception {
                    Void aVoid = (Void) result;
                    if(loadingGroup) {
                        sendEmptyMessageDelayed(msgRefreshSort, 2000L);
                        return;
                    }
                    sendBookShelfLocationEvent();
                }
            };
            task.setReplaceExisting(true);
            task.execute();
        }
    }

    /**
     * Lists the books that came in over Wi-Fi as JSON for the upload page, or null when there are
     * none or the query fails.
     */
    @Override
    public String getFileListJson() {
        List<Map<String,String>> l=null;
        try{
            l=bookDao.getBookListByWifiUpload();
        }catch (Exception e){
            e.printStackTrace();
        }
        String result=null;
        if(l!=null&&l.size()!=0){
            result= JsonUtil.getGson().toJson(l);
        }
        return result;
    }

    /**
     * A file removed on the upload page deletes the matching book, found by title, with
     * deleteBooks false. Fonts are ignored.
     */
    @Override
    public void onFileDeleted(String fileName) {
        if(fileName.toLowerCase().endsWith(".ttf")||
                fileName.toLowerCase().endsWith(".otf")||fileName.toLowerCase().endsWith(".ttc")){
            return;
        }
        Book book=null;
        try{
            book=bookDao.getBookByWifiAndTitle(fileName);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(book==null){
            return;
        }
        List<String> bookIds=new ArrayList<String>();
        bookIds.add(book.getBookID());
        new DeleteBooksTask(getActivity(),null, bookIds,false){

            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                sendBookShelfLocationEvent();
            }
        }.execute();
    }

    /**
     * Resolves a download path for the upload page: the shelf file first, then the temporary
     * import file, otherwise null. Fonts also return null.
     */
    @Override
    public String getFilePath(String fileName) {
        if(fileName.toLowerCase().endsWith(".ttf")||
                fileName.toLowerCase().endsWith(".otf")||fileName.toLowerCase().endsWith(".ttc")){
            return null;
        }
        String bookPath,importPath,path=null;
        Book book=null;
        try{
            book=bookDao.getBookByWifiAndTitle(fileName);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(book==null){
            return null;
        }
        bookPath= PathUtil.getBookFilePath(book);
        importPath=book.getTmpImportFilePath();
        if(FileUtil2.fileExist(bookPath)){
            path=bookPath;
        }else if(FileUtil2.fileExist(importPath)){
            path=importPath;
        }
        return path;
    }

    private void reloadRootGroup(){
        reloadGroup(rootGroup);
    }

    /**
     * When an activity group is needed, that group is created and filled with built-in books, and
     * the current group reloads afterwards. Otherwise the current group loads with force, which
     * also adds built-in books. Both ad slots start loading as well.
     */
    private void loadInitialData(){
        if(DroidUtil.needActivityGroup()){
            String defName=getResources().getString(R.string.act_name);
            createGroup(defName);
        }else {
            loadGroup(currentGroup, true,true);
        }
        loadAdBanner();
        loadTopLeftAd();
    }

    /**
     * Creates the group, then imports built-in books into the id the task returns.
     */
    private void createGroup(String groupName) {
        final BookGroup group=new BookGroup(groupName);
        new CreateBookGroupTask(getActivity(),group,1,null){
            @Override
            protected void onSuccess(BookGroup bookGroup) throws Exception {
                super.onSuccess(bookGroup);
                importBuiltInBook(bookGroup.getGroupId());
            }
        }.execute();
    }

    /**
     * A transparent footer as tall as the bottom tab bar lets the last row scroll clear of the
     * bar. It is created only once, and only when the bar has a height.
     */
    private void addFooterSpace() {
        int height=0;
        if(getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            height = mainActivity.getBottomBarHeight();
        }
        if (footerView == null&&height!=0) {
            footerView = new View(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,height);
            footerView.setLayoutParams(params);
            footerView.setBackgroundColor(Color.parseColor("#00000000"));
        }
        bookListView.addFooterView(footerView);
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Taps are ignored while the open animation runs and for positions outside the adapter.
        if(opening){
            return;
        }
        if(position<0||position>=shelfAdapter.getItemCount()) return;
        // The previous index is cleared and set again only when a book actually opens.
        lastOpenIndex=-1;
        // In edit mode a tap toggles the row's check mark and updates the delete label; folders
        // cannot be checked by tapping.
        if(editMode){
            if (shelfAdapter.getItem(position).getData() instanceof BookGroup) {
                return;
            }
            SelectionState selectionState=(SelectionState) shelfAdapter.getItem(position).getState();
            selectionState.setChecked((!selectionState.getChecked()));
            notifyItemRange(position, 1, "onItemClick");
            updateDeleteButton();
            return;
        }
        Book book=null;
        boolean openBook=false;
        // A book with a promotion label sends a click event with the label and title before it
        // opens.
        if (shelfAdapter.getItem(position).getData() instanceof Book) {
            book=(Book) shelfAdapter.getItem(position).getData();
            String discounts= GetBookShelfBannerTask.getBookPromotionLabel(book.getBookID());
            if(StringUtil.isNotEmpty(discounts)){
                DroidUtil.reportEventWithKeyValue("Shelf_Discounts_Click", discounts+"《"+book.getBookTitle()+"》");
            }
            openBook=true;
        } else if (shelfAdapter.getItem(position).getData() instanceof BookGroup) {
            BookGroup g = (BookGroup) shelfAdapter.getItem(position).getData();
            setCurrentGroup(g);
            reloadGroup(g);
        }else if(shelfAdapter.getItem(position).getData() instanceof ShelfTag){
            ShelfTag tag=(ShelfTag) shelfAdapter.getItem(position).getData();
            try{
                if(tag.getLand()!=null){
                    JumpTarget jumpTarget=tag.getLand();
                    jumpTarget.setTempIntentData(buildBannerParams());
                    LandRouter.dispatchLand(getActivity(),jumpTarget);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            HashMap<String,Object> map=new HashMap<String,Object>();
            map.put("config",tag);
            map.put("source","运营配置");
            StatUploader.addToDB(buildStatRecord(ActionType.click,map,"书封广告_button"));
        }
        if(openBook){
            // The placeholder switches to tab 1 instead of opening anything.
            if("DEFAULT".equals(book.getBookID())){
                StatUploader.addToDB(buildStatRecord(ActionType.click, null, "加书籍_button"));
                try {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.selectTab(1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return;
            }
            // The feed pool marker for this book is cleared before it opens.
            lastOpenIndex=position;
            removeFattenedFlag(book.getBookID(),position);
            openBook(book,itemView);
        }
    }

    /**
     * Params handed to landing targets: source page, url params, page history and this fragment's
     * class name.
     */
    private Map<String,String> buildBannerParams(){
        Map<String,String> map=new HashMap<String,String>();
        map.put("_s_from_m_address_e_", PageName.shu_jia.name());
        map.put("KEY_FROM_URL_PARAMS",toUrlParamsJson());
        map.put("KEY_FROM_PAGE_HISTORY",SupperActivity.buildPageHistoryJson(getActivity().getIntent(),PageName.shu_jia.name()));
        map.put("_s_fragment_cls_name_", getClass().getName());
        return map;
    }

    /**
     * Fixed temporary cover file path under the app root.
     */
    public static String getTempCoverPath(){
        return PathUtil.getAppRootPath() + "bf_temp.jpg";
    }

    @Override
    public boolean onItemLongClick(View itemView, int position) {
        // Returns false while opening or for a position outside the adapter; once an item is
        // found, the press is consumed with true.
        if(opening){
            return false;
        }
        if(shelfAdapter==null||shelfAdapter.getItemCount()<=0||position<0||position>=shelfAdapter.getItemCount()){
            return false;
        }
        AdapterItem adapterItem=shelfAdapter.getItem(position);
        if(adapterItem==null){
            return false;
        }
        ListItem bookGroup=(ListItem) adapterItem.getData();
        if(bookGroup==null){
            return false;
        }
        ShieldBackDialog.ShieldBackDialogBuilder dialog = ShieldBackDialog.ShieldBackDialogBuilder.create(
                getActivity());
        String title;
        String [] items;
        DialogInterface.OnClickListener l;
        // The placeholder consumes the press without a menu.
        if(bookGroup instanceof Book){
            Book book=(Book) bookGroup;
            if(book.getBookID().equals("DEFAULT")){
                return true;
            }
            title=book.getBookTitle();
            dialog.setTitle(book.getBookTitle());
            // Downloaded books get details, delete and move, and non-cartoon books also get share.
            // The feed entry appears only for feedable books with both a read record and update
            // info. Other books get read, delete and move only.
            if(book.isDownloadBook()){
                if(book.isCartoonBook()){
                    if(book.isFeedAble()&&ReadRecordAllListLoadTask.getReadRecord(book.getBookID())!=null&&UpdateExtraInfoDao.getBookExtraInfo(book.getBookID())!=null){
                        items = new String[] { "阅读", "查看详情", "删除此书", "移动至其它分组","加入养肥区" };
                    }else{
                        items = new String[] { "阅读", "查看详情", "删除此书", "移动至其它分组" };
                    }
                }else{
                    if(book.isFeedAble()&&ReadRecordAllListLoadTask.getReadRecord(book.getBookID())!=null&&UpdateExtraInfoDao.getBookExtraInfo(book.getBookID())!=null){
                        items = new String[] { "阅读", "查看详情", "删除此书", "移动至其它分组","加入养肥区", "分享" };
                    }else{
                        items = new String[] { "阅读", "查看详情", "删除此书", "移动至其它分组", "分享" };
                    }
                }
            }else{
                items = new String[] { "阅读", "删除此书", "移动至其它分组" };
            }
            // BookActionListener matches the tapped label text, so these arrays may differ in
            // order and length.
            l=new BookActionListener(book, itemView, items);
            dialog.setItems(items, l);
        }else{
            // Items that are neither a book nor a folder consume the press without a menu.
            if(!(bookGroup instanceof BookGroup)){
                return true;
            }
            BookGroup group=(BookGroup) bookGroup;
            title=group.getGroupName();
            items = new String[] { "打开", "删除此分组(不包括书籍)", "删除此分组(包括书籍)", "重命名" };
            dialog.setTitle(group.getGroupName());
            l=new GroupActionListener(group);
            dialog.setItems(items, new GroupActionListener(group));
        }
        dialog.setNegativeButton("取消", null);
        // An empty title means no menu is shown; otherwise the list dialog opens with these
        // entries.
        if(StringUtil.isEmpty(title)){
            return true;
        }
        GlobalListDialog.newInstance2(getFragmentManager()).setTitle(title)
                .setItems(items).setItemClickListener(l).showDialog();
        return true;
    }

    /**
     * Counts checked books, folders and operation tiles, unchecking the placeholder along the way.
     * Example: two checked books give red delete text, black move text and the count in the delete
     * label; none gives both grey and a plain label. Outside edit mode it does nothing.
     */
    private void updateDeleteButton(){
        if(!editMode){
            return;
        }
        int count=0;
        for(AdapterItem item:shelfAdapter.getItems()){
            SelectionState s=(SelectionState) item.getState();
            if(item.getData() instanceof Book){
                if("DEFAULT".equals(((Book) item.getData()).getBookID())){
                    s.setChecked(false);
                    continue;
                }
                if(item.getState()!=null&&s.getChecked()){
                    count++;
                }
            }else if(item.getData() instanceof BookGroup){
                if(item.getState()!=null&&s.getChecked()){
                    count++;
                }
            }else if(item.getData() instanceof ShelfTag){
                if(item.getState()!=null&&s.getChecked()){
                    count++;
                }
            }
        }
        if(count<=0){
            deleteButton.setTextColor(getResources().getColor(R.color.col_919191));
            moveButton.setTextColor(getResources().getColor(R.color.col_919191));
        }else{
            deleteButton.setTextColor(Color.parseColor("#ff5252"));
            moveButton.setTextColor(Color.BLACK);
        }
        if(count>0) {
            String delText = String.format(Locale.getDefault(), "删除 (%d)", count);
            deleteButton.setText(delText);
        }else{
            deleteButton.setText("删除");
        }
    }

    /**
     * Reloads with progress; skipped while another load runs.
     */
    private void reloadGroup(BookGroup g){
        loadGroup(g,true,false);
    }

    /**
     * Loads without force; skipped while another load runs.
     */
    private void loadGroup(BookGroup g,boolean showProgress){
        loadGroup(g,showProgress,false);
    }

    /**
     * Loads the group's folders and books from storage, then sorts and renders them.
     */
    private void loadGroup(BookGroup g,final boolean showProgress,final boolean force){
        if(!force&&loadingGroup){
            return;
        }
        // loadingGroup stays true until renderBooksSorted's task finishes, or is cleared below
        // when that call declines to run. executeMessage, executeEvent's reload and onFileUploaded
        // read this flag to postpone their refresh by 2 s.
        loadingGroup=true;
        new BookGroupLoadTask(getActivity(),g){
            @Override
            protected void onSuccess(Object result) throws Exception {
                List<Book> books = (List<Book>) result;
                super.onSuccess(books);
                // The previous folders are kept when the task returns none.
                if(getBookGroups()!=null){
                    groupList=getBookGroups();
                }
                // After the view is destroyed the books are not stored, and onFinally's sort also
                // stops at its viewDestroyed check.
                if(viewDestroyed){
                    return;
                }
                List<Book> bookList;
                if(books!=null&&books.size()!=0){
                    bookList=books;
                }else{
                    bookList=new ArrayList<Book>();
                }
                // The task's group becomes current, so the title and icons follow what was
                // actually loaded.
                BookGroup g=getGroup();
                setCurrentGroup(g);
                BookShelfFragment.this.bookList = bookList;
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // Progress shows only when it was asked for and the shelf is tab 0.
                if(getActivity() instanceof MainActivity) {
					MainActivity activity=(MainActivity)getActivity();
					if(activity.getCurrentTab()==0&&showProgress) {
                        showProgressDialog("加载中...");
                    }
                }
            }
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                int sortMethod=AppPreferences.getLastSortTypeByUser();
                // force doubles as rb, so forced loads add built-in books after sorting.
                boolean sortResult=renderBooksSorted(sortMethod,false,force,"loadBookGroupFromLocal()");
                if(!sortResult)
                {
                    loadingGroup = false;
                    closeProgressDialog();
                }
            }
        }.execute();
    }

    /**
     * For users with global free access and a cached banner count above 0, the coupon slot (child
     * 0) is hidden. The banner slot (child 1) is shown if it is visible; otherwise the whole
     * header is removed.
     */
    private void updateBannerSwitcher(){
        if(bannerSwitcher==null||(!UserInfo.hasGlobalFree())){
            return;
        }
        try {
            int couponTime= GetBookShelfBannerTask.getCachedBannerCount();
            if (couponTime > 0) {
                View couponView = bannerSwitcher.getChildAt(0);
                if (couponView.getVisibility() == View.VISIBLE) {
                    couponView.setVisibility(View.GONE);
                    View bannerView = bannerSwitcher.getChildAt(1);
                    if (bannerView.getVisibility() == View.VISIBLE) {
                        bannerSwitcher.setDisplayedChild(1);
                    } else {
                        removeBannerHeader();
                    }

                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Acts only for this fragment's own tab index, and only when that index is 0 and the fragment
     * is visible to the user.
     */
    @Override
    public void onTabSelected(int tabIndex) {
        if(tabIndex!=getTabIndex2()){
            return;
        }
        if(tabIndex==0&&getUserVisibleHint()) {
            updateBannerSwitcher();

            refreshOnlineUpdateFlags();

            // A tab state of 1 asks for one full refresh back at the root; the state is reset
            // first so the refresh happens once.
            if(shelfAdapter!=null&& MainActivity.getTabState()==1){
                MainActivity.resetTabState();
                refreshShelf(true);
            }

            handleTabSelected(tabIndex);
        }
    }

    private void handleTabSelected(int tabIndex){
        if(tabIndex==0&&getUserVisibleHint()) {
            // The reading-record guide is queued once per instance, posted to readingRecordView so
            // it runs after layout, when the icon's position can be measured.
            if(AppPreferences.isNeedShowReadingRecordGuide()){
                if(recordGuideState==0){
                    recordGuideState=1;
                    readingRecordView.post(new Runnable() {
                        @Override
                        public void run() {
                            recordGuideTask=new RecordGuideTask(BookShelfFragment.this);
                            TaskDispatcher.getInstance().addListener(recordGuideTask);
                        }
                    });
                }
            }
            // A process-wide launch count of 1 queues NewYearTipTask. Setting the count to -1
            // keeps any later call from queuing it again.
            if(SupperApplication.launchCount.get()==1){
                SupperApplication.launchCount.set(-1);
                newYearTask=new NewYearTipTask(this);
                TaskDispatcher.getInstance().addListener(newYearTask);
            }
            UserInfo userInfo=AppPreferences.getUserInfo();
            // The recharge popup is requested at most once, for users with isGt48Hours true and no
            // recharge, when server flag A40 is 1.
            boolean canPopup= (userInfo!=null&&userInfo.isGt48Hours()&&(!userInfo.isRecharge()));
            if (canPopup && (popupShown.get() == 0) && AppPreferences.getServerConfig().getA40() == 1) {
                popupShown.set(1);
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.registerRechargePopup();
                }
            }
        }
    }

    /**
     * Asks the activity for this class's tab index, or gives 0 when not hosted by MainActivity.
     */
    @Override
    public int getTabIndex2() {
        int result=0;
        if(getActivity() instanceof MainActivity){
            MainActivity activity=(MainActivity) getActivity();
            result=activity.getTabIndexByClass(BookShelfFragment.class);
        }
        return result;
    }

    /**
     * Applies skin colors to the bars; with flag set it also redraws every row. Nothing happens
     * before the list exists.
     */
    private void refreshSkin(boolean flag){

        if(bookListView==null){
            return;
        }
        setTabColors(SkinColors.getActionBarBackground(), SkinColors.getActionBarTitleColor());
        if(flag&&shelfAdapter!=null) {
            notifyChanged("handOnTabChangedForSkin()");
        }
    }

    private void loadOpenBookAnimation(){
        // Runs only while an open animation is still in effect and its host view exists, that is,
        // when returning from a book opened with the animation.
        if(openBookAnimHelper==null||(openBookAnimHelper.isNotOpening())){
            return;
        }
        if(popupParent==null) return;
        bookListView.smoothScrollToPosition(0);
        // Finds the current book's row and gives its cover's window position, minus the status bar
        // height, to the animator. Example: a cover at y 400 with a 72 px status bar gives 328.
        int index=findReadingBookPosition();
        View v=shelfAdapter.getCachedView(index);
        if(v!=null){
            ImageView coverImg=(ImageView) v.findViewById(R.id.item_book_shelf_iv);
            if(coverImg!=null){
                bookListView.scrollToPosition(index);
                int[] ist=new int[2];
                int result=DensityUtil.getStatusBarHeightByContext(getActivity());
                coverImg.getLocationInWindow(ist);
                ist[1]=ist[1]-result;
                if(openBookAnimHelper!=null) {
                    openBookAnimHelper.setLocation(ist);
                }
            }
        }
        new LoadOpenBookBgTask(getActivity()){
            @Override
            protected void onSuccess(Object result) throws Exception {
                Integer integer = (Integer) result;
                super.onSuccess(integer);
                ImageView backView=openBookAnimHelper.getBackgroundView();
                ImageView loadingImg=openBookAnimHelper.getLoadingView();
                TextView textView=openBookAnimHelper.getTextView();
                // The night theme uses fixed dark colors; other themes use the loaded background
                // resource.
                boolean  isDarkTheme= ThemeManager.getInstance().getThemeName().equals("night");
                if(backView!=null){
                    if(isDarkTheme) {
                        backView.setBackgroundColor(getResources().getColor(R.color.col_101418));
                        textView.setTextColor(getResources().getColor(R.color.col_1c232c));
                        loadingImg.setImageResource(R.drawable.book_read_loading_night);
                    }else {
                        backView.setBackgroundResource(integer);
                        textView.setTextColor(Color.parseColor("#4D252728"));
                        loadingImg.setImageResource(R.drawable.book_read_loading);
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The animation is closed whether or not the background loaded.
                clearOpenBookCallback();
            }
        }.execute();
    }

    /**
     * Returns the row of the current book, the first book row when there is no current book, or 0
     * when neither is found.
     */
    private int findReadingBookPosition(){
        int count=shelfAdapter.getItemCount();
        String lastBookId=currentBook!=null?currentBook.getBookID():null;
        int resultIndex=0;
        for(int i=0;i<count;i++){
            AdapterItem adapterItem=shelfAdapter.getItem(i);
            Object data=adapterItem.getData();
            if(data instanceof Book){
                if(lastBookId==null){
                    resultIndex=i;
                    break;
                }
                if(lastBookId.equals(((Book) data).getBookID())){
                    resultIndex=i;
                    break;
                }
            }
        }
        return resultIndex;
    }

    /**
     * Closes the open animation with an empty callback.
     */
    private void clearOpenBookCallback(){
        if(openBookAnimHelper==null){
            return;
        }
        openBookAnimHelper.close(new BookOpenAnimator.CloseCallback() {
            @Override
            public void onClosed() {

            }
        });
    }

    private void startReader(Book book, MainActivity mainActivity,
                             int openIndex, String fromURL, String fromUrlParams) {
        // Needs a book and a live MainActivity; otherwise nothing opens.
        if (book != null && mainActivity!=null&&(!mainActivity.isSelfDestoryed())) {
            Book.BookType bookType = book.getBookType();
            String tag=BookShelfFragment.class.getSimpleName();
            // Audio books open the player with page history and slide in from the bottom.
            if(book.isMp3Book()){
                Intent intent = AudioPlayActivity.newIntent(mainActivity, book);
                SupperActivity.attachPageHistoryFor(intent, fromURL, mainActivity.getIntent());
                SupperActivity.putFromUrlParams(intent, fromUrlParams);
                startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.slide_bottom_to_top_enter_reward, R.anim.slide_bottom_to_top_exit_reward);
                return;
            }
            // Both PDF types send a downloaded book whose file is missing to the details screen;
            // PDFV2 open errors are swallowed.
            if (bookType == Book.BookType.PDF) {
                if(book.isDownloadBook()&&!FileUtil2.fileExist(PathUtil.getBookFilePath(book))){
                    startActivity(BookDetailsActivity.createIntent(SupperApplication.getInstance(), book
                            .getBookID(), book.getBookTitle(),tag+"_b"));
                    return;
                }
                Intent intent = PDFBrowseActivity.createIntent(mainActivity, book);
                if (openIndex >= 0) {
                    intent.putExtra("book_index", openIndex);
                }
                SupperActivity.attachPageHistoryFor(intent, fromURL, mainActivity.getIntent());
                SupperActivity.putFromUrlParams(intent, fromUrlParams);
                startActivity(intent);
            } else if(bookType==Book.BookType.PDFV2){
                try {
                    if (book.isDownloadBook() && !FileUtil2.fileExist(PathUtil.getBookFilePath(book))) {
                        startActivity(BookDetailsActivity.createIntent(SupperApplication.getInstance(), book
                                .getBookID(), book.getBookTitle(),tag+"_c"));
                        return;
                    }
                    PdfV2Opener.open(mainActivity,book);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if (bookType == Book.BookType.EPUB || bookType == Book.BookType.TXT
                    || bookType == Book.BookType.ONLINE || bookType==Book.BookType.EBK2 ||
                    bookType == Book.BookType.UMD) {
                // A downloaded EPUB missing from the shelf path is looked for under external
                // storage by its URL's file name. If that name does not end in .ylepub, the method
                // stops without opening anything; a missing or empty file goes to the details
                // screen.
                if (book.isDownloadBook()&&book.getBookType() == Book.BookType.EPUB
                        && (!FileUtil2.fileExist(PathUtil.getBookFilePath(book)))) {
                    String path = Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/AIReader/";
                    String filePath = path
                            + StringUtil.getFileName(book.getBookURL());
                    File f = new File(filePath);
                    if (!filePath.toLowerCase().endsWith(".ylepub")) {
                        return;
                    }
                    if (!(f.exists() && f.length() > 0)) {
                        Intent intent = BookDetailsActivity.createIntent(SupperApplication.getInstance(), book
                                .getBookID(), book.getBookTitle(),tag+"_d");
                        SupperActivity.attachPageHistoryFor(intent, fromURL, mainActivity.getIntent());
                        SupperActivity.putFromUrlParams(intent, fromUrlParams);
                        startActivity(intent);
                        return;
                    }
                }
                // The reader gets the row index when it is non-negative, the book's source code
                // when present, and the page history.
                Intent intent = BookReadingActivityNew.createIntent(mainActivity, book);
                if (openIndex >= 0) {
                    intent.putExtra("book_index", openIndex);
                }
                TimedCode _from=book.getBookSF();
                if(_from!=null){
                    SupperActivity.attachPageFrom(_from,intent);
                }
                SupperActivity.attachPageHistoryFor(intent, fromURL, mainActivity.getIntent());
                SupperActivity.putFromUrlParams(intent, fromUrlParams);
                startActivity(intent);
                 // Flag A4 equal to 1 uses a fade transition, the same flag that turns on the
                 // animated open.
                 if(AppPreferences.getUmengConfig().getA4()==1) {
                     mainActivity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                 }
            }else {
                ToastUtil.show(mainActivity, bookType + "未知书籍类型");
            }
        }
    }

    /**
     * Returns the status bar height, measuring it once; a reading of 0 or less falls back to 25
     * dp, for example 75 px at density 3. The two other cached sizes are filled here as well but
     * not returned.
     */
    private int getStatusBarOffset(){
        if(sortPopupHeight==0) {
            sortPopupHeight = DensityUtil.dip2px(getActivity(), 48f);
        }
        if(popupPadding==0) {
            popupPadding = DensityUtil.dip2px(getActivity(), 9f);
        }
        if(statusBarHeight==0) {
            statusBarHeight = DensityUtil.getStatusBarHeight(getActivity());
        }
        if(statusBarHeight<=0){
            statusBarHeight=DensityUtil.dip2px(getActivity(),25f);
        }
        return statusBarHeight;
    }

    /**
     * Rotates the sort icon from 90 to 0 degrees in 200 ms.
     */
    private void rotateSortIcon(){
        if(rotateAnimator==null) {
            rotateAnimator = ObjectAnimator.ofFloat(sortListImage, "rotation",new float[]{90f,0f});
            rotateAnimator.setDuration(200);
        }
        rotateAnimator.start();
    }

    /**
     * Skipped when ads are switched off or while a banner load is already running.
     */
    private void loadAdBanner(){
        if(!AppPreferences.hasAdvertGdt()){
            Logger.e(TAG,"loadAdBanner(),广告开关~关闭");
            return;
        }

        if(bannerLoading){
            return;
        }
        bannerLoading=true;
        new GetBookShelfBannerTask(getActivity()){

            @Override
            protected void onSuccess(Object result) throws Exception {
                List<BannerItem> bannerItems = (List<BannerItem>) result;
                super.onSuccess(bannerItems);
                // A header is built only when the task reports at least one banner.
                bannerSize=getBannerCount();
                if(bannerSize>0) {
                    addBannerHeader(bannerSize, bannerItems, getBannerTitle());
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                Logger.e(TAG,"onFinally(),JB_SIZE="+bannerSize);
                incrementLoadCount();
                bannerLoading=false;
                // Visibility reporting is turned on and run once the banner load ends, even when
                // it failed.
                if(shelfAdapter!=null){
                    shelfAdapter.startReporting();
                    shelfAdapter.reportVisibleBooks(bookListView);
                }
                // A coupon title causes every row to be redrawn.
                if(StringUtil.isNotEmpty(getBannerTitle())&&bannerSwitcher!=null&&shelfAdapter!=null){
                    if(shelfAdapter.getItemCount()>0){
                        try{
                            notifyItemRange(0,shelfAdapter.getItemCount(),"loadAdBanner()");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.execute();
    }

    private void incrementLoadCount(){
        loadCount.incrementAndGet();
    }

    /**
     * With at least two banners, schedules the next banner and coupon switch in 5 s. For users
     * with global free access, pending switches are cancelled instead. The handler is created on
     * first use.
     */
    private void scheduleBannerSwitch(){
        if(bannerSize>1){
            if(UserInfo.hasGlobalFree()){
                if(bannerHandler!=null){
                    bannerHandler.removeMessages(msgBannerSwitch);
                }
                return;
            }
            if(bannerHandler==null){
                bannerHandler=new BannerSwitchHandler(this);
            }
            bannerHandler.sendEmptyMessageDelayed(msgBannerSwitch,5000L);
        }
    }

    /**
     * Analytics record for the shelf page with the paid or free label; actionParams are serialized
     * to JSON when present.
     */
    private StatRecord buildStatRecord(ActionType actionType, Object actionParams, String target){
        StatRecord statRecord=StatRecord.getNewInstance();
        statRecord.setPage(PageName.shu_jia.name());
        statRecord.setParentPage(null);
        statRecord.addParamForPage(getExtraParams());
        statRecord.setAction(actionType.name());
        if(actionParams!=null){
            statRecord.setActionParams(JsonUtil.getGson().toJson(actionParams));
        }
        statRecord.setTarget(target);
        return statRecord;
    }

    /**
     * A gold balance above 1.0 marks a paid user; missing user info counts as free.
     */
    @Override
    public Map<String,Object> getExtraParams(){
        Map<String,Object> map=new HashMap<String,Object>();
        UserInfo userInfo=AppPreferences.getUserInfo();
        map.put("type",userInfo!=null&&userInfo.getAndroidGoldNum()>1.0f?"付费用户":"免费用户");
        return map;
    }

    /**
     * Removes the banner header from the list and forgets it, so later switches and
     * setHeaderVisible skip it.
     */
    private void removeBannerHeader(){
        View header=bannerHeaderView;
        if(header!=null){
            WrapRecyclerView recyclerView=bookListView;
            if(recyclerView!=null){
                recyclerView.removeHeaderView(header);
                bannerHeaderView.requestLayout();
                bannerHeaderView=null;
            }
        }
    }

    private void addBannerHeader(int size,List<BannerItem> bannerItems,String couponStr){
        if(size<=0){
            return;
        }
        try{
            // View setup errors are logged and the method carries on.
            bannerHeaderView=LayoutInflater.from(getActivity()).inflate(R.layout.layout_book_shelf_header_banner,null);
            couponView=bannerHeaderView.findViewById(R.id.layout_shelf_ad_banner_content_coupon_layout);
            RelativeLayout parentLayout=(RelativeLayout) bannerHeaderView.findViewById(R.id.layout_shelf_ad_switcher_parent_layout);
            bannerSwitcher=(ViewSwitcher) bannerHeaderView.findViewById(R.id.layout_shelf_ad_banner_content_layout_switcher);
            bannerSwitcher.setInAnimation(bannerHeaderView.getContext(),R.anim.hot_in);
            bannerSwitcher.setOutAnimation(bannerHeaderView.getContext(),R.anim.hot_out);
            bannerImage=(ImageView) bannerSwitcher.findViewById(R.id.layout_shelf_ad_banner_img);
            ThemeManager.getInstance().applyTheme(bannerHeaderView);
            int dip100=DensityUtil.dip2px(getActivity(),100f);
            int screenWidth=SupperApplication.getScreenWidth();
            // low-density 1080px wide screens get a tighter side padding
            if(dip100<300&&screenWidth==1080){
                // Example: dip100 of 275 gives p1 = 52 and p2 = 16, so padding = 57 - 52 + 16 + 2
                // = 23 px. The p2 terms cancel, leaving 75 - p1.
                int p1=dip100*19/100;
                int p2=dip100*6/100;
                int padding=57-p1+p2+(18-p2);
                parentLayout.setPadding(padding,0,padding,0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        bannerConfig=null;
        int itemSize;
        boolean hasBanner;
        if(bannerItems!=null&&bannerItems.size()>0){
            itemSize=bannerItems.size();
            // Only the first non-null banner item is used.
            for(int i=0;i<itemSize;i++){
                BannerItem item=bannerItems.get(i);
                if(item!=null){
                    bannerConfig=item;
                    break;
                }
            }
            hasBanner=false;
            try{
                if(bannerConfig!=null){
                    hasBanner=true;
                    bannerSwitcher.getChildAt(1).setVisibility(View.VISIBLE);
                    ImageLoaderUtil.displayBannerImage(ApiClient.toGoodBooksUrl(bannerConfig.getImg()),bannerConfig,bannerImage);
                    bannerHeaderView.requestLayout();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            hasBanner=false;
            itemSize=0;
        }
        boolean hasCoupon;
        // Coupon text puts the coupon in slot 0.
        if(StringUtil.isNotEmpty(couponStr)&&bannerSwitcher!=null){
            bannerSwitcher.getChildAt(0).setVisibility(View.VISIBLE);
            couponText=(TextView) bannerHeaderView.findViewById(R.id.layout_shelf_ad_banner_coupon_text);
            couponText.setText(couponStr);
            hasCoupon=true;
        }else{
            hasCoupon=false;
        }
        Logger.e(tag,"addHeaderView2a(),a="+hasBanner+",b="+hasCoupon+",couponStr="+couponStr+",jx_img_item_size="+itemSize);
        if(!hasBanner&&!hasCoupon){
            Logger.e(tag,"addHeaderView2a(),will return");
            return;
        }
        // With both, the banner is shown and the switch timer starts. The coupon branch below then
        // shows slot 0, so the coupon appears first and the two alternate every 5 s.
        if(hasBanner){
            bannerSwitcher.setDisplayedChild(1);
            if(hasCoupon){
                scheduleBannerSwitch();
            }
        }else if(hasCoupon){
            bannerSwitcher.setDisplayedChild(0);
        }
        bannerSwitcher.getChildAt(0).setOnClickListener(this);
        bannerSwitcher.getChildAt(1).setOnClickListener(this);
        HashMap<String,String> map=new HashMap<String,String>(2);
        if(hasBanner){
            StatUploader.addToDB(buildStatRecord(ActionType.view,bannerConfig,"banner_button"));
            map.put("config",JsonUtil.getGson().toJson(bannerConfig));
            map.put("source","运营配置");
            DroidUtil.reportEventWithParams(getActivity(),"Shelf_Banner_PV",map);
        }
        if(hasCoupon){
            StatUploader.addToDB(buildStatRecord(ActionType.view,null,"banner_button").addParamForAction("title","优惠"));
            map.put("config","优惠");
            map.put("source","运营配置");
            DroidUtil.reportEventWithParams(getActivity(),"Shelf_Banner_PV",map);
            bannerSwitcher.setDisplayedChild(0);
        }
        // Inserted at header index 1, after the static header added in onViewCreated.
        bookListView.addHeaderView(1,bannerHeaderView);
    }

    /**
     * Static header added at view creation; the banner header goes after it.
     */
    private void addHeaderView3(){
        headerView3=LayoutInflater.from(getActivity()).inflate(R.layout.layout_book_shelf_header_3,null);
        bookListView.addHeaderView(headerView3);
    }

    private void showRecordGuide(View recorView) {
        ensureLayoutInflater();
        View popupView = layoutInflater.inflate(
                R.layout.layout_book_shelf_record_guide, getPopupParent());
        RelativeLayout relativeLayout=(RelativeLayout) popupView.findViewById(R.id.layout_welfare_guide_desc_layout);
        GuideArrowsMarkView markView=(GuideArrowsMarkView) popupView.findViewById(R.id.layout_welfare_guide_mark_view);
        markView.setView(recorView);
        View tempView=popupView.findViewById(R.id.layout_welfare_temp_iv);
        // The spacer is as tall as the status bar so the guide lines up below it.
        setViewHeight(tempView,getStatusBarOffset());
        // The text block sits at the arrow mark's bottom line.
        relativeLayout.setY(markView.getBottomLine());
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        markView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
                (Bitmap) null));
        // Dismissing completes the scheduled task and turns the guide off for good.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(recordGuideTask!=null){
                    recordGuideTask.complete();
                }
                AppPreferences.setNeedShowReadingRecordGuide(false);
            }
        });
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setClippingEnabled(false);
        // Before Lollipop the window is shifted down by the status bar height.
        int offset=DroidUtil.isAtLeastLollipop()?0:getStatusBarOffset();
        popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, 0, offset);
    }

    /**
     * Full-screen tip over a trans_black_50 background. Any tap closes it, and dismissing
     * completes newYearTask.
     */
    private void showNewYearTip(){
        ensureLayoutInflater();
        View popupView=layoutInflater.inflate(R.layout.popup_new_year_theme_tip, getPopupParent());
        if(popupWindow!=null){
            popupWindow.dismiss();
            popupWindow=null;
        }
        popupWindow=new PopupWindow(popupView,WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,true);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        popupView.findViewById(R.id.popup_new_year_theme_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().
                getColor(R.color.trans_black_50)));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                newYearTask.complete();
            }
        });
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(popupView,Gravity.NO_GRAVITY,0,0);
    }

    private void updateFeedStatus(Map<String, BookInfo2> map) throws Exception{
        if(map==null){
            return;
        }
        List<BookFeed> feeds=feedDao.queryAll();
        for(BookFeed bookFeed:feeds){
            BookInfo2 bookInfo2=map.get(bookFeed.getBookId());
            if(bookInfo2!=null){
                bookFeed.setMaxChapters(bookInfo2.getLastChapterCount());
                // A feed in the pool that is not fattened yet becomes fattened once the chapters
                // gained since its start reach the target. Example: start 100, target 20 and a new
                // maximum of 125 give 25 >= 20.
                if(bookFeed.getMaxChapters()-bookFeed.getFeedChapterStart()>=bookFeed.getFeedChapters()
                        &&BookFeed.POOL_IN==bookFeed.getFeedPool()&&BookFeed.STAUTS_UNFATTENED ==bookFeed.getFeedStatus()){
                    bookFeed.setFeedStatus(BookFeed.STAUTS_FATTENED);
                    bookFeed.setFatenedTime(bookInfo2.getLastUpdateDate());
                    bookFeed.setFatenedLocalTime(new Date().getTime());
                }
                feedDao.saveOrUpdate(bookFeed);
                Book book=bookFeed.getBook();
                // An unfattened feed whose book has a write status other than 101 is removed from
                // the pool, and listeners are told.
                if(bookFeed.getFeedStatus()==BookFeed.STAUTS_UNFATTENED
                        && book != null && book.getWritestatus()!=101){
                    feedDao.deleteById(bookFeed.getBookId());
                    sendFeedUpdateEvent();
                }
            }
        }
        // Afterwards every feed, fetched or not, is checked for promotion out of the pool.
        fattenFeedPool(feeds);
    }

    /**
     * Skips books not in the pool. Otherwise the entry leaves the shared map at once, then is
     * cleared in storage, and the row is redrawn.
     */
    public void removeFattenedFlag(final String bookId, final int position){
        if(BookFeedDao.getAllMap()==null||BookFeedDao.getAllMap().size()==0){
            return;
        }
        if(BookFeedDao.getBookFeedById(bookId)==null){
            return;
        }
        BookFeedDao.getAllMap().remove(bookId);
        new FattenedBookTask(getContext(),bookId){

            @Override
            protected void onSuccess(Integer integer) throws Exception {
                super.onSuccess(integer);
                notifyItemRange(position,1,"removeFattenedFlag");
            }
        }.execute();
    }

    /**
     * Every row with a check mark, whatever its type.
     */
    private List<AdapterItem> getCheckedItems(){
        List<AdapterItem> itemList=new ArrayList<AdapterItem>();
        for(AdapterItem item:shelfAdapter.getItems()){
           SelectionState state=(SelectionState) item.getState();
            if(state.getChecked()){
                itemList.add(item);
            }
        }
        return itemList;
    }

    public void addToFeedPool(){
        List<AdapterItem> selectItems=getCheckedItems();
        if(selectItems==null||selectItems.size()==0){
            ToastUtil.show(getActivity(),"请先选择书籍");
            return;
        }
        List<BookFeed> bookFeeds=new ArrayList<BookFeed>();
        StringBuilder toastSb=new StringBuilder();
        StringBuilder alertSb=new StringBuilder();
        int errCount=0;
        for(AdapterItem item:selectItems){
            // Rejected: folders, imported books, books with write status 102 or 0, and books
            // lacking a read record or update info.
            if(item.getData() instanceof BookGroup){
                errCount++;
                if(toastSb.toString().length()==0){
                    toastSb.append("分组不能加入养肥区哦");
                }
                if(!alertSb.toString().contains("分组")){
                    alertSb.append("分组"+"\n");
                }
                continue;
            }
            if(!(item.getData() instanceof Book)){
                continue;
            }
            Book book=(Book) item.getData();
            if(book.isImportedBook()){
                errCount++;
                if(toastSb.toString().length()==0){
                    toastSb.append("《"+book.getBookTitle()+"》是本地导入书籍，不能加入养肥区哦");
                }
                alertSb.append("《"+book.getBookTitle()+"》"+"\n");
                continue;
            }
            if(book.getWritestatus()==102 || book.getWritestatus()==0){
                errCount++;
                if(toastSb.toString().length()==0){
                    toastSb.append("《"+book.getBookTitle()+"》已经完结了，不能加入养肥区哦");
                }
                alertSb.append("《"+book.getBookTitle()+"》"+"\n");
                continue;
            }
            BookUpdateInfo updateInfo=UpdateExtraInfoDao.getBookExtraInfo(book.getBookID());
            if (ReadRecordAllListLoadTask.getReadRecord(book.getBookID()) == null || updateInfo == null) {
                errCount++;
                if(toastSb.toString().length()==0){
                    toastSb.append("《"+book.getBookTitle()+"》未阅读过，不能加入养肥区哦");
                }
                alertSb.append("《"+book.getBookTitle()+"》"+"\n");
                continue;
            }
            // A new feed starts at the book's current chapter count, so it fattens once enough new
            // chapters arrive.
            BookFeed bookFeed=BookFeed.createDefaultBF();
            bookFeed.setBookId(book.getBookID());
            int maxChapters = getChapterCount(updateInfo);
            bookFeed.setMaxChapters(maxChapters);
            bookFeed.setFeedChapterStart(maxChapters);
            bookFeeds.add(bookFeed);

        }
        // Any rejection cancels the whole save. One rejection shows its own message; several show
        // a combined list. Example: three books, one of them imported, saves nothing and names
        // that book.
        if(errCount>1){
            alertSb.append("不能加入养肥区哦");
            ToastUtil.show(getActivity(),"很抱歉，\n"+alertSb.toString());
            return;
        }else if(errCount==1){
            ToastUtil.show(getActivity(),toastSb.toString());
            return;
        }
        new SaveBookListTask(getActivity(),bookFeeds){
            @Override
            protected void onSuccess(Object result) throws Exception {
                Integer integer = (Integer) result;
                super.onSuccess(integer);
                ToastUtil.show(getActivity(),"已成功将 "+integer+"本书籍加入养肥区");
                StatUploader.addToDB(buildStatRecord(ActionType.click,null,"加入养肥区_item"));
                sendFeedUpdateEvent();
                afterFeedAdded(2);
            }
        }.execute();
    }

    /**
     * Adds one book from the long-press menu. Update info is required; then the feed is saved, the
     * first-time guide may show, and the books are sorted again.
     */
    public void addBookToFeed(Book book){
        if(book==null){
            return;
        }
        BookFeed bookFeed=BookFeed.createDefaultBF();
        bookFeed.setBookId(book.getBookID());
        BookUpdateInfo updateInfo=UpdateExtraInfoDao.getBookExtraInfo(book.getBookID());
        if(updateInfo==null){
            ToastUtil.show(getActivity(),"《"+book.getBookTitle()+"》"+"未阅读过，不能加入养肥区哦");
            return;
        }
        int maxChapters=getChapterCount(updateInfo);
        bookFeed.setFeedChapterStart(maxChapters);
        bookFeed.setMaxChapters(maxChapters);
        new UpdateFeedChaptersTask(getActivity(), bookFeed){
            @Override
            protected void onSuccess(Boolean aBoolean) throws Exception {
                super.onSuccess(aBoolean);
                ToastUtil.show(getActivity(),"成功将 1本书加入养肥区");
                StatUploader.addToDB(buildStatRecord(ActionType.click,null,"加入养肥区_item"));
                afterFeedAdded(1);
                int sortMethod= AppPreferences.getLastSortTypeByUser();
                renderBooksSorted(sortMethod,false,false,"longClick");
            }
        }.execute();
    }

    /**
     * The larger of the stored chapter count and the online count, which is 0 when nothing was
     * fetched.
     */
    private int getChapterCount(BookUpdateInfo updateInfo){
        return updateInfo.getChapterCount() > getLastChapterCount(updateInfo.getBookId())? updateInfo
                .getChapterCount() : getLastChapterCount(updateInfo.getBookId());
    }

    private int getLastChapterCount(String bookId){
        BookInfo2 bookInfo2=getUpdateInfo(bookId);
        if(bookInfo2==null){
            return 0;
        }else {
            return bookInfo2.getLastChapterCount();
        }
    }

    public void fattenFeedPool(List<BookFeed> bookFeeds){
        List<BookFeed> poolBookList=new ArrayList<BookFeed>();
        BookFeed notitfyBook=null;
        for(BookFeed feed:bookFeeds) {
            // Fattened feeds in the pool that are due are moved out of it; the first of them
            // becomes the book named in the notification.
            if (feed.getFeedPool() == BookFeed.POOL_IN && feed.getFeedStatus() == BookFeed.STAUTS_FATTENED && isFeedDue(feed)) {
                if (notitfyBook == null) {
                    notitfyBook = feed;
                }
                feed.setFeedPool(BookFeed.POOL_OUT);
                poolBookList.add(feed);
            }
        }
        if (notitfyBook == null) {
            return;
        }
        Book book = notitfyBook.getBook();
        if(book == null){
            return;
        }
        String title;
        // Titles longer than 6 characters become the first 4, an ellipsis and the last 2. Example:
        // the 8-character title ABCDEFGH becomes ABCD...GH.
        if(book.getBookTitle()!=null && book.getBookTitle().length()>6){
            String copy = book.getBookTitle().substring(0, 4) + "..."; //截取前4位
            copy += book.getBookTitle().subSequence(book.getBookTitle().length() -2, book.getBookTitle().length()); //加上后两位
            title = copy;
        }else {
            title = book.getBookTitle();
        }

        // The count suffix is shown only when more than one book is due.
        String msgPoint="等"+poolBookList.size()+"本书";
        if(poolBookList.size()<=1){
            msgPoint="";
        }
        String content="《"+title+"》"+msgPoint+"已更新至指定章节！快去阅读吧！";
        Intent intent = BookDetailsActivity.createIntent(getActivity(), book, true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification intent replace the
        // extras of the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper.show(getActivity(), "养肥区书籍待杀！", content, pendingIntent);
        // The moved feeds are saved, and listeners are told afterwards even if saving fails.
        new SaveBookListTask(getContext(),poolBookList){
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                sendFeedUpdateEvent();
            }
        }.execute();
    }

    /**
     * Compares the day's first entry time with 18:00 today. A first entry before that is due.
     * Example: a first entry at 09:00 is due. After 18:00, the feed is due only if it fattened on
     * a different day from that entry, so one fattened earlier the same day waits.
     */
    private boolean isFeedDue(BookFeed feed){
        boolean isDue = false;
        long time=AppPreferences.getShareFirstInPerDay();
        Date std=new Date();
        std.setHours(18);
        std.setMinutes(0);
        std.setSeconds(0);
        Date firstDate=new Date(time);
        Logger.e("tag_feed","当天第一次进入 :"+firstDate.toString());
        if(firstDate.before(std)){
            Logger.e("tag_feed","养肥时间 : 18点前");
            isDue =true;
        }else{
            Date feedTime=new Date(feed.getFatenedLocalTime());
            Logger.e("tag_feed","养肥时间 :"+feedTime.toString());
            isDue = !DateUtil.isSameDay(firstDate,feedTime);
        }

        return isDue;
    }

    /**
     * Sends the feed-change event under this class's name; executeEvent's feed branch handles that
     * code.
     */
    private void sendFeedUpdateEvent(){
        sendEvent(new AppEvent(new EventScope(BookShelfFragment.class.getName()),SettingService.EVENT_WHAT_FEED_BACK_SHELF_CHANGE));
    }

    /**
     * Sorts the loaded books again without reading storage.
     */
    private void reloadAfterFeed(){
        int sortMethod=AppPreferences.getLastSortTypeByUser();
        renderBooksSorted(sortMethod,false,false,"EVENT_WHAT_FEED_BACK_SHLEF_CHANGE");
    }

    /**
     * Fetches the shelf operations tile once per instance when ads are on. Later renders reuse it
     * through bindOtherBanner(2), which skips the view statistic. A fetch error gives a null tile,
     * and bindOtherBanner then does nothing.
     */
    private void loadOtherBanner(){
        if(!AppPreferences.hasAdvertGdt()){
            Logger.e(TAG,"loadOther(),广告开关~关闭");
            return;
        }
        if(getActivity()==null){
            return;
        }
        if(operationBanner!=null){
            bindOtherBanner(2);
            return;
        }
        new BaseRoboAsyncTask<ShelfTag>(getActivity()){

            @Override
            protected ShelfTag run() throws Exception {
                ShelfTag result=null;
                try {
                    ShelfInfo shelfInfo = new BookApi().getBookShelfTag();
                    if (shelfInfo != null) {
                        result = shelfInfo.getShelfTag();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected boolean isOpened() {
                return false;
            }

            @Override
            protected void onSuccess(ShelfTag shelfTag) throws Exception {
                super.onSuccess(shelfTag);
                operationBanner=shelfTag;
                bindOtherBanner(1);
            }
        }.execute();
    }

    /**
     * Inserts the tile at row 0 unless row 0 already holds one, then redraws. Only the first
     * binding, with from 1, records a view.
     */
    private void bindOtherBanner(int from){
        if(operationBanner==null){
            return;
        }
        if(shelfAdapter==null){
            return;
        }
        if(shelfAdapter.getItemCount()>0&&(shelfAdapter.getItem(0).getData() instanceof ShelfTag)){
            return;
        }
        shelfAdapter.addItem(0,operationBanner, new SelectionState(editMode,false));
        shelfAdapter.notifyDataSetChanged();
        Logger.i(tag,"notifyItemChanged(3),from=bindOther(),运营配置广告");
        if(from==1) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("config", operationBanner);
            map.put("source", "运营配置");
            StatUploader.addToDB(buildStatRecord(ActionType.view, map, "书封广告_button"));
        }
    }

    /**
     * On the first successful add, shows the feed guide. From the multi-select path (from 2) it
     * also toggles edit mode, ending the edit session. Selection and check marks are cleared, and
     * the guide flag is saved.
     */
    public void afterFeedAdded(int from){
        if(!AppPreferences.isShareFeedGuideStep1()){
            showFeedGuideStep1();
            if(from==2){
                toggleEditMode();
            }
            for(AdapterItem item:shelfAdapter.getItems()){
                SelectionState state=(SelectionState) item.getState();
                state.setSelected(false);
                state.setChecked(false);
            }
            AppPreferences.setShareFeedGuideStep1(true);
        }
    }

    /**
     * First guide step over the whole screen. Tapping its area dismisses it, which opens the sort
     * menu and shows step two 300 ms later.
     */
    public void showFeedGuideStep1(){
        if(popupWindow!=null){
            popupWindow.dismiss();
            popupWindow=null;
        }
        ensureLayoutInflater();
        View view=layoutInflater.inflate(R.layout.popup_feed_guide_step1,null,false);
        int w=SupperApplication.getScreenWidth();
        int h=SupperApplication.getScreenHeight();
        popupWindow=new PopupWindow(view,w,h,false);
        view.findViewById(R.id.pop_feed_guide_setp1_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showSortPopup();
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFeedGuideStep2();
                    }
                },300L);
            }
        });
        int uh = DensityUtil.getStatusBarHeight(getActivity());

        view.setPadding(0,uh,0,0);
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().
                getColor(R.color.trans_black_75)));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
    }

    public void showFeedGuideStep2(){
        if(AppPreferences.isShareFeedGuideStep2()){
            return;
        }
        Logger.i("tag_feed","getFeedGuideStep2()");
        int w=DensityUtil.dip2px(getActivity(),15f);
        int uh = DensityUtil.dip2px(getActivity(),48f);
        int tt = DensityUtil.dip2px(getActivity(),90f);
        // Top padding places the hint below the status bar, the top bar and a 90 dp row, plus 4
        // px. Example at density 3 with a 72 px status bar: 72 + 144 + 270 + 4 = 490 px.
        uh = getStatusBarOffset()+uh+tt+4;

        ensureLayoutInflater();
        View view=layoutInflater.inflate(R.layout.popup_feed_guide_step2,null,false);
        int width=SupperApplication.getScreenWidth();
        int height=SupperApplication.getScreenHeight();
        // Kept in its own field so showing it does not dismiss the sort menu held in popupWindow.
        feedGuide2Popup=new PopupWindow(view,width,height,false);
        view.findViewById(R.id.pop_feed_guide_setp2_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedGuide2Popup.dismiss();
            }
        });
        view.setPadding(0,uh,w,0);
        feedGuide2Popup.setBackgroundDrawable(new ColorDrawable(getResources().
                getColor(R.color.trans_black_50)));
        feedGuide2Popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        feedGuide2Popup.setClippingEnabled(false);
        feedGuide2Popup.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
        // Marked as shown right away, so it appears at most once.
        AppPreferences.setShareFeedGuideStep2(true);
    }

    private void loadTopLeftAd(){
        if(!AppPreferences.hasAdvertGdt()){
            Logger.e(TAG,"loadTopLeftYYAd(),广告开关~关闭");
            return;
        }
        List<String> tags=new ArrayList<String>();
        tags.add("BookSelfLeftAd");
        new AdvPosListTask(getActivity(),tags){
            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                Logger.e("loadTopLeftYYAd","onException:"+e.getMessage());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                Logger.e("loadTopLeftYYAd","onFinally");
                List<List<PromoItem>> promoItemListList=getResultList();
                // Only the first item of the first list is used. Its tag is set before the
                // download, so a tap works as soon as the item is stored.
                if(promoItemListList!=null&&promoItemListList.size()>0){
                    List<PromoItem> promoItemList=promoItemListList.get(0);
                    if(promoItemList!=null&&promoItemList.size()>0){
                        final PromoItem promoItem=promoItemList.get(0);
                        if(promoItem!=null){
                            Logger.e("loadTopLeftYYAd","onFinally:operateAd suc.");
                            leftTopAdImage.setTag(promoItem);
                            String imgUrl=promoItem.getImg();
                            if(StringUtil.isEmpty(imgUrl)){
                                return;
                            }
                            // An address ending in .gif is shown animated; anything else is shown
                            // as a still image.
                            final boolean isGif=imgUrl.endsWith(".gif");
                            String folderPath= AppConfig.getInstance().getDownloadDir();
                            String filePath;
                            // The file name is the MD5 of the image address inside the download
                            // folder. A missing trailing slash is added so both folder forms give
                            // the same path.
                            if(folderPath.endsWith("/")){
                                filePath=folderPath+ Md5Util.toMd5(imgUrl);
                            }else{
                                filePath=folderPath+"/"+ Md5Util.toMd5(imgUrl);
                            }
                            final String toPath=filePath;
                            new DownloadFileTask(toPath,imgUrl){
                                @Override
                                protected void onSuccess(Object o) {
                                    Boolean result = (Boolean) o;
                                    super.onSuccess(result);
                                    if(result==null||(!result)){
                                        return;
                                    }
                                    try{
                                        leftAdLoaded=true;
                                        if(isGif){
                                            GifDrawable gifDrawable=new GifDrawable(toPath);
                                            leftTopAdImage.setImageDrawable(gifDrawable);
                                            Logger.e("loadTopLeftYYAd","load suc is gif.");
                                        }else{
                                            Uri uri=Uri.fromFile(new File(toPath));
                                            leftTopAdImage.setImageURI(uri);
                                            Logger.e("loadTopLeftYYAd","load suc is static.");
                                        }
                                        // Visible only at the root, matching setCurrentGroup.
                                        if(currentGroup.getGroupId()==createRootGroup().getGroupId()) {
                                            leftTopAdImage.setVisibility(View.VISIBLE);
                                        }else{
                                            leftTopAdImage.setVisibility(View.GONE);
                                        }
                                    }catch (Exception e){
                                        Logger.e("loadTopLeftYYAd","gif load fail:"+e.getMessage());
                                    }
                                }
                            }.execute();

                            // The view statistic is sent once the item is found, without waiting
                            // for the download.
                            HashMap<String,Object> map=new HashMap<String,Object>();
                            map.put("config",promoItem);
                            StatUploader.addToDB(buildStatRecord(ActionType.view,map,"导航栏左侧gif_button"));
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns null, so popup layouts are inflated without a parent view and handed whole to their
     * PopupWindow.
     */
    private ViewGroup getPopupParent(){
        return null;
    }

    /**
     * Fixed count of 3 returned to callers.
     */
    public static int getFixedHeaderCount(){
        return 3;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_shelf;
    }

    /**
     * Holds the fragment weakly. If it is gone, the task completes at once; otherwise it shows the
     * guide pointing at the record icon.
     */
    public static class RecordGuideTask extends ScheduledTask{
        private WeakReference<BookShelfFragment> fragmentRef;

        public RecordGuideTask(BookShelfFragment fragment){
            fragmentRef=new WeakReference<BookShelfFragment>(fragment);
        }

        @Override
        public void run() {
            BookShelfFragment fragment=fragmentRef.get();
            if(fragment==null){
                complete();
                return;
            }
            View view=fragment.readingRecordView.findViewById(R.id.fg_book_shelf_record_imv);
            fragment.showRecordGuide(view);
        }
    }

    /**
     * Same pattern as RecordGuideTask for showNewYearTip; completion comes from the popup's
     * dismiss.
     */
    public static class NewYearTipTask extends ScheduledTask{
        private WeakReference<BookShelfFragment> fragmentRef;
        public NewYearTipTask(BookShelfFragment fragment){
            fragmentRef=new WeakReference<BookShelfFragment>(fragment);
        }
        @Override
        public void run() {
            BookShelfFragment fragment=fragmentRef.get();
            if(fragment==null){
                complete();
                return;
            }
            fragment.showNewYearTip();
        }
    }

    /**
     * Handles the delayed switch message, holding the fragment weakly so a pending message does
     * not keep it alive.
     */
    private static class BannerSwitchHandler extends Handler{
        WeakReference<BookShelfFragment> fragmentRef;
        public BannerSwitchHandler(BookShelfFragment fragment){
            fragmentRef=new WeakReference<BookShelfFragment>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            // Pending copies are dropped first so only one switch runs per delay.
            removeMessages(msg.what);
            BookShelfFragment fragment=fragmentRef.get();
            if(fragment==null){
                return;
            }
            try {
                if(fragment.bannerHeaderView==null||UserInfo.hasGlobalFree()){
                    return;
                }
                // The "tag_0" and "tag_1" view tags set in the header layout decide which slot
                // comes next. A view with neither tag is not switched, but the next switch is still
                // scheduled.
                if (msg.what == fragment.msgBannerSwitch && fragment.bannerSwitcher != null) {
                    String tag=(String) fragment.bannerSwitcher.getCurrentView().getTag();
                    if("tag_0".equals(tag)){
                        fragment.bannerSwitcher.setDisplayedChild(1);
                    }else if("tag_1".equals(tag)){
                        fragment.bannerSwitcher.setDisplayedChild(0);
                    }
                    fragment.scheduleBannerSwitch();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Confirm callback that deletes the given folders; flag decides whether their books go too.
     */
    private class DeleteItemsCallback implements ConfirmDialog.DialogCallback{
        List<Integer> groupIds;
        boolean flag;
        @Override
        public void onOK(Bundle extra) {
            deleteItems(groupIds, null,flag);
        }

        DeleteItemsCallback(List<Integer> groupIds,boolean flag){
            this.groupIds=groupIds;
            this.flag=flag;
        }

        @Override
        public void onCancel(Bundle extra) {
        }
    }

    /**
     * Confirm callback that deletes one book with deleteBooks false.
     */
    private class DeleteBookCallback implements ConfirmDialog.DialogCallback{
        private Book book;
        @Override
        public void onOK(Bundle extra) {
            List<String> bookIds=new ArrayList<String>();
            bookIds.add(book.getBookID());
            deleteItems(null, bookIds,false);
        }

        DeleteBookCallback(Book book){
            this.book=book;
        }

        @Override
        public void onCancel(Bundle extra) {

        }
    }

    /**
     * Maps the chosen index back to the list built in showGroupMoveDialog; id -1 asks for a new
     * group name first.
     */
    private class GroupChoiceListener implements DialogInterface.OnClickListener{
        private List<BookGroup> groups=null;
        private List<String> bookIds;
        GroupChoiceListener(List<String> bookIds,List<BookGroup> groups){
            this.bookIds=bookIds;
            this.groups=groups;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            BookGroup g = groups.get(which);
            if(g.getGroupId()==-1){
                showGroupNameDialog((BookGroup) null, bookIds);
            }else {
                moveBooksToGroup(bookIds, g.getGroupId());
            }
        }
    }

    /**
     * Acts on the position of the chosen entry, so the menu array in onItemLongClick must
     * stay in the order open, delete without books, delete with books, rename.
     */
    private class GroupActionListener implements DialogInterface.OnClickListener{
        List<Integer> groupIds;
        private BookGroup group;
        public GroupActionListener(BookGroup group){
            groupIds=new ArrayList<Integer>();
            this.group=group;
            groupIds.add(group.getGroupId());
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which==0){
                setCurrentGroup(group);
                reloadGroup(group);
            }else if(which==1){
                showConfirmDialog(getActivity(),"提示","确认要删除"+group.getGroupName()+"这个分组吗？不包括该分组里面的书籍"
                        , new DeleteItemsCallback(groupIds,false));
            }else if(which==2){
                showConfirmDialog(getActivity(), "提示", "确认要删除" + group.getGroupName() + "这个分组吗？包括该分组里面的书籍"
                        , new DeleteItemsCallback(groupIds, true));
            }else if(which==3){
                renameGroup(group);
            }
        }
    }

    /**
     * Acts on the label of the tapped entry, so it works with every menu variant built in
     * onItemLongClick.
     */
    private class BookActionListener implements DialogInterface.OnClickListener{
        private Book book;
        View view;
        String[] items;
        BookActionListener(Book book,View view,String[] items){
            this.book=book;
            this.view=view;
            this.items=items;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String action=items[which];
            if("阅读".equals(action)){
                openBook(book,view);
            }else if("查看详情".equals(action)){
                if (book.isDownloadBook()) {
                    String bookId = book.getBookID();
                    if (StringUtil.isEmpty(bookId)) {
                        return;
                    }
                    // Details for downloaded books carry a source tag built from title, type and
                    // origin; imported books are only logged.
                    String from=BookShelfFragment.class.getSimpleName()+"_e_" + book.getBookTitle() + "_"+book.getBookType().name()+"_"+book.getBookFrom();
                    startActivity(BookDetailsActivity.createIntent(getActivity(), bookId, book.getBookTitle(), from));
                } else {
                    Logger.d(tag, book.getBookTitle() + " is imported book");
                }
            }else if("删除此书".equals(action)){
                showConfirmDialog(getActivity(),"提示","确认要删除"+book.getBookTitle()+"这本书吗？"
                        , new DeleteBookCallback(book));
            }else if("分享".equals(action)){
                shareHelper.setBookShareInfo(book);
                shareHelper.showShareDialog();
            }else if("移动至其它分组".equals(action)){
                List<String> bookIds=new ArrayList<String>();
                bookIds.add(book.getBookID());
                showGroupMoveDialog(bookIds);
            }else if("加入养肥区".equals(action)){
                addBookToFeed(book);
            }
        }
    }
}
