package com.pelverix.activity;

import commonutil.DateUtil2;
import commonutil.NumberUtil;
import commonutil.StringUtil;
import commonutil.ToastUtil;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.BookChapter;
import com.pelverix.model.Book;
import com.pelverix.model.PurchaseInfo;
import com.pelverix.model.ReaderInfo;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.TtsManager;
import com.pelverix.util.ViewAnimations;
import com.yq.adt.ADCallback;
import com.yq.adt.Adv_Type;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import app.reader.ChapterCallback;
import app.reader.Showable;
import app.stats.StatUploader;
import analytics.ActionType;
import analytics.StatRecord;
import dialog.ConfirmDialog;
import shelf.ExistsState;
import theme.ThemeManager;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * 阅读界面
 */
public class BookReadingActivityNew extends R2cActivity implements ChapterCallback, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, ErrorHandler, ReaderCallback, EasyPermissions.PermissionCallbacks {

    public static final String  TAG    = BookReadingActivityNew.class.getSimpleName();
    public static final EventScope LOGGER = new EventScope(BookReadingActivityNew.class.getName());


    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    @InjectView(R.id.act_book_reading_rd_layout)
    View rdLayout;
    @InjectView(R.id.act_book_reading_rd_close)
    View rdCloseView;
    @InjectView(R.id.act_book_reading_top_panel)
    View topPanel;
    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntranceLayout;
    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertContentImage;
    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertContentImage2;


    @InjectView(R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;
    @InjectView(R.id.act_read_sel_canvas_sv)
    SelectionView selectionView;

    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;
    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduce;
    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSettingText;
    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;
    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View menuDirEntry;
    @InjectView(R.id.layout_reader_bottom_menu_top_layout)
    View bottomMenuTopLayout;
    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton2;
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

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
    @InjectView(R.id.layout_reader_yuyin_timer_radio_group)
    RadioGroup timerRadioGroup;
    @InjectView(R.id.layout_reader_yuyin_page_next)
    ImageView pageNextImage;
    @InjectView(R.id.layout_reader_yuyin_page_pre)
    ImageView pagePreImage;
    @InjectView(R.id.layout_reader_yuyin_page_play_or_pause)
    ImageView playOrPauseImage;

    ReaderInfo readerInfo;
    PresentModel presentModel;


    private int menuMarginTop = 0;
    private final AtomicBoolean buyInProgress;
    int advertState;

    private volatile TtsManager speechHelper;

    private volatile ExistsState shelfState;

    private Adv_Type advType;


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
                final SeekBar seekBarTmp = ReaderStyle.isNight() ? progressSeekBarNight : progressSeekBarDay;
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
        } else if (User.hasGlobalFree() || (book != null && book.hasFree())) {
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
            if (speechHelper != null && this.speechHelper.isSpeaking()) {
                this.playOrPauseImage.setImageResource(R.drawable.yunyin_pause);
            } else {
                this.playOrPauseImage.setImageResource(R.drawable.yunyin_play);
            }
            int col_353C46 = getResources().getColor(R.color.col_353C46);
            if (ReaderStyle.isNight()) {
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
                if (getShelfParamMap().size() > 0) {
                    addToShelfAndExit(true);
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
                            addToShelfAndExit(true);
                        }

                        @Override
                        public void onCancel(Bundle bundle) {
                            exitDirectly();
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
            bottomMenuDir.setVisibility(View.GONE);
            bottomMenuMore.setVisibility(View.VISIBLE);
        } else {
            bottomMenuDir.setVisibility(View.VISIBLE);
            bottomMenuMore.setVisibility(View.GONE);
        }
    }

    private void updateYuyinPanelTheme() {
        if (isNightMode()) {
            bottomMenuYunyin.setVisibility(View.GONE);
            bottomMenuOptions.setVisibility(View.VISIBLE);
        } else {
            bottomMenuYunyin.setVisibility(View.VISIBLE);
            bottomMenuOptions.setVisibility(View.GONE);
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
     * Only clicks are forwarded; activity must be assigned before a click arrives.
     */
    private class ChapterAdCallback implements ADCallback {

        BookReadingActivityNew activity;

        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdClick(ClickModel clickModel) {
            this.activity.handleBookAdClick(clickModel);
        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }
    }

    /**
     * Same shape as ChapterAdCallback, but forwards clicks to handleReaderAdClick.
     */
    private class BookAdCallback implements ADCallback {

        BookReadingActivityNew activity;

        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdClick(ClickModel clickModel) {
            this.activity.handleReaderAdClick(clickModel);
        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }
    }

    /**
     * The floor is 30: at or below it the reduce button is disabled and nothing changes. Otherwise
     * the size drops by FONT_SIZE_STEP and is clamped up to 30.
     */
    private void decreaseFontSize() {
        int tmpFontSize = this.readerConfig.getFontSize();
        if (tmpFontSize <= 30) {
            ToastUtil.show(this, "已经是最小字体");
            fontSizeReduce.setEnabled(false);
            return;
        } else {

            // Stepping down always leaves room to grow, so the plus button is re-enabled.
            fontSizePlusView.setEnabled(true);
        }
        int tf = tmpFontSize - ReaderStyle.FONT_SIZE_STEP;
        tf = tf >= 30 ? tf : 30;
        this.readerConfig.setFontSize(tf);
        this.refreshReader(true);
    }

    private void increaseFontSize() {
        int tmpFontSize = this.readerConfig.getFontSize();
        // Mirror of decreaseFontSize with MAX_FONT_SIZE as the ceiling.
        if (tmpFontSize >= ReaderStyle.MAX_FONT_SIZE) {
            ToastUtil.show(this, "已经是最大字体");
            fontSizePlusView.setEnabled(false);
            return;
        } else {
            fontSizeReduce.setEnabled(true);
        }

        int tf = tmpFontSize + ReaderStyle.FONT_SIZE_STEP;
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
            readerView.getHelper().applyStyle(this.readerConfig);
            this.updateBackground();
            this.showCurChapterTitleAndProgress2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure while applying the style is logged, and the page load still runs; the finally
        // block re-enables the buttons even if loading throws.
        try {
            this.readerView.loadCurPageInfo(needLoadPage);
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
            if (pageContent != null && pageContent.getPageRange() != null) {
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
            this.setBgLoadingViewVisible2(false, "WHAT_CLOSE_DIALOG");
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
            if (this.speechHelper != null && !this.speechHelper.isServiceReady()) {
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
                boolean openAdv = PathUtil.isAdvOpen(getCurrentBook().getBookID());
                String msg = "showAdv=" + showAdv + ",openAdv=" + openAdv;
                String chapterFeeTypeTmp = null;
                if (showAdv && openAdv) {
                    chapterFeeTypeTmp = "看广告免费读";
                    event.addParamForAction("type", "看广告免费读");
                } else {
                    PurchaseInfo purchaseInfo = getPurchaseInfo(bookChapter, bookChapter.getCoin(), this.getCurrentBook());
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
                boolean openAdv = PathUtil.isAdvOpen(getCurrentBook().getBookID());
                String msg = "showAdv=" + showAdv + ",openAdv=" + openAdv;
                if (showAdv && openAdv) {
                    advType = "看广告免费读";
                } else {
                    PurchaseInfo purchaseInfo = getPurchaseInfo(bookChapter, bookChapter.getCoin(), this.getCurrentBook());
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

            if (pageContent != null && pageContent.getPageRange() != null) {
                curChapterIndex = pageContent.getPageRange().getChapterIndex();
            }
            // Chapter share of the book, e.g. 10 chapters at index 3: totalProgress 30.0,
            // chapterProgress 40.0 - 30.0 = 10.0.
            double totalProgress = curChapterIndex * 100.0 / chapterCount;
            double chapterProgress = (curChapterIndex + 1) * 100.0 / chapterCount;
            chapterProgress = chapterProgress - totalProgress;

            ArrayList<Showable> showableList = readerView.getHelper().getShowables(curChapterIndex);
            int pageStartNo = readerView.getHelper().getEndShowableIndex();
            // Negative indexes are treated as 0.
            pageStartNo = Math.max(pageStartNo, 0);

            if (pageContent != null && pageContent.getPageRange() != null) {
                pageStartNo = pageContent.getPageRange().getEndShowableIndex();
                pageStartNo = Math.max(pageStartNo, 0);
                Logger.e(tag, "proStr=,tmpEndShowableIndex(1)=" + pageStartNo);
            } else {
                if (pageStartNo == 0) {
                    pageStartNo = readerView.getHelper().getCurrentPage().getEndIndex();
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
                    bufferCount = charCount + len;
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
                ReadRecord rd2 = ReadRecordAllListLoadTask.getReadRecord(getCurrentBook().getBookID());
                if (rd2 != null) {
                    String proTmpStr = rd2.getProgressOfAll() + "";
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

    private class AdCountDownTimer extends CountDownTimer {

        AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Cancels itself once the activity is destroyed instead of writing to its views.
            if (isDestroyed()) {
                this.cancel();
            } else {
                // Whole seconds by integer division, e.g. 4999 ms shows "(4s)".
                String str = String.format(Locale.getDefault(), "(%ds) 后播放一段视频,可手动关闭", millisUntilFinished / 1000);
                adCountdownText.setText(str);
            }
        }

        @Override
        public void onFinish() {
            BookReadingActivityNew.this.playFullScreenVideoOrSkip();
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {                //如果捕捉到的action是ACTION_BATTERY_CHANGED
                // The level extra is passed to the battery view as is.
                int level = intent.getExtras().getInt("level");//电量的等级，是一个int值
                batteryView.setPower(level);

            }
        }

    }
}
