/*
 * Shows a comic chapter inside a WebView and surrounds it with native reader controls: a chapter
 * drawer, top and bottom toolbars, a page seek bar, a brightness overlay and a status line with
 * time, network and battery. onCreate restores the brightness and orientation preferences and
 * loads the saved ReadRecord. It then starts an asynchronous chapter list load, and the result of
 * that load picks the start chapter URL. After each page finishes loading, a script URL fetched
 * for the book is injected. That script calls back through the JavaScript bridge named "comic" to
 * report page progress, toggle the toolbars and ask for chapter changes. readRecord, chapters and
 * currentPage are shared state: the bridge and the chapter buttons update them, and onPause writes
 * them back through ReadRecordDao.
 */
package com.pelverix.activity;

import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.core.sdk.core.UITask;
import com.core.sdk.ui.menu.MenuDrawer;
import com.core.sdk.ui.menu.OverlayDrawer;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.core.BookChapter;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.fragment.CartoonMenuFragment;
import com.pelverix.model.Book;
import com.pelverix.task.ChapterListTask;
import com.pelverix.task.FetchStringTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ScreenBrightnessUtil;
import com.pelverix.widget.BatteryView;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * Clicks on its own buttons and changes on both seek bars all come through the single listener
 * methods below, which tell the sources apart by comparing view references.
 */
public class CartoonReadingH5Activity extends SupperActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private int touchSlop;
    @InjectView(R.id.cartoon_reading_bottom_status_curr_time)
    TextView currentTimeText;
    @InjectView(R.id.cartoon_reading_bottom_status_curr_chapter)
    TextView currentChapterText;
    @InjectView(R.id.cartoon_reading_content_title)
    TextView titleText;
    @InjectView(R.id.layout_reader_bottom_menu_night_iv)
    ImageView nightModeIcon;
    @InjectView(R.id.cartoon_content_cover_panel)
    View coverPanel;
    private CartoonMenuFragment menuFragment;
    /**
     * Page index that saveReadProgress writes. It starts at the stored page, is reset to 0 on a
     * chapter jump, and follows the page reported by the bridge after the bridge's first report.
     */
    private int currentPage;
    /**
     * False until the page sends its first progress report; that first report restores the saved
     * page instead of recording the reported one.
     */
    private boolean progressInitialized;
    private String statusText;
    @Inject
    ReadRecordDao readRecordDao;
    @InjectView(R.id.act_webview_wv_layout)
    RelativeLayout webContainer;
    @InjectView(R.id.act_webview_wv_pro)
    ProgressBar progressBar;
    WebView webView;
    @InjectView(R.id.act_cartoon_menu_drawer)
    OverlayDrawer drawer;
    @InjectView(R.id.cartoon_reading_content_back)
    View backButton;
    @InjectView(R.id.cartoon_reading_content_dir)
    View directoryButton;
    @InjectView(R.id.cartoon_reading_content_light)
    View lightButton;
    @InjectView(R.id.cartoon_reading_content_read_mode)
    View readModeButton;
    @InjectView(R.id.cartoon_reading_content_orientation)
    View orientationButton;
    @InjectView(R.id.cartoon_reading_content_more)
    View moreButton;
    @InjectView(R.id.cartoon_reading_content_comment)
    View commentButton;
    @InjectView(R.id.cartoon_reading_content_bottom_change_chapter)
    View changeChapterButton;
    @InjectView(R.id.layout_reader_progress_show_index)
    TextView progressIndexText;
    @InjectView(R.id.layout_reader_progress_chapter_layout)
    View chapterProgressLayout;
    @InjectView(R.id.cartoon_reading_content_bottom_chapter_progress)
    SeekBar chapterSeekBar;
    @InjectView(R.id.cartoon_reading_content_bottom_chapter_pre)
    View prevChapterButton;
    @InjectView(R.id.cartoon_reading_content_bottom_chapter_next)
    View nextChapterButton;
    /**
     * These use the same view ids as prevChapterButton and nextChapterButton, so they resolve to
     * the same views that onClick compares against.
     */
    @InjectView(R.id.cartoon_reading_content_bottom_chapter_pre)
    View prevChapterAltButton;
    @InjectView(R.id.cartoon_reading_content_bottom_chapter_next)
    View nextChapterAltButton;
    @InjectView(R.id.cartoon_reading_content_bottom_change_light)
    View changeLightButton;
    @InjectView(R.id.cartoon_reading_content_bottom_reduce_light)
    View reduceLightButton;
    @InjectView(R.id.cartoon_reading_content_bottom_plus_light)
    View plusLightButton;
    @InjectView(R.id.cartoon_reading_content_bottom_light_progress)
    SeekBar lightSeekBar;
    @InjectView(R.id.cartoon_reading_bottom_status_battery)
    BatteryView batteryView;
    @InjectView(R.id.cartoon_reading_bottom_status_net_mode)
    TextView netModeText;
    /**
     * True for portrait. It is loaded from preferences in onCreate and flipped by the orientation
     * button.
     */
    private boolean portrait = true;
    volatile Book book = null;
    private BatteryReceiver batteryReceiver = null;
    private ReadRecord readRecord = null;
    private RectF pageBounds = null;
    /**
     * URL of the last main-frame page that failed; onRetryClick reloads it. It is written from the
     * WebView client callback.
     */
    private volatile String errorUrl = null;
    /**
     * Stays null until the chapter list task succeeds with a non-empty list. The chapter buttons
     * check for null, but jumpToChapterById needs this set.
     */
    private ArrayList<BookChapter> chapters = null;
    /**
     * JavaScript URL that appends a script element to the page body. %s is replaced with
     * injectedScriptUrl, so loading this URL makes the page fetch and run that script.
     */
    private final String scriptTemplate = "javascript:(function(){var s=document.createElement('script');s.src=\"%s\";document.body.appendChild(s);})()";
    /**
     * Empty until loadScript receives a non-empty string; while it is empty, each finished page
     * triggers another fetch.
     */
    private String injectedScriptUrl = "";

    /**
     * The "book" extra is read back in onCreate and must be present, since onCreate dereferences
     * the book.
     */
    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, CartoonReadingH5Activity.class);
        intent.putExtra("book", book);
        return intent;
    }

    /**
     * Adds "startChapterId", which onChaptersLoaded matches against chapter ids, ignoring case, to
     * override the saved chapter.
     */
    public static Intent createIntent(Context context, Book book, String chapterID) {
        Intent intent = new Intent(context, CartoonReadingH5Activity.class);
        intent.putExtra("book", book);
        intent.putExtra("startChapterId", chapterID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float lightness = AppPreferences.getReaderPageLightness();
        coverPanel.setAlpha(lightness);
        // Inverts the alpha formula in onProgressChanged: a stored lightness of 0.25 gives (0.5 -
        // 0.25) / 0.005 = 50.
        lightSeekBar.setProgress((int) ((0.5f - lightness) / 0.005f));
        initReaderViews();
        // The WebView is created before loadChapters, because the chapter callback loads its start
        // URL into it.
        initWebView();
        portrait = AppPreferences.getCartoonScreenOrientation();
        applyOrientation();
        setupDrawer();
        // The book must be read before the menu fragment is bound and before the record lookup and
        // chapter load, since all of them use it.
        book = (Book) getIntent().getSerializableExtra("book");
        loadMenuFragment();
        bindMenuFragment();
        // loadReadRecord always leaves readRecord non-null, and loadChapters relies on it for the
        // saved chapter index.
        loadReadRecord();
        loadChapters(readRecord);
        titleText.setText(book.getBookTitle());
    }

    @Override
    protected int getStatusBarColorOverride() {
        return Color.parseColor("#191919");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the chapter and page each time the activity leaves the foreground, not only on
        // exit.
        saveReadProgress();
    }

    @Override
    protected void onDestroy() {
        // The battery receiver is registered in initReaderViews. It is unregistered here only if
        // that registration happened.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        // "book_index" defaults to -1 when the caller did not supply it. It is passed with the
        // book id to the shelf's open-book event.
        int index = getIntent().getIntExtra("book_index", -1);
        BookShelfFragment.sendOpenBookEvent(book.getBookID(), index, this);
        // The overlay alpha is persisted here as well, so the last brightness is kept even if no
        // drag ended.
        if (coverPanel != null) {
            AppPreferences.setReaderPageLightness(coverPanel.getAlpha());
        }
        super.onDestroy();
        // The WebView was created in code, so it is detached from its container and destroyed
        // explicitly after super.onDestroy.
        if (webView != null) {
            ViewGroup vParent = (ViewGroup) webView.getParent();
            if (vParent != null) {
                vParent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
    }

    // Hides the navigation bar; on KitKat and later in immersive mode.
    private void hideNavigationBar() {
        int uiOptions = 0;
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE;
            } else if (Build.VERSION.SDK_INT >= 16) {
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= 11) {
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips between VISIBLE and GONE; an INVISIBLE view becomes VISIBLE.
     */
    private void toggleVisibility(View view) {
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void closeMenu() {
        drawer.closeMenu();
    }

    @Override
    protected boolean isPortraitLocked() {
        return false;
    }

    private void initReaderViews() {
        // The status bar height is used as the top offset, so the drawer menu and the top toolbar
        // start below the status bar.
        int topPadding = getStatusBarHeight();
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        addFullScreenFlag();
        hideNavigationBar();
        // Hides the navigation bar a second time once the view has been attached and laid out.
        nextChapterAltButton.post(new Runnable() {
            @Override
            public void run() {
                hideNavigationBar();
            }
        });
        drawer.getMenuContainer().getChildAt(0).setPadding(0, topPadding, 0, 0);
        ((RelativeLayout.LayoutParams) find(R.id.cartoon_reading_content_top_nav).getLayoutParams()).setMargins(0, topPadding, 0, 0);
        backButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        plusLightButton.setOnClickListener(this);
        prevChapterAltButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        nextChapterAltButton.setOnClickListener(this);
        reduceLightButton.setOnClickListener(this);
        directoryButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        readModeButton.setOnClickListener(this);
        prevChapterButton.setOnClickListener(this);
        nextChapterButton.setOnClickListener(this);
        orientationButton.setOnClickListener(this);
        chapterSeekBar.setOnSeekBarChangeListener(this);
        drawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                // When the drawer reports new state 8, the menu fragment is pointed at the current
                // chapter and its auto-buy toggle is refreshed.
                if (newState == 8 && menuFragment != null) {
                    menuFragment.selectChapter(getCurrentChapterIndex());
                    menuFragment.refreshAutoBuyToggle();
                }
            }

            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {
            }
        });
        commentButton.setVisibility(View.GONE);
        lightSeekBar.setOnSeekBarChangeListener(this);
        // Battery change is a sticky broadcast, so registering delivers the last battery state at
        // once and the battery view fills in without waiting for a change.
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, batteryFilter);
    }

    private void initWebView() {
        // Built with the application context and inserted at index 0, so it sits beneath any other
        // children of the container.
        webView = new WebView(getApplicationContext());
        webContainer.addView(webView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Pages are always fetched fresh rather than from the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setWebViewClient(new ReaderWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        // Exposes JavaScriptBridge to page scripts as window.comic; only its methods marked
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new JavaScriptBridge(), "comic");
    }

    /**
     * setRequestedOrientation is called only when the request differs, because each call may
     * trigger a configuration change.
     */
    private void applyOrientation() {
        int orientation = getRequestedOrientation();
        if (portrait) {
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    private void setupDrawer() {
        DisplayMetrics dm = new DisplayMetrics();
        DensityUtil.getDisplay(this).getMetrics(dm);
        int width = dm.widthPixels;
        drawer.setTouchMode(1);
        drawer.setTouchBezelSize(1);
        // The drawer menu spans the full screen width measured here.
        drawer.setMenuSize(width);
    }

    private void loadMenuFragment() {
        try {
            if (menuFragment == null) {
                // The fragment is looked up from the layout by id. If that fails, menuFragment
                // stays null, and bindMenuFragment and the drawer listener skip it.
                menuFragment = (CartoonMenuFragment) getSupportFragmentManager().findFragmentById(R.id.mdMenu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindMenuFragment() {
        if (menuFragment == null)
            return;
        menuFragment.setBookInfo(book);
        menuFragment.setHideBuyBar(true);
    }

    private void loadReadRecord() {
        try {
            // If the DAO throws or finds nothing, the finally block creates a fresh record at
            // chapter 0, page 0, so readRecord is never null after this method.
            readRecord = readRecordDao.getReadRecord(book.getBookID());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (readRecord == null) {
                readRecord = new ReadRecord();
                readRecord.setBookId(book.getBookID());
                readRecord.setChapterIndex(0);
                readRecord.setPageIndex(0);
            }
        }
        currentPage = readRecord.getPageIndex();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == directoryButton) {
            drawer.openMenu();
        } else if (v == lightButton) {
            // Swaps the bottom panel. If the brightness panel is showing, the chapter controls
            // come back; otherwise the brightness panel replaces them. The icon tint then follows.
            boolean show = changeLightButton.getVisibility() == View.VISIBLE;
            if (show) {
                changeLightButton.setVisibility(View.GONE);
                changeChapterButton.setVisibility(View.VISIBLE);
                chapterProgressLayout.setVisibility(View.VISIBLE);
            } else {
                changeLightButton.setVisibility(View.VISIBLE);
                changeChapterButton.setVisibility(View.GONE);
                chapterProgressLayout.setVisibility(View.GONE);
            }
            updateLightButton();
        } else if (v == readModeButton) {
        } else if (v == orientationButton) {
            // Flips and persists the orientation, so the next session opens the same way.
            portrait = !portrait;
            applyOrientation();
            AppPreferences.setCartoonScreenOrientation(portrait);
        } else if (v == commentButton) {
        } else if (v == moreButton) {
            startActivity(BookDetailsActivity.createIntent(this, book, getClass().getSimpleName()));
        } else if (v == reduceLightButton) {
        } else if (v == plusLightButton) {
        } else if (v == prevChapterButton) {
            // Does nothing until the chapter list has loaded. At chapter index 0 the previous
            // index is -1, so a toast is shown instead of a jump.
            if (readRecord != null && chapters != null && chapters.size() != 0) {
                int preIndex = readRecord.getChapterIndex() - 1;
                if (preIndex < 0) {
                    ToastUtil.show(this, "暂无上一章节!");
                    return;
                }
                String chapterID = chapters.get(preIndex).getBook().getId();
                jumpToChapter(chapterID);
            }
        } else if (v == nextChapterButton) {
            if (readRecord != null && chapters != null && chapters.size() != 0) {
                int nextIndex = readRecord.getChapterIndex() + 1;
                // With 10 chapters the last index is 9, so from chapter 9 the next index, 10, is
                // rejected with a toast.
                if (nextIndex > chapters.size() - 1) {
                    ToastUtil.show(this, "已无下一章节!");
                    return;
                }
                String chapterID = chapters.get(nextIndex).getBook().getId();
                jumpToChapter(chapterID);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Back first closes an open drawer and consumes the key; otherwise the key goes to the
            // default handling.
            if (drawer.isMenuVisible()) {
                closeMenu();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private int getCurrentChapterIndex() {
        int chapterIndex = readRecord.getChapterIndex();
        return chapterIndex;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count. The setProgress calls from the bridge report fromUser as false,
        // so they never send a page change back into the page.
        if (seekBar == lightSeekBar && fromUser) {
            if (ScreenBrightnessUtil.isAutoBrightness(getContentResolver())) {
                // System auto brightness is switched off if it is on before the overlay is
                // changed.
                ScreenBrightnessUtil.disableAutoBrightness(this);
            }
            // Progress 0 gives alpha 0.5, and each step lowers it by 0.005; for example, progress
            // 40 gives 0.5 - 0.2 = 0.3.
            float alpha = 0.5f - seekBar.getProgress() * 0.005f;
            coverPanel.setAlpha(alpha);
        } else if (seekBar == chapterSeekBar && fromUser) {
            // Asks the page to show this page index through its setCurrentPage function.
            setWebPage(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The lightness preference is written once, when the drag ends, rather than on every
        // change.
        if (seekBar == lightSeekBar) {
            AppPreferences.setReaderPageLightness(coverPanel.getAlpha());
        }
    }

    private void loadChapters(final ReadRecord record) {
        // The task's run step calls the overridden loadChapters below, and onSuccess hands the
        // resulting list to onChaptersLoaded.
        new ChapterListTask(this, book, false) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                onChaptersLoaded((ArrayList<BookChapter>) o);
            }

            @Override
            public Object run() throws Exception {
                return loadChapters();
            }

            @Override
            public ArrayList<BookChapter> loadChapters() throws Exception {
                // Records this book as the last one read when the task is primary and the book id
                // is non-empty.
                if (isPrimary() && StringUtil.isNotEmpty(getBookId())) {
                    AppPreferences.setLastReadBookId(getBookId());
                }
                return super.loadChapters();
            }

            protected void onChaptersLoaded(ArrayList<BookChapter> chapters) throws Exception {
                if (chapters != null && chapters.size() != 0) {
                    // The saved chapter index must be inside the list, because its URL is looked
                    // up before any start chapter id is checked.
                    String startUrl = chapters.get(record.getChapterIndex()).getBook().getUrl();
                    String chapterId = CartoonReadingH5Activity.this.getIntent().getStringExtra("startChapterId");
                    if (StringUtil.isNotEmpty(chapterId)) {
                        for (int i = 0; i < chapters.size(); i++) {
                            if (chapters.get(i).getBook().getId().equalsIgnoreCase(chapterId)) {
                                // Switching to a different chapter starts it at page 1; if the
                                // requested chapter is already the saved one, its saved page is
                                // kept. For example, a saved chapter 3 with startChapterId
                                // matching position 5 gives chapter 5, page 1.
                                if (readRecord.getChapterIndex() != i) {
                                    readRecord.setChapterIndex(i);
                                    readRecord.setPageIndex(1);
                                }
                                startUrl = chapters.get(i).getBook().getUrl();
                                break;
                            }
                        }
                    }
                    webView.loadUrl(startUrl);
                    // The chapter label is 1-based: chapter index 0 shows as 第1话.
                    currentChapterText.setText(String.format("第%d话", readRecord.getChapterIndex() + 1));
                    // The field is set only after loading starts and only for a non-empty list, so
                    // an empty result leaves chapters null and the chapter buttons inactive.
                    CartoonReadingH5Activity.this.chapters = chapters;
                }
            }
        }.execute();
    }

    private void loadScript(String bookID) {
        // An empty result leaves injectedScriptUrl empty, so the next finished page fetches it
        // again.
        new FetchStringTask(CartoonReadingH5Activity.this, bookID) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                onStringLoaded((String) o);
            }

            protected void onStringLoaded(String data) throws Exception {
                if (StringUtil.isNotEmpty(data)) {
                    injectedScriptUrl = data;
                    injectScript();
                }
            }
        }.execute();
    }

    @Override
    protected void onRetryClick() {
        super.onRetryClick();
        // Reloads the URL recorded by the last main-frame error, if there is one.
        if (StringUtil.isNotEmpty(errorUrl)) {
            webView.loadUrl(errorUrl);
        }
    }

    private void jumpToChapterById(String chapterId) {
        // Each chapter whose id matches, ignoring case, is loaded. The page counter restarts at 0,
        // and the chapter index moves so the prev and next buttons work from the new chapter.
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).getBook().getId().equalsIgnoreCase(chapterId)) {
                currentPage = 0;
                readRecord.setChapterIndex(i);
                String startUrl = chapters.get(i).getBook().getUrl();
                webView.loadUrl(startUrl);
            }
        }
    }

    private void setWebPage(int pageIndex) {
        // Calls the page's setCurrentPage function with the index as a decimal integer, so the
        // page must define that function.
        webView.loadUrl(String.format("javascript:setCurrentPage(%d)", pageIndex));
    }

    private class ReaderWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            // Any new navigation first clears a shown error view. Blank URLs are consumed without
            // loading; other URLs go to the default handling with surrounding spaces trimmed.
            removeErrorView();
            if (url == null || url.trim().length() == 0) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url.trim());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Errors from sub-resources such as images are ignored. Only a failed main document
            // records its URL for retry and shows the error view.
            if (!request.isForMainFrame()) {
                return;
            }
            errorUrl = view.getUrl();
            showErrorView(webContainer, new Exception(error.toString()));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // The request is cancelled, so a page with a certificate error is not shown.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Every finished page gets the script. The first time, the URL is fetched through
            // loadScript, which injects it on success; later pages inject the stored URL at once.
            if (StringUtil.isEmpty(injectedScriptUrl)) {
                loadScript(book.getBookID());
            } else {
                injectScript();
            }
        }
    }

    private void updateLightButton() {
        boolean show = changeLightButton.getVisibility() == View.VISIBLE;
        // The icon is white while the brightness panel is shown, otherwise the col_529bff color.
        nightModeIcon.setColorFilter(show ? Color.WHITE : getResources().getColor(R.color.col_529bff));
    }

    private void injectScript() {
        String script = String.format(scriptTemplate, injectedScriptUrl);
        webView.loadUrl(script);
    }

    public void jumpToChapter(String chapterId) {
        jumpToChapterById(chapterId);
    }

    private void saveReadProgress() {
        // Stores currentPage and a timestamp in yyyy-MM-dd HH:mm:ss form; a failed save is only
        // logged.
        try {
            readRecord.setPageIndex(currentPage);
            readRecord.setLastReadDate(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            readRecordDao.saveReadRecord(readRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar stays visible while the page loads and hides once progress reaches 100.
            if (newProgress == 100) {
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Passes the raw "level" extra to the battery view as it is.
                int value = intent.getExtras().getInt("level");
                batteryView.setPower(value);
            }
        }
    }

    /**
     * Page scripts call these methods on a WebView background thread, so each method posts its
     * work to the UI thread before touching views or shared state.
     */
    private class JavaScriptBridge {
        @JavascriptInterface
        public void cartoonReadProgress(final int current, final int max) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    // The max is reset only when the page reports a different page count.
                    if (chapterSeekBar.getMax() != max) {
                        chapterSeekBar.setMax(max);
                    }
                    chapterSeekBar.setProgress(current);
                    // On the first report, the page is told to go to the saved page index, and
                    // that index is shown rather than current. currentPage keeps its loaded value,
                    // so pausing before the next report saves the restored page.
                    if (!progressInitialized) {
                        webView.loadUrl(String.format("javascript:setCurrentPage(%d)", readRecord.getPageIndex()));
                        // Appends index/max to the chapter label set by onChaptersLoaded, for
                        // example "第3话\t4/30".
                        statusText = currentChapterText.getText().toString() + "\t" + readRecord.getPageIndex() + "/" + max;
                        currentChapterText.setText(statusText);
                        progressIndexText.setText(readRecord.getPageIndex() + "/" + max);
                        progressInitialized = true;
                    } else {
                        if (chapters != null && chapters.size() != 0) {
                            // For example, chapter index 2 at page 7 of 30 gives "第3话\t7 / 30";
                            // without a chapter list only "7/30" is shown.
                            statusText = String.format("第%d话\t%1d / %2d", readRecord.getChapterIndex() + 1, current, max);
                        } else {
                            statusText = current + "/" + max;
                        }
                        currentChapterText.setText(statusText);
                        progressIndexText.setText(current + "/" + max);
                        // currentPage follows the page only from the second report on.
                        currentPage = current;
                    }
                }
            });
        }

        /**
         * Both this method and hideCartoonToolBar toggle the bars rather than set them, so the
         * result depends on whether the bars are showing.
         */
        @JavascriptInterface
        public void showCartoonToolBar() {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    toggleNavBars();
                }
            });
        }

        @JavascriptInterface
        public void hideCartoonToolBar() {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    toggleNavBars();
                }
            });
        }

        /**
         * Goes through performClick, so a request from the page gets the same bounds checks and
         * toasts as the button.
         */
        @JavascriptInterface
        public void loadPreChapter() {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    prevChapterButton.performClick();
                }
            });
        }

        @JavascriptInterface
        public void loadNextChapter() {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    nextChapterButton.performClick();
                }
            });
        }
    }

    /**
     * Refreshes the time and network text, then toggles the top toolbar together with the bottom
     * toolbar in portrait or the left float button in landscape. Showing them brings back the
     * chapter controls, hiding them hides every bottom panel, and the brightness panel is closed
     * either way.
     */
    private void toggleNavBars() {
        updateStatusBar();
        View topView = find(R.id.cartoon_reading_content_top_nav);
        toggleVisibility(topView);
        if (portrait) {
            View bottomView = find(R.id.cartoon_reading_content_bottom_nav);
            toggleVisibility(bottomView);
            if (bottomView.getVisibility() == View.VISIBLE) {
                changeLightButton.setVisibility(View.GONE);
                changeChapterButton.setVisibility(View.VISIBLE);
                chapterProgressLayout.setVisibility(View.VISIBLE);
            } else {
                changeLightButton.setVisibility(View.GONE);
                changeChapterButton.setVisibility(View.GONE);
                chapterProgressLayout.setVisibility(View.GONE);
            }
        } else {
            View floatButton = find(R.id.cartoon_reading_content_left_floatButton);
            toggleVisibility(floatButton);
            if (floatButton.getVisibility() == View.VISIBLE) {
                changeLightButton.setVisibility(View.GONE);
                changeChapterButton.setVisibility(View.VISIBLE);
                chapterProgressLayout.setVisibility(View.VISIBLE);
            } else {
                changeLightButton.setVisibility(View.GONE);
                changeChapterButton.setVisibility(View.GONE);
                chapterProgressLayout.setVisibility(View.GONE);
            }
        }
        updateLightButton();
        // isShow is true when the top bar has just been hidden: full screen and the hidden
        // navigation bar then come back. Otherwise the full-screen flag is cleared, so the status
        // bar shows along with the toolbars.
        boolean isShow = topView.getVisibility() != View.VISIBLE;
        try {
            if (isShow) {
                addFullScreenFlag();
                hideNavigationBar();
            } else {
                clearFullScreenFlag();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateStatusBar() {
        if (NetworkUtil.isAvailable(this)) {
            // Any connection that is not Wi-Fi is labelled GPRS; with no network, a text saying
            // the network is unavailable is shown.
            netModeText.setText(NetworkUtil.isWifi(this) ? "WIFI" : "GPRS");
        } else {
            netModeText.setText("网络不通");
        }
        currentTimeText.setText(DateUtil2.formatDate(System.currentTimeMillis(), "HH:mm"));
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_cartoon_reading_h5;
    }

}
