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
import enums.ExistsState;
import state.LoadState;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;
import ads.AdvConfigs;
import ads.AdvPosition;
import ads.AdvPositionList;
import ads.RewardRankInfo;
import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Toast;
import app.api.ApiClient;
import app.api.BookApi;
import app.data.UrlInfo;
import app.dialog.ShieldBackDialog;
import app.exception.AutoBuyException;
import app.exception.DownloadException;
import app.exception.ErrorCodeException;
import app.exception.ErrorCodeOnlyException;
import app.exception.LoginRequiredException;
import app.exception.ParseException;
import app.exception.ResultCode;
import app.exception.ServiceException;
import app.notch.NotchHelper;
import app.permission.PermissionManager;
import app.reader.PageBuilder;
import app.reader.Showable;
import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import app.task.TaskRunner;
import app.ui.holder.ThemeItemState;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Logger;
import com.core.sdk.core.PermissionResultListener;
import com.core.sdk.core.UITask;
import com.core.sdk.task.BackgroundTask;
import com.core.sdk.ui.adapter.AdapterItem;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.lg.qrcode.sample.CaptureActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelverix.adt.AdvProxyByChapterPageV2;
import com.pelverix.adt.AdvProxyByReadingBanner;
import com.pelverix.adt.AdvProxyByRewardVideoByNoAdv;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.base.SupperActivity;
import com.pelverix.core.ThemeManager;
import com.pelverix.core.wdiget.CurlView;
import com.pelverix.core.wdiget.ReaderView;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.fragment.PermissionDialogListener;
import com.pelverix.fragment.PermissionRequestDialog;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.BfdParams;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.model.BookNote;
import com.pelverix.model.BookSummary2;
import com.pelverix.model.FeatureFlags;
import com.pelverix.model.FontTheme;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.PurchaseInfo;
import com.pelverix.model.ReadLog;
import com.pelverix.model.ReadLogUploader;
import com.pelverix.model.RewardConfig;
import com.pelverix.model.TimeStamp;
import com.pelverix.model.TimeStampCache;
import com.pelverix.model.TtsResponse;
import com.pelverix.model.TtsVoice;
import com.pelverix.model.UserInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipInfo;
import com.pelverix.model.VipMembership;
import com.pelverix.model.WatchResetState;
import com.pelverix.service.SettingService;
import com.pelverix.task.RefreshUserInfoTask;
import com.pelverix.task.AddBookMarkTask;
import com.pelverix.task.AdvFlagTask;
import com.pelverix.task.BackgroundInitTask;
import com.pelverix.task.BookFreeCountTask;
import com.pelverix.task.BookLoadTask2;
import com.pelverix.task.BookSearchTask;
import com.pelverix.task.BuyBookTask;
import com.pelverix.task.BuyBookTask2;
import com.pelverix.task.BuyChapterTask;
import com.pelverix.task.CacheChaptersTask;
import com.pelverix.task.ChapterListTask;
import com.pelverix.task.DownloadChapterTask;
import com.pelverix.task.FattenedBookTask;
import com.pelverix.task.FontThemeLoadTask;
import com.pelverix.task.FreeTimeCache;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.LoadAdvertContentTask;
import com.pelverix.task.LoadAdvertSelfTask;
import com.pelverix.task.LoadBookTask;
import com.pelverix.task.LoadCommentNumTask;
import com.pelverix.task.LoadStoredValueTask;
import com.pelverix.task.LoadVipTask;
import com.pelverix.task.ReadBookTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.online.BuyedBookIdsTask;
import com.pelverix.task.online.ChapterUpdateTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandOpener;
import com.pelverix.util.LandRouter;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ScreenBrightnessUtil;
import com.pelverix.util.SearchResult;
import com.pelverix.util.ViewAnimations;
import com.pelverix.util.ScreenshotUtil;
import com.pelverix.util.WindowOverlayUtil;
import com.pelverix.widget.MyAppWidgetProviderNew;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.yq.adt.ADStyle;
import com.yq.adt.ADUtil;
import com.yq.adt.VideoADCallback;
import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.ErrorUtils;
import commonutil.NetworkUtil;
import commonutil.NumberUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;
import dialog.ConfirmDialog;
import dialog.DialogUtils;
import enums.BuyType;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import loading.LoadMode;
import network.NetworkStateEvent;
import org.apache.http.conn.ConnectTimeoutException;
import app.permission.PermissionCallback;
import recharge.Discount;
import recharge.RechargeConfig;
import com.pelverix.core.SkinManager;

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
    /**
     * 日志TAG
     */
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
     * Static, so it is shared by every instance of this activity and outlives any single one.
     */
    private static List<com.pelverix.core.BookChapter> chapterList = null;

    private static int targetCode = -100;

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


    // 底部
    @InjectView(R.id.layout_reader_bottom_menu_night)
    View bottomMenuNight;

    /**阅读菜单左侧布局**/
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
    TextView progressText;

    /**
     * 底部菜单,买书图标
     */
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

    ///////////分享//////////////////////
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
    /**Banner 广告配置**/
    SecondaryTitle advertConfig;

    /**阅读头部广告布局**/
    @InjectView(R.id.layout_reader_advert_top_banner_iv)
    LinearLayout advertTopBannerLayout;

    @InjectView(R.id.layout_reader_advert_tmp_1_tmp_two)
    View advertTmpLayout;
    /**阅读头部广告屏蔽View**/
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

    /**阅读底部VIP广告**/
    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvert;

    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertFirst;

    ADRunnable adRunnable;

    FailModel failModel;//1-正在拉广告,2-结束拉广告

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

    /**
     * 评论数量
     */
    @InjectView(R.id.layout_reader_bottom_menu_comments_count)
    TextView commentsCountText;

    @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
    RadioGroup banShiRadioGroup;

    @InjectView(R.id.layout_reader_share_bg_radio_group)
    RadioGroup bgRadioGroup;

    @InjectView(R.id.act_book_reading_bottom_info)
    ViewGroup bottomInfoLayout;

    /**
     * 分享view
     */
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    /**阅读页**/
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

    /**
     * 进度
     */
    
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

    /**
     * 样式布局
     */
    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;

    /**阅读设置界面**/
    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;
    //字体大小
    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduce;

    /**
     * 字号加
     */
    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar daySeekBar;

    @InjectView(R.id.layout_reader_style_seekbar_night)
    SeekBar styleSeekBarNight;

    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;

    FontThemeAdapter fontThemeAdapter;

    /**
     * 更多设置
     */
    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSettingView;

    /**
     * 底部菜单
     */
    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;

    /**
     * 更多图标
     */
    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;

    @InjectView(R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;

    //语音菜单
    @InjectView(R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYunyin;

    @InjectView(R.id.layout_reader_bottom_menu_comments)
    View bottomMenuComments;

    private final AtomicInteger adStateCounter=new AtomicInteger(0);

    private BatteryReceiver batteryReceiver = null;

    /**
     * 0 means the status bar height has not been measured yet; onResume fills it in.
     */
    private int menuMarginTop = 0;

    private volatile Book currentBook = null;

    GlobalSearchAdapter globalSearchAdapter = null;

    private volatile int shelfAddedState = 0;

    private final int buyErrorCode=-13;

    private final String buyBookText="购买本书";//弹框时间戳

    private final AtomicLong pendingBuyFlag = new AtomicLong(0);

    private AtomicBoolean chapterNeedBuy = new AtomicBoolean(false);

    private volatile PageContent cachedPage = null;

    private volatile int promotionsShowState=-1;

    private final AtomicLong turnCount = new AtomicLong(0);

    /**
     * 1000 * 60 * 2 = 120000 ms, which is two minutes.
     */
    private long autoPlayDelayMs=1000*60*2;

    private ReadRecord readRecord = null;

    /**
     * The record of the page shown when the reader was paused, compared in onResume.
     */
    private ReadRecord lastReadRecord = null;

    private boolean initTaskRunning=false;

    private int awardUserTotal = 0;

    /**
     * 正在买书
     */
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


	/**
	 * Set to the current time after each successful open in startBookOpenInitTask.
	 */
    private final AtomicLong lastOpenTime=new AtomicLong();

    /**
     * Expressed in seconds: 120 s equals the 120000 ms in autoPlayDelayMs.
     */
    private final int bannerShowSeconds=120;

    int advertState=0;

    private volatile String currentChapterId=null;

    private volatile int lastChapterIndex=-1;

    private volatile TtsManager speechHelper=null;

    private TtsSynthesizerListener ttsListener=null;

    private volatile PageContent pendingPageInfo =null;

    private volatile ExistsState shelfState= ExistsState.unknow;

    private volatile List<BookChapter> pendingChapters=null;

    ScheduledExecutorService scheduler = null;
    ScheduledFuture           sleepTimerFuture = null;

    /**
     * 缓存的幸运折扣信息
     */
    private final AtomicReference<Discount> pendingBanner = new AtomicReference<>();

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

    //扬声器试听高亮处理
    SparseArray<TextView> pageTextViews = new SparseArray<>();
    //切换扬声器
    private volatile String tmpSpeaker = null;

    /**
     * 评论加载中
     */
    private volatile boolean commentsLoading = false;

    private String lastCommentChapter = null;
    private final AtomicBoolean speechStopping=new AtomicBoolean(false);

    /**
     * Set when the listener moves speech to another chapter with the previous or next button.
     */
    private final AtomicBoolean speechChapterChanged = new AtomicBoolean(false);

    String currentFrom=null;

    private Bitmap cachedBitmap = null;

    private String cachedText = null;

    /**
     * 1000 * 15 = 15000 ms, which is fifteen seconds.
     */
    private long bannerChangeTime = 1000*15;


    /**
     * Mirrors shouldShowAdvert() as of the last refreshAdvertVisibility call.
     */
    private final AtomicBoolean bannerVisible=new AtomicBoolean(false);
    /**
     * Set only by the image listener: true on a non-null load, false on failure or cancel.
     */
    private final AtomicBoolean bannerLoaded=new AtomicBoolean(false);

    private final List<PromoItem> adItems=new ArrayList<>();//0为初始或失败,1为成功
    private volatile Adv_Type bannerAdvType=Adv_Type.none;

    private int selfAdvertState=0;
    /**
     * Time of the last banner rotation, used for the 30 s spacing.
     */
    private final AtomicLong lastBannerShowTime=new AtomicLong(0);

    private final int codeMinusFour=-4;

    private Bitmap bannerBitmap=null;

    private LoadState loadStatus=LoadState.IDLE;
    /**
     * Batch counters for bottom-banner view stats. Both are reset together on upload.
     */
    private final AtomicInteger showCount=new AtomicInteger(0);

    private final AtomicInteger turnCount2=new AtomicInteger(0);

    private int chapterIndex=-1;

    private boolean touchNavEnabled=true;
    /**
     * Time of the last successful banner swap, used by changeBannerView for throttling.
     */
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

    // 1 while the top banner is loading, 0 once an ad was chosen, -1 when none is available
    private AtomicInteger topBannerLoadState=new AtomicInteger(0);

    private final AtomicInteger adRequestCount=new AtomicInteger(0);

    private int remainingRewardCount=0;

    /**
     * True from a user request until the ad appears, fails, is dismissed or times out.
     */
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

    public static final EventScope EVENT_SCOPE = new EventScope(BookReadingActivityNew.class.getName());
    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntranceLayout;
    @InjectView(R.id.layout_reader_share_bg_radio_group)
    RadioGroup shareBgRadioGroup;
    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGridView;

    NativeAdResponse nativeAdResponse;

    private final List<String> stringList = new ArrayList<String>();

    public static Intent createIntentFromBookDetail(Context context, Book book) {
        Intent intent;
        // Without an activity context the intent is built from the application context. Android
        // then requires FLAG_ACTIVITY_NEW_TASK to start it.
        if (context != null) {
            intent = new Intent(context, BookReadingActivityNew.class);
        } else {
            intent = new Intent(SupperApplication.getInstance(), BookReadingActivityNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setAction("ACTION_CHANGE_INDEX_FROM_BOOK_DETAIL");
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        if (book != null) {
            bundle.putSerializable("book_id", book.getBookID());
        }
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Stores the id with putSerializable. The overload below uses putString under the same key.
     */
    public static Intent createIntentByBookId(Context context, String bookId) {
        Intent intent = new Intent(context, BookReadingActivityNew.class);
        intent.setAction("ACTION_NORMAL_DEFAULT");
        Bundle bundle = new Bundle();
        bundle.putSerializable("book_id", bookId);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent createIntentByBookId(Context context, String bookId, boolean needAddToShelf, String targetChapterId, int targetChapterIndex) {
        Logger.e("TAG_FILTER_ACTION", "createIntentByBookId(2)");
        Intent intent = new Intent(context, BookReadingActivityNew.class);
        intent.setAction("ACTION_NORMAL_DEFAULT");
        Bundle bundle = new Bundle();
        bundle.putString("book_id", bookId);
        // A chapter id takes precedence over an index. The index is passed only when it is 0 or
        // more, and is sent as a string.
        if (StringUtil.isNotEmpty(targetChapterId)) {
            bundle.putString("_target_chap_id_", targetChapterId);
        } else if (targetChapterIndex >= 0) {
            bundle.putString("_target_chap_index_", String.valueOf(targetChapterIndex));
        }
        bundle.putBoolean("_need_add_to_book_shelf_", needAddToShelf);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void applyStatusBarColor() {
        // The status bar color is set only on Lollipop and later: a dark color in night mode,
        // black otherwise.
        if (ActivityHelper.isAtLeastLollipop()) {
            ActivityHelper.setStatusBarColor(getWindow(),
                    isNightMode() ? getResources().getColor(R.color.col_101418) : Color.BLACK);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int enableNotchCode = NotchHelper.enableNotchDisplay(this);
        com.core.sdk.core.Logger.e(TAG,"onCreate(),notchStatus="+enableNotchCode);
        super.onCreate(savedInstanceState);
        // The ad skip timer starts at creation time.
        lastAdSkipTime.set(System.currentTimeMillis());
        initBannerChangeTime2();
        TimeStampCache.getInstance().put(PageName.yu_du, TimeStamp.getNewInstance());
        setDisableSwipe();
        // The reading themes are in place before the night-mode views read them.
        FontThemeLoadTask.populateThemes();
        updateNightModeViews();
        MyAppWidgetProviderNew.handleIntent(getIntent());
        initFullScreenVideoAd();
        clearChapterState();
        updateBackground();
        readerView.setSelectView(selStartIv, selEndIv, selectionView);
        readerView.setOnTextSelectedListener(this);
        readerView.setUserActionListener(this, this);

        readerHelper = new ShareHelper(this);
        readerHelper.setTaskType(5);
        styleRoot.setOnClickListener(this);
        fontSizeReduce.setOnClickListener(this);
        fontSizePlusView.setOnClickListener(this);
        moreSettingView.setOnClickListener(this);
        styleContentGroup.setOnClickListener(this);

        float bgLiVal = AppPreferences.getReaderPageLightness();
        // Maps page lightness to seekbar progress in steps of 0.005. For example 0.5 gives 0, 0.25
        // gives about 50 and 0.0 gives 100; float rounding can land one below because the cast
        // truncates.
        int bri = (int) ((0.5f - bgLiVal) / 0.005f);
        topPanel.setAlpha(bgLiVal);
        daySeekBar.setProgress(bri);
        daySeekBar.setOnSeekBarChangeListener(BookReadingActivityNew.this);
        styleSeekBarNight.setProgress(bri);
        styleSeekBarNight.setOnSeekBarChangeListener(BookReadingActivityNew.this);

        bottomMenuRoot.setOnClickListener(this);
        bottomMenuDir.setOnClickListener(this);
        bottomMenuNight.setOnClickListener(this);
        bottomMenuOptions.setOnClickListener(this);
        bottomMenuYunyin.setOnClickListener(this);
        bottomMenuComments.setOnClickListener(this);
        bottomMenuTopLeftLayout.setOnClickListener(this);
        chapterPreView.setOnClickListener(this);
        chapterNextView.setOnClickListener(this);
        progressSeekBarDay.setOnSeekBarChangeListener(this);
        progressSeekBarNight.setOnSeekBarChangeListener(BookReadingActivityNew.this);

        yuyinMenuRoot.setOnClickListener(this);
        yuyinSeekBarDay.setOnSeekBarChangeListener(BookReadingActivityNew.this);
        yuyinSeekBarNight.setOnSeekBarChangeListener(BookReadingActivityNew.this);
        initVoiceViewListeners();

        timerRadioGroup.setOnCheckedChangeListener(BookReadingActivityNew.this);
        yuyinExit.setOnClickListener(this);
        bottomMenuMore.setOnClickListener(this);

        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, intentFilter);

        buyButton2.setOnClickListener(this);
        addListener(this);
        rdLayout.setOnClickListener(this);
        rdLayoutCloseIv.setOnClickListener(this);
        // The stored TTS speed is applied to both the day and the night seekbar so they start in
        // step.
        int speed = AppPreferences.getTtsSpeedNum();
        yuyinSeekBarDay.setProgress(speed);
        yuyinSeekBarNight.setProgress(speed);
        shareBottomLayout.setOnClickListener(this);

        try {
            // Below API 19 there is no immersive sticky mode. When the system bars reappear,
            // message -13 is scheduled after 600 ms and the bottom menu is toggled.
            if (Build.VERSION.SDK_INT < 19) {
                getGlobalView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            sendEmptyMessageDelayed(-13, 600);
                            toggleBottomMenu();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ThemeManager.getInstance().applyTheme(getGlobalView());
        nightIcon.setSelected(isNightMode());
        // The label names the mode a tap switches to: "日间" while night mode is on, "夜间" otherwise.
        if (nightIcon.isSelected()) {
            nightText.setText("日间");
        } else {
            nightText.setText("夜间");
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        // ACTION_VIEW goes to the deep-link handler. The three reader actions need extras, and any
        // other action is ignored here.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            handleDeepLink(intent.getData());
        } else if ("ACTION_NORMAL_DEFAULT".equalsIgnoreCase(action) || "ACTION_OPEN_IN".equalsIgnoreCase(action)
                || "ACTION_CHANGE_INDEX_FROM_BOOK_DETAIL".equalsIgnoreCase(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                clearChapterState();
                Book book = (Book) bundle.getSerializable("book");
                setCurrentBook(book, "onCreate()");
                checkAndOpenBook(book, 1);
            } else {
                // Missing extras leave nothing to open, so closing the error dialog finishes the
                // activity.
                SupperActivity.showMessageDialog(BookReadingActivityNew.this, "错误提示", "参数异常，Book对象为空", "关闭", new DialogUtils.DialogCloseListener() {
                    @Override
                    public void onDismiss(Context context, Bundle bundle) {
                        BookReadingActivityNew.this.finish();
                    }
                }, null);
            }
        }
        loadAdvertContent2();
        loadAdvertConfig(1);
        loadUnlockConfig();
        loadRewardVideoAd(2);
        showStoragePermissionDialog();
    }


    private boolean isNightMode() {
        return ReaderStyle.isNightMode();
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideNavigationBar("onStart()");
    }

    /**
     * 隐藏导航栏
     */
    private void hideNavigationBar(String from) {
        // Adds the fullscreen flag before the system UI flags are applied.
        onPreStart();
        int val = 0;
        try {
            com.core.sdk.core.Logger.e(tag, "hideNavBySelf(),from=" + from);
            // API 19 and later use immersive sticky, so the bars stay hidden after a swipe; older
            // versions only get fullscreen layout and a hidden navigation bar.
            if (Build.VERSION.SDK_INT >= 19) {
                val = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                val = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            getWindow().getDecorView().setSystemUiVisibility(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same flags are also written into the window attributes. val stays 0 only if an
        // exception came before it was assigned, and then nothing is written.
        if (Build.VERSION.SDK_INT >= 19) {
            int hideSystemUiFlags = val;
            if (hideSystemUiFlags != 0) {
                Window window = getWindow();
                WindowManager.LayoutParams p = window.getAttributes();
                p.systemUiVisibility = hideSystemUiFlags;
                window.setAttributes(p);
            }
        }
    }

    protected void onPreStart() {
        addFullScreenFlag();
    }

    protected void onPreResume() {
        clearFullScreenFlag();
    }

    /**
     * 处理启动Intent
     */
    private void handleLaunchIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            handleDeepLink(intent.getData());
        } else if ("ACTION_NORMAL_DEFAULT".equalsIgnoreCase(action) ||
                "ACTION_OPEN_IN".equalsIgnoreCase(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                checkAndOpenBook((Book) bundle.getSerializable("book"), 2);
            } else {
                SupperActivity.showMessageDialog(BookReadingActivityNew.this, "错误提示", "参数异常，Book对象为空", "关闭", new DialogUtils.DialogCloseListener() {
                    @Override
                    public void onDismiss(Context context, Bundle bundle) {
                        BookReadingActivityNew.this.finish();
                    }
                }, null);
            }
        } else {
            if (AppConfig2.isDebugModel()) {
                ToastUtil.show(this, "参数异常,Action=" + action);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch one.
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    /**
     * 初始化本书的收费等信息
     */
    private void initBookState(final ReadRecord readRecord) {
        Book book = getCurrentBook();
        // Concatenation turns a null title into the text "null". Line breaks are stripped and the
        // cleaned title is written back to the book.
        String bookTitle = "" + book.getBookTitle();
        bookTitle = bookTitle.trim().replace("\r", "").replace("\n", "");
        this.bottomMenuTitle.setText(bookTitle);
        book.setBookTitle(bookTitle);
        boolean needProcessBackground = false;
        // For ONLINE books the buy icon is hidden only when the book uses whole-book purchase and
        // has no free part. Chapter loading then goes through reportPageAdView.
        if (book.getBookType() == Book.BookType.ONLINE) {
            if (book.notBatchBuy()) {//非全本购
                hideBuyIcon(false, "book.hasFree()||book.hasDiscount()");
            } else {
                if (book.hasFree()) {
                    hideBuyIcon(false, "book.hasFree()_22");
                } else {
                    hideBuyIcon(true, "ABCD");
                }
            }
            updateBuyIcon();
            ensureBuyInfoThen(new OpenBookRunnable(readRecord, "loadBuyHistoryByBookId()"));
        } else if (book.getBookType() == Book.BookType.EPUB && book.getBookScore() > 0) {
            VipMembership vipMembership = AppPreferences.getVipInfo();
            if (book.isVip() && vipMembership != null && vipMembership.getVipFreeTime() > 0) {
                hideBuyIcon(false, "vipUser read vipBook");
                needProcessBackground = true;
            } else {
                checkIsBought(book.getBookID(), new OpenBookRunnable(readRecord, "loadBuyHistoryForOld()"));
            }
        } else {
            if (book.getBookType() != Book.BookType.ONLINE) {
                if (book.getBookScore() == 0) {
                    hideBuyIcon(false, "book.getBookScore() == 0");
                }
            }
            needProcessBackground = true;
        }
        if (book.isDownloadBook()) {
            this.bottomMenuComments.setVisibility(View.VISIBLE);
        } else {
            this.bottomMenuComments.setVisibility(View.GONE);
        }
        //导入
        if (book.isImportedBook()) {
            hideBuyIcon(false, "book.isImportedBook2()");
        }

        // Set only on the paths that start no loading task of their own.
        if (needProcessBackground) {
            OpenBookRunnable task = new OpenBookRunnable(readRecord, "other");
            task.run();
        }
    }

    @Override
    public boolean handleException(Throwable e, String dialogTitle) {
        return handleExceptionDetail(e, 0, dialogTitle);
    }

    /**
     * 返回是否处理成功
     */
    private boolean handleExceptionDetail(Throwable e, int showMask, String from) {
        // A null throwable is treated as already handled.
        if (e == null) {
            return true;
        }
        final Book book = getCurrentBook();
        com.core.sdk.core.Logger.e(TAG, "handException(" + from + "):", e);

        // The error code travels under the "chapter_index" key. pendingBuyFlag is set only after
        // the book info refresh runs on the UI thread.
        if (e instanceof ErrorCodeException) {
            Bundle paramBundle = new Bundle();
            int exceptionCode = ((ErrorCodeException) e).getCode();
            paramBundle.putInt("chapter_index", exceptionCode);
            postRunOnUi(new UITask(this, paramBundle) {
                @Override
                public void run() {
                    refreshBookInfo(book);
                    pendingBuyFlag.set(1);
                }
            });
            return true;
        }
        String exName = e.getClass().getSimpleName();
        e.printStackTrace();
        // NetworkOnMainThreadException is matched by its simple class name. Like
        // ErrorCodeOnlyException, it restarts book opening from the reader's current record.
        if (e instanceof ErrorCodeOnlyException || "NetworkOnMainThreadException".equalsIgnoreCase(exName)) {
            startBookOpenInitTask(readerView.getCurrentReaderRecord(), false, "procressException(1)");
            return true;
        } else if (e instanceof LoginRequiredException) {
            LoginRequiredException loginRequiredException = (LoginRequiredException) e;
            if (loginRequiredException.getCode() == ResultCode.CODE_001) {
                startBookOpenInitTask(readerView.getCurrentReaderRecord(), false, "procressException(2)");
                return true;
            }
        } else if (e instanceof ServiceException) {
            // Only a downloaded book that is not ONLINE jumps to the detail screen and closes the
            // reader. Any other ServiceException falls through to the checks below.
            if (book != null && book.isDownloadBook() && book.getBookType() != Book.BookType.ONLINE) {
                postRunOnUi(new UITask(this) {
                    @Override
                    public void run() {
                        startActivity(BookDetailsActivity.createIntent(SupperApplication.getInstance(), book.getBookID(), book.getBookTitle(), BookReadingActivityNew.class
                                .getSimpleName()));
                        finish();
                    }
                });
                return true;
            }
        }
        // Checked after the earlier branches, so an exception that none of them returned for still
        // gets the auto-buy handling.
        if (e instanceof AutoBuyException) {
            final AutoBuyException ae = (AutoBuyException) e;
            if (book != null && book.isNeedBuyAll()) {
                postRunOnUi(new UITask(this, ae.getChapter()) {
                    @Override
                    public void run() {
                        refreshBookInfo(book);
                    }
                });
            } else {
                postRunOnUi(new UITask(this, ae.getChapter()) {
                    @Override
                    public void run() {
                        // Throttles the buy screen. It opens when no dialog time is recorded
                        // (value 0 or less) or more than 5000 ms (1000 * 5) have passed since it.
                        if (lastDialogTime.get() <= 0 || (System.currentTimeMillis() - lastDialogTime.get()) > 1000l * 5) {
                            BookChapter chapter = (BookChapter) getData();
                            gotoBuyActivity(getContext(), chapter, showMask, true, BookReadingActivityNew.class.getName());
                        }
                    }
                });
            }
            return true;
        }

        // Network failures count as handled. Outside debug builds the user sees nothing here.
        if (!NetworkUtil.isAvailable(SupperApplication.getInstance()) || e instanceof UnknownHostException ||
                e instanceof SocketTimeoutException ||
                e instanceof java.net.ConnectException ||
                e instanceof ConnectTimeoutException ||
                e instanceof DownloadException) {
            if (AppConfig2.isDebugModel()) {
                ToastUtil.show(SupperApplication.getInstance(), "请打开网络");
            }
            return true;
        }

        Logger.e(tag, "Exception:", e);
        // Outside debug builds any other error returns false, meaning not handled. In debug builds
        // a stack-trace dialog is queued instead.
        boolean draw = false;
        if (AppConfig2.isDebugModel()) {
            postRunOnUi(new UITask(this, e) {
                @Override
                public void run() {
                    // The dialog is skipped once the activity is finishing or destroyed, because a
                    // dialog cannot attach to a dead window.
                    if (!BookReadingActivityNew.this.isFinishing() && !destroyed) {
                        SupperActivity.showMessageDialog(BookReadingActivityNew.this, "error", ErrorUtils.getStackTrace((Exception) getData()), "ok", null, null);
                    }
                }
            });
            draw = true;

        }
        return draw;
    }


    private static void resetTargetCode() {
        targetCode = -100;
    }

    /**
     * 执行清除选择操作
     */
    private void clearSelection() {
        // Releases the speech helper and drops the reference, so it is created again on next use.
        // chapterNeedBuy is cleared as well.
        if (speechHelper != null) {
            speechHelper.release();
            speechHelper = null;
        }
        if (readerView != null) {
            readerView.resetSelectView();
        }
        chapterNeedBuy.set(false);
    }

    /**
     * Time in milliseconds of the last skip, failure or dismissal of the full-screen video.
     */
    public final AtomicLong lastAdSkipTime = new AtomicLong(0);

    /**
     * 跳转到单章购买界面
     */
    public void gotoBuyActivity(Context context, BookChapter chapter, int showMask, boolean needResetReader, String from) {
        Book book = getCurrentBook();
        // For a whole-book purchase, a paid chapter only refreshes the book info and never reaches
        // the single-chapter buy screens.
        if (book.isNeedBuyAll() && chapter != null && chapter.getCoin() > 0) {
            refreshBookInfo(book);
            return;
        }
        if (needResetReader) {
            resetReader();
        }
        // targetCode 12 means a buy screen is already open for result; this stops a second launch
        // until resetTargetCode sets it back to -100.
        if (targetCode == 12) {
            return;
        }
        PageContent pi = readerView.getDisplayPageInfo();
        if (pi != null) {
            ReadRecord currentReaderRecord = readerView.getHelper().getProgress();
            // Record the current page as pending before deciding. Unless showMask is 1 or the
            // reader sits at the very first position (showable 0, index 0), the first call only
            // stores the page and returns while no pending page exists or the pending one is full
            // screen. A later call then opens the buy screen.
            boolean needWaitNextPage = showMask != 1 && ((currentReaderRecord == null || currentReaderRecord.getShowableIndex() != 0 || currentReaderRecord.getIndexOfShowable() != 0)) && (pendingPageInfo == null || pendingPageInfo.isFullScreen());
            this.pendingPageInfo = pi;
            if (needWaitNextPage) {
                return;
            }
        } else {
            Logger.e(tag, "pi is null");
        }
        this.freeReadTipShown = PathUtil.getAdvertAutoBuyFlag(book.getBookID());

        String tmpCode = "";
        Intent intent = null;
        // tmpCode records which branch picked the buy screen (A to D). It is shown only as a toast
        // in test or debug builds.
        if (AppPreferences.hasAdvertGdt()) {
            if (ActivityHelper.isCompatibilityMode()) {
                intent = SignleBuyActivity.createIntent(context, book, chapter);
                tmpCode = "A";
            } else if (BookLoadTask2.hasAdvFlag(getCurrentBook().getBookID())) {
                intent = SignleBuyActivity.createIntent(context, book, chapter);
                tmpCode = "B";
            } else {
                intent = SignlePurchaseActivity.createIntent(context, book, chapter);
                tmpCode = "C";
            }
        } else {
            intent = SignleBuyActivity.createIntent(context, book, chapter);
            tmpCode = "D";
        }
        // Any failure while formatting or parsing the date is swallowed, so the buy screen still
        // opens.
        try {
            if ((AppConfig2.isTestModel() || AppConfig2.isDebugModel())
                    && Integer.parseInt(DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd")) <= 20190910L)
                ToastUtil.show(this, tmpCode, Toast.LENGTH_LONG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("from_class", from);
        SupperActivity.attachPageFrom(getPageFromUrl(), intent);
        // Request code 12 matches the targetCode set just below. The pending page is cleared only
        // once the buy screen has been started.
        startActivityForResult(intent, 12);
        pendingPageInfo = null;
        targetCode = 12;
        if (chapter != null) {
            autoBuyChapter = chapter;
            Logger.e("AUTO_BUY_FLAG", "gotoSignleBuyActivity(),跳转至充值页,chapterTitle=" + chapter.getTitle());
        }
        playBuyTipsIfNeeded("gotoSignleBuyActivity()");
    }
    @InjectView(R.id.layout_reader_yuyin_time_90)
    RadioButton yuyinTime90Button;
    @InjectView(R.id.layout_reader_yuyin_page_pre)
    ImageView yuyinPagePre;
    @InjectView(R.id.layout_reader_yuyin_page_play_or_pause)
    ImageView yuyinPlayOrPause;
    @InjectView(R.id.layout_reader_yuyin_speaker_1)
    TextView yuyinSpeaker1;
    @InjectView(R.id.layout_reader_yuyin_speaker_2)
    TextView yuyinSpeaker2;
    @InjectView(R.id.layout_reader_yuyin_speaker_3)
    TextView yuyinSpeaker3;
    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutClose;
    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar childProgressBar;
    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlus;
    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSetting;
    SparseArray<TextView> speakerViews;

    /**
     * The page is always ji_li_shi_pin. A null argument leaves its field unset.
     */
    public StatRecord createPageEvent(ActionType action, Object actionParams, String target) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.yu_du.name());
        record.setParentPage(getPageKey());
        record.addParamForPage(buildPageParams());
        record.setAction(action.name());
        // A null actionParams leaves the action params unset instead of serialising a null.
        if (actionParams != null) {
            record.setActionParams(JsonUtil.getGson().toJson(actionParams));
        }
        record.setTarget(target);
        return record;
    }

    private void incrementTurnCount() {
        turnCount.incrementAndGet();
        Logger.e(TAG, "setTurnCount(),at_total_turn_count=" + turnCount.get());
    }

    private void resetTurnCount() {
        turnCount.set(0L);
        Logger.e(TAG, "resetTunCount(),at_total_turn_count=0");
    }

    private Map<String, Object> buildPageParams() {
        Map<String, Object> params = new HashMap<>();
        Book book = this.getCurrentBook();
        if (book != null) {
            String bid = book.getBookID();
            // Imported books report their title as book_id and add import=1.
            if (book.isImportedBook()) {
                bid = book.getBookTitle();
                params.put("import", "1");
            }
            params.put("book_id", bid);
            params.put("book_source", book.getFromSource());

            Map<String, String> extra = book.getFromMap();
            // Entries from getFromMap() are put after book_id and book_source and replace them on
            // a shared key. page_name and number are put later still, so extras cannot replace
            // them.
            if (extra != null) {
                Set<String> keys = extra.keySet();
                for (String k : keys) {
                    params.put(k, extra.get(k));
                }
            }
        }
        params.put("page_name", "阅读页");
        params.put("number", turnCount.get());
        return params;
    }

    @Override
    public Map<String, Object> getBehaviorExtras() {
        return buildPageParams();
    }

    /**
     * 校验当前书籍是否合法.
     * <p>非法书籍, 会直接舍弃掉, 并结束activity.</p>
     */
    private void checkAndOpenBook(Book book, int preBookHandlerMode) {
        String _bookId;
        // Mode 3 takes the ID from the bookId field; every other mode takes it from the "book_id"
        // intent extra.
        if (preBookHandlerMode == 3) {
            _bookId = bookId;
        } else {
            _bookId = getIntent().getStringExtra("book_id");
        }

        // The field or intent ID wins. The passed book's own ID is used only when that ID is empty
        // and the book has a non-empty one.
        final String checkedBookId = StringUtil.isEmpty(_bookId) && book != null && StringUtil.isNotEmpty(book.getBookID())
                ? book.getBookID() : _bookId;

        // Without any ID nothing is loaded, and the activity stays open with whatever it already
        // shows.
        if (StringUtil.isEmpty(checkedBookId)) {
            return;
        }

        prefetchBookData(checkedBookId);

        // Mode 2 switches books in place. The same ID (case ignored) returns before any load task
        // runs. Otherwise chapter and reader state are cleared and the view switched before the
        // new book is set, so nothing of the old book is reused.
        if (preBookHandlerMode == 2) {
            Book _book = getCurrentBook();
            if (_book != null && checkedBookId.equalsIgnoreCase(_book.getBookID())) {
                return;
            }
            clearChapterState();
            resetShelfState();
            if (readerView != null) {
                readerView.changeToNewBook();
            }
            if (book != null) {
                setCurrentBook(book, "checkBookIsValid()");
            }
        }

        final String targetChapterId = getIntent().getStringExtra("_target_chap_id_");
        final String targetChapterIndex = getIntent().getStringExtra("_target_chap_index_");
        BookLoadTask2 priceBookTask = new BookLoadTask2(this, checkedBookId, book) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                onBookLoaded((Book) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                BookReadingActivityNew.this.showProgressDialog("");
            }

            protected void onBookLoaded(Book targetBook) throws Exception {
                super.onSuccess(targetBook);
                // A null result leaves the current book unchanged.
                if (targetBook != null) {
                    setCurrentBook(targetBook, "LoadBookByIdTask()");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Only mode 1, and only when the intent asks to add the book to the shelf, records
                // the single-book entry stat. A failure while building it is logged, and the rest
                // of onFinally still runs.
                if (preBookHandlerMode == 1) {
                    if (needAddToBookShelf()) {
                        setBgLoadingViewVisible(false, "checkBookIsValid()");
                        AppPreferences.markBookId(getBookId());
                        try {
                            // "invalid_chapter_id" suppresses the stat. An empty chapter ID still
                            // records it, just without chapter_id.
                            if (!"invalid_chapter_id".equalsIgnoreCase(targetChapterId)) {
                                StatRecord _record = createPageEvent(ActionType.view, null, "单本书投放进入阅读页");

                                Map<String, Object> _actionParam = new HashMap<>();
                                if (StringUtil.isNotEmpty(targetChapterId)) {
                                    _actionParam.put("chapter_id", targetChapterId);
                                }
                                if (StringUtil.isNotEmpty(targetChapterIndex)) {
                                    _actionParam.put("chapter_index", targetChapterIndex);
                                }
                                _actionParam.put("book_id", getBookId());
                                _record.addParamForAction(_actionParam);
                                StatUploader.addToDB2(_record);
                            }
                        } catch (Exception _e) {
                            _e.printStackTrace();
                        }
                    }
                }
                // The progress dialog is closed on both paths. A load that leaves no current book
                // finishes the activity. Otherwise shelf state is updated, and for fattened books
                // the extra task runs.
                BookReadingActivityNew.this.closeProgressDialog();
                if (getCurrentBook() != null) {
                    updateBookShelfState();
                    Intent intent = getIntent();
                    boolean isFattenedBook = intent.getBooleanExtra("isFattenedBook", false);
                    if (isFattenedBook) {
                        new FattenedBookTask(getContext(), checkedBookId).execute();
                    }
                } else {
                    BookReadingActivityNew.this.finish();
                }
            }
        };
        priceBookTask.setChapterId(targetChapterId).execute();
    }

    private boolean needAddToBookShelf() {
        // false when the intent lacks the extra.
        return getIntent().getBooleanExtra("_need_add_to_book_shelf_", false);
    }

    private void prefetchBookData(String bookId) {
        new BookFreeCountTask(this, bookId) {

        }.execute();
    }

    private void updateBookShelfState() {
        Book b = getCurrentBook();
        if (b == null) {
            return;
        }
        TaskRunner.reportEvent(b.getBookID(), app.event.ActionType.Read, b.getRequestId());
        StatUploader.addToDB(createPageEvent(ActionType.view, null, PageName.page_self.name()).addPageHistoryMap(getBehaviorExtras()));

        // Imported books skip both update checks and initialise at once.
        if (b.isImportedBook()) {
            initBookState(null);
            return;
        }
        boolean needUpdateChapterList = BookShelfFragment.needsChapterUpdate(b);
        boolean needUpdateToLastVersion = BookShelfFragment.hasNewVersion(b);
        if (!needUpdateChapterList && !needUpdateToLastVersion) {
            initBookState(null);
        } else {
            // When both are stale, the book is reloaded first. The update date is read afterwards
            // from the reloaded current book, then the chapter list is updated, and initBookState
            // runs from updateChapterList's onFinally.
            if (needUpdateChapterList && needUpdateToLastVersion) {
                LoadBookTask task = new LoadBookTask(this, b.getBookID()) {

                    @Override
                    protected void onFinally() throws RuntimeException {
                        super.onFinally();
                        long date = BookShelfFragment.getChapterUpdateDate(getCurrentBook().getBookID());
                        updateChapterList(date);
                    }
                };
                task.execute();
            } else {
                // With only one update needed, exactly one path is taken, and each ends in
                // initBookState from its task's onFinally.
                if (needUpdateChapterList) {
                    updateChapterList(BookShelfFragment.getChapterUpdateDate(b.getBookID()));
                }
                if (needUpdateToLastVersion) {
                    LoadBookTask lt = new LoadBookTask(this, b.getBookID()) {
                        @Override
                        protected void onFinally() throws RuntimeException {
                            super.onFinally();
                            BookReadingActivityNew.this.initBookState(null);
                            BookShelfFragment.sendRefreshEvent();
                        }
                    };
                    lt.execute();
                }
            }
        }
    }

    private void playBuyTipsIfNeeded(String from) {
        Logger.e(tag, "readCurChapterNeedBuyTips(),from=" + from + ",ab.get()=" + chapterNeedBuy.get() + ",ttsHelper is null = " + (speechHelper != null));

        // The volatile field is read once, so the check and the calls below use the same instance.
        TtsManager ttsManager = speechHelper;
        if (chapterNeedBuy.get() && ttsManager != null) {
            ttsManager.setText("本章需要购买");

            ttsManager.play(new SynthesizerListener() {
                @Override
                public void onSpeakBegin() {

                }

                @Override
                public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

                }

                @Override
                public void onSpeakPaused() {

                }

                @Override
                public void onSpeakResumed() {

                }

                @Override
                public void onSpeakProgress(int percent, int beginPos, int endPos) {

                }

                @Override
                public void onCompleted(SpeechError speechError) {
                    // The selection is cleared once the tip has finished speaking.
                    clearSelection();
                }

                @Override
                public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

                }
            });
        }
    }

    private void updateChapterList(long date) {
        Book targetBook = getCurrentBook();
        ChapterUpdateTask task = new ChapterUpdateTask(this, targetBook, date) {

            @Override
            protected void onSuccess(List<BookChapter> o) throws Exception {
                onChaptersLoaded(o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                BookReadingActivityNew.this.setBgLoadingViewVisible(true, "startUpdateChapterList");
            }

            protected void onChaptersLoaded(List<BookChapter> list) throws Exception {
                super.onSuccess(list);
                Logger.e(tag, "章节更新成功！");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Calling initBookState here, not in onChaptersLoaded, ties reader setup to task
                // completion rather than to a successful update.
                BookReadingActivityNew.this.initBookState(null);
                BookShelfFragment.sendRefreshEvent();
            }
        };
        task.execute();
    }

    private void scheduleAutoPlayTimer() {
        // Dropping any pending -2 message first keeps at most one auto-play timer queued, however
        // often this runs.
        removeMessage(-2);
        // The cap makes 120000 ms (two minutes) the longest delay. onResume clamps openTime to
        // 2..10, so an openTime of 5 gives 300000 ms and is cut to 120000 here. Every clamped
        // value therefore ends up at 120000.
        sendEmptyMessageDelayed(-2, Math.min(this.autoPlayDelayMs, 120000L));
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenOn.set(true);
        ADRunnable adRunnable = PageBuilder.getAdvertRunnable(true);
        if (adRunnable != null) {
            adRunnable.resume(null);
        }

        if (isSelfAdvType()) {
            changeSelfBannerView(presentModel);
        } else if (isSdkAdvType()) {
            // The SDK banner is refreshed only when touchNavEnabled is false; this method resets
            // it to false at the end.
            if (!touchNavEnabled) {
                changeBannerView(presentModel, "onResume()");
            }
        }
        loadAdvertConfig(2);
        updateBuyIcon();
        if (yuyinMenuRoot != null) {
            if (yuyinMenuRoot.getVisibility() == View.VISIBLE) {
                try {
                    loadSpeakers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        removeMessage(-2);
        readerView.onResume();
        ttsPageCount = 0;

        // The status bar height is measured once and reused while it is positive.
        if (menuMarginTop <= 0) {
            menuMarginTop = DensityUtil.getStatusBarHeight(this);
        }
        sendEmptyMessage(SettingService.WHAT_U);
        // Reload only when the record saved in onPause and the pending page's record differ by
        // key. pendingPageInfo is cleared afterwards in every case, so it is applied at most once.
        if (pendingPageInfo != null && lastReadRecord != null && readerView != null && readerView.getHelper() != null) {
            String oldRecord = lastReadRecord.toKey();
            ReadRecord newRecord = pendingPageInfo.getReadRecord();
            boolean needReloadPage =
                    newRecord != null && !newRecord.toKey().equals(oldRecord);
            if (needReloadPage) {
                BookNote note = pendingPageInfo.getSelection();
                if (note != null) {
                    readerView.getHelper().restorePosition(note);
                }
                readerView.loadCurPageInfoByFirst(TAG + "_onResume()");
                showCurChapterTitleAndProgress2();
                reloadBannerNow();
            }
            pendingPageInfo = null;
        }

        // openTime is treated as minutes and clamped to 2..10. A missing readerConfig gives 0,
        // which clamps up to 2.
        int openTime = readerConfig != null ? readerConfig.getScreenOpenTime() : 0;
        if (openTime > 10) {
            openTime = 10;
        } else if (openTime < 2) {
            openTime = 2;
        }
        autoPlayDelayMs = openTime * 60 * 1000;
        autoPlayDelayMs = autoPlayDelayMs == 0 ? 2 * 60 * 1000 : autoPlayDelayMs;
        try {
            scheduleAutoPlayTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        // Syncing runs for online books and also when no book is loaded yet. Imported books skip
        // it.
        if (userInfo2 != null) {
            Book book = getCurrentBook();
            if (book == null || !book.isImportedBook()) {
                refreshUserGold(userInfo2.getUserID());
            }
        }
        if (bottomMenuRoot.getVisibility() == View.VISIBLE) {
            clearFullScreenFlag();
        }
        touchNavEnabled = false;
        updateAdVisibility();
    }

    private void updateAdVisibility() {
        // The rd layout shows only when adStateCounter is zero, the reader helper exists and a
        // valid Discount is stored. Every other case hides it.
        boolean showAd = adStateCounter.get() == 0;
        if (showAd && this.readerView.getHelper() != null) {
            Discount rdInfo = AppPreferences.getRdInfo();
            if (rdInfo != null && rdInfo.isValid()) {
                rdLayout.setVisibility(View.VISIBLE);
                return;
            }
            rdLayout.setVisibility(View.GONE);
        } else {
            rdLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenOn.set(false);
        // The turn count behind the "number" stat restarts at zero on each pause.
        resetTurnCount();
        readerView.onPause();
        if (readerView.getHelper() != null) {
            PageContent pi = readerView.getCurPageInfo();
            if (pi != null && pi.getReadRecord() != null) {
                // Kept for the key comparison in onResume.
                lastReadRecord = pi.getReadRecord().copy();
            }
        }
        saveReadRecord(true);
        saveReadStyle(true);
    }

    private void saveReadRecord(boolean flush) {
        // Without a helper there is no reader position to save.
        if (readerView.getHelper() == null) {
            return;
        }
        try {
            Book b = getCurrentBook();
            if (readerView.getCurrentReaderRecord() != null) {
                ReadRecord record = readerView.getCurrentReaderRecord();
                ReadRecordAllListLoadTask.putReadRecord(b.getBookID(), record);
                bookDb.saveReadRecord(record);
                // -1 is passed when the intent carries no "book_index".
                int bookIndex = getIntent().getIntExtra("book_index", -1);
                BookShelfFragment.sendOpenBookEvent(b.getBookID(), bookIndex, this);
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    private void saveReadStyle(boolean useDb) {
        if (readerConfig == null) {
            return;
        }
        // true writes the style straight to the store; false only posts it through SettingService.
        if (useDb) {
            try {
                readStyleStore.saveReadStyle(readerConfig);
            } catch (Exception _e) {
                _e.printStackTrace();
            }
        } else {
            SettingService.sendReadStyleEvent(readerConfig, this);
        }
    }

    private void updateBackground() {
        try {
            if (isNightMode()) {
                // Night mode uses a fixed colour with alpha 0x80, about half opacity, instead of
                // the theme background.
                progressLoadingView.setBackgroundColor(0x800F0F0F);
            } else {
                try {
                    if (readerConfig == null) {
                        return;
                    }
                    FontTheme fontTheme = ThemeManager.getThemeById(getReaderConfig().getThemeId());
                    // A theme background resource takes precedence. A value of 0 or less falls
                    // back to the theme colour.
                    if (fontTheme.getBgRes() > 0) {
                        progressLoadingView.setBackgroundResource(fontTheme.getBgRes());
                    } else {
                        progressLoadingView.setBackgroundColor(fontTheme.getBgColor());
                    }
                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Banner stats are uploaded before the banners are closed.
        uploadBannerViewStats(-1);
        closeAllBanners("onDestroy()");
        try {
            ADRunnable f = MainActivity.getFragmentAd();
            if (f != null) {
                f.destroy();
            }
            f = MainActivity.getSecondaryAd();
            if (f != null) {
                f.destroy();
            }
            f = MainActivity.getPageAd();
            if (f != null) {
                f.destroy();
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
        saveReadDuration(1);
        if (shareBitmap != null) {
            if (!shareBitmap.isRecycled()) {
                shareBitmap.recycle();
            }
        }
        if (bannerBitmap != null) {
            try {
                // The image view lets go of the bitmap before it is recycled, so it does not draw
                // a recycled bitmap.
                this.selfBannerImage.setImageBitmap(null);
                bannerBitmap.recycle();
            } catch (Exception _e) {
                _e.printStackTrace();
            }
            bannerBitmap = null;
        }
        if (qrCodeImage != null) {
            qrCodeImage.setImageDrawable(null);
        }
        if (backgroundBitmap != null) {
            if (!backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
            }
        }
        ThemeManager.getInstance().unregister(getGlobalView());
        clearListeners();
        try {
            PageBuilder.clearNotes();
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
            if (globalSearchAdapter != null) {
                globalSearchAdapter.destory();
                globalSearchAdapter = null;
            }

            readerHelper.release2();
        } catch (Exception _e) {
            _e.printStackTrace();
        }
        ChapterListTask.flushRecord();
        resetShelfState();
        if (this.readerView != null) {
            this.readerView.destory();
        }
        try {
            if (cachedPage != null && cachedPage.getImage() != null && !cachedPage.getImage().isRecycled()) {
                cachedPage.getImage().recycle();
                cachedPage = null;
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
        super.onDestroy();
        // Runs after super.onDestroy(). An activity opened with "ACTION_OPEN_IN" before the user
        // has agreed hands over to GuideActivity.
        if ("ACTION_OPEN_IN".equalsIgnoreCase(getIntent().getAction())) {
            if (!SupperApplication.isAgreed()) {
                Intent _intent = GuideActivity.getStartIntent(getApplicationContext());
                startActivity(_intent);
            }
        }

        if (chapterList != null) {
            chapterList.clear();
        }
        readerConfig = null;
        cancelSleepTimer(true);
        if (topPanel != null) {
            // The top panel's alpha is stored as the reader lightness for the next session.
            AppPreferences.setReaderPageLightness(topPanel.getAlpha());
        }

        if (this.fullScreenVideoAd != null) {
            this.fullScreenVideoAd.destroy();
            this.fullScreenVideoAd = null;
        }
        MainActivity.sendPushInitEvent();
    }

	/**
	 * Static, so every instance of this screen shares it with each ReadBookTask it starts.
	 */
	private static volatile ReaderStyle readerStyle;

	@InjectView(R.id.act_book_reading_rd_layout_close_iv)
	View rdCloseView;

	@InjectView(R.id.act_book_reading_progress_loading)
	View loadingView;

	@InjectView(R.id.act_book_reading_progress_layout_child_pro)
	ProgressBar loadingProgressDay;

	@InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
	ProgressBar loadingProgressNight;


	@InjectView(R.id.layout_reader_style_seekbar_day)
	SeekBar styleSeekBarDay;




	@InjectView(R.id.layout_reader_share_ban_shi_radio_group)
	RadioGroup shareStyleRadioGroup;


	@InjectView(R.id.layout_reader_bottom_vip_advert)
	ImageView vipAdvertIv;


	private boolean freeTipDisabled;


	/**
	 * Static and replaced on every applied PageBuilder, so it holds the chapter list of the book
	 * opened last in any instance.
	 */
	private static List<com.pelverix.core.BookChapter> chapters=null;

	private static String lastBookId="";

	private final List<String> idList = new ArrayList<String>();

	@InjectView(R.id.layout_reader_style_font_size_plus)
	TextView fontSizePlusTv;

	@InjectView(R.id.layout_reader_yuyin_page_next)
	ImageView ttsPageNextIv;

	private boolean isOpeningBook;

	String pageSource;

	@InjectView(R.id.act_book_reading_gdt_banner_group)
	RelativeLayout bannerGroup;

	BookAdCallback bookAdCallback;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		refreshAdvertVisibility();
		final Book book=getCurrentBook();
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode,data);
		// Handled before resetTargetCode(), and it returns whatever the result code is. The share
		// API above has already seen the result.
		if(requestCode==CHECK_WRITE_PERMISSION_REQ_CODE){
			if (Build.VERSION.SDK_INT >= 23) {
				if (Settings.System.canWrite(this)) {
					startOrResumeTts();
				} else {
					ToastUtil.show(this, "未获取到权限，导致初始化失败！");
				}
			}
			return;
		}


		// Only a successful result stops here. Any other result falls through to the checks below.
		if(requestCode==41394){
			if(resultCode==RESULT_OK){
				loadVipInfo();
				return;
			}
		}

		// The search task runs asynchronously, and execution continues to resetTargetCode() and
		// the remaining checks.
		if (requestCode==114){
			if(data!=null){
				final SearchResult.SearchResultItem searchResultItem=(SearchResult.SearchResultItem)data.getSerializableExtra("search_result");
				if(searchResultItem==null) return;
				new ReadBookTask(this,book,readerConfig,searchResultItem.getChapterIndex(),searchResultItem.getTextIndex())
				{
					@Override
					protected void onSuccess(Object object) throws Exception {
						applyResult((PageBuilder)object);
					}

					@Override
					protected void onPreExecute() throws Exception {
						setBgLoadingViewVisible(true,"onActivityResult_GLOBAL_SEARCH");
					}
					protected void applyResult(PageBuilder pageBuilder) throws Exception
					{
						applyPageBuilder(pageBuilder);
					}

					@Override
					protected void onFinally() throws RuntimeException
					{
						setBgLoadingViewVisible(false,"onActivityResult_GLOBAL_SEARCH");
					}

					@Override
					protected void onException(Exception ex) throws RuntimeException
					{
						if(!handleExceptionDetail(ex,1,TAG+"_onActivityResult()")){
							super.onException(ex);
						}
					}
				}.execute();
			}
		}

		this.resetTargetCode();
		if (requestCode == 112) {
			if (Build.VERSION.SDK_INT >= 23) {
				if (Settings.System.canWrite(this)) {
					if(styleSeekBarDay!=null&&styleSeekBarDay.getVisibility()==View.VISIBLE) {
						// Floors the brightness at 5, so a slider at 0 applies 5.
						setScreenBrightness(Math.max(styleSeekBarDay.getProgress(), 5));
					}
					if(styleSeekBarNight!=null&&styleSeekBarNight.getVisibility()==View.VISIBLE){
						setScreenBrightness(Math.max(styleSeekBarNight.getProgress(), 5));
					}
				}
			}
			return;
		}
		// Purchase results are handled whatever the result code, before the RESULT_OK filter
		// below.
		if(requestCode==12){
			if(resultCode==RESULT_OK){
				//购买成功
				if(!this.freeTipDisabled&&PathUtil.getAdvertAutoBuyFlag(book.getBookID())){
					ToastUtil.show(this,"可在【阅读菜单】-【设置】中\n关闭“免费阅读（有广告）”功能");
				}
				int chapterIndex=data.getIntExtra("start_chapter_id_index",0);
				int oldChapterIndex=-1;
				if(readerView!=null){
					PageContent pageContent=readerView.getCurPageInfo();
					if(pageContent!=null&&pageContent.getReadRecord()!=null){
						ReadRecord pageRecord=pageContent.getReadRecord();
						if(pageRecord!=null){
							oldChapterIndex=pageRecord.getChapterIndex();
						}
					}
				}
				ReadRecord readRecord=new ReadRecord();
				readRecord.setChapterIndex(chapterIndex);
				readRecord.setBookId(book.getBookID());
				// Reading chapter 5 and buying 5 reopens nothing. Buying 3 reopens with the record
				// marked uploaded. Buying 7 opens 7 at its first page.
				if(oldChapterIndex!=-1){
					if(chapterIndex==oldChapterIndex){//如果购买的章节是当前章节，则不刷新Reader
						// This also skips refreshReaderIfNeeded().
						return ;
					}
					if(oldChapterIndex>chapterIndex){
						readRecord.setUploaded(true);
					}else
					if(oldChapterIndex<chapterIndex){//如果是查看以下章节，需要设置从头开始读
						readRecord.setShowableIndex(0);
						readRecord.setIndexOfShowable(0);
					}
				}
				startBookOpenInitTask(readRecord,false,"onActivityResult(buy)");
				refreshReaderIfNeeded(false);

			}else if(readerView!=null&&readerView.getHelper()!=null){
				BookChapter bookChapter;
				if(book!=null&&book.isNeedBuyAll()){
					try {
						ReadRecord re=readerView.getCurrentReaderRecord();
						if(re!=null) {
							// Cancelled purchase of a buy-all book: if the chapter after the
							// current one exists and costs coins, the screen closes. For example,
							// current index 4 checks index 5 only when 5 <= size-1.
							if(chapters!=null){
								int index=re.getChapterIndex()+1;
								if(index<=chapters.size()-1){
									bookChapter=chapters.get(index).getBook();
									if(bookChapter.getCoin()>0){
										finish();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				// With no reader view or helper, a cancelled purchase closes the screen.
				finish();
			}
			return;
		}
		// Every request code below is acted on only after a successful result.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 10) {
			if ("ACTION_BOOK_DIR".equals(data.getAction())) {
				// A missing "index" extra reads as -1 and shows the error toast.
				int chapterIndex = data.getIntExtra("index", -1);
				if (chapterIndex >= 0) {
					changeChapterIndex(chapterIndex);
				} else {
					ToastUtil.show(this, "参数错误,请重试!chapterIndex=" + chapterIndex);
				}
			} else if ("ACTION_BOOK_MARK".equals(data.getAction())) {
				final BookGroupInfo bookGroupInfo = (BookGroupInfo) data.getSerializableExtra("data");
				if (bookGroupInfo == null) return;
				new ReadBookTask(this.getApplicationContext(),book,readerConfig,bookGroupInfo)
				{
					@Override
					protected void onSuccess(Object object) throws Exception {
						applyResult((PageBuilder)object);
					}

					@Override
					protected void onPreExecute() throws Exception {
						setBgLoadingViewVisible(true,"ACTION_BOOK_MARK");
					}
					protected void applyResult(PageBuilder pageBuilder) throws Exception
					{
						applyPageBuilder(pageBuilder);
					}

					@Override
					protected void onFinally() throws RuntimeException
					{
						setBgLoadingViewVisible(false,"ACTION_BOOK_MARK");
					}
				}.execute();
			} else if ("ACTION_BOOK_NOTE".equals(data.getAction())) {
				BookNote bookNote = (BookNote) data.getSerializableExtra("data");
				if (bookNote == null) return;
				ReadRecord curReadRecord = readerView.getCurrentReaderRecord();
				// Without a current record, a new one carrying only the book id is positioned at
				// the note's page start.
				if (curReadRecord == null) {
					curReadRecord = new ReadRecord();
					curReadRecord.setBookId(book.getBookID());
				}
				curReadRecord.setChapterIndex(bookNote.getChapterIndex());
				curReadRecord.setShowableIndex(bookNote.getPageStartShowableIndex());
				curReadRecord.setIndexOfShowable(bookNote.getPageStartIndexOfShowable());
				startBookOpenInitTask(curReadRecord, false,"onActivityResult(笔记)");
			}
		} else if (requestCode == 11) {
			BookNote bookNote = (BookNote) data.getSerializableExtra("data");
			PageBuilder.addNote(bookNote);
			loadCurrentPage(false);
		}else if (requestCode== 111){
			if (Build.VERSION.SDK_INT>=23) {
				if (Settings.canDrawOverlays(SupperApplication.getInstance())) {
					AppPreferences.setTipsForEye(true);
					WindowOverlayUtil.show(this);
					Map<String,String> map=new HashMap<String,String>();
					map.put("version_code",""+ SettingService.getVersionCode());
					MobclickAgent.onEventValue(SupperApplication.getInstance(),"EYE_COUNT_BY_OPEN",map,1);
				} else {
					ToastUtil.show(this,"未获取到“允许在其它应用的上层显示”权限，护眼模式将不能正常使用");
				}
			}
		}
	}

	/**
	 * The record always starts at the chapter's first page. Negative or out-of-range indexes, or
	 * an empty chapter list, return without opening anything.
	 */
	private void changeChapterIndex(int chapterIndex){
		if(chapterIndex<0) return;
		final Book book=getCurrentBook();
		ReadRecord readRecord=new ReadRecord();
		readRecord.setBookId(book.getBookID());
		readRecord.setChapterIndex(chapterIndex);
		readRecord.setShowableIndex(0);
		readRecord.setIndexOfShowable(0);
		if(chapters==null||chapters.size()==0||chapterIndex>=chapters.size()) return;
		if(book.getBookType()==Book.BookType.ONLINE){
			// Books that are free, or a global free status, skip every purchase check.
			if(book.hasFree()||UserInfo2.hasGlobalFree()){
				startBookOpenInitTask(readRecord,false,"procressChangeChapterIndex(1)");
			}else{
				boolean needBuy=false;
				if(book.isVip()){
					VipMembership vipMembership=AppPreferences.getVipInfo();
					// A VIP book opens directly only when VIP info exists with free time above
					// zero. Otherwise it goes on to the per-chapter check.
					if(vipMembership==null||vipMembership.getVipFreeTime()<=0){
						needBuy=true;
					}
					if(!needBuy){
						startBookOpenInitTask(readRecord,false,"procressChangeChapterIndex(2)");
						return;
					}
				}
				BookChapter chapter=null;
				if(chapters==null&&this.readerView.getHelper()!=null){
					chapters=this.readerView.getHelper().getChapters();
				}
				int status;
				if(chapters!=null&&chapters.size()>0&&(chapterIndex<chapters.size())){
					chapter=chapters.get(chapterIndex).getBook();
					// A chapter that is missing, costs no coins or is already downloaded opens
					// without purchase.
					if(chapter==null||chapter.getCoin()<=0||isChapterDownloaded(chapter)){
						needBuy=false;
					}else{
						// Purchase is required when auto-download for the computed pay number does
						// not return STATUS_OK.
						int payNum=R2aActivity.calcChapterPayInfo(chapter,chapter.getCoin(),book).getPayNum();
						status=DownloadOnlineFreeBookTask.canAutoDownload(chapter, book, payNum);
						needBuy=status!= DownloadOnlineFreeBookTask.STATUS_OK;
					}
				}else{
					needBuy=false;
				}
				if(needBuy){
					gotoBuyActivity(this,chapter,1, true, BookReadingActivityNew.class.getName());
				}else{
					startBookOpenInitTask(readRecord,false,"procressChangeChapterIndex(3)");
				}
			}
		}else{
			startBookOpenInitTask(readRecord,false,"procressChangeChapterIndex(4)");
		}
	}

	private void startBookOpenInitTask(final ReadRecord readRecord,final boolean needDownload,final String from){

		// A call made while a book is still opening is dropped, not queued. The flag is cleared
		// only in onFinally, which runs after success and after failure.
		if (isOpeningBook) return;
		final Book book=getCurrentBook();
		isOpeningBook=true;
		checkShelfState(book);
		new ReadBookTask(this,book,readerConfig,readRecord,needDownload)
		{

			@Override
			protected void onSuccess(Object object) throws Exception
			{
				applyResult((PageBuilder)object);
			}

			@Override
			protected void onPreExecute() throws Exception
			{
				setBgLoadingViewVisible(true,"startBookOpenInitTask_"+from);
			}

			protected void applyResult(PageBuilder pageBuilder) throws Exception
			{
				// The book is re-read from the task first, so the code below sees the downloaded
				// version.
				if(this.isDownloadMode()){
					Book book= getBook();
					setCurrentBook(book,"BookOpenInitTask()");
					RewardRankInfo rewardRankInfo=getResult2();
					if(rewardRankInfo!=null){
						awardUserTotal=rewardRankInfo.getAwardUserTotal();
					}
				}
				ReadRecord curReadRecord=getReadRecord();
				if(curReadRecord!=null){
					// A record at position 0/0 means the start of a chapter, so both progress bars
					// go back to 0.
					if(curReadRecord.getShowableIndex()==0&&curReadRecord.getIndexOfShowable()==0){
						progressSeekBarDay.setProgress(0);
						progressSeekBarNight.setProgress(0);
					}
				}

				// The free toast comes before the page is applied, and buyInProgress is set only
				// after it.
				if(this.isDownloadMode()){
					showFreeToast();
				}
				applyPageBuilder(pageBuilder);
				if(this.isDownloadMode()){
					buyInProgress.set(true);
				}
				if(chapterNeedBuy.get()){
					restartSpeech();
				}
				final Book book=getCurrentBook();
				// shelfAddedState moves from 0 to 1 only for EPUB books, so the shelf is notified
				// at most once per instance.
				if(BookReadingActivityNew.this.shelfAddedState==0&&book!=null){
					if(book.getBookType()==Book.BookType.EPUB) {

						int index=getIntent().getIntExtra("book_index",-1);

						BookShelfFragment.sendBookReloadEvent(book.getBookID(),BookReadingActivityNew.this,index);
						BookReadingActivityNew.this.shelfAddedState=1;
					}
				}
				BookReadingActivityNew.this.lastOpenTime.set(System.currentTimeMillis());
			}

			@Override
			protected void onException(Exception ex) throws RuntimeException {
				Book curBook=getCurrentBook();
				// In download mode, a network-type failure on an online book shows a network
				// dialog. Dismissing it closes the screen and skips the generic handling below.
				if(this.isDownloadMode()&&curBook.getBookType()== Book.BookType.ONLINE){
					if(!NetworkUtil.isAvailable(SupperApplication.getInstance())||ex instanceof UnknownHostException||ex instanceof SocketTimeoutException||ex instanceof ConnectException||ex instanceof ConnectTimeoutException||ex instanceof DownloadException){
						SupperActivity.showMessageDialog(BookReadingActivityNew.this, "错误提示", "网络不好,请检查网络设置\n重新获取","关闭", new DialogUtils.DialogCloseListener() {
							@Override
							public void onDismiss(Context context, Bundle data) {
								BookReadingActivityNew.this.finish();
							}
						} , null);
						return;
					}
				}
				if(!handleExceptionDetail(ex,1,TAG+"_startBookOpenInitTask("+from+")")){
					SupperActivity.showMessageDialog(BookReadingActivityNew.this, "错误提示", getErrorMessage(ex),
							"关闭", new DialogUtils.DialogCloseListener() {
								@Override
								public void onDismiss(Context context, Bundle data) {
									BookReadingActivityNew.this.finish();
								}
							}, null);
				}
			}


			@Override
			protected void onFinally() throws RuntimeException
			{
				isOpeningBook=false;
				if(this.isDownloadMode()){
					updateBookBuyInfo(getCurrentBook());
				}
				// The chapter list is filled only when empty. The shared static list comes first,
				// then the reader's own list.
				if(chapterItems==null
						||chapterItems.size()==0){
					if(chapters!=null&&chapters.size()>0){
						setChapterItems(chapters);
					}else{
						if(getReader()!=null&&getReader().getChapters()!=null){
							setChapterItems(getReader().getChapters());
						}
					}
				}
				// In download mode, when isFinished() is true the overlay stays up and a
				// loading-timeout message is posted after 50000 ms, which is 50 s.
				if(this.isDownloadMode()){
					if(!isFinished()) {
						setBgLoadingViewVisible(false, "startBookOpenInitTask-2");
					}else{
						sendEmptyMessageDelayed(SettingService.WHAT_LOADING_TIMEOUT,50000);
					}
				}else {
					setBgLoadingViewVisible(false, "startBookOpenInitTask-3");
				}
				refreshReaderIfNeeded(false);
				showFreeToast();
				updateCommentsCount(true);
				if(this.isDownloadMode()){
					refreshLuckyDiscountEntrance();
				}
			}
		}.execute();
	}

	/**
	 * Visibility is changed only when it differs from the current value.
	 */
	private void setBgLoadingViewVisible(boolean visible,String from){
		Logger.e(tag ,"setBgLoadingViewVisible("+visible+"),from="+from);
		if(visible){
			if(isNightMode()){
				if(loadingProgressDay.getVisibility()!=View.GONE) {
					loadingProgressDay.setVisibility(View.GONE);
				}
				if(loadingProgressNight.getVisibility()!=View.VISIBLE) {
					loadingProgressNight.setVisibility(View.VISIBLE);
				}
				// Night mode uses a fixed, half-transparent (alpha 0x80) dark backdrop instead of
				// the theme background.
				loadingView.setBackgroundColor(0x800F0F0F);
			}else{
				if(loadingProgressDay.getVisibility()!=View.VISIBLE) {
					loadingProgressDay.setVisibility(View.VISIBLE);
				}
				if(loadingProgressNight.getVisibility()!=View.GONE) {
					loadingProgressNight.setVisibility(View.GONE);
				}
				// Day mode uses the theme background, with theme id "1" when no reader listener
				// exists. Errors are only printed, so the overlay is still shown.
				try {
					FontTheme fontTheme=ThemeManager.getThemeById(getReaderConfig()!=null?getReaderConfig().getThemeId():"1");
					if(fontTheme.getBgRes()>0){
						loadingView.setBackgroundResource(fontTheme.getBgRes());
					}else{
						loadingView.setBackgroundColor(fontTheme.getBgColor());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(loadingView.getVisibility()!=View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		}else{
			if(loadingView.getVisibility()!=View.GONE) {
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	private void applyPageBuilder(PageBuilder pageBuilder){
		if(pageBuilder==null) return;
		final Book book=getCurrentBook();
		setReaderConfig(pageBuilder.getSettings());
		initFontThemes();
		// The static chapter list is replaced here as well.
		setChapterItems(chapters=pageBuilder.getChapters());
		if(book!=null){
			lastBookId=book.getBookID();
		}
		// The helper must be set before the first page loads. If that load fails, the error is
		// printed and the progress is still updated.
		readerView.setHelper(pageBuilder);
		refreshLuckyDiscountEntrance();
		try {
			readerView.loadCurPageInfoByFirst(TAG+"_updateHelper()");
			showCurChapterTitleAndProgress2();
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateReadingProgress(null, "3");
		// attach the touch listener only once
		if(readerView!=null&&readerView.getMyTouchListener()==null){
			readerView.setMyTouchListener(touchListener);
		}
	}

    /**
     * Keeps one chapter list shared by all instances of this screen. The call does nothing when
     * the list is null or empty or the book ID is empty. A list for the cached book key (compared
     * ignoring case) always replaces the held one. A list for any other book is taken only when
     * nothing is held yet, so a stored list is not overwritten by another book's chapters.
     */
    /**
     * Forgets the chapter lists held for the book read before.
     */
    private void clearChapterState() {
        chapterList = null;
        chapters = null;
    }

    /**
     * The opened book's chapters also replace the static chapter list, which the title and
     * progress read.
     */
    @Override
    public void setChapterItems(List<com.pelverix.core.BookChapter> chapterItems) {
        super.setChapterItems(chapterItems);
        if (chapterItems != null) {
            chapterList = chapterItems;
        }
    }

    public static void cacheChapters(String bookID,List<com.pelverix.core.BookChapter> chapterList){
        if(chapterList!=null && chapterList.size()!=0 && !StringUtil.isEmpty(bookID)){
            if(StringUtil.isNotEmpty(BookReadingActivityNew.lastBookId) && BookReadingActivityNew.lastBookId.equalsIgnoreCase(bookID)){
                BookReadingActivityNew.chapterList=chapterList;
            }else{
                if(BookReadingActivityNew.chapterList==null || BookReadingActivityNew.chapterList.size()==0)
                    BookReadingActivityNew.chapterList=chapterList;
            }
        }
    }

    /**
     * Shows the play icon while speech is paused and the pause icon otherwise. The tint follows
     * night mode so the icon stays visible on either background.
     */
    private void refreshPlayIcon() {
        if (speechHelper == null || speechHelper.isPaused()) {
            playOrPauseImage.setImageResource(R.drawable.yunyin_play);
        } else {
            playOrPauseImage.setImageResource(R.drawable.yunyin_pause);
        }

        if (ReaderStyle.isNightMode()) playOrPauseImage.setColorFilter(getResources().getColor(R.color.ls_b_r_img_col_night));
        else
            playOrPauseImage.setColorFilter(getResources().getColor(R.color.col_353C46));
    }

    private Map<String, String> buildAdExtras() {
        Map<String, String> extras = new HashMap<>();
        extras.put("_s_from_m_address_e_", PageName.yu_du.name());
        extras.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(getIntent(), null));
        Map<String, Object> pageParams = buildPageParams();
        // The URL parameters are added as JSON only when there are some, so the extras never carry
        // an empty parameter entry.
        if (pageParams != null && pageParams.size() > 0) {
            extras.put("KEY_FROM_URL_PARAMS", JsonUtil.getGson().toJson(pageParams));
        }
        return extras;
    }
    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView bottomMenuNightText;
    /**
     * The value 0 is treated as "not loaded" by the reload and stats checks.
     */
    private volatile int bannerAdState;

    private void afterBatchBuy() {
        setBuyType(BuyType.batch_buy);
        hideBuyDialog();
        // 0 and 8 are View.VISIBLE and View.GONE. The buy dialog is hidden only if it is showing,
        // before the bottom menu is toggled.
        if (this.buyDialogView.getVisibility() == 0) {
            this.buyDialogView.setVisibility(8);
        }
        toggleBottomMenu();
        onBatchBuyClick();
    }

    @Override
    public void onClick(View v) {
        // The branches above super.onClick handle their views without calling the base class.
        // Every view after it goes through super.onClick first.
        if (v == rdLayout) {
            startActivity(R1Activity.createIntent(this, this.getClass().getName()));
            return;
        }
        if (v == rdLayoutCloseIv) {
            adStateCounter.set(1);
            rdLayout.setVisibility(View.GONE);
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_more_setting) {//更多里面的阅读设置
            this.dismissPopupWindow();
            startActivity(BookReadSetting.createIntent(this,readerConfig,getCurrentBook()));
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_download_chapters) {//章节下载
            // Chapter lookup order: first the chapter ID from the current page text, then the
            // chapter index from the page's read record, then the reader's current record, then 0.
            // If the reader view is null the index stays -1. Lookup errors are only logged, and
            // the download screen still opens.
            int cIndex=-1;
            int currentPageIndex=0;
            String currentChapterID=null;
            try{
                if(readerView!=null){
                    PageContent pageContent=readerView.getCurPageInfo();
                    if(pageContent!=null){
                        currentChapterID=pageContent.getText();
                        ReadRecord pageRecord=pageContent.getReadRecord();
                        cIndex=pageRecord!=null?pageRecord.getChapterIndex():-1;
                    }
                    if(cIndex==-1){
                        ReadRecord readRecord=readerView.getCurrentReaderRecord();
                        cIndex=readRecord!=null?readRecord.getChapterIndex():currentPageIndex;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            if(StringUtil.isNotEmpty(currentChapterID)) {
                startActivity(BatchDownloadActivity.newIntentByChapterId(this,this.getCurrentBook(),  currentChapterID));
            }else {
                startActivity(BatchDownloadActivity.newIntentByChapterIndex(this,this.getCurrentBook(),  cIndex));
            }
            return;
        }
        if (vipAdvert==v){
            // The literal text "null" is sent as the chapter ID whenever the current page cannot
            // be read, so the stat record always has a chapter_id value.
            String chapterID="null";
            try{
                chapterID=readerView.getCurPageInfo().getText();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatUploader.addToDB(this.createPageEvent(ActionType.click,null,"去广告_button").addParamForAction("chapter_id",chapterID));
            goToOpenVip();
            return;
        }
        if (bannerCloseLayout==v){
            String chapterID="null";
            try{
                chapterID=readerView.getCurPageInfo().getText();
            }catch(Exception e){
                e.printStackTrace();
            }
            // The close click is recorded with position, book and ad source before the ad dialog
            // opens.
            StatRecord record=this.createPageEvent(ActionType.click,null,"关闭广告_button").addParamForAction("chapter_id",chapterID);
            record.addParamForAction("position","底部");
            record.addParamForAction("book_id",this.getCurrentBook().getBookID());
            record.addParamForAction("source", GuideActivity.advTypeName(currentAdvType()));
            StatUploader.addToDB(record);
            showAdDialog(this,"onClick()");
            return;
        }
        super.onClick(v);
        Book currentBook = this.getCurrentBook();
        if (v==this.advertContentImage){
            // A self-served banner is reported and opened only when an ad config was loaded. The
            // landing target carries the page-origin extras.
            if (this.advertConfig!=null){
                uploadBannerClick(Adv_Type.self);
                JumpTarget jumpTarget=this.advertConfig.getLand();
                jumpTarget.setTempIntentData(buildAdExtras());
                LandOpener.dispatchLand(this,jumpTarget);
            }
            return;
        }
        if (v==this.audioEntrance){
            String chapterID="null";
            try{
                chapterID=readerView.getCurPageInfo().getText();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatUploader.addToDB(this.createPageEvent(ActionType.click,null,"幸运折扣_button").addParamForAction("chapter_id",chapterID));
            startActivity(R1Activity.createIntent(this, "阅读界面-折扣入口"));
            return;
        }
        if (v==this.luckyCloseView){
            String chapterID="null";
            try{
                chapterID=readerView.getCurPageInfo().getText();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatUploader.addToDB(this.createPageEvent(ActionType.click,null,"关闭幸运折扣_button").addParamForAction("chapter_id",chapterID));
            audioEntrance.setVisibility(View.GONE);
            // Marks today's discount as dismissed after hiding the entrance.
            AppPreferences.markNewUserDiscountToday();
            return;
        }
        // The click is consumed so a tap inside the share panel does not reach any later branch.
        if (v == this.shareBottomLayout){//分享底部
            return;
        }
        if (this.buyDialogView==v){//购买提示弹窗
            // The flag drops from 1 to 0, so one pending buy triggers at most one reload. Reading
            // restarts only when the current page has no segments to show.
            if (this.pendingBuyFlag.get()==1){
                this.pendingBuyFlag.decrementAndGet();
                PageContent curPageContent=readerView.getCurPageInfo();
                if(curPageContent==null || curPageContent.getSegments()==null || curPageContent.getSegments().size()<=0){
                    this.startBookOpenInitTask(this.createProgressRecord(), false,"onClick(buyBookDialogLayout)");
                }
            }
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_book_detail) {//更多-->书籍详情
            DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "书籍详情");
            this.dismissPopupWindow();
            this.startActivity(BookDetailsActivity.createIntent(this, currentBook, BookReadingActivityNew.class.getSimpleName() + "_" + currentBook.getBookTitle() + "_" + currentBook.getBookType().name() + "_" + currentBook.getBookFrom()));
            toggleBottomMenu();
            return;
        }
        if (v == this.speaker1Text || v == this.speaker2Text || v == this.speaker3Text) {
            selectVoice((TextView) v,true);
            return;
        }
        if (v == this.playOrPauseImage) {
            if (this.speechHelper != null) {
                // A tap while speaking pauses. A tap while paused, or before any playback,
                // prepares the engine first if needed and then plays. In any other play state
                // nothing changes except the redraw and the icon refresh.
                if (this.speechHelper.isPlaying()) {
                    this.speechHelper.pause();
					DroidUtil.reportEventWithKeyValue("Speaking_Operation", "暂停");
				} else if (speechHelper.isPaused() || this.speechHelper.getState() == TtsManager.PlayState.none) {
                    if (this.speechHelper.isReady()) {
                        this.speechHelper.play();
                    } else {
						this.speechHelper.applyPreferences();
						this.speechHelper.play();
                    }
					DroidUtil.reportEventWithKeyValue("Speaking_Operation", "播放");
				}
                // Redraws so the highlighted segment matches the new speech state.
                readerView.reDraw(this.speechHelper.getContent());
                refreshPlayIcon();
            }
            return;
        }
        if (v == this.pagePreImage) {
            // The speech chapter-change flag is set before the boundary check, so it stays set
            // even when the first-chapter toast stops the move.
            speechChapterChanged.set(true);
            if (ReaderStyle.isNightMode()) this.playOrPauseImage.setColorFilter(getResources().getColor(R.color.ls_b_r_img_col_night));
            else
                this.playOrPauseImage.setColorFilter(getResources().getColor(R.color.col_353C46));
            if (readerView != null && readerView.getHelper() != null) {
                if (readerView.getCurrentReaderRecord().getChapterIndex() == 0) {
                    ToastUtil.show(this, "当前已是第一章");
                    return;
                }

                ReadRecord readRecord = readerView.getCurrentReaderRecord();

                if (readRecord != null) {
                    changeChapterIndex(readRecord.getChapterIndex() - 1);
				    DroidUtil.reportEventWithKeyValue("Speaking_Operation", "上一章");
                }
            }
            return;
        }
        if (v == this.pageNextImage) {
            // As with the previous chapter, the flag is set before the last-chapter check.
            speechChapterChanged.set(true);
            if (ReaderStyle.isNightMode()) this.playOrPauseImage.setColorFilter(getResources().getColor(R.color.ls_b_r_img_col_night));
            else
                this.playOrPauseImage.setColorFilter(getResources().getColor(R.color.col_353C46));
            if (readerView != null && readerView.getHelper() != null) {
                if (readerView.getCurrentReaderRecord().getChapterIndex() >= readerView.getHelper().getChapterCount() - 1) {
                    ToastUtil.show(this, "当前已是最后一章");
                    return;
                }
                ReadRecord readRecord = readerView.getCurrentReaderRecord();
                if (readRecord != null) {
                    changeChapterIndex(readRecord.getChapterIndex() + 1);
				}
				DroidUtil.reportEventWithKeyValue("Speaking_Operation", "下一章");
			}
			return;
		}

		if(v==this.shareCloseView){//关闭分享
            clearSharePreview();
			return;
		}
		if (v==shareBtn){
            shareSelectText();
			return;
		}

		if (v == speakerMoreView) {//打开语音引擎设置
            // Speech is paused before the engine settings screen opens. Failures to open it are
            // only logged.
            try {
                if (this.speechHelper != null) {
                    this.speechHelper.pause();
                }
                SpeechUtility.getUtility().openEngineSettings("tts");
            } catch (Exception es) {
                es.printStackTrace();
            }
            return;
        }
        if (v == this.bottomMenuMore) {
			DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "更多");
            rotateMoreIconForward();
            showReaderMenuPopup();
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_market_tv) {//更多里面的书签
            DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "添加书签");
            this.dismissPopupWindow();
            this.addBookMark();
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_share) {//更多-》分享
            DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "分享本书");
            this.dismissPopupWindow();
            // The previous share bitmap is recycled before new share info is set and the dialog
            // shown. The bottom menu closes only if it is open.
            this.readerHelper.recycleBitmap();
            this.readerHelper.setBookShareInfo(currentBook);
            this.readerHelper.showShareDialog();
            if(this.bottomMenuRoot.getVisibility()==View.VISIBLE){
                this.toggleBottomMenu();//到分享时，关闭菜单
            }
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_search_tv) {//更多-》全文搜索
            DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "全文搜索");
            this.dismissPopupWindow();
            toggleBottomMenu();
            // 0x72 is the request code for the search result.
            startActivityForResult(BookReadSearchActivity.createIntent(this, currentBook), 0x72);
			return;
		}

		if (v == this.fontSizeReduce) {
			decreaseFontSize();
			return;
		}
		if (v == this.fontSizePlusView) {
			increaseFontSize();
			return;
		}
		if (v == this.bottomMenuDir) {//底部目录菜单
			DroidUtil.reportEventWithKeyValue("Read_Tabbar_Click","目录");
			ReadRecord readRecord = this.readerView.getCurrentReaderRecord();
			// Without a reader record there is no chapter index to open the directory at, so the
			// user only gets a toast.
			if (readRecord == null) {
				ToastUtil.show(this, "helper 未初始化成功！");
				return;
			}
			toggleBottomMenu();
			// 10 is the request code for the directory result, opened at the current chapter
			// index.
			startActivityForResult(BookDirNewActivity.createReadingIntent(this, currentBook, readRecord.getChapterIndex()), 10);
			return;
		}
        if (v == this.bottomMenuOptions) {//显示阅读设置
            DroidUtil.reportEventWithKeyValue("Read_Tabbar_Click","设置");
            PageContent pageContent=readerView.getCurPageInfo();
            CurlView.logPageInfoText(tag,pageContent);
            toggleBottomMenu();
            this.toggleStylePanel();
            return;
        }
        if (v == this.bottomMenuYunyin) {//点击朗读
            DroidUtil.reportEventWithKeyValue("Read_Tabbar_Click","朗读");
            this.startOrResumeTts();
            DroidUtil.reportEvent(this,"Speaking_PV");
            return;
        }
        if (v == this.bottomMenuComments) {//点击评论
			DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "评论");
            // Online books open discussion for the chapter on the current page. Local file types
            // (EPUB, PDF, TXT, PDFV2, EBK2, UMD) open the web community page. All other types open
            // the book club comments, flagged for cartoon books. The comment count badge is hidden
            // after any of these.
            Book.BookType bookType = currentBook.getBookType();
            if (bookType == Book.BookType.ONLINE) {//线上书籍
                ReadRecord rr=readerView.getCurPageInfo().getReadRecord();
                String cid = this.readerView.getHelper().getChapterId(rr.getChapterIndex());
                String cpName = this.readerView.getHelper().getChapterTitle(rr.getChapterIndex());
				DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "章节评论");
                startActivity(BookReadChapterDiscussActivity.createIntentFromBook(this, cid, cpName, currentBook));
            } else {
                if (bookType == Book.BookType.EPUB||bookType==Book.BookType.PDF||bookType==Book.BookType.TXT||bookType==Book.BookType.PDFV2||bookType==Book.BookType.EBK2||bookType==Book.BookType.UMD) {
                    String url = UrlInfo.makeCheckTokenUrl("http://m.bookapp.example/client/community/home/", currentBook.getBookID());
                    startActivity(WebViewActivity.createIntent(this, currentBook.getBookTitle(), url, false));
                } else {
                    BookSummary2 bookSummary2 = new BookSummary2(currentBook.getBookID(), currentBook.getBookDesc(), currentBook.getBookTitle(), currentBook.getBookCoverURL(), 0);
                    bookSummary2.setCartoon(currentBook.isCartoonBook());
                    startActivity(BookClubSpecialActivity.createCommentIntent(this, bookSummary2, bookSummary2.isCartoon()));
                }
            }
            this.commentsCountText.setVisibility(View.GONE);
            return;
        }

        if (v == this.bottomMenuNight) {//日夜间
            // The night state is read from the theme before it is switched, so the reader config
            // is given the new state (!isNight). The dialog timestamp is updated before the forced
            // reader refresh.
            boolean isNight="night".equals(ThemeManager.getInstance().getTheme());
			DroidUtil.reportEventWithKeyValue("Read_Tabbar_Click", isNight? "白天":"黑夜");
            String newTheme=isNight?"day":"night";
            ThemeManager.getInstance().setTheme(newTheme);
            this.sendEvent(new AppEvent(EventScope.any,SettingService.WHAT_THEME_CHANGED));
            if(readerConfig!=null){
                readerConfig.setScreenOpen(!isNight);
            }
            this.applyStatusBarColor();
            this.toggleBottomMenu();
            this.lastDialogTime.set(System.currentTimeMillis());
            this.refreshReader(true);
            return;
        }

        if (v == this.bottomMenuRoot) {//点击遮罩层
            toggleBottomMenu();
            return;
        }

        if (v == this.styleRoot) {//点击字号背景遮罩层
            this.toggleStylePanel();
            return;
        }

	    if (v==bottomMenuTopLeftLayout){//退出阅读器
        	this.exitReader();
        	return;
	    }

		if (v == this.moreSettingView) {//设置界面-更多
			this.toggleStylePanel();
			startActivity(BookReadSetting.createIntent(this,readerConfig, currentBook));
			return;
		}

		if (v == this.chapterNextView){//下一章
			DroidUtil.reportEventWithKeyValue("Read_Schedule_Click","下一章");
			if (readerView == null || this.readerView.getHelper() == null) {
				return;
			}
			if (this.readerView.getCurrentReaderRecord().getChapterIndex() >= this.readerView.getHelper().getChapterCount() - 1) {
				ToastUtil.show(this, "当前已是最后一章");
				return;
			}
            ReadRecord readRecord=readerView.getCurrentReaderRecord();
            if(readRecord!=null){
                changeChapterIndex(readRecord.getChapterIndex()+1);
            }
            return;
        }

        if (v == this.chapterPreView){//上一章
			DroidUtil.reportEventWithKeyValue("Read_Schedule_Click","上一章");
			if (readerView == null || this.readerView.getHelper() == null) {
				return;
			}
			if (this.readerView.getCurrentReaderRecord().getChapterIndex() == 0) {
				ToastUtil.show(this, "当前已是第一章");
				return;
			}

            // Changes to the previous index only when a reader record exists. The first-chapter
            // check above keeps the index from going below the first chapter.
            ReadRecord currentReaderRecord = readerView.getCurrentReaderRecord();
            if(currentReaderRecord!=null) {
                changeChapterIndex(currentReaderRecord.getChapterIndex()-1);
            }
            return;
        }

        if (v==this.yuyinExit){//点击退出语音朗读
            this.resetReader();
            return;
        }

        if (v==this.yuyinMenuRoot){//点击语音菜单背景，隐藏语音菜单
            this.updateYuyinMenu(false,0);
            return;
        }

        if (v==buyButton2){//点击了底部购买MENU
            if (readerView==null || readerView.getHelper()==null) return;
            VipInfo vipInfo= AppPreferences.getVipInfo();
            int buyType=-1;
            // Buy types: 1 means the book is free (score 0 or less). 2 and 3 mean a VIP book with
            // VIP free time left, whole-book or per-chapter. 5 means per-chapter purchase. A paid
            // book that must be bought whole only refreshes the book info and returns before the
            // buy icon is updated.
            if(currentBook.getBookScore()<=0){
            	DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "批量下载");
                buyType=1;
            }else {
                if (currentBook.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0) {
                    if (currentBook.isNeedBuyAll()) {
						DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "批量下载");
                        buyType = 2;
                    } else {
						DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "批量下载");
                        buyType = 3;
                    }
                } else {
                    if (currentBook.isNeedBuyAll()) {
                        DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "整本购买");
                        this.refreshBookInfo(currentBook);
                        return;
                    } else {
						DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "批量购买");
                        buyType = 5;
                    }
                }
            }
            if (currentBook!=null){
                if (currentBook.isImportedBook()){
                    this.hideBuyIcon(false,"book.isImportedBook()");
                }
            }
            this.updateBuyIcon();
            // Free books run the batch flow only when they are online. The VIP types run it only
            // for online books that are not sold whole. Type 5 always runs it.
            if (buyType == 1) {//免费
                if (currentBook.getBookType() == Book.BookType.ONLINE) {
                    this.afterBatchBuy();
                }
            } else if ((buyType==2|| buyType == 3)){
                if(!currentBook.isNeedBuyAll() && currentBook.getBookType() == Book.BookType.ONLINE){
                    this.afterBatchBuy();
                }
            } else if(buyType==5){//批量购买
                this.afterBatchBuy();
            }
            return;
        }

    }

    /**
     * Record pointing at the very start of the current book, with every index at 0.
     */
    private ReadRecord createProgressRecord(){
        ReadRecord progressRecord = new ReadRecord();
        progressRecord.setBookId(getCurrentBook().getBookID());
        progressRecord.setChapterIndex(0);
        progressRecord.setShowableIndex(0);
        progressRecord.setIndexOfShowable(0);
        return  progressRecord;
    }

    void resetReader() {
        chapterNeedBuy.set(false);
        if (speechHelper != null) {
            // stop() comes before release(), and the field is cleared so later null checks treat
            // speech as inactive.
            speechHelper.stop();
            speechHelper.release();
            speechHelper = null;
        }
        tmpSpeaker=null;
        updateYuyinMenu(true,-1);
        if (readerView!=null) {
            this.readerView.resetSelectView();
        }
        // The listener is detached before the timer is cancelled, so check changes from here on do
        // not call back into this activity.
        timerRadioGroup.setOnCheckedChangeListener(null);
        cancelSleepTimer(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Forwards grid touches to the activity's own touch handling, whose result decides whether
        // the event is consumed.
        return super.onTouchEvent(event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        if(parent==fontThemeGrid){
            // 更新选中状态
            String selectThemeID = fontThemeAdapter.getItem(position).getData().getId();
            for (AdapterItem<FontTheme,ThemeItemState> item : fontThemeAdapter.getItems()) {
                boolean state = item.getData().getId().equals(selectThemeID);
                item.getState().setSelected(state);
            }
            // 应用主题
            readerConfig.setThemeId(selectThemeID);
            // Choosing a theme while in night mode switches the skin back to day and swaps the
            // brightness bars to match.
            if (isNightMode()) {
                SkinManager.getInstance().switchMode("day");
                sendEvent(new AppEvent(EventScope.any, SettingService.WHAT_SKIN_CHANGED));
                daySeekBar.setVisibility(View.VISIBLE);
                styleSeekBarNight.setVisibility(View.GONE);
            }
            lastDialogTime.set(System.currentTimeMillis());
            refreshReader(true);
            fontThemeAdapter.notifyDataSetChanged();
            updateBannerBgColor("onItemClick()");
            String themeName = fontThemeAdapter.getItem(position).getData().getName();
            ActivityHelper.reportEventWithKeyValue("Read_Setting_Used","背景_" + themeName);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == daySeekBar || seekBar == styleSeekBarNight) {
            if(fromUser){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23+ changing system brightness needs the write-settings grant.
                    // dialogShowing keeps a drag from opening the request again and again, and the
                    // change is dropped until the grant exists.
                    if (!Settings.System.canWrite(this)) {
                        if(!this.dialogShowing.get()){
                            showWriteSettingsDialog(112, "屏幕亮度调节");
                        }
                        return;
                    }
                }
                if(ScreenBrightnessUtil.isAutoBrightness(getContentResolver())){
                    ScreenBrightnessUtil.disableAutoBrightness(this);
                }
                progress = Math.max(seekBar.getProgress(), 0);
                // Maps brightness 0..100 onto top panel alpha 0.5..0.0. For example, 40 gives 0.3.
                // The max() keeps a negative progress from pushing alpha above 0.5.
                topPanel.setAlpha(0.5f - progress * 0.005f);
                // Mirrors the value onto the other bar. setProgress from code reports
                // fromUser=false, so the mirror does not re-enter this branch.
                if (seekBar == styleSeekBarNight) {
                    daySeekBar.setProgress(progress);
                } else if (seekBar == daySeekBar) {
                    styleSeekBarNight.setProgress(progress);
                }
            }
        } else if (seekBar == progressSeekBarDay || seekBar == progressSeekBarNight) {
            if (fromUser) {
                progress = seekBar.getProgress();
                // Capped at 99 so a drag to the far end never asks locatePosition for the exact
                // end of the book.
                seekProgress.set(Math.min(99, progress));
                progressIndexText.setText(seekProgress.get() + "%");
                if (chapterLayout.getVisibility() != View.VISIBLE) {
                    chapterLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setScreenBrightness(int progress) {
        try {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
            int nowBrightnessValue = android.provider.Settings.System.getInt(
                    getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // getInt falls back to -1 when the setting cannot be read. Only 1..255 is applied,
            // scaled to the 0..1 window range (128 gives about 0.502). A value of 0 or -1 leaves
            // the window as it is.
            if (1 <= nowBrightnessValue && nowBrightnessValue <= 255) {
                lp.screenBrightness = Float.valueOf(nowBrightnessValue) / 255f;
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // -1 means no drag position is held, so releasing the bar does not move the reader.
        if ((seekBar == progressSeekBarDay || seekBar == progressSeekBarNight)
                && seekProgress.get() != -1) {
                // The bar is the shown page's chapter; the builder may stand at the page built after it.
                readerView.getHelper().setProgress(readerView.getCurrentReaderRecord());
                ReadRecord record = locatePosition(seekProgress.get(), readerView.getHelper());
                if (record != null) {
                    try {
                        this.readerView.getHelper().setProgress(record);
                        record.logRecord(tag);
                        this.readerView.loadCurPageInfoByFirst(TAG + "_onStopTrackingTouch()");
                        updateAdVisibility();
                        showCurChapterTitleAndProgress2();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                chapterLayout.setVisibility(View.VISIBLE);
            } else if (seekBar == yuyinSeekBarDay || seekBar == yuyinSeekBarNight) {
                ActivityHelper.reportEventWithKeyValue("Read_Schedule_Click","拖动");
                int progress = seekBar.getProgress();
                // The speech position is saved even when no speech is running. It is applied to
                // the player only when one exists.
                AppPreferences.setTtsSpeedNum(progress);
                if (speechHelper != null) {
                    speechHelper.setSpeed(progress);
                    refreshReaderView();
                }
            }else if(seekBar==daySeekBar||seekBar==styleSeekBarNight){
                // Brightness is persisted as the top panel alpha, not as the bar value.
                AppPreferences.setReaderPageLightness(topPanel.getAlpha());
            }
    }

    // 根据进度获取坐标
    public static ReadRecord locatePosition(float progress,
                                            PageBuilder pageBuilder) {
        if (progress > 100) {
            progress = 100;
        }
        if (pageBuilder == null) {
            return null;
        }
        // 获取整本书的showable对象集合
        ArrayList<Showable> fullShow = pageBuilder.getCurrentShowables();
        // The returned record is whatever the builder reports, with only its showable index and
        // offset overwritten. A fresh record starting at chapter 0 is used only when the builder
        // has none.
        ReadRecord record = pageBuilder.getProgress();
        if (record == null) {
            record = new ReadRecord();
            record.setChapterIndex(0);
            record.setBookId(pageBuilder.getBook().getBookID());
        }
        // With no showables, the record is returned without any showable position set.
        if (fullShow == null || fullShow.size() == 0) {
            return record;
        }
        // 计算整本书总长度
        int totalBookLength = 0;
        for (Showable showable : fullShow) {
            totalBookLength += showable.getContent().length();
        }
        // Progress is a percentage of the summed content length of every showable. Because
        // progress is clamped to 100 above, the target never exceeds the total, so a non-negative
        // target always finds a showable in the loop below.
        int targetLength = (int) (progress / 100 * totalBookLength);
        int restBookLength = 0;
        // 设置进度;
        int index = 0;
        for (Showable showable : fullShow) {
            restBookLength += showable.getContent().length();
            // Uses >= so that a target lying exactly on a boundary lands at the end of the earlier
            // showable. Progress 0 gives index 0, offset 0.
            if (restBookLength >= targetLength) {
                record.setShowableIndex(index);
                // Offset inside the matched showable is its length minus the overshoot. Example
                // with lengths 100, 200, 300 (total 600) and progress 25: target is 150, the
                // running sum reaches 300 at index 1, so the offset is 200 - (300 - 150) = 50.
                record.setIndexOfShowable(showable.getContent().length() - (restBookLength - targetLength));
                break;
            }
            index++;
        }
        return record;
    }

    @Override
    public void onPageEnd() {
        try{
            // checkRunOnUI throws when called off the UI thread. The catch then reposts the same
            // steps to the UI thread.
            super.checkRunOnUI();
            PageContent cur = readerView != null ? readerView.getCurPageInfo() : null;
            if(cur!=null&&!cur.isReady()){
                loadCurrentPage(true);
            }
            showCurChapterTitleAndProgress2();
            updateAdVisibility();
        }catch (Exception ex){
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    try {
                        PageContent cur = readerView != null ? readerView.getCurPageInfo() : null;
                        if(cur!=null&&!cur.isReady()){
                            loadCurrentPage(true);
                        }
                        showCurChapterTitleAndProgress2();
                        updateAdVisibility();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }finally {
            // Runs from finally, so the duration flush, comment count and banner updates are
            // posted on every page turn, whichever thread delivered it.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    try {
                        PageContent pageContent=readerView.getCurPageInfo();
                        if(pageContent!=null&&pageContent.endsWithImage()){
                            ActivityHelper.reportEventWithKeyValue("Read_Reward_PV",getCurrentBook().getBookTitle());
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    flushReadDuration();
                    incrementTurnCount();
                    updateCommentsCount(false);
                    uploadBannerViewStats(0);
                    updateBannerVisibility(0,"onNextPage()");
                }
            });
        }
    }

    private void flushReadDuration(){
        saveReadDuration(0);
    }

    private void saveReadDuration(int readerState){
        // Locks on lastOpenTime so the read, the accumulation into readSeconds2 and the advance of
        // lastOpenTime happen as one step across threads.
        synchronized (lastOpenTime) {
            long lastOpen = lastOpenTime.get();
            // A non-positive start time means timing has not begun. Nothing is counted and the
            // start time is left as it is.
            if (lastOpen > 0) {
                long now = System.currentTimeMillis();
                // abs keeps a backwards clock change from producing a negative span. Each flush
                // counts at most 120 seconds, so a ten-minute idle gap between page turns adds
                // only 120.
                long duration = Math.abs(now - lastOpen);
                int seconds = (int) (duration / 1000);
                seconds = Math.min(seconds,120);
                readSeconds2 += seconds;
                totalReadDuration.addAndGet(seconds);
                String timeStr = DateUtil2.formatDate(System.currentTimeMillis(),
                        "yyyy-MM-dd HH:mm:ss");
                // readerState 1 forces an upload of whatever has accumulated, even 0 seconds.
                // Otherwise seconds pile up until they reach 120. Example: flushes of 50, 50 and
                // 30 seconds upload 130 on the third flush and reset the counter.
                int maxSecond = readerState==1?0:120;
                if (readSeconds2 >= maxSecond) {
                    ReadLogUploader.saveReadLog2(new ReadLog(getCurrentBook().getBookID(),readSeconds2,timeStr,(int)totalReadDuration.get()),true);
                    readSeconds2 = 0;
                }
                lastOpenTime.set(now);
            }
        }
    }

    @Override
    public void onTimeTick(long changedSeconds) {
        Logger.i(tag, "onLoadFinished(" + changedSeconds + ")");
        // -1 finishes the loading view after one second, 2 finishes it at once, and other values
        // are ignored. Both cases act only while the loading view is visible.
        if (changedSeconds == -1) {
            if (progressLoadingView.getVisibility() == View.VISIBLE) {
                sendEmptyMessageDelayed(SettingService.WHAT_LOAD_FINISHED, 1000);
            }
        } else if (changedSeconds == 2) {
            if(progressLoadingView.getVisibility() == View.VISIBLE){
                sendEmptyMessage(SettingService.WHAT_LOAD_FINISHED);
            }
        }
    }

    @Override
    public void onStateChanged(boolean state) {
        simulateTap(state);
    }

    @Override
    public void onStart2() {
        try{
            super.checkRunOnUI();
            toggleBottomMenu();
        }catch (Exception ex){
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    toggleBottomMenu();
                }
            });
        }
    }

    @Override
    public void onPrePage(){
        try{
            super.checkRunOnUI();
            showCurChapterTitleAndProgress2();
            updateAdVisibility();
        }catch (Exception ex){
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    try {
                        showCurChapterTitleAndProgress2();
                        updateAdVisibility();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }finally {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    flushReadDuration();
                    updateCommentsCount(false);
                    uploadBannerViewStats(0);
                    updateBannerVisibility(0,"onPrePage()");
                }
            });
        }
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        if (event.getWhat() == SettingService.WHAT_STOP_SPEECH) {
            // The listener may run after speech has already been torn down, so speechHelper is
            // checked again inside the posted task.
            BackgroundTask.getTaskHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (speechHelper != null)
                        resetReader();
                }
            });
            return;
        }
        if (event.getWhat() == SettingService.WHAT_RECHARGE_SUCCESS) {//从充值界面来的广播消息;
            //充值成功后;
            postRunOnUi(new UITask(this,event) {
                @Override
                public void run() {
                try{
                        // A pending auto-buy chapter takes precedence. Its handling replaces the
                        // normal recharge follow-up below.
                        if(autoBuyChapter!=null){
                        handleRechargeDialogClose2(autoBuyChapter, "executeEvent()");
                        return;
                    }
                    if(BookReadingActivityNew.this.buyType ==null){
                        return;
                    }
                    //充值成功后;
                    try {
                        closeRechargeLayout(new String[]{"1"});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    AppEvent event=(AppEvent)getData();
                    if(event!=null&&BookReadingActivityNew.this.isRechargeSource(getClass().getName())){
                        Book book=getCurrentBook();
                        Map<String,String> map=event.getExtra();
                        if(map!=null){
                            Map<String, String> fromMap = null;
                            String fromSource = null;
                            if (book != null) {
                                fromMap = book.getFromMap();
                                fromSource = book.getFromSource();
                            }
                            // The purchase stat is sent only when the book has a source. A missing
                            // or non-numeric _gold_ or _money_ extra throws and is swallowed by
                            // the outer catch.
                            if (fromSource != null) {
                                PurchaseRecord record  = PurchaseRecord.createByRecharge3(book.getBookID(),fromSource,fromMap);
                                record.setGold(Integer.parseInt(map.get("_gold_")));
                                record.setMoney(Float.parseFloat(map.get("_money_")));
                                StatUploader.submit(record);
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                }
            });
        }else if(event.getWhat()==SettingService.WHAT_READER_STYLE_CHANGED){
            ReaderStyle style=(ReaderStyle)event.getData();
            if(style==null){
                Logger.w(tag,"executeEvent(),style is null");
                return;
            }
            setReaderConfig(style);
            //style对象解析出来之后;
            //保存到本地存储中;
            try {
                //保存记录出错时,不应该抛出异常到宿主;
                readStyleStore.saveReadStyle(BookReadingActivityNew.readerConfig);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(readerView.getHelper()!=null){
                            if(BookReadingActivityNew.readerConfig!=null){
                                // The old skin is reset before the new one is applied to the whole
                                // view tree.
                                SkinManager.getInstance().resetSkin(getGlobalView());
                                SkinManager.getInstance().applySkin(getGlobalView());
                                readerView.updateReaderStyle(BookReadingActivityNew.readerConfig.copy(),true);}
                            hideVipAdverts();
                            updateAdVisibility();
                            showCurChapterTitleAndProgress2();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();;
                    }
                }
            });
        } else if (event.getWhat() == SettingService.WHAT_USER_CHANGED) {
            UserInfo userInfo = AppPreferences.getUserInfo();
            if (userInfo == null) {
                return;
            }
            String userId = userInfo.getUserID();
            // User changes without a logged-in user or with an empty id are ignored.
            if (StringUtil.isEmpty(userId)) {
                return;
            }
            refreshUserGold(userId);
        }
    }



    private void initFontThemes() {

        String selectId = readerConfig.getThemeId();

        fontThemeAdapter = new FontThemeAdapter(this);
        for (FontTheme fontTheme : ThemeManager.getThemeList()) {
            boolean state = fontTheme.getId().equals(selectId);
            fontThemeAdapter.addItem(fontTheme, new ThemeItemState(state));
        }

        fontThemeGrid.setAdapter(fontThemeAdapter);
        fontThemeGrid.setOnItemClickListener(this);
        fontThemeGrid.setOnTouchListener(this);

        int w = fontThemeAdapter.getCount();

        int padding = DensityUtil.dip2px(this, 25);
        // Column width fits about four themes per screen. Example: a 1080 px screen at density 3
        // gives padding 75, width (1005 / 4) - 15 = 236, and 8 themes give a total width of 8 *
        // 236 + 75 = 1963.
        int width = (SupperApplication.getScreenWidth() - padding) / 4 - padding / 5;
        int totalWidth = width * w + padding;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fontThemeGrid
                .getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(totalWidth,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            params.width = totalWidth;
        }
        fontThemeGrid.setLayoutParams(params);

        fontThemeGrid.setColumnWidth(width);
        fontThemeGrid.setHorizontalSpacing(0);
        fontThemeGrid.setStretchMode(GridView.NO_STRETCH);
        // One column per theme keeps every theme in a single row.
        fontThemeGrid.setNumColumns(w);
    }
    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertContentImage2;
    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSettingText;
    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View menuDirEntry;

    UserInfo readerInfo;


    /**
     * Shows the bottom menu if it is hidden, otherwise hides it, then syncs the night views,
     * navigation bar, margin, banner, theme and buy icon to the new state.
     */
    private void toggleBottomMenu() {
        int visibleTmp = View.VISIBLE;
        if (bottomMenuRoot.getVisibility() == View.VISIBLE) {
            visibleTmp = View.GONE;
        }
        bottomMenuRoot.setVisibility(visibleTmp);
        if (advertState == 0) {
            if (visibleTmp == View.VISIBLE) {
                final SeekBar seekBarTmp = ReaderStyle.isNightMode() ? progressSeekBarNight : progressSeekBarDay;
                int progressTmp = seekBarTmp.getProgress();
                // Caps the label at 100 so the text never reads more than "100%".
                progressTmp = progressTmp >= 100 ? 100 : progressTmp;
                progressIndexText.setText(progressTmp + "%");
                if (chapterLayout.getVisibility() != View.VISIBLE) {
                    // Any state other than VISIBLE becomes INVISIBLE rather than GONE, so the
                    // layout keeps its space until the delayed WHAT_SHOW_PROGRESS fades it in 300
                    // ms later.
                    chapterLayout.setVisibility(View.INVISIBLE);
                }
                this.sendEmptyMessageDelayed(SettingService.WHAT_SHOW_PROGRESS, 300);
            }
        }
        updateNightModeViews();
        // True when the menu has just been hidden; the navigation bar is hidden and the margin
        // reset to 0 only in that case.
        boolean navigationVisible = bottomMenuRoot.getVisibility() != View.VISIBLE;
        try {
            if (navigationVisible) {
                hideNavigationBar("toggleForBottomMenuLayout()");
                setBottomMenuMargin(0);
            } else {
                this.onPreResume();
                setBottomMenuMargin(menuMarginTop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (visibleTmp == View.VISIBLE) {
            uploadBannerView(advType);
            try {
                ThemeManager.getInstance().applyTheme(bottomMenuTopLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        hideVipAdverts();

        Book book = getCurrentBook();
        // Non-online books with a score of 0 lose the buy icon; otherwise a global free flag or a
        // free book hides the buy button.
        if (book != null && book.getBookType() != Book.BookType.ONLINE && book.getBookScore() == 0) {
            hideBuyIcon(false, "toggleForBottomMenuLayout()");
        } else if (UserInfo2.hasGlobalFree() || (book != null && book.hasFree())) {
            buyButton2.setVisibility(View.GONE);
            Logger.e(tag, "setBuyButtonVisible(false),from=toggleForBottomMenuLayout(),User.hasGlobalFree(2) or book.hasFree(2)");
        }
    }

    private void toggleStylePanel() {
        int visibleTmp = View.VISIBLE;
        if (this.styleRoot.getVisibility() == View.VISIBLE) {
            visibleTmp = View.GONE;
        }
        this.styleRoot.setVisibility(visibleTmp);

        updateSelfBannerVisibility();
    }

    // defValue: 0 切换显示状态，1 显示，其他值隐藏
    private void updateYuyinMenu(boolean firstTime, int defValue) {
        // Only 0 reads the current visibility; 1 shows, and -1 or any other value hides.
        boolean toShow = true;
        if (defValue == 0) {
            toShow = this.yuyinMenuRoot.getVisibility() != View.VISIBLE;
        } else {
            if (defValue == -1) {
                toShow = false;
            } else {
                if (defValue == 1) {
                    toShow = true;
                } else {
                    toShow = false;
                }
            }
        }

        this.yuyinMenuRoot.setVisibility(toShow ? View.VISIBLE : View.GONE);
        if (toShow) {
            loadSpeakers();
            if (speechHelper != null && this.speechHelper.isPlaying()) {
                this.playOrPauseImage.setImageResource(R.drawable.yunyin_pause);
            } else {
                this.playOrPauseImage.setImageResource(R.drawable.yunyin_play);
            }
            int col_353C46 = getResources().getColor(R.color.col_353C46);
            if (ReaderStyle.isNightMode()) {
                col_353C46 = getResources().getColor(R.color.ls_b_r_img_col_night);
            }
            this.playOrPauseImage.setColorFilter(col_353C46);
            this.pagePreImage.setColorFilter(col_353C46);
            this.pageNextImage.setColorFilter(col_353C46);
            this.timerRadioGroup.setOnCheckedChangeListener(this);
        }
        updateYuyinPanelTheme();
        // On the first call the speakers are loaded even when the panel stays hidden.
        if (!toShow && firstTime) {
            loadSpeakers();
        }

    }

    /**
     * Speech is released before any finish() or dialog, so every exit path leaves no TTS instance.
     */
    private void exitReader() {
        this.setResult(Activity.RESULT_OK);
        if (this.speechHelper != null) {
            this.speechHelper.release();
            this.speechHelper = null;
        }
        Book book = getCurrentBook();
        // Only an online book that is not on the shelf, while buyInProgress is set, gets the
        // add-to-shelf prompt; every other case finishes at once.
        if (book == null || book.getBookType() != Book.BookType.ONLINE || this.shelfState != ExistsState.unexists) {
            finish();
        } else {
            if (!buyInProgress.get()) {
                finish();
            } else {
                // A non-empty shelf parameter map adds the book and exits without asking.
                if (getBuyedBookIds().size() > 0) {
                    saveBooks(true);
                } else {
                    SupperActivity.showConfirmDialog(this, "提示", "喜欢本书就放入书架吧！", null, new ConfirmDialog.DialogCallback() {
                        @Override
                        public void onOK(Bundle bundle) {
                            StatRecord event = createPageEvent(ActionType.click, null, "加入书架_button");
                            try {
                                event.addParamForAction("chapter_id", readerView.getCurPageInfo().getText());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            StatUploader.addToDB(event);
                            saveBooks(true);
                        }

                        @Override
                        public void onCancel(Bundle bundle) {
                            finish();
                        }
                    });
                    // The view event is logged once, right after the dialog is shown; the click
                    // event is logged separately in onOK.
                    StatRecord event = createPageEvent(ActionType.view, null, "加入书架_button");
                    try {
                        event.addParamForAction("chapter_id", readerView.getCurPageInfo().getText());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    StatUploader.addToDB(event);
                }
            }
        }
    }

    private void updateNightModeViews() {
        boolean flag = isNightMode();
        // The label names the mode a tap would switch to: "日间" while night is selected.
        this.nightIcon.setSelected(flag);
        if (this.nightIcon.isSelected()) {
            nightModeText.setText("日间");
        } else {
            nightModeText.setText("夜间");
        }
        updateBannerBgColor("toggleNight()");
        // Exactly one of the day and night seek bars is visible at a time.
        if (flag) {
            this.progressSeekBarDay.setVisibility(View.GONE);
            this.progressSeekBarNight.setVisibility(View.VISIBLE);
        } else {
            this.progressSeekBarDay.setVisibility(View.VISIBLE);
            this.progressSeekBarNight.setVisibility(View.GONE);
        }
    }

    private void updateSelfBannerVisibility() {
        if (isNightMode()) {
            daySeekBar.setVisibility(View.GONE);
            styleSeekBarNight.setVisibility(View.VISIBLE);
        } else {
            daySeekBar.setVisibility(View.VISIBLE);
            styleSeekBarNight.setVisibility(View.GONE);
        }
    }

    private void updateYuyinPanelTheme() {
        if (isNightMode()) {
            yuyinSeekBarDay.setVisibility(View.GONE);
            yuyinSeekBarNight.setVisibility(View.VISIBLE);
        } else {
            yuyinSeekBarDay.setVisibility(View.VISIBLE);
            yuyinSeekBarNight.setVisibility(View.GONE);
        }
    }

    private void setBottomMenuMargin(int marginTop) {
        // Negative margins clamp to 0.
        if (marginTop < 0) {
            marginTop = 0;
        }

        int bodyHeight=SupperApplication.getBodyHeight();
        // A margin over half the body height is replaced by 50, e.g. body 1920 and margin 1000
        // gives 50; a body height of 0 or less skips this check.
        if(bodyHeight>0&&marginTop>bodyHeight/2){
            marginTop=50;
        }

        if (bottomMenuRoot != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomMenuRoot.getLayoutParams();
            if (params != null) {
                params.setMargins(0, marginTop, 0, 0);
                bottomMenuRoot.setLayoutParams(params);
            }
        }
    }

    /**
     * The floor is 30: at or below it the reduce button is disabled and nothing changes. Otherwise
     * the size drops by FONT_SIZE_STEP and is clamped up to 30.
     */
    private void decreaseFontSize() {
        int fontSize = this.readerConfig.getFontSize();
        if (fontSize <= 30) {
            ToastUtil.show(this, "已经是最小字体");
            fontSizeReduce.setEnabled(false);
            return;
        } else {

            // Stepping down always leaves room to grow, so the plus button is re-enabled.
            fontSizePlusView.setEnabled(true);
        }
        int tf = fontSize - ReaderStyle.FONT_SIZE_STEP;
        tf = tf >= 30 ? tf : 30;
        this.readerConfig.setFontSize(tf);
        this.refreshReader(true);
    }

    private void increaseFontSize() {
        int fontSize = this.readerConfig.getFontSize();
        // Mirror of decreaseFontSize with MAX_FONT_SIZE as the ceiling.
        if (fontSize >= ReaderStyle.MAX_FONT_SIZE) {
            ToastUtil.show(this, "已经是最大字体");
            fontSizePlusView.setEnabled(false);
            return;
        } else {
            fontSizeReduce.setEnabled(true);
        }

        int tf = fontSize + ReaderStyle.FONT_SIZE_STEP;
        tf = tf > ReaderStyle.MAX_FONT_SIZE ? ReaderStyle.MAX_FONT_SIZE : tf;
        this.readerConfig.setFontSize(tf);
        this.refreshReader(true);
    }

    private void refreshReaderIfNeeded(boolean needLoadPage) {
        if (needLoadPage) {
            refreshReader(true);
        }
    }

    private void refreshReader(boolean needLoadPage) {
        // The font buttons stay disabled while the style is applied and the page reloads, so
        // repeated taps cannot start overlapping refreshes.
        setFontButtonsEnabled(false);
        try {
            readerView.getHelper().setSettings(this.readerConfig);
            this.updateBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure while applying the style is logged, and the page load still runs; the finally
        // block re-enables the buttons even if loading throws. The progress is then kept on the
        // pages built anew.
        try {
            this.readerView.loadCurPageInfo(needLoadPage);
            this.showCurChapterTitleAndProgress2();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setFontButtonsEnabled(true);
        }
    }

    private void setFontButtonsEnabled(boolean flag) {
        this.fontSizeReduce.setClickable(flag);
        this.fontSizePlusView.setClickable(flag);
        this.fontSizeReduce.setEnabled(flag);
        this.fontSizePlusView.setEnabled(flag);
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        // Drops any queued copies of the same what, so each message type acts once per delivery.
        removeMessage(msg.what);
        if (msg.what == -1205) {
            this.changeSelfBannerView(this.presentModel);
            return;
        }

        if (msg.what == -1206) {
            this.changeBannerView(this.presentModel, "executeMessage()");
            return;
        }

        if (msg.what == -3) {
            PageContent pageContent = this.readerView.getCurPageInfo();
            if (pageContent != null && pageContent.getSelection() != null) {
                this.updateReadingProgress(pageContent, "2");
            }

            return;
        }

        if (msg.what == -4) {
            onAdCleanup();
            return;
        }

        if (msg.what == -13) {
            hideNavigationBar("executeMessage()");
            return;
        }

        if (msg.what == -2) {
            removeMessage(msg.what);
            return;
        }

        if (msg.what == SettingService.WHAT_SHOW_PROGRESS) {
            // Fades in over 1000 ms, then schedules the hide 1500 ms after the fade ends.
            ViewAnimations.fadeInAnimation(chapterLayout, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    chapterLayout.setVisibility(View.VISIBLE);
                    sendEmptyMessageDelayed(SettingService.WHAT_HIDE_PROGRESS, 1500);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            }, 1000);
            return;
        }

        if (msg.what == SettingService.WHAT_HIDE_PROGRESS) {
            ViewAnimations.fadeOutAnimation(chapterLayout, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    chapterLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }, 1000);
            return;
        }

        if (msg.what == SettingService.WHAT_TIMER_UPDATE) {
            RadioButton recently = radioForMinutes(msg.arg1);
            if (recently != null) {
                recently.setText(msg.obj.toString());
            }
            return;
        }

        if (msg.what == SettingService.WHAT_TIMER_DONE) {
            RadioButton btn = radioForMinutes(msg.arg1);
            if (btn != null) {
                // Restores the plain minutes label that WHAT_TIMER_UPDATE replaced with the
                // countdown.
                btn.setText(msg.arg1 + "分钟");
            }
            if (this.speechHelper != null) {
                resetReader();
            }
            return;
        }

        if (msg.what == SettingService.WHAT_CLOSE_DIALOG) {
            this.setBgLoadingViewVisible(false, "WHAT_CLOSE_DIALOG");
            return;
        }

        // Only the two handlers below this check are gated on the screen; every message above runs
        // even with the screen off. With the screen off the clock loop stops, because nothing
        // reschedules it.
        if (!this.screenOn.get()) {
            this.removeMessage(SettingService.WHAT_UPDATE_TIME);
            return;
        }

        if (msg.what == SettingService.WHAT_UPDATE_TIME) {
            String dateStr = DateUtil2.formatDate(System.currentTimeMillis(), "HH:mm");
            this.curTimeText.setText(dateStr);
            // Removes the pending tick before posting the next, so the clock refreshes every 45 s
            // with only one tick queued.
            this.removeMessage(SettingService.WHAT_UPDATE_TIME);
            this.sendEmptyMessageDelayed(SettingService.WHAT_UPDATE_TIME, 45000);
            return;
        }

        if (msg.what == SettingService.WHAT_CHECK_TTS) {
            if (this.speechHelper != null && !this.speechHelper.isReady()) {
                ToastUtil.show(this, "讯飞语音服务启动失败！请手动打开讯飞语音App", 1);
            }
        }
    }

    /**
     * Logs how the chapter is obtained: "看广告免费读" when both shouldShowAdvert and PathUtil.isAdvOpen
     * are true, otherwise the purchase fetch description. Any exception only drops the type; the
     * event is still uploaded and currentChapterId still updated.
     */
    private void reportChapterAdvType(final String chapterId) {
        if (this.readerView == null) {
            return;
        }
        StatRecord event = createPageEvent(ActionType.view, null, "章节_content");
        try {
            event.addParamForAction("chapter_id", chapterId);
            PageContent pageContent = this.readerView.getCurPageInfo();
            if (pageContent != null) {
                BookChapter bookChapter = pageContent.getBook();
                boolean showAdv = shouldShowAdvert();
                boolean openAdv = PathUtil.getAdvertAutoBuyFlag(getCurrentBook().getBookID());
                String msg = "showAdv=" + showAdv + ",openAdv=" + openAdv;
                String chapterFeeTypeTmp = null;
                if (showAdv && openAdv) {
                    chapterFeeTypeTmp = "看广告免费读";
                    event.addParamForAction("type", "看广告免费读");
                } else {
                    PurchaseInfo purchaseInfo = calcChapterPayInfo(bookChapter, bookChapter.getCoin(), this.getCurrentBook());
                    chapterFeeTypeTmp = purchaseInfo.getFetchDesc();
                    event.addParamForAction("type", purchaseInfo.getFetchDesc());
                }
                Logger.e(TAG, "msg=" + msg + ",type=" + chapterFeeTypeTmp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        StatUploader.addToDB(event);
        this.currentChapterId = chapterId;
    }

    /**
     * Same rule as reportChapterAdvType, but returns the type; "none" when there is no reader, no
     * page, or an exception before assignment.
     */
    private String getAdvTypeDesc() {
        if (this.readerView == null || this.readerView.getCurPageInfo() == null) {
            return "none";
        }

        String advType = "none";
        try {
            PageContent pageContent = this.readerView.getCurPageInfo();
            if (pageContent != null) {
                BookChapter bookChapter = pageContent.getBook();
                boolean showAdv = shouldShowAdvert();
                boolean openAdv = PathUtil.getAdvertAutoBuyFlag(getCurrentBook().getBookID());
                String msg = "showAdv=" + showAdv + ",openAdv=" + openAdv;
                if (showAdv && openAdv) {
                    advType = "看广告免费读";
                } else {
                    PurchaseInfo purchaseInfo = calcChapterPayInfo(bookChapter, bookChapter.getCoin(), this.getCurrentBook());
                    advType = purchaseInfo.getFetchDesc();
                }
                Logger.e(TAG, "TYPE_TEXT()," + "msg=" + msg + ",type=" + advType);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return advType;
    }

    /**
     * Updates the per-chapter seek bars and the whole-book progress text from the page's end
     * showable index.
     */
    private void updateReadingProgress(PageContent contentParam, String from) {
        ReadRecord rd = readerView.getCurrentReaderRecord();
        if (rd == null) {
            return;
        }
        try {
            PageContent pageContent = contentParam == null ? this.readerView.getCurPageInfo() : contentParam;
            int chapterCount = chapterList.size();
            int curChapterIndex = rd.getChapterIndex();

            if (pageContent != null && pageContent.getSelection() != null) {
                curChapterIndex = pageContent.getSelection().getChapterIndex();
            }
            // Chapter share of the book, e.g. 10 chapters at index 3: totalProgress 30.0,
            // chapterProgress 40.0 - 30.0 = 10.0.
            double totalProgress = curChapterIndex * 100.0 / chapterCount;
            double chapterProgress = (curChapterIndex + 1) * 100.0 / chapterCount;
            chapterProgress = chapterProgress - totalProgress;

            ArrayList<Showable> showableList = readerView.getHelper().getShowables(curChapterIndex);
            int pageStartNo = readerView.getHelper().getEndShowable();
            // Negative indexes are treated as 0.
            pageStartNo = Math.max(pageStartNo, 0);

            if (pageContent != null && pageContent.getSelection() != null) {
                pageStartNo = pageContent.getSelection().getEndShowableIndex();
                pageStartNo = Math.max(pageStartNo, 0);
                Logger.e(tag, "proStr=,tmpEndShowableIndex(1)=" + pageStartNo);
            } else {
                if (pageStartNo == 0) {
                    pageStartNo = readerView.getHelper().getSavedPosition().getEndShowableIndex();
                }
                Logger.e(tag, "proStr=,tmpEndShowableIndex(2)=" + pageStartNo);
                if ("1".equals(from)) {
                    this.sendEmptyMessageDelayed(-3, 500);
                }
            }


            int curIndex = 0;
            int charCount = 0;


            int bufferCount = 0;

            // Sums the chapter's characters and records a character offset at the showable whose
            // index equals pageStartNo.
            for (Showable show : showableList) {
                int len = show.getContent().length();
                charCount += len;
                if (curIndex == pageStartNo) {
                    bufferCount = charCount;
                }
                curIndex++;
            }

            // bufferCount stays 0 when no index matches; the whole chapter is then counted as
            // read.
            bufferCount = bufferCount == 0 ? charCount : bufferCount;
            // Example: bufferCount 500 of 2000 characters with a 10.0 share gives 2.5, so the
            // total becomes 30.0 + 2.5 = 32.5.
            double curProg = (bufferCount * chapterProgress / charCount);

            // The same ratio on a 0-100 scale, e.g. 500 of 2000 gives 25; it is capped at 100
            // below.
            double curLocProg = bufferCount * 100.0f / charCount;

            int curProgressOfChapter = (int) curLocProg;

            curProgressOfChapter = Math.min(curProgressOfChapter, 100);

            // A pending seek value wins over the computed one and is cleared to -1 once applied.
            if (seekProgress.get() != -1) {
                curProgressOfChapter = seekProgress.get();
            } else {
                if (this.lastChapterIndex != curChapterIndex) {
                    int previousChapterIndex = this.lastChapterIndex;
                }
            }


            this.progressSeekBarDay.setProgress(curProgressOfChapter);
            this.progressSeekBarNight.setProgress(curProgressOfChapter);
            this.progressIndexText.setText(curProgressOfChapter + "%");
            seekProgress.set(-1);

            // The total is capped at 100 before formatting.
            Float proFloat = NumberUtil.formatNumber(Math.min(totalProgress + curProg, 100));
            String proStr = proFloat.toString();

            Logger.e(tag, "proStr=" + proStr + ",pb=" + this.progressSeekBarDay.getProgress() + ",curProgressOfChapter=" + curProgressOfChapter
                    + ",oldChapterIndex=" + this.lastChapterIndex + ",newChapterIndex=" + curChapterIndex + ",curPage=" + bufferCount + ",totalPage=" + charCount);

            this.lastChapterIndex = curChapterIndex;


            if (pageContent != null) {
                proStr = trimToTwoDecimals(proStr);
                progressText.setText(proStr + "%");
                // The read record is updated only when a page exists; otherwise the saved record's
                // total, or the computed total when there is none, is only displayed.
                rd.setProgressOfAll(proFloat);
                rd.setProgressOfChapter((float) curProgressOfChapter);

            } else {
                ReadRecord savedRecord = ReadRecordAllListLoadTask.getReadRecord(getCurrentBook().getBookID());
                if (savedRecord != null) {
                    String proTmpStr = savedRecord.getProgressOfAll() + "";
                    proTmpStr = trimToTwoDecimals(proTmpStr);
                    progressText.setText(proTmpStr + "%");
                } else {
                    proStr = trimToTwoDecimals(proStr);
                    progressText.setText(proStr + "%");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates, not rounds, to at most two decimals: "12.3456" and "12.349" both become "12.34".
     * "12.3" and strings without a dot are returned unchanged, as is any input
     * StringUtil.isNotEmpty rejects.
     */
    private static String trimToTwoDecimals(String str) {
        if (StringUtil.isNotEmpty(str)) {
            // split takes a regex, so the dot is bracketed to match it literally.
            String[] strArr = str.split("[.]");
            if (strArr.length > 1) {
                String pointRight = strArr[1];
                if (StringUtil.isNotEmpty(pointRight) && pointRight.length() > 2) {
                    pointRight = pointRight.substring(0, 2);
                }
                str = strArr[0] + "." + pointRight;
            }
        }
        return str;
    }

    public final static String Tag = BookReadingActivityNew.class.getSimpleName();

    @InjectView(R.id.act_book_reading_rd_layout)
    View rd_layout;

    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rd_layout_close_iv;

    /**
     * 夜间模式文字
     */
    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView nightTv;

    /**
     * Cache of bought chapter ids, kept for the whole process and shared by all readers. Every
     * read and write through the accessors goes through buyedBookIdsLock.
     */
    private static volatile HashMap<String, String> buyedChapterIds = null;

    private static final Object buyedBookIdsLock = new Object();
    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView font_size_plus;

    @InjectView(R.id.act_book_reading_gdt_banner_close_iv_layout)
    ViewGroup bannerViewGroup;

    @InjectView(R.id.act_book_reading_gdt_banner_default_layout)
    View defaultBannerView;

    @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
    RadioGroup banShi_radio_group;

    private TtsSynthesizerListener synthesizerListener;

    private String detailContent;

    private static final int CHECK_WRITE_PERMISSION_REQ_CODE = 110;

    @Inject
    com.pelverix.db.PageInfoPositionRecordDao dao;

    private class ReaderAdClickCallback implements ADCallback {
        BookReadingActivityNew activity;

        @Override
        public void onAdClick(ClickModel model) {
            activity.handleReaderAdClick(model);
        }

        @Override
        public void onAdDismissed(DismissModel model) {}

        @Override
        public void onAdFailed(FailModel model) {}

        @Override
        public void onAdPresent(PresentModel model) {}
    }

    /**
     * Does nothing when there is no current record. If the summary text cannot be read, the
     * bookmark is still saved with empty text. Any other failure, such as a chapter index outside
     * chapterList, is only logged.
     */
    private void addBookMark() {
        try {
            ReadRecord currentReaderRecord = readerView.getCurrentReaderRecord();
            if (currentReaderRecord == null) {
                return;
            }
            String pageText = "";
            try {
                pageText = readerView.getCurPageInfo().getPlainText();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String chapterTitle = chapterList.get(currentReaderRecord.getChapterIndex()).getBookTitle();
            new AddBookMarkTask(this, currentReaderRecord, getCurrentBook().getBookID(), chapterTitle, pageText) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    onBookMarkAdded((Boolean) o);
                }

                protected void onBookMarkAdded(Boolean added) throws Exception {
                    ToastUtil.show(BookReadingActivityNew.this.getApplicationContext(), "添加成功");
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumeSpeech() {
        if (speechHelper == null || !speechHelper.isReady()) {
            return;
        }
        PageContent p = readerView.getCurPageInfo();
        Queue<BookNote> bookNotes = p.buildSelections();
        if (bookNotes != null && bookNotes.size() > 0) {
            speakQueue(bookNotes);
        }
        else if (p.isSingleImage() || p.isHidden()) {
            speakQueue(null, true);
        }
    }

    /**
     * Keeps the current play state: the new queue starts at once only if speech was already
     * playing.
     */
    private void speakQueue(Queue<BookNote> bookNotes) {
        if (speechHelper == null || !speechHelper.isReady()) {
            return;
        }
        speakQueue(bookNotes, speechHelper.isPlaying());
    }

    private void sendAudioEvent() {
        AppEvent appEvent = new AppEvent(findLocation(AudioPlayService.class), SettingService.AUDIO_STARTED);
        BookReadingActivityNew.this.sendEvent(appEvent);
    }

    private void restartSpeech() {
        if (speechHelper == null || !speechHelper.isReady()) {
            return;
        }
        speechHelper.stop();

        PageContent p = readerView.getCurPageInfo();
        // This queue is only used for the emptiness test. A fresh one is built for speaking.
        Queue<BookNote> bookNotes = p.buildSelections();
        if (bookNotes != null && bookNotes.size() > 0) {
            speakQueue(p.buildSelections(), true);
        }
    }

    /**
     * A null or empty queue is treated as a speech error and leaves the play icon as it is.
     * Otherwise the queue is installed and the icon is refreshed, even when playImmediately is
     * false.
     */
    private void speakQueue(Queue<BookNote> bookNotes, boolean playImmediately) {
        if (speechHelper == null || !speechHelper.isReady()) {
            return;
        }
        if (bookNotes == null || bookNotes.size() == 0) {
            onTtsError(null, BookReadingActivityNew.this);
            return;
        }
        this.chapterNeedBuy.set(true);
        speechHelper.setQueue(bookNotes);

        if (playImmediately) {
            // Redraw with the helper's content before play() so the page shows what is about to be
            // spoken.
            readerView.reDraw(speechHelper.getContent());
            int code = speechHelper.play();
            if (code != 0) {
                // 21001: the speech engine needs its offline voice installed
                if (code == 21001) {
                    TtsManager.downloadOfflineVoice(this);
                } else {
                    ToastUtil.show(this, "语音合成失败,错误码: " + code);
                }
            } else {
                // Zero is the only success code. Only then is the audio service told that playback
                // started.
                sendAudioEvent();
            }
        }
        refreshPlayIcon();
    }

    /**
     * Any old helper is released first, even when the permission check below returns early.
     */
    private void startSpeechService(final LinkedBlockingQueue<BookNote> queue) {
        if (speechHelper != null) {
            speechHelper.release();
        }

        // On API 23 and later the speech path needs the write-settings grant. While a dialog is
        // already showing, nothing more is shown, so dialogs do not stack.
        if(Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
            if(dialogShowing.get()){
                return;
            }
            showWriteSettingsDialog(CHECK_WRITE_PERMISSION_REQ_CODE, "语音功能");
            return;
        }

        // One listener is reused across restarts of the speech helper.
        if(synthesizerListener == null){
            synthesizerListener = new TtsSynthesizerListener(this);
        }

        speechHelper = new TtsManager(
                getApplicationContext(),
                synthesizerListener,
                new TtsInitListener(queue, this));

        // Init is checked again after 3000 ms in case the init listener never reports.
        sendEmptyMessageDelayed(SettingService.MSG_CHECK_TTS_INIT, 3000);
    }

    /**
     * Playback is not stopped here. This only re-applies the speech preferences, and only on a
     * ready helper.
     */
    private void pauseSpeech() {
        if (speechHelper == null || !speechHelper.isReady()) {
            return;
        }
        speechHelper.applyPreferences();
    }

    private boolean isSpeechServiceInstalled() {
        try {
            SpeechUtility utility = getSpeechUtility();
            return utility.checkServiceInstalled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Created lazily with the application context and then reused for the rest of the process.
     */
    public static SpeechUtility getSpeechUtility() {
        if (SpeechUtility.getUtility() == null) {
            SpeechUtility.createUtility(SupperApplication.getInstance(), "appid=YOUR_APP_ID");
        }
        return SpeechUtility.getUtility();
    }

    public void simulateTap(final boolean isKeyDown) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long downTime = SystemClock.uptimeMillis();

                // false taps the top-left pixel (1,1). true taps the bottom-right one: on a
                // 1080x1920 screen that is (1079,1919).
                int x = 1, y = 1;
                if (isKeyDown) {
                    x = SupperApplication.getScreenWidth() - 1;
                    y = SupperApplication.getScreenHeight() - 1;
                }

                MotionEvent motionEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0);
                // The down and up events share one downTime, so the reader sees a single short
                // tap. Both are recycled only after dispatch.
                MotionEvent motionEvent2 = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, (float) x, (float) y, 0);
                BookReadingActivityNew.this.readerView.onTouchEvent(motionEvent);
                BookReadingActivityNew.this.readerView.onTouchEvent(motionEvent2);
                motionEvent.recycle();
                motionEvent2.recycle();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleBottomMenu();
            return true;
        }
        // While speech is active the volume keys go to the system, so they change the volume.
        // Otherwise, with sound control on, they tap the page instead.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (speechHelper != null && speechHelper.isReady() && speechHelper.isActive()) {
                return super.onKeyDown(keyCode, event);
            } else {
                if (readerConfig != null && readerConfig.getUseSoundControl() == 1) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        simulateTap(true);
                    } else {
                        simulateTap(false);
                    }
                    return true;
                }
            }
        }
        // Repeats are ignored so that holding Back does not close several layers. Layers close
        // from the top down, and the reader exits only when none is open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (styleRoot.getVisibility() == View.VISIBLE) {
                styleRoot.setVisibility(View.GONE);
                return true;
            }
            if (signleBuyChildLayout.getVisibility() == View.VISIBLE) {
                closeRechargeLayout();
                return true;
            }
            if(bottomMenuRoot.getVisibility()==View.VISIBLE){
                toggleBottomMenu();
                return true;
            }
            if(yuyinMenuRoot.getVisibility()==View.VISIBLE){
                yuyinMenuRoot.setVisibility(View.GONE);
                return true;
            }
            if (batchBuyLayout.getVisibility() == View.VISIBLE) {
                hideBatchDialog();
                return true;
            }
            if (shareTopScrollView.getChildCount() > 0) {
                clearSharePreview();
                return true;
            }
            exitReader();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With sound control on, the volume key-up is consumed too, so the system never sees half
        // of the key pair.
        if (readerConfig != null && readerConfig.getUseSoundControl() == 1) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onError2(String selText) {
        ToastUtil.show(this, "文本复制成功", 1);
    }

    @Override
    public void onBookResult(String range, BookNote bookNote) {
        // Action type 1 marks notes edited in BookNoteAddActivity; the result comes back with
        // request code 11. This method and onBookError assume getCurrentBook() is not null.
        bookNote.setActionType(1);
        bookNote.setCreateTime(System.currentTimeMillis());
        bookNote.setBookId(getCurrentBook().getBookID());
        fillBookInfo(bookNote);
        startActivityForResult(BookNoteAddActivity.createIntent(this, bookNote), 11);
    }

    private void fillBookInfo(BookNote bookNote) {
        Book b = getCurrentBook();
        if (bookNote == null || b == null) {
            return;
        }
        bookNote.setBookTitle(b.getBookTitle());
        bookNote.setBookAuthor(b.getBookAuthor());
        bookNote.setBookCoverUrl(b.getBookCoverURL());
        // Book sources 0 and 1 map to "1"; every other source maps to "0".
        if (b.getBookFrom() == 1 || b.getBookFrom() == 0) {
            bookNote.setBookFrom("1");
        } else {
            bookNote.setBookFrom("0");
        }
        bookNote.setBookId(b.getBookID());
        bookNote.setOpState(0);
        bookNote.setLastModifyTime(System.currentTimeMillis());
    }

    @Override
    public void onBookError(String range, BookNote bookNote) {
        // Action type 2 is saved straight away, without an editor. The note is also added to
        // PageBuilder, and the page is redrawn without repaginating.
        bookNote.setActionType(2);
        bookNote.setCreateTime(System.currentTimeMillis());
        bookNote.setBookId(getCurrentBook().getBookID());
        fillBookInfo(bookNote);
        if (dao != null) {
            try {
                dao.saveOrUpdate(bookNote);
                PageBuilder.addNote(bookNote);
                loadCurrentPage(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSkip(String text) {
        // Blank selections are ignored. Translation is only opened while the network is available.
        if (text == null || text.trim().length() == 0) {
            return;
        }
        if (NetworkUtil.isAvailable(this)) {
            startActivity(TranslationActivity.newIntent(this, cleanText(text)));
        } else {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
        }
    }

    /**
     * Strips entity markup before translation. For example, "a&amp;b&#12354;" becomes "ab". Note
     * that "[.]" matches only a literal dot, so the first pattern removes just "&.;".
     */
    private static String cleanText(String text) {
        return text
                .replaceAll( "&([.]);", "" )
                .replace("&amp;", "").replace("&quot;", "").replace("\\”", "")
                .replaceAll("　","").replaceAll("##p#", "").replaceAll("&#(\\d+);","");
    }

    /**
     * false redraws the current page and keeps the existing pagination.
     */
    private void loadCurrentPage(boolean computePage) {
        try {
            readerView.loadCurPageInfo(computePage);
        } catch (Exception e) {
            Logger.e(tag, "Exception:", e);
            ToastUtil.show(this, "加载当前页失败！");
        }
    }

    @Override
    public void onCancel2(String text) {
        currentFrom = text;
        selectedText = text;
        Logger.e(tag, "onShareClick(),text=" + text);
        // Without the detail text, that text is loaded first. Otherwise the preview opens in the
        // checked layout.
        if (StringUtil.isEmpty(detailContent)) {
            loadBookDetail();
        } else {
            showSharePreview(banShi_radio_group.getCheckedRadioButtonId());
        }
    }

    private void clearSharePreview() {
        // Views are detached from their images before the background bitmap is recycled, so no
        // view draws a recycled bitmap.
        if (qrCodeImage != null) {
            qrCodeImage.setImageDrawable(null);
        }
        if (shareTopScrollView.getChildCount() > 0) {
            shareTopScrollView.removeAllViews();
        }
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
        shareRootLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResult(BookNote bookNote) {
        if (dao != null) {
            try {
                // opState 2 is saved with a fresh modify time, and the page is redrawn without
                // repaginating.
                bookNote.setOpState(2);
                bookNote.setLastModifyTime(System.currentTimeMillis());
                dao.saveOrUpdate(bookNote);
                loadCurrentPage(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNetworkStateChanged(NetworkStateEvent event) {
        if (event.isAvailable()) {
            Logger.d(tag, "当前网络可用,类型:" + event.getNetWorkType().name());
        } else {
            // On network loss, active speech is stopped and restarted from the current page. If
            // that fails, stop is tried once more. Either way the helper reference is dropped, and
            // speech calls return early until startSpeechService runs again.
            if (speechHelper != null && speechHelper.isActive()) {
                try {
                    speechHelper.stop();
                    speechHelper.stop();

                    PageContent p = readerView.getCurPageInfo();
                    Queue<BookNote> bookNotes = p.buildSelections();
                    if (bookNotes != null && bookNotes.size() > 0) {
                        speakQueue(p.buildSelections(), true);
                    }
                } catch (Exception e) {
                    try {
                        speechHelper.stop();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                speechHelper = null;
            }
        }
    }

    private void showReaderMenuPopup() {

        initInflater();
        View vChild = inflater.inflate(R.layout.popup_book_reading_menu, null);
        // The width is 23 × dip2px(5), about 115dp: at density 3 that is 15 × 23 = 345 px.
        int popupW = DensityUtil.dip2px(this, 5.0F) * 23;

        View popup_book_reading_menu_search_tv = vChild.findViewById(R.id.popup_book_reading_menu_search_tv);
        View popup_book_reading_menu_market_tv = vChild.findViewById(R.id.popup_book_reading_menu_market_tv);
        View download_chapters = vChild.findViewById(R.id.popup_book_reading_menu_download_chapters);
        View book_detail = vChild.findViewById(R.id.popup_book_reading_menu_book_detail);
        View book_share = vChild.findViewById(R.id.popup_book_reading_menu_share);
        View book_more_setting = vChild.findViewById(R.id.popup_book_reading_menu_more_setting);

        ViewGroup ll = (ViewGroup) vChild.findViewById(R.id.popup_book_reading_menu_book_layout);
        if (getCurrentBook().isDownloadBook()) {
            ll.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.GONE);
        }

        try {
            if (getCurrentBook() != null && getCurrentBook().isOnLineBook() && !getCurrentBook().isNeedBuyAll() && SettingService.getVersionCode() >= 5461) {
                download_chapters.setVisibility(View.VISIBLE);
            }
            else {
                // Hides the first child of the book layout along with the download entry.
                ll.getChildAt( 0 ).setVisibility( View.GONE );
                download_chapters.setVisibility( View.GONE );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        download_chapters.setOnClickListener(this);
        popup_book_reading_menu_search_tv.setOnClickListener(this);

        book_share.setOnClickListener(this);
        book_detail.setOnClickListener(this);
        popup_book_reading_menu_market_tv.setOnClickListener(this);
        book_more_setting.setOnClickListener(this);

        // Only one popup is kept: any earlier one is dismissed first.
        if (popupWindow != null) {
            dismissPopupWindow();
        }

        // -2 is WRAP_CONTENT for the height. The last argument makes the popup focusable.
        popupWindow = new PopupWindow(vChild, popupW, -2, true);
        vChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookReadingActivityNew.this.dismissPopupWindow();
            }
        });
        // An empty background drawable lets touches outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // 16 is SOFT_INPUT_ADJUST_RESIZE.
        popupWindow.setSoftInputMode(16);

        // The x offset is measured from the anchor's left edge. With the anchor at the screen's
        // left, the popup's right edge meets the screen edge.
        int popupWX = SupperApplication.getScreenWidth() - popupW;
        popupWindow.showAsDropDown(bottomMenuTopLayout, popupWX, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                BookReadingActivityNew.this.rotateMoreIconBack();
            }
        });

        ThemeManager.getInstance().applyTheme(vChild);
    }

    private void ensureBuyInfoThen(final OpenBookRunnable chapterLoadTask) {
        final Book book = getCurrentBook();
        // Non-online books and books with a score of zero or less load straight away, without buy
        // info.
        if (book == null || book.getBookType() != Book.BookType.ONLINE || book.getBookScore() <= 0) {
            chapterLoadTask.run();
        } else {
            // A non-empty cache skips the fetch. An empty cache always triggers a fetch.
            if(getBuyedBookIds() != null && getBuyedBookIds().size() > 0){
                chapterLoadTask.run();
            }else{
                new BuyedBookIdsTask(this, book.getBookID(), LoadMode.load_by_auto) {
                    @Override
                    protected boolean isOpened() {
                        return false;
                    }
                    @Override
                    protected void onSuccess(HashMap<String, String> o) throws Exception {
                        handleResult((HashMap<String, String>) o);
                    }
                    @Override
                    protected void onFinally() throws RuntimeException {
                        // The chapter load runs in onFinally, so it happens once whether the fetch
                        // succeeds or fails.
                        super.onFinally();
                        try {
                            chapterLoadTask.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    protected void handleResult(HashMap<String, String> buyedMap) throws Exception {
                        super.onSuccess(buyedMap);
                        if (BookReadingActivityNew.getBuyedBookIds() != null && BookReadingActivityNew.getBuyedBookIds().size() > 0 && book.isNeedBuyAll()) {
                            BookReadingActivityNew.this.hideBuyIcon(false, "loadBuyHistoryByBookId()");
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * A null map is ignored and the previous cache is kept.
     */
    public static void setBuyedBookIds(HashMap<String, String> buyedBookIds) {
        if(buyedBookIds == null){
            return;
        }
        synchronized (buyedBookIdsLock){
            BookReadingActivityNew.buyedChapterIds = buyedBookIds;
        }
    }

    /**
     * Never returns null: a missing map is replaced with an empty one.
     */
    public static HashMap<String, String> getBuyedBookIds() {
        synchronized (buyedBookIdsLock){
            if (buyedChapterIds == null) {
                buyedChapterIds = new HashMap<String, String>();
            }
            return buyedChapterIds;
        }
    }

    /**
     * A null or empty id never counts as bought.
     */
    public static boolean isBought(String bookChapterId) {
        return StringUtil.isNotEmpty(bookChapterId) && getBuyedBookIds() != null && getBuyedBookIds().containsKey(bookChapterId);
    }

    public static void markBought(String bookChapterId) {
        // Only the key matters; the value is always empty.
        getBuyedBookIds().put(bookChapterId, "");
    }

    public static void clearBuyedBookIds() {
        if (getBuyedBookIds() != null) {
            getBuyedBookIds().clear();
        }
        buyedChapterIds = null;
    }

    public void setShelfState(ExistsState shelfState) {
        this.shelfState = shelfState;
    }

    private void resetShelfState(){
        this.shelfState = ExistsState.unknow;
    }

    /**
     * Imported books count as on the shelf. Non-online books stay unknown. For online books, the
     * paid check runs in the background and sets the state there, then again on success, before
     * the chapter list is queued for download.
     */
    private void checkShelfState(Book book) {
        if (book == null) {
            return;
        }
        if (book.isImportedBook()) {
            this.shelfState = ExistsState.exists;
            return;
        }
        if (book.getBookType() != Book.BookType.ONLINE) {
            this.shelfState = ExistsState.unknow;
            return;
        }
        CacheChaptersTask task = new CacheChaptersTask(this, book) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onPaidChecked((Boolean) o);
            }
            @Override
            public Object run() throws Exception {
                return cacheChapters();
            }
            @Override
            public Boolean cacheChapters() throws Exception {

                boolean isPaid = checkPaid();
                BookReadingActivityNew.this.setShelfState(isPaid ? ExistsState.exists : ExistsState.unexists);
                return super.cacheChapters();
            }
            protected void onPaidChecked(Boolean paid) throws Exception {
                super.onSuccess(paid);
                BookReadingActivityNew.this.setShelfState(paid ? ExistsState.exists : ExistsState.unexists);
                BookReadingActivityNew.this.pendingChapters = getChapterList();
                BookReadingActivityNew.this.enqueuePendingDownloads();
            }
        };
        task.execute();
    }

    /**
     * Keeps the count of a batch that lacked coins: once a recharge succeeds, getCoinPrice buys
     * that many again (batchBuy(getBatchCount())).
     */
    private void savePendingBuy(List<BookChapter> chapters, int coin, Book book) {
        if (chapters != null && chapters.size() > 0) {
            batchCount = chapters.size();
        }
    }

    private void enqueuePendingDownloads() {
        if (pendingChapters == null || pendingChapters.size() == 0) {
            return;
        }
        UserInfo userInfo = AppPreferences.getUserInfo();
        // Without a logged-in user, downloads are queued with an empty user id.
        String userID = userInfo != null ? userInfo.getUserID() : "";
        Book book = getCurrentBook();
        for (BookChapter chapter : pendingChapters) {
            DownloadChapterTask.enqueueDownload(BaseApplication.getDefaultMessageSender(), null, chapter, userID, book);
        }
    }
    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView nightModeText;

    private class ChapterAdClickForwarder implements ADCallback {

        @Override
        public void onAdClick(ClickModel model) {
            handleChapterAdClick(model);
        }

        @Override
        public void onAdDismissed(DismissModel model) {

        }

        @Override
        public void onAdFailed(FailModel model) {

        }

        @Override
        public void onAdPresent(PresentModel model) {

        }

    }

    @Override
    protected void buyChapterList(final String startChapterId, final int number, final int startIndex) {
        final Book book = getCurrentBook();
        if (book == null) return;
        if (chapterList == null || chapterList.size() == 0) {
            ToastUtil.show(this, "章节列表为空");
            return;
        }
        // Collects the book of every loaded chapter and skips chapters without one. chapterList is
        // static, so it is shared by all instances of this activity.
        final List dBookList = new ArrayList<>();
        if (chapterList != null && chapterList.size() > 0) {
            for (com.pelverix.core.BookChapter chapter : chapterList) {
                if (chapter.getBook() == null) continue;
                dBookList.add(chapter.getBook());
            }
        }
        BuyChapterTask batchBuy = new BuyChapterTask(this, book, dBookList, number) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBuySuccess((Boolean) o);
            }

            protected void onBuySuccess(Boolean result) throws Exception {
                super.onSuccess(result);
                String uID = "";
                UserInfo2 userInfo = AppPreferences.getUserInfo();
                if (userInfo != null) {
                    uID = userInfo.getUserID();
                }
                // Every purchased chapter is queued for download. The user id is empty when nobody
                // is logged in.
                for (BookChapter chapter : getChapters()) {
                    DownloadChapterTask.enqueueDownload(BaseApplication.getDefaultMessageSender(), null, chapter, uID, getBook());
                }
                //计费点上报
                Map data = BfdParams.getBfdDefaultParamMap();
                // buyChapters runs before onSuccess. If any chapters were already bought, the
                // count reported here has already been set to 0.
                data.put("pay_gold_num", getChapterNum() + "");
                data.put("book_id", getBookId());
                if (book != null)
                    data.put("book_title", book.getBookTitle());
                AnalyticsHelper.recordEventWithLabel(SupperApplication.getInstance(), "书籍购买", "BFD_BOOK_BUY_INFO", data);

                // The flag is cleared before the final need-buy-all check. That check then depends
                // on the book type unless another purchase has set the flag again.
                buyInProgress.set(false);
                //必须要购买全套的,下载完成就应该重新init
                int lastIndex = -1;
                // In chapter-block mode the reading position is kept and the book is not reopened.
                // Otherwise the book is reopened from the current record, falling back to the
                // helper's record.
                if (startIndex != -1 && (book == null || !book.isNeedBuyAll())) {//章节块模式
                    lastIndex = startIndex;
                } else {
                    com.pelverix.core.ReadRecord recordTmp = null;
                    try {
                        recordTmp = readerView.getCurrentReaderRecord();
                        if (recordTmp == null && readerView.getHelper() != null)
                            recordTmp = readerView.getHelper().getProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startBookOpenInitTask(recordTmp, false, "BatchDownloadTask.onSuccess()");
                }
                refreshUserGold(uID);
                ToastUtil.show(SupperApplication.getInstance(), "购买成功!");
                hideBuyIcon(false, "BatchDownloadAllTask()");
                updateBuyIcon();
                updateBuyIcon();
                // Books sold only as a whole are opened once more from a null record after the
                // purchase.
                if (book.isNeedBuyAll() && !buyInProgress.get()) {
                    startBookOpenInitTask(null, false, "processBuyBookForOnLine(100)");
                }

            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A ParseException opens the recharge dialog. Other errors show the full stack
                // trace only when the config allows it.
                if (e instanceof ParseException) {
                    showRechargeDialog(new String[0]);
                } else if (AppConfig2.isShowErrMsg()) {
                    showErrorDialog(ErrorUtils.getStackTrace(e));
                } else
                    super.onException(e);
            }

            @Override
            public Object run(Account account) throws Exception {
                return buyChapters(account);
            }

            @Override
            protected void onPreExecute() throws Exception {
                // The buy button stays disabled while the task runs. onFinally re-enables it on
                // every outcome.
                buyButton2.setEnabled(false);
            }

            @Override
            public Boolean buyChapters(Account account) throws Exception {

                // The locally cached purchased list is checked first. The server is asked only
                // when that list is empty, and only a non-empty answer is cached.
                List<String> buyedList = DownloadOnlineFreeBookTask.getBuyedList(getBookId());
                if (buyedList == null || buyedList.size() == 0) {
                    BookApi bookApi = new BookApi();
                    try {
                        buyedList = bookApi.getPurchasedChapterIds(getBookId(), account.name, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (buyedList != null && buyedList.size() > 0) {
                        DownloadOnlineFreeBookTask.addAndSaveBuyedList(buyedList, getBookId());
                    }
                }
                // Any purchased chapters at all reset the chapter count to 0 before the parent
                // purchase runs.
                if (buyedList != null && buyedList.size() > 0) {
                    setChapterNum(0);
                }
                return super.buyChapters(account);
            }


            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                buyButton2.setEnabled(true);
            }
        };
        batchBuy.setStartChapterId(startChapterId);
        batchBuy.execute();
    }

    /**
     * A chapter counts as downloaded only when it is a regular file longer than 10 bytes. A
     * current book must be set.
     */
    private boolean isChapterDownloaded(BookChapter chapter) {
        File chapterFile = new File(PathUtil.getOnlineDatPath(getCurrentBook().getBookID(), chapter.getId()));
        return chapterFile.exists() && chapterFile.isFile() && chapterFile.length() > 10;
    }

    @Override
    protected void updateModeView(int dayMode) {
        final Book book = getCurrentBook();
        if (book == null)
            return;
        BuyBookTask buyBookTask = new BuyBookTask(this, book, dayMode) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                onBought((Boolean) o);
            }

            protected void onBought(Boolean isSuccess) throws Exception {
                if (!isSuccess) {
                    ToastUtil.show(getContext(), "购买失败");
                    return;
                }
                String buyUserId = getUser().getUserID();
                BookDetailsActivity.saveBuyRecord(BookReadingActivityNew.this.getApplicationContext(), buyUserId, getPrice(), getBook().getBookScore(), getBookId());
                com.pelverix.core.ReadRecord record = null;
                if (readerView != null) {
                    record = readerView.getCurrentReaderRecord();
                }
                // Position falls back to a fresh progress record when the reader view has no
                // current record.
                if (record == null) {
                    record = createProgressRecord();
                }
                refreshUserGold(buyUserId);
                startBookOpenInitTask(record, false, "processBuyBookForOld()");
                hideBuyIcon(false, "procressBuyBookForOld()");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A cancelled account operation is ignored silently.
                if (e instanceof OperationCanceledException) {

                } else if (e instanceof ParseException) {
                    showRechargeDialog(new String[0]);
                } else
                    super.onException(e);
            }
        };
        buyBookTask.execute();
    }

    private void checkIsBought(String bookId, final OpenBookRunnable afterCheck) {
        BuyBookTask2 task = new BuyBookTask2(BookReadingActivityNew.this, bookId) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onCheckResult((Boolean) o);
            }

            protected void onCheckResult(Boolean isBuy) throws Exception {
                Book book = getCurrentBook();

                // For VIP books, any positive VIP free time hides the buy icon whatever the
                // purchase result is.
                if (book != null && book.isVip()) {//针对vip书,看vip的权益
                    VipMembership vipMembership = AppPreferences.getVipInfo();
                    if (vipMembership != null && vipMembership.getVipFreeTime() > 0) {
                        hideBuyIcon(false, "checkIsBuyedForOld()");
                        return;
                    }

                }

                // A null result counts as not bought.
                if (isBuy != null && isBuy) {
                    hideBuyIcon(false, "checkIsBuyedForOld()");
                } else {
                    hideBuyIcon(true, "checkIsBuyedForOld()");
                }
            }

            // afterCheck runs in onFinally, so loading continues even when the check fails.
            // afterCheck must not be null.
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                afterCheck.run();
            }
        };
        task.execute();
    }

    //朗读控制方式
    private void startOrResumeTts() {
        // Without TTS this only starts the offline voice download and returns before the menu is
        // toggled.
        if (!isSpeechServiceInstalled()) {
            TtsManager.downloadOfflineVoice(this);
            return;
        }

        // When the helper is ready, playback resumes only if it is not already active. Otherwise
        // speaking starts fresh with a null queue.
        if (speechHelper != null && speechHelper.isReady()) {
            if (speechHelper != null && !speechHelper.isActive()) {
                resumeSpeech();
            }
        } else {
            startSpeechService((LinkedBlockingQueue) null);
        }
        toggleBottomMenu();
    }

    @Override
    public void finish() {
        super.finish();
        // The fade transition is applied only when the config flag equals 1, and only after
        // super.finish().
        if (AppPreferences.getUmengConfig().getA4() == 1) {
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
    }

    /**
     * Only 15, 30, 60 and 90 have a radio. Any other value gives null.
     */
    private RadioButton radioForMinutes(int min) {
        switch (min) {
            case 15:
                return timeRadio15;
            case 30:
                return timeRadio30;
            case 60:
                return timeRadio60;
            case 90:
                return timeRadio90;
            default:
                return null;
        }
    }

    private void ensureScheduler() {
        if (scheduler == null) {
            scheduler = new ScheduledThreadPoolExecutor(1);
        }
    }


    private void startSleepTimer(int min) {
        // Cancels any running timer first so only one counter ticks. The scheduler is kept for
        // reuse.
        cancelSleepTimer(false);
        ensureScheduler();
        try {
            // The counter runs immediately and then every second on a single-thread scheduler.
            sleepTimerFuture = scheduler.scheduleAtFixedRate(new ReadSecondsCounter(min), 0, 1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelSleepTimer(boolean isAllCancel) {
        if (sleepTimerFuture != null) {
            try {
                // cancel(true) also interrupts a tick that is in progress.
                sleepTimerFuture.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A full cancel shuts the scheduler down and nulls it so ensureScheduler builds a new one,
        // and it unchecks every radio. Labels and the second count are reset in both cases.
        if (isAllCancel) {
            if (scheduler != null) {
                try {
                    scheduler.shutdownNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            scheduler = null;
            timeRadio15.setChecked(false);
            timeRadio30.setChecked(false);
            timeRadio60.setChecked(false);
            timeRadio90.setChecked(false);
        }
        timeRadio15.setText("15分钟");
        timeRadio30.setText("30分钟");
        timeRadio60.setText("60分钟");
        timeRadio90.setText("90分钟");
        readSeconds.set(0L);
    }

    //重新绘制
    private void refreshReaderView() {
        // Playback is restarted only if it was active. The content is stopped, set again and
        // redrawn so that a new voice takes effect on the current passage.
        if (speechHelper != null && speechHelper.isActive()) {
            speechHelper.stop();
            BookNote content = speechHelper.getContent();
            if (content != null) {
                speechHelper.setContentOnly(content);
                readerView.reDraw(content);
                speechHelper.play();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == timerRadioGroup) {
            int min = 0;
            if (checkedId == R.id.layout_reader_yuyin_time_15) {
                min = 15;
                timeRadio15.setChecked(true);
            } else if (checkedId == R.id.layout_reader_yuyin_time_30) {
                min = 30;
                timeRadio30.setChecked(true);
            } else if (checkedId == R.id.layout_reader_yuyin_time_60) {
                min = 60;
                timeRadio60.setChecked(true);
            } else if (checkedId == R.id.layout_reader_yuyin_time_90) {
                min = 90;
                timeRadio90.setChecked(true);
            }
            // Unknown ids leave min at 0, so no timer is started and no event is reported.
            if (min > 0) {
                startSleepTimer(min);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Speaking_TimeInterval", min + "");
                DroidUtil.reportEventWithParams(this, "Speaking_TimeInterval", map);
            }
        } else if (group == bgRadioGroup) {
            applyShareStyle();
        } else if (group == banShiRadioGroup) {
            showSharePreview(checkedId);
        }
    }


    private void initVoiceViewListeners() {
        pageTextViews.put(speaker1Text.getId(), speaker1Text);
        pageTextViews.put(speaker2Text.getId(), speaker2Text);
        pageTextViews.put(speaker3Text.getId(), speaker3Text);


        speakerMoreView.setOnClickListener(this);
        speaker1Text.setOnClickListener(this);
        speaker2Text.setOnClickListener(this);
        speaker3Text.setOnClickListener(this);
        pageNextImage.setOnClickListener(this);
        pagePreImage.setOnClickListener(this);
        playOrPauseImage.setOnClickListener(this);
    }

    public void selectVoice(TextView textView, boolean initSelected) {
        // Does nothing unless initSelected is true.
        if (!initSelected) return;
        String newTmpSpeaker = (String) pageTextViews.get(textView.getId()).getTag();
        // Empty tags belong to hidden slots and are ignored.
        if (StringUtil.isEmpty(newTmpSpeaker)) return;
        tmpSpeaker = newTmpSpeaker;

        if (speechHelper != null) {
            speechHelper.setVoice(newTmpSpeaker);
        }
        refreshReaderView();

        int size = pageTextViews.size();
        for (int i = 0; i < size; i++) {
            View view = pageTextViews.valueAt(i);
            if (view.getId() == textView.getId()) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("Speaking_VoiceName", newTmpSpeaker);
        DroidUtil.reportEventWithParams(this, "Speaking_VoiceName", map);
    }

    private void saveSpeaker(String speakerTmp) {
        AppPreferences.addSpeakerChoice(speakerTmp);
    }

    private void loadSpeakers() {
        SpeechUtility mSpeechUtility = SpeechUtility.getUtility();
        if (mSpeechUtility == null) {
            return;
        }
        String param = mSpeechUtility.getParameter("tts");
        if (StringUtil.isEmpty(param)) return;
        TtsResponse ttsResponse = null;
        try {
            ttsResponse = JsonUtil.getGson().fromJson(param, new TypeToken<TtsResponse>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (ttsResponse == null) return;
        if (ttsResponse.getResult() == null) return;
        List<TtsVoice> speakerList = ttsResponse.getResult().getTts();
        if (speakerList == null || speakerList.size() == 0) return;
        int size = speakerList.size();
        Map<String, TtsVoice> speakerVoiceMap = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        String speaker = null;
        // Walking the list backwards means the lowest-index voice marked "1" is the one left in
        // speaker. For duplicate names, the lowest-index entry is the one kept in speakerVoiceMap.
        for (int i = size - 1; i >= 0; i--) {
            TtsVoice voice = speakerList.get(i);
            speakerVoiceMap.put(voice.getName(), voice);
            if ("1".equals(voice.getSelected())) {
                speaker = voice.getName();
            }
            builder.append(voice.getNickname() + ",");
        }
        Logger.e(tag, "speakerList.size()=" + speakerList.size() + ",speakerList=" + builder.toString());
        if (speaker == null) {
            // Fallback speaker used when no voice in the list is marked selected.
            speaker = "xiaojing";
        }
        //如果默认有更新,更新,并放第一个
        if (!speaker.equals(AppPreferences.getTtsSpeakerName())) {
            AppPreferences.setTtsSpeakerName(speaker);
            saveSpeaker(speaker);
        }
        // A speaker already chosen or restored from saved state is not overridden by the server
        // default.
        if (StringUtil.isEmpty(tmpSpeaker)) {
            tmpSpeaker = speaker;
        }
        if (speechHelper != null)
            speechHelper.setVoice(tmpSpeaker);
        List<String> speakerHistoryList = AppPreferences.getSpeakerHistory();
        if (speakerHistoryList.size() == 0) {
            saveSpeaker(speaker);
        }
        Map<String, String> map = AppPreferences.listToMap(speakerHistoryList);
        // Tops the history up to three names, taking unseen names from the server list in its
        // original order.
        if (speakerHistoryList.size() < 3) {
            for (int i = 0; i < size; i++) {
                String name = speakerList.get(i).getName();
                if (speakerHistoryList.size() < 3 && !map.containsKey(name)) {
                    speakerHistoryList.add(name);
                    map.put(name, name);
                }
                if (speakerHistoryList.size() >= 3) break;
            }
        }

        //排除之前保存过
        if (map.containsKey(speaker)) {
            speakerHistoryList.remove(speaker);
        }
        speakerHistoryList.add(0, speaker);
        map.put(speaker, speaker);

        boolean isRunning = (speechHelper != null && speechHelper.isActive());
        Logger.e(tag, "defaultSpeaker=" + speaker + ",curTmpSpeaker=" + tmpSpeaker + ",isRunning=" + isRunning);
        // Assumes pageTextViews holds exactly three views. SparseArray.valueAt returns them in
        // ascending view-id order, not the order they were put in.
        for (int i = 0; i < 3; i++) {
            final TextView pageTextView = pageTextViews.valueAt(i);
            // A name missing from the server list gets no voice. Its slot is hidden and its tag is
            // emptied, so selectVoice ignores clicks on it.
            final TtsVoice ttsVoice = i >= speakerHistoryList.size() ? null : speakerVoiceMap.get(speakerHistoryList.get(i));
            if (ttsVoice == null) {
                pageTextView.setVisibility(View.INVISIBLE);
                pageTextView.setText("");
                pageTextView.setTag("");
            } else {
                pageTextView.setVisibility(View.VISIBLE);
                pageTextView.setText(ttsVoice.getNickname());
                pageTextView.setTag(ttsVoice.getName());
            }
            //判断当前的使用的人员
            String curSpeakerName = speaker;
            //判断被选中
            if (isRunning && StringUtil.isNotEmpty(tmpSpeaker)) {
                curSpeakerName = tmpSpeaker;
            }
            if (ttsVoice != null && curSpeakerName.equalsIgnoreCase(ttsVoice.getName())) {
                pageTextView.setSelected(true);
            } else {
                pageTextView.setSelected(false);
            }

        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // The temporary speaker is saved only when non-empty, and before the super call so that it
        // is part of the saved state.
        if (StringUtil.isNotEmpty(tmpSpeaker)) {
            outState.putString("cur_tmp_speaker", tmpSpeaker);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * A speaker already set is kept; the saved one is used only when tmpSpeaker is empty.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (StringUtil.isEmpty(tmpSpeaker)) {
                tmpSpeaker = savedInstanceState.getString("cur_tmp_speaker");
            }
        }
    }


    private void showProgress(String msg) {
        super.showProgressDialog(msg);
    }

    private void hideProgress() {
        super.closeProgressDialog();
    }

    /**
     * The activity finishes only when no purchase is running, no pending entries remain, no popup
     * is open and the overlay is hidden. Any one of these keeps it open.
     */
    @Override
    protected void resetBuyViews() {
        if (buyInProgress.get()) {
            return;
        }
        if (getBuyedBookIds().size() > 0) {
            return;
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }

        if (signleBuyChildLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        finish();
    }


    /**
     * Despite the name, this returns the chapter index of the current reading position. It falls
     * back to 0 when the view or helper is missing or the lookup throws.
     */
    @Override
    public int getCurrentChapterIndex() {
        if (readerView != null && readerView.getHelper() != null) {
            PageBuilder helper = readerView.getHelper();
            try {
                return helper.getProgress().getChapterIndex();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return 0;
    }

    @Override
    protected int batchBuy(int needBuyCount) {
        int currentChapterIndex = getCurrentChapterIndex();
        return buyChaptersFrom(needBuyCount, currentChapterIndex);
    }


    /**
     * Walks chapters from currentChapterIndex to the end. Free chapters (coin <= 0) and already
     * bought ones go to the download list. Unbought paid chapters are collected, with their coins
     * summed in coi, until needBuyCount is reached; the scan stops there, so later chapters are
     * never looked at. Example: from index 3 with costs 0, 10, 10 (bought), 10 and needBuyCount 2,
     * chapters 4 and 6 are bought (coi = 20) and chapters 3 and 5 are downloaded.
     */
    private int buyChaptersFrom(int needBuyCount, int currentChapterIndex) {
        Book book = getCurrentBook();
        PageBuilder helper = readerView.getHelper();
        int helperCount = helper.getChapterCount();

        if (helperCount == 0) {
            ToastUtil.show(this, "helper.getChapterSize() is 0");
            return 0;
        }

        if (needBuyCount == 0) {
            ToastUtil.show(this, "请选择章节");
            return 0;
        }


        if (!NetworkUtil.isAvailable(this)) {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
            return 0;
        }

        setBuyType(BuyType.batch_buy);

        List<BookChapter> needBuyChapters = new ArrayList<BookChapter>();
        List<BookChapter> needDownloadBooks = new ArrayList<BookChapter>();
        int coi = 0;

        {
            for (int i = currentChapterIndex; i < helperCount; i++) {
                BookChapter chapter = helper.getChapters().get(i).getBook();
                if (chapter.getCoin() <= 0) {
                    needDownloadBooks.add(chapter);
                    continue;
                }
                if (isBought(chapter.getId())) {
                    needDownloadBooks.add(chapter);
                } else {
                    needBuyChapters.add(chapter);
                    coi += chapter.getCoin();
                    if (needBuyChapters.size() >= needBuyCount) {
                        break;
                    }
                }
            }
        }


        // For a book with score 0, nothing is bought. Every collected download is queued, and the
        // return value is the download count, not a purchase count.
        if (getBook().getBookScore() == 0) {  //免费书籍
            if (needDownloadBooks.size() > 0) {
                UserInfo userInfo = AppPreferences.getUserInfo();
                String userId = "";
                if (userInfo != null) {
                    userId = userInfo.getUserID();
                }
                for (BookChapter c : needDownloadBooks) {
                    DownloadChapterTask.enqueueDownload(this, null, c, userId, getBook());
                }
                ToastUtil.show(this, "已加入到下载列表!");
                hideBatchDialog();
            }
            return needDownloadBooks.size();
        }

        int needPayCount = needBuyChapters.size();

        int ai = calcPayNum(needBuyChapters, coi, getBook());

        if (needPayCount > 0) {
            final int needBuyCoin = ai;

            VipInfo vipInfo = AppPreferences.getVipInfo();
            boolean isVipFreeTime = false;

            if (getBook().isVip() && vipInfo != null) {
                isVipFreeTime = vipInfo.getVipFreeTime() > 0;
            }

            // VIP books with remaining VIP free time skip the coin balance check. All other books
            // need enough coins for the price from calcPayCoin.
            if (!isVipFreeTime) {
                if (getTotalGoldAndCoupon() < needBuyCoin) {
                    openRechargePanel(needBuyCoin, 2);
                    // The chapters and their raw coin sum are kept as a pending purchase, so it
                    // can be resumed after recharging.
                    savePendingBuy(needBuyChapters, coi, getBook());
                    return 0;
                }
            }

            if (!NetworkUtil.isAvailable(this)) {
                showNetWorkDialog("提示", "网络已断开,请设置网络");
                return 0;
            }

            BuyChapterTask buyChapterTask = new BuyChapterTask(this, book, needBuyChapters, ai) {
                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    showProgress("处理中...");
                }

                @Override
                protected void onSuccess(Object aBoolean) throws Exception {
                    super.onSuccess(aBoolean);
                    // A false result leaves chapters unmarked and nothing is downloaded.
                    if (!(Boolean) aBoolean) {
                        return;
                    }
                    final Book b2 = getBook();

                    for (BookChapter c : getChapters()) BookReadingActivityNew.markBought(c.getId());
                    StatUploader.addToDB(BookReadingActivityNew.this.createPageEvent(ActionType.purchase, null, "金币消耗")
                            .addParamForAction("gold", getPayNum2()));
                    ActivityHelper.reportEventWithKeyValue("Read_Batch_Purchase", getPayNum2() + "");

                    String aid = "";

                    UserInfo userInfo = AppPreferences.getUserInfo();
                    if (userInfo != null) {
                        aid = userInfo.getUserID();
                    }

                    for (BookChapter c : getChapters()) {
                        // Downloads are queued through the application's default message sender
                        // rather than this activity.
                        DownloadChapterTask.enqueueDownload(BaseApplication.getDefaultMessageSender(), null, c, aid, b2);
                    }
                    BookReadingActivityNew.this.buyInProgress.set(false);
                    BookReadingActivityNew.this.refreshGoldInfo();
                    BookReadingActivityNew.this.hideBatchDialog();
                    BookReadingActivityNew.this.updateBuyIcon();
                    BookReadingActivityNew.this.refreshUserGold(aid);
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // A ParseException opens the recharge dialog; every other exception gets the
                    // default handling.
                    if (e instanceof ParseException) {
                        BookReadingActivityNew.this.showRechargeDialog(new String[0]);
                    } else {
                        super.onException(e);
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    hideProgress();

                    // autoBuyChapter is looked up by id, so the jump uses that chapter's current
                    // index.
                    if (autoBuyChapter != null) {
                        int chapter_index = findChapterIndex(autoBuyChapter.getId());
                        Logger.e("AUTO_BUY_FLAG", "myStartBatchBUy(),已购买成功->开始处理章节切换,chapter_index=" + chapter_index);
                        changeChapterIndex(chapter_index);
                    }
                }
            };
            buyChapterTask.execute();
        } else {
            ToastUtil.show(this, "无需购买或已经购买");
        }
        // Counts the chapters whose purchase was started, not confirmed ones. It is 0 when nothing
        // needed buying or a check failed.
        return needPayCount;
    }


    /**
     * Returns null for a negative index, a missing list or an index past the end.
     */
    @Override
    public BookChapter getChapterAt(int i) {
        BookChapter ret = null;
        if (i < 0) {
            return ret;
        }
        if (chapterList == null) {
            return ret;
        }
        if (i >= chapterList.size()) {
            return ret;
        }
        ret = chapterList.get(i).getBook();
        return ret;
    }

    @Override
    public Book getBook() {
        return getCurrentBook();
    }

    @Override
    public int getChapterCount() {
        PageBuilder builder = readerView.getHelper();
        return builder.getChapterCount();
    }

    private void loadVipInfo() {
        new LoadVipTask(BookReadingActivityNew.this) {
            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                super.onSuccess(aVoid);
                updateBuyIcon();
            }
        }.execute();
    }

    /**
     * Both arguments are ignored; the buy icon is always hidden.
     */
    private void hideBuyIcon(boolean hasCoin, String cause) {
        buyButton2.setVisibility(View.GONE);
    }

    private void rotateMoreIconForward() {
        // Both animators are created once and reused: 0 to 90 degrees forward, 90 back to 0, 200
        // ms each.
        if (rotateForwardAnimator == null) {
            rotateForwardAnimator = ObjectAnimator.ofFloat(bottomMenuMore, "rotation", 0.0F, 90F);
            rotateForwardAnimator.setDuration(200);
        }
        rotateForwardAnimator.start();
    }

    private void rotateMoreIconBack() {
        if (rotateBackAnimator == null) {
            rotateBackAnimator = ObjectAnimator.ofFloat(bottomMenuMore, "rotation", 90F, 0.0F);
            rotateBackAnimator.setDuration(200);
        }
        rotateBackAnimator.start();
    }

    /**
     * 更新评论数量
     */
    private void updateCommentsCount(final boolean fadeIn) {
        // Comment counts exist only for online books; for any other type the view is hidden.
        if (getCurrentBook().getBookType() != Book.BookType.ONLINE) {
            commentsCountText.setVisibility(View.GONE);
            return;
        }
        if (readerView == null) {
            return;
        }
        PageContent pageContent = readerView.getCurPageInfo();
        if (pageContent != null) {
            // Pages with fewer than two segments, or whose second segment has ct 2, leave the
            // count view as it is.
            if (pageContent.getSegments().size() < 2) {
                return;
            }
            if (pageContent.getSegments().get(1).getCt() == 2) {
                return;
            }
        }
        ReadRecord record = readerView.getCurrentReaderRecord();
        if (record == null) {
            //隐藏评论View
            commentsCountText.setVisibility(View.GONE);
            return;
        }
        int curIndex = record.getChapterIndex();

        PageBuilder helper = readerView.getHelper();
        if (helper == null) {
            return;
        }

        final int chapterIndex = curIndex;
        final String chapterId = helper.getChapterId(curIndex);

        if (StringUtil.isEmpty(chapterId)) {
            return;
        }

        if (AppConfig2.isDebugModel()) {
            Logger.e(tag, "loadChapterComments(),curTitle=" + helper.getChapterTitle(chapterIndex));
        }

        int cachedNum = LoadCommentNumTask.getCachedNum(chapterId);

        // A negative cached count means no count is cached for this chapter yet. commentsLoading
        // keeps to one request at a time, and lastCommentChapter stops the same chapter from being
        // requested again, even when the last request returned nothing or failed.
        if (cachedNum < 0) {
            if (!commentsLoading && !chapterId.equals(lastCommentChapter)) {
                commentsLoading = true;
                List<String> sentences = new ArrayList<String>();
                sentences.add(chapterId);
                LoadCommentNumTask task = new LoadCommentNumTask(BookReadingActivityNew.this, sentences, chapterId) {
                    @Override
                    protected void onSuccess(String s) throws Exception {
                        super.onSuccess(s);
                        if (StringUtil.isEmpty(s)) {
                            return;
                        }
                        try {
                            int commentNum = Integer.parseInt(s);
                            readerView.getHelper().updateCommentZone(chapterIndex, commentNum, awardUserTotal);
                            // Counts of 100 or more show as "99+" and zero shows as "抢沙发". For
                            // example, 150 shows "99+" and 7 shows "7".
                            String strCount = commentNum >= 100 ? "99+" : (commentNum + "");
                            strCount = commentNum == 0 ? "抢沙发" : strCount;
                            commentsCountText.setText(strCount);
                            commentsCountText.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {

                    }

                    @Override
                    protected void onFinally() throws RuntimeException {
                        super.onFinally();
                        commentsLoading = false;
                        // Set even on failure, so the check above skips this chapter next time.
                        lastCommentChapter = getKey();
                    }
                };
                task.execute();
            }
            return;
        }


        try {
            helper.updateCommentZone(chapterIndex, cachedNum, awardUserTotal);
            String strCount = cachedNum >= 100 ? "99+" : (cachedNum + "");
            strCount = cachedNum == 0 ? "抢沙发" : strCount;
            commentsCountText.setText(strCount);
            // Only the cached path respects fadeIn; a freshly fetched count is always made
            // visible.
            if (fadeIn) {
                commentsCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();


            Logger.e(BookReadingActivityNew.class.getSimpleName(), "ERROR", e);
            if (AppConfig2.isDebugModel()) {
                postRunOnUi(new UITask(this, ErrorUtils.getStackTrace(e)) {
                    @Override
                    public void run() {
                        String msg = getData().toString();
                        String tip = "ok";
                        SupperActivity.showMessageDialog(BookReadingActivityNew.this, "err", msg, tip, null, null);
                    }
                });
            }

        }
    }


    /**
     * Static, and it takes the activity as a parameter. A non-null error is only shown as a toast.
     * A null error means the last sentence finished, so the next queued note is spoken, or the
     * reader moves to the next page when the queue is empty.
     */
    private static void onTtsError(SpeechError error, final BookReadingActivityNew activity) {
        if (activity == null || activity.isSelfDestoryed()) {
            return;
        }
        if (error != null) {
            String msg = error.getPlainDescription(true);
            Bundle bundle = new Bundle();
            bundle.putString("err_msg", msg);
            activity.postRunOnUi(new UITask(SupperApplication.getInstance(), bundle) {
                @Override
                public void run() {
                    Bundle bundle = getExtra();
                    String errMsg = bundle.getString("err_msg");
                    ToastUtil.show(SupperApplication.getInstance(), errMsg);
                }
            });

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each poll takes the next sentence. It is highlighted on the page before
                        // it is spoken.
                        BookNote b2 = activity.speechHelper.getQueue().poll();
                        if (b2 != null) {
                            activity.speechHelper.setContentOnly(b2);
                            activity.readerView.reDraw(b2);
                            activity.speechHelper.setContent(b2);
                            int speechResult = activity.speechHelper.play();
                            if (speechResult != 0) {
                                // Result 21001 starts an offline voice download instead of showing
                                // the error code.
                                if (speechResult == 21001) {
                                    TtsManager.downloadOfflineVoice(activity);
                                } else {
                                    ToastUtil.show(SupperApplication.getInstance(), "(b)语音合成失败,错误码: " + speechResult);
                                }
                            }
                        } else {
                            try {
                                PageBuilder helper = activity.readerView.getHelper();
                                boolean isAtEnd = helper.isAtEnd();
                                // At the end of the book, speech only continues, with a closing
                                // sentence and speechStopping set, when chapterNeedBuy is set.
                                // Either way no further page is loaded.
                                if (isAtEnd) {
                                    if (activity.chapterNeedBuy.get()) {
                                        if (activity.speechHelper != null) {
                                            activity.speechStopping.set(true);
                                            activity.speechHelper.setText("已读完最后一章");
                                            activity.speechHelper.play();
                                        }
                                    }
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            // While screenOn is set, speech stops here instead of turning to the
                            // next page.
                            if (activity.screenOn.get()) {
                                activity.stopSpeaking(true);
                                return;
                            }
                            // Before the first page turn driven by speech, the reader is moved
                            // back to the current selection so the next page follows on from it.
                            if (activity.ttsPageCount == 0) {
                                PageContent contentTemp = activity.readerView.getCurPageInfo();
                                if (contentTemp != null) {
                                    BookNote sel = contentTemp.getSelection();
                                    activity.readerView.getHelper().restorePosition(sel);
                                }
                            }
                            activity.ttsPageCount++;
                            // ttsPageCount counts the pages turned by speech; only the value 0
                            // triggers the position restore above.
                            activity.cachedPage = activity.readerView.loadNextPageInfoByTTSHelper(activity.screenOn.get());
                            // The page read on is the one the reader opens at when it is shown again (onResume).
                            activity.pendingPageInfo = activity.cachedPage;
                            if (activity.cachedPage != null) {
                                Queue<BookNote> queue = activity.cachedPage.buildSelections();
                                if (queue != null && queue.size() > 0) {
                                    activity.speakQueue(queue);
                                }
                            }
                            // Saves the reading position after each page turned by speech.
                            activity.saveReadRecord(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }
    }


    private class AdClickHandler implements ADCallback {

        @Override
        public void onAdPresent(PresentModel model) {

        }

        @Override
        public void onAdClick(ClickModel clickModel) {
            handleChapterAdClick(clickModel);
        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }
    }

    //夜间
    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView layoutReaderBottomMenuNightTv;
    Bitmap qrCodeBitmap;
    // text shown in the share preview
    String selectedText;

    private Bitmap shareBitmap;

    /**
     * Restyles the preview that showSharePreview inflated for the checked layout and background.
     * It rebuilds the QR code each time. It needs menuContainer and sharePreTextView to exist
     * already.
     */
    private void applyShareStyle() {
        ShareStyle shareStyle = getShareStyle();
        // Set only for the black background. Only then does the QR image get a solid backing color
        // and a 1dp padding frame.
        boolean isIngo = false;
        // Stays 0 when no layout button is checked. Otherwise the size is 58, 48 or 50 dp for
        // layouts 1, 2 and 3.
        int qrCodeWH = 0;
        if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
            qrCodeWH = DensityUtil.dip2px(this, 58.0F);
        } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
            qrCodeWH = DensityUtil.dip2px(this, 48.0F);
        } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
            qrCodeWH = DensityUtil.dip2px(this, 50.0F);
        }
        qrCodeImage = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_qr_code);
        // The drawable is detached before the old bitmap is recycled, so the view never draws a
        // recycled bitmap. The field is then cleared, so a failed encode below leaves null rather
        // than a recycled reference.
        qrCodeImage.setImageDrawable(null);
        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            qrCodeBitmap.recycle();
        }
        qrCodeBitmap = null;
        try {
            int foregroundColor = shareStyle.getTextColor();
            int backgroundColor = 0;
            if (bgRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_black) {
                isIngo = true;
                // On black, layout 1 swaps the style colors, drawing the code in the text
                // background color over the text color. Layouts 2 and 3 use fixed dark modules.
                if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
                    foregroundColor = shareStyle.getTextBgColor();
                    backgroundColor = shareStyle.getTextColor();
                } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
                    foregroundColor = Color.parseColor("#232323");
                    backgroundColor = Color.parseColor("#A98D5F");
                } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
                    foregroundColor = Color.parseColor("#232323");
                    backgroundColor = shareStyle.getTextColor();
                }
            }
            String content = detailContent;
            // Imported books encode the app share URL. All other books encode detailContent.
            qrCodeBitmap = CaptureActivity.createQRCode(getCurrentBook().isImportedBook() ? ShareHelper.getAppShareUrl() : content,
                    qrCodeWH, null, foregroundColor);
            qrCodeImage.setImageDrawable(new BitmapDrawable(getResources(), qrCodeBitmap));
            if (isIngo) {
                int padding = DensityUtil.dip2px(this, 1.0F);
                qrCodeImage.setBackgroundColor(backgroundColor);
                qrCodeImage.setPadding(padding, padding, padding, padding);
            } else {
                qrCodeImage.setBackgroundColor(0);
                qrCodeImage.setPadding(0, 0, 0, 0);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        sharePreTextView.setBgColor(shareStyle.getTextBgColor(), shareStyle.getTextColor());
        sharePreTextView.setLineColor(shareStyle.getLineColor());

        bookTitleChapterTv.setTextColor(shareStyle.getTextColor());
        bookChapterTv.setTextColor(shareStyle.getTextColor());
        logoImage.setImageResource(shareStyle.getLogoResId());
        // A border id of 0 means no border, and the parent's current background is left unchanged.
        if (shareStyle.getBorderResId() != 0) {
            ((View) sharePreTextView.getParent()).setBackgroundResource(shareStyle.getBorderResId());
        }
        if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
            Book book = getCurrentBook();
            menuContainer.setBackgroundColor(shareStyle.getBackgroundColor());
            ImageView backgroundImage = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_cover);
            ImageLoaderUtil.displayBookCover(book.getGenericBookCoverURL(), book, backgroundImage);
        } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
            menuContainer.setBackgroundColor(shareStyle.getBackgroundColor());
            ImageView yinHaoBefore = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_before);
            ImageView yinHaoAfter = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_after);
            ImageView userHeaderIv = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_user_header_iv);
            TextView userIdTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_user_id_tv);
            userIdTv.setTextColor(shareStyle.getTextColor());
            TextView dateTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_date_tv);
            dateTv.setTextColor(shareStyle.getTextColor());
            UserInfo2 userInfo2 = AppPreferences.getUserInfo();
            if (userInfo2 != null) {
                ImageLoaderUtil.displayUserIcon(ApiClient.toGoodBooksUrl(userInfo2.getUserIconURL()), userInfo2, userHeaderIv);
                userIdTv.setText(userInfo2.getTempNickNameBy());
            }
            dateTv.setText(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy.MM.dd"));
            yinHaoBefore.setColorFilter(shareStyle.getLineColor());
            yinHaoAfter.setColorFilter(shareStyle.getLineColor());
            // These colors override the style text colors set just above. The date is always grey.
            // The user id is grey on black and dark otherwise.
            int btnId = bgRadioGroup.getCheckedRadioButtonId();
            int darkColor = getResources().getColor(R.color.col_353C46);
            int greyColor = getResources().getColor(R.color.col_919191);
            if(btnId==R.id.layout_reader_share_black){
                userIdTv.setTextColor(greyColor);
                dateTv.setTextColor(greyColor);
            }else{
                userIdTv.setTextColor(darkColor);
                dateTv.setTextColor(greyColor);
            }
        } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
            ImageView yinHaoBefore = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_before);
            ImageView yinHaoAfter = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_after);
            TextView userIdTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_user_id_tv);
            userIdTv.setTextColor(shareStyle.getTextColor());
            TextView dateTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_date_tv);
            dateTv.setTextColor(shareStyle.getTextColor());
            UserInfo2 userInfo2 = AppPreferences.getUserInfo();
            if (userInfo2 != null) {
                userIdTv.setText(userInfo2.getTempNickNameBy());
            }
            dateTv.setText(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy.MM.dd"));
            int btnId = bgRadioGroup.getCheckedRadioButtonId();
            // Layout 3 takes its background and quote images from drawables. Its style colors use
            // 0 (transparent) backgrounds so these images show through.
            if (btnId == R.id.layout_reader_share_white) {
                yinHaoBefore.setImageResource(R.drawable.bs3_white_img_top);
                yinHaoAfter.setImageResource(R.drawable.bs3_white_img_bottom);
                menuContainer.setBackgroundResource(R.drawable.bs3_bg_white);
            } else if (btnId == R.id.layout_reader_share_black) {
                yinHaoBefore.setImageResource(R.drawable.bs3_black_img_top);
                yinHaoAfter.setImageResource(R.drawable.bs3_black_img_bottom);
                menuContainer.setBackgroundResource(R.drawable.bs3_bg_black);
            } else if (btnId == R.id.layout_reader_share_pink) {
                yinHaoBefore.setImageResource(R.drawable.bs3_pink_img_top);
                yinHaoAfter.setImageResource(R.drawable.bs3_pink_img_bottom);
                menuContainer.setBackgroundResource(R.drawable.bs3_bg_pink);
            }
            TextView logoTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_tv);
            View logoLineBefore = menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_line_before);
            View logoLineAfter = menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_line_after);
            logoTv.setTextColor(shareStyle.getTextColor());
            logoLineBefore.setBackgroundColor(shareStyle.getTextColor());
            logoLineAfter.setBackgroundColor(shareStyle.getTextColor());
        }
    }

    /**
     * Replaces the preview with a fresh inflation of the chosen layout. Sizing and styling are
     * deferred until layout has run.
     */
    private void showSharePreview(final int styleId) {
        try {
            // ScrollView accepts only one direct child, so the previous preview must be removed
            // before the new one is added.
            if (shareTopScrollView.getChildCount() > 0) {
                shareTopScrollView.removeAllViews();
            }
            if (styleId == R.id.layout_reader_share_ban_shi_1) {
                // It is inflated with attachToRoot false so the layout parameters from the XML are
                // kept while the view is added explicitly further down.
                menuContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_1, shareTopScrollView, false);
            } else if (styleId == R.id.layout_reader_share_ban_shi_2) {
                menuContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_2, shareTopScrollView, false);
            } else if (styleId == R.id.layout_reader_share_ban_shi_3) {
                menuContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_3, shareTopScrollView, false);
            }
            final ViewGroup preContentLayout = (ViewGroup) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_pre_content_layout);
            logoImage = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo);
            bookTitleChapterTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_title_chapter);
            bookTitleChapterTv.setText("摘自 《" + getCurrentBook().getBookTitle() + "》");
            bookChapterTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_chapter);
            // the chapter of the selected line, which the selection kept; the builder's progress may be a page ahead
            bookChapterTv.setText(readerView.getCurPageInfo().getSelection().getChapterTitle());

            shareCloseView.setOnClickListener(this);
            bgRadioGroup.setOnCheckedChangeListener(this);
            banShiRadioGroup.setOnCheckedChangeListener(this);
            shareBtn.setOnClickListener(this);
            shareRootLayout.setOnClickListener(this);
            shareTopScrollView.addView(menuContainer);
            shareRootLayout.setVisibility(View.VISIBLE);
            // size the preview once the layout has been measured
            shareRootLayout.post(new Runnable() {
                @Override
                public void run() {
                    ShareStyle shareStyle = getShareStyle();
                    int textColor = shareStyle.getTextColor();
                    int bgColor = shareStyle.getTextBgColor();
                    // The preview may take the screen height minus 209dp of surrounding controls.
                    int maxHeight = SupperApplication.getScreenHeight()
                            - DensityUtil.dip2px(SupperApplication.getInstance(), 209.0F);
                    int margin20 = DensityUtil.dip2px(SupperApplication.getInstance(), 20.0F);
                    int tWidth = preContentLayout.getWidth();
                    int tHeight = 0;
                    if (styleId == R.id.layout_reader_share_ban_shi_1) {//出版
                        // Layout 1 narrows the text by 34 raw pixels (not dp) and adds the same 34
                        // back to the height, plus 154dp for the cover and footer.
                        tWidth = preContentLayout.getWidth() - 34;
                        sharePreTextView = new SharePreTextView(preContentLayout.getContext(), tWidth, selectedText, bgColor, textColor);
                        tHeight = sharePreTextView.getAllChildViewHeight() + 34
                                + DensityUtil.dip2px(SupperApplication.getInstance(), 154.0F);
                    } else if (styleId == R.id.layout_reader_share_ban_shi_2) {//社交
                        sharePreTextView = new SharePreTextView(preContentLayout.getContext(), tWidth, selectedText, bgColor, textColor);
                        sharePreTextView.setLineColor(shareStyle.getLineColor());
                        sharePreTextView.setPaddingBySelf(0, margin20, 0, margin20);
                        tHeight = sharePreTextView.getAllChildViewHeight() + DensityUtil.dip2px(SupperApplication.getInstance(), 182.0F);
                    } else if (styleId == R.id.layout_reader_share_ban_shi_3) {//文艺
                        sharePreTextView = new SharePreTextView(preContentLayout.getContext(), tWidth, selectedText, bgColor, textColor);
                        sharePreTextView.setPaddingBySelf(0, margin20, 0, margin20);
                        tHeight = sharePreTextView.getAllChildViewHeight() + DensityUtil.dip2px(SupperApplication.getInstance(), 207.0F);
                    }
                    // The text view gets only its own content height. tHeight adds the fixed
                    // decoration of the layout and is capped at maxHeight. Example, if dip2px
                    // multiplies by a density of 3: text 600px plus 182dp (546px) gives 1146. A
                    // 1920px screen gives a cap of 1920 - 627 = 1293, so 1146 is kept.
                    preContentLayout.addView(sharePreTextView, new ViewGroup.LayoutParams(tWidth, sharePreTextView.getAllChildViewHeight()));
                    tHeight = Math.min(tHeight, maxHeight);
                    ViewGroup.LayoutParams params = menuContainer.getLayoutParams();
                    params.height = tHeight;
                    menuContainer.setLayoutParams(params);
                    // Must run last, because applyShareStyle styles sharePreTextView, which only
                    // exists once this runnable has created it.
                    applyShareStyle();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the share event with a "layout+background" label such as "社交+黑色". It is handed to
     * readerHelper as a pending task instead of being run at once.
     */
    private static class ReadExcerptShareTask implements Serializable, Runnable {
        private String excerpt;

        public ReadExcerptShareTask(String excerpt) {
            this.excerpt = excerpt;
        }

        @Override
        public void run() {
            ActivityHelper.reportEventWithKeyValue("Read_Excerpt_Share", excerpt);
        }
    }

    /**
     * Color and resource set for one layout/background pair. lineColor stays 0 unless set, which
     * here happens only for layout 2.
     */
    private static class ShareStyle implements Serializable {
        private static final long serialVersionUID = 1L;

        private int lineColor = 0;
        private int backgroundColor;
        private int textBgColor;
        private int logoResId;
        private int borderResId;
        private int textColor;

        public ShareStyle(int backgroundColor, int textBgColor, int logoResId, int borderResId, int textColor) {
            this.backgroundColor = backgroundColor;
            this.textBgColor = textBgColor;
            this.logoResId = logoResId;
            this.borderResId = borderResId;
            this.textColor = textColor;
        }

        public int getLineColor() {
            return lineColor;
        }

        public void setLineColor(int lineColor) {
            this.lineColor = lineColor;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public int getTextBgColor() {
            return textBgColor;
        }

        public int getLogoResId() {
            return logoResId;
        }

        public int getBorderResId() {
            return borderResId;
        }

        public int getTextColor() {
            return textColor;
        }
    }

    /**
     * Colors and resources of the share preview for the checked background and layout.
     */
    public ShareStyle getShareStyle() {
        ShareStyle shareStyle = null;
        int checkedBgId = bgRadioGroup.getCheckedRadioButtonId();
        if (checkedBgId == R.id.layout_reader_share_white) {
            int textColor = Color.parseColor("#FFa3702d");
            // -1 is opaque white (0xFFFFFFFF). 0 is fully transparent.
            int textBgColor = -1;
            int borderResId = 0;
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
                textBgColor = Color.parseColor("#FFfaf6ed");
                borderResId = R.drawable.border_yellow;
            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {

            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
                textColor = Color.parseColor("#FF5F2A1A");
                textBgColor = 0;
            }
            // The white background always uses -1 (white) for the container, whatever the layout.
            shareStyle = new ShareStyle(-1, textBgColor, R.drawable.share_logo_yellow, borderResId, textColor);
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
                shareStyle.setLineColor(Color.parseColor("#FFEFD9AC"));
            }
        } else if (checkedBgId == R.id.layout_reader_share_black) {
            int bgColor = Color.parseColor("#FF232323");
            int textColor = Color.parseColor("#FFA98D5F");
            int borderResId = 0;
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
                borderResId = R.drawable.border_black;
            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {

            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
                bgColor = 0;
            }
            // Black and pink use the same color for the container and the text background. Layout
            // 3 sets both to 0.
            shareStyle = new ShareStyle(bgColor, bgColor, R.drawable.share_logo_black, borderResId, textColor);
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
                shareStyle.setLineColor(Color.parseColor("#FF443829"));
            }
        } else if (checkedBgId == R.id.layout_reader_share_pink) {
            int bgColor = Color.parseColor("#FFF5DEDD");
            int textColor = Color.parseColor("#FF602B1A");
            int borderResId = 0;
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
                borderResId = R.drawable.border_pink;
            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {

            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
                textColor = Color.parseColor("#FF5F2A1A");
                bgColor = 0;
            }
            shareStyle = new ShareStyle(bgColor, bgColor, R.drawable.share_logo_pink, borderResId, textColor);
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
                shareStyle.setLineColor(Color.parseColor("#FFA77B73"));
            }
        }
        return shareStyle;
    }

    /**
     * Captures the whole preview as one bitmap and opens the share dialog with it. Any earlier
     * capture is recycled first so only one share bitmap is held.
     */
    private void shareSelectText() {
        try {
            if (shareBitmap != null && !shareBitmap.isRecycled()) {
                shareBitmap.recycle();
            }
            shareBitmap = null;
            shareBitmap = ScreenshotUtil.captureView(shareTopScrollView);
            // Title and text are passed empty, so the bitmap alone carries the excerpt.
            readerHelper.setShareContentWithBitmap("", "", shareBitmap);
            readerHelper.setBookId(getCurrentBook().getBookID());
            readerHelper.removeBookFriendItem();
            readerHelper.showShareDialog();
            // Builds the analytics label from the checked layout and background. A group with
            // nothing checked adds no part.
            StringBuilder sb = new StringBuilder();
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
                sb.append("出版+");
            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
                sb.append("社交+");
            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
                sb.append("文艺+");
            }
            int btnId = bgRadioGroup.getCheckedRadioButtonId();
            if (btnId == R.id.layout_reader_share_white) {
                sb.append("白色");
            } else if (btnId == R.id.layout_reader_share_black) {
                sb.append("黑色");
            } else if (btnId == R.id.layout_reader_share_pink) {
                sb.append("粉色");
            }
            readerHelper.addPendingTask(new ReadExcerptShareTask(sb.toString()));
            clearSharePreview();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(tag, "handShareSelectText err:", e);
        }
        // Runs after the try block, so the status bar is restored even when sharing fails.
        applyImmersiveStatusBar();
    }

    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView bottomMenuNightTv;

    private void loadBookDetail(){
        Book book = getCurrentBook();
        if(book==null) return;
        // Imported books use the app share link with no network call.
        if(book.isImportedBook()){
            detailContent = ShareHelper.getAppShareUrl() ;
            showSharePreview(banShiRadioGroup.getCheckedRadioButtonId());
            return;
        }
        String url = "http://m.bookapp.example/main-android/detail/"+book.getBookID();
        new LoadStoredValueTask(this,url){
            @Override
            protected void onSuccess(Object o) throws Exception {
                onDetailLoaded((String)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                BookReadingActivityNew.this.showProgressDialog("");
            }

            protected void onDetailLoaded(String jb) throws Exception {
                super.onSuccess(jb);
                if(StringUtil.isNotEmpty(jb)){
                    detailContent = jb ;
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                BookReadingActivityNew.this.closeProgressDialog();
                BookReadingActivityNew.this.showSharePreview(banShiRadioGroup.getCheckedRadioButtonId());
            }
        }.execute();
    }

    /**
     * The buy info is updated before the superclass refresh runs.
     */
    @Override
    public void refreshBookInfo(Book book) {
        // 更新购买相关信息
        playBuyTipsIfNeeded("updateBuyInfo()");
        updateBookBuyInfo(book);
        super.refreshBookInfo(book);
    }

    @Override
    protected void onBooksSaved() {
        super.onBooksSaved();
        Book book = getCurrentBook();
        // The shelf is told about the book before the exists state changes.
        if(book!=null){
            BookShelfFragment.setLastBookId(book.getBookID());
        }
        setShelfState(ExistsState.exists);
    }

    @Override
    protected void hideRechargeAward(RechargeConfig drc, Bundle savedInstanceState) {
        super.hideRechargeAward(drc, savedInstanceState);
    }

    private void refreshLuckyDiscountEntrance() {
        if (getCurrentBook() != null && readerView != null) {
            // A cached discount is shown directly, and a request is made only when nothing is
            // cached.
            if (pendingBanner.get() != null) {
                updateLuckyDiscountEntrance(pendingBanner.get());
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("cls_name", BookReadingActivityNew.class.getName());
            loadLuckyDiscount(bundle);
        }
    }

    /**
     * Loads the user's lucky discount from the server, keeps it and shows its entrance.
     */
    private void loadLuckyDiscount(Bundle bundle) {
        RefreshUserInfoTask task = new RefreshUserInfoTask(this, false) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                if (o instanceof Discount) {
                    pendingBanner.set((Discount) o);
                    updateLuckyDiscountEntrance((Discount) o);
                }
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        };
        task.setExtraParam(bundle);
        task.execute();
    }

    private void updateLuckyDiscountEntrance(Discount discount) {
        if (discount != null && discount.isValid()) {
            // A valid discount can still be hidden by the user preference.
            if (AppPreferences.isNewUserDiscountToday()) {
                audioEntrance.setVisibility(View.GONE);
            } else {
                audioEntrance.setVisibility(View.VISIBLE);
                String key = ActionType.view.name() + "_幸运折扣_button";
                // The view event is uploaded once per key for the life of this activity, because
                // shownButtonKeys is never cleared here.
                if (!shownButtonKeys.containsKey(key)) {
                    String currentChapter;
                    try {
                        currentChapter = readerView.getCurPageInfo().getText();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The literal "null" marks an unreadable chapter id in the stats.
                        currentChapter = "null";
                    }
                    StatUploader.addToDB(createPageEvent(ActionType.view, null, "幸运折扣_button")
                            .addParamForAction("chapter_id", currentChapter));
                    shownButtonKeys.put(key, "-");
                }
                audioEntrance.setOnClickListener(this);
                luckyCloseView.setOnClickListener(this);
            }
        } else {
            audioEntrance.setVisibility(View.GONE);
        }
    }

    /**
     * 充值弹窗关闭后处理自动购买
     */
    protected int handleRechargeDialogClose2(BookChapter chapter, String from) {
        if (chapter == null) {
            return 0;
        }
        Logger.e("AUTO_BUY_FLAG", "handOnRecDialogClose2_A(),充值成功->处理自动购买,from=" + from);
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            new SyncUserGoldTask(this, userInfo.getUserID(), tag) {
                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    setBgLoadingViewVisible(true, "executeEvent->SyncUserGoldNumTask");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    setBgLoadingViewVisible(false, "executeEvent->SyncUserGoldNumTask");
                    int needPayCoin = chapter.getCoin();
                    int userCoin = SupperActivity.getTotalGoldAndCoupon();
                    if (needPayCoin != 0 && userCoin < needPayCoin && !UserInfo2.isYearCard()) {
                        Logger.e("AUTO_BUY_FLAG", "handOnRecDialogClose2_B()->充值失败,userCoin=" + userCoin
                                + ",needPayCoin=" + needPayCoin + ",chapterTitle=" + chapter.getTitle());
                    } else {
                        Logger.e("AUTO_BUY_FLAG", "handOnRecDialogClose2_B()->充值成功,userCoin=" + userCoin
                                + ",needPayCoin=" + needPayCoin + ",chapterTitle=" + chapter.getTitle());
                        // The purchase starts from the chapter found by id. An unknown id falls
                        // back to index 0.
                        buyChaptersFrom(1, findChapterIndex(chapter.getId()));
                    }
                }
            }.withDelay().withConfigSync(true).execute();
        }
        return 1;
    }

    /**
     * Always returns 1. The buy state and views are reset first, and the pending purchase is
     * repeated only after gold is re-synced.
     */
    @Override
    protected int getCoinPrice(String bookId) {

        try {
            resetState();
            updateBuyIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserInfo2 userInfo=AppPreferences.getUserInfo();
        if(null!=userInfo){
            new SyncUserGoldTask(this, userInfo.getUserID(), tag) {
                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    setBgLoadingViewVisible(true,"executeEvent->SyncUserGoldNumTask");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    setBgLoadingViewVisible(false,"executeEvent->SyncUserGoldNumTask");
                    Book book = getCurrentBook()  ;
                    // zenben_buy reloads the book at the current record, and batch_buy repeats the
                    // pending batch size. Any other buyType only hides the loading view.
                    if(buyType == BuyType.zenben_buy){
                        startBookOpenInitTask(readerView.getCurrentReaderRecord(), false, "executeEvent->SyncUserGoldNumTask");
                    }else if(buyType ==BuyType.batch_buy){
                        batchBuy(getBatchCount());
                    }
                }
            }.withDelay().withConfigSync(true).execute();
        }
        return 1;
    }

    private void initBannerChangeTime2(){
        try{
            int a25 = AppPreferences.getServerConfig().getA25();
            Logger.e(TAG,"initBannerChangeTime(),a25="+a25);
            // The interval is at least 15 seconds. For example, a25 = 10 gives 15000 ms and a25 =
            // 30 gives 30000 ms. If reading the config throws, the previous value is kept, and
            // that starts as 0.
            this.bannerChangeTime = Math.max(a25,15)*1000 ;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void hideSoftInput(Activity activity) {
        try {
            View focusView = activity.getCurrentFocus();
            // Nothing is hidden when no view has focus, because there is no window token to pass.
            if (focusView == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 限时免费的Toast
     */
    private void showFreeToast() {
        Book book = getCurrentBook();

        /** 全场免费 */
        if (UserInfo2.hasGlobalFree() && UserInfo2.need_tips_for_global_free()) {
            View ll = LayoutInflater.from(this)
                    .inflate(R.layout.toast_book_reading, null);
            TextView tv = (TextView) ll.findViewById(R.id.toast_book_reading_tv);
            tv.setText("全场免费\n" + UserInfo2.getFreeTimeOnGlobalFree());
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(ll);
            toast.show();
            return;
        }

        if(book!=null && FreeTimeCache.isFreeNow(book.getBookID())) {
            long fta = FreeTimeCache.freeTimeMillis(book.getBookID());
            View ll = LayoutInflater.from(this)
                    .inflate(R.layout.toast_book_reading, null);
            TextView tv = (TextView) ll.findViewById(R.id.toast_book_reading_tv);
            tv.setText("限时免费" + "\n" + formatRemainingTime(fta));
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(ll);
            toast.show();
            return;
        }

        if (book == null) {
            return;
        }
        if (!GetBookShelfBannerTask.containsCachedBook(book.getBookID())) {
            return;
        }
        View ll = LayoutInflater.from(this)
                .inflate(R.layout.toast_book_reading, null);
        TextView tv = (TextView) ll.findViewById(R.id.toast_book_reading_tv);

        String tt = GetBookShelfBannerTask.getBookPromotionLabel(book.getBookID());

        // An empty label shows "已过期". Only the exact label "限免" is shown as free, and any other
        // label is shown as a discount.
        tv.setText(StringUtil.isEmpty(tt) ? "已过期" : ((tt.equals("限免") ? "限时免费" : "限时优惠") + "\n" + book.getFreeTimeOnCoupon()));

        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(ll);
        toast.show();
    }

    /**
     * 显示图书剩余的时间
     */
    private static String formatRemainingTime(long ft) {
        // The absolute value means an end time already in the past still formats as a positive
        // span. The constants fit in int, since 86,400,000 ms is one day. For example, a gap of
        // 90,061,000 ms gives 1 day, 1 hour and 1 minute, and the leftover second is dropped.
        ft = Math.abs(ft - SettingService.currentTimeMillis());
        long days = ft / (1000 * 60 * 60 * 24);
        long hours = ft % (1000 * 60 * 60*24) / (1000 * 60*60);
        long mins = ft % (1000 * 60 * 60) / ( 1000*60);
        return String.format(Locale.CHINA, "还剩%d天%d时%d分", days, hours, mins);
    }

    /**
     * Whether a recharge event is handled by this reader: the handling class is this reader or
     * one of its inner classes.
     */
    private boolean isRechargeSource(String clsName) {
        return clsName != null && clsName.startsWith(BookReadingActivityNew.class.getName());
    }

    /**
     * Stops speaking; with release the speech helper is released and made again on next use.
     */
    private void stopSpeaking(boolean release) {
        if (speechHelper != null) {
            speechHelper.stop();
            if (release) {
                speechHelper.release();
                speechHelper = null;
            }
        }
        refreshPlayIcon();
    }

    /**
     * Opens the VIP page, where ads are removed.
     */
    private void goToOpenVip() {
        startActivity(OpenVipActivity.createIntent(this, BookReadingActivityNew.class.getName()));
    }

    /**
     * 更新购买图标
     */
    private void updateBuyIcon(){
        Book book = getCurrentBook();
        if(book==null || buyButton2==null) return ;
        try {
            VipMembership membership=AppPreferences.getVipInfo();
            // A book with a score of 0 or less always gets the download icon.
            if(book.getBookScore()<=0) {
                buyButton2.setImageResource(R.drawable.ic_book_read_download);
            }else{
                if(book.isVip() && membership!=null
                        && membership.getVipFreeTime()>0){
                    if(book.isNeedBuyAll()){
                        buyButton2.setImageResource(R.drawable.ic_book_read_download);
                        hideBuyIcon(false,"updateBuyIcon-001");
                    }else{
                        buyButton2.setImageResource(R.drawable.ic_book_read_download);
                    }

                }else if(book.isNeedBuyAll()){
                    buyButton2.setImageResource(R.drawable.ic_book_read_buy);
                }else{
                    buyButton2.setImageResource(R.drawable.ic_book_read_buy);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The match ignores case. An id that is not found returns 0, the same as the first chapter.
     * chapterList is static and must already be set, or size() throws.
     */
    private int findChapterIndex(String chapterId) {
        int idx = 0;
        int size=chapterList.size();
        for(int i=0; i < size; ++i) {
            if(chapterList.get(i).getBook().getId().equalsIgnoreCase(chapterId)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * 隐藏VIP广告入口
     */
    private void hideVipAdverts(){
        this.vipAdvert.setVisibility(View.GONE);
        this.vipAdvertFirst.setVisibility(View.GONE);
    }

    /**
     * 弹框开通去广告VIP
     */
    public void showAdDialog(Activity mContext,String title) {
        final AlertDialog dialog;

        dialog = ShieldBackDialog.create(mContext);

       View ll = LayoutInflater.from(mContext).inflate(R.layout.dialog_gdt_advert_open, null);

        dialog.setView(mContext.getLayoutInflater().inflate(R.layout.dialog_gdt_advert_open, null));
        dialog.show();
        // The content view is replaced only after show(). The listeners below go on ll, the view
        // that is displayed, not on the one passed to setView.
        dialog.getWindow().setContentView(ll);
        dialog.setCanceledOnTouchOutside(false);//点击外部区域不关闭
        setupAdTips(ll);
        //设置关闭点击监听
        ll.findViewById(R.id.dialog_close_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String currentChapter ;

                try{
                    currentChapter = readerView.getCurPageInfo().getText() ;
                }catch (Exception e){
                    e.printStackTrace();
                    currentChapter = "null";
                }

                StatUploader.addToDB(createPageEvent(ActionType.click,null,"关闭提示弹窗_button")
                        .addParamForAction("chapter_id",currentChapter));
            }
        });
        //设置开通点击监听
        ll.findViewById(R.id.dialog_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentChapter ;

                try{
                    currentChapter = readerView.getCurPageInfo().getText() ;
                }catch (Exception e){
                    e.printStackTrace();
                    currentChapter = "null";
                }

                StatUploader.addToDB(createPageEvent(ActionType.click,null,"立即开通_button")
                        .addParamForAction("chapter_id",currentChapter));

                dialog.dismiss();
                goToOpenVip();
            }
        });

        String currentChapter ;

        try{
            currentChapter = readerView.getCurPageInfo().getText() ;
        }catch (Exception e){
            e.printStackTrace();
            currentChapter = "null";
        }

        // This view event is recorded every time the dialog opens, with "null" as the chapter id
        // when it cannot be read.
        StatUploader.addToDB(createPageEvent(ActionType.view,null,"去广告提示弹窗").addParamForAction("chapter_id",currentChapter));
    }

    private void setupAdTips(View dialogView) {
        TextView vipTips1 = (TextView) dialogView.findViewById(R.id.dialog_gdt_advert_tips_1);
        TextView vipTips2 = (TextView) dialogView.findViewById(R.id.dialog_gdt_advert_tips_2);
        TextView vipTips3 = (TextView) dialogView.findViewById(R.id.dialog_gdt_advert_tips_3);

        SpannableString ss = new SpannableString("开通VIP，享全站无广告纯净阅读");
        // The indices depend on the exact text. 7..12 colours "全站无广告", so the indices must change
        // whenever the string does.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E")), 7 , 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        vipTips1.setText(ss);


        String vp = "低至8元/月，全年平均可省1296元";
        SpannableString ss2 = new SpannableString(vp);
        // 2..6 colours "8元/月". The last five characters are "1296元".
        ss2.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E")), 2 , 6 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E")), vp.length() - 5  , vp.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        vipTips2.setText(ss2);


        SpannableString ss3 = new SpannableString("上万本精品图书、网文免费阅读");
        // 10..14 colours "免费阅读", which runs to the end of this 14-character string.
        ss3.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E")), 10 , 14 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        vipTips3.setText(ss3);
    }

    /**
     * 过滤出当前时间处于有效期内的推广项，并累计权重
     */
    public static List<PromoItem> filterActiveAds(List<PromoItem> sourceList){
        List<PromoItem> result = new ArrayList<>() ;
        int totalWeight = 0 ;
        for(PromoItem promoItem : sourceList){
            long f = DateUtil2.getMillonsByDateStr(promoItem.getFire(),"yyyy-MM-dd HH:mm:ss");
            long l = DateUtil2.getMillonsByDateStr(promoItem.getExpire(),"yyyy-MM-dd HH:mm:ss");
            long c = System.currentTimeMillis();
            // Both ends are inclusive, so an item is active at exactly its fire time and at
            // exactly its expire time.
            boolean can = c>=f && c<= l ;
            if(can){
                totalWeight += promoItem.getWeight();
                promoItem.setTmpTotal(totalWeight);
                result.add(promoItem);
            }
        }
        return result ;
    }

    /**
     * Picks one item at random in proportion to its weight. Each item's tmpTotal is overwritten
     * with the running sum, and r is drawn from 1..total. For example, weights 30 and 50 give
     * tmpTotal 30 and 80. An r of 1..30 picks the first item and 31..80 picks the second. An empty
     * list returns null. Random.nextInt throws unless the summed weight is positive.
     */
    public static PromoItem pickWeightedAd(List<PromoItem> sourceList){
        if(sourceList.size()==0) return null;
        int totalWeight = 0 ;
        for(PromoItem promoItem : sourceList){
            totalWeight += promoItem.getWeight() ;
            promoItem.setTmpTotal(totalWeight);
        }
        int r = new Random().nextInt(totalWeight);
        r++ ;
        PromoItem result = null ;
        for(int i=0;i<sourceList.size();i++){
            PromoItem item = sourceList.get(i);
            if(item.getTmpTotal()>=r){
                result = item ;
                break;
            }
        }
        if(result!=null){
            // Only the chosen item carries the full sum, and hasAdQuota reads it from there.
            result.setTmpAllTotal(totalWeight);
        }
        return result;
    }

    /**
     * er is uniform in 1..100, so percent 30 returns true when er is 1..30, 30 times in 100. A
     * percent of 0 or less is never true, and 100 or more is always true.
     */
    public static boolean rollPercent(int percent){
        int er=new Random().nextInt(100)+1;
        boolean result= percent>=er;
        return result;
    }

    /**
     * The ads' summed weight is treated as a share of 100, and the rest is left over. For example,
     * a total of 80 leaves 20. A null or empty list, a null pick, or any exception counts as
     * having quota.
     */
    public static boolean hasAdQuota(List<PromoItem> activeAdList){
        if(activeAdList==null || activeAdList.size()==0) return true;
        try {
            PromoItem item = pickWeightedAd(activeAdList);
            if(item==null) return true;
            int total=item.getTmpAllTotal();
            // A total of 100 or more clamps to 0 instead of going negative.
            int left=Math.max(0,100-total);
            int r=GuideActivity.randomPercent(100);
            return left>=r;
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A native ad response takes precedence over the runnable's own type. Without a runnable the
     * type is none.
     */
    private Adv_Type currentAdvType(){
        ADRunnable runnable = this.adRunnable ;
        if(runnable==null) return Adv_Type.none;
        NativeAdResponse nr=this.nativeAd;
        if(nr!=null)
            return resolveAdvType(runnable,nr);
        return runnable.getAdvType();
    }

    private void setLoadStatus2(LoadState loadState,String tag){
        Logger.e("TAG_FOR_BANNER","setLoadStatus(),st="+loadState.name()+",from="+tag);
        loadStatus = loadState;
    }

    private LoadState getLoadStatus(){
        return loadStatus;
    }


    private void refreshAdvertVisibility() {
        boolean showAdv = shouldShowAdvert();

        Logger.e(TAG, "showOrHideAdvert(),needShowAdvert=" + showAdv);

        bannerVisible.set(showAdv);

        if (AppPreferences.getUmengConfig().getA03() == 0) {
            vipAdvert.setVisibility(View.GONE);
        } else {
            vipAdvert.setVisibility(View.GONE);
        }

        if (advTipsView != null) {
            advTipsView.setText(AdvFlagTask.getTips2());
        }

        if (showAdv) {
            // A banner already shown or still loading is left alone, so refreshes on each page
            // turn do not start duplicate loads.
            if (getLoadStatus() == LoadState.SUC) {
                return;
            } else if (getLoadStatus() == LoadState.LOADING) {
                return;
            }

            showSdkBanner("showOrHideAdvert()");

            loadAdvertContent2();
        } else {
            closeAllBanners("showOrHideAdvert()");
        }
    }


    private boolean shouldShowAdvert() {
        Book book = getCurrentBook();
        // Every missing piece counts as "no ads", so callers can use this before the reader is
        // ready.
        if (book == null || readerView == null || readerView.getHelper() == null) {
            return false;
        }
        PageBuilder helper = readerView.getHelper();
        com.pelverix.core.BookChapter chapter = helper.getChapter(getCurrentChapterIndex());
        int all = helper.getChapterAdvCount(getCurrentBook(), chapter);
        // -1024 and any positive value both mean ads are shown for this chapter. Zero and other
        // negatives mean none.
        return (all == -1024 || all > 0);
    }


    private void setAdvertTmpVisible(boolean flag) {
        if (advertTmpLayout != null) {
            advertTmpLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }


    private void loadUnlockConfig() {
        WatchResetState wrs = AppPreferences.getWatchVideoUnlockChapter();
        // The config is fetched only when nothing is stored yet or the stored state is marked for
        // reset.
        if (wrs != null && !wrs.isResetData()) {
            return;
        }
        new BackgroundInitTask(this) {

            @Override
            protected void onSuccess(Object result) throws Exception {
                super.onSuccess(result);
                Logger.e(tag, "loadWatchVideoUnlockChapterCof onSuccess");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                Logger.e(tag, "loadWatchVideoUnlockChapterCof onException : " + e.getMessage());
            }
        }.execute();
    }





    private void handleDeepLink(Uri uri) {

        if (uri == null) {
            Logger.e(TAG, "deep_link_hand(),uri is null");
            return;
        }

        String schema = uri.getScheme();
        if (StringUtil.isEmpty(schema)) {
            Logger.e(TAG, "deep_link_hand(),schema is null");
            return;
        }

        if (!"shuxiang".equalsIgnoreCase(schema)) {
            Logger.e(TAG, "deep_link_hand(),schema not equals shuxiang");
            return;
        }

        String path = uri.getPath();
        if (!StringUtil.toLowerCase(path).contains("bookreading")) {
            Logger.e(TAG, "deep_link_hand(),path not contains bookReading");
            return;
        }

        String bookId = uri.getQueryParameter("bookId");
        String chapterIndexStr = uri.getQueryParameter("chapterIndex");
        String promotion = uri.getQueryParameter("chn");

        if (StringUtil.isEmpty(bookId)) {
            showErrorAndFinish("deep_link_hand(),bookId is empty");
            return;
        }

        // bookId and chapterIndex are both required. The chn parameter is optional and only added
        // to the stat event when non-empty.
        if (StringUtil.isEmpty(chapterIndexStr)) {
            showErrorAndFinish("deep_link_hand(),chapter_index is empty");
            return;
        }

        try {
            // A non-integer index finishes the activity. chapterIndex keeps its previous value and
            // bookId is not set.
            chapterIndex = Integer.parseInt(chapterIndexStr);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorAndFinish("deep_link_hand(),章节索引不是整数");
            return;
        }

        this.bookId = bookId;
        checkAndOpenBook(null, 3);

        Map<String, Object> dd = new HashMap<String, Object>();
        dd.put("book_id", bookId);
        dd.put("chapter_index", chapterIndexStr);
        if (StringUtil.isNotEmpty(promotion)) {
            dd.put("promotion", promotion);
        }

        StatUploader.addToDB2(createPageEvent(ActionType.view, dd, "deeplink"));
    }

    private void showErrorAndFinish(String msg) {
        // The toast uses the application context, so it can outlive the activity finishing on the
        // next line.
        ToastUtil.show(SupperApplication.getInstance(), msg);
        this.finish();
    }


    private void showSdkBanner(String fromTag) {
        final String stepTag = "show_sdk_advert_step_1(" + fromTag + ")";
        Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_1(),from=" + fromTag);
        // bannerVisible holds the result of the last refreshAdvertVisibility. When it is false,
        // nothing is loaded, even if the chapter would allow ads.
        if (!bannerVisible.get()) {
            return;
        }
        if (!shouldShowAdvert()) {
            closeAllBanners("show_sdk_advert_step_1(" + fromTag + ")");
            return;
        }

        // Without the required permissions, loading waits for the grant. A denial only shows a
        // toast, and no banner is loaded in that case.
        if (!GuideActivity.isPermissionListEmpty()
                && !EasyPermissions.hasPermissions(this,GuideActivity.requiredPermissions)) {
            PermissionManager.getInstance().requestPermissions(this, GuideActivity.requiredPermissions, new PermissionCallback() {

                @Override
                public void onAllGranted() {
                    loadSelfBanner(stepTag + "_onGranted()");
                }

                @Override
                public void onPermissionDenied(String deniedPermission) {
                    ToastUtil.show(SupperApplication.getInstance(), "请允许授权SD卡读取权限");
                }
            });
        } else {
            loadSelfBanner(stepTag);
        }
    }

    private void loadSelfBanner(final String fromStep) {

        // State 1 means a load is in flight, so repeat calls are dropped. State 2 reuses the
        // cached adItems without fetching again.
        if (this.selfAdvertState == 1) {
            return;
        }

        if (this.selfAdvertState == 2) {
            showSelfBanner(fromStep + "_AAA");
            return;
        }

        bannerCloseLayout.setOnClickListener(this);
        selfBannerLayout.setOnClickListener(this);

        this.selfAdvertState = 1;

        new LoadAdvertSelfTask(this) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                super.onSuccess(result);
                adItems.clear();
                adItems.addAll(filterActiveAds(getBannerAdverts()));
                if (adItems.size() > 0) {
                    onAdItemReady(adItems.get(0));
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Runs on success and on failure alike, so the self list is fetched at most once
                // per instance. Later calls go straight to showSelfBanner.
                selfAdvertState = 2;
                showSelfBanner(fromStep + "_BBB");
            }
        }.execute();
    }

    private void showSelfBanner(String from) {

        // Once a banner type other than none is chosen, later calls never switch it. The self
        // banner is only a fallback when no SDK banner has started.
        if (bannerAdvType != Adv_Type.none) {
            return;
        }

        boolean needShowBannerSDK = hasAdQuota(adItems);

        Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_3(" + from + "),begin->self.banner.size()=" + adItems.size() + ",needShowBannerSDK=" + needShowBannerSDK);

        boolean is_show_sdk_banner = false;
        if (needShowBannerSDK) {
            // A true result means an SDK load was started, not that it succeeded. The self banner
            // is then skipped even if the SDK load later fails.
            is_show_sdk_banner = tryShowSdkBanner();
        }

        if (!is_show_sdk_banner) {
            if (adItems.size() > 0) {
                bannerAdvType = Adv_Type.self;
                presentModel=PresentModel.getInstance("self",Adv_Type.self);
                changeSelfBannerView(presentModel);
            }
        }

        Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_3(" + from + "),is_show_sdk_banner=" + is_show_sdk_banner);

    }
    
    private boolean tryShowSdkBanner(){

        if (!bannerVisible.get()) {
            Logger.e("TAG_FOR_BANNER","ab_has_advert.get()=false,will return");
            return false;
        }

        if (!shouldShowAdvert()) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_4(),本章不显示广告");
            return false;
        }

        if (!NetworkUtil.isAvailable(this)) {
            Logger.e("TAG_FOR_BANNER","show_sdk_advert_step_4(),无网络");
            return false;
        }

       AdvConfigs advConfigs = AppPreferences.getAdvertConfig();

        if (advConfigs == null) {

            Logger.e("TAG_FOR_BANNER","show_sdk_advert_step_4(),apr is null");
            return false;
        }

        if (advConfigs.getBanner() == null) {
            Logger.e("TAG_FOR_BANNER","show_sdk_advert_step_4(),ap_banner is null");
            return false;
        }
        loadSdkBanner();

        return true;
    }

    private void loadSdkBanner(){
        // LOADING is set before load() so that re-entrant calls return here and never start a
        // second request.
        if (getLoadStatus() == LoadState.LOADING) {
            Logger.e("TAG_FOR_BANNER","show_sdk_advert_step_5(),广告加载中~");
            return;
        }
        // An existing runnable is reused. It only reloads after an initial or failed state. After
        // a present, click or dismiss it stays idle.
        if (adRunnable != null) {
            if (this.bannerAdState == 0) {
                adRunnable.reload();
                setLoadStatus2(LoadState.LOADING, "show_sdk_advert_step_5()_reload");
            }
            Logger.e("TAG_FOR_BANNER","show_sdk_advert_step_5(202-before)");
            return;
        } else {
            setLoadStatus2(LoadState.LOADING, "show_sdk_advert_step_5()_firstLoad");
        }

        this.adRunnable = new AdvProxyByReadingBanner(this,"阅读底部banner", PageName.yu_du);
        this.adRunnable.setCallback(new ADCallback() {
            @Override
            public void onAdPresent(PresentModel model) {
                Logger.e("TAG_FOR_BANNER", "onADReceiv(204)");
                setLoadStatus2(LoadState.SUC, "show_sdk_advert_step_5()_onAdPresent()");
                bannerLoaded.set(true);
                bannerAdState = 1;
                bannerAdvType=adRunnable.getAdvType();
                updateBannerVisibility(1, "onAdPresent()");
                presentModel=model;
                changeBannerView(model, "onAdPresent()");
            }

            @Override
            public void onAdFailed(FailModel model) {
                failModel=model;
                setLoadStatus2(LoadState.FAIL, "show_sdk_advert_step_5()_onAdFailed()");
                bannerAdState = 0;
                Logger.e("TAG_FOR_BANNER", "onAdFailed(203),msg=" + model.toFullMsg());
                bannerLoaded.set(false);
                updateBannerVisibility(-1, "onAdFailed()");
                // A failure retries after a full bannerChangeTime rather than immediately.
                scheduleBannerReload();
            }


            @Override
            public void onAdClick(ClickModel model) {
                bannerAdState = 1;
                Logger.e("TAG_FOR_BANNER","onADClicked(207)");
                reportBannerClick(model);
            }

            @Override
            public void onAdDismissed(DismissModel model) {
                // Dismissal sets state 1, not 0, so loadSdkBanner will not reload this runnable
                // afterwards.
                bannerAdState = 1;
                bannerLoaded.set(false);
                updateBannerVisibility(-1, "onAdDismissed()");
                Logger.e("TAG_FOR_BANNER", "onADClosed(206)");
                closeAllBanners("show_sdk_advert_step_5()->onAdDismissed()");
            }
        });
        this.adRunnable.load();
        Bundle extra = new Bundle();
        extra.putInt("KEY_BANNER_READING_TYPE",1);
        adRunnable.setExtra(extra);
    }

    private void changeBannerView(PresentModel pm, String from) {

          if (pm == null) {
                Logger.e("TAG_FOR_BANNER","gdt_change_banner_view(), pm is null , from="+from);
                return;
          }

          if (!isRunning()) {
              Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),act not onResume");
              return;
          }

          if (!screenOn.get()) {
              Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),IS_SCREEN_ON=false");
              return;
          }

          long now = System.currentTimeMillis();
          long diff = now - lastGdtChangeTime.get();

          // -1206: banner reload message
          removeMessage(-1206);
          // Throttles banner swaps to one per bannerChangeTime. A call that comes too early
          // reschedules itself for the remaining time, but never sooner than 2 s. For example,
          // with an interval of 30000 ms and 29000 ms elapsed, the retry runs in 2000 ms, not 1000
          // ms.
          if (diff < bannerChangeTime) {
              Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),diff < TIME_FOR_GDT_RELOAD,from=" + from);
              sendEmptyMessageDelayed(-1206, Math.max(bannerChangeTime - diff, 2000L));
              return;
          }

          // The timestamp is taken before the per-chapter check below. A chapter without ads still
          // uses up the interval, so the next swap waits a full period.
          lastGdtChangeTime.set(now);

          if (!shouldShowAdvert()) {
              Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),showAdv == false,from=" + from);
              return;
          }

          Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(211),pm.getAdvType()=" + pm.getAdvType() + ",from=" + from);

          hideSoftInput(this);
          try {

              if (this.adRunnable != null) {

                  NativeAdResponse response = adRunnable.getAdvertEntity(TAG+"_gdt_change_banner_view()",null);

                  View adView=adRunnable.getAdvertEntityView(gdtBannerGroup,response);

                  // With no view to show, a reload is posted at once instead of waiting a full
                  // interval.
                  if (adView == null) {
                      Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),adView is null,will return");
                      reloadBannerNow();
                      return;
                  }

                  // Only one SDK view may live in the group. The previous one is removed before
                  // the new one is added.
                  if (this.bannerAdView != null) {
                      gdtBannerGroup.removeView(this.bannerAdView);
                  }

                  int iconHeight = DensityUtil.dip2px(this, 60.0F);
                  RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                          RelativeLayout.LayoutParams.MATCH_PARENT, iconHeight);
                  // Index 0 puts the ad beneath the group's other children, so any overlay in the
                  // group stays on top.
                  gdtBannerGroup.addView(adView, 0, layoutParams);

                  this.bannerAdView = adView;

                  adRunnable.show(this.bannerAdView, response);

                  nativeAd=response;

                  updateBannerBgColor("gdt_change_banner_view()");

                  handleBannerPresent(pm, 1);

                  scheduleBannerReload();

                  Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(212),广告已展示");
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
    }


    private boolean isSdkAdvType(){
        Adv_Type type=currentAdvType();

        if(type==null){
            return false;
        }

        // Any type other than none, self or null counts as an SDK banner.
        return type!=Adv_Type.none&&type!=Adv_Type.self;
    }

    private boolean isSelfAdvType(){
        Adv_Type type=currentAdvType();

        if(type==null){
            return false;
        }

        return type==Adv_Type.self;
    }


    private void updateBannerVisibility(int state, String from) {
        PageContent content =readerView!=null?readerView.getCurPageInfo():null;
        if(content!=null&&content.isHidden()){
            ArrayList<Showable> showables =content.getSegments();
            // On a hidden page whose last segment has content type 3, the banner is hidden
            // whatever the load state. This assumes getSegments() is never empty there, or
            // get(size - 1) throws.
            if(showables.get(showables.size()-1).getContentType()==3){
                setBannerLayoutVisible(View.GONE, "1_" + from);
                return;
            }
        }

        if (!bannerVisible.get()) {
            setBannerLayoutVisible(View.GONE, "2_" + from);
            return;
        }

        if (bannerAdvType == Adv_Type.none) {
            setBannerLayoutVisible(View.GONE, "3_" + from);
            return;
        }

        // State 0 follows the last load result, -1 forces hide and 1 forces show. Any other value
        // leaves visibility unchanged.
        if (state == 0) {
            if (bannerLoaded.get()) {
                setBannerLayoutVisible(View.VISIBLE, "4_" + from);
            } else {
                setBannerLayoutVisible(View.GONE, "5_" + from);
            }
        } else if (state == -1) {
            setBannerLayoutVisible(View.GONE, "6_" + from);
        } else if (state == 1) {
            setBannerLayoutVisible(View.VISIBLE, "7_" + from);
        }
    }

    private void setBannerLayoutVisible(int visibility, String from) {

        boolean showAdv = shouldShowAdvert();

        int _visibility = visibility;
        // A request to show is downgraded to GONE when the current chapter takes no ads. Hiding is
        // never upgraded.
        if (visibility == View.VISIBLE) {
            if (!showAdv) {
                _visibility = View.GONE;
            }
        }

        Logger.e("TAG_FOR_BANNER", "updateBannerLayoutVisible(),"
                + "need_show_adv=" + showAdv + ",oldVisibility=" + (visibility == View.VISIBLE ? "VISIBLE" : "GONE") + ","
                + "newVisibility=" + (_visibility == View.VISIBLE ? "VISIBLE" : "GONE") + ",from=" + from);

        if (this.gdtBannerGroup == null) {
            return;
        }

        if (this.bannerDefaultLayout == null) {
            return;
        }

        if (bannerVisible.get()) {
            if (bannerAdvType == Adv_Type.none) {
                this.gdtBannerGroup.setVisibility(View.GONE);
                this.bannerDefaultLayout.setVisibility(View.GONE);
                ((View) this.gdtBannerGroup.getParent()).setVisibility(View.GONE);
            } else {
                this.gdtBannerGroup.setVisibility(_visibility);
                // When the ad group is hidden, the default placeholder takes its place. The
                // exceptions are the hidden-page case (from starts with "1_") and an explicit
                // close-all, where nothing at all should show.
                if (_visibility != View.VISIBLE && !from.contains("1_") && !from.contains("all_close_banner")) {
                    this.bannerDefaultLayout.setVisibility(View.VISIBLE);
                } else {
                    this.bannerDefaultLayout.setVisibility(View.GONE);
                }

                View bannerParent = ((View) this.gdtBannerGroup.getParent());
                // The parent is visible exactly when the ad group or the placeholder is visible.
                if (this.gdtBannerGroup.getVisibility() == View.VISIBLE
                        || this.bannerDefaultLayout.getVisibility() == View.VISIBLE) {
                    bannerParent.setVisibility(View.VISIBLE);
                } else {
                    bannerParent.setVisibility(View.GONE);
                }
            }
        } else {
            ((View) this.gdtBannerGroup.getParent()).setVisibility(View.GONE);

        }
    }


    private void scheduleBannerReload() {
        // The pending message is removed first, so at most one -1206 reload is ever queued.
        removeMessage(-1206);
        sendEmptyMessageDelayed(-1206, this.bannerChangeTime);
    }

    private void reloadBannerNow() {
        removeMessage(-1206);
        sendEmptyMessage(-1206);
    }

    private void updateBannerBgColor(String from) {
        Logger.e(TAG, "updateBannerAdViewBgColor(),from=" + from);

        int backgroundColor = getBackgroundColor(currentAdvType());
        if(bannerAdView!=null) {
            bannerAdView.setBackgroundColor(backgroundColor);
            try {
                // The background color is set first, then the theme is applied. A theme failure is
                // swallowed so the banner still shows.
                ThemeManager.getInstance().applyTheme(bannerAdView);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles clicks the same way as AdClickCallback. Other events are ignored.
     */
    private class SecondAdClickCallback implements ADCallback {

        @Override
        public void onAdPresent(PresentModel pm) {
        }

        @Override
        public void onAdClick(ClickModel cm) {
            handleChapterAdClick(cm);
        }

        @Override
        public void onAdFailed(FailModel fm) {
        }

        @Override
        public void onAdDismissed(DismissModel dm) {
        }
    }

    /**
     * 阅读页背景色
     */
    public static int getBackgroundColor(Adv_Type adv_Type)
    {
        // Night mode wins over every theme. The theme colours below apply only when night mode is
        // off.
        if (ReaderStyle.isNightMode()) { return Color.parseColor("#FF414141"); }

        // With no reader style loaded yet, theme "1" is looked up. Any theme id other than 8, 53
        // or 52 falls through to the default paper colour.
        String themeId = ThemeManager.getThemeById(readerConfig != null ? readerConfig.getThemeId() : "1").getId();
        if("8".equalsIgnoreCase(themeId)) return Color.parseColor("#EAE6CA");
        if("53".equalsIgnoreCase(themeId)) return Color.parseColor("#EDD9B9");
        if("52".equalsIgnoreCase(themeId)) return Color.parseColor("#ABC4AE");

        return Color.parseColor("#F9F3E2");
    }

    private void changeSelfBannerView(final PresentModel pm)
    {
        if (pm == null)
        {
            Logger.e("TAG_FOR_BANNER","self_change_banner_view(), pm is " +
                                             "null , will return");
            return;
        }

        // A self-type banner is not re-rendered here. The call only logs and returns.
        if (isSelfAdvType()) {
            Logger.e("TAG_FOR_BANNER","---err---self_change_banner_view(),bt="+ pm.getAdvType());
            return;
        }

        final PromoItem oa=pickWeightedAd(adItems);

        // When no item is picked, the layout, click handler and rotation timer are left as they
        // were.
        if (oa != null)
        {
            Logger.e("TAG_FOR_BANNER","self_change_banner_view(),oa.img=" + oa.getImg());
            selfBannerLayout.setTag(oa);
            selfBannerLayout.setVisibility(View.VISIBLE);

            // The listener captures this call's pm and oa, so a click reports and routes to the
            // item shown by the latest rotation.
            selfBannerLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    try
                    {
                        reportBannerClick(ClickModel.getInstance(0, -1,
                                                                  pm.getAdId(),
                                                                  pm.getAdv_Type()));
                        LandRouter.dispatchLand(BookReadingActivityNew.this,
                                                oa.getLand());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            final long now = System.currentTimeMillis();

            // Drop any pending rotation first so that at most one -1205 message is queued at a
            // time.
            this.removeMessage(-1205);
            // same image as last time: only reschedule the rotation
            if (lastBannerImageUrl != null && lastBannerImageUrl
                    .equalsIgnoreCase(oa.getImg())) {
                this.sendEmptyMessageDelayed(-1205, 30 * 1000);
                lastBannerShowTime.set(now);
                return;
            }

            // A new image is loaded only once the previous one has been up for at least 30 s.
            if (now - lastBannerShowTime.get() >= 30 * 1000) {
                ImageLoaderUtil.displayImageWithListener(
                        oa.getImg(), selfBannerImage, new ImageLoadingListener()
                        {
                            @Override public void onLoadingFailed(String imageUri, View view,
                                                                  FailReason failReason)
                            {
                                bannerLoaded.set(false);
                                updateBannerVisibility(-1,"onLoadingFailed()");
                            }

                            @Override public void onLoadingComplete(String imageUri, View view,
                                                                    Bitmap loadedImage)
                            {
                                // A null bitmap leaves bannerLoaded, visibility and the stored URL
                                // unchanged.
                                if(loadedImage==null) return;
                                String realUrl = imageUri;
                                // Only URLs containing "?id=" are trimmed, at the first '?'. For
                                // example "a.png?id=5" is stored as "a.png" for the same-image
                                // check above.
                                if (imageUri != null && imageUri.contains("?id="))
                                {
                                    realUrl = imageUri
                                            .substring(0, imageUri.indexOf("?"));
                                }
                                bannerLoaded.set(true);
                                updateBannerVisibility(1,"onLoadingComplete()");
                                // The new bitmap goes into the ImageView before the old one is
                                // recycled, so the view never holds a recycled bitmap.
                                selfBannerImage.setImageBitmap(loadedImage);
                                    lastBannerImageUrl = realUrl;
                                handleBannerPresent(pm, 2);
                                // The previous bitmap is recycled only when it is a different
                                // object from the one just shown.
                                if(bannerBitmap!=null&&bannerBitmap!=loadedImage){
                                    bannerBitmap.recycle();
                                    bannerBitmap=null;
                                }
                                bannerBitmap=loadedImage;

                            }

                            @Override public void onLoadingCancelled(String imageUri, View view)
                            {
                                bannerLoaded.set(false);
                                updateBannerVisibility(-1,"onLoadingCancelled()");
                            }

                            @Override public void onLoadingStarted(String imageUri, View view)
                            {
                            }
                        });
                this.sendEmptyMessageDelayed(-1205,30 * 1000);
            }
            else
            {
                // Too early for a new image: wait out the rest of the 30 s, but never less than 3
                // s. Shown 20 s ago gives 10 s; shown 28.5 s ago gives max(3000, 1500) = 3000 ms.
                long span = Math.max(3 * 1000, 30 * 1000 - (now - lastBannerShowTime.get()));
                sendEmptyMessageDelayed(-1205, span);
            }
            // The show time moves to now on every pass that reaches here, including the branch
            // that only rescheduled.
            lastBannerShowTime.set(now);
        }
    }

    private void handleBannerPresent(PresentModel pm, int from)
    {
        try
        {
            reportBannerView(pm);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void closeAllBanners(String from) {
        try {
            Logger.e("TAG_FOR_BANNER","all_close_banner(),from="+from);
            {
                // Children are collected first and removed afterwards. Removing inside the index
                // loop would shift the remaining children and skip some.
                if (gdtBannerGroup.getChildCount() > 0) {
                    int c = gdtBannerGroup.getChildCount();
                    List<View> vl = new ArrayList<View>();
                    for (int i = 0; i < c; i++) {
                        View cv = gdtBannerGroup.getChildAt(i);
                        // The self banner layout lives in the same group and is kept. It is only
                        // hidden further down.
                        if (cv.getId() != R.id.act_book_reading_self_banner_layout) {
                            vl.add(cv);
                        }
                    }
                    if (vl.size() > 0) {
                        for (View av : vl) {
                            gdtBannerGroup.removeView(av);
                        }
                    }
                }

                this.setBannerLayoutVisible(View.GONE,"all_close_banner(["+from+"])");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each teardown step has its own try, so one failing step does not stop the later ones
        // from running.
        try
        {
            if (adRunnable != null)
            {
                adRunnable.destroy();
                adRunnable = null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (selfBannerLayout != null) selfBannerLayout.setVisibility(View.GONE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try {
            if (gdtBanner != null) {
                gdtBanner.destroy();
                gdtBanner = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After teardown the banner type is none and the load state IDLE. View stats skip uploads
        // while the type is none.
        this.bannerAdvType=Adv_Type.none;
        this.setLoadStatus2(LoadState.IDLE, "all_close_banner()");
    }

    private void loadAdvertConfig(final int delayCk) {
        // No ads until the required permissions are granted, unless the permission check was
        // skipped. The feature flag is checked next.
        if (!GuideActivity.isPermissionListEmpty()
                && !EasyPermissions.hasPermissions(this, GuideActivity.requiredPermissions)) {
            return;
        }
        if (!FeatureFlags.adv_is_opened()) {
            return;
        }

        // Only delayCk == 1 registers the VIP click handler and starts the SDK banner. Other
        // values just refresh visibility.
        if (delayCk == 1)
        {
            vipAdvert.setOnClickListener(this);
        }

        // The stored preference decides whether banners are shown at all. When it is false, every
        // banner is torn down and nothing else runs.
        bannerVisible.set(AppPreferences.isNeedShowAdv2());
        if (!bannerVisible.get()) {
            this.closeAllBanners("all_load_advert_config(" + delayCk + ")");
            return;
        }

        if (delayCk == 1)
        {
            if (!shouldShowAdvert()) { return; }

            this.showSdkBanner("all_load_advert_config("+delayCk+")");
        }

        this.updateBannerVisibility(0,"all_load_advert_config()");
    }

    /**
     * A reload is requested only for an existing SDK banner whose state is still 0. The return
     * value tells the caller whether it happened.
     */
    private boolean reloadBannerOnLoadFailed2() {
        boolean su=adRunnable != null &&
                this.isSdkAdvType() &&
                bannerAdState == 0;
        if (su) {
            adRunnable.reload();
            Logger.e("TAG_FOR_BANNER", "reloadBannerOnLoadFailed(1),banner_type=" + currentAdvType());
        }
        return su;
    }

    /**
     * Page-turn view counter for the bottom banner. It counts nothing while banners are off, the
     * group is hidden or no type is set.
     */
    private void uploadBannerViewStats(int from) {
            if (!bannerVisible.get()) {
                Logger.e("TAG_FOR_BANNER","all_upload_tj_banner_view_old(),ab_has_advert=false");
                return;
            }
        if (gdtBannerGroup.getVisibility()!=View.VISIBLE){
            Logger.e("TAG_FOR_BANNER","all_upload_tj_banner_view_old(),all_banner_layout.getVisibility()=GONE");
            return;
        }

        if (bannerAdvType==null||bannerAdvType==Adv_Type.none){
            Logger.e("TAG_FOR_BANNER","all_upload_tj_banner_view_old(),adv_banner_type=NONE");
            return;
        }

        // For gdt, state 0 or a missing runnable counts as a failed load, and that turn is not
        // counted.
        if (bannerAdvType==Adv_Type.gdt&&(bannerAdState == 0 || adRunnable == null)){
            Logger.e("TAG_FOR_BANNER","all_upload_tj_banner_view_old(),gdt load failed");
            return;
        }

        try
        {
            // A show is counted only when the image actually loaded. Every qualifying call counts
            // as a turn.
            if (bannerLoaded.get()) showCount.incrementAndGet();
            turnCount2.incrementAndGet();

            int cc=showCount.get(),
            tc=turnCount2.get();

            // page turns are batched: upload only every 10 turns unless forced
            if (from == 0 && tc < 10)
            {return;}

            // Counters are reset before the record is built, so an exception further down drops
            // this batch rather than counting it twice. Example: after 10 turns with 7 loaded
            // shows, the record carries show_count 7 and turn_count 10.
            showCount.set(0);
            turnCount2.set(0);

            Map<String, Object> other = new HashMap<>();
            other.put("show_count", cc);
            other.put("turn_count", tc);

            other.put("position", "底部");
            try {
                // The chapter id is optional. It is left out when it cannot be read or is empty.
                String chapterId = readerView.getCurPageInfo().getText();
                if(StringUtil.isNotEmpty(chapterId)) other.put("chapter_id", chapterId);
            } catch (Exception e){
                e.printStackTrace();
            }
            StatRecord sr = createPageEvent(ActionType.view, other,
                                            "广告");
            sr.addParamForPage("source", GuideActivity
                    .advTypeName(currentAdvType()));
            try {
                if (selfBannerLayout != null
                        && selfBannerLayout.getTag() instanceof PromoItem) {
                    sr.addParamForAction("config",
                                         (PromoItem) selfBannerLayout.getTag());
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            StatUploader.addToDB(sr);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void uploadSelfBannerClick(ClickModel clickModel) {
        try {
            String chapterId;
            try {
                // When the chapter id cannot be read, the literal string "null" is sent instead.
                chapterId = readerView.getCurPageInfo().getText();
            } catch (Exception eee) {
                chapterId = "null";
                eee.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.click, null,
                    "广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "底部");
            sr.addParamForAction("adID", clickModel.getAdId());
            sr.addParamForPage("source", GuideActivity.advTypeName(Adv_Type.valueOf(clickModel.getAdvType())));
            try {
                if (selfBannerLayout != null
                        && selfBannerLayout.getTag() instanceof PromoItem) {
                    sr.addParamForAction("config",
                            (PromoItem) selfBannerLayout.getTag());
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            StatUploader.addToDB(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the top banner in the reading menu. The provider and position come from the stored ad
     * config through calc().
     */
    private void loadAdvertContent3() {
        if (!bannerVisible.get()) {
            Logger.e(TAG, "loadAdvertContent(),001");
            return;
        }

        AdvConfigs configs = AppPreferences.getAdvertConfig();
        if (configs == null) {
            Logger.e(TAG, "loadAdvertContent(),002");
            return;
        }

        AdvPositionList pos_list = configs.getReadTopBanner();
        if (pos_list == null) {
            Logger.e(TAG, "loadAdvertContent(),003");
            return;
        }

        AdvPositionList.AdvResult r = pos_list.calc();
        AdvPosition pos = r.getAdvPos();
        Adv_Type at = r.getAdv_type();
        ADRunnable ar = null;

        // Only gdt and bai_du build a runnable. For any other type ar stays null, and gdtBanner is
        // set to null below.
        if (at ==Adv_Type.gdt) {
            try {
                ar = ADUtil.getBannerADForGDT(this, pos.getAppId(), pos.getAdId(), advertTopBannerLayout, new ADCallback() {

                    @Override
                    public void onAdPresent(PresentModel pm) {
                        // The present callback records the type and present model that the view
                        // and click stats below report.
                        advType = Adv_Type.gdt;
                        presentModel2 = pm;
                        setAdvertTmpVisible(true);
                        Map<String,String> params=StatUploader.createMap(pm.getAdId());
                        GuideActivity.recordAdRequestStatWithParams("阅读菜单",true,Adv_Type.gdt, PageName.yu_du,params);
                    }

                    @Override
                    public void onAdClick(ClickModel cm) {
                        uploadBannerClick(Adv_Type.gdt);
                    }

                    @Override
                    public void onAdFailed(FailModel fm) {
                        setAdvertTmpVisible(false);
                        Map<String,String> params=StatUploader.createMap(fm.getAdId());
                        // createMap may return null, so the error code is added only to a real
                        // map.
                        if(params!=null) params.put("errorcode",fm.toFullMsg());
                        GuideActivity.recordAdRequestStatWithParams("阅读菜单",false,Adv_Type.gdt,PageName.yu_du,params);
                    }

                    @Override
                    public void onAdDismissed(DismissModel dm) {
                        setAdvertTmpVisible(false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (at == Adv_Type.bai_du) {
            try {
                ar = ADUtil.getBannerADForBD(this, pos.getAppId(), pos.getAdId(), advertTopBannerLayout, new ADCallback() {
                    @Override
                    public void onAdPresent(PresentModel pm) {
                        setAdvertTmpVisible(true);
                        advType = Adv_Type.bai_du;
                        presentModel2 = pm;
                        GuideActivity.recordAdRequestStatWithParams("阅读菜单",true,Adv_Type.bai_du, PageName.yu_du,StatUploader.createMap(pm.getAdId()));
                    }

                    @Override
                    public void onAdClick(ClickModel cm) {
                        uploadBannerClick(Adv_Type.bai_du);
                    }

                    @Override
                    public void onAdFailed(FailModel fm) {
                        setAdvertTmpVisible(false);
                        GuideActivity.recordAdRequestStatWithParams("阅读菜单",false,Adv_Type.bai_du,PageName.yu_du,StatUploader.createMap(fm.getAdId()));
                    }

                    @Override
                    public void onAdDismissed(DismissModel dm) {
                        setAdvertTmpVisible(false);
                    }
                }, SupperApplication.getAppContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Kept so that closeAllBanners can destroy it later.
        gdtBanner =ar;
        Logger.e(TAG, "loadAdvertContent(),at=" + at.name() + ",ar=" + ar);
    }

    private void uploadBannerView(Adv_Type advType) {
        try {
            // A missing or none type uploads nothing. In debug builds a toast confirms each
            // recorded view.
            if (advType==null||advType==Adv_Type.none) return;
            if(AppConfig2.isDebugModel()) ToastUtil.show(this,"顶部Banner~广告已展示");
            String chapterId;
            try {
                chapterId = readerView.getCurPageInfo().getText();
            } catch (Exception eee) {
                chapterId = "null";
                eee.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.view, null, "广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "阅读菜单");
            sr.addParamForAction("type", getAdvTypeDesc());
            if (advertConfig != null)
                sr.addParamForAction("config", advertConfig);
            if (presentModel2 != null)
                sr.addParamForAction("adID", presentModel2.getAdId());
            sr.addParamForAction("source", GuideActivity.advTypeName(advType));
            StatUploader.addToDB(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadBannerClick(Adv_Type advType) {
        try {
            if(AppConfig2.isDebugModel()) ToastUtil.show(this,"顶部Banner~广告已点击");

            String chapterId;
            try {
                chapterId = readerView.getCurPageInfo().getText();
            } catch (Exception eee) {
                chapterId = "null";
                eee.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.click, null, "广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "阅读菜单");
            sr.addParamForAction("type", getAdvTypeDesc());
            if (advertConfig != null)
                sr.addParamForAction("config", advertConfig);
            // The ad id is not sent for self-type clicks.
            if (clickModel != null && advType != Adv_Type.self)
                sr.addParamForAction("adID", clickModel.getAdId());
            sr.addParamForAction("source", GuideActivity.advTypeName(advType));
            StatUploader.addToDB(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the top-banner load at most once at a time. It does nothing if an ad type is already
     * chosen, if GDT ads are off, if the last attempt found no ad (-1), or if a load is still
     * running (1). After a -1, this method never tries again.
     */
    private void loadAdvertContent2() {
        if (advType != Adv_Type.none) {
            Logger.e(TAG, "loadAdvertContent()," + "A");
            return;
        }
        if (!AppPreferences.hasAdvertGdt()) {
            Logger.e(TAG, "loadAdvertContent()," + "B");
            return;
        }
        if (topBannerLoadState.get() == -1) {
            Logger.e(TAG, "loadAdvertContent()," + "C");
            return;
        }
        if (topBannerLoadState.get() == 1) {
            Logger.e(TAG, "loadAdvertContent()," + "D");
            return;
        }

        // Set before the task starts, so a second call made during the load returns at the "D"
        // check.
        topBannerLoadState.set(1);

        advertTopBannerLayout.setOnClickListener(this);
        advertContentView.setOnClickListener(this);
        topBannerPingBiView.setOnClickListener(this);
        new LoadAdvertContentTask(BookReadingActivityNew.this) {
            @Override
            protected void onSuccess(Object secondaryTitle) throws Exception {
                super.onSuccess(secondaryTitle);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                Logger.e(BookReadingActivityNew.TAG, "loadAdvertContent(),onException()," +
                        "msg=" + ErrorUtils.getErrorMessage(e));

                GuideActivity.recordAdRequestStat("阅读菜单", false, Adv_Type.self, PageName.yu_du);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                // Returns early when the activity is destroyed, which leaves the state at 1, so
                // later calls also return at "D".
                if (BookReadingActivityNew.this.isSelfDestoryed()) {
                    return;
                }
                SecondaryTitle at = getAdvertContent();

                // Called for any loaded config, even when the weight roll below rejects it.
                if (at != null) {
                    onAdModelReady(at);
                }

                // The own ad is shown only when the weight roll passes; otherwise the next source
                // is tried through loadAdvertContent3().
                if (at != null && rollPercent(at.getWeight())) {
                    advertConfig = at;
                    Logger.e(BookReadingActivityNew.TAG, "initTopBannerViewRunnable(阅读菜单),使用原生广告");
                    setAdvertTmpVisible(false);
                    ImageLoaderUtil.displayImageWithDefault(at.getIcon(), advertContentView);
                    advertContentView.setVisibility(View.VISIBLE);
                    BookReadingActivityNew.this.advType = Adv_Type.self;
                    GuideActivity.recordAdRequestStat("阅读菜单", true, Adv_Type.self, PageName.yu_du);
                } else {
                    advertContentView.setVisibility(View.GONE);
                    loadAdvertContent3();
                }

                // The final state depends on advType after loadAdvertContent3() has run, so a type
                // it sets also counts as success.
                if(BookReadingActivityNew.this.advType==Adv_Type.none){
                    topBannerLoadState.set(-1);
                }else{
                    topBannerLoadState.set(0);
                }

                Logger.e(BookReadingActivityNew.TAG, "loadAdvertContent(),onFinally()" + ",at_for_top_banner=" + BookReadingActivityNew.this.advType.name());

            }
        }.execute();
    }

    /**
     * Records a banner view only when the banner flag is set, the group is visible, the type is
     * not none and reloadBannerOnLoadFailed2() returns false.
     */
    private void reportBannerView(PresentModel adClickCallbackValue) {

        if (!this.bannerVisible.get() || gdtBannerGroup.getVisibility() != View.VISIBLE) {
            Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view(),no adv 001");
            return;
        }
        if (this.bannerAdvType == Adv_Type.none) {
            Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view(),no adv 002");
            return;
        }
        if (reloadBannerOnLoadFailed2()) {
            Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view(),no adv 003");
            return;
        }
        Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view(),adv_banner_type=" + this.bannerAdvType.name());

        try {
            Map<String,Object> valueMap = new HashMap<>();
            valueMap.put("position","阅读底部banner");
            // A failure to read the chapter id only leaves chapter_id out of the record; the view
            // is still recorded.
            try{
                String chapterId = readerView.getCurPageInfo().getText();
                if(StringUtil.isNotEmpty(chapterId)){
                    valueMap.put("chapter_id",chapterId);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            StatRecord sr = createPageEvent(ActionType.view,valueMap,"广告");
            sr.addParamForAction("source", GuideActivity.advTypeName(adClickCallbackValue.getAdv_Type()));
            sr.addParamForAction("type", getAdvTypeDesc());
            // The adID is left out for the app's own ads.
            if(Adv_Type.self!=adClickCallbackValue.getAdv_Type()){
                sr.addParamForAction("adID",adClickCallbackValue.getAdId());
            }
            try{
                if (selfBannerLayout != null && selfBannerLayout.getTag() instanceof PromoItem) {
                    PromoItem item = (PromoItem) selfBannerLayout.getTag();
                    sr.addParamForAction("config", item);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            StatUploader.addToDB(sr);
            if(AppConfig2.isDebugModel()){
                Logger.e("ABCDEF123", TAG + "->all_upload_tj_banner_view(),adv_type=" + adClickCallbackValue
                        .getAdvType() + ",sr=" + JsonUtil.getGson().toJson(sr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Any exception, including one from the Adv_Type lookup, drops this record.
     * uploadSelfBannerClick() after the try block still runs.
     */
    private void reportBannerClick(ClickModel adClickCallbackObject) {

        try {

            // The literal "null" is sent when the id cannot be read, so chapter_id is always
            // present.
            String chapterId = "null";

            try {
                chapterId = readerView.getCurPageInfo().getText();
            } catch (Exception e) {
                e.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.click, null,"广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "阅读底部banner");
            sr.addParamForAction("adID", adClickCallbackObject.getAdId());
            sr.addParamForAction("source", GuideActivity.advTypeName(Adv_Type.valueOf(adClickCallbackObject.getAdvType())));
            sr.addParamForAction("type", getAdvTypeDesc());

            try{
                if(selfBannerLayout!=null&&selfBannerLayout.getTag() instanceof PromoItem){
                    PromoItem item = (PromoItem) selfBannerLayout.getTag();
                    sr.addParamForAction("config", item);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            StatUploader.addToDB(sr);
            if(AppConfig2.isDebugModel()){
                Logger.e("ABCDEF123", TAG + "->all_upload_tj_banner_click(),adv_type=" + adClickCallbackObject.getAdvType() + ",sr=" + JsonUtil.getGson().toJson(sr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        uploadSelfBannerClick(adClickCallbackObject);
    }

    private void handleBookAdClick(ClickModel adClickCallbackObject) {

        try {
            if(AppConfig2.isDebugModel()){
                ToastUtil.show(this,"中间~广告已点击");
            }
            String chapterId = "null";
            try {
                chapterId = readerView.getCurPageInfo().getText();
            } catch (Exception e) {
                e.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.click, null,"广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "章节内容");
            sr.addParamForAction("type", getAdvTypeDesc());
            sr.addParamForAction("adID",adClickCallbackObject.getAdId());
            // The click is stored only when the chapter-content runnable exists; otherwise it is
            // dropped.
            ADRunnable bookRunnable = MainActivity.getSecondaryAd();
            if(bookRunnable!=null){
                sr.addParamForAction("source", GuideActivity.advTypeName(bookRunnable.getAdvType()));
                StatUploader.addToDB(sr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleReaderAdClick(ClickModel adClickCallbackObject) {

        try {
            if(AppConfig2.isDebugModel()){
                ToastUtil.show(this,"末尾~广告已点击");
            }
            String chapterId = "null";

            try {
                chapterId = readerView.getCurPageInfo().getText();
            } catch (Exception e) {
                e.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.click, null,"广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "章节末尾");
            sr.addParamForAction("type", getAdvTypeDesc());
            sr.addParamForAction("adID", adClickCallbackObject.getAdId());
            Object adClickCallbackObjectData = adClickCallbackObject.getData();
            if(adClickCallbackObjectData instanceof NativeAdResponse){
                NativeAdResponse nar = (NativeAdResponse) adClickCallbackObjectData;
                List<String> imgList = nar.getImgUrlLst();
                // "多图" (multi-image) when more than one image URL is present; "单图" (single image)
                // for one image, none, or a null list.
                sr.addParamForAction("style",imgList != null && imgList.size() >1? "多图" : "单图");
            }
            // As with chapter-content clicks, nothing is stored without the chapter-end runnable.
            ADRunnable readerRunnable = MainActivity.getFragmentAd();
            if(readerRunnable!=null){
                sr.addParamForAction("source", GuideActivity.advTypeName(readerRunnable.getAdvType()));
                StatUploader.addToDB(sr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissHelpDialog(){
        showRewardVideoAd(rewardVideoAd,2);
    }

    /**
     * Updates the chapter title, reports the chapter's ad type, and handles advert pages. Any
     * exception is logged and ends this call.
     */
    private void showCurChapterTitleAndProgress2() {

        try {

            refreshReaderView();

            Book book = getCurrentBook();

            if (book == null || readerView == null) {
                return;
            }

            ReadRecord record = readerView.getCurrentReaderRecord();
            // With no read record there is no title to show, so only the first chapter's ad type
            // is reported.
            if (record == null) {
                try{
                    reportChapterAdvType(readerView.getHelper().getChapterId(0));
                }catch (Exception e){
                    e.printStackTrace();
                }
                return;
            }
            try {
                int chapterIndex = record.getChapterIndex();
                // A negative index is clamped to 0 in the record itself as well as locally.
                if (chapterIndex < 0) {
                    record.setChapterIndex(0);
                    chapterIndex = 0;
                }
                // If chapterList is null or the index is past its end, this throws. The inner
                // catch then skips the title and the report, but ad visibility below is still
                // refreshed.
                String title = chapterList.get(record.getChapterIndex()).getBookTitle();
                // CR and LF are removed only from non-blank titles, so a blank title is shown as
                // is.
                if (title != null && title.trim().length() > 0) {
                    title = title.trim();
                    title = title.replace("\r", "");
                    title = title.replace("\n", "");
                }
                chapterTitleView.setText(title);

                onAdLoadEnd();
                if (book.getBookType() == Book.BookType.ONLINE) {
                    String chapterId = readerView.getHelper().getChapterId(chapterIndex);
                    // An empty id, or one equal to currentChapterId, is not reported, which avoids
                    // reporting the same chapter twice.
                    if(StringUtil.isEmpty(chapterId)||chapterId.equals(currentChapterId)){

                    }else{
                        reportChapterAdvType(chapterId);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            refreshAdvertVisibility();
            PageContent pageInfo = readerView.getCurPageInfo();
            if (pageInfo != null && pageInfo.isHidden()) {
                // INVISIBLE rather than GONE keeps the space of the bottom info row on advert
                // pages.
                bottomInfoLayout.setVisibility(View.INVISIBLE);
                updateBannerVisibility(-1, "showCurChapterTitleAndProgress()");
                try{
                    reportPageAdView(pageInfo);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                bottomInfoLayout.setVisibility(View.VISIBLE);
            }
            // Posts WHAT_U with a 45 000 ms delay on every call, so repeated calls queue repeated
            // messages.
            sendEmptyMessageDelayed(SettingService.WHAT_U, 45000L);

            updateReadingProgress((PageContent) null, "1");
            onAdLoadStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a click on an in-page ad. It uses the same position rules as reportPageAdView().
     * Unlike the chapter-content and chapter-end handlers, it stores the record even when no
     * runnable is found, and in that case the record has no source.
     */
    private void handleChapterAdClick(ClickModel adClickCallbackObject) {
        try {
            String chapterId = "null";
            ADRunnable reallyAdRunnable = null;
            PageContent pageInfo = null;
            try {
                pageInfo = readerView.getCurPageInfo();
                chapterId = pageInfo.getText();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Adv_Type advType = Adv_Type.none;
            Object adClickCallbackObjectData = adClickCallbackObject.getData();
            StatRecord sr = createPageEvent(ActionType.click, null,"广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("adID", adClickCallbackObject.getAdId());

            NativeAdResponse nar = null;
            if(pageInfo!=null){
                nar = pageInfo.getAdResponse();
            }
            int adv_postion = 1;
            if(pageInfo != null && pageInfo.isHidden() && pageInfo.hasNotes()){
                adv_postion = mapType(pageInfo.getNoteCount());
            }else if(nar != null && nar.getAdvStyle() == ADStyle.READER_PAGE_VERTICAL){
                adv_postion = 100;
            }

            if(AppConfig2.isDebugModel()){
                ToastUtil.show(this,"插屏~广告已点击,advMode=" + adv_postion);
            }
            sr.addParamForAction("position", getAdTypeName(adv_postion));
            sr.addParamForAction("type", getAdvTypeDesc());
            // Records whether the reader reached this page by sliding or by tapping.
            sr.addParamForAction("click_mode",this.readerView!=null&&this.readerView.isFromSliding()?"滑动":"点击");
            if (adv_postion == 1) {
                reallyAdRunnable = MainActivity.getPageAd();
            }else if(adv_postion == 2){
                reallyAdRunnable = MainActivity.getVideoPageAd();
            } else if (adv_postion == 3) {
                reallyAdRunnable = PageBuilder.getAdvertRunnable(true);
            } else if (adv_postion == 4) {
                reallyAdRunnable = PageBuilder.getAdvertRunnable(false);
            } else if (adv_postion == 100) {
                reallyAdRunnable = MainActivity.getPageVerAd();
            }

            if(reallyAdRunnable!=null){
                advType = resolveAdvType(reallyAdRunnable,nar);
                sr.addParamForAction("source", GuideActivity.advTypeName(advType));
                if(adClickCallbackObjectData!=null&&reallyAdRunnable.getAdvType() == Adv_Type.self){
                    sr.addParamForAction("config", adClickCallbackObjectData);
                }
            }

            StatUploader.addToDB(sr);
            if(AppConfig2.isDebugModel()){
                Logger.e("ABCDEF123", TAG + "->all_upload_tj_page_click(),adv_type=" + advType.name() + ",sr=" + JsonUtil.getGson().toJson(sr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the ad type that was actually served. A native response with a uuid key is matched to
     * the sub-runnable inside an AdvProxyByChapterPageV2 that produced it. The result is none, and
     * a log line is written, when the runnable is some other class or no sub-runnable matches that
     * uuid, even though the outer runnable has a type of its own. Without a uuid key, the
     * runnable's own type is used.
     */
    private Adv_Type resolveAdvType(ADRunnable adRunnable, NativeAdResponse nar){
        if(adRunnable == null){
            return Adv_Type.none;
        }
        Adv_Type advType = null;
        String adRunnableClsSimpleName = adRunnable.getClass().getSimpleName();
        if(nar!=null && StringUtil.isNotEmpty(nar.getUuidKey())){
            ADRunnable reallyAdRunnable = null;
            String uuid = nar.getUuidKey();
            if(adRunnable instanceof AdvProxyByChapterPageV2){
                AdvProxyByChapterPageV2 ardp02 = (AdvProxyByChapterPageV2) adRunnable;
                reallyAdRunnable = ardp02.getAdRunnableByNarUUID(uuid);
            }
            if(reallyAdRunnable!=null){
                advType = reallyAdRunnable.getAdvType();
            }else{
                advType = Adv_Type.none;
                Logger.e("ABCDEF123", TAG + "->getAdvTypeByADRunnable(),reallyAd is null" +
                        ",nar.getUuidKey()=" + uuid + ",ar.clsName=" + adRunnableClsSimpleName);
            }
        }else{
            advType = adRunnable.getAdvType();
        }
        return advType;
    }

    /**
     * Records a page-ad view and attaches the click callback to the runnable that serves this
     * position. Clicks on a page ad are therefore recorded only after its view has been reported
     * here.
     */
    private void reportPageAdView(PageContent pageInfo) {

        try {
            String chapterId = "null";
            try {
                chapterId = readerView.getCurPageInfo().getText();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                ReaderView currentPage = readerView.getCurrentReaderView();
                currentPage.startCheckTick(TAG,currentPage.getPageInfo());
            }catch (Exception e){
                e.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.view, null,"广告");
            sr.addParamForAction("chapter_id", chapterId);

            NativeAdResponse nar = null;

            if(pageInfo != null){
                nar = pageInfo.getAdResponse();
            }

            // Position codes: 1 is the default, mapType() is used for advert pages that
            // carry a position, and 100 means a vertical native page. Codes other than 1, 2, 3, 4
            // and 100 select no runnable, so no source is added.
            int adv_postion = 1;

            if(pageInfo != null && pageInfo.isHidden() && pageInfo.hasNotes()){
                adv_postion = mapType(pageInfo.getNoteCount());
            }else if(nar != null && nar.getAdvStyle() == ADStyle.READER_PAGE_VERTICAL){
                adv_postion = 100;
            }

            if(AppConfig2.isDebugModel()){
                ToastUtil.show(this,"插屏~广告已展示,advMode=" + adv_postion);
            }

            if(nar!=null){
                sr.addParamForAction("adID", nar.getAdId());
            }

            sr.addParamForAction("position", getAdTypeName(adv_postion));
            sr.addParamForAction("type", getAdvTypeDesc());

            ADRunnable reallyAdRunnable = null;
            if (adv_postion == 1) {
                reallyAdRunnable = MainActivity.getPageAd();
            }else if(adv_postion == 2){
                reallyAdRunnable = MainActivity.getVideoPageAd();
            } else if (adv_postion == 3) {
                reallyAdRunnable = PageBuilder.getAdvertRunnable(true);
            } else if (adv_postion == 4) {
                reallyAdRunnable = PageBuilder.getAdvertRunnable(false);
            } else if (adv_postion == 100) {
                reallyAdRunnable = MainActivity.getPageVerAd();
            }
            // Both callbacks are created once and reused for every later page view.
            if(adCallback==null){
                adCallback = new AdClickCallback();
            }
            if(altAdCallback==null){
                altAdCallback = new AdClickHandlerD();
            }
            Adv_Type advType = Adv_Type.none;

            if(reallyAdRunnable!=null){

                // Positions 2, 3 and 4 get AdClickHandlerD and the rest get AdClickCallback. Both
                // forward clicks to handleChapterAdClick(), so the stat they write is the same.
                if(adv_postion == 2||adv_postion == 3||adv_postion == 4){
                    reallyAdRunnable.setCallback(altAdCallback);
                }else {
                    reallyAdRunnable.setCallback(adCallback);
                }
                advType = resolveAdvType(reallyAdRunnable,nar);
                sr.addParamForAction("source", GuideActivity.advTypeName(advType));
                // The self check uses the runnable's own type, not the resolved type.
                if(nar!=null&&reallyAdRunnable.getAdvType() == Adv_Type.self){
                    sr.addParamForAction("config", nar);
                }
            }

            StatUploader.addToDB(sr);
            if(AppConfig2.isDebugModel()) {
                Logger.e("ABCDEF123", TAG + "->all_upload_tj_page_view(),adv_type=" + advType.name() + ",sr=" + JsonUtil.getGson().toJson(sr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    Bitmap readerBitmap;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_page_pre)
    ImageView voicePagePreButton;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_speaker_1)
    TextView voiceSpeakerText;
    @InjectView(com.pelverix.R.id.act_book_reading_rd_layout_close_iv)
    View closeButton;
    @InjectView(com.pelverix.R.id.layout_reader_style_seekbar_day)
    SeekBar dayBrightnessSeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_style_seekbar_night)
    SeekBar nightBrightnessSeekBar;

    final String[] requiredPermissions = GuideActivity.requiredPermissions;

    /**
     * Set on completion and read when the full-screen video is dismissed.
     */
    private boolean fullScreenVideoCompleted = false;

    /**
     * Builds the reward video proxy for the given source and preloads it for signed-in users.
     */
    private void loadRewardVideoAd(int videoSource)
    {
        // For source 2, an existing proxy is kept as it is. Any other source replaces
        // rewardVideoAd with a new proxy and callback.
        if (videoSource == 2 && rewardVideoAd!=null)
        {
            return;
        }

        // Without the ad position result no proxy is built, and rewardVideoAd keeps its earlier
        // value, which may be null.
        if (AppPreferences.getAdvertConfig() == null)
        {
            Logger.e("LOG_WATCH_REWARD_VIDEO", "initTTRewardVideoAd(),AdvPosResult is null");
            return;
        }

        Map<String, Object> params = ApiClient.buildDeviceParams();

        params.put("videoSource", videoSource);

        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null)
        {
            params.put("userID", userInfo.getUserID());
        }

        rewardVideoAd = new AdvProxyByRewardVideoByNoAdv(this, "激励视频免广告", PageName.yu_du, params);

        VideoADCallback callback = new VideoADCallback()
        {
            /**
             * 激励视频开始播放
             */
            @Override
            public void onVideoStartPlay(PresentModel pm)
            {
                StatUploader.addToDB(createPageEvent(ActionType.view, buildAdParams("激励视频免广告", "播放视频",
                        pm.getAdId(), Adv_Type.valueOf(pm.getAdvType())), "页面"));
                ActivityHelper.reportEventByName("read_excitation_free_PV");
                Logger.e("LOG_WATCH_REWARD_VIDEO", "onAdPresent");

                waitingForRewardAd = false;
            }

            /**
             * 激励视频播放完成
             */
            @Override
            public void onVideoPlayComplete(PresentModel pm)
            {
                StatUploader.addToDB(createPageEvent(ActionType.view, buildAdParams("激励视频免广告",
                        "播放完成",pm.getAdId(), Adv_Type.valueOf(pm.getAdvType())), "视频播放完成"));
            }

            /**
             * 激励视频播放完毕，发放免广告时间
             *
             * @param rewardVerify  是否有效
             */
            @Override
            public void onRewardVerify(boolean rewardVerify, PresentModel pm)
            {
                Logger.e("LOG_WATCH_REWARD_VIDEO", "onRewardVerify()");
                // Decremented on every call, whether rewardVerify is true or false.
                remainingRewardCount--;
                long durationMillis = 0;
                RewardConfig rewardConfig = AppPreferences.getReadConfig();
                if (rewardConfig != null)
                {
                    // With 15 minutes configured, this gives 15 * 1000 * 60 = 900000 ms.
                    durationMillis = rewardConfig.getAdMinutes() * 1000 * 60;
                } else
                {
                    // With no config, the default is 15 minutes (900000 ms).
                    durationMillis = 1000 * 60 * 15;
                }

                // The expiry counts from now and replaces any earlier expiry time; it is not added
                // to it.
                long expireTime = System.currentTimeMillis() + durationMillis;

                AppPreferences.incrementNoAdvWatchNum();

                AppPreferences.setNoAdvExpireTimeByLookVideo(expireTime);

                refreshAdvertVisibility();
            }

            @Override
            public void onAdPresent(PresentModel pm)
            {
                // Clearing the flag here stops the three-second timeout from firing once the ad
                // has appeared.
                waitingForRewardAd = false;
                closeProgressDialog();
            }

            @Override
            public void onAdFailed(FailModel fm)
            {
                // Only the user who asked for the video sees a toast. A failed background load
                // only logs.
                if (waitingForRewardAd)
                {
                    ToastUtil.show(getApplicationContext(), "视频加载失败，请稍后再试！");
                }

                waitingForRewardAd = false;
                closeProgressDialog();
                Logger.e("LOG_WATCH_REWARD_VIDEO", "onAdFailed,fm.msg=" + (fm.toFullMsg()));
            }

            @Override
            public void onAdClick(ClickModel clickModel)
            {
                StatUploader.addToDB(createPageEvent(ActionType.click, buildAdParams("激励视频免广告"
                        , "播放视频",clickModel.getAdId(), Adv_Type.valueOf(clickModel.getAdvType()))
                        , "立即下载_button"));
                ActivityHelper.reportEventByName("read_excitation_free_click");
                Logger.e("LOG_WATCH_REWARD_VIDEO", "onAdClick");
            }

            @Override
            public void onAdDismissed(DismissModel dm)
            {
                Logger.e("LOG_WATCH_REWARD_VIDEO", "onAdDismissed()");
                RewardConfig rewardConfig = AppPreferences.getReadConfig();
                if(rewardConfig!=null){
                    String costExp = "恭喜您获得"+rewardConfig.getAdMinutes()+"分钟无广告纯享时间！";
                    ToastUtil.show(BookReadingActivityNew.this,costExp);}
                waitingForRewardAd = false;
                // Reloads at once so the next reward video is ready when the user asks again.
                if (rewardVideoAd!=null){
                    rewardVideoAd.load();
                }
                StatUploader.addToDB(createPageEvent(ActionType.click, buildAdParams("激励视频免广告", "播放视频"
                        ,dm.getAdId(), Adv_Type.valueOf(dm.getAdvType())), "关闭_button"));

                Logger.e("LOG_WATCH_REWARD_VIDEO", "onAdDismissed");
            }

            @Override
            public void onPreLoad()
            {
                // Background preloads show no dialog. Only an explicit request does.
                if (!waitingForRewardAd)
                {
                    return;
                }

                // Prevents a second dialog from stacking on one that is already showing.
                if (progressDialog == null || !progressDialog.isShowing())
                {
                    showProgressDialog("加载中...");
                }
                // Give up waiting if the video has not started after three seconds
                mGlobalView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs 3000 ms after onPreLoad. It acts only if the user is still waiting
                        // and the loading dialog is still up. It then passes needShow=false to the
                        // proxy, closes the dialog and reports a timeout.
                        if (waitingForRewardAd && progressDialog != null && progressDialog.isShowing())
                        {
                            if (rewardVideoAd!=null){
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("needShow",false);
                                rewardVideoAd.setExtra(bundle);
                            }
                            closeProgressDialog();
                            ToastUtil.show(getApplicationContext(), "加载超时,稍后再试！");
                        }
                    }
                }, 3 * 1000);
            }
        };

        rewardVideoAd.setCallback(callback);

        // Guests and temporary users get a proxy with its callback but no preload.
        if (userInfo != null && !userInfo.isTempUser())
        {
            rewardVideoAd.load();
        }
    }


    /**
     * A null runnable means no video is ready: the user gets a toast and the source is logged.
     */
    private void showRewardVideoAd(ADRunnable adRunnable, int lastVideoSource)
    {
        if (adRunnable != null)
        {
            // Set before show() so that onPreLoad shows the loading dialog and onAdFailed tells
            // the user about the failure. Background loads leave it false and stay silent.
            waitingForRewardAd = true;
            Bundle bundle = new Bundle();
            UserInfo userInfo = AppPreferences.getUserInfo();
            if(userInfo != null){
                bundle.putString("userID",userInfo.getUserID());
            }
            adRunnable.setExtra(bundle);
            adRunnable.show(null, null);
        } else
        {
            ToastUtil.show(getApplicationContext(), "视频加载失败，请稍后再试！");
            Logger.e("LOG_WATCH_REWARD_VIDEO", "showTTRewardVideoAd fail videoSource = " + lastVideoSource);
        }
    }

    /**
     * Acts only on clicks, which go to handleChapterAdClick.
     */
    private class ReaderAdCallback implements ADCallback
    {
        @Override
        public void onAdClick(ClickModel cm)
        {
            handleChapterAdClick(cm);
        }

        @Override
        public void onAdDismissed(DismissModel dm)
        {
        }

        @Override
        public void onAdFailed(FailModel fm)
        {
        }

        @Override
        public void onAdPresent(PresentModel pm)
        {
        }
    }

    /******************************************广告部分*******************************************/

    private void playFullScreenVideoOrSkip()
    {
        // With no proxy, the video is skipped. The proxy is only created here, not loaded, so this
        // attempt cannot play.
        if (fullScreenVideoAd == null)
        {
            ToastUtil.show(getApplicationContext(), "视频加载失败,已为你跳过");
            // A skip, a failure and a dismissal all record the time in lastAdSkipTime.
            lastAdSkipTime.set(System.currentTimeMillis());
            initFullScreenVideoAd();
            removeVideoContainer();
        } else
        {

            if (fullScreenVideoAd.isCanPlayVideo())
            {
                fullScreenVideoAd.show(null, null);
            } else
            {
                ToastUtil.show(getApplicationContext(), "视频加载失败,已为你跳过");
                lastAdSkipTime.set(System.currentTimeMillis());
                removeVideoContainer();
            }

            // The flag is cleared after every attempt, played or skipped, so a loaded video is
            // shown at most once. Only onAdPresent sets it back to true, when the next video has
            // loaded.
            fullScreenVideoAd.setCanPlayVideo(false);
        }
    }

    private void preloadFullScreenVideo()
    {
        if (fullScreenVideoAd == null)
        {
            initFullScreenVideoAd();
        }
        // initFullScreenVideoAd runs first, so the proxy is never null at this point.
        fullScreenVideoAd.load();
    }


    private void initFullScreenVideoAd()
    {
        // Idempotent: the proxy and its callback are created once and kept.
        if (fullScreenVideoAd != null)
        {
            return;
        }
        fullScreenVideoAd = new AdvProxyByReadFullScreenVideo(this, "全屏视频", PageName.yu_du, null);
        VideoADCallback callback = new VideoADCallback()
        {
            /**
             * 全屏视频开始播放
             */
            @Override
            public void onVideoStartPlay(PresentModel pm)
            {

                if (fullScreenVideoAd != null)
                {
                    // Cleared at start so the same video cannot be shown again while it plays.
                    fullScreenVideoAd.setCanPlayVideo(false);
                }

                // Reset for each playback, so completion is tracked per video.
                fullScreenVideoCompleted = false;

                StatUploader.addToDB(createPageEvent(ActionType.view, buildAdParams("全屏视频", "开始播放", pm.getAdId()
                            , Adv_Type.valueOf(pm.getAdvType())), "页面"));
            }

            /**
             * 全屏视频播放完成
             */
            @Override
            public void onVideoPlayComplete(PresentModel pm)
            {
                fullScreenVideoCompleted = true;
                StatUploader.addToDB(createPageEvent(ActionType.view, buildAdParams("全屏视频", "播放完成", pm.getAdId()
                        , Adv_Type.valueOf(pm.getAdvType())), "视频播放完成"));
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, PresentModel pm)
            {
            }

            @Override
            public void onAdPresent(PresentModel pm)
            {
                if (fullScreenVideoAd != null)
                {
                    // A ready ad marks the video as playable for playFullScreenVideoOrSkip.
                    fullScreenVideoAd.setCanPlayVideo(true);
                }
            }

            @Override
            public void onAdFailed(FailModel fm)
            {
                // A failed load counts as a skip: the time is recorded and the container is
                // removed.
                lastAdSkipTime.set(System.currentTimeMillis());
                removeVideoContainer();
            }

            @Override
            public void onAdClick(ClickModel cm)
            {
                StatUploader.addToDB(createPageEvent(ActionType.click, buildAdParams("全屏视频", "播放中",
                        cm.getAdId(), Adv_Type.valueOf(cm.getAdvType())),"立即下载_button"));

            }

            @Override
            public void onAdDismissed(DismissModel dm)
            {
                lastAdSkipTime.set(System.currentTimeMillis());
                refreshAdvertVisibility();
                removeVideoContainer();
                // The status depends on whether onVideoPlayComplete ran before the close.
                StatUploader.addToDB(createPageEvent(
                        ActionType.click,
                        buildAdParams("全屏视频",
                                fullScreenVideoCompleted?"播放完成":"中途关闭",
                                dm.getAdId(), Adv_Type.valueOf(dm.getAdvType())),
                        "关闭_button"));
                // Reset after logging so the next dismissal does not inherit this playback's
                // result.
                fullScreenVideoCompleted = false;
            }

            @Override
            public void onPreLoad()
            {

            }
        };

        fullScreenVideoAd.setCallback(callback);
    }

    private void removeVideoContainer()
    {
        if (fullScreenAdView != null)
        {
            if (fullScreenAdView.getParent() != null)
            {
                ((ViewGroup) fullScreenAdView.getParent()).removeView(fullScreenAdView);
            }
        }
        // Always cleared, even when the view was not attached to any parent.
        fullScreenAdView = null;
    }

    private Map<String,String> buildAdParams(String pos,String status,String adId, Adv_Type advType){
        // Sized for the four entries put below.
        Map<String, String> params = new HashMap<>(4);
        params.put("position",pos);
        params.put("source",GuideActivity.advTypeName(advType));
        params.put("status",status);
        params.put("adID",adId);
        return params;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // EasyPermissions sends the result back to this activity's granted or denied callbacks,
        // and PermissionManager to the callbacks of its own requests.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        PermissionManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        // 6568 is the request code used in startRequestPermission2. Other codes are ignored.
        if(6568 == requestCode){

            List<String> hadDeny = new ArrayList<>();

            List<String> hadDenyAndNeverAsk = new ArrayList<>();

            for (String reqPerm : requiredPermissions) {


                boolean hasPermission = EasyPermissions.hasPermissions(this,reqPerm);

                boolean shouldShow = true;

                if(!hasPermission){

                    List<String> permissionList = new ArrayList<>();

                    permissionList.add(reqPerm);

                    // Before API 23, shouldShow stays true, so every missing permission counts as
                    // a plain denial.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        shouldShow = shouldShowRequestPermissionRationale(reqPerm);
                    }

                    if(shouldShow){
                        hadDeny.add(reqPerm);
                    }else {
                        // Without a rationale, the permission is checked for a permanent denial;
                        // otherwise it counts as a plain denial.
                        boolean alwaysForbidden = EasyPermissions.somePermissionPermanentlyDenied(this,permissionList);
                        if(alwaysForbidden){
                            hadDenyAndNeverAsk.add(reqPerm);
                        }else {
                            hadDeny.add(reqPerm);
                        }
                    }
                }
            }

            // buyedBookIds is reused here to hold permission strings.
            buyedBookIds.clear();

            // Plain denials take precedence. Permanently denied permissions are kept only when
            // there are no plain denials.
            if(hadDeny.size()>0){
                buyedBookIds.addAll(hadDeny);
            }else if(hadDenyAndNeverAsk.size()>0){
                buyedBookIds.addAll(hadDenyAndNeverAsk);
            }

            if(buyedBookIds.size() == 0){
                return;
            }

            // Only permanently denied permissions are left: send the user to the app settings
            if(hadDeny.size()<=0 && hadDenyAndNeverAsk.size()>0){
                // 8369 is the request code for the result from the settings screen.
                startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getPackageName(), null)), 8369);
            }

        }
    }

    private void showStoragePermissionDialog()
    {

        // The dialog is skipped when the permission list is empty, when every permission is
        // granted, or when the stored storage preference says so.
        if (GuideActivity.isPermissionListEmpty())
        {
            return;
        }

        if(EasyPermissions.hasPermissions(BookReadingActivityNew.this, requiredPermissions))
        {
            return;
        }

        if(AppPreferences.shouldRequestSdPermission("storage")){
            return;
        }

        // The result listener uses index 2, the same index onDismiss uses to mark the storage
        // preference.
        PermissionRequestDialog.show2(getSupportFragmentManager())
                .setIconRes(com.pelverix.R.drawable.icon_permission_request_storage)
                .setTitle("打开存储权限")
                .setItems(PermissionRequestDialog.storageTips)
                .setListener(new PermissionDialogListener() {
                    @Override
                    public void onConfirm(DialogFragment dialogFragment) {
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                        // The "from" string is only used in the log.
                        startRequestPermission2("onDismiss()");
                    }

                    @Override
                    public void onCancel(DialogFragment dialogFragment) {
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                    }
                })
                .setDismissListener(new PermissionResultListener(2, this, null))
                .showDialog();
    }
    private void startRequestPermission2(String from)
    {

        // The list is rebuilt on every request, so it holds only the permissions still missing.
        buyedBookIds.clear();

        for (String reqPerm : requiredPermissions)
        {
            boolean hasPermission = EasyPermissions.hasPermissions(this,reqPerm);
            if(!hasPermission){
                buyedBookIds.add(reqPerm);
            }
        }

        int size = buyedBookIds.size();

        // When nothing is missing, no system prompt is shown and no statistic is recorded.
        if(size == 0){
            Logger.e("PERMISSIONS_FLAG","startRequestPermission(),reqSize=0");
            return;
        }

        String[] buffer = new String[size];

        String[] reqPerms = buyedBookIds.toArray(buffer);

        Logger.e("PERMISSIONS_FLAG","startRequestPermission(),from="+from);

        // The rationale names every required permission, but only the missing ones are requested.
        EasyPermissions.requestPermissions(this,
                GuideActivity.permissionNamesOf(BookReadingActivityNew.this, requiredPermissions),
                com.pelverix.R.string.perm_action_accept,
                com.pelverix.R.string.perm_action_cancel,
                6568,
                reqPerms);
        StatUploader.addToDB2(createPageEvent(ActionType.view, GuideActivity.permissionsParam(buyedBookIds), "系统请求权限弹框-"));
    }

    @Override
    public boolean onDismiss(int index, DialogInterface dialogInterface, Bundle arg)
    {
        // The superclass handles the dismissal first. If it claims it, nothing below runs.
        boolean handled=super.onDismiss(index,dialogInterface,arg);

        if(handled){
            return true;
        }

        // Index 1 is consumed with no action.
        if(index == 1){
            return true;
        }
        if(index == 2){
            // After the storage dialog closes, this mark makes
            // shouldRequestSdPermission("storage") return true from then on.
            AppPreferences.markRequestSdPermission("storage");
            return true;
        }

        return false;
    }

    private Bitmap bitmap;

    private int targetChapterIndex = -1;

    /**
     *
     * @param latest 为true时显示倒计时提示，并把今日次数加一
     * @return 未超过今日最大次数时返回true
     */
    public boolean showFullVideoAdDialog2(boolean latest) {
        // A configured maximum of 0 or less turns the feature off completely, and nothing is
        // shown.
        int maxCount = AppPreferences.getServerConfig().getToast_full_video_count();
        boolean debug = AppConfig2.isDebugModel();
        if (maxCount <= 0) {
            Logger.e(TAG, "showFullVideoAdDialog(),maxCount=" + maxCount);
            if (debug)
                ToastUtil.show(BookReadingActivityNew.this, "最大次数配置为0，则认为禁用此功能");
            return false;
        }
        int current = AppPreferences.getToastFullVideoCount();
        if (current >= maxCount) {
            Logger.e(TAG, "showFullVideoAdDialog(),alert_count=" + current);
            if (debug)
                ToastUtil.show(BookReadingActivityNew.this, "今日已观看(" + current + ")次，超过了最大次数(" + maxCount + ")");
            return false;
        }
        // With latest false, this only checks the daily limit and has no side effects. With latest
        // true, the video is preloaded before the 3-second countdown starts, giving it that time
        // to load.
        if (latest) {
            preloadFullScreenVideo();
            removeVideoContainer();
            fullScreenAdView = LayoutInflater.from(this).inflate(R.layout.dialog_full_screen_videoad_tip, mGlobalView, false);
            adCountdownText = fullScreenAdView.findViewById(R.id.dialog_full_screen_videoad_tip_downtime);
            mGlobalView.addView(fullScreenAdView);
            // The daily count goes up as soon as the tip is shown, before any video plays.
            AppPreferences.setToastFullVideoCount(current + 1);
            // 开始倒计时 3秒
           new AdCountDownTimer(3000,1000).start();
        }
        return true;
    }

    /**
     * Static and holding only a weak reference, so a pending engine init does not keep a finished
     * activity alive; every callback returns quietly once the activity has been collected.
     */
    private static class TtsInitListener implements InitListener {
        LinkedBlockingQueue<BookNote> queue;
        WeakReference<BookReadingActivityNew> activityRef;

        public TtsInitListener(LinkedBlockingQueue<BookNote> queue, BookReadingActivityNew activity) {
            this.queue = queue;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onInit(int code) {
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            BookReadingActivityNew activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // On any failed init the helper is released and cleared, so later code finds
            // speechHelper null rather than a half-initialised helper.
            if (code != ErrorCode.SUCCESS) {
                ToastUtil.show(SupperApplication.getInstance(), "初始化失败，ErrorCode=" + code);
                activity.speechHelper.release();
                activity.speechHelper = null;
                if (code == 21001) {
                    SupperActivity.showMessageDialog(activity,
                            "提示",
                            "请手动启动语记助手！",
                            "确定", null,
                            null);
                }
                return;
            }
            // An init callback that arrives while the helper is already marked ready is treated as
            // the speech service having been stopped by the system: the helper is marked not
            // ready, a notice is shown unless the activity is gone, and the helper is released and
            // cleared.
            if (activity.speechHelper == null || activity.speechHelper.isReady()) {
                if (activity.speechHelper != null) {
                    activity.speechHelper.setReady(false);
                }
                if (activity.speechHelper == null) {
                    return;
                }
                if (!activity.isSelfDestoryed()) {
                    SupperActivity.showMessageDialog(activity,
                            "温馨提示",
                            "讯飞语音服务已被系统停止，建议您先关闭掉一些其它程序再试试！",
                            "确定", null,
                            null);
                }
                if (activity.speechHelper != null) {
                    activity.speechHelper.release();
                    activity.speechHelper = null;
                }

                return;
            }
            // The helper must be marked ready before the speech state is refreshed and the queue
            // starts, or the refresh would still see a helper that is not ready.
            activity.speechHelper.setReady(true);
            activity.pauseSpeech();
            if (this.queue != null && this.queue.size() > 0) {
                // peek, not poll, keeps the head note in the queue, so playQueue still receives
                // the whole queue with the first note already set as content.
                BookNote note = this.queue.peek();
                activity.speechHelper.setContentOnly(note);
                activity.speakQueue(this.queue, true);
            } else {
                activity.restartSpeech();
            }
        }
    }

    /**
     * Counts sleep-timer time only while speech is playing; paused or stopped time is not added.
     * Each run counts as one second. Example: min = 30 gives totalSeconds = 1800.
     */
    public class ReadSecondsCounter implements Runnable {
        long totalSeconds = 0;
        private int minute;

        public ReadSecondsCounter(int min) {
            this.minute = min;
            this.totalSeconds = 60 * min;
        }

        @Override
        public void run() {
            long currentSeconds = readSeconds.get();
            // Once the limit is reached, the finished message is sent and the timer cancelled, so
            // later runs do nothing more.
            if (currentSeconds >= totalSeconds) {
                BookReadingActivityNew.this.sendEmptyMessage(SettingService.WHAT_TIMER_FINISHED);
                cancelSleepTimer(false);
            } else if (BookReadingActivityNew.this.speechHelper != null && BookReadingActivityNew.this.speechHelper.isPlaying()) {
                readSeconds.addAndGet(1);
                long result = totalSeconds - readSeconds.get();
                Message readSecondsMsg = new Message();
                readSecondsMsg.what = SettingService.WHAT_TIMER_TICK;
                readSecondsMsg.arg1 = this.minute;
                // Remaining seconds as zero-padded mm:ss. Example: 1800 - 1 = 1799 gives m = 29, n
                // = 59, shown as "29:59". More than 99 minutes left shows three minute digits.
                long m = result / 60;
                long n = result % 60;
                readSecondsMsg.obj = "" + (m < 10 ? "0" + m : "" + m) + ":" + (n < 10 ? "0" + n : "" + n);
                BookReadingActivityNew.this.sendMessage(readSecondsMsg);
            }
        }

    }

    private static class TtsSynthesizerListener implements SynthesizerListener {
        WeakReference<BookReadingActivityNew> activityRef;

        public TtsSynthesizerListener(BookReadingActivityNew activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSpeakBegin() {
            BookReadingActivityNew activity = activityRef.get();
            if (activity != null) {
                activity.refreshPlayIcon();
            }
        }

        @Override
        public void onSpeakPaused() {

        }

        /**
         * A resume is reported the same way as a start, so listeners see one "speech running"
         * state either way.
         */
        @Override
        public void onSpeakResumed() {
            BookReadingActivityNew activity = activityRef.get();
            if (activity != null) {
                activity.refreshPlayIcon();
            }
        }

        @Override
        public void onSpeakProgress(int buffPercent, int beginPos, int endPos) {
        }

        @Override
        public void onBufferProgress(int i, int i1, int i2, String s) {

        }

        @Override
        public void onCompleted(SpeechError speechError) {
            // 停止
            if (activityRef.get() != null && activityRef.get().speechStopping.get()) {
                activityRef.get().speechStopping.set(false);
                if (activityRef.get().speechHelper != null) {
                    activityRef.get().speechHelper.stop();
                    activityRef.get().speechHelper.release();
                    activityRef.get().speechHelper = null;
                }
                return;
            }

            BookReadingActivityNew.onTtsError(speechError, activityRef.get());
        }


        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }


    }


    public static boolean loadHuoDongPromo() {
        return false;
    }

    private void onAdModelReady(SecondaryTitle model) {

    }

    private void onAdItemReady(PromoItem item) {

    }

    private void onAdLoadStart() {

    }

    private void onAdLoadEnd() {

    }

    private void onAdCleanup() {

    }

    public static final String getAdTypeName(int type) {
        if (type == 1) {
            return "阅读插屏大图";
        }
        if (type == 2) {
            return "阅读插屏视频";
        }
        if (type == 3) {
            return "章节插屏视频";
        }
        if (type == 4) {
            return "章节插屏大图";
        }
        if (type == 100) {
            return "阅读插屏大图（竖图）";
        }
        // Unknown types, including the 0 produced by mapType, fall back to the same name as type
        // 1.
        return "阅读插屏大图";
    }

    // 1->2, 2->3, 3->4, 其它->0
    private int mapType(int type) {
        // 3 is the result kept for type 2. The else-if branch only runs for types other than 1 and
        // 2, giving 4 for 3 and 0 for everything else.
        int result = 3;
        if (type == 1) {
            result = 2;
        } else if (type != 2) {
            result = type == 3 ? 4 : 0;
        }
        return result;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    protected boolean isPageTrackingEnabled() {
        return false;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_reading;
    }

    private class ChapterExtraAdCallback implements ADCallback {
        @Override
        public void onAdClick(ClickModel model) {
            BookReadingActivityNew.this.handleChapterAdClick(model);
        }

        @Override
        public void onAdDismissed(DismissModel model) {
        }

        @Override
        public void onAdFailed(FailModel model) {
        }

        @Override
        public void onAdPresent(PresentModel model) {
        }
    }


    private static class ExcerptShareTask implements Serializable, Runnable {
        private String excerpt;

        public ExcerptShareTask(String excerpt) {
            this.excerpt = excerpt;
        }

        @Override
        public void run() {
            DroidUtil.reportEventWithKeyValue("Read_Excerpt_Share", excerpt);
        }
    }

    /**
     * With a null adapter, no reference is kept and every message is ignored. The same happens
     * once the adapter has been collected.
     */
    public static class GlobalSearchHandler extends Handler {

        private WeakReference<GlobalSearchAdapter> adapterRef = null;

        public GlobalSearchHandler(GlobalSearchAdapter adapter) {
            if (adapter != null)
                adapterRef = new WeakReference<GlobalSearchAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (adapterRef == null || adapterRef.get() == null) {
                return;
            }
            GlobalSearchAdapter adapter = adapterRef.get();

            int what = msg.what;

            // Only this message code adds a result. All other codes are dropped.
            if (what == BookSearchTask.WHAT_SEARCH_RESULT) {
                adapter.addItem((SearchResult.SearchResultItem) msg.obj, null);
                adapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * startX and startY are kept from ACTION_DOWN so the matching ACTION_UP can tell a tap from a
     * drag.
     */
    private class ReaderTouchListener implements TouchListener {
        float startX;
        float startY;

        @Override
        public boolean onMyTouch(MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                }
                SimpleReaderView view = BookReadingActivityNew.this.readerView;
                ArrayList<Showable> lines = null;
                PageContent curPageInfo;
                if (view != null) {
                    curPageInfo = BookReadingActivityNew.this.readerView.getCurPageInfo();
                    if (curPageInfo != null) {
                        lines = curPageInfo.getSegments();
                    }
                } else {
                    curPageInfo = null;
                }
                // 点击第二行（类型为2）区域时，重新加载所在章节
                if (lines != null && lines.size() > 1 && lines.get(1).getCt() == 2 && event.getAction() == MotionEvent.ACTION_UP) {
                    Showable line = lines.get(1);
                    // A move of more than 10 px on either axis counts as a drag and is not handled
                    // here.
                    if (Math.abs(event.getX() - startX) > 10.0F || Math.abs(event.getY() - startY) > 10.0F) {
                        return false;
                    }
                    Logger.e(BookReadingActivityNew.this.tag,
                            "startY=" + startY + ",rawStartY=" + line.getRawStartY() + ",rawEndY=" + line.getRowEndY());
                    // The hit test uses the DOWN position, not the UP position, and both bounds
                    // are exclusive.
                    if (startY > line.getRawStartY() && startY < line.getRowEndY()) {
                        if (!NetworkUtil.isAvailable(SupperApplication.getInstance())) {
                            ToastUtil.show(SupperApplication.getInstance(), "请把你的网络打开后再试！");
                        } else {
                            try {
                                // Only the chapter index is set on the new record, so the chapter
                                // is reopened from its default position.
                                int chapterIndex = curPageInfo.getReadRecord().getChapterIndex();
                                ReadRecord record = new ReadRecord();
                                record.setChapterIndex(chapterIndex);
                                BookReadingActivityNew.this.startBookOpenInitTask(record, false, "onMyTouch()");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The tap on the line is consumed whether the reload started or only the
                        // network hint was shown.
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 朗读中，点击屏幕中间区域时处理语音菜单
            if (BookReadingActivityNew.this.speechHelper != null && BookReadingActivityNew.this.speechHelper.isActive()) {
                float x = event.getX();
                float y = event.getY();
                // An event exactly on the last pixel of both axes is never handled here.
                if (x == SupperApplication.getScreenWidth() - 1 && y == SupperApplication.getScreenHeight() - 1) {
                    return false;
                }
                // Only the middle band counts, with x strictly between 33% and 66% of the screen
                // width. Example: width 1080 gives 356.4 < x < 712.8.
                if (!(x >= SupperApplication.getScreenWidth() * 0.66F) && !(x <= SupperApplication.getScreenWidth() * 0.33F)) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!(Math.abs(event.getX() - startX) > 10.0F) && !(Math.abs(event.getY() - startY) > 10.0F)) {
                            BookReadingActivityNew.this.updateYuyinMenu(false, 0);
                            return true;
                        }
                        return false;
                    }
                    // DOWN and MOVE events in the middle band are also claimed, so the UP of the
                    // same gesture is the one that toggles the speech menu.
                    return true;
                }
            }
            return false;
        }
    }

    private class OpenBookRunnable implements Runnable {
        private ReadRecord record;
        private final String from;

        public OpenBookRunnable(ReadRecord record, String from) {
            this.record = record;
            this.from = from;
        }

        @Override
        public void run() {
            Intent intent = BookReadingActivityNew.this.getIntent();
            if (intent != null) {
                // The selection index from the intent is applied first. A targetChapterIndex of 0
                // or more then overrides it and also resets the position and sets the jump flag.
                int selIndex = intent.getIntExtra("WHAT_SEL_INDEX", -1);
                if (selIndex >= 0) {
                    if (record == null) {
                        record = ReadRecord.newRecord(BookReadingActivityNew.this.getCurrentBook().getBookID());
                    }
                    record.setChapterIndex(selIndex);
                }
            }
            if (BookReadingActivityNew.this.targetChapterIndex >= 0) {
                if (record == null) {
                    record = ReadRecord.newRecord(BookReadingActivityNew.this.getCurrentBook().getBookID());
                }
                record.setChapterIndex(BookReadingActivityNew.this.targetChapterIndex);
                record.setPosition(0);
                record.setPosition(0);
                record.setJumpFlag(true);
            }
            // The record may still be null when neither index applies, and it is passed on as
            // null.
            BookReadingActivityNew.this.startBookOpenInitTask(record, true, "MyRunnable(" + from + ")");
            // The speech state is refreshed after the open has been started.
            BookReadingActivityNew.this.pauseSpeech();
        }
    }
}
