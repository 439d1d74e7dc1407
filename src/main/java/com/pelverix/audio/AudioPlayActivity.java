/*
 * Runs the full-screen audio player for one book. It takes the book from the launching intent or
 * from the book the shared playback service already holds, refreshes that book's chapter list when
 * the shelf checks ask for it, then binds the service's player and media loader to the on-screen
 * controls. Startup runs in a fixed order: checkSelfValid counts the start and calls
 * showRechargeList, which either fetches book details or goes straight to checkChapterUpdates;
 * each branch that has a book ends in ensureWebView, which calls scrollToTop and then fills the
 * title, author and cover. Every chapter change passes a purchase check that can open a
 * single-chapter buy popup, and control taps restart the service when it is not running. The
 * player listener and the loader reach the activity only through weak references and drop events
 * once it is gone.
 */
package com.pelverix.audio;

import com.pelverix.activity.ShareHelper;
import com.pelverix.audio.AudioPlayService.ChapterPlayInfo;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.BookChapter;
import com.pelverix.model.Book;
import com.pelverix.model.CoinPurchase;
import com.pelverix.model.PurchaseInfo;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.task.BookDetailTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.FattenedBookTask;
import com.pelverix.task.LoadBookTask;
import com.pelverix.task.CacheChaptersTask;
import com.pelverix.task.online.BuyChapterTask;
import com.pelverix.task.online.ChapterUpdateTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.activity.AudioPlayListActivity;
import com.pelverix.activity.BatchDownloadActivity;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.R2aActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.service.SettingService;
import com.pelverix.R;

import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;
import commonutil.DensityUtil;
import commonutil.BitmapUtils;
import commonutil.JsonUtil;
import commonutil.ErrorUtils;
import commonutil.FileUtil2;

import enums.BuyType;
import enums.ExistsState;

import app.exception.AutoBuyException;
import app.exception.ParseException;
import app.data.UrlInfo;
import app.bookmodel.BookInfo;
import app.stats.StatUploader;
import app.stats.PurchaseRecord;
import app.download.CoverLoadTask;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.core.sdk.task.BackgroundTask;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.inject.Inject;

import android.accounts.OperationCanceledException;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import dialog.ConfirmDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

// AudioPlayActivity — Activity that hosts the full audio playback screen.
// Handles book loading, chapter progression, media controls, and sleep timer UI.
public class AudioPlayActivity extends AbstractAudioPlayActivity implements View.OnClickListener,
        PlaybackControlView.OnCustomViewClickListener, PlayerControl.Callback{

    /**
     * Log tag for the activity's own Logger calls; the nested loader logs under its own literal
     * tag, and loadCover uses the inherited tag field.
     */
    private static final String TAG2 =  AudioPlayActivity.class.getSimpleName();

    /**
     * Service lifecycle as this screen sees it. onCreate and ensureServiceRunning set Starting,
     * checkSelfValid sets Started, and checkPhoneBinding sets Stopped; IDLE is only the initial
     * value. While the value is Starting, ensureServiceRunning refuses every control action, so
     * taps made during a start are dropped instead of queued again.
     */
    enum PlaybackState{
        IDLE,
        Starting,
        Started,
        Stopped
    }

    @InjectView(R.id.id_audio_play_act_close_iv)
    ImageView closeIv;

    @InjectView(R.id.id_audio_play_act_more_iv)
    ImageView moreIv;

    @InjectView(R.id.id_audio_play_act_icon_iv)
    ImageView iconIv;

    @InjectView(R.id.id_audio_play_act_title_tv)
    TextView titleTv;

    @InjectView(R.id.id_audio_play_act_author_tv)
    TextView authorTv;

    @InjectView(R.id.id_audio_play_act_download_tv)
    TextView downloadTv;

    @InjectView(R.id.id_audio_play_act_comment_tv)
    TextView commentTv;

    @InjectView(R.id.id_audio_play_act_share_tv)
    TextView shareTv;

    @InjectView(R.id.act_audio_play_view)
    PlaybackControlView playbackView;

    /**
     * Assigned only in scrollToTop and null until then, which is why the control handlers return
     * early or fall back to the saved read record while it is null.
     */
    PlayerControl audioManager;

    @Inject
    ReadRecordDao readRecordDao2;

    /**
     * Reassigned each time the single-buy popup is built. purchaseChapter reads it after a
     * successful purchase to store the auto-buy choice, so it can point at a popup that is already
     * dismissed.
     */
    CheckBox autoPayCheckBox;

    private Book book;

    private String bookId;

    private boolean moreOpen;

    private TextView autoPayDescTv;

    /**
     * The loader the service actually holds, copied in scrollToTop, which may not be the loader
     * this activity just created. onStart2, getCurrentChapterIndex and getCurrentChapter
     * dereference it without a check, so they assume scrollToTop has already run.
     */
    MediaInfoLoader mediaLoader = null;

    /**
     * Index paired with pendingChapter, the chapter that last failed the purchase check;
     * purchaseChapter replays it after a successful buy. -1 means none has been recorded yet.
     */
    private int pendingChapterIndex =-1;

    private Player.EventListener playerListener = null;

    private volatile PlaybackState playState = PlaybackState.IDLE;

    /**
     * Set by onPlayerError so that the next scrollToTop rebinds even though audioManager is
     * already assigned; scrollToTop clears it when it finishes.
     */
    private final AtomicBoolean initPending = new AtomicBoolean(false);

    /**
     * Counts checkSelfValid calls. The mobile-data confirmation is offered only when this reaches
     * 1, so later service starts within the same activity play without asking again.
     */
    final AtomicInteger startCount = new AtomicInteger(0);

    /**
     * Volatile because shareBook reads it on a background thread. It is recycled when a new cover
     * load starts and in onDestroy.
     */
    private volatile Bitmap coverBitmap = null;

    /**
     * Compressed copy handed to the share dialog. It is recycled before a newer one replaces it
     * and again in onDestroy.
     */
    private Bitmap shareBitmap = null;

    private ShareHelper shareHelper;

    /**
     * Work deferred until the service is up. ensureServiceRunning offers one task each time it
     * starts the service, and ensureWebView runs at most one per call, so further queued tasks
     * wait for later initialisations.
     */
    private final Queue<Runnable> pendingTasks = new LinkedBlockingQueue<Runnable>();

    /**
     * Last sleep-timer length chosen, 0 until one is set. onCustomTimeClick passes it to
     * showTimerPopup only when audioManager is null.
     */
    private volatile int timerMinutes = 0;

    /**
     * Set together with pendingChapterIndex by checkChapterPurchase or by the loader's
     * onLoadError. The single-buy button in onClick buys this chapter's id, and getCoinPrice
     * retries it after a recharge.
     */
    private BookChapter pendingChapter;

    /**
     * Read by handleClose to decide whether to offer adding the book to the shelf. It stays unknow
     * for non-online books and until checkLocalState's task reports, and then becomes exists or
     * unexists.
     */
    private volatile ExistsState localState = ExistsState.unknow;


    private boolean isInitPending(){
        return initPending.get();
    }

    private void setInitPending(boolean b){
        initPending.set(b);
    }


    /**
     * Binds the screen to the shared player. After the first successful bind it does nothing,
     * unless onPlayerError has set initPending, which forces a rebind. It offers the service a
     * fresh loader for the current book. If the service keeps its existing loader instead, and
     * that loader's chapter differs from the one the new loader took from the intent, the service
     * is told to play the new index using the old loader's chapter list.
     */
    private void scrollToTop(){
        if(audioManager!=null){
            // Without this early return, each call would add another PlayerEventHandler to the
            // same player, and onDestroy removes only the last one.
            if(!isInitPending())return;
        }
        // Starts the asynchronous check behind localState. handleClose can run before it finishes
        // and then sees unknow.
        checkLocalState(book);
        audioManager = AudioPlayService.getInstance();
        playbackView.setPlayer(audioManager.getPlayer());
        DroidUtil.reportEventWithKeyValue("Player_PV", "《" + book.getBookTitle() + "》");
        MediaInfoLoader newLoader = new MediaInfoLoaderImpl(book, this);
        // A true result means the service took newLoader and will load it, so the spinner is shown
        // until onPlayerStateChanged reports READY.
        boolean setSuc = audioManager.setLoader(newLoader);
        if(setSuc){
            playbackView.showLoadingPro("initAudioManager()");
        }else{
            MediaInfoLoader oldLoader =  audioManager.getLoader();
            int oldReadIndex = oldLoader.getReadRecord().getChapterIndex();
            int newReadIndex = newLoader.getReadRecord().getChapterIndex();
            // Example: the service is on chapter 3 and the intent asked for chapter 7, so the
            // service plays index 7 with chapters[7] taken from the old loader. Equal indices
            // leave playback untouched.
            if(oldReadIndex!=newReadIndex) {
                // A negative new index leaves the service on its current chapter.
                if (newReadIndex >= 0) {
                    BookChapter chapter = oldLoader.getChapters().get(newReadIndex);
                    audioManager.playChapter(newReadIndex, chapter);
                    playbackView.showLoadingPro("initAudioManager(),setSuc==false");
                }
            }
        }
        // Unregisters this activity from the service's callback. setSleepTimer registers it again,
        // together with a duration, when a timer is chosen.
        audioManager.removeCallback(this);
        // From here on mediaLoader is whichever loader the service holds, which may not be
        // newLoader.
        mediaLoader = audioManager.getLoader();
        playbackView.setMediaInfoLoader(mediaLoader);

        // A fresh handler is created on each bind. Only the one stored here is removed in
        // onDestroy.
        playerListener = new PlayerEventHandler(this) ;
        audioManager.addEventListener(playerListener);
        // Cleared only after the bind has completed, so an exception above leaves the flag set and
        // lets the next call try again.
        setInitPending(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that control taps are ignored by ensureServiceRunning until
        // checkSelfValid marks the service Started. Nothing in onCreate loads the book.
        playState = PlaybackState.Starting;
        if(DroidUtil.isAtLeastLollipop()) {
            Window window = getWindow();
            // ARGB black with alpha 0x33, about 20% opacity, drawn behind the status bar on
            // Lollipop and later.
            window.setStatusBarColor(0x33000000);
        }
        Logger.e(TAG2, "onCreate()");
        shareHelper = new ShareHelper(this);
        shareHelper.setTaskType(5);//音频
        playbackView.show();
        playbackView.setOnCustomViewClickListener(this);
        closeIv.setOnClickListener(this);
        moreIv.setOnClickListener(this);
        downloadTv.setOnClickListener(this);
        commentTv.setOnClickListener(this);
        shareTv.setOnClickListener(this);
        // Records the page view with the navigation path attached, before any book is known, so
        // the book_id in getBehaviorExtras may still be null.
        StatUploader.addToDB(buildAudioStatRecord(ActionType.view,null,
                PageName.page_self.name()).addPageHistoryMap(getBehaviorPath()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must come before the start request, because showRechargeList and MediaInfoLoaderImpl
        // read book_id, chapter_index and isFattenedBook from getIntent().
        setIntent(intent);
        AudioPlayService.start(this,getClass());
    }

    /**
     * Copies the serialized book and its id from the intent. Both are null when the screen was
     * opened through the no-book factory path, and showRechargeList then adopts the book the
     * service is playing.
     */
    private void markNoReplaceKey(Intent intent){
        book = (Book) intent.getSerializableExtra("book");
        bookId = intent.getStringExtra("book_id");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The immersive status bar is applied on each resume, and only on devices that report a
        // navigation bar.
        if(SupperApplication.hasNavigationBar()) {
            applyImmersiveStatusBar();
        }
    }

    /**
     * Fetches the book's details for bookId and replaces the book field with the result, then
     * continues startup through checkChapterUpdates. Any failure closes the screen, because the
     * steps after this one all dereference the book.
     */
    private void adjustRechargeListHeight(){
        Logger.e(TAG2,"loadBookInfo()");
        new BookDetailTask(this,bookId,tag){
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                AudioPlayActivity.this.book=((BookInfo)o).getBook();
                checkChapterUpdates();
            }
            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                finish();
            }
        }.execute();
    }

    /**
     * Counts this start, marks the service Started and continues to showRechargeList. On the first
     * start only, when NetworkUtil reports a mobile-data connection, it first asks whether to keep
     * playing: continuing proceeds and cancelling closes the activity. Example: a second start on
     * mobile data has startCount 2 and skips the dialog.
     */
    @Override
    void checkSelfValid() {
        Logger.e(TAG2, "onAudioServiceStarted()");
        startCount.incrementAndGet();
        playState = PlaybackState.Started;
        if(NetworkUtil.isGPRS(this)&&startCount.get()==1){
            Bundle extras = new Bundle();
            extras.putBoolean("canceled",false);
            SupperActivity.showConfirmDialog(this, "温馨提示", "您当前正在使用数据流量，请确认是否继续播放？", extras, new ConfirmDialog.DialogCallback() {
                @Override
                public void onOK(Bundle extras) {
                    showRechargeList();
                }
                @Override
                public void onCancel(Bundle extras) {
                    finish();
                }
            }, "取消播放", "继续播放");
        }else{
            showRechargeList();
        }
    }


    /**
     * Decides which book to show. With no book in the service, it needs a bookId and fetches its
     * details. With a different book playing, it fetches the requested one. With the requested
     * book already playing, it reuses the service's Book and may switch chapter. With no bookId,
     * it adopts the playing book. Every path except the empty-id toast ends in
     * checkChapterUpdates, either here or after the fetch.
     */
    private void showRechargeList(){
        Logger.e(TAG2, "checkInit1(),start");
        Intent intent = getIntent();
        markNoReplaceKey(intent);
        if(StringUtil.isNotEmpty(bookId)) {
            // Recorded as the last opened book before the book is loaded or validated.
            BookShelfFragment.setLastBookId(bookId);
        }
        PlayerControl audioManager = AudioPlayService.getInstance();
        Book curPlayBook = null;
        if(audioManager!=null&&audioManager.getLoader()!=null){
            curPlayBook = audioManager.getLoader().getBook();
        }
        if(curPlayBook==null){
            if(StringUtil.isEmpty(bookId)){
                // Neither a playing book nor a requested id exists, so there is nothing to load;
                // the activity stays open after the toast.
                ToastUtil.show(SupperApplication.getInstance(), "onAudioServiceStarted(),book_id == null");
                return;
            }
            Logger.e(TAG2, "checkInit1(),01");
            adjustRechargeListHeight();
            return;
        }
        if(StringUtil.isNotEmpty(bookId)){
            // Book ids are compared without regard to case.
            if(!curPlayBook.getBookID().equalsIgnoreCase(bookId)){
                Logger.e(TAG2, "checkInit1(),03");
                adjustRechargeListHeight();
                return;
            }
            book=curPlayBook;
            // mediaLoader is null until scrollToTop has run, so the chapter switch below applies
            // only when this activity was already bound and is starting again.
            if(mediaLoader!=null) {
                Logger.e(TAG2, "checkInit1(),02");
                try {
                    int newChapterIndex = getIntent()
                            .getIntExtra("chapter_index", -1);
                    int curPlayChapterIndex = onStart2();
                    // Example: the service is playing chapter 4 and the intent asks for 9, so
                    // switchChapter(chapters[9], 9) runs, and the purchase check still applies
                    // there. A chapter_index of -1 or the same index does nothing.
                    if (newChapterIndex >= 0 && newChapterIndex != curPlayChapterIndex) {
                        BookChapter chapter = mediaLoader.getChapters().get(newChapterIndex);
                        switchChapter(chapter, newChapterIndex);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                Logger.e(TAG2, "checkInit1(),mediaInfoLoader is null");
            }
        }else{
            Logger.e(TAG2, "checkInit1(),04");
            book = curPlayBook;
            bookId=book.getBookID();
        }
        checkChapterUpdates();
        //肥书
        Intent myIntent=getIntent();
        // Only the newIntent overload that takes this flag sets it; it is false otherwise.
        boolean isFattenedBook=myIntent.getBooleanExtra("isFattenedBook",false);
        if(isFattenedBook){
            new FattenedBookTask(this, bookId).execute();
        }
    }

    /**
     * Marks the state Stopped and hides the spinner. Because Stopped is not Starting, the next
     * control tap goes through ensureServiceRunning and tries to start the service again.
     */
    @Override
    void checkPhoneBinding() {
        Logger.e(TAG2, "onAudioServiceStopped()");
        playState = PlaybackState.Stopped;
        playbackView.hideLoadingPro("onAudioServiceStopped()");
    }
    /**
     * Final startup step, reached from each branch of checkChapterUpdates. It re-saves the read
     * record, schedules a shelf refresh after 500 ms, binds the player through scrollToTop and
     * fills the header views. The finally block makes those last three run even when the read
     * record cannot be read or saved.
     */
    private void ensureWebView(){
        Logger.e(TAG2, "checkInit2(),start");
        try {
            ReadRecord readRecord = readRecordDao2.getReadRecord(bookId);
            readRecordDao2.saveReadRecord(readRecord);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            BookShelfFragment.postRefreshDelayed(500L);
            scrollToTop();
            loadHuoDongPromo();
        }
        Runnable r = null;
        // poll removes the task, so each queued task runs at most once and only one task runs per
        // call.
        if(pendingTasks.size()>0){
            r=pendingTasks.poll();
        }
        if(r!=null)
            r.run();
    }

    // ==================== 页面设置 ,部分UI===================

    private void loadHuoDongPromo() {
        // Updates the chapter line from the service, then the title, author and cover from the
        // book field, which must be non-null at this point.
        onSkip("updateView()");
        titleTv.setText(book.getBookTitle());
        authorTv.setText(book.getBookAuthor());
        loadCover();
    }

    /********************************************
     * loadCover
     ********************************************/
    private void loadCover(){
        // Loads the cover into coverBitmap at 150 dp width, using a local cache path. Nothing
        // happens when the book has no cover URL or reading the URL throws. A failed load is only
        // logged, and the icon stays empty if an older cover was cleared in onPreExecute.
        final int width = DensityUtil.dip2px(this, 150);
        String imagePath = null;
        try {
            imagePath = book.getGenericBookCoverURL();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(StringUtil.isEmpty(imagePath)) return;
        String locPath = PathUtil.getCoverPath(book);
        CoverLoadTask coverLoadTask = new CoverLoadTask(this, imagePath, locPath) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if(coverBitmap!=null){
                    // The view is cleared before the old bitmap is recycled, so the view never
                    // draws a recycled bitmap.
                    iconIv.setImageBitmap(null);
                    recycleBitmap(coverBitmap);
                }
            }
            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                coverBitmap = bitmap;
                iconIv.setImageBitmap(coverBitmap);
            }
            @Override
            protected void onException(Exception e) throws RuntimeException {
                Logger.e(AudioPlayActivity.this.tag,"Exception:",e);
            }
        };
        coverLoadTask.setImageWidth(width);
        coverLoadTask.execute();
    }

    /**
     * Accepts null and bitmaps that are already recycled, so onDestroy can pass bitmaps that were
     * recycled earlier.
     */
    private void recycleBitmap(Bitmap bitmap) {
         if(bitmap!=null&&!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is cleared first so the cover is no longer attached when it is recycled.
        iconIv.setImageBitmap(null);
        recycleBitmap(coverBitmap);
        recycleBitmap(shareBitmap);
        if(shareHelper!=null)
            shareHelper.release2();
        // Only the listener from the most recent scrollToTop is removed, and only if a player was
        // bound.
        if(playerListener!=null){
            if(audioManager!=null){
                audioManager.removeEventListener(playerListener);
            }
        }
        // as the readers do, the shelf reloads the saved places
        BookShelfFragment.sendOpenBookEvent(bookId, getIntent().getIntExtra("book_index", -1), this);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including back, cancel of the data dialog and failed loading, plays the
        // same slide transition.
        overridePendingTransition(R.anim.slide_bottom_to_top_enter_reward, R.anim.slide_bottom_to_top_exit_reward);
    }

    /**
     * Forwards player events to the activity through a weak reference and ignores them once the
     * activity is gone or destroyed. Most events only refresh the chapter name through onSkip.
     * READY hides the spinner, ENDED calls the service's resume, and an error flags the activity
     * so the next scrollToTop rebinds.
     */
    private static class PlayerEventHandler extends Player.DefaultEventListener{

        private  final WeakReference<AudioPlayActivity> activityRef ;

        public PlayerEventHandler(AudioPlayActivity activityRef) {
            this.activityRef = new WeakReference<AudioPlayActivity>(activityRef);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            super.onTimelineChanged(timeline, manifest);
            AudioPlayActivity activity = activityRef.get();
            if(!isActivityAlive(activity)) return;
            activity.onSkip("onTimelineChanged()");
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            super.onPositionDiscontinuity(reason);
            AudioPlayActivity activity = activityRef.get();
            if(!isActivityAlive(activity)) return;
            // Only a period transition, a move to another item of the timeline, changes the
            // playing chapter; seeks within one item are ignored.
            if(reason == Player.DISCONTINUITY_REASON_PERIOD_TRANSITION) {
                activity.onSkip("onPositionDiscontinuity()");
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            super.onTracksChanged(trackGroups, trackSelections);
            AudioPlayActivity activity = activityRef.get();
            if(!isActivityAlive(activity)) return;
            activity.onSkip("onTracksChanged()");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            super.onLoadingChanged(isLoading);
            // The chapter name is refreshed only when loading finishes, not when it begins.
            if(!isLoading) {
                AudioPlayActivity activity = activityRef.get();
                if(!isActivityAlive(activity)) return;
                activity.onSkip("onLoadingChanged()");
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            super.onPlayerStateChanged(playWhenReady, playbackState);
            AudioPlayActivity activity = activityRef.get();
            if(!isActivityAlive(activity)) return;
            // Exceptions from the view or the service are printed and swallowed here, so they do
            // not propagate out of the listener.
            try {
                if (playbackState == Player.STATE_READY) {
                    activity.playbackView.hideLoadingPro("onPlayerStateChanged()");
                }else if(playbackState == Player.STATE_ENDED){
                    activity.audioManager.resume();
                }
                activity.onSkip("onPlayerStateChanged()");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            AudioPlayActivity activity = activityRef.get();
            ToastUtil.show(activityRef.get(),"播放出错！请检查网络");
            if(!isActivityAlive(activity)) return;
            // Makes the next scrollToTop rebind instead of returning early, and hides the spinner
            // because no READY event will follow.
            activity.setInitPending(true);
            activity.playbackView.hideLoadingPro("onPlayerError()");
        }



    }


    /**
     * True only for a live reference whose activity has not reported itself destroyed; every
     * weak-reference callback checks this before touching views.
     */
    private static boolean isActivityAlive(AudioPlayActivity activity) {
        return activity!=null&&!activity.isSelfDestoryed();
    }

    // ==================== 页面跳转 ===================

    private static Intent newIntent(Context ctx) {
        return new Intent(ctx, AudioPlayActivity.class);
    }



    /**
     * Opens at the book's saved position, because chapter index -1 is ignored by the loader and by
     * showRechargeList.
     */
    public static Intent newIntent(Context ctx,Book book){
        return newIntent(ctx, book, -1);
    }


    /**
     * Adds the isFattenedBook flag, which makes showRechargeList run FattenedBookTask for the
     * book.
     */
    public static Intent newIntent(Context ctx,Book book,boolean  isFattenedBook){
            Intent intent= newIntent(ctx,book,-1);
            intent.putExtra("isFattenedBook",isFattenedBook);
            return intent;
    }


    /**
     * With a book, the intent carries book_id, chapter_index and the serialized book. Without one
     * it carries no extras, and showRechargeList then adopts whatever book the service is playing.
     */
    public static Intent newIntent(Context ctx, Book book, int chapterIndex) {
        Intent it = null;
        if (book != null) {
            it = newIntentForBook(ctx, book.getBookID(), chapterIndex);
            it.putExtra("book", book);
        } else {
            it = newIntent(ctx);
        }
        return it;
    }

    /**
     * The id and chapter extras are added only for a non-empty id. A chapterIndex of -1 means no
     * specific chapter, since the readers act only on values of 0 or more.
     */
    private static Intent newIntentForBook(Context ctx, String bookId, int chapterIndex) {
        Intent it = newIntent(ctx);
        if (StringUtil.isNotEmpty(bookId)) {
            it.putExtra("book_id", bookId);
            it.putExtra("chapter_index", chapterIndex);
        }
        return it;
    }


    // ==================== 播放器事件 ===================

    /********************************************
     * bindTitleValue
     ********************************************/
    private void onSkip(String from) {
        // Shows the name of the chapter the service reports as playing. It is called from
        // loadHuoDongPromo and from nearly every player event, so it returns quietly when the
        // service is not running and swallows any failure to read the chapter.
        Logger.e(TAG2, "bindTitleValue(),from="+from);
        if(!AudioPlayService.isServiceRunning())  return;
        try {
            PlayerControl audioManager = AudioPlayService.getInstance();
            ChapterPlayInfo chapterPlayInfo = audioManager.getService();
            if(chapterPlayInfo!=null){
                playbackView.setPlayDesc(chapterPlayInfo.getChapterInfo().getName());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    // ==================== PlaybackControlView 事件 ===================

    /********************************************
     * onPlayListClick
     ********************************************/
    @Override
    public void onPlayListClick() {
       try {
           StatUploader.addToDB(buildAudioStatRecord(ActionType.click,null,"播放列表_button"));
           DroidUtil.reportEventWithKeyValue("Player_Playlist_Click", "《" + book.getBookTitle() + "》");
           Intent intent = AudioPlayListActivity.createFromAudioPlay(this, bookId, book);
           // Request code 1001 is the one onActivityResult matches to read the chosen chapter.
           startActivityForResult(intent, 1001);
           overridePendingTransition(R.anim.slide_bottom_to_top_enter_reward, R.anim.slide_bottom_to_top_exit_reward);
       }catch (Exception e){
           e.printStackTrace();
       }
    }

    /********************************************
     * onActivityResult
     ********************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request 1001 is handled. It needs both the changeInfo chapter
        // and a position other than -1, and then goes through switchChapter so the purchase check
        // still applies.
        if(resultCode !=RESULT_OK){
            return;
        }
        if(requestCode == 1001 && data!=null){
            BookChapter changeInfo = (BookChapter) data.getSerializableExtra("changeInfo");
            int position = data.getIntExtra("position",-1);
            if(changeInfo!=null&&position!=-1){
                switchChapter(changeInfo,position);
            }
        }
    }

    /**
     * Plays the chapter at position unless it needs payment, in which case the buy popup opens and
     * the read record is left unchanged. Otherwise the saved read record moves to position first.
     * With a service instance it plays at once; without one it only starts the service, and what
     * gets queued is buildServiceTask's skipPrevious request, not this chapter.
     */
    private void switchChapter(BookChapter changeInfo,int position) {
        if(changeInfo==null) return;
        if(position==-1)return;
        AutoBuyException autoBuyException = checkChapterPurchase(changeInfo);
        if(autoBuyException!=null){
            showSingleBuyPopup(changeInfo, autoBuyException.getStatus());
            return;
        }
        setCurrentChapter(position);
        PlayerControl audioManager = AudioPlayService.getInstance();
        if(audioManager!=null) {
            audioManager.playChapter(position, changeInfo);
            playbackView.showLoadingPro("onActivityResult()");
        }else{
            if(!AudioPlayService.isServiceRunning()||isInitPending()){
                ensureServiceRunning("onActivityResult()");
            }
        }
    }


    /********************************************
     * onCustomTimeClick
     ********************************************/
    @Override
    public void onCustomTimeClick(int[] location) {
        // Opens the sleep-timer popup at the tapped location. The first argument only decides
        // whether the close-timer row is shown, which happens when it is nonzero: the service's
        // getChapterCount when bound, else timerMinutes.
        if(!AudioPlayService.isServiceRunning()) return;
        try {
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,null,"定时关闭_button"));
            DroidUtil.reportEventWithKeyValue("Player_Timing_Click", "《" + book.getBookTitle() + "》");
            showTimerPopup(audioManager != null ? audioManager.getChapterCount() : timerMinutes, location);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /********************************************
     * onNextClick
     ********************************************/
    @Override
    public void onNextClick() {
        // The stats record is written before the null check, so a tap counts even when nothing is
        // bound. The current index comes from the service's playing chapter, else from the read
        // record. Example: 10 chapters with chapter 9 current gives 10 >= 10, so nothing happens.
        // After the purchase check, the read record moves before the service check, so a restart
        // leaves the new position saved but does not play it in this call.
        try {
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,buildEpisodeParams(),"下一集_button"));
            if(audioManager==null) return;
            ChapterPlayInfo chapterPlayInfo = audioManager.getService();
            List<BookChapter> chapters = mediaLoader.getChapters();
            int currentIndex =chapterPlayInfo!=null?chapterPlayInfo.getChapterIndex2():mediaLoader.getReadRecord().getChapterIndex();
            int nextIndex = currentIndex + 1;
            if (nextIndex >= chapters.size()) return;
            BookChapter nextChapter=  chapters.get(nextIndex);

            AutoBuyException autoBuyException = checkChapterPurchase(nextChapter);
            if(autoBuyException!=null){
                showSingleBuyPopup(nextChapter, autoBuyException.getStatus());
                return;
            }
            setCurrentChapter(nextIndex);
            boolean running = ensureServiceRunning("onNextClick()");
            if (!running) return;

            audioManager.playChapter(nextIndex, nextChapter);
            playbackView.showLoadingPro("onNextClick()");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /********************************************
     * onPreviousClick
     ********************************************/
    @Override
    public void onPreviousClick() {
        // Mirror of onNextClick going back one chapter. At index 0 the previous index is -1 and
        // the tap only writes its stats record.
        try {
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,buildEpisodeParams(),"上一集_button"));
            if (audioManager == null) return;
            ChapterPlayInfo chapterPlayInfo = audioManager.getService();
            List<BookChapter> chapters = mediaLoader.getChapters();
            int currentIndex =chapterPlayInfo!=null?chapterPlayInfo.getChapterIndex2():mediaLoader.getReadRecord().getChapterIndex();
            int preIndex = currentIndex - 1;
            if (preIndex < 0) return;
            BookChapter preChapter=  chapters.get(preIndex);

            AutoBuyException autoBuyException = checkChapterPurchase(preChapter);
            if(autoBuyException!=null){
                showSingleBuyPopup(preChapter, autoBuyException.getStatus());
                return;
            }

            setCurrentChapter(preIndex);
            boolean running = ensureServiceRunning("onPreviousClick()");
            if (!running) return;
            audioManager.playChapter(preIndex, preChapter);
            playbackView.showLoadingPro("onPreviousClick()");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /********************************************
     * onPlayOrPauseClick
     ********************************************/
    @Override
    public void onPlayOrPauseClick(boolean isPlayOrPause) {
        // Does not start or pause playback itself. It makes sure the service is running and then
        // re-checks the current chapter; if that chapter still needs payment, it calls the
        // service's resume and opens the buy popup for it. The stats target follows isPlayOrPause.
        try {
            boolean running = ensureServiceRunning("onPlayOrPauseClick(" + isPlayOrPause + ")");
            if (!running) return;
            AutoBuyException autoBuyException = checkChapterPurchase(getCurrentChapter());
            if(autoBuyException!=null){
                if(audioManager!=null){
                    audioManager.resume();
                }
                showSingleBuyPopup(autoBuyException.getChapter(), autoBuyException.getStatus());
            }
            String target = isPlayOrPause?"播放_button":"暂停_button";
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,buildEpisodeParams(),target));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /********************************************
     * onFastForwardClick
     ********************************************/
    @Override
    public void onFastForwardClick(boolean isForward) {
        // Only ensures the service is running and records which direction was tapped; the seek
        // itself is not performed here.
        try {
            boolean running = ensureServiceRunning("onFastForwardClick(" + isForward + ")");
            if (!running) return;
            String target = isForward?"快进_button":"快退_button";
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,buildEpisodeParams(),target));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /********************************************
     * onScrubClick
     ********************************************/
    @Override
    public void onScrubClick() {
        // Records the scrub tap and restarts the service if needed; the position change is not
        // handled here.
        try {
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,buildEpisodeParams(),"进度_button"));
            boolean running = ensureServiceRunning("onScrubClick()");
            if (!running) return;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null whenever any link from service to chapter is missing. buildAudioStatRecord then
     * leaves the action params unset rather than writing an empty map.
     */
    private Map<String,Object> buildEpisodeParams() {
        PlayerControl p = audioManager;
        if(p==null) return null;
        if(p.getService()==null) return null;
        if(p.getService().getChapterInfo()==null) return null;
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("episodeName",p.getService().getChapterInfo().getTitle());
        return extras;
    }

    /**
     * Builds the task queued by ensureServiceRunning. It looks up the service instance when it
     * runs rather than when it is built, because at queue time the service is not yet running.
     */
    private Runnable buildServiceTask(){
        return new Runnable() {
            @Override
            public void run() {
                PlayerControl audioManager = AudioPlayService.getInstance();
                if(audioManager!=null){
                    audioManager.skipPrevious();
                }
            }
        };
    }


    /**
     * Moves the saved position to the start of the given chapter, with showable index reset to 0,
     * and persists it. It does nothing before mediaLoader exists.
     */
    private void setCurrentChapter(int currentIndex){
        if(mediaLoader!=null){
            mediaLoader.getReadRecord().setChapterIndex(currentIndex);
            mediaLoader.getReadRecord().setShowableIndex(0);
            mediaLoader.saveReadRecord();
        }
    }

    /********************************************
     * ensureServiceRunning
     ********************************************/
    private boolean ensureServiceRunning(String s) {
        // Returns true only when the service is already running. Otherwise it calls resume on any
        // bound manager, shows the spinner with the caller's label, queues one buildServiceTask
        // for ensureWebView to run later, marks Starting and starts the service, then returns
        // false so the caller drops its action. While the state is Starting it returns false
        // without queuing, so repeated taps during one start queue a single task.
        if (playState == PlaybackState.Starting) return false;
        if (!AudioPlayService.isServiceRunning()) {
            if(audioManager!=null){
                audioManager.resume();
            }
            dismissHelpDialog();
            playbackView.showLoadingPro(s);
            pendingTasks.offer(buildServiceTask());
            playState = PlaybackState.Starting;
            AudioPlayService.start(this,getClass());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null when the chapter may play: no loader, no chapter, a chapter that needs no
     * payment, a STATUS_OK pay status, or any exception during the check. Otherwise it returns an
     * AutoBuyException with the pay status, and records the chapter and its getTmpChapterIndex
     * value as pending so a later single purchase can replay it.
     */
    private AutoBuyException checkChapterPurchase(BookChapter chapter){
        if(mediaLoader==null||chapter==null) return null;
        AutoBuyException autoBuyException = null;
        try {
            int currentIndex = chapter.getTmpChapterIndex();
            if (mediaLoader.needsPayment(chapter)) {
                int payStatus = mediaLoader.checkPayStatus(chapter);
                if (payStatus != DownloadOnlineFreeBookTask.STATUS_OK) {
                    autoBuyException = new AutoBuyException(payStatus, chapter, currentIndex);
                    pendingChapter = chapter;
                    pendingChapterIndex = currentIndex;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return autoBuyException;
    }

    /**
     * Prefers the service's playing chapter and index, and falls back to the read record's index
     * into the loader's list. The index is stored on the chapter so checkChapterPurchase can
     * record it as pendingChapterIndex.
     */
    private BookChapter getCurrentChapter(){
        BookChapter chapter;
        int index;
        ChapterPlayInfo chapterPlayInfo;
        if(audioManager!=null&&(chapterPlayInfo = audioManager.getService())!=null) {
            chapter = chapterPlayInfo.getChapterInfo();
            index = chapterPlayInfo.getChapterIndex2();
        }else{
            index = mediaLoader.getReadRecord().getChapterIndex();
            chapter = mediaLoader.getChapters().get(index);
        }
        chapter.setTmpChapterIndex(index);
        return  chapter;
    }


    // ==================== 点击事件 ===================

    /********************************************
     * onClick
     ********************************************/
    @Override
    public void onClick(View view) {
        // Fixed header views are matched by reference and popup rows by id, because the popups are
        // inflated anew each time with this activity as their listener. The timer rows map to
        // minutes and the close row to -1, which setSleepTimer treats as cancel.
        super.onClick(view);
        if(view == closeIv) {
            handleClose();
        }else if(view==moreIv){
            // The flag flips before the animation, and the more popup opens only when the opening
            // rotation ends.
            moreOpen = !moreOpen;
            animateMoreIcon();
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,null,"更多_button"));
        } else if(view == downloadTv){
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,null,"下载_button"));
            DroidUtil.reportEventWithKeyValue("Player_Download_Click", "《" + book.getBookTitle() + "》");
            openBatchDownload();
        }else if(view == commentTv){
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,null,"评论_button"));
            DroidUtil.reportEventWithKeyValue("Player_Comment_Click", "《" + book.getBookTitle() + "》");
            openCommunity();
        }else if(view == shareTv){
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,null,"分享_button"));
            DroidUtil.reportEventWithKeyValue("Player_Share_Click", "《" + book.getBookTitle() + "》");
            shareBook();
        }else if(view.getId()==R.id.popup_audio_play_more_look_detail){
            openBookDetails();
        }else if(view.getId()==R.id.popup_audio_play_more_auto_pay){
            toggleAutoPay();
        }else if(view.getId()==R.id.popup_audio_play_custom_time_15){
            setSleepTimer(15);
        }else if(view.getId()==R.id.popup_audio_play_custom_time_30){
            setSleepTimer(30);
        }else if(view.getId()==R.id.popup_audio_play_custom_time_60){
            setSleepTimer(60);
        }else if(view.getId()==R.id.popup_audio_play_custom_time_90){
            setSleepTimer(90);
        }else if(view.getId()==R.id.popup_audio_play_custom_time_close){
            setSleepTimer(-1);
        } else if(view.getId()==R.id.popup_audio_play_single_buy_one){
           TextView textView = (TextView) view;
           DroidUtil.reportEventWithKeyValue("Read_Single_Click", textView.getText()+DroidUtil.getBookTypeSuffix(book));
           dismissPopup();
           StatUploader.addToDB(buildAudioStatRecord(ActionType.click,null,"购买_button").setPage(PageName.signle_buy.name()).addParamForAction("title",textView.getText()));
           // pendingChapter was recorded by checkChapterPurchase or onLoadError before this popup
           // was shown.
           purchaseChapter(pendingChapter.getId());
       }else if(view.getId()==R.id.popup_audio_play_single_buy_more_than){
            TextView textView = (TextView) view;
            DroidUtil.reportEventWithKeyValue("Read_Batch_Pur_Click", textView.getText() + DroidUtil.getBookTypeSuffix(book));
            dismissPopup();
            onBatchBuyClick();
        }
    }

    /**
     * Buys one chapter by id for the loader's book. It first records signle_buy as the buy type,
     * so getCoinPrice can retry the same purchase after a recharge. On success it stores the
     * checkbox's auto-buy choice, passes getStartChapterId() to the loader's markPending, replays
     * the pending chapter and refreshes the coin balance. A ParseException opens recharge with the
     * total pay and shows the recharge dialog; a cancellation ends silently.
     */
    private void purchaseChapter(String cid){
        // Without a network connection nothing is sent and the buy type is left unchanged.
        if(!NetworkUtil.isAvailable(this)){
            showNetWorkDialog("提示", "网络已断开,请设置网络");
            return;
        }
        setBuyType(BuyType.signle_buy);
        new BuyChapterTask(this, mediaLoader.getBook(), cid){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleSuccess((CoinPurchase) o);
            }
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("处理中...");
            }

            protected void handleSuccess(CoinPurchase t) throws Exception {
                if(t==null) return;
                boolean autoPay = false;
                if(autoPayCheckBox!=null){
                    autoPay = autoPayCheckBox.isChecked();
                    PathUtil.setOnLineAutoBuyFlag(getBook().getBookID(),autoPay);
                }
                mediaLoader.markPending(getStartChapterId());
                ToastUtil.show(getApplicationContext(), "购买成功!");
                // The pending chapter is replayed only when a player is bound; otherwise the
                // purchase is recorded and playback stays where it was.
                if(audioManager!=null&&pendingChapter!=null)
                    audioManager.playChapter(pendingChapterIndex,pendingChapter);

                String autoBuy = autoPay?"开启":"关闭";
                StatUploader.addToDB(buildAudioStatRecord(ActionType.purchase,null,"自动购买_button").setPage(PageName.signle_buy.name()).addParamForAction("autoBuy",autoBuy));
                StatUploader.addToDB(buildAudioStatRecord(ActionType.purchase,null,"金币消耗").setPage(PageName.signle_buy.name()).addParamForAction("gold",t.getBuyCoin()+t.getBuyCoupon()));
                refreshUserGold(getLoginUserId());
            }
            @Override
            protected void onException(Exception e) throws RuntimeException {
                if(e instanceof OperationCanceledException){
                    return;
                }else if(e instanceof ParseException){
                    Bundle b = new Bundle();
                    b.putString("CLS_NAME", AudioPlayActivity.class.getName());
                    b.putString("BUY_TYPE", BuyType.signle_buy.name());
                    openRechargeWithArgs(getTotalPay(), 1, b);
                    if (batchBuyLayout.getVisibility() == View.VISIBLE) {
                        hideBatchDialog();
                    }
                    showRechargeDialog();
                    return;
                }
                super.onException(e);
            }
            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }


    private void dismissHelpDialog(){

    }

    /********************************************
     * executeEvent
     ********************************************/
    @Override
    public void executeEvent(AppEvent event) {
        // On WHAT_RECHARGE_SUCCESS it works on the UI thread. It closes the recharge layout, then
        // records a purchase stat from the event extras _gold_ and _money_. Missing or non-numeric
        // extras throw inside the second try and skip only the stat, so the layout still closes.
        super.executeEvent(event);
        if(event.getWhat()==SettingService.WHAT_RECHARGE_SUCCESS){
            postRunOnUi(new UITask(this,event) {
                @Override
                public void run() {
                    try {
                        AudioPlayActivity.this.closeRechargeLayout(new String[]{"1"});
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    try {
                        AppEvent appEvent1 = (AppEvent) getData();
                        if(appEvent1!=null){
                            Map<String, String> extra = appEvent1.getExtra();
                            if(extra!=null){
                                if(book!=null){
                                    String fromSource = book.getFromSource();
                                    PurchaseRecord pr =  PurchaseRecord.createByRecharge3(book.getBookID(), fromSource, AudioPlayActivity.this.getBook().getFromMap());
                                    pr.setGold(Integer.parseInt(extra.get("_gold_")));
                                    pr.setMoney(Float.parseFloat(extra.get("_money_")));
                                    StatUploader.submit(pr);
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }
    }


    /********************************************
     * openCommunity
     ********************************************/
    private void openCommunity() {
        // Opens the book's community page in a web view through a token-checked URL built for the
        // book id; it does nothing without a book.
        if(book==null)return;
        String urlString= UrlInfo.makeCheckTokenUrl("http://m.example/client/community/home/",book.getBookID());
        Intent intent = WebViewActivity.createIntent(this, book.getBookTitle(), urlString, false);
        startActivity(intent);
    }

    /********************************************
     * shareBook
     ********************************************/
    private void shareBook() {
        // Compresses the current cover off the UI thread with compressImage(coverBitmap, 32), then
        // fills the share helper and shows its dialog. The previous share bitmap is recycled just
        // before the new one replaces it, and the new one is kept so onDestroy can recycle it.
        if(book==null) return;
        new BackgroundTask(){
            @Override
            protected Object doInBackground() throws Exception {
                return compressCover();
            }

            @Override
            protected void onSuccess(Object o) {
                handleSuccess((Bitmap) o);
            }

            protected Bitmap compressCover() throws Exception {
                return BitmapUtils.compressImage(coverBitmap,32);
            }

            protected void handleSuccess(Bitmap bitmap){
                super.onSuccess(bitmap);
                recycleBitmap(shareBitmap);
                String shareContent=shareHelper.buildBookShareText(book);
                String s= ShareHelper.buildBookShareUrl(book);
                shareHelper.setShareContentWithBitmap(shareContent,s,bitmap);
                shareHelper.setBookId(book.getBookID());
                shareHelper.setShareTitle(book.getBookTitle());
                shareHelper.setBookShareInfo(book.toBookItem());
                shareHelper.showShareDialog();
                shareBitmap = bitmap;
            }
        }.execute();
    }

    private void openBookDetails() {
        if(book==null) return;
        StatUploader.addToDB(buildAudioStatRecord(ActionType.click,null,"查看音频详情_button"));
        startActivity(BookDetailsActivity.createIntent(this,book, AudioPlayActivity.class.getSimpleName()));
        dismissPopup();
    }

    /**
     * Flips the per-book auto-buy flag from its effective value. Example: a book never toggled
     * reads as enabled, so the first tap records a close and stores false. It then closes the
     * popup and shows the toast.
     */
    private void toggleAutoPay() {
        if(StringUtil.isEmpty(bookId)) return;
        boolean enable = isAutoPayEnabled(bookId);
        String target = enable?"关闭自动购买_button":"开启自动购买_button";
        StatUploader.addToDB(buildAudioStatRecord(ActionType.click,null,target));
        PathUtil.setOnLineAutoBuyFlag(bookId, !enable);
        dismissPopup();
        showAutoPayToast();
    }

    /**
     * Auto-buy defaults to on; the stored value is read only when the per-book flag file exists.
     * Example: a book never toggled reports true.
     */
    private boolean isAutoPayEnabled(String bookId) {
        boolean enable = true;
        String path = PathUtil.getBuyFlagAutoPath(bookId);
        boolean exist = FileUtil2.fileExist(path);
        if(exist){
            enable = PathUtil.isAutoBuy(bookId);
        }
        return enable;
    }

    /**
     * A value of -1 cancels: it calls play() on the service and resets the label. Other values
     * store the minutes and register this activity through setCallback. Nothing happens, and the
     * popup stays open, when the service is not running or no player is bound.
     */
    private void setSleepTimer(int minute) {
        if(!AudioPlayService.isServiceRunning())  return;
        if(audioManager!=null) {
            if (minute == -1) {
                audioManager.play();
                playbackView.setTimerText("关闭定时");
            } else {
                timerMinutes = minute;
                audioManager.setCallback(minute, this);
            }

            String label = minute==-1?"关闭定时":minute+"分钟";
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("time",label);
            StatUploader.addToDB(buildAudioStatRecord(ActionType.click,map,"关闭定时"));
            DroidUtil.reportEventWithKeyValue("Player_Timing",label);
            dismissPopup();
        }
    }

    /**
     * Also clears the field, so the next popup builder does not try to dismiss it again.
     */
    private void dismissPopup(){
        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /********************************************
     * onError2,更新定时关闭文字
     ********************************************/
    @Override
    public void onError2(String msg) {
        // Writes whatever text the service reports into the timer label.
        playbackView.setTimerText(msg);
    }

    /********************************************
     * open BatchDownload
     ********************************************/
    private void openBatchDownload()  {
        try {
            // Batch download starts from onStart2's index, the chapter currently playing or saved,
            // not the next one.
            Intent intent = BatchDownloadActivity.newIntentByChapterIndex(this, mediaLoader.getBook(), onStart2());
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*************** animate **********************/

    private void animateMoreIcon() {
        // Rotates the icon from 0 to 90 degrees when opening and back when closing, over 300 ms.
        // Closing the popup sets moreOpen to false and calls this again, so the reverse rotation
        // plays without reopening the popup.
        moreIv.clearAnimation();
        ObjectAnimator oa = null;
        if(moreOpen){
            oa = ObjectAnimator.ofFloat(moreIv,"rotation",0f,90f);
        }else{
            oa = ObjectAnimator.ofFloat(moreIv,"rotation",90f,0f);
        }
        oa.setDuration(300);
        oa.start();
        oa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(moreOpen){
                    showMorePopup();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /*************** popup **********************/

    private void showMorePopup(){
        // Builds the full-screen, focusable more-options popup, replacing any popup already open.
        // A tap on the padded root dismisses it, and the auto-pay row's label follows
        // isAutoPayEnabled.
        initInflater();
        View popupView=this.inflater.inflate(
                R.layout.popup_audio_play_more, null);
        int dp15 = DensityUtil.dip2px(this, 15);
        int dp34 = DensityUtil.dip2px(this,34);
        // Top padding clears the status bar plus 34 dp, and right padding is 15 dp plus a third of
        // it. Example: at 2x density dp15 is 30 px, so the right padding is 30 + 10 = 40 px.
        popupView.setPadding(0,dp34+getStatusBarHeight(), dp15 + (dp15 / 3),0);
        int screenHeight = SupperApplication.getScreenHeight();
        popupView.findViewById(R.id.popup_audio_play_more_look_detail).setOnClickListener(this);
        popupView.findViewById(R.id.popup_audio_play_more_auto_pay).setOnClickListener(this);
        autoPayDescTv = (TextView)popupView.findViewById(R.id.popup_audio_play_more_auto_pay_desc);
        boolean autoPay = isAutoPayEnabled(bookId);
        String label = autoPay?"关闭自动购买":"开启自动购买";
        autoPayDescTv.setText(label);
        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        this.popupWindow = new PopupWindow(popupView,
                LayoutParams.MATCH_PARENT,
                screenHeight, true);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
                (Bitmap) null));
        this.popupWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popupWindow.setAnimationStyle(R.style.PopupWindowAnimation_alpha);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                moreOpen=false;
                animateMoreIcon();
            }
        });
        this.popupWindow.setClippingEnabled(false);
        this.popupWindow.showAtLocation(
                mGlobalView,
                0,
                0, 0);
    }

    /**
     * Places the timer menu just above the tapped control by padding a full-screen view. Bottom
     * padding is the screen height minus the tap's y, and right padding is the width minus x minus
     * 20 dp plus a fifth and a tenth of it. Example: at 2x, dp20 is 40 px; width 1080, x 900 gives
     * 1080 - 900 - 40 - 8 - 4 = 128 px, and height 1920, y 1700 gives a bottom of 220 px.
     */
    private void showTimerPopup(int chapterCount,int[] location) {
        initInflater();
        View popupView = inflater.inflate(R.layout.popup_audio_custom_time, null);
        int dp20 = DensityUtil.dip2px(this, 20);

        int screenHeight = SupperApplication.getScreenHeight();
        int bottom = screenHeight - location[1];
        popupView.setPadding(0, 0, SupperApplication.getScreenWidth() - location[0] - dp20 - dp20 / 5 - dp20 / 10, bottom);

        popupView.findViewById(R.id.popup_audio_play_custom_time_15).setOnClickListener(this);
        popupView.findViewById(R.id.popup_audio_play_custom_time_30).setOnClickListener(this);
        popupView.findViewById(R.id.popup_audio_play_custom_time_60).setOnClickListener(this);
        popupView.findViewById(R.id.popup_audio_play_custom_time_90).setOnClickListener(this);
        View itemClose = popupView.findViewById(R.id.popup_audio_play_custom_time_close);
        View closeDivider = popupView.findViewById(R.id.popup_audio_play_custom_time_close_divider);
        itemClose.setOnClickListener(this);
        if(chapterCount!=0){
            closeDivider.setVisibility(View.VISIBLE);
            itemClose.setVisibility(View.VISIBLE);
        }else{
            closeDivider.setVisibility(View.GONE);
            itemClose.setVisibility(View.GONE);
        }
        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, screenHeight, true);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation_alpha);
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(mGlobalView, 0, 0, 0);
    }


    /**
     * Builds the one-chapter purchase sheet. The button text depends on whether status is
     * STATUS_NOT_COIN_TOO_LITTLE, the struck-through list price is hidden when the computed pay
     * equals it, and it adds the discount label, the current balance and an auto-buy checkbox that
     * is stored as soon as it changes. The root layout's empty click listener absorbs taps, so
     * only the surrounding area dismisses the sheet.
     */
    private void showSingleBuyPopup(BookChapter chapterInfo,int status){
        if(chapterInfo==null) return;
        StatUploader.addToDB(buildAudioStatRecord(ActionType.view,null,"页面").setPage(PageName.signle_buy.name()));
        DroidUtil.reportEventWithKeyValue("Read_Single_PV", "音频");
        initInflater();
        View popupView = inflater.inflate(R.layout.popup_audio_play_single_buy, null);
        int screenHeight = SupperApplication.getScreenHeight();

        TextView one=(TextView) popupView.findViewById(R.id.popup_audio_play_single_buy_one);
        one.setOnClickListener(this);
        if(status==DownloadOnlineFreeBookTask.STATUS_NOT_COIN_TOO_LITTLE) {
            one.setText("余额不足，充值并购买");
        }else{
            one.setText("购买本集");
        }

        StatRecord sr1 = buildAudioStatRecord(ActionType.view,null,"购买_button").addParamForAction("title",one.getText());
        sr1.setPage(PageName.signle_buy.name());
        sr1.addParamForAction("chapterName",chapterInfo.getName());
        StatUploader.addToDB(sr1);
        popupView.findViewById(R.id.popup_audio_play_single_buy_more_than).setOnClickListener(this);

        TextView dialogTitleTv = (TextView)popupView.findViewById(R.id.popup_audio_play_single_buy_title);
        dialogTitleTv.setText(chapterInfo.getTitle());

        int price = chapterInfo.getCoin();
        TextView priceTv = (TextView)popupView.findViewById(R.id.popup_audio_play_single_buy_price_old);
        Paint paint = priceTv.getPaint();
        paint.setFlags(paint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceTv.setText(String.format(Locale.getDefault(),"%d 金币",price));

        PurchaseInfo purchaseInfo = R2aActivity.calcChapterPayInfo(chapterInfo, price, book);
        int payNum = purchaseInfo.getPayNum();
        // Example: coin 100 with a computed payNum of 80 shows 100 struck through next to 80; when
        // both are 100, only the pay line shows.
        priceTv.setVisibility(price==payNum?View.GONE:View.VISIBLE);

        TextView discountPriceTv = (TextView)popupView.findViewById(R.id.popup_audio_play_single_buy_price_discount_text);
        discountPriceTv.setText(formatDiscount(purchaseInfo));

        TextView payTv = (TextView)popupView.findViewById(R.id.popup_audio_play_single_buy_price);
        payTv.setText(String.format(Locale.getDefault(),"%d 金币",(int) payNum));

        TextView remainderTv = (TextView)popupView.findViewById(R.id.popup_audio_play_single_buy_balance);
        remainderTv.setText(buildBalanceText());
        autoPayCheckBox = (CheckBox) popupView.findViewById(R.id.popup_audio_play_single_buy_auto_pay);
        autoPayCheckBox.setChecked(isAutoPayEnabled(bookId));
        autoPayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PathUtil.setOnLineAutoBuyFlag(bookId, isChecked);
            }
        });

        popupView.findViewById(R.id.popup_audio_play_single_buy_root_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { }
        });

        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(popupView,
                LayoutParams.MATCH_PARENT,
                screenHeight, true);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
                (Bitmap) null));
        popupWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation_alpha);
        popupWindow.setClippingEnabled(false);
        popupWindow.setOutsideTouchable(true);

        if(SupperApplication.hasNavigationBar()){
            View rootView = popupView.findViewById(R.id.popup_audio_nav_bar_height_tv);
            rootView.setVisibility(View.VISIBLE);
            int height = SupperApplication.getNavigationBarHeight();
            // A reported navigation bar height of 200 px or more is replaced by 50 dp before the
            // spacer is sized.
            height = height>=200?DensityUtil.dip2px(this,50):height;
            BitmapUtils.setLayoutParamsByPX(rootView,-1,height);
        }

        popupWindow.showAtLocation(mGlobalView, 0, 0, 0);
    }

    /**
     * Shows whole coins only; the gold value is truncated to int. Example: 120 gold and 0 coupons
     * gives "120 金币", while 30 coupons on a book that is not coin-only gives "120 金币 + 30 代金券". It
     * returns "0金币" without a user or loader.
     */
    private String buildBalanceText() {
        UserInfo userInfo = AppPreferences.getUserInfo();
        if(userInfo==null||mediaLoader==null) return "0金币";
        Book book = mediaLoader.getBook();
        int gold = (int) userInfo.getAndroidGoldNum();
        int coupon = userInfo.getCoupon();
        if(book.paySupportCoinOnly()||coupon==0){
            return String.format(Locale.getDefault(),"%d 金币", gold);
        } else {
            return String.format(Locale.getDefault(),"%d 金币 + %d 代金券", gold, coupon);
        }
    }

    /********************************************
     * getCurrentChapterIndex
     ********************************************/
    @Override
    public int getCurrentChapterIndex() {
        // With service data it returns the index after the playing one, capped at the last
        // chapter. Example: playing 4 of 10 gives 5, and playing 9 gives min(10, 9) = 9. Without
        // service data it returns the saved index itself, without the increment.
        if(audioManager!=null){
            ChapterPlayInfo cpi=audioManager.getService();
            if(cpi!=null){
                int currentIndex=cpi.getChapterIndex2();
                int lastChapterIndex = cpi.getChapterCount()-1;
                return Math.min(currentIndex + 1, lastChapterIndex);
            }
        }
        return mediaLoader.getReadRecord().getChapterIndex();
    }

    /********************************************
     * getChapterAt
     ********************************************/
    @Override
    public BookChapter getChapterAt(int chapterIndex) {
        // Returns null for an index outside the loader's list or when no loader exists yet.
        BookChapter bookChapter=null;
        try {
            bookChapter=mediaLoader.getChapters().get(chapterIndex);
        }catch (Exception e){
            e.printStackTrace();
        }
        return bookChapter;
    }

    /********************************************
     * getBook
     ********************************************/
    @Override
    public Book getBook() {
        return book;
    }

    /********************************************
     * onStart2
     ********************************************/
    public int onStart2() {
        // Unlike getCurrentChapterIndex, this returns the playing or saved index itself, without
        // the increment.
        if(audioManager!=null&&audioManager.getService()!=null){
            return audioManager.getService().getChapterIndex2();
        }else {
            return mediaLoader.getReadRecord().getChapterIndex();
        }
    }

    /********************************************
     * getChapterCount
     ********************************************/
    @Override
    public int getChapterCount() {
        // Returns 0 when the loader or its list is not available.
        int i=0;
        try {
            i=mediaLoader.getChapters().size();
        }catch (Exception e){
            e.printStackTrace();
        }
        return i;
    }


    private void showAutoPayToast() {
        // Reads the stored flag with PathUtil.isAutoBuy right after toggleAutoPay has written it,
        // so the toast matches the new value.
        boolean autoPay = PathUtil.isAutoBuy(bookId);
        LayoutInflater inflater = LayoutInflater.from(this);
        View toastRoot = inflater.inflate(R.layout.toast_book_reading, null);
        TextView top_Desc_Tv = (TextView) toastRoot.findViewById(R.id.toast_book_reading_tv);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_audio_play_auto_pay_gou);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        top_Desc_Tv.setCompoundDrawablePadding(DensityUtil.dip2px(this,12));
        top_Desc_Tv.setCompoundDrawables(null,drawable,null,null);
        String topText = autoPay?"已开启自动购买":"已关闭自动购买";
        top_Desc_Tv.setText(topText);
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastRoot);
        toast.show();
    }

    /**
     * Non-online books get unknow, so handleClose never offers them to the shelf. For online books
     * a background task first sets the state from checkPaid while caching chapters, and its
     * onSuccess then overwrites it from the task's Boolean result.
     */
    private void checkLocalState(Book book){
        if(book.getBookType()!= Book.BookType.ONLINE){
            localState = ExistsState.unknow;
            return;
        }
        new CacheChaptersTask(this,book){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleSuccess((Boolean) o);
            }

            @Override
            public Object run() throws Exception {
                return cacheChapters();
            }

            @Override
            public Boolean cacheChapters() throws Exception {
                boolean b =  checkPaid();
                localState = b?ExistsState.exists: ExistsState.unexists;
                return super.cacheChapters();
            }

            protected void handleSuccess(Boolean bool) throws Exception {
                super.onSuccess(bool);
                localState = bool?ExistsState.exists: ExistsState.unexists;
            }
        }.execute();
    }

    /**
     * Every stat from this screen uses the same page name, the caller's page key as parent and the
     * book id extras. A non-null object is serialized to JSON as action params, and null leaves
     * them unset.
     */
    private StatRecord buildAudioStatRecord(ActionType actionType,Object object,String target){
        StatRecord sr = StatRecord.getNewInstance();
        sr.setPage(PageName.ting_shu_bo_fang.name());
        sr.setParentPage(getPageKey());
        sr.addParamForPage(getBehaviorExtras());
        sr.setAction(actionType.name());
        if(object!=null) {
            String json = JsonUtil.getGson().toJson(object);
            sr.setActionParams(json);
        }
        sr.setTarget(target);
        return sr;
    }

    @Override
    public Map<String, Object> getBehaviorExtras() {
        Map<String,Object> extra = new HashMap<String, Object>();
        String bId = bookId;
        if(book!=null)bId = book.getBookID();
        extra.put("book_id",bId);
        return extra;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event goes to handleClose; repeats from a held key fall through to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Three outcomes. If the state is unexists and the loader has pending items, the book is saved
     * without asking. If the state is unexists and nothing is pending, a confirm dialog appears
     * (OK saves, cancel calls finishWithBookTask) and a view stat records the playing chapter id.
     * Anything else, including unknow, simply finishes.
     */
    private void handleClose(){
        if(book!=null&&localState== ExistsState.unexists&&mediaLoader!=null&&mediaLoader.getPendingCount()>0){
            saveBooks(true);
        }else {
            if(book!=null&&localState== ExistsState.unexists){
                SupperActivity.showConfirmDialog(AudioPlayActivity.this, "提示", "喜欢本书就放入书架吧！", null, new ConfirmDialog.DialogCallback() {
                    @Override
                    public void onOK(Bundle extras) {
                        StatRecord sr = buildAudioStatRecord(ActionType.click,null,"加入书架_button");
                        try {
                            // Reaching the playing chapter can fail when no player is bound; the
                            // stat is then written without chapter_id.
                            ChapterPlayInfo chapterPlayInfo = audioManager.getService();
                            String chapterId =chapterPlayInfo.getMediaChapter().getChapterId();
                            sr.addParamForAction("chapter_id", chapterId);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        StatUploader.addToDB(sr);
                        saveBooks(true);
                    }
                    @Override
                    public void onCancel(Bundle extras) {
                        finishWithBookTask();
                    }
                });
                StatRecord sr = buildAudioStatRecord(ActionType.view,null,"加入书架_button");
                try {
                    ChapterPlayInfo chapterPlayInfo = audioManager.getService();
                    String chapterId =chapterPlayInfo.getMediaChapter().getChapterId();
                    sr.addParamForAction("chapter_id", chapterId);
                }catch (Exception e){
                    e.printStackTrace();
                }
                StatUploader.addToDB(sr);
            }else{
                finish();
            }
        }
    }

    /********************************************
     * onBooksSaved
     ********************************************/
    @Override
    protected void onBooksSaved() {
        super.onBooksSaved();
        // The shelf's last-book marker is updated only when a book is known.
        if(getBook()!=null) {
            BookShelfFragment.setLastBookId(getBook().getBookID());
        }
    }


    /********************************************
     * onChaptersSelected,章节加载成功后，处理音频的章节
     ********************************************/
    @Override
    protected void onChaptersSelected(Book book, List<BookChapter> _409Chapters) {
        // Marks each returned chapter id as pending in the loader, then refreshes the coin
        // balance. A null or empty list changes nothing.
        super.onChaptersSelected(book,_409Chapters);
        if(book==null) return;
        if(_409Chapters==null) return;
        if(_409Chapters.size()==0) return;
        for (int i=0;i<_409Chapters.size();i++){
            BookChapter chapter= _409Chapters.get(i);
            mediaLoader.markPending(chapter.getId());
        }
        refreshUserGold(getLoginUserId());
    }

    // Not getUserId(): ContextWrapper.getUserId() is public from API 34 and may not be narrowed.
    private String getLoginUserId(){
        UserInfo userInfo = AppPreferences.getUserInfo();
        if(userInfo==null) return null;
        return userInfo.getUserID();
    }

    /********************************************
     * refreshGoldNumCallBack
     ********************************************/
    private void refreshGoldNum(BookChapter chapterInfo, int status) {
        // Syncs the user's gold without VIP data, then shows the buy popup in onFinally. The popup
        // therefore appears whether or not the sync succeeds, with the fresh balance when it does,
        // and nothing happens without a logged-in user.
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo == null) return;
        String userId = userInfo.getUserID();
        new SyncUserGoldTask(this,userId,"AudioPlayActivity->refreshGoldNumCallBack()"){
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                showSingleBuyPopup(chapterInfo,status);
            }
        }.setSyncVip(false).execute();
    }

    /**
     * Scales the discount to tenths and prints it whole when it rounds exactly. Example: 0.5
     * becomes 5.0, (int)5.5 is 5 and equal, so "5折"; 0.75 becomes 7.5, (int)8.0 is 8 and not
     * equal, so "7.5折". Zero or less gives "". The VIP suffix is added only when the scaled value
     * is exactly 8 and VIP free time is positive.
     */
    private String formatDiscount(PurchaseInfo purchaseInfo) {
        float discount = purchaseInfo.getDiscount();
        String r = "";
        if (discount * 10 > 0) {
            discount = discount * 10;
            int s = (int) (0.5f + discount);
            String str = discount == s ? (s + "") : (discount + "");
            VipInfo vipInfo = AppPreferences.getVipInfo();
            boolean isVip = vipInfo != null && vipInfo.getVipFreeTime() > 0;
            r = r + str + "折";
            if (discount == 8 && isVip) {
                r = r + "(VIP专享)";
            }
        }
        return r;
    }


    /**
     * Continues startup by the two shelf checks. If neither holds, it proceeds straight to
     * ensureWebView. If both hold, it reloads the book and then fetches chapter updates. If only
     * needsChapterUpdate holds, it fetches updates; if only hasNewVersion holds, it reloads the
     * book. Each path reaches ensureWebView, the delayed ones from their task's onFinally, and
     * stops early when the book is null.
     */
    private void checkChapterUpdates() {
        if(this.book==null){
            Logger.e(TAG2,"checkAndGetUpdateChapterInfoList(),book is null");
            return;
        }
        boolean a = BookShelfFragment.needsChapterUpdate(this.book);
        boolean b = BookShelfFragment.hasNewVersion(this.book);
        Logger.e(TAG2,"checkAndGetUpdateChapterInfoList(),a="+a+",b="+b);
        if(!a&&!b){
            ensureWebView();
        }else if(a&&b){
            new LoadBookTask(this,this.book.getBookID()){
                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    long chapterUpdateDate = BookShelfFragment.getChapterUpdateDate(AudioPlayActivity.this.book.getBookID());
                    fetchChapterUpdates(chapterUpdateDate);
                }
            }.execute();
        }else{
            if(a) {
                long chapterUpdateDate = BookShelfFragment.getChapterUpdateDate(this.book.getBookID());
                fetchChapterUpdates(chapterUpdateDate);
            }
            if(b){
                new LoadBookTask(this,this.book.getBookID()){
                    @Override
                    protected void onFinally() throws RuntimeException {
                        super.onFinally();
                        ensureWebView();
                        BookShelfFragment.sendRefreshEvent();
                    }
                }.execute();

            }
        }
    }

    /**
     * Fetches chapters changed since chapterUpdateDate. ensureWebView and the shelf refresh run in
     * onFinally, so startup continues even when the update request fails.
     */
    private void fetchChapterUpdates(long chapterUpdateDate) {
        new ChapterUpdateTask(this, book, chapterUpdateDate){
            @Override
            protected void onSuccess(List<BookChapter> o) throws Exception {
                handleSuccess(o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
            }

            protected void handleSuccess(List<BookChapter> chapterInfoList) throws Exception {
                super.onSuccess(chapterInfoList);
                Logger.e(tag, "章节更新成功！");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                ensureWebView();
                BookShelfFragment.sendRefreshEvent();
            }
        }.execute();
    }

    @Override
    protected int getCoinPrice(String p) {
            try {
                hideBuyDialog();
                hideBatchDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        UserInfo info = AppPreferences.getUserInfo();
        if(info!=null) {
            new SyncUserGoldTask(this, info.getUserID(), "AudioPlayActivity->handOnRecDialogClose(" + p + ")") {
                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    if(getBuyType() == BuyType.zenben_buy) {
                        startPurchase(book, mediaLoader.getReadRecord());
                    }else if(getBuyType()==BuyType.batch_buy){
                        batchBuy(getBatchCount());
                    }else if(getBuyType()==BuyType.signle_buy){
                        if(pendingChapter!=null){
                            purchaseChapter(pendingChapter.getId());
                        }
                    }
                }
            }.withDelay().execute();
        }
        return 1;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_test_audio;
    }

    /**
     * Loader handed to the shared service for this activity's book. At construction it moves the
     * read record to the intent's chapter_index, and it reports load errors back to whichever
     * activity it currently references, weakly held so the loader does not keep that activity
     * alive.
     */
    public static class MediaInfoLoaderImpl extends com.pelverix.audio.MediaInfoLoaderImpl {

        private final String loaderTag;

        /**
         * Reassigned by updateFrom; volatile so later reads see the replaced reference.
         */
        private volatile WeakReference<AudioPlayActivity> activityRef;

        public MediaInfoLoaderImpl(Book book, AudioPlayActivity activity) {
            super(book);
            loaderTag = "MediaInfoLoaderImpl";
            activityRef = new WeakReference<AudioPlayActivity>(activity);
            if(book!=null){
                // The intent's chapter applies only when it is 0 or more; otherwise the read
                // record keeps the position the base loader set.
                int chapterIndex = activity.getIntent().getIntExtra("chapter_index", -1);
                if(chapterIndex>=0){
                    getReadRecord().setChapterIndex(chapterIndex);
                }
            }
        }

        @Override
        public void onLoadError(Exception e, Bundle bundle) {
            // Expects chapter_index and chapter_info JSON in the bundle. A purchase-required
            // error, matched by exact class name so subclasses do not count, goes to the UI
            // thread: the activity records the chapter as pending, hides the spinner and refreshes
            // coins, which then opens the buy popup. Other errors only show a toast, with the full
            // message when AppConfig2 reports debug mode. Errors in this handling are printed, and
            // the original error is always logged.
            try {
                final int chapterIndex = bundle.getInt("chapter_index");
                String chapterJson = bundle.getString("chapter_info");
                final BookChapter chapter = JsonUtil.getGson().fromJson(chapterJson, BookChapter.class);
                AudioPlayActivity activity = activityRef.get();
                if(activity==null||activity.isSelfDestoryed()) return;
                if(e.getClass().getName().equals(AutoBuyException.class.getName())){
                    activity.postRunOnUi(new UITask(activity, e) {
                        @Override
                        public void run() {
                            AutoBuyException data = (AutoBuyException) getData();
                            AudioPlayActivity activity1 = MediaInfoLoaderImpl.this.activityRef.get();
                            if(isActivityAlive(activity1)){
                                activity1.pendingChapter = chapter;
                                activity1.pendingChapterIndex = chapterIndex;
                                activity1.playbackView.hideLoadingPro("onException()");
                                MediaInfoLoaderImpl.this.activityRef.get().refreshGoldNum(chapter, data.getStatus());
                            }
                        }
                    });
                }else if(AppConfig2.isDebugModel()){
                    ToastUtil.show(SupperApplication.getInstance(), ErrorUtils.getErrorMessage(e));
                }else{
                    ToastUtil.show(SupperApplication.getInstance(), "章节内容加载出错！");
                }
            }catch (Exception e2){
                e2.printStackTrace();
            }
            Logger.e("MediaInfoLoaderImpl", "err:", e);
        }

        // Takes over the activity reference of another loader of this type.
        @Override
        public void updateFrom(MediaInfoLoader loader) {
            if(loader==null) return;
            if(loader instanceof MediaInfoLoaderImpl){
                MediaInfoLoaderImpl other = (MediaInfoLoaderImpl) loader;
                // Copies the other loader's current referent; if that activity is already
                // collected, this loader ends up with an empty reference and ignores later errors.
                activityRef = new WeakReference<AudioPlayActivity>(other.activityRef.get());
            }
        }

        @Override
        public void onChapterChanged(BookChapter chapter) {
        }
    }
}
