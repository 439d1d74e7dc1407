package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.BookNote;
import com.pelverix.model.PromoItem;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.TouchListener;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.SearchResult;
import com.pelverix.util.TtsManager;
import com.pelverix.widget.BatteryView;
import com.yq.adt.ADCallback;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import commonutil.NetworkUtil;
import commonutil.ToastUtil;
import app.reader.ChapterCallback;
import app.reader.Showable;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * Reading screen that combines the page view, the style and bottom menus, text-to-speech with a
 * sleep timer, and the full-screen video tip.
 */
public class BookReadingActivityNew extends R2cActivity
        implements ChapterCallback, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener,
        ErrorHandler,
        ReaderCallback,
        EasyPermissions.PermissionCallbacks
{
    /**
     * 日志TAG
     */
    public final static String TAG = BookReadingActivityNew.class.getSimpleName();

    public final static EventScope LOGGER = new EventScope(BookReadingActivityNew.class.getName());

    private Bitmap bitmap;

    private int targetChapterIndex;

    private boolean touchNavEnabled;


    private View fullScreenAdView;

    private TextView adCountdownText;

    private class AdCountDownTimer extends android.os.CountDownTimer {
        AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The timer can outlive the activity. Ticks after destruction cancel it instead of
            // writing to a detached view.
            if (BookReadingActivityNew.this.isDestroyed()) {
                this.cancel();
                return;
            }
            String content = "(%ds) 后播放一段视频,可手动关闭";
            // Integer division truncates. 2999 ms left shows "2", so with a 3000 ms timer the
            // first tick may already read 2.
            content = String.format(Locale.getDefault(), content, (millisUntilFinished / 1000));
            adCountdownText.setText(content);
        }

        @Override
        public void onFinish() {
            playFullScreenVideoOrSkip();
        }
    }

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


    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_battery_tv)
    BatteryView batteryView;

    @InjectView(R.id.act_book_reading_adv_tips)
    TextView advTipsView;


    @InjectView(R.id.act_book_reading_rd_layout)
    View rdLayout;
    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutCloseIv;

    @InjectView(R.id.act_book_reading_gdt_banner_default_layout)
    View bannerDefaultLayout;


    // 底部
    @InjectView(R.id.layout_reader_bottom_menu_night)
    View bottomMenuNight;
    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvert;

    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertFirst;


    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    /**
     * 进度
     */
    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;


    @InjectView(R.id.act_read_sel_canvas_sv)
    SelectionView selectionView;

    /**
     * 阅读样式变化菜单
     */
    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;
    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;
    @InjectView(R.id.layout_reader_style_seekbar_night)
    SeekBar styleSeekBarNight;


    FontThemeAdapter fontThemeAdapter;


    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSettingView;


    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;
    @InjectView(R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;

    //语音菜单
    @InjectView(R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYunyin;

    private volatile TtsManager speechHelper;

    private final AtomicBoolean speechStopping;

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
            activity.refreshSpeechState();
            if (this.queue != null && this.queue.size() > 0) {
                // peek, not poll, keeps the head note in the queue, so playQueue still receives
                // the whole queue with the first note already set as content.
                BookNote note = this.queue.peek();
                activity.speechHelper.setContentOnly(note);
                activity.playQueue(this.queue, true);
            } else {
                activity.onSpeechQueueEmpty();
            }
        }
    }

    private volatile AtomicLong readSeconds;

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
                activity.onSpeechStarted();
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
                activity.onSpeechStarted();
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


    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(arg1.getAction())) {
                int level = arg1.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }

    }

    @Override
    protected boolean isOptionEnabled() {
        return false;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_reading;
    }


    private class BookAdCallback implements ADCallback {
        BookReadingActivityNew activity;

        @Override
        public void onAdClick(ClickModel model) {
            activity.handleBookAdClick(model);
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

    private class ReaderAdCallback implements ADCallback {
        BookReadingActivityNew activity;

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

        @Override
        public void onAdPresent(PresentModel model) {
        }
    }

    private class ChapterAdCallback implements ADCallback {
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

    private static class PageLayoutConfig implements Serializable {

        private static final long serialVersionUID = 1L;
        private int backgroundColor;
        private int paddingTop;
        private int logoResId;
        private int borderResId;
        private int paddingGap;
        private int flag = 0;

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
            if (what == 1380095568) {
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
                PageInfo curPageInfo;
                if (view != null) {
                    curPageInfo = BookReadingActivityNew.this.readerView.getCurPageInfo();
                    if (curPageInfo != null) {
                        lines = curPageInfo.getLineList();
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
                                int chapterIndex = curPageInfo.getChapterInfo().getChapterIndex();
                                ReadRecord record = new ReadRecord();
                                record.setChapterIndex(chapterIndex);
                                BookReadingActivityNew.this.startBookOpenInit(record, false, "onMyTouch()");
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
            if (BookReadingActivityNew.this.speechHelper != null && BookReadingActivityNew.this.speechHelper.isRunning()) {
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
            BookReadingActivityNew.this.startBookOpenInit(record, true, "MyRunnable(" + from + ")");
            // The speech state is refreshed after the open has been started.
            BookReadingActivityNew.this.refreshSpeechState();
        }
    }

}
