package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ThemeManager;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.BookNote;
import com.pelverix.model.FontTheme;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookFreeCountTask;
import com.pelverix.task.ChapterListTask;
import com.pelverix.task.FattenedBookTask;
import com.pelverix.task.LoadBookTask;
import com.pelverix.task.LoadBookTask2;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.online.ChapterUpdateTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.TtsManager;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.NativeAdResponse;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import app.reader.ChapterCallback;
import app.reader.PageBuilder;
import app.stats.StatUploader;
import app.task.TaskRunner;
import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import behavior.BehaviorType;
import recharge.Discount;
import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import views.GlobalViewRegistry;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * Reading screen. It loads a book by ID from the intent or field, saves the read record and style
 * on pause, and reads purchase tips aloud. It also drives the auto-play timer and the ad banners.
 */
public class BookReadingActivityNew extends R2cActivity implements ChapterCallback, View.OnClickListener,
    View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
    SeekBar.OnSeekBarChangeListener, ErrorHandler, ReaderCallback, EasyPermissions.PermissionCallbacks {

    public static final String TAG = BookReadingActivityNew.class.getSimpleName();
    public static final EventScope EVENT_SCOPE = new EventScope(BookReadingActivityNew.class.getName());
    private final AtomicLong turnCount;
    @InjectView(R.id.layout_reader_bottom_menu_night)
    View bottomMenuNight;
    PresentModel presentModel;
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
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(R.id.act_book_reading_rd_layout)
    View rdLayout;
    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutClose;
    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    private String bookId;
    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar childProgressBar;
    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlus;
    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar daySeekBar;
    FontThemeAdapter fontThemeAdapter;
    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSetting;
    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;

    /**
     * 0 means the status bar height has not been measured yet; onResume fills it in.
     */
    private int menuMarginTop = 0;
    private AtomicBoolean chapterNeedBuy;

    private volatile TtsManager speechHelper;
    SparseArray<TextView> speakerViews;
    NativeAdResponse nativeAdResponse;
    private final List<String> stringList;

    // ==================== Ad Callback Inner Classes ====================

    private class AdCountDownTimer extends CountDownTimer {

        AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks can still arrive after destruction; cancelling stops further writes to the
            // countdown text.
            if (isDestroyed()) {
                cancel();
                return;
            }
            // Remaining time in whole seconds, rounded down: 4500 ms shows 4.
            String text = String.format(Locale.getDefault(), "(%ds) 后播放一段视频,可手动关闭", millisUntilFinished / 1000);
            adCountdownText.setText(text);
        }

        @Override
        public void onFinish() {
            playFullScreenVideoOrSkip();
        }
    }

    private class BookAdCallback implements ADCallback {

        /**
         * Must be assigned before the ad reports a click. Only clicks are handled; the other
         * events are ignored.
         */
        BookReadingActivityNew activity;

        @Override
        public void onAdClick(ClickModel model) {
            this.activity.handleBookAdClick(model);
        }

        @Override
        public void onAdFailed(FailModel model) {

        }

        @Override
        public void onAdPresent(PresentModel model) {

        }

        @Override
        public void onAdDismissed(DismissModel model) {

        }
    }

    private class ChapterAdCallback implements ADCallback {
        /**
         * Must be assigned before the ad reports a click. Only clicks are handled.
         */
        BookReadingActivityNew activity;

        @Override
        public void onAdClick(ClickModel model) {
            this.activity.handleReaderAdClick(model);
        }

        @Override
        public void onAdFailed(FailModel model) {

        }

        @Override
        public void onAdPresent(PresentModel model) {

        }

        @Override
        public void onAdDismissed(DismissModel model) {

        }
    }

    private class AdClickCallback implements ADCallback {

        @Override
        public void onAdClick(ClickModel model) {
            handleChapterAdClick(model);
        }

        @Override
        public void onAdFailed(FailModel model) {

        }

        @Override
        public void onAdPresent(PresentModel model) {

        }

        @Override
        public void onAdDismissed(DismissModel model) {

        }
    }

    // ==================== Page Layout Config ====================

    private static class PageLayoutConfig implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * flag starts at 0 and is the only field that can change after construction.
         */
        private int flag = 0;

        private int backgroundColor;

        private int paddingTop;

        private int logoResId;

        private int borderResId;

        private int paddingGap;

        public PageLayoutConfig(int backgroundColor, int paddingTop, int logoResId, int borderResId, int paddingGap) {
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

    // ==================== Battery Receiver ====================

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getExtras().getInt("level");// 获得当前电量
                batteryView.setPower(level);
            }
        }
    }

    public StatRecord createPageEvent(ActionType action, Object actionParams, String target) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.yu_du.name());
        record.setParentPage(getParentPageName());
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

            Map<String, Object> extra = book.getFromMap();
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
    private void formatPriceFallback(Book book, int preBookHandlerMode) {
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
            resetReaderState();
            if (readerView != null) {
                readerView.changeToNewBook();
            }
            if (book != null) {
                setCurrentBook(book, "checkBookIsValid()");
            }
        }

        final String targetChapterId = getIntent().getStringExtra("_target_chap_id_");
        final String targetChapterIndex = getIntent().getStringExtra("_target_chap_index_");
        LoadBookTask2 priceBookTask = new LoadBookTask2(this, checkedBookId, book) {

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
                        hideBookLoading(false);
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
        TaskRunner.reportEvent(b.getBookID(), BehaviorType.Read, b.getRequestId());
        StatUploader.addToDB(createPageEvent(ActionType.view, null, PageName.page_self.name()).addPageHistoryMap(getPageHistoryMap()));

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
            protected void onSuccess(Object o) throws Exception {
                onChaptersLoaded((List<BookChapter>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                BookReadingActivityNew.this.setBgLoadingViewVisible2(true, "startUpdateChapterList");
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

    private long autoPlayDelayMs;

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
                refreshGdtBanner();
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
                syncUserInfo(userInfo2.getUserID());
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
                BookShelfFragment.updateBookIndex(b.getBookID(), bookIndex, this);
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
        GlobalViewRegistry.getInstance().release(getGlobalView());
        checkSelfValid();
        try {
            PageBuilder.clearNotes();
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
            if (globalSearchAdapter != null) {
                globalSearchAdapter.destory();
                globalSearchAdapter = null;
            }

            readerHelper.release();
        } catch (Exception _e) {
            _e.printStackTrace();
        }
        ChapterListTask.flushRecord();
        resetReaderState();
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

}
