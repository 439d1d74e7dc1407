package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.iflytek.cloud.SpeechUtility;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterEntry;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ReaderRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.BookNote;
import com.pelverix.model.UserInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.AddBookMarkTask;
import com.pelverix.task.CacheChaptersTask;
import com.pelverix.task.DownloadChapterTask;
import com.pelverix.task.online.BuyedBookIdsTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.TtsManager;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.NativeAdResponse;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import commonutil.DensityUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import commonutil.ToastUtil;
import enums.ExistsState;
import enums.LoadMode;
import network.NetworkStateEvent;
import app.reader.ChapterCallback;
import app.reader.PageBuilder;
import theme.ThemeManager;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * Reading screen. It holds the reader view, speech playback, the bottom and style menus, the share
 * preview, notes and paid-chapter bookkeeping. The static fields are shared by every instance in
 * the process.
 */
public class BookReadingActivityNew extends R2cActivity implements ChapterCallback, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        ErrorHandler, ReaderCallback, EasyPermissions.PermissionCallbacks
        {

    public final static String Tag = BookReadingActivityNew.class.getSimpleName();

    public static final EventScope LOGGER = new EventScope(BookReadingActivityNew.class.getName());

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_rd_layout)
    View rd_layout;

    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rd_layout_close_iv;

    @InjectView(R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoadingView;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro)
    ProgressBar progressBar;

    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton2;

    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView nightTv;

    Bitmap backgroundBitmap;

    @InjectView(R.id.layout_reader_share_root_layout)
    View shareRootLayout;

    @InjectView(R.id.layout_reader_share_btn)
    View shareBtn;

    private volatile TtsManager speechHelper;

    private static volatile ReaderStyle readerConfig = null;

    private static List<ChapterEntry> chapterList = null;

    /**
     * Cache of bought chapter ids, kept for the whole process and shared by all readers. Every
     * read and write through the accessors goes through buyedBookIdsLock.
     */
    private static volatile HashMap<String, String> buyedBookIds = null;

    private static final Object buyedBookIdsLock = new Object();

    ViewGroup menuContainer;

    @InjectView(R.id.layout_reader_share_top_scroll_view)
    ScrollView shareTopScrollView;

    private AtomicBoolean chapterNeedBuy;

    @InjectView(R.id.act_read_sel_end_iv)
    ImageView selEndIv;

    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;

    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduce;
    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView font_size_plus;
    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSetting;

    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;

    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;

    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertContentImage;

    @InjectView(R.id.act_book_reading_gdt_banner_close_iv_layout)
    ViewGroup bannerViewGroup;

    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;

    @InjectView(R.id.act_book_reading_gdt_banner_default_layout)
    View defaultBannerView;

    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvert;

    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertFirst;

    ImageView qrCodeImage;

    @InjectView(R.id.layout_reader_bottom_menu_top_layout)
    View bottomMenuTopLayout;

    @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
    RadioGroup banShi_radio_group;

    private TtsSynthesizerListener synthesizerListener;

    private volatile ExistsState shelfState;

    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    private String detailContent;

    String currentFrom;

    NativeAdResponse nativeAd;
    ADRunnable adRunnable;
    FailModel failModel;
    PresentModel presentModel;
    AdClickHandlerD altAdCallback;

    private static final int CHECK_WRITE_PERMISSION_REQ_CODE = 110;

    @Inject
    com.pelverix.db.PageInfoPositionRecordDao dao;

    /**
     * Only clicks reach the activity; dismiss, fail and present events are ignored. The activity
     * field must be assigned before a click arrives.
     */
    private class AdClickCallback implements ADCallback {
        BookReadingActivityNew activity;

        @Override
        public void onAdClick(ClickModel model) {
            activity.handleAdClick(model);
        }

        @Override
        public void onAdDismissed(DismissModel model) {}

        @Override
        public void onAdFailed(FailModel model) {}

        @Override
        public void onAdPresent(PresentModel model) {}
    }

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

    // Forwards the battery level to the reader's status display
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is the same string as Intent.ACTION_BATTERY_CHANGED. The raw "level" extra is
            // passed on as it is, without dividing by the "scale" extra.
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                int level = intent.getExtras().getInt("level");
                BookReadingActivityNew.this.batteryView.setPower(level);
            }
        }
    }

    /**
     * Does nothing when there is no current record. If the summary text cannot be read, the
     * bookmark is still saved with empty text. Any other failure, such as a chapter index outside
     * chapterList, is only logged.
     */
    private void addBookMark() {
        try {
            ReaderRecord currentReaderRecord = readerView.getCurrentReaderRecord();
            if (currentReaderRecord == null) {
                return;
            }
            String pageText = "";
            try {
                pageText = readerView.getCurPageInfo().getSummaryText();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String chapterTitle = chapterList.get(currentReaderRecord.getChapterIndex()).getTitle();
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
            if (rechargeLayout.getVisibility() == View.VISIBLE) {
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
            if (infoPanel.getVisibility() == View.VISIBLE) {
                hideInfoPanel();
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
            startActivity(TranslationActivity.createIntent(this, cleanText(text)));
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
                    speechHelper.cancel();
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
            if (getCurrentBook() != null && getCurrentBook().isOnLineBook() && !getCurrentBook().isNeedBuyAll() && SettingService.getAppVersionCode() >= 5461) {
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

    private void ensureBuyInfoThen(final ChapterLoadTask chapterLoadTask) {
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
                    protected void onSuccess(Object o) throws Exception {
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
                    @Override
                    protected void handleResult(HashMap<String, String> buyedMap) throws Exception {
                        super.handleResult(buyedMap);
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
            BookReadingActivityNew.buyedBookIds = buyedBookIds;
        }
    }

    /**
     * Never returns null: a missing map is replaced with an empty one.
     */
    public static HashMap<String, String> getBuyedBookIds() {
        synchronized (buyedBookIdsLock){
            if (buyedBookIds == null) {
                buyedBookIds = new HashMap<String, String>();
            }
            return buyedBookIds;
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
        buyedBookIds = null;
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

}
