package com.pelverix.activity;

import commonutil.ErrorUtils;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import commonutil.ToastUtil;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.SpeechUtility;
import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.BookChapter;
import com.pelverix.model.BookNote;
import com.pelverix.model.BfdParams;
import com.pelverix.model.Book;
import com.pelverix.model.TtsResponse;
import com.pelverix.model.TtsVoice;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.task.BuyBookTask;
import com.pelverix.task.BuyChapterTask;
import com.pelverix.task.DownloadChapterTask;
import com.pelverix.task.BuyBookTask2;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.TtsManager;
import com.pelverix.util.DroidUtil;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;

import app.api.BookApi;
import app.exception.ParseException;
import app.reader.ChapterCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements ChapterCallback,
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        com.pelverix.core.ErrorHandler, com.pelverix.core.ReaderCallback, EasyPermissions.PermissionCallbacks {

    public static final String TAG = BookReadingActivityNew.class.getSimpleName();

    public static final EventScope LOGGER = new EventScope(BookReadingActivityNew.class.getName());

    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    @InjectView(R.id.layout_reader_yuyin_time_15)
    RadioButton timeRadio15;
    @InjectView(R.id.layout_reader_yuyin_time_30)
    RadioButton timeRadio30;
    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton timeRadio60;
    @InjectView(R.id.layout_reader_yuyin_time_90)
    RadioButton timeRadio90;

    private static List<com.pelverix.core.ReaderChapter> chapterList = null;
    Bitmap backgroundBitmap;
    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_rd_layout)
    View rdLayout;

    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutCloseIv;

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoadingView;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;

    @InjectView(R.id.act_read_sel_start_iv)
    ImageView selStartIv;

    @InjectView(R.id.act_read_sel_canvas_sv)
    SelectionView selectionView;

    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvert;

    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;

    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;

    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar daySeekBar;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;

    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton2;

    private final AtomicBoolean buyInProgress;

    private volatile TtsManager speechHelper;

    ScheduledFuture sleepTimerFuture;

    ScheduledExecutorService scheduler;

    private volatile AtomicLong readSeconds;

    //扬声器试听高亮处理
    SparseArray<TextView> pageTextViews;
    //切换扬声器
    private volatile String tmpSpeaker;

    AdClickCallback adCallback;
    BookAdCallback adCallback2;

    ADRunnable adRunnable;
    private final List<String> buyedBookIds;
    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView nightModeText;
    /**
     * Clicks go to the activity field, which must be set before any click arrives.
     */
    private class BookAdCallback implements ADCallback {

        BookReadingActivityNew activity;

        @Override
        public void onAdPresent(PresentModel model) {

        }

        @Override
        public void onAdClick(ClickModel model) {
            activity.handleReaderAdClick(model);
        }

        @Override
        public void onAdDismissed(DismissModel model) {

        }

        @Override
        public void onAdFailed(FailModel model) {

        }

    }


    private class AdCountDownTimer extends CountDownTimer {

        AdCountDownTimer(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

            // Stops ticking once the activity is destroyed so its views are not touched.
            if(isDestroyed()) {
                this.cancel();
                return;
            }

            // Whole seconds, truncated: 4999 ms shows as 4.
            String str = String.format(Locale.getDefault(),
                    "(%ds) 后播放一段视频,可手动关闭", l / 1000);
            adCountdownText.setText(str);
        }

        @Override
        public void onFinish() {
            playFullScreenVideoOrSkip();
        }

    }

    private class AdClickCallback implements ADCallback {

        @Override
        public void onAdPresent(PresentModel model) {

        }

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

    }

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

    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                // Assumes the battery intent always carries extras.
                int level = intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }

    }

    @Override
    protected void batchBuyChapters(final String startChapterId, final int number, final int startIndex) {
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
            for (com.pelverix.core.ReaderChapter chapter : chapterList) {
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
                setBuyInProgress(false);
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
                            recordTmp = readerView.getHelper().getRecord();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startBookOpenInit(recordTmp, false, "BatchDownloadTask.onSuccess()");
                }
                refreshUserState(uID);
                ToastUtil.show(SupperApplication.getInstance(), "购买成功!");
                hideBuyIcon(false, "BatchDownloadAllTask()");
                refreshBuyViews();
                refreshBuyMenu();
                // Books sold only as a whole are opened once more from a null record after the
                // purchase.
                if (book.isNeedBuyAll() && !buyInProgress.get()) {
                    startBookOpenInit(null, false, "processBuyBookForOnLine(100)");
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
        File chapterFile = new File(PathUtil.getChapterPath(getCurrentBook().getBookID(), chapter.getId()));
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
                BookDetailsActivity.start(BookReadingActivityNew.this.getApplicationContext(), buyUserId, getPrice(), getBook().getBookScore(), getBookId());
                com.pelverix.core.ReadRecord record = null;
                if (readerView != null) {
                    record = readerView.getCurrentReaderRecord();
                }
                // Position falls back to a fresh progress record when the reader view has no
                // current record.
                if (record == null) {
                    record = createProgressRecord();
                }
                refreshUserState(buyUserId);
                startBookOpenInit(record, false, "processBuyBookForOld()");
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

    private void checkIsBought(String bookId, final ChapterLoadTask afterCheck) {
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
        if (!isTtsAvailable()) {
            TtsManager.downloadOfflineVoice(this);
            return;
        }

        // When the helper is ready, playback resumes only if it is not already active. Otherwise
        // speaking starts fresh with a null queue.
        if (speechHelper != null && speechHelper.isReady()) {
            if (speechHelper != null && !speechHelper.isActive()) {
                playTts();
            }
        } else {
            startSpeaking((LinkedBlockingQueue) null);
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
                Map<String, String> map = new HashMap<String, String>();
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

}
