package com.pelverix.activity;

import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.StringUtil;

import app.ui.holder.ThemeItemState;
import app.reader.ChapterCallback;
import app.reader.PageBuilder;
import app.reader.Showable;
import skin.SkinManager;
import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.core.sdk.task.BackgroundTask;
import com.core.sdk.ui.adapter.AdapterItem;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.PageContent;
import com.pelverix.core.ThemeManager;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadStyleDao;
import com.pelverix.model.BookChapter;
import com.pelverix.model.Book;
import com.pelverix.model.FontTheme;
import com.pelverix.model.ReadLog;
import com.pelverix.model.ReadLogUploader;
import com.pelverix.model.UserInfo;
import com.pelverix.service.SettingService;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ScreenBrightnessUtil;
import com.pelverix.util.TtsManager;
import com.yq.adt.ADCallback;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements ChapterCallback,
        View.OnClickListener,View.OnTouchListener,
        AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener,
        ErrorHandler,
        ReaderCallback, EasyPermissions.PermissionCallbacks {

    public final static String TAG = BookReadingActivityNew.class
            .getSimpleName();

    /**
     * Shared by all instances. initFontThemes and theme selection require it to be set.
     */
    private static volatile ReaderStyle readerConfig = null;

    @InjectView(R.id.act_book_reading_top_panel)
    View topPanel;

    @InjectView(R.id.layout_reader_bottom_menu_night)
    View bottomMenuNight;
    @InjectView(R.id.layout_reader_progress_show_index)
    TextView progressIndexText;
    @InjectView(R.id.layout_reader_progress_chapter_layout)
    View chapterLayout;
    @InjectView(R.id.layout_reader_progress_seekbar_day)
    SeekBar progressSeekBarDay;
    @InjectView(R.id.layout_reader_progress_seekbar_night)
    SeekBar progressSeekBarNight;
    @Inject
    ReadStyleDao readStyleStore;
    Bitmap backgroundBitmap;

    @InjectView(R.id.layout_reader_share_top_scroll_view)
    ScrollView shareTopScrollView;
    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;
    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertFirst;

    @InjectView(R.id.layout_reader_yuyin_seek_bar_day)
    SeekBar yuyinSeekBarDay;
    @InjectView(R.id.layout_reader_yuyin_seek_bar_night)
    SeekBar yuyinSeekBarNight;
    @InjectView(R.id.layout_reader_yuyin_timer_radio_group)
    RadioGroup timerRadioGroup;
    @InjectView(R.id.layout_reader_yuyin_page_play_or_pause)
    ImageView playOrPauseImage;

    @InjectView(R.id.layout_reader_bottom_menu_comments_count)
    TextView commentsCountText;
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    @InjectView(R.id.act_book_reading_rd_layout)
    View rdLayout;
    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutCloseIv;
    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoadingView;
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

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar daySeekBar;
    @InjectView(R.id.layout_reader_style_seekbar_night)
    SeekBar styleSeekBarNight;
    @InjectView(R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;
    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSettingView;
    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;

    private AtomicBoolean chapterNeedBuy;
    private final AtomicLong lastDialogTime;
    private final AtomicInteger seekProgress;

    private volatile int readSeconds2;
    private final AtomicLong totalReadDuration;
    private final AtomicLong lastOpenTime;
    private volatile TtsManager speechHelper;
    private volatile String tmpSpeaker;

    String currentFrom;

    private BookChapter autoBuyChapter;

    private class BatteryReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // The raw level extra is passed through unchanged.
                int current = intent.getExtras().getInt("level");// 获得当前电量
                batteryView.setPower(current);
            }
        }
    }

    public static final EventScope LOGGER = new EventScope(
            BookReadingActivityNew.class.getName());

    /**
     * Record pointing at the very start of the current book, with every index at 0.
     */
    private ReadRecord createProgressRecord(){
        ReadRecord record1 = new ReadRecord();
        record1.setBookId(getCurrentBook().getBookID());
        record1.setChapterIndex(0);
        record1.setShowableIndex(0);
        record1.setIndexOfShowable(0);
        return  record1;
    }

    private class ChapterAdCallback implements ADCallback {

        BookReadingActivityNew activity;

        @Override
        public void onAdPresent(PresentModel model) {
        }

        @Override
        public void onAdClick(ClickModel model) {
            // activity must be assigned before a click arrives. Present, dismiss and fail events
            // are ignored.
            activity.handleBookAdClick(model);
        }

        @Override
        public void onAdDismissed(DismissModel model) {
        }

        @Override
        public void onAdFailed(FailModel model) {
        }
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
                            requestSettingsPermission(112, "屏幕亮度调节");
                        }
                        return;
                    }
                }
                if(ScreenBrightnessUtil.isAutoBrightness(getContentResolver())){
                    ScreenBrightnessUtil.stopAutoBrightness(this);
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
                ReadRecord record = locatePosition(seekProgress.get(), readerView.getHelper());
                if (record != null) {
                    try {
                        this.readerView.getHelper().setProgress(record);
                        record.logRecord(tag);
                        this.readerView.loadCurPageInfoByFirst(TAG + "_onStopTrackingTouch()");
                        refreshReaderState();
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
                AppPreferences.saveYuyinProgress(progress);
                if (speechHelper != null) {
                    speechHelper.applyProgress(progress);
                    refreshReaderView();
                }
            }else if(seekBar==daySeekBar||seekBar==styleSeekBarNight){
                // Brightness is persisted as the top panel alpha, not as the bar value.
                AppPreferences.saveBrightnessAlpha(topPanel.getAlpha());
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
        ArrayList<Showable> fullShow = pageBuilder.getShowables();
        // The returned record is whatever the builder reports, with only its showable index and
        // offset overwritten. A fresh record starting at chapter 0 is used only when the builder
        // has none.
        ReadRecord record = pageBuilder.getReadRecord();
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
    public void onNextPage() {
        try{
            // checkRunOnUI throws when called off the UI thread. The catch then reposts the same
            // steps to the UI thread.
            super.checkRunOnUI();
            PageContent cur = readerView != null ? readerView.getCurPageInfo() : null;
            if(cur!=null&&!cur.isReady()){
                handlePageNotReady();
            }
            showCurChapterTitleAndProgress2();
            refreshReaderState();
        }catch (Exception ex){
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    try {
                        PageContent cur = readerView != null ? readerView.getCurPageInfo() : null;
                        if(cur!=null&&!cur.isReady()){
                            handlePageNotReady();
                        }
                        showCurChapterTitleAndProgress2();
                        refreshReaderState();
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
                        if(pageContent!=null&&pageContent.isRewardPage()){
                            ActivityHelper.reportEventWithKeyValue("Read_Reward_PV",getCurrentBook().getBookTitle());
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    flushReadDuration();
                    updateAfterPageTurn();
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
                totalReadDuration.addAndGet(Math.min(duration,120L));
                String timeStr = DateUtil2.formatDate(System.currentTimeMillis(),
                        "yyyy-MM-dd HH:mm:ss");
                // readerState 1 forces an upload of whatever has accumulated, even 0 seconds.
                // Otherwise seconds pile up until they reach 120. Example: flushes of 50, 50 and
                // 30 seconds upload 130 on the third flush and reset the counter.
                int maxSecond = readerState==1?0:120;
                if (readSeconds2 >= maxSecond) {
                    ReadLogUploader.saveReadLog2(new ReadLog(getCurrentBook().getBookID(),readSeconds2,timeStr),true);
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
        onReaderStateChanged(state);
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
            refreshReaderState();
        }catch (Exception ex){
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    try {
                        showCurChapterTitleAndProgress2();
                        refreshReaderState();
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
                        handleRechargeSuccess(autoBuyChapter,"executeEvent()");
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
            setReaderStyle(style);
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
                                readerView.updateReaderStyle(BookReadingActivityNew.readerConfig.getPageStyle(),true);}
                            refreshVipAdverts();
                            refreshReaderState();
                            showCurChapterTitleAndProgress2();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();;
                    }
                }
            });
        } else if (event.getWhat() == SettingService.WHAT_USER_CHANGED) {
            UserInfo userInfo = AppPreferences.getLoginUser();
            if (userInfo == null) {
                return;
            }
            String userId = userInfo.getUserID();
            // User changes without a logged-in user or with an empty id are ignored.
            if (StringUtil.isEmpty(userId)) {
                return;
            }
            refreshUserInfo(userId);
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
}
