package com.pelverix.activity;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.core.sdk.core.EventScope;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.adt.AdvProxyByReadFullScreenVideo;
import com.pelverix.adt.AdvProxyByRewardVideo;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterItem;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.ReadStyleDao;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.TouchListener;
import com.pelverix.model.BookChapter;
import com.pelverix.model.PromoItem;
import com.pelverix.model.Book;
import com.pelverix.util.TtsManager;
import com.pelverix.widget.BatteryView;
import com.pelverix.widget.SharePreTextView;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.Adv_Type;
import com.yq.adt.NativeAdResponse;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.reader.ChapterCallback;
import commonutil.JsonUtil;
import state.ExistsState;
import state.LoadState;
import advert.BookAdv;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * Reading screen. One instance acts as its own click, touch, seek-bar, radio-group, permission,
 * chapter, reader and error callback. All static fields are shared by every instance in the
 * process.
 */
public class BookReadingActivityNew extends R2cActivity implements ChapterCallback,View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener,ErrorHandler,ReaderCallback,
        EasyPermissions.PermissionCallbacks {

    /**
     * Ad callback that forwards only clicks, through its activity field rather than the enclosing
     * instance. Present, fail and dismiss events are ignored.
     */
    private class BookAdCallback implements ADCallback {

        BookReadingActivityNew activity;

        @Override
        public void onAdClick(ClickModel clickModel) {
            activity.handleReaderAdClick(clickModel);
        }

        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }
    }
    
    /**
     * Forwards ad clicks to handleChapterAdClick and ignores every other ad event. Being an inner
     * class, it holds the enclosing activity.
     */
    private class AdClickCallback implements ADCallback {
        @Override
        public void onAdClick(ClickModel clickModel) {
            handleChapterAdClick(clickModel);
        }

        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }
    }

    /**
     * Behaves the same as AdClickCallback: clicks go to handleChapterAdClick and all other events
     * are dropped.
     */
    private class AdClickHandlerD implements ADCallback {

        @Override
        public void onAdClick(ClickModel clickModel) {
             handleChapterAdClick(clickModel);
        }

        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }
    }

    /**
     * Forwards only clicks, to handleBookAdClick on its own activity field. The other events are
     * ignored.
     */
    private class ChapterAdCallback implements ADCallback {

        BookReadingActivityNew activity;

        @Override
        public void onAdClick(ClickModel clickModel) {
            activity.handleBookAdClick(clickModel);
        }

        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }
    }

    /**
     * Inner receiver that writes into the enclosing activity's batteryView. It acts only on
     * ACTION_BATTERY_CHANGED and ignores any other action.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
                Bundle bundle = intent.getExtras();
                // The raw "level" extra is passed on without dividing by the "scale" extra, so the
                // view gets the level on the device's own scale.
                int current=bundle.getInt("level");// 获得当前电量
                batteryView.setPower(current);
            }
        }
    }

    /**
     * Countdown shown before a full-screen video. Each tick rewrites adCountdownText, and expiry
     * starts the video or skips it.
     */
    private class AdCountDownTimer extends CountDownTimer{

        AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // A CountDownTimer runs on its Handler regardless of the activity lifecycle.
            // Cancelling here stops further ticks from updating views of a destroyed activity.
            if(isDestroyed()){
                cancel();
                return;
            }
            // Integer division truncates the remaining time. For example, 14600 ms left shows as
            // 14s.
            String format = String.format(Locale.getDefault(),"(%ds) 后播放一段视频,可手动关闭", millisUntilFinished/1000L);
            adCountdownText.setText(format);
        }

        @Override
        public void onFinish() {
            playFullScreenVideoOrSkip();
        }
    }

    /**
     * Serializable layout values for a page. Only flag can change after construction; every other
     * field is fixed by the constructor.
     */
    private static class PageLayoutConfig implements Serializable {

        /**
         * Fixed so that serialized instances stay readable as long as the field layout is
         * unchanged.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Starts at 0 until setFlag is called.
         */
        private int flag = 0;

        private int backgroundColor;

        private int paddingTop;

        private int logoResId;

        private int borderResId;

        private int paddingGap;

        public PageLayoutConfig(int backgroundColor, int paddingTop,
                int logoResId, int borderResId, int paddingGap) {
            this.backgroundColor = backgroundColor;
            this.paddingTop = paddingTop;
            this.logoResId = logoResId;
            this.borderResId = borderResId;
            this.paddingGap = paddingGap;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public int getPaddingTop() {
            return paddingTop;
        }

        public int getLogoResId() {
            return logoResId;
        }

        public int getBorderResId() {
            return borderResId;
        }

        public int getPaddingGap() {
            return paddingGap;
        }
    }

    public static final String TAG = BookReadingActivityNew.class.getSimpleName();

    /**
     * Static, so registrations outlive any single activity instance. Every access goes through
     * listenersLock, because ArrayList is not thread-safe.
     */
    private static List<ErrorHandler> listeners = new ArrayList<>();

    private static final Object listenersLock = new Object();
    
    public static final EventScope LOGGER = new EventScope(BookReadingActivityNew.class.getName());
    
    /**
     * 把一个错误监听器添加到列表.
     *
     * @param errorHandler
     *            错误监听器,为空时忽略
     */
    public static void addListener(ErrorHandler errorHandler) {
        // Null is never stored, so getFirstListener returns null only when the list is empty.
        if (errorHandler == null) {
            return;
        }
        synchronized (listenersLock) {
            listeners.add(errorHandler);
        }
    }

    /**
     * 移除所有错误监听器.
     */
    public static void clearListeners() {
        // This is the only way to remove a listener, and it removes all of them at once.
        synchronized (listenersLock) {
            listeners.clear();
        }
    }

    /**
     * 获取第一个错误监听器.
     */
    public static ErrorHandler getFirstListener() {
        // Returns the earliest registration still present, because addListener only appends.
        synchronized (listenersLock) {
            if (listeners.size() == 0) {
                return null;
            }
            return listeners.get(0);
        }
    }

    public static ReaderStyle getReaderConfig() {
        // May be null until setReaderConfig has been given a non-null style.
        return readerConfig;
    }

    public static void setReaderConfig(ReaderStyle readerConfig) {
        // A null argument is ignored. Once set, the shared style can be replaced but never cleared
        // through this method.
        if (readerConfig == null) {
            return;
        }
        BookReadingActivityNew.readerConfig = readerConfig;
    }

    /**
     * volatile, so a style set on one thread is seen by readers on other threads.
     */
    private static volatile ReaderStyle readerConfig = null;

    /**
     * Static, so the list is shared across instances of this activity within the process.
     */
    private static List<ChapterItem> chapterList = null;

    private static int unsetChapterIndex = -100;

    private static String cachedBookKey = "";

    private void setCurrentBook(Book currentBook,String from) {
        // A null book is ignored and the previous currentBook is kept.
        if(currentBook!=null){
            String sf="";
            // sf stays "" in the log when the book has no BookSF.
            if(currentBook.getBookSF()!=null){
                sf= JsonUtil.getGson().toJson(currentBook.getBookSF());
            }
            // Logs the caller label and BookSF before the assignment, so every change of the
            // current book can be traced to its source.
            com.core.sdk.core.Logger.e(tag,"setCurBook(),from="+from+",sf="+sf);
            this.currentBook = currentBook;
        }
    }

    private Book getCurrentBook() {
        return this.currentBook;
    }

    /**
     * Builds the launch intent for reading a book. The book is always put under "book", even when
     * null. "book_id" is added only for a non-null book.
     */
    public static Intent createIntentForBook(Context context, Book book,
                                             boolean isFattenedBook) {
        Intent i;
        // With no caller context, the intent is built on SupperApplication.h() and given
        // FLAG_ACTIVITY_NEW_TASK, because there is no caller task for the activity to join.
        if (context != null) {
            i = new Intent(context, BookReadingActivityNew.class);
        } else {
            i = new Intent(SupperApplication.h(), BookReadingActivityNew.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Marks this as the normal entry action, so the receiving side can tell it apart from
        // other entry actions.
        i.setAction("ACTION_NORMAL_DEFAULT");
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        if (book != null) {
            bundle.putSerializable("book_id", book.getBookID());
        }
        i.putExtras(bundle);
        // Sent as a separate extra outside the bundle, so it is present even when book is null.
        i.putExtra("isFattenedBook", isFattenedBook);

        return i;
    }

    /**
     * Shortcut for createIntentForBook with isFattenedBook set to false.
     */
    public static Intent createIntent(Context context, Book book) {
        return createIntentForBook(context, book, false);
    }

    @InjectView(R.id.layout_reader_bottom_menu_night)
    View bottomMenuNight;

    @InjectView(R.id.layout_reader_bottom_menu_top_left_layout)
    View bottomMenuTopLeftLayout;

    @InjectView(R.id.layout_reader_bottom_menu_title)
    TextView bottomMenuTitle;

    @InjectView(R.id.layout_reader_progress_chapter_pre)
    View chapterPreView;

    @InjectView(R.id.layout_reader_progress_chapter_next)
    View chapterNextView;

    @InjectView(R.id.layout_reader_progress_chapter_title)
    TextView chapterTitleView;

    @InjectView(R.id.layout_reader_progress_show_index)
    TextView progressIndexText;

    @InjectView(R.id.layout_reader_progress_chapter_layout)
    View chapterLayout;

    @InjectView(R.id.layout_reader_progress_seekbar_day)
    SeekBar progressSeekBarDay;

    @InjectView(R.id.layout_reader_progress_seekbar_night)
    SeekBar progressSeekBarNight;

    @InjectView(R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;

    @InjectView(R.id.act_book_reading_battery_tv)
    BatteryView batteryView;

    @InjectView(R.id.act_book_reading_cur_time_tv)
    TextView curTimeText;

    @InjectView(R.id.act_book_reading_grobal_progress_tv)
    TextView globalProgressText;

    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton2;

    @InjectView(R.id.act_book_reading_top_panel)
    View topPanel;

    @InjectView(R.id.layout_reader_bottom_menu_night_iv)
    ImageView nightIcon;

    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView nightText;

    @Inject
    ReadRecordDao bookDb;

    @Inject
    ReadStyleDao readStyleStore;

    ViewGroup menuContainer;

    @Inject
    PageInfoPositionRecordDao pageInfoRecordDao;
    
    ImageView logoImage;

    @InjectView(R.id.layout_reader_share_btn)
    View shareBtn;

    @InjectView(R.id.layout_reader_share_root_layout)
    View shareRootLayout;

    @InjectView(R.id.layout_reader_share_top_close_iv)
    View shareCloseView;

    Bitmap backgroundBitmap;

    @InjectView(R.id.layout_reader_share_top_scroll_view)
    ScrollView shareTopScrollView;

    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    @InjectView(R.id.act_book_reading_rd_close)
    View luckyCloseView;

    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertContentImage;

    @InjectView(R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;

    /**
     * Bound to the same view id as advertContentImage, so both fields reference one view.
     */
    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertContentView;

    SecondaryTitle advertConfig;

    @InjectView(R.id.layout_reader_advert_top_banner_iv)
    LinearLayout advertTopBannerLayout;

    @InjectView(R.id.layout_reader_advert_tmp_1_tmp_two)
    View advertTmpLayout;

    @InjectView(R.id.layout_reader_advert_top_banner_ping_bi_view)
    View topBannerPingBiView;

    @InjectView(R.id.act_book_reading_adv_tips)
    TextView advTipsView;

    @InjectView(R.id.act_book_reading_gdt_banner_close_iv_layout)
    ViewGroup bannerCloseLayout;

    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;

    @InjectView(R.id.act_book_reading_gdt_banner_default_layout)
    View bannerDefaultLayout;

    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvert;

    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertFirst;

    ADRunnable adRunnable;

    FailModel failModel;

    PresentModel presentModel;

    ImageView qrCodeImage;
    
    SharePreTextView sharePreTextView;

    TextView bookTitleChapterTv;

    TextView bookChapterTv;

    @InjectView(R.id.layout_reader_bottom_menu_top_layout)
    View bottomMenuTopLayout;

    @InjectView(R.id.layout_reader_yuyin_seek_bar_day)
    SeekBar yuyinSeekBarDay;

    @InjectView(R.id.layout_reader_yuyin_seek_bar_night)
    SeekBar yuyinSeekBarNight;

    @InjectView(R.id.layout_reader_yuyin_timer_radio_group)
    RadioGroup timerRadioGroup;

    @InjectView(R.id.layout_reader_yuyin_speaker_more)
    View speakerMoreView;

    @InjectView(R.id.layout_reader_yuyin_exit)
    View yuyinExit;

    @InjectView(R.id.layout_reader_yuyin_time_15)
    RadioButton timeRadio15;

    @InjectView(R.id.layout_reader_yuyin_time_30)
    RadioButton timeRadio30;

    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton timeRadio60;

    @InjectView(R.id.layout_reader_yuyin_time_90)
    RadioButton timeRadio90;

    @InjectView(R.id.layout_reader_yuyin_page_next)
    ImageView pageNextImage;

    @InjectView(R.id.layout_reader_yuyin_page_pre)
    ImageView pagePreImage;

    @InjectView(R.id.layout_reader_yuyin_page_play_or_pause)
    ImageView playOrPauseImage;

    @InjectView(R.id.layout_reader_yuyin_speaker_1)
    TextView speaker1Text;

    @InjectView(R.id.layout_reader_yuyin_speaker_2)
    TextView speaker2Text;

    @InjectView(R.id.layout_reader_yuyin_speaker_3)
    TextView speaker3Text;

    @InjectView(R.id.layout_reader_bottom_menu_comments_count)
    TextView commentsCountText;

    @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
    RadioGroup banShiRadioGroup;

    @InjectView(R.id.layout_reader_share_bg_radio_group)
    RadioGroup bgRadioGroup;

    @InjectView(R.id.act_book_reading_bottom_info)
    ViewGroup bottomInfoLayout;

    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    private boolean freeReadTipShown;

    @InjectView(R.id.act_book_reading_rd_layout)
    View rdLayout;

    private Animator rotateForwardAnimator;

    private Animator rotateBackAnimator;

    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutCloseIv;

    private AdvProxyByReadFullScreenVideo fullScreenVideoAd;

    private View fullScreenAdView;

    private TextView adCountdownText;

    @InjectView(R.id.act_book_reading_self_banner_iv)
    private ImageView selfBannerImage;

    private String lastBannerImageUrl;

    private ADRunnable gdtBanner;

    private String bookId;

    private View bannerAdView;

    private AdvProxyByRewardVideo rewardVideoAd;

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoadingView;
    
    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;
    
    @InjectView(R.id.act_read_sel_start_iv)
    ImageView selStartIv;

    @InjectView(R.id.act_read_sel_end_iv)
    ImageView selEndIv;

    @InjectView(R.id.act_read_sel_canvas_sv)
    SelectionView selectionView;

    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;

    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;

    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduce;

    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar daySeekBar;

    @InjectView(R.id.layout_reader_style_seekbar_night)
    SeekBar styleSeekBarNight;

    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;

    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSettingView;

    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;

    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;

    @InjectView(R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;

    @InjectView(R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYunyin;

    @InjectView(R.id.layout_reader_bottom_menu_comments)
    View bottomMenuComments;

    private final AtomicInteger loadCounter=new AtomicInteger(0);

    private BatteryReceiver batteryReceiver = null;

    private int menuMarginTop = 0;

    private volatile Book currentBook = null;

    GlobalSearchAdapter globalSearchAdapter = null;

    private volatile int shelfAddedState = 0;

    private final int buyErrorCode=-13;

    private final String buyBookText="购买本书";

    private final AtomicLong pendingBuyFlag = new AtomicLong(0);

    private AtomicBoolean chapterNeedBuy = new AtomicBoolean(false);

    private volatile PageContent currentPage = null;

    private volatile int promotionsShowState=-1;

    private final AtomicLong turnCount = new AtomicLong(0);

    /**
     * 1000 * 60 * 2 = 120000 ms, which is two minutes.
     */
    private long autoPlayDelayMs=1000*60*2;

    private ReadRecord readRecord = null;

    private boolean initTaskRunning=false;

    private int awardUserTotal = 0;

    private final AtomicBoolean buyInProgress=new AtomicBoolean(false);

    private TouchListener touchListener = new ReaderTouchListener();

    private final int codeTen=10;

    private final int codeEleven=11;

    private final int codeTwelve=12;

    private final int codeOneHundredTen=110;

    private final int codeOneHundredEleven=111;

    private final int codeOneHundredTwelve=112;

    private final int codeOneHundredFourteen=114;

    ShareHelper readerHelper = null;

    private final AtomicLong lastDialogTime = new AtomicLong(0);

    private final AtomicInteger seekProgress=new AtomicInteger(-1);

    private final AtomicLong totalReadDuration=new AtomicLong();

    private volatile int readSeconds2 =0;

    private final AtomicLong lastOpenTime=new AtomicLong();

    /**
     * Expressed in seconds: 120 s equals the 120000 ms in autoPlayDelayMs.
     */
    private final int bannerShowSeconds=120;

    int advertState=0;

    private volatile String currentChapterId=null;

    private volatile int pendingChapterIndex=-1;

    private volatile TtsManager speechHelper=null;

    private TtsSynthesizerListener ttsListener=null;

    private volatile PageContent nextPage =null;

    private volatile ExistsState shelfState= ExistsState.unknow;

    private volatile List<BookChapter> cachedChapters=null;

    ScheduledExecutorService scheduler = null;
    ScheduledFuture           sleepTimerFuture = null;

    private final AtomicReference<BookAdv> pendingBanner = new AtomicReference<>();

    private final Map<String,String> shownButtonKeys = new HashMap<>();

    private BookChapter autoBuyChapter = null;

    private final String autoBuyFlagKey="AUTO_BUY_FLAG";

    private final AtomicBoolean screenOn=new AtomicBoolean(false);

    private volatile int ttsPageCount = 0;

    private final int codeMinusTwo=-2;
    private final int codeMinusThree=-3;

    private final int codeMinusOneTwoZeroFive=-1205;

    private final int codeMinusOneTwoZeroSix=-1206;
    
    private volatile AtomicLong readSeconds=new AtomicLong(0);

    SparseArray<TextView> pageTextViews = new SparseArray<>();

    private volatile String tmpSpeaker = null;

    private volatile boolean commentsLoading = false;

    private String lastCommentChapter = null;
    private final AtomicBoolean speechStopping=new AtomicBoolean(false);

    String currentFrom=null;

    private Bitmap cachedBitmap = null;

    private String cachedText = null;

    /**
     * 1000 * 15 = 15000 ms, which is fifteen seconds.
     */
    private long bannerChangeTime = 1000*15;

    private final AtomicBoolean bannerVisible=new AtomicBoolean(false);

    private final AtomicBoolean bannerLoaded=new AtomicBoolean(false);

    private final List<PromoItem> adItems=new ArrayList<>();

    private volatile Adv_Type bannerAdvType=Adv_Type.none;

    private int selfAdvertState=0;

    private final AtomicLong lastBannerShowTime=new AtomicLong(0);

    private final int codeMinusFour=-4;

    private Bitmap bannerBitmap=null;

    private LoadState loadStatus=LoadState.IDLE;

    private final AtomicInteger showCount=new AtomicInteger(0);

    private final AtomicInteger turnCount2=new AtomicInteger(0);

    private int chapterIndex=-1;

    private boolean touchNavEnabled=true;

    private final AtomicLong lastGdtChangeTime = new AtomicLong(0);

    private final String defaultSpeakerName="shuxiang";

    private boolean showBuyTip=false;

    NativeAdResponse nativeAd=null;

    AdClickHandlerD altAdCallback=null;

    AdClickCallback adCallback=null;

    ChapterAdCallback adCallback2=null;

    BookAdCallback chapterAdCallback=null;

    private Adv_Type advType=Adv_Type.none;

    private PresentModel presentModel2=null;

    private ClickModel clickModel=null;

    private AtomicInteger topBannerLoadState=new AtomicInteger(0);

    private final AtomicInteger adRequestCount=new AtomicInteger(0);

    private int remainingRewardCount=0;

    private boolean waitingForRewardAd=false;

    /**
     * ArrayList permits duplicates, so the same book id can appear more than once unless callers
     * check first.
     */
    private final List<String> buyedBookIds =new ArrayList<>();

    /**
     * WRITE_EXTERNAL_STORAGE is a dangerous permission, so on runtime-permission Android versions
     * the user has to grant it through a request.
     */
    final String[] storagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Identifies this request in the EasyPermissions result callbacks. It has to differ from any
     * other request code this activity uses.
     */
    private final int storagePermissionRequestCode = 6568;

    private boolean permissionAsked = false;

    public final AtomicLong lastActionTime = new AtomicLong(0);

    /**
     * volatile only publishes the map reference. HashMap itself is not thread-safe, so reads and
     * writes of its contents need extraParamsLock.
     */
    private static volatile HashMap<String,String> extraParams=null;

    private static final Object extraParamsLock=new Object();

}
