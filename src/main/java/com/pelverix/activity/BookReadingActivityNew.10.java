package com.pelverix.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.google.inject.Inject;
import com.iflytek.cloud.SpeechError;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ReaderChapter;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.BookDao;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.BookChapter;
import com.pelverix.model.BookNote;
import com.pelverix.model.Book;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.task.BuyChapterTask;
import com.pelverix.task.LoadVipTask;
import com.pelverix.task.DownloadChapterTask;
import com.pelverix.task.LoadCommentNumTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.TtsManager;
import com.pelverix.util.ActivityHelper;
import com.yq.adt.ADCallback;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import commonutil.ErrorUtils;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import commonutil.ToastUtil;
import app.exception.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

import app.reader.ChapterCallback;
import app.reader.PageBuilder;
import readercore.PageSegment;
import roboguice.inject.InjectView;
import app.stats.StatUploader;
import analytics.ActionType;

public class BookReadingActivityNew extends R2cActivity implements ChapterCallback, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, ErrorHandler, ReaderCallback,
        EasyPermissions.PermissionCallbacks {

    public static final String TAG = BookReadingActivityNew.class.getSimpleName();
    public static final EventScope LOGGER = new EventScope(BookReadingActivityNew.class.getName());
    /**
     * Static, so every instance of this activity shares the same list; loadData2 reads from it.
     */
    private static List<ReaderChapter> chapterList;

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

    /**
     * 样式布局
     */
    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup;

    /**
     * 字号加
     */
    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar daySeekBar;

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
     * 底部菜单,买书图标
     */
    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton2;

    /**
     * 更多图标
     */
    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;

    /**
     * 夜间模式文字
     */
    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView nightTv;

    /**
     * 评论数量
     */
    @InjectView(R.id.layout_reader_bottom_menu_comments_count)
    TextView commentsCountText;

    /**
     * 分享view
     */
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @Inject
    BookDao bookDb;
    private int awardUserTotal;

    /**
     * 正在买书
     */
    private final AtomicBoolean buyInProgress;

    private Animator rotateForwardAnimator;
    private Animator rotateBackAnimator;
    private volatile String tmpSpeaker;

    /**
     * 评论加载中
     */
    private volatile boolean commentsLoading;

    private String lastCommentChapter;

    private BookChapter autoBuyChapter;

    @InjectView(R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;

    private volatile int ttsPageCount;

    private final List<String> stringList;

    public final AtomicLong lastAdSkipTime;

    /**
     * Only battery-change broadcasts are handled; their "level" extra is passed to batteryView.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getExtras().getInt("level");// 获得当前电量
                batteryView.setPower(level);
            }
        }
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
        if (getPendingMap().size() > 0) {
            return;
        }

        if (super.hasPopupShowing()) {
            return;
        }

        if (overlayView.getVisibility() == View.VISIBLE) {
            return;
        }
        finish();
    }


    /**
     * Despite the name, this returns the chapter index of the current reading position. It falls
     * back to 0 when the view or helper is missing or the lookup throws.
     */
    @Override
    public int getCurrentPageIndex() {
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
    protected int buyChapters(int needBuyCount) {
        int currentChapterIndex = getCurrentPageIndex();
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

        prepareBuy(book);

        List<BookChapter> needBuyChapters = new ArrayList<BookChapter>();
        List<BookChapter> needDownloadBooks = new ArrayList<BookChapter>();
        int coi = 0;

        {
            for (int i = currentChapterIndex; i < helperCount; i++) {
                BookChapter chapter = ((ReaderChapter) helper.getChapters().get(i)).getBook();
                if (chapter.getCoin() <= 0) {
                    needDownloadBooks.add(chapter);
                    continue;
                }
                if (isChapterBought(chapter.getId())) {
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
                refreshDownloadView();
            }
            return needDownloadBooks.size();
        }

        int needPayCount = needBuyChapters.size();

        int ai = calcPayCoin(needBuyChapters, coi, getBook());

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
                if (getUserCoin() < needBuyCoin) {
                    showCoinNotEnough(needBuyCoin, 2);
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
                protected void onSuccess(Boolean aBoolean) throws Exception {
                    super.onSuccess(aBoolean);
                    // A false result leaves chapters unmarked and nothing is downloaded.
                    if (!aBoolean) {
                        return;
                    }
                    final Book b2 = getBook();

                    BookReadingActivityNew.this.markChaptersBought(b2, getChapters());
                    StatUploader.addToDB(BookReadingActivityNew.this.createStatAction(ActionType.purchase, null, "金币消耗")
                            .addParamForAction("gold", getCoin()));
                    ActivityHelper.reportEventWithKeyValue("Read_Batch_Purchase", getCoin() + "");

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
                    BookReadingActivityNew.this.updateBuyState(false);
                    BookReadingActivityNew.this.refreshCoinView();
                    BookReadingActivityNew.this.refreshDownloadView();
                    BookReadingActivityNew.this.refreshMenuView();
                    BookReadingActivityNew.this.syncUserData(aid);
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
    public BookChapter loadData2(int i) {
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
    public int getActivity2() {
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
            if (((PageSegment) pageContent.getSegments().get(1)).getCt() == 2) {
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
                List<String> tmpList = new ArrayList<String>();
                tmpList.add(chapterId);
                LoadCommentNumTask task = new LoadCommentNumTask(BookReadingActivityNew.this, tmpList, chapterId) {
                    @Override
                    protected void onSuccess(String s) throws Exception {
                        super.onSuccess(s);
                        if (StringUtil.isEmpty(s)) {
                            return;
                        }
                        try {
                            int commentNum = Integer.parseInt(s);
                            readerView.getHelper().setRewardContent(chapterIndex, commentNum, awardUserTotal);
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
            helper.setRewardContent(chapterIndex, cachedNum, awardUserTotal);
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
                        BookNote b2 = (BookNote) activity.speechHelper.getQueue().poll();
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
                            activity.currentPageContent = activity.readerView.loadNextPageInfoByTTSHelper(activity.screenOn.get());
                            if (activity.currentPageContent != null) {
                                Queue<BookNote> queue = activity.currentPageContent.buildSelections();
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

    /**
     * activity must be assigned before a click arrives, because onAdClick dereferences it.
     */
    private class BookAdCallback implements ADCallback {
        BookReadingActivityNew activity;

        @Override
        public void onAdPresent(PresentModel model) {

        }

        @Override
        public void onAdClick(ClickModel clickModel) {
            activity.handleReaderAdClick(clickModel);
        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }
    }

    private class ChapterAdCallback implements ADCallback {
        /**
         * As with BookAdCallback, activity must be set before onAdClick is called.
         */
        BookReadingActivityNew activity;
        @Override
        public void onAdPresent(PresentModel model) {

        }

        @Override
        public void onAdClick(ClickModel clickModel) {
            activity.handleBookAdClick(clickModel);
        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }
    }


    private class AdClickCallback implements ADCallback {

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


    private class AdCountDownTimer extends CountDownTimer {

        AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Stops itself once the activity is destroyed. Seconds are rounded down, so 4999 ms shows
         * as 4.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (isDestroyed()) {
                cancel();
                return;
            }
            String cd = String.format(Locale.getDefault(),
                    "(%ds) 后播放一段视频,可手动关闭", millisUntilFinished / 1000);
            adCountdownText.setText(cd);
        }

        @Override
        public void onFinish() {
            playFullScreenVideoOrSkip();
        }
    }

}
