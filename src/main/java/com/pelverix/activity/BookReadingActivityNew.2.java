package com.pelverix.activity;

import analytics.PageName;
import app.exception.AutoBuyException;
import app.exception.ErrorCodeException;
import app.exception.ErrorCodeOnlyException;
import app.exception.DownloadException;
import app.exception.LoginRequiredException;
import app.exception.ResultCode;
import app.exception.ServiceException;
import app.notch.NotchHelper;
import app.reader.ChapterCallback;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.TimeStamp;
import com.pelverix.model.TimeStampCache;
import com.pelverix.model.VipMembership;
import com.pelverix.task.FontThemeLoadTask;
import com.pelverix.task.BookLoadTask2;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ActivityHelper;
import com.pelverix.widget.MyAppWidgetProviderNew;
import com.yq.adt.NativeAdResponse;
import commonutil.DateUtil2;
import commonutil.ErrorUtils;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import commonutil.ToastUtil;
import dialog.DialogUtils;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.http.conn.ConnectTimeoutException;
import pub.devrel.easypermissions.EasyPermissions;
import roboguice.inject.InjectView;
import theme.ThemeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 阅读器主界面
 */
public class BookReadingActivityNew extends R2cActivity implements ChapterCallback, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ErrorHandler, ReaderCallback, EasyPermissions.PermissionCallbacks {

    public final static String TAG = BookReadingActivityNew.class.getSimpleName();

    public static final EventScope EVENT_SCOPE = new EventScope(BookReadingActivityNew.class.getName());

    @InjectView(R.id.layout_reader_bottom_menu_night)
    View bottomMenuNight;
    @InjectView(R.id.layout_reader_bottom_menu_top_left_layout)
    View bottomMenuTopLeftLayout;
    @InjectView(R.id.layout_reader_progress_chapter_pre)
    View chapterPreView;
    @InjectView(R.id.layout_reader_progress_chapter_next)
    View chapterNextView;
    @InjectView(R.id.layout_reader_progress_seekbar_day)
    SeekBar progressSeekBarDay;
    @InjectView(R.id.layout_reader_progress_seekbar_night)
    SeekBar progressSeekBarNight;
    @InjectView(R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;
    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton2;
    @InjectView(R.id.act_book_reading_top_panel)
    View topPanel;
    @InjectView(R.id.layout_reader_bottom_menu_night_iv)
    ImageView nightIcon;
    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView nightText;
    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntranceLayout;
    @InjectView(R.id.layout_reader_yuyin_seek_bar_day)
    SeekBar yuyinSeekBarDay;
    @InjectView(R.id.layout_reader_yuyin_seek_bar_night)
    SeekBar yuyinSeekBarNight;
    @InjectView(R.id.layout_reader_yuyin_timer_radio_group)
    RadioGroup timerRadioGroup;
    @InjectView(R.id.layout_reader_yuyin_exit)
    View yuyinExit;
    @InjectView(R.id.layout_reader_share_bg_radio_group)
    RadioGroup shareBgRadioGroup;
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    @InjectView(R.id.act_book_reading_rd_layout)
    View rdLayout;
    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutCloseIv;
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
    GridView fontThemeGridView;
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

    private BatteryReceiver batteryReceiver = null;

    ShareHelper readerHelper;

    NativeAdResponse nativeAdResponse;

    private final List<String> stringList;

    /**
     * Pushes the battery "level" extra to the battery view on each ACTION_BATTERY_CHANGED
     * broadcast.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }
    }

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
        initViewState();
        MyAppWidgetProviderNew.handleLaunchIntent(getIntent());
        initNativeAd();
        initDataSource();
        FontThemeLoadTask.startLoad();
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
        int tmpSpeed = AppPreferences.getTtsSpeedNum();
        yuyinSeekBarDay.setProgress(tmpSpeed);
        yuyinSeekBarNight.setProgress(tmpSpeed);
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
                initDataSource();
                Book book = (Book) bundle.getSerializable("book");
                setCurrentBook(book, "onCreate()");
                formatPriceFallback(book, 1);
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
    private void markNoReplaceKey(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            handleDeepLink(intent.getData());
        } else if ("ACTION_NORMAL_DEFAULT".equalsIgnoreCase(action) ||
                "ACTION_OPEN_IN".equalsIgnoreCase(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                formatPriceFallback((Book) bundle.getSerializable("book"), 2);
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
        markNoReplaceKey(intent);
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
            reportPageAdView(new ChapterLoadTask(readRecord, "loadBuyHistoryByBookId()"));
        } else if (book.getBookType() == Book.BookType.EPUB && book.getBookScore() > 0) {
            VipMembership vipMembership = AppPreferences.getVipInfo();
            if (book.isVip() && vipMembership != null && vipMembership.getVipFreeTime() > 0) {
                hideBuyIcon(false, "vipUser read vipBook");
                needProcessBackground = true;
            } else {
                checkIsBought(book.getBookID(), new ChapterLoadTask(readRecord, "loadBuyHistoryForOld()"));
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
            ChapterLoadTask task = new ChapterLoadTask(readRecord, "other");
            task.run();
        }
    }

    private final AtomicLong lastDialogTime;//弹框时间戳

    private final AtomicLong pendingBuyFlag;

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
            startBookOpenInit(readerView.getCurrentReaderRecord(), false, "procressException(1)");
            return true;
        } else if (e instanceof LoginRequiredException) {
            LoginRequiredException loginRequiredException = (LoginRequiredException) e;
            if (loginRequiredException.getCode() == ResultCode.CODE_001) {
                startBookOpenInit(readerView.getCurrentReaderRecord(), false, "procressException(2)");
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

    public final AtomicLong lastAdSkipTime;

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
            ReadRecord currentReaderRecord = readerView.getHelper().getHistoryRecord();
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
        this.freeReadTipShown = PathUtil.isFreeReadTipShown(book.getBookID());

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

}
