/*
 * Lays out book text into screen pages and paints each page into a bitmap. Chapters become lists
 * of Showable items through loadChapter, on the calling thread or on a ChapterLoader thread, and
 * are stored in showableCache by chapter index. buildPageInfo reads only from that cache and
 * throws NetworkException while a chapter is still missing, so callers retry. The page-turn
 * methods give buildPageInfo one boundary taken from the last built page; it measures the other,
 * decides on ad segments, writes the page start back into progress, paints, and prefetches
 * neighbouring chapters. Note marks and the counters advIndex and advFlagState are static and
 * shared by every instance; the other ad counters are per instance.
 */
package app.reader;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.ErrorUtils;
import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;

import app.exception.AutoBuyException;
import app.exception.NetworkException;
import app.notch.NotchHelper;
import app.notch.NotchSize;

import com.core.sdk.core.Logger;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.adt.AdvProxyByChapterPageV2;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.AdvSpace;
import com.pelverix.core.BookChapter;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderPaintUtil;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.ThemeManager;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.model.BookNote;
import com.pelverix.model.ChatMessage;
import com.pelverix.model.FontOption;
import com.pelverix.model.FontTheme;
import com.pelverix.model.NoteRegion;
import com.pelverix.model.ScrollCounter;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.EpubBookParser;
import com.pelverix.util.IntLruCache;
import com.pelverix.util.old.FileNameUtil;
import com.yc.mxxs.R;
import com.yq.adt.ADRunnable;
import com.yq.adt.AdvertSmallItem;
import com.yq.adt.NativeAdResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Splits chapters into Showable items via readChapter and buildShowables and caches them per
 * chapter. It renders one page at a time into a bitmap and tracks the page's start and end
 * offsets, the reading position, ad placement and note underlines.
 */
public abstract class PageBuilder implements ChapterSource {

    /**
     * Chapter indices, as strings, that are being turned into showables right now (the values are
     * always empty). loadChapter returns early when a key is present, and the sync path or
     * ChapterLoader removes it when done. The map is static and the key holds only the chapter
     * index, not the book, so every instance shares the same set of keys.
     */
    private static ConcurrentHashMap<String, String> loadingChapters = new ConcurrentHashMap<String, String>();
    /**
     * Monitor for the check-then-put on loadingChapters. A synchronous load holds it for the whole
     * of loadShowables, so other loadChapter calls and ChapterLoader's final key removal wait
     * until that load finishes.
     */
    private static Object loadLock = new Object();

    /**
     * Besides naming log lines, this string is the monitor that buildPageInfo synchronizes on, and
     * the prefix of the labels passed to ad providers and the error listener.
     */
    protected final String tag = PageBuilder.class.getSimpleName();
    private ReaderStyle settings = null;
    /**
     * Chapter index plus the showable index and character offset where the current page starts.
     * buildPageInfo overwrites the last two with the page start it measured, and
     * getTargetPageInfo2 copies only the chapter index into it.
     */
    protected volatile ReadRecord progress = null;
    protected volatile List<BookChapter> chapters = null;
    private volatile Context context = null;
    private Paint textPaint = null;

    /**
     * Showable lists per chapter index, created with a capacity argument of 5. Both the
     * page-building thread and ChapterLoader threads write to it, and buildPageInfo refuses to lay
     * out a chapter that is not present here.
     */
    protected final IntLruCache<ArrayList<Showable>> showableCache = new IntLruCache<>(5);

    /**
     * Showable index where the page on screen begins. getPrePageInfo2 hands this pair to
     * buildPageInfo as the end of the earlier page.
     */
    private int startShowable = 0;
    /**
     * Character offset into startShowable's content where the page begins.
     */
    private int startIndex = 0;
    /**
     * Showable index where the page ends. getNextPageInfo2 starts the following page from this
     * pair. buildPageInfo sets it to the list size, one past the last index, once the chapter has
     * been fully shown.
     */
    private int endShowable = 0;
    /**
     * Offset, exclusive, in endShowable where the page ends. Together with endShowable equal to
     * the list size, a value equal to the last showable's length marks the end of the chapter for
     * isAtEnd and getNextPageInfo2.
     */
    private int endIndex = 0;

    /**
     * Extra pixels added to lineHeight for each font style label returned by
     * FontOption.getFontStyleLable. A label that is not in the map adds 0.
     */
    Map<String, Integer> fontSizeMap = null;

    /**
     * False until syncOffsets copies the start position from progress. reset() clears it, so the
     * next page request reads progress again instead of the last built offsets.
     */
    private boolean pageStateLoaded = false;

    /**
     * Set when backward layout stops because an image would not fit, and cleared when it reaches
     * text or a fitting image. While it is set, getPrePageInfo2 does not move to the previous
     * chapter even when the start pair is 0,0.
     */
    private boolean overflowFlag = false;

    /**
     * Pixels per density unit, used to scale every layout constant. initSpacing replaces the
     * constructor's value with ceil(spacing / 10). Example: 10 dp = 28 px gives dipUnit =
     * ceil(2.8) = 3.
     */
    private int dipUnit = 0;
    /**
     * Ten density units in pixels, raised to at least 30, used as the unit for the bottom banner
     * height.
     */
    private int spacing = 0;
    private final int pageSize = 2;
    /**
     * Static count of pages built forward. buildPageInfo adds 1 for CURRENT and NEXT and takes 1
     * away for PREVIOUS while the value is above 1. The content ad goes on pages where advIndex %
     * (a23 + 1) == 0. resetAdvCounters sets it to 0 after any placement.
     */
    private static volatile AtomicLong advIndex = new AtomicLong(0);
    /**
     * 0 after resetAdvFlags and 2 after resetAdvCounters. canInsertAdv(2) compares it with 1.
     */
    private static volatile int advFlagState = 0;
    /**
     * 书籍标记
     */
    private static LinkedHashMap<String, BookNote> markMap = new LinkedHashMap<String, BookNote>();
    /**
     * Log tag used by the ad decision trace lines.
     */
    final String advFilterTag = "FILTER_ADV_FLAG";
    /**
     * Set by subclasses for EPUB books. While it is null, EPUB images count as height 0, so
     * forward layout skips them and painting draws nothing for them.
     */
    protected EpubBookParser epubParser = null;
    /**
     * Clone of the BookNote for the most recently built page. It stays null until the first build,
     * and getTargetPageInfo2 uses it to restore the builder after showing a target page.
     */
    private BookNote savedPosition = null;

    /**
     * Day underline colour. getLinePaint also uses highlightLineColor, which has the same value,
     * so both kinds of note are underlined alike by day. The remaining colour constants are
     * written again as literals in buildPageInfo and the paint getters.
     */
    private final int lineColor = AppConfig2.GLOBAL_COLOR;
    private final int highlightLineColor = AppConfig2.GLOBAL_COLOR;
    private final int nightTextColor = 0xFF7F7F7F;
    private final int titleColor = 0xFF806855;
    private final int nightTitleColor = 0xFF646363;
    private final int headerColor = 0xFFA4A39F;
    private final int nightHeaderColor = 0xFF2B2B2B;
    private final int chapterTitleColor = 0xFFFFBA00;
    private final int nightLineColor = 0xFF2A4A74;

    /**
     * Milliseconds of reading counted by recordReadTime. The object is also the monitor for writes
     * to lastReadTime.
     */
    private AtomicLong readingTime = new AtomicLong(0);
    /**
     * Time of the last forward page turn, or 0 when no baseline exists yet. reset() and the
     * constructor set it to 0.
     */
    private long lastReadTime = 0;
    private AtomicLong pageReadTime = new AtomicLong(0);
    private List<Bitmap> cachedBitmaps = new ArrayList<>();

    /**
     * Starts at 2. Each content-ad attempt adds 1 and an odd result picks getPageAd, so the first
     * attempt (3) uses getPageAd and the next (4) uses getPageVerAd, alternating after that.
     */
    private final AtomicLong advSwitchCount = new AtomicLong(2);
    protected final Book book;

    /**
     * resetAdvFlags and reset run before any field is assigned, so an override of onLayoutChanged
     * called from reset sees null context, settings and book. resetAdvFlags also zeroes the static
     * advFlagState for every other instance.
     */
    public PageBuilder(Context context, ReaderStyle settings, ReadRecord progress, Book book) {
        resetAdvFlags();
        reset();
        this.context = context;
        this.settings = settings;
        this.progress = progress;
        this.book = book;
        // dipUnit is provisional here. fontSizeMap is filled from it, and initSpacing then
        // recomputes dipUnit, so the map keeps multiples of this first value.
        if (dipUnit == 0) {
            dipUnit = DensityUtil.dip2px_v2(SupperApplication.getInstance(), 1);
        }
        // Each font label maps to one to four dipUnits of extra line height. The default label
        // maps to 0, and so does any label that is missing.
        fontSizeMap = new HashMap<>();
        fontSizeMap.put("方正宋刻本秀楷体", dipUnit * 2);
        fontSizeMap.put("方正萤雪体", dipUnit * 2);
        fontSizeMap.put("方正龙爪体", dipUnit);
        fontSizeMap.put("方正喵呜体", dipUnit * 3);
        fontSizeMap.put("方正书宋体", dipUnit * 3);
        fontSizeMap.put("方正仿宋体", dipUnit * 3);
        fontSizeMap.put("方正楷体", dipUnit * 4);
        fontSizeMap.put("方正黑体", dipUnit * 3);
        fontSizeMap.put("默认", 0);

        // Always recomputes here, because spacing is still 0.
        initSpacing();
    }

    public Book getBook() {
        return book;
    }

    /**
     * Runs only while dipUnit or spacing is 0. Example: 10 dp = 28 px gives dipUnit 3, and spacing
     * is raised from 28 to 30.
     */
    private void initSpacing() {
        if (dipUnit == 0 || spacing == 0) {
            spacing = DensityUtil.dip2px_v2(SupperApplication.getInstance(), 10);
            dipUnit = (int) Math.ceil(spacing / 10f);
            if (spacing < 30) {
                spacing = 30;
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns 0 while chapters is null, so it is safe to call before a subclass has loaded the
     * chapter list.
     */
    public int getChapterCount() {
        return chapters != null ? chapters.size() : 0;
    }

    /**
     * Zeroes all four page offsets and then seeds only the start pair from the record. The end
     * pair stays 0 until a page is built, and pageStateLoaded is left as it is.
     */
    public void setProgress(ReadRecord record) {
        resetPageOffsets();
        this.progress = record;

        startShowable = progress.getShowableIndex();
        startIndex = progress.getIndexOfShowable();
    }

    /**
     * Returns null at the end of the book. Otherwise it builds the page that starts at the last
     * page's end pair, moving to the next chapter first when the last page finished the current
     * one. The end pair has to come from an earlier build, because syncOffsets seeds only the
     * start pair. Only forward turns count reading time.
     */
    public PageContent getNextPageInfo2() throws Exception {

        syncOffsets();
        if (isAtEnd()) {
            return null;
        }
        final int ci = progress.getChapterIndex();
        ArrayList<Showable> curShowableList = showableCache.get(ci);
        // The synchronous load returns at once without filling the cache if another load holds
        // this chapter's key, which ends in the NetworkException below.
        if (curShowableList == null || curShowableList.size() == 0) {
            loadChapter(true, ci, "b1");
            curShowableList = showableCache.get(ci);
            if (curShowableList == null) {
                throw new NetworkException("章节(" + getChapterTitle(ci) + ")加载中~");
            }
        }
        int curShowableSize = curShowableList.size();

        // The current page already ends at the chapter's end, so the next page comes
        // from chapter ci + 1 at offset 0. The end test uses the current chapter and must run
        // before setChapterIndex.
        if (endShowable >= curShowableSize - 1 && endIndex >= getLastShowableLength()) {
            // The next chapter index is not range-checked here, because isAtEnd has already
            // returned null on the last chapter.
            int nextCi = ci + 1;

            // The loaded list itself is not used; the load fills showableCache. If it stays empty,
            // buildPageInfo starts an asynchronous load and throws NetworkException.
            ArrayList<Showable> nextShowableList = showableCache.get(nextCi);
            if (nextShowableList == null) {
                loadChapter(true, nextCi, "b2");
                nextShowableList = showableCache.get(nextCi);
            }
            progress.setChapterIndex(nextCi);
            // The new chapter starts from offset 0, so both pairs go back to 0 before the build
            // reads endShowable and endIndex.
            resetPageOffsets();
        }

        PageContent pi = null;

        try {
            // In the NEXT direction the end pair of the last page becomes the start of this one,
            // and buildPageInfo measures the new end.
            pi = buildPageInfo(endShowable, endIndex, SimpleReaderView.PageDirection.NEXT, "getNextPageInfo()");
        } catch (Exception ex) {
            // The report is tagged with a code before the exception is rethrown, so the caller
            // still sees the original exception.
            DroidUtil.uploadPageInfoError("A004:" + ErrorUtils.getStackTrace(ex));
            ex.printStackTrace();
            throw ex;
        }
        if (pi == null) {
            throw new Exception("getPageInfo pi is null by getNextPageInfo");
        }
        // Only forward turns feed recordReadTime. Backward, current and target builds do not count
        // toward reading time.
        recordReadTime();
        return pi;
    }

    /**
     * Used when the chapter changes, so stale offsets from the old chapter cannot index into the
     * new one's showables.
     */
    private void resetPageOffsets() {
        startShowable = 0;
        startIndex = 0;
        endShowable = 0;
        endIndex = 0;
    }

    /**
     * Returns null at the very start of the book. It builds the page that ends where the current
     * page starts. When that start is 0,0 (and no image overflow is pending), the page is the last
     * one of the previous chapter.
     */
    public PageContent getPrePageInfo2() throws Exception {
        syncOffsets();
        if (isAtStart()) {
            return null;
        }
        int ci = progress.getChapterIndex();
        final int prevCI = ci - 1;

        ArrayList<Showable> lastShowableList = showableCache.get(ci);
        // The result of this load is not checked here. If the chapter is still missing,
        // buildPageInfo throws NetworkException.
        if (lastShowableList == null || lastShowableList.size() == 0) {
            loadChapter(true, ci, "b3");
        }

        // A start of 0,0 means the current page opens its chapter, so the earlier page must come
        // from prevCI. After an image overflow the page is rebuilt in the same chapter instead.
        if (!overflowFlag && (startShowable == 0) && (startIndex == 0)) {

            ArrayList<Showable> prevShowableList = showableCache.get(prevCI);
            if (prevShowableList == null) {
                loadChapter(true, prevCI, "b4");
                prevShowableList = showableCache.get(prevCI);
                if (prevShowableList == null) {
                    throw new NetworkException("章节(" + getChapterTitle(prevCI) + ")加载中~");
                }
            }

            // Example: a previous chapter with 40 showables whose last content is 12 characters
            // long gives a start of (39, 12), which the build below treats as that chapter's end.
            progress.setChapterIndex(prevCI);
            // getLastShowableLength reads the chapter in progress, so the chapter index must be
            // switched first for these to address the end of the previous chapter.
            startShowable = prevShowableList.size() - 1;
            startIndex = getLastShowableLength();
        }

        PageContent pi = null;

        try {
            // In the PREVIOUS direction this pair is the exclusive end of the page to build, and
            // buildPageInfo walks backward to find its start.
            pi = buildPageInfo(startShowable, startIndex, SimpleReaderView.PageDirection.PREVIOUS, "getPrePageInfo()");
        } catch (Exception e) {
            DroidUtil.uploadPageInfoError("A005:" + ErrorUtils.getStackTrace(e));
            e.printStackTrace();
            throw e;
        }
        if (pi == null) {
            throw new Exception("getPageInfo pi is null by getPrePageInfo");
        }
        return pi;
    }

    /**
     * Seeds the start pair from progress only on the first call after construction or reset. Later
     * calls keep the offsets left by the last build, and the end pair is never seeded here.
     */
    private void syncOffsets() {
        if (!pageStateLoaded) {
            startShowable = progress.getShowableIndex();
            startIndex = progress.getIndexOfShowable();
            pageStateLoaded = true;
        }
    }

    /**
     * Rebuilds from progress directly rather than from the start fields, so it redraws the page at
     * the saved position. CURRENT counts as a forward page for advIndex, so each redraw also
     * advances the ad cadence.
     */
    public PageContent getCurPageInfo2() throws Exception {
        syncOffsets();
        int showableIndex = progress.getShowableIndex();
        int indexInShowable = progress.getIndexOfShowable();

        PageContent pi = null;

        try {
            pi = buildPageInfo(showableIndex, indexInShowable, SimpleReaderView.PageDirection.CURRENT, "getCurPageInfo()");
        } catch (Exception ex) {
            DroidUtil.uploadPageInfoError("A006:" + ErrorUtils.getStackTrace(ex));
            ex.printStackTrace();
            throw ex;
        }
        if (pi == null) {
            throw new Exception("getPageInfo pi is null by getCurPageInfo");
        }
        return pi;
    }

    /**
     * The parameter shadows the field, and only its chapter index is copied into this.progress;
     * the showable pair goes straight to buildPageInfo. With saveProgress true, savedPosition must
     * already exist, and the builder state from before the call is restored afterwards while the
     * returned page still shows the target.
     */
    public PageContent getTargetPageInfo2(ReadRecord progress, boolean saveProgress) throws Exception {
        syncOffsets();

        BookNote sp = null;

        if (saveProgress) {
            sp = getSavedPosition().clone();
        }

        int showableIndex = progress.getShowableIndex();
        int indexInShowable = progress.getIndexOfShowable();

        this.progress.setChapterIndex(progress.getChapterIndex());

        PageContent pi = null;
        try {
            pi = buildPageInfo(showableIndex, indexInShowable, SimpleReaderView.PageDirection.CURRENT, "getTargetPageInfo()");
        } catch (Exception ex) {
            DroidUtil.uploadPageInfoError("A001:" + ErrorUtils.getStackTrace(ex));
            ex.printStackTrace();
            throw ex;
        }

        // restorePosition puts back the four offsets, the chapter index and the progress start.
        // The next turn therefore continues from the page shown before the jump, not from the
        // target.
        if (saveProgress && sp != null) {
            restorePosition(sp);
        }
        return pi;
    }

    /**
     * Created lazily from the settings and context, and kept until setSettings replaces it.
     * buildPageInfo sets its colour on every build.
     */
    public Paint getTextPaint() {
        if (textPaint == null) {
            textPaint = ReaderPaintUtil.createPaint(settings, context);
        }
        return textPaint;
    }

    /**
     * A null style is ignored. A new style rebuilds the text paint and calls onLayoutChanged, but
     * cached showables are not cleared here.
     */
    public void setSettings(ReaderStyle s) {
        if (s == null) {
            return;
        }
        settings = s;
        textPaint = ReaderPaintUtil.createPaint(settings, context);
        this.onLayoutChanged();
    }

    /**
     * Uses the start fields, so it reports the first page of the book only after syncOffsets or a
     * build has filled them.
     */
    public boolean isAtStart() {
        return progress.getChapterIndex() == 0 && startShowable == 0 && startIndex == 0;
    }

    /**
     * Returns false while the current chapter is not cached, and chapters must be non-null. On the
     * last page buildPageInfo sets endShowable to the list size, which satisfies the >= size - 1
     * test.
     */
    public boolean isAtEnd() {
        int chapterCount = chapters.size();
        int ci = progress.getChapterIndex();
        ArrayList<Showable> showList = showableCache.get(ci);
        if (showList == null) {
            return false;
        }
        int curShowableSize = showList.size();
        return ci >= chapterCount - 1
                && (endShowable >= curShowableSize - 1)
                && endIndex >= getLastShowableLength();
    }

    public boolean isFirstChapter() {
        return progress.getChapterIndex() == 0;
    }

    /**
     * Requires chapters to be non-null. Any index at or past the last counts as the last chapter.
     */
    public boolean isLastChapter() {
        return progress.getChapterIndex() >= chapters.size() - 1;
    }

    public ReadRecord getProgress() {
        return progress;
    }

    /**
     * Clears the showable cache and the reading time so layout starts again from progress. The
     * page offsets and the ad counters are left unchanged.
     */
    public void reset() {
        this.pageStateLoaded = false;
        showableCache.clear();
        this.onLayoutChanged();
        resetLastReadTime();
        readingTime.set(0);
    }

    public ReaderStyle getSettings() {
        return settings;
    }

    public List<BookChapter> getChapters() {
        return chapters;
    }

    /**
     * Clamps ci into range. Example: -1 becomes 0, and chapters.size() becomes the last index.
     * With an empty list the clamp yields -1, and loadShowables returns null. from is used only in
     * the log line.
     */
    protected final void loadChapter(boolean sync, int ci, String... from) throws Exception {
        synchronized (loadLock) {
            if (ci <= 0) {
                ci = 0;
            }
            if (ci >= chapters.size()) {
                ci = chapters.size() - 1;
            }
            String key = "" + ci;
            // A chapter already being loaded is skipped without waiting, so a caller that needs it
            // at once may still find the cache empty.
            if (loadingChapters.containsKey(key)) {
                return;
            }
            loadingChapters.put(key, "");
            String strTag = (from == null || from.length <= 0) ? "" : "from=" + from[0];
            Logger.e("TAG_FILTER_BY_LOAD_CHAPTER", "cutShowableList(" + ci + "," + getChapterTitle(ci) + ")" + strTag);
            // The synchronous path builds the showables on the calling thread while holding
            // loadLock. The asynchronous path starts a ChapterLoader and returns with the key
            // still set until that thread ends.
            if (sync) {
                try {
                    ArrayList<Showable> showList = loadShowables(ci);
                    // A null result is not cached, so the next request tries to load the chapter
                    // again.
                    if (showList != null) {
                        showableCache.put(ci, showList);
                    }
                } finally {
                    // The key is removed even when loadShowables throws, so a failed chapter can
                    // be requested again.
                    loadingChapters.remove(key);
                }
            } else {
                new ChapterLoader(ci).start();
            }
        }
    }

    /**
     * One thread per asynchronous chapter load. It writes into the outer showableCache and reports
     * failures through reportError instead of throwing.
     */
    public class ChapterLoader extends Thread {
        private int chapterIndex = 0;

        public ChapterLoader(int chapterIndex) {
            this.chapterIndex = chapterIndex;
        }

        @Override
        public void run() {
            try {
                ArrayList<Showable> showList = loadShowables(chapterIndex);
                if (showList != null) {
                    showableCache.put(chapterIndex, showList);
                }
                if (AppConfig2.isDebugModel() && showableCache != null) {
                    Logger.e("TAG_FILTER_BY_LOAD_CHAPTER", "CutShowableThread->run(),mShowableMap.keyList=" + JsonUtil.getGson().toJson(showableCache.keys()));
                }
            } catch (Exception e) {
                // Exceptions from reading the chapter are not rethrown; reportError forwards them
                // to the reading screen's listener for online books.
                reportError(e);
            } finally {
                // The removal takes loadLock so it cannot interleave with a check-then-put in
                // loadChapter.
                synchronized (loadLock) {
                    loadingChapters.remove("" + chapterIndex);
                }
            }
        }
    }

    /**
     * Only online books report to the listener. An AutoBuyException is forwarded only when its
     * index equals the current chapter, so failures from prefetching neighbouring chapters stay
     * silent, and errors inside the listener are swallowed.
     */
    public void reportError(Throwable e) {
        e.printStackTrace();
        if (book.getBookType() == Book.BookType.ONLINE) {
            ErrorHandler eh = null;
            try {
                eh = BookReadingActivityNew.getFirstListener();
                if (eh != null) {
                    if (e instanceof AutoBuyException) {
                        if (((AutoBuyException) e).getIndex() == getProgress().getChapterIndex()) {
                            eh.handleException(e, tag + "_A");
                        }
                    } else {
                        eh.handleException(e, tag + "_B");
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns null when chapters is missing or empty, or when ci is out of range. It reuses a
     * cached list, and otherwise calls readChapter and then buildShowables for that index.
     */
    private final ArrayList<Showable> loadShowables(int ci) throws Exception {
        if (chapters == null) {
            return null;
        }
        if (chapters.size() == 0) {
            return null;
        }
        if (ci < 0 || ci >= chapters.size()) {
            return null;
        }
        if (showableCache != null && showableCache.containsKey(ci)) {
            return showableCache.get(ci);
        }
        if (ci >= chapters.size()) {
            ci = chapters.size() - 1;
        }
        return buildShowables(readChapter(ci), ci);
    }

    /**
     * Reads the last showable of the chapter in progress, so callers must switch the chapter index
     * first. The chapter must be cached, and an empty list throws.
     */
    private final String getLastShowableContent() {
        int ci = progress.getChapterIndex();
        ArrayList<Showable> curShowableList = showableCache.get(ci);
        int curShowableSize = curShowableList.size();
        if (curShowableSize == 0) {
            throw new RuntimeException("curShowableSize is zero");
        }
        Showable showable = curShowableList.get(curShowableSize - 1);
        return showable.getContent();
    }

    /**
     * Example: a chapter whose last showable holds 12 characters gives 12, the end offset that
     * marks the chapter finished.
     */
    private final int getLastShowableLength() {
        return getLastShowableContent().length();
    }

    /**
     * Sums the characters of the given lines. Backward layout subtracts this from the kept text
     * length to find where the page starts.
     */
    private final int countContentLength(List<Showable> shows) {
        int len = 0;
        for (Showable s : shows) {
            len += s.getContent().length();
        }
        return len;
    }

    /**
     * Splits text into lines that fit width, using textPaint. The offsets on each line are
     * relative to the start of text, and the chapter index comes from progress. Backward layout
     * uses this to recompute lines when a page overflows.
     */
    private List<Showable> paginate(String text, int width, int showableIndex) {
        List<Showable> tmpShowableList = new ArrayList<Showable>();
        // breakText writes the measured width here. The loop stops if a break measured zero width.
        float[] measuredWidth = {1};// 用于存放measureWidth
        int textCharCount = 0;
        int nextLen;
        for (int tLen = 0; measuredWidth[0] > 0 && tLen < text.length(); tLen = nextLen) {
            int nSize = textPaint.breakText(text, tLen, text.length(), true, width, measuredWidth);
            if (nSize <= 0) {
                break;
            }
            int nEnd = nSize + tLen;
            int lineSize;
            // Only a break that leaves text behind can move punctuation or split a word, so the
            // final line is kept as breakText returned it.
            if (nEnd < text.length()) {
                String followWord = text.substring(nEnd, nEnd + 1);
                //开始处理标点符号
                if (followWord != null && (followWord.equals("，") || followWord.equals("。") || followWord.equals("；")
                        || followWord.equals("、") || followWord.equals("！") || followWord.equals("？") || followWord.equals("”")
                        || followWord.equals(".") || followWord.equals(","))) {
                    // When the next character is one of these punctuation marks, the line gives up
                    // its last character, so the punctuation does not open the next line. Example:
                    // 10 characters fit and the 11th is "，", so the line keeps 9 and the next
                    // starts with the 10th character and the comma.
                    lineSize = nSize - 1;
                } else {
                    lineSize = nSize;
                }
                //如果是字母,在处理英文 begin
                if (followWord != null && followWord.toCharArray().length == 1 && FileNameUtil.isLetterOrApostrophe(followWord.toCharArray()[0])) {
                    int tmpCount = 0;
                    for (; tmpCount < 20 && lineSize > 0; lineSize--) {
                        tmpCount++;
                        String prevWord = text.substring(nEnd - 1, nEnd);
                        if (prevWord.toCharArray().length != 1 || !FileNameUtil.isLetterOrApostrophe(prevWord.toCharArray()[0])) {
                            break;
                        }
                        nEnd--;
                    }
                }
                //如果是字母,在处理英文 end
            } else {
                lineSize = nSize;
            }
            // If stepping back used up the whole line, as with a single word of 20 letters or
            // fewer filling the width, the original break is kept and the word is split.
            if (lineSize > 0 || nSize == 0) {
                nSize = lineSize;
            }
            // textCharCount is the running end offset, so each line covers [textCharCount - nSize,
            // textCharCount) in text.
            textCharCount += nSize;
            nextLen = tLen + nSize;
            String showableContent = text.substring(tLen, nextLen);
            TextShowable textShowable = new TextShowable(showableContent);
            textShowable.setChapterIndex(getProgress().getChapterIndex());
            textShowable.setShowableIndex(showableIndex);
            textShowable.setStartIndexOfShowable(textCharCount - nSize);
            textShowable.setEndIndexOfShowable(textCharCount);
            tmpShowableList.add(textShowable);
        }

        return tmpShowableList;
    }

    /**
     * Called whenever a content, chapter-end or end-of-chapter ad is placed. advIndex starts
     * counting again from 0, and advFlagState becomes 2.
     */
    private static void resetAdvCounters() {
        advIndex.set(0);
        advFlagState = 2;
    }

    private static long getAdvIndex() {
        return advIndex.get();
    }

    /**
     * Builds one page of the current chapter. For PREVIOUS, pageIndex/pageOffset is the exclusive
     * end of the page; otherwise it is the start. It fixes the other boundary, chooses ads, writes
     * the page start into progress, saves a BookNote of the bounds and returns the painted bitmap
     * inside a PageContent. An uncached chapter starts an asynchronous load and throws
     * NetworkException.
     */
    private PageContent buildPageInfo(int pageIndex, int pageOffset, SimpleReaderView.PageDirection pageTurn, String whereFrom) throws Exception {
        // Builds are serialized because they share the offset fields, the paints and the static ad
        // counters.
        synchronized (tag) {
            long startTime = System.currentTimeMillis();
            int ci = progress.getChapterIndex();
            // The load is started asynchronously and the caller gets a retryable exception instead
            // of blocking while the chapter is read.
            if (!showableCache.containsKey(ci)) {
                loadChapter(false, ci, "b5");
                throw new NetworkException("章节(" + getChapterTitle(ci) + ")加载中~");
            }

            // The known boundary is stored first, and layout below fills in the other one.
            if (pageTurn == SimpleReaderView.PageDirection.PREVIOUS) {
                endShowable = pageIndex;
                endIndex = pageOffset;
            } else {
                startShowable = pageIndex;
                startIndex = pageOffset;
            }

            textPaint = getTextPaint();

            // Night text colour is fixed. By day the theme's colour is used, and a missing theme
            // keeps whatever colour the paint had.
            if (ReaderStyle.isNightMode()) {
                textPaint.setColor(0xFF7F7F7F);
            } else {
                FontTheme theme = ThemeManager.getThemeById(settings.getThemeId());
                if (theme != null) {
                    textPaint.setColor(theme.getTextColor());
                }
            }

            Paint.FontMetrics contentMetrics = ReaderPaintUtil.resolveFontMetrics(textPaint);
            // CURRENT and NEXT both advance the ad cadence. PREVIOUS steps it back but never below
            // 1, so paging back and forth does not drive it to 0.
            if (SimpleReaderView.PageDirection.CURRENT == pageTurn || SimpleReaderView.PageDirection.NEXT == pageTurn) {
                advIndex.incrementAndGet();
            } else if (SimpleReaderView.PageDirection.PREVIOUS == pageTurn) {
                if (getAdvIndex() > 1) {
                    advIndex.decrementAndGet();
                }
            }

            // textPaint2 draws the running header line (TextShowable index 1) at 13.3 dp.
            // titlePaint below draws chapter title lines (index 2) at 25 dp bold. Both use the
            // body typeface.
            Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint2.setTextSize(dipUnit * 13.3f);
            textPaint2.setColor(ReaderStyle.isNightMode() ? 0xFF2B2B2B : 0xFFA4A39F);
            textPaint2.setTypeface(textPaint.getTypeface());
            Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setTextSize(dipUnit * 25.0f);
            titlePaint.setFakeBoldText(true);
            titlePaint.setColor(ReaderStyle.isNightMode() ? 0xFF646363 : 0xFF806855);
            titlePaint.setTypeface(textPaint.getTypeface());
            Paint.FontMetrics textMetrics2 = textPaint2.getFontMetrics();
            Paint.FontMetrics titleMetrics = titlePaint.getFontMetrics();

            // Integer pixel metrics for header and body; lineSpacing is the body font height at
            // scale 1.0.
            int headerAscent = (int) ReaderPaintUtil.getAbsAscent(textMetrics2);
            int contentDescent = (int) ReaderPaintUtil.getAbsDescent(contentMetrics);
            int contentFontHeight = (int) ReaderPaintUtil.getFontHeight(contentMetrics);
            int lineSpacing = (int) ReaderPaintUtil.getScaledFontHeight(contentMetrics, 1.0f);

            int paddingBottom = settings.getPaddingBottom();
            boolean tmpD = false;
            // One specific device brand and model gets a banner one spacing shorter.
            if (Build.BRAND.equalsIgnoreCase("Hisense") && Build.MODEL.contains("E70-T")) {
                tmpD = true;
            }
            // -1024 and positive counts enable the banner and ads, while 0 and other negatives
            // disable them. The base getChapterAdvCount returns 0.
            int curAd = getChapterAdvCount(getBook(), getChapter(ci));
            boolean isUpAdv = (curAd != -1024 && curAd <= 0) ? false : true;
            int pageBannerHeight = 0;

            boolean tmpST = false;
            // Example with spacing 30: round(75) + 60 gives a 135 px banner, or 105 on the listed
            // device. Without ads it is round(15) = 15.
            if (AppPreferences.isNeedShowAdv2() && isUpAdv) {
                pageBannerHeight = Math.round(spacing * 2.5f) + spacing * 2;

                if (tmpD) {
                    pageBannerHeight = pageBannerHeight - spacing;
                }
                tmpST = true;
            } else {
                pageBannerHeight = Math.round(spacing * (0.5f));
            }
            Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "getPageInfo(),banner_height=" + pageBannerHeight + ",tmp_st=" + tmpST + ",is_hisense_e70_t=" + tmpD);
            // Space kept free at the bottom. Layout stops as soon as less than this remains below
            // the current y. Example: padding 40, banner 135 and descent 8 give 183.
            int footerHeight = paddingBottom + pageBannerHeight + contentDescent + 0;
            // 计算文字显示的宽度（去除左右攸余宽度）
            int width = SupperApplication.getScreenWidth() - (settings.getPaddingLeft() + settings.getPaddingRight());

            // A notch pushes the header baseline down by its height, so startY = top padding +
            // header ascent + notch height.
            NotchSize notchSize = NotchHelper.getNotchInfo(SupperApplication.getInstance());
            int notchHeight = notchSize != null ? notchSize.getHeight() : 0;
            int startY = settings.getPaddingTop() + headerAscent + notchHeight;
            // Tracks the y reached during layout. reset sets an absolute y, and increment adds to
            // it. The painting pass later restarts it from startY.
            ScrollCounter scrollCounter = new ScrollCounter();
            PageContent pageInfo = new PageContent();
            // These setters carry layout numbers to the view whatever their names: setText gets
            // the chapter id, setZoom the line spacing, setPageNo the chapter title line height,
            // setOffsetX the body font height, setOffsetY the text width, and setStartOffset and
            // setEndOffset the side paddings.
            pageInfo.setText(getChapterId(ci));
            try {
                if (book.isOnLineBook()) {
                    pageInfo.setBook(chapters.get(ci).getBook());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            pageInfo.setZoom(lineSpacing);
            pageInfo.setPageNo((int) ReaderPaintUtil.getScaledFontHeight(getChapterTitlePaint().getFontMetrics(), 1.0f));
            pageInfo.setOffsetX(contentFontHeight);
            pageInfo.setOffsetY(width);
            pageInfo.setStartOffset(settings.getPaddingLeft());
            pageInfo.setEndOffset(settings.getPaddingRight());

            // Footer text gets the book title, setChapterTitle the author, the header the current
            // chapter title and setPageTitle the next chapter's title. On the last chapter that is
            // the end-of-book text from getChapterTitle.
            pageInfo.setFooterText(book.getBookTitle());
            pageInfo.setChapterTitle(book.getBookAuthor());
            pageInfo.setHeaderText(getChapterTitle(ci));
            int nextCI = ci + 1;
            // getChapterTitle returns "本书完" when nextCI equals the chapter count.
            pageInfo.setPageTitle(getChapterTitle(nextCI));
            int height = SupperApplication.getScreenHeight();

            // Example for the offsets below: font size 60 gives header offset (20 - 18) * 3 = 6
            // and footer offset 12. A line space rate of 10.6 adds nothing.
            int sectionTitleAsent = Math.round(ReaderPaintUtil.getAbsAscent(titleMetrics));
            int contentTitleAsent = Math.round(ReaderPaintUtil.getAbsAscent(contentMetrics));
            int sectionTitleFirstLineOffset = dipUnit * 17;
            int sectionTitleLastLineOffset = dipUnit * 60 - (int) (titleMetrics.descent * 0.66f) - dipUnit * 2;
            int pageHeaderOffset = getHeaderOffset(settings.getFontSize());
            int lineSpacingOffset = getFontSizeOffset(settings.getLineSpaceRate());
            int contentBottomMargin = 42;
            // lineHeight = font height + 42 - descent + header offset + line space offset, plus
            // the font label's entry from fontSizeMap. Every body line advances y by this amount
            // in both layout and painting.
            int lineHeight = contentFontHeight + contentBottomMargin - (int) contentMetrics.descent + pageHeaderOffset + lineSpacingOffset;
            String _fontStyleLable = FontOption.getFontStyleLable(this.settings);
            lineHeight += fontSizeMap.containsKey(_fontStyleLable) ? fontSizeMap.get(_fontStyleLable).intValue() : 0;
            int titleLineOffset = dipUnit * 10;
            // Gap added between showables (paragraphs). Example: font size 60 gives 12 + 68 = 80
            // px.
            int paragraphOffset = getFooterOffset(settings.getFontSize()) + 68;

            // pageContentList holds only the running header and chapter title lines, which are
            // painted in a first pass. Body segments go to pageInfo.getSegments().
            List<Showable> pageContentList = new ArrayList<>();
            TextShowable chapterTitle = new TextShowable(getCurrentChapterTitle());
            chapterTitle.setIndex(1);
            pageContentList.add(chapterTitle);
            // Y moves below the running header before any body line is measured.
            scrollCounter.reset(startY);
            scrollCounter.increment(contentFontHeight);
            scrollCounter.increment(sectionTitleFirstLineOffset);
            // pageTurns counts every build. turnAfterAdv counts builds since logPage(String), but
            // only once an ad has been placed.
            pageTurns.incrementAndGet();
            if (advInserted.get()) {
                turnAfterAdv.incrementAndGet();
            }

            // Ad eligibility for the whole page is decided once here; has_adv is reused later for
            // chapter-end and end-of-chapter ads.
            int __tmpAdvCount2 = getChapterAdvCount(this.book, this.getChapter(ci));
            boolean has_adv = (__tmpAdvCount2 != -1024 && __tmpAdvCount2 <= 0) ? false : true;
            boolean can_insert_adv = canInsertAdv(1);
            boolean hasInsert = false;
            if (has_adv && can_insert_adv) {
                int a23 = AppPreferences.getServerConfig().getA23();
                long adv_index = getAdvIndex();
                // Example with a23 = 4: the content ad is due when advIndex is 5, 10, 15 and so
                // on. a23 <= 0 asks for one on every page.
                boolean need_insert_adv = a23 <= 0 ? true : (adv_index % (a23 + 1) == 0);

                // A video is due when a24 > 0 and the count of content ads placed is a positive
                // multiple of a24. It also needs more than a23 turns since the last ad; otherwise
                // neither a video nor a content ad is placed on this page.
                int a24 = AppPreferences.getServerConfig().getA24();
                long total_adv_add_count = totalAdvCount.get();
                boolean need_insert_video = (a24 > 0 && total_adv_add_count >= a24 && total_adv_add_count % a24 == 0);
                // Example: a24 = 3, three ads placed, a23 = 4 and two turns since the last ad. The
                // video is refused, and need_insert_adv becomes false too.
                if (need_insert_video) {
                    long curPageCount = getTurnCount();
                    need_insert_video = curPageCount > a23;
                    if (!need_insert_video) {
                        need_insert_adv = false;
                    }
                }
                int ad_style = 0;
                ADRunnable ar = null;
                NativeAdResponse nar = null;
                boolean is_use_video = false;
                // The page uses a video only when the video provider actually returns an entity.
                if (need_insert_video) {
                    ar = MainActivity.getVideoPageAd();
                    if (ar != null) {
                        nar = ar.getAdvertEntity(tag + "_A001", null);
                        is_use_video = nar != null;
                    }
                }
                // The normal content ad is tried only when no video entity was obtained.
                if (nar == null && need_insert_adv) {
                    boolean is_swap = (advSwitchCount.incrementAndGet() % 2 == 1);
                    if (is_swap) {
                        ar = MainActivity.getPageAd();
                    } else {
                        ar = MainActivity.getPageVerAd();
                    }
                    if (ar != null) {
                        nar = ar.getAdvertEntity(tag + "_A002_A", null);
                    }
                    // This else runs when the first pick returned nothing or was not an
                    // AdvProxyByChapterPageV2. Either way the other provider is asked, so ad_style
                    // is read only from AdvProxyByChapterPageV2 providers.
                    if (nar != null && ar instanceof AdvProxyByChapterPageV2) {
                        AdvProxyByChapterPageV2 adr = (AdvProxyByChapterPageV2) ar;
                        ad_style = adr.getAccept_ad_style();
                    } else {
                        ADRunnable pageAd = MainActivity.getPageAd();
                        ADRunnable pageVerAd = MainActivity.getPageVerAd();
                        if (ar == pageAd && pageVerAd != null) {
                            ar = pageVerAd;
                        } else if (ar == pageVerAd && pageAd != null) {
                            ar = pageAd;
                        }
                        if (ar != null) {
                            nar = ar.getAdvertEntity(tag + "_A002_B", null);
                            if (nar != null && ar instanceof AdvProxyByChapterPageV2) {
                                AdvProxyByChapterPageV2 adr = (AdvProxyByChapterPageV2) ar;
                                ad_style = adr.getAccept_ad_style();
                            }
                        }
                    }
                    if (nar != null) {
                        if (AppConfig2.isDebugModel()) {
                            Logger.e("ADV_FLAG_CHOICE", tag + "->getPageInfo(),ar.hashCode=" + ar.hashCode() + ",nar.ranId=" + nar.getRanId());
                            Logger.e("ADV_FLAG_CHOICE", tag + "->getPageInfo(),ranId=" + nar.getRanId() + ",adr.adStyle=" + ad_style + ",nar.adStyle=" + nar.getAdvStyle() + ",nar.imgUrl=" + nar.getImageUrl());
                        }
                        // The entity is given the accepted style and a fresh random id, so each
                        // placement can be told apart.
                        nar.setAdvStyle(ad_style);
                        nar.setRanId(UUID.randomUUID().toString());
                    }
                }
                // A placed ad becomes the first segment: a ChatMessage with from 2 holding the
                // entity as JSON. noteCount 1 marks a video.
                if (ar != null) {
                    if (nar != null) {
                        if (is_use_video) {
                            pageInfo.setNoteCount(1);
                        }
                        String nar_json = JsonUtil.getGson().toJson(nar);
                        pageInfo.getSegments().add(new ChatMessage(nar_json, is_use_video).setFrom(2));
                        String inner_rt = ("章节_内容_插屏,cur_index=" + adv_index + ",a23=" + a23 + ",a24=" + a24 + ",is_use_video=" + is_use_video + ",total_adv_add_count=" + total_adv_add_count);
                        logPage(inner_rt);
                        // Normal ads raise the count the video rule reads. A video resets it, so
                        // the next video comes after a24 more normal ads.
                        if (!is_use_video) {
                            totalAdvCount.incrementAndGet();
                        } else {
                            totalAdvCount.set(0);
                        }
                        // hasInsert makes forward layout stop at the first body showable and turns
                        // off the chapter-finished checks below.
                        hasInsert = true;
                    } else {
                        Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "getPageInfo(003),ar.getAdvertEntity() is null,ar.clsName=" + ar.getClass().getName());
                    }
                } else {
                    // Only logs. A due ad with no provider is simply dropped for this page.
                    if (need_insert_video || need_insert_adv) {
                        Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "getPageInfo(004),ar is null,need_insert_video=" + need_insert_video + ",need_insert_adv=" + need_insert_adv + ",adv_index=" + adv_index + ",pageIndex=" + pageTurn.name());
                    }
                }
            } else {
                Logger.e(advFilterTag, "has_adv=" + has_adv + ",can_insert_adv=" + can_insert_adv);
            }

            // Backward layout walks from pageIndex toward 0, collecting each showable's lines in
            // its own list. It stops when the page overflows and then recomputes
            // startShowable/startIndex.
            if (pageTurn == SimpleReaderView.PageDirection.PREVIOUS) {
                // One inner list per showable, added from back to front. They are reversed when
                // copied into the page.
                List<List<Showable>> lastPageShowableList = new ArrayList<List<Showable>>();
                List<Showable> showableList = getCurrentShowables();
                int tmpStart = pageIndex;
                outerloop:
                while (tmpStart >= 0 && tmpStart < showableList.size()) {
                    // A ct 3 showable must be a TextShowable. It replaces the title list with
                    // itself and the title split into lines with titlePaint, and the text laid out
                    // is getCurrentChapterTitle, not the showable's content.
                    if (showableList.get(tmpStart).getCt() == 3) {
                        pageContentList.clear();
                        TextShowable chapterTitleItem = (TextShowable) showableList.get(tmpStart);
                        chapterTitleItem.setIndex(1);
                        pageContentList.add(chapterTitleItem);
                        scrollCounter.reset(startY);
                        scrollCounter.increment(sectionTitleAsent);
                        scrollCounter.increment(sectionTitleFirstLineOffset);
                        String showableContent = getCurrentChapterTitle();
                        int titleOffset;
                        // Only the showable at the page boundary is cut at pageOffset, clamped to
                        // the title length. Earlier ones use the whole title.
                        if (tmpStart == pageIndex) {
                            if (pageOffset >= showableContent.length()) {
                                titleOffset = showableContent.length();
                            } else {
                                titleOffset = pageOffset;
                            }
                            showableContent = showableContent.substring(titleOffset);
                        } else {
                            titleOffset = 0;
                        }
                        float[] measuredWidth = {1}; // 用于存放measureWidth
                        int tEnd;
                        for (int tLen = 0; measuredWidth[0] > 0 && tLen < showableContent.length(); tLen = tEnd) {
                            int nSize = titlePaint.breakText(showableContent, tLen, showableContent.length(), true, width, measuredWidth);
                            if (nSize <= 0) {
                                break;
                            }
                            int endPos = nSize + tLen;
                            int lineSize;
                            if (endPos < showableContent.length()) {
                                String followWord = showableContent.substring(endPos, endPos + 1);
                                //开始处理标点符号
                                if (followWord != null && (followWord.equals("，") || followWord.equals("。") || followWord.equals("；")
                                        || followWord.equals("、") || followWord.equals("！") || followWord.equals("？")
                                        || followWord.equals("”") || followWord.equals(".") || followWord.equals(","))) {
                                    lineSize = nSize - 1;
                                } else {
                                    lineSize = nSize;
                                }
                                //如果是字母,在处理英文 begin
                                if (followWord != null && (followWord.toCharArray().length == 1
                                        && FileNameUtil.isLetterOrApostrophe(followWord.toCharArray()[0]))) {
                                    int tmpCount = 0;
                                    for (; tmpCount < 20 && lineSize > 0; lineSize--) {
                                        tmpCount++;
                                        String prevWord = showableContent.substring(endPos - 1, endPos);
                                        if (prevWord.toCharArray().length != 1
                                                || !FileNameUtil.isLetterOrApostrophe(prevWord.toCharArray()[0])) {
                                            break;
                                        }
                                        endPos--;
                                    }
                                }
                                //如果是字母,在处理英文 end
                            } else {
                                lineSize = nSize;
                            }
                            if (lineSize > 0 || nSize == 0) {
                                nSize = lineSize;
                            }
                            titleOffset += nSize;
                            tEnd = tLen + nSize;
                            String lineText = showableContent.substring(tLen, tEnd);
                            TextShowable titleLine = new TextShowable(lineText);
                            titleLine.setIndex(2);
                            titleLine.setChapterIndex(getProgress().getChapterIndex());
                            titleLine.setShowableIndex(tmpStart);
                            titleLine.setStartIndexOfShowable(titleOffset - nSize);
                            titleLine.setEndIndexOfShowable(titleOffset);
                            pageContentList.add(titleLine);
                            // A line that holds the rest of the title, or ends one character short
                            // of it, adds the larger last-line gap. Other title lines add ascent
                            // plus the normal gap.
                            if (showableContent.equals(lineText)) {
                                scrollCounter.increment(contentFontHeight);
                                scrollCounter.increment(sectionTitleLastLineOffset);
                            } else if (tEnd >= showableContent.length() - 1) {
                                scrollCounter.increment(contentFontHeight);
                                scrollCounter.increment(sectionTitleLastLineOffset);
                            } else {
                                scrollCounter.increment(sectionTitleAsent);
                                scrollCounter.increment(titleLineOffset);
                            }
                        }
                        // Title showables add no paragraph gap.
                        tmpStart--;
                        continue;
                    }
                    Logger.i(tag, "#################========END================");
                    List<Showable> pageOfChapterTitle = new ArrayList<Showable>();
                    Showable showable = getCurrentShowables().get(tmpStart);
                    // Text resets the image overflow flag, so a later getPrePageInfo2 at 0,0 can
                    // move to the previous chapter again.
                    if (showable.getContentType() == 1) {
                        overflowFlag = false;
                        // Offset 0 at the boundary means none of this showable belongs to the page
                        // being built, so it is skipped. A ct 1 showable is still laid out.
                        if (tmpStart == pageIndex && pageOffset <= 0 && showable.getCt() != 1) {
                            tmpStart--;
                            continue;
                        }
                        String showableContent = showable.getContent();
                        int endOffset;
                        if (tmpStart == pageIndex) {
                            // The end offset is exclusive, as a forward page's end is, so
                            // pageOffset 9 keeps the first 9 characters. After the substring the
                            // two lengths are equal, so endOffset starts at 0, and line offsets
                            // count from the showable's start.
                            int endIndex2 = pageOffset;
                            if (endIndex2 >= showableContent.length()) {
                                endIndex2 = showableContent.length();
                            }
                            showableContent = showableContent.substring(0, endIndex2);
                            endOffset = showableContent.length() - endIndex2;
                        } else {
                            endOffset = 0;
                        }
                        float[] measuredWidth = {1}; // 用于存放measureWidth
                        int index = 0;
                        // Lines are broken forward over the kept text, each adding lineHeight, so
                        // an overflow is seen only after the oldest lines of this showable have
                        // been counted.
                        while (measuredWidth[0] > 0 && index < showableContent.length()) {
                            int nSize = getPaintFor(showable).breakText(showableContent, index, showableContent.length(), true, width, measuredWidth);
                            if (nSize <= 0) {
                                break;
                            }
                            int endPos = nSize + index;
                            int lineSize;
                            if (endPos < showableContent.length()) {
                                String followWord = showableContent.substring(endPos, endPos + 1);
                                //开始处理标点符号
                                if (followWord != null && (followWord.equals("，") || followWord.equals("。")
                                        || followWord.equals("；") || followWord.equals("、")
                                        || followWord.equals("！") || followWord.equals("？")
                                        || followWord.equals("”") || followWord.equals(".")
                                        || followWord.equals(","))) {
                                    lineSize = nSize - 1;
                                } else {
                                    lineSize = nSize;
                                }
                                //如果是字母,在处理英文 begin
                                if (followWord != null && (followWord.toCharArray().length == 1
                                        && FileNameUtil.isLetterOrApostrophe(followWord.toCharArray()[0]))) {
                                    int tmpCount = 0;
                                    while (tmpCount < 20 && lineSize > 0) {
                                        tmpCount++;
                                        try {
                                            String prevWord = showableContent.substring(endPos - 1, endPos);
                                            if (prevWord.toCharArray().length != 1 || !FileNameUtil.isLetterOrApostrophe(prevWord.toCharArray()[0])) {
                                                break;
                                            }
                                            endPos--;
                                            lineSize--;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                                //如果是字母,在处理英文 end
                            } else {
                                lineSize = nSize;
                            }
                            if (lineSize > 0 || nSize == 0) {
                                nSize = lineSize;
                            }
                            endOffset += nSize;
                            int nextIndex = index + nSize;
                            TextShowable textShowable = new TextShowable(showableContent.substring(index, nextIndex));
                            textShowable.setChapterIndex(getProgress().getChapterIndex());
                            textShowable.setShowableIndex(tmpStart);
                            textShowable.setStartIndexOfShowable(endOffset - nSize);
                            textShowable.setEndIndexOfShowable(endOffset);
                            textShowable.setCt(showable.getCt());
                            Map<String, String> ctMap = new HashMap<>();
                            ctMap.put("book_id", book.getBookID());
                            ctMap.put("book_title", book.getBookTitle());
                            ctMap.put("book_cover_url", book.getGenericBookCoverURL());
                            ctMap.put("chapter_id", getChapterId(ci));
                            ctMap.put("chapter_title", getChapterTitle(ci));
                            textShowable.setCtMap(ctMap);
                            // Lines of a ct 1 showable shorter than 5 characters are not added to
                            // the page.
                            if (showable.getCt() != 1 || textShowable.getContent().length() >= 5) {
                                pageOfChapterTitle.add(textShowable);
                            }

                            // Each line advances y by the same lineHeight that the painting pass
                            // uses.
                            scrollCounter.increment(lineHeight);

                            // Overflow going backward means the beginning of this showable does
                            // not fit, so only its trailing lines stay on the page.
                            if (height - scrollCounter.getSy() < footerHeight) {
                                int curPageShowableCount = pageOfChapterTitle.size();
                                List<Showable> tmpShowableList = paginate(showableContent, width, tmpStart);
                                pageOfChapterTitle.clear();
                                for (int offset = tmpShowableList.size() - curPageShowableCount; tmpShowableList.size() > 0
                                        && offset < tmpShowableList.size(); offset++) {
                                    if (offset >= 0) {
                                        pageOfChapterTitle.add(tmpShowableList.get(offset));
                                    }
                                }
                                if (pageOfChapterTitle.size() > 0) {
                                    pageOfChapterTitle.remove(0); // 删除第一个
                                }
                                // Example: kept text of 120 characters whose remaining lines total
                                // 70 gives startIndex 50, where the page now begins.
                                startShowable = tmpStart;
                                int titlePageLength = countContentLength(pageOfChapterTitle);
                                startIndex = showableContent.length() - titlePageLength;
                                lastPageShowableList.add(pageOfChapterTitle);
                                // fullScreen marks a page stopped by space rather than by running
                                // out of showables. The fix-ups after layout read it.
                                pageInfo.setFullScreen(true);
                                scrollCounter.reset(startY);
                                break outerloop;
                            }
                            index = nextIndex;
                        }
                    } else if (showable.getContentType() != 3) {
                        // Offset 0 at the boundary means the image lies on the following page.
                        if (tmpStart == pageIndex && pageOffset <= 0) {
                            tmpStart--;
                            continue;
                        }
                        String imgPath = showable.getContent();
                        pageOfChapterTitle.add(new TextContent(imgPath));
                        float coverHeight;
                        // UMD reads the height from the file, EPUB asks epubParser, and other
                        // types or a missing parser count 0.
                        if (book.getBookType() == Book.BookType.UMD) {
                            coverHeight = EpubBookParser.getImageSizeFromFile(imgPath)[1];
                        } else if (book.getBookType() != Book.BookType.EPUB || epubParser == null) {
                            coverHeight = 0;
                        } else {
                            coverHeight = epubParser.getImageSize(imgPath)[1];
                        }
                        // An image taller than the text area is capped 10 px below that area's
                        // height.
                        int maxHeight = height - startY - footerHeight;
                        if (coverHeight > maxHeight) {
                            maxHeight -= 10;
                            coverHeight = maxHeight;
                        }
                        scrollCounter.increment(coverHeight);
                        // An image that does not fit is removed, and the page starts at it with
                        // offset 0. overflowFlag keeps the next backward turn in this chapter.
                        if (height - scrollCounter.getSy() < footerHeight) {
                            overflowFlag = true;
                            pageOfChapterTitle.remove(pageOfChapterTitle.size() - 1);
                            startShowable = tmpStart;
                            startIndex = 0;
                            pageInfo.setFullScreen(true);
                            scrollCounter.reset(startY);
                            break;
                        }
                        overflowFlag = false;
                    }
                    // A showable that fit completely is kept even when its line list is empty, and
                    // y gains the paragraph gap.
                    tmpStart--;
                    lastPageShowableList.add(pageOfChapterTitle);
                    scrollCounter.increment(paragraphOffset, "duan");
                }
                // Lists were gathered from the end toward the start, so they are added in reverse
                // to restore reading order.
                for (int kkk = lastPageShowableList.size() - 1; kkk >= 0; kkk--) {
                    pageInfo.getSegments().addAll(lastPageShowableList.get(kkk));
                }
                logPage(pageInfo.getSegments(), "prev");
            } else {
                // Forward layout for CURRENT and NEXT walks showables from pageIndex onward until
                // the page is full or the chapter runs out.
                int tmpStart = pageIndex;
                outerloop:
                while (tmpStart < getCurrentShowables().size()) {
                    Logger.i(tag, "#################========START================");
                    Showable showable = getCurrentShowables().get(tmpStart);
                    // Title showables are handled as in backward layout: the title list is
                    // rebuilt, and no paragraph gap is added.
                    if (showable.getCt() == 3) {
                        pageContentList.clear();
                        TextShowable chapterTitleItem = (TextShowable) showable;
                        chapterTitleItem.setIndex(1);
                        pageContentList.add(chapterTitleItem);
                        scrollCounter.reset(startY);
                        scrollCounter.increment(sectionTitleAsent);
                        scrollCounter.increment(sectionTitleFirstLineOffset);
                        String showableContent = getCurrentChapterTitle();
                        int titleOffset;
                        if (tmpStart == pageIndex) {
                            if (pageOffset >= showableContent.length()) {
                                titleOffset = showableContent.length();
                            } else {
                                titleOffset = pageOffset;
                            }
                            showableContent = showableContent.substring(titleOffset);
                        } else {
                            titleOffset = 0;
                        }
                        float[] measuredWidth = {1}; // 用于存放measureWidth
                        int tEnd;
                        for (int tLen = 0; measuredWidth[0] > 0 && tLen < showableContent.length(); tLen = tEnd) {
                            int nSize = titlePaint.breakText(showableContent, tLen, showableContent.length(), true, width, measuredWidth);
                            if (nSize <= 0) {
                                break;
                            }
                            int endPos = nSize + tLen;
                            int lineSize;
                            if (endPos < showableContent.length()) {
                                String followWord = showableContent.substring(endPos, endPos + 1);
                                //开始处理标点符号
                                if (followWord != null && (followWord.equals("，") || followWord.equals("。") || followWord.equals("；")
                                        || followWord.equals("、") || followWord.equals("！") || followWord.equals("？")
                                        || followWord.equals("”") || followWord.equals(".") || followWord.equals(","))) {
                                    lineSize = nSize - 1;
                                } else {
                                    lineSize = nSize;
                                }
                                //如果是字母,在处理英文 begin
                                if (followWord != null && (followWord.toCharArray().length == 1
                                        && FileNameUtil.isLetterOrApostrophe(followWord.toCharArray()[0]))) {
                                    int tmpCount = 0;
                                    for (; tmpCount < 20 && lineSize > 0; lineSize--) {
                                        tmpCount++;
                                        String prevWord = showableContent.substring(endPos - 1, endPos);
                                        if (prevWord.toCharArray().length != 1
                                                || !FileNameUtil.isLetterOrApostrophe(prevWord.toCharArray()[0])) {
                                            break;
                                        }
                                        endPos--;
                                    }
                                }
                                //如果是字母,在处理英文 end
                            } else {
                                lineSize = nSize;
                            }
                            if (lineSize > 0 || nSize == 0) {
                                nSize = lineSize;
                            }
                            titleOffset += nSize;
                            tEnd = tLen + nSize;
                            String lineText = showableContent.substring(tLen, tEnd);
                            TextShowable titleLine = new TextShowable(lineText);
                            titleLine.setIndex(2);
                            titleLine.setChapterIndex(getProgress().getChapterIndex());
                            titleLine.setShowableIndex(tmpStart);
                            titleLine.setStartIndexOfShowable(titleOffset - nSize);
                            titleLine.setEndIndexOfShowable(titleOffset);
                            pageContentList.add(titleLine);
                            if (showableContent.equals(lineText)) {
                                scrollCounter.increment(contentFontHeight);
                                scrollCounter.increment(sectionTitleLastLineOffset);
                            } else if (tEnd >= showableContent.length() - 1) {
                                scrollCounter.increment(contentFontHeight);
                                scrollCounter.increment(sectionTitleLastLineOffset);
                            } else {
                                scrollCounter.increment(sectionTitleAsent);
                                scrollCounter.increment(titleLineOffset);
                            }
                        }
                        tmpStart++;
                        continue;
                    }
                    Logger.i(tag, "#################========END================");
                    // A content ad owns the page. Layout stops at the first body showable, and the
                    // end pair is left as it was, so after a NEXT turn the following page starts
                    // where this one did.
                    if (hasInsert) {
                        pageInfo.setHidden(true);
                        resetAdvCounters();
                        break;
                    }
                    // Text is cut at pageOffset only at the boundary showable. Line offsets then
                    // count from that cut, and the overflow branch adds pageOffset back.
                    if (showable.getContentType() == 1) {
                        String showableContent = showable.getContent();
                        int textOffset;
                        if (tmpStart == pageIndex) {
                            if (pageOffset >= showableContent.length()) {
                                textOffset = showableContent.length();
                            } else {
                                textOffset = pageOffset;
                            }
                            showableContent = showableContent.substring(textOffset);
                        } else {
                            textOffset = 0;
                        }
                        float[] measuredWidth = {1};// 用于存放measureWidth
                        int tLen = 0;
                        // Same line breaking as paginate, done inline with the paint chosen for
                        // this showable.
                        while (measuredWidth[0] > 0 && tLen < showableContent.length()) {
                            int nSize = getPaintFor(showable).breakText(showableContent, tLen, showableContent.length(), true, width, measuredWidth);
                            if (nSize <= 0) {
                                break;
                            }
                            int endPos = nSize + tLen;
                            int lineSize;
                            if (endPos < showableContent.length()) {
                                String followWord = showableContent.substring(endPos, endPos + 1);
                                //开始处理标点符号
                                if (followWord != null && (followWord.equals("，") || followWord.equals("。")
                                        || followWord.equals("；") || followWord.equals("、")
                                        || followWord.equals("！") || followWord.equals("？")
                                        || followWord.equals("”") || followWord.equals(".") || followWord.equals(","))) {
                                    lineSize = nSize - 1;
                                } else {
                                    lineSize = nSize;
                                }
                                //如果是字母,在处理英文 begin
                                if (followWord != null && (followWord.toCharArray().length == 1
                                        && FileNameUtil.isLetterOrApostrophe(followWord.toCharArray()[0]))) {
                                    int tmpCount = 0;
                                    for (; tmpCount < 20 && lineSize > 0; lineSize--) {
                                        tmpCount++;
                                        String prevWord = showableContent.substring(endPos - 1, endPos);
                                        if (prevWord.toCharArray().length != 1
                                                || !FileNameUtil.isLetterOrApostrophe(prevWord.toCharArray()[0])) {
                                            break;
                                        }
                                        endPos--;
                                    }
                                }
                                //如果是字母,在处理英文 end
                            } else {
                                lineSize = nSize;
                            }
                            // If stepping back over a word used the whole line, the unadjusted
                            // break is used.
                            if (lineSize <= 0 && nSize != 0) {
                                lineSize = nSize;
                            }
                            // Keeps the substring below within the cut text.
                            if (tLen + lineSize > showableContent.length()) {
                                lineSize = showableContent.length() - tLen;
                                if (lineSize < 0) {
                                    lineSize = 0;
                                }
                            }
                            textOffset += lineSize;
                            int end = tLen + lineSize;
                            TextShowable textShowable = new TextShowable(showableContent.substring(tLen, end));
                            textShowable.setChapterIndex(getProgress().getChapterIndex());
                            textShowable.setShowableIndex(tmpStart);
                            textShowable.setStartIndexOfShowable(textOffset - lineSize);
                            textShowable.setEndIndexOfShowable(textOffset);
                            textShowable.setCt(showable.getCt());
                            // Each line carries book and chapter identifiers in its ctMap, so a
                            // tapped line can be tied to its source.
                            Map<String, String> ctMap = new HashMap<>();
                            ctMap.put("book_id", book.getBookID());
                            ctMap.put("book_title", book.getBookTitle());
                            ctMap.put("book_cover_url", book.getGenericBookCoverURL());
                            ctMap.put("chapter_id", getChapterId(ci));
                            ctMap.put("chapter_title", getChapterTitle(ci));
                            textShowable.setCtMap(ctMap);
                            pageInfo.getSegments().add(textShowable);
                            scrollCounter.increment(lineHeight);

                            // The line that would cross the footer is removed, and the page ends
                            // where that line starts.
                            if (height - scrollCounter.getSy() < footerHeight) {
                                pageInfo.getSegments().remove(pageInfo.getSegments().size() - 1);
                                // Example: pageOffset 30 and an overflowing line starting at 45 in
                                // the cut text give endIndex 75 in the whole showable. A result
                                // past the content length throws.
                                if (tmpStart == pageIndex && pageOffset > 0) {
                                    if (pageTurn == SimpleReaderView.PageDirection.CURRENT) {
                                        endIndex = end - lineSize + pageOffset;
                                    } else if (pageTurn == SimpleReaderView.PageDirection.NEXT) {
                                        endIndex = end - lineSize + pageOffset;
                                    }
                                    if (endIndex > showable.getContent().length()) {
                                        throw new RuntimeException("--书籍切面出错！--");
                                    }
                                } else {
                                    endIndex = end - lineSize;
                                }
                                // The following page starts at this showable and offset, the same
                                // pair this overflowing line started at.
                                endShowable = tmpStart;
                                logPage(pageInfo.getSegments(), "TEST_TEST");
                                pageInfo.setFullScreen(true);
                                scrollCounter.reset(startY);
                                break outerloop;
                            }
                            tLen = end;
                        }
                    } else if (showable.getContentType() == 3) {
                        int from = 0;
                        boolean isUseVideo = false;
                        // Other showables of this type count as from 0, not video.
                        if (showable instanceof ChatMessage) {
                            ChatMessage chatMessage = (ChatMessage) showable;
                            from = chatMessage.getFrom();
                            isUseVideo = chatMessage.isVideo();
                        }
                        ArrayList<Showable> pageNoteList = pageInfo.getSegments();
                        // An empty page means the slot can take the whole page.
                        if (pageNoteList == null || pageNoteList.size() <= 0) {
                            // The video or normal provider is chosen by the message's video flag,
                            // and its data size shows whether an ad is ready.
                            ADRunnable ar = getAdvertRunnable(isUseVideo);
                            int tmp_data_size = -1;
                            if (from >= 0 && ar != null) {
                                tmp_data_size = ar.getDataSize();
                            }
                            // A ready provider plus the page rules place the ad alone on a full
                            // page, ending the page at the slot with offset 0.
                            if (tmp_data_size > 0) {
                                if (has_adv && canInsertAdv(2)) {
                                    pageInfo.getSegments().add(showable);
                                    pageInfo.setFullScreen(true);
                                    pageInfo.setHidden(true);
                                    if (showable instanceof ChatMessage) {
                                        // noteCount 2 marks a video chapter-end ad and 3 a normal
                                        // one, unlike the 1 used for a video content ad.
                                        pageInfo.setNoteCount(((ChatMessage) showable).isVideo() ? 2 : 3);
                                    }
                                    endIndex = 0;
                                    endShowable = tmpStart;
                                    logPage("章节_插屏");
                                    Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "==========章节_插屏_添加成功[00],from=" + from + ",video_status=" + pageInfo.getNoteCount());
                                    resetAdvCounters();
                                    break;
                                }
                                // Ready but refused: before the last chapter the slot is skipped
                                // and the first page of the next chapter is returned instead.
                                Logger.e(advFilterTag, "A03,==========章节插屏广告添加失败[03]，原因为:【前一页添加了内容_插屏_广告】,from=" + from);
                                Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "==========章节插屏广告添加失败[03]，原因为:【前一页添加了内容_插屏_广告】,from=" + from);
                                if (!isLastChapter()) {
                                    // The recursive build counts the page again, so the increment
                                    // from this build is undone first.
                                    advIndex.decrementAndGet();
                                    progress.setChapterIndex(nextCI);
                                    progress.setShowableIndex(0);
                                    progress.setIndexOfShowable(0);
                                    try {
                                        // The returned page belongs to the next chapter, and
                                        // progress has already been moved there.
                                        return buildPageInfo(0, 0, SimpleReaderView.PageDirection.NEXT, "B_" + turnAfterAdv);
                                    } catch (Exception ex) {
                                        DroidUtil.uploadPageInfoError("A003:" + ErrorUtils.getStackTrace(ex));
                                        ex.printStackTrace();
                                        throw ex;
                                    }
                                }
                            } else {
                                // No ad is ready: the slot is skipped in the same way, without the
                                // last-chapter check.
                                Logger.e(advFilterTag, "===A02,==========章节插屏广告添加失败[02]，原因为:【SDK广告还未加载成功】,from =" + from);
                                Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "==========章节插屏广告添加失败[02]，原因为:【SDK广告还未加载成功】,from =" + from + ",tmp_data_size=" + tmp_data_size);
                                advIndex.decrementAndGet();
                                progress.setChapterIndex(nextCI);
                                progress.setShowableIndex(0);
                                progress.setIndexOfShowable(0);
                                try {
                                    return buildPageInfo(0, 0, SimpleReaderView.PageDirection.NEXT, "A");
                                } catch (Exception ex) {
                                    DroidUtil.uploadPageInfoError("A002:" + ErrorUtils.getStackTrace(ex));
                                    ex.printStackTrace();
                                    throw ex;
                                }
                            }
                        } else {
                            // Text already on the page: the page ends at the slot, which the
                            // following page then starts with.
                            endIndex = 0;
                            endShowable = tmpStart;
                            pageInfo.setFullScreen(true);
                            Logger.e(advFilterTag, "===A01,==========章节插屏广告添加失败[01]，原因为:【PageInfo中已经添加了部分文字内容】,from =" + from);
                            Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "==========章节插屏广告添加失败[01]，原因为:【PageInfo中已经添加了部分文字内容】,from =" + from);
                            break;
                        }
                    } else {
                        // Images going forward: the same height source and cap as backward layout.
                        String coverFilePath = showable.getContent();
                        float coverHeight;
                        if (book.getBookType() == Book.BookType.UMD) {
                            coverHeight = EpubBookParser.getImageSizeFromFile(coverFilePath)[1];
                        } else if (book.getBookType() != Book.BookType.EPUB || epubParser == null) {
                            coverHeight = 0;
                        } else {
                            coverHeight = epubParser.getImageSize(coverFilePath)[1];
                        }
                        int maxHeight = height - startY - footerHeight;
                        if (coverHeight > maxHeight) {
                            maxHeight -= 10;
                            coverHeight = maxHeight;
                        }
                        // An image with no height is skipped without a paragraph gap.
                        if (coverHeight <= 0) {
                            tmpStart++;
                            Logger.i(tag, "cover.height=0,will continue");
                            continue;
                        }
                        pageInfo.getSegments().add(new TextContent(coverFilePath));
                        scrollCounter.increment(coverHeight);

                        // An image that overflows is moved to the next page unless it is alone on
                        // this one. Then it stays, and the next page starts after it.
                        if (height - scrollCounter.getSy() < footerHeight) {
                            if (pageInfo.getSegments() != null && pageInfo.getSegments().size() > 1) {
                                pageInfo.getSegments().remove(pageInfo.getSegments().size() - 1); // 删除最后一个
                                endShowable = tmpStart;
                                endIndex = 0;
                            } else if (pageInfo.getSegments() != null && pageInfo.getSegments().size() == 1) {
                                endShowable = tmpStart + 1;
                                endIndex = 0;
                            }
                            pageInfo.setFullScreen(true);

                            scrollCounter.reset(startY);
                            break;
                        }
                    }
                    // A page that starts at a showable's end (as a page turned back to may) shows
                    // none of it, and no gap after it.
                    if (tmpStart++ != pageIndex || pageOffset < showable.getContent().length()) {
                        scrollCounter.increment(paragraphOffset, "duan");
                    }
                }
                logPage(pageInfo.getSegments(), "next");
            }
            // Setting the end pair to (list size, last showable length) marks the chapter as
            // finished for isAtEnd and getNextPageInfo2.
            int __size = getCurrentShowables().size();
            int end_index = getLastShowableLength();
            int cur_last_page_size = pageInfo.getSegments().size();
            boolean __hasLastPage = false;
            Logger.e(advFilterTag, "===000,where_from=" + whereFrom);
            boolean flagA = false;
            // A page ending on a ct 1 segment finishes the chapter only when the chapter has no
            // ads. Otherwise its end is kept so a later build can place an end-of-chapter ad.
            if (cur_last_page_size > 0 && pageInfo.getSegments().get(cur_last_page_size - 1).getCt() == 1) {

                if (book == null || !has_adv) {
                    endShowable = __size;
                    endIndex = end_index;
                    Logger.e(advFilterTag, "===002");
                    flagA = true;
                    __hasLastPage = true;
                } else {
                    Logger.e(advFilterTag, "===001");
                }
            }
            // A page ending on a ChatMessage finishes the chapter, unless the message is the
            // content ad of this page.
            if (hasInsert) {
                Logger.e(advFilterTag, "===003");
            } else if (cur_last_page_size > 0 && pageInfo.getSegments().get(cur_last_page_size - 1) instanceof ChatMessage) {
                endShowable = __size;
                endIndex = end_index;
                Logger.e(advFilterTag, "===004");
                __hasLastPage = true;
            }
            // A page that was not stopped by space ran out of showables. Going backward it reached
            // the chapter start; going forward it reached the end, unless an ad or one of the
            // checks above decided the end.
            if (!pageInfo.isFullScreen()) {
                if (pageTurn == SimpleReaderView.PageDirection.PREVIOUS) {
                    startShowable = 0;
                    startIndex = 0;
                } else if (!__hasLastPage && !hasInsert) {
                    endShowable = __size;
                    endIndex = end_index;
                    Logger.e(advFilterTag, "===006");
                } else {
                    Logger.e(advFilterTag, "===005");
                }
            }
            // Example: 20 showables, endShowable 18, endIndex 0 and a ct 1 last item give 19 >=
            // 19, so the chapter counts as finished.
            ArrayList<Showable> __list = getShowables(ci);
            int tmp_sz = __list != null ? __list.size() : 0;
            boolean flagC = false;
            if (tmp_sz > 0 && endIndex == 0) {
                if (endShowable + 1 >= tmp_sz - 1 && __list.get(tmp_sz - 1).getCt() == 1) {
                    flagC = true;
                }
            }
            if (__hasLastPage || flagA || flagC) {
                endShowable = __size;
                endIndex = end_index;
                Logger.e(advFilterTag, "===007");
            }
            // TapIndex 1 marks the last page of the chapter, and PendingTapIndex 1 below marks the
            // first.
            if (tmp_sz == endShowable && endIndex == end_index) {
                pageInfo.setTapIndex(1);
                Logger.e(advFilterTag, "===008");
            }
            if (startShowable == 0 && startIndex == 0) {
                pageInfo.setPendingTapIndex(1);
                Logger.e(advFilterTag, "===009");
            }
            if (AppConfig2.isDebugModel()) {
                Logger.e(advFilterTag, "===010,tmp_sz=" + tmp_sz + ",endIndexOfShowable=" + endIndex + ",endShowableIndex(A)=" + endShowable + ",startShowableIndex=" + startShowable + ",startIndexOfShowable=" + startIndex + ",content=" + pageInfo.getPlainText());
            }
            // The page start becomes the saved reading position.
            progress.setShowableIndex(startShowable);
            progress.setIndexOfShowable(startIndex);
            // The page keeps a copy, so later changes to progress do not alter it.
            pageInfo.setReadRecord(progress.copy());
            // The page bounds as a BookNote. The copy in savedPosition and the one on the page are
            // separate clones. drawNotes uses this instance to pick the notes that overlap the
            // page.
            BookNote sp = new BookNote(startShowable, startIndex, endShowable, endIndex, progress.getChapterIndex(), startShowable, startIndex);
            savedPosition = sp.clone();
            pageInfo.setSelection(sp.clone());
            int pageWidth = SupperApplication.getScreenWidth();// 屏幕宽度
            // 初始化画布
            Bitmap image = Bitmap.createBitmap(pageWidth, height, Bitmap.Config.ARGB_8888);
            debugBitmap(image, true, "getPageInfo-2");
            Canvas cvs = new Canvas(image);
            int startX = settings.getPaddingLeft();

            // Painting recomputes y from the top; the layout y above only decided what fits.
            scrollCounter.reset(startY);

            // Night mode fills a fixed dark colour. By day a local background file wins over a
            // resource, which wins over a plain colour.
            FontTheme curTheme = ThemeManager.getThemeById(settings.getThemeId());
            Bitmap bg = null;
            if (ReaderStyle.isNightMode()) {
                cvs.drawColor(0xFF191919);
            } else {
                if (curTheme.getBgLocalPath() != null && FileUtil.fileExist(curTheme.getBgLocalPath().trim())) {
                    bg = BitmapUtils.getBitmap(curTheme.getBgLocalPath());
                } else if (curTheme.getBgRes() > 0) {
                    bg = BitmapFactory.decodeResource(context.getResources(), curTheme.getBgRes());
                } else {
                    cvs.drawColor(curTheme.getBgColor());
                }
            }
            if (bg != null) {
                RectF src = new RectF(0, 0, bg.getWidth(), bg.getHeight());
                RectF dst = new RectF(0, 0, pageWidth, height);
                Matrix matrix = new Matrix();
                // FILL stretches the background to the page without keeping its aspect ratio.
                matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                try {
                    cvs.drawBitmap(bg, matrix, textPaint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Decoded backgrounds are recycled right after drawing, so each page decodes its
                // own copy.
                bg.recycle();
            }

            // 画入文字
            Logger.i(tag, "#################========START================");
            int tmpIndex = 0;
            float currentPageLastTextMaxScrollY = 0;

            // First pass: the running header and the chapter title lines.
            int stringSize = pageContentList.size();
            for (int i = 0; i < stringSize; i++) {
                Showable segment = pageContentList.get(i);
                float curSy = scrollCounter.getSy();
                // The raw y is stored for hit testing and notes before the segment is drawn.
                segment.setRawStartY(curSy - headerAscent);

                String curContent = segment.getContent();
                if (segment.getContentType() == 1) {
                    if (!settings.isLanguageSimple()) { // 繁体
                        curContent = ReaderPaintUtil.toTraditional(curContent);
                    }
                    TextShowable textShowable = ((TextShowable) segment);
                    // The header shows the chapter title on one line, 102 dp narrower than the
                    // text width.
                    if (textShowable.getIndex() == 1) {
                        try {
                            float maxWidth = width - getIndentWidth();
                            if (StringUtil.isNotEmpty(curContent)) {
                                // Example: 12 characters fit out of a 20-character title, so 12
                                // are drawn followed by "...".
                                int offset = textPaint2.breakText(curContent, true, maxWidth, null);
                                if (offset > 0) {
                                    String tmpString = curContent.substring(0, offset);
                                    if (tmpString.length() < curContent.length()) { // 需要加"..."
                                        tmpString += "...";
                                    }
                                    cvs.drawText(tmpString, startX, scrollCounter.getSy(), textPaint2);
                                    // setTotalPages receives the baseline of the first header or
                                    // title line minus the header ascent. It is set only once per
                                    // page.
                                    if (pageInfo.getTotalPages() == 0) {
                                        pageInfo.setTotalPages((int) (scrollCounter.getSy() - headerAscent));
                                    }
                                    scrollCounter.increment(contentTitleAsent);
                                    curContent = curContent.substring(offset);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        scrollCounter.increment(sectionTitleFirstLineOffset);
                    } else if (textShowable.getIndex() == 2) {
                        pageInfo.setHighlight(true);
                        cvs.drawText(curContent, startX, scrollCounter.getSy(), titlePaint);
                        if (pageInfo.getTotalPages() == 0) {
                            pageInfo.setTotalPages((int) (scrollCounter.getSy() - headerAscent));
                        }
                        scrollCounter.increment(sectionTitleAsent);
                        // The last title line is followed by the larger gap, so body text starts
                        // below the title block.
                        if (i == stringSize - 1) {
                            scrollCounter.increment(sectionTitleLastLineOffset);
                        } else {
                            scrollCounter.increment(titleLineOffset);
                        }
                    }
                }
                // Body painting starts from the y reached after the titles.
                currentPageLastTextMaxScrollY = scrollCounter.getSy();
                tmpIndex++;
                if (height - scrollCounter.getSy() < footerHeight) {// 当前已经画的高度
                    if (tmpIndex < pageInfo.getSegments().size()) {
                        Logger.i(tag, "tmpIndex=" + tmpIndex + " pageInfo.content.size=" + pageInfo.getSegments().size());
                    }
                    break;
                }
            }

            if (currentPageLastTextMaxScrollY > 0) {
                scrollCounter.reset(currentPageLastTextMaxScrollY);
            }
            Logger.i(tag, "#################========END================");

            int stringSize2 = pageInfo.getSegments().size();
            int tmpIndex2 = 0;
            int lastShowableIndex = -1;
            // Second pass: the body segments in order. A change of showable index adds the
            // paragraph gap, matching the layout pass.
            for (int i2 = 0; i2 < stringSize2; i2++) {
                Showable segment = pageInfo.getSegments().get(i2);
                if (lastShowableIndex == -1) {
                    lastShowableIndex = segment.getShowableIndex();
                }
                if (segment.getShowableIndex() != lastShowableIndex) {
                    scrollCounter.increment(paragraphOffset);
                    lastShowableIndex = segment.getShowableIndex();
                }
                // The raw y is the top of the line plus 5 dp. drawNotes adds the font height back,
                // so an underline sits 5 dp + 3 px below the baseline.
                segment.setRawStartY(scrollCounter.getSy() - contentFontHeight + dipUnit * 5);

                String curContent = segment.getContent();
                if (segment.getContentType() == 1) {
                    if (!settings.isLanguageSimple()) { // 繁体
                        curContent = ReaderPaintUtil.toTraditional(curContent);
                    }
                    // Lines whose leftover width is at most two average characters are justified;
                    // others, such as a paragraph's last line, are drawn as they are. Example:
                    // width 1000, 20 characters measuring 960, leftover 40 ≤ 96, so each of the 19
                    // gaps gets about 2.1 px.
                    char[] mChars = curContent.trim().toCharArray();
                    float nReallyWidth = getPaintFor(segment).measureText(mChars, 0, mChars.length);
                    float mPadding = width - nReallyWidth;
                    float moveWidth = nReallyWidth / mChars.length;
                    // A ct 1 line is not drawn. Its position is used to place an end-of-chapter
                    // native ad when allowed.
                    if (segment.getCt() == 1) {
                        try {
                            if (pageInfo.getNativeAd() == null && has_adv && canInsertAdv(3)) {
                                int advWidth = DensityUtil.dip2px_v2(SupperApplication.getInstance(), 157.0f);
                                // The ad top sits one line above the current y, and never above
                                // lineSpacing.
                                int endY = (int) scrollCounter.getSy() - lineSpacing;
                                if (endY < lineSpacing) {
                                    endY = lineSpacing;
                                }
                                AdvSpace.setAdvWidth(advWidth);
                                int tmp_extra_h = spacing * 5;
                                // If the ad, five spacings and the banner would reach the footer,
                                // endY becomes 0 and no ad is shown.
                                if (height - (AdvSpace.getAdvHeight() + endY + tmp_extra_h + pageBannerHeight) < footerHeight) {
                                    endY = 0;
                                }
                                // setFontSize carries the ad's y. isAutoTurn marks that the ad is
                                // placed and resets the ad counters.
                                pageInfo.setFontSize(endY);
                                boolean isAutoTurn = (advWidth > 0 && endY > 0);
                                pageInfo.setAutoTurn(isAutoTurn);
                                if (isAutoTurn) {
                                    logPage("章节_末尾");
                                    resetAdvCounters();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (segment.getCt() == 2) {
                        curContent = curContent.replace("\u3000", "");
                        if (curContent.equals("重新获取")) {
                            int tmpHeight = DensityUtil.dip2px_v2(SupperApplication.getInstance(), 10);
                            float tmpPadding = tmpHeight * 8;
                            float x1 = startX + (mPadding - tmpPadding) / 2.0f;
                            float x2 = x1 + nReallyWidth + tmpPadding;
                            float y1 = scrollCounter.getSy();
                            float fh = ReaderPaintUtil.getFontHeight(getPaintFor(segment).getFontMetrics());
                            float y2 = scrollCounter.getSy() + fh + tmpHeight * 2;

                            RectF r = new RectF(x1, y1, x2, y2);
                            segment.setRawStartY(y1);
                            segment.setRowEndY(y2);
                            cvs.drawRect(r, getPaintFor(segment));
                            Paint btnPaint = new Paint(getPaintFor(segment));
                            btnPaint.setColor(Color.WHITE);
                            cvs.drawText(curContent, x1 + (x2 - x1 - nReallyWidth) / 2.0f, y1 + fh + (y2 - y1 - fh) / 2.0f - 10, btnPaint);
                            scrollCounter.increment(100.0f);
                        } else {
                            scrollCounter.increment(430.0f);
                            cvs.drawText(curContent, startX + mPadding / 2.0f, scrollCounter.getSy(), getPaintFor(segment));
                            scrollCounter.increment(50.0f);
                        }
                    } else if (mPadding <= 2 * moveWidth) {
                        float pos = startX;
                        // The leftover width is shared by the gaps between characters. moveX is
                        // stored for drawNotes, so underlines follow the spread text.
                        float moveX = (width - (nReallyWidth - 0.0f)) * 1.0f / (mChars.length - 1);
                        for (int tmpIndex3 = 0; tmpIndex3 < mChars.length; tmpIndex3++) {
                            float charWidth = getPaintFor(segment).measureText(mChars, tmpIndex3, 1);
                            if (tmpIndex3 == (mChars.length - 1)) {
                                // Only the last character is nudged right, by a fraction of its
                                // width when it is closing punctuation.
                                float extraOffset = getFontSizeOffset(mChars[mChars.length - 1]);
                                if (extraOffset > 0) {
                                    pos = pos + extraOffset * charWidth;
                                }
                            }
                            cvs.drawText(mChars, tmpIndex3, 1, pos, scrollCounter.getSy(), getPaintFor(segment));
                            pos = pos + charWidth + moveX;
                        }
                        segment.setAvgWordPadding(moveX);
                    } else {
                        cvs.drawText(curContent, startX, scrollCounter.getSy(), getPaintFor(segment));
                    }
                    scrollCounter.increment(lineHeight);
                } else if (segment.getContentType() == 2) {
                    // Images are decoded no larger than the page inside its paddings.
                    int _bw = pageWidth - (settings.getPaddingLeft() + settings.getPaddingRight());
                    int _bh = height - (settings.getPaddingTop() + settings.getPaddingBottom());
                    Bitmap cover = null;
                    if (book.getBookType() == Book.BookType.UMD) {
                        cover = BitmapUtils.getBitmap(segment.getContent(), _bw, _bh);
                    } else if (book.getBookType() == Book.BookType.EPUB && epubParser != null) {
                        cover = epubParser.getImageBitmap(segment.getContent(), _bw, _bh);
                    }

                    if (cover != null) {
                        int h = cover.getHeight();
                        RectF src = new RectF(0, 0, cover.getWidth(), cover.getHeight());
                        RectF dst = new RectF(settings.getPaddingLeft(), scrollCounter.getSy(), pageWidth - settings.getPaddingRight(), scrollCounter.getSy() + cover.getHeight());
                        Matrix matrix = new Matrix();
                        // START scales the image into the line box while keeping its aspect ratio
                        // and aligns it left and top.
                        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);

                        try {
                            cvs.drawBitmap(cover, matrix, textPaint); // 画入图片
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The decoded image is recycled even if drawing fails, and y advances
                            // by its decoded height.
                            cover.recycle();
                        }
                        scrollCounter.increment(h);
                    }
                } else if (segment.getContentType() == 4) {
                    try {
                        NativeAdResponse pageAdNativeAdResponse = pageInfo.getNativeAd();
                        if (pageAdNativeAdResponse != null && pageAdNativeAdResponse.getAdvItem() != null) {
                            AdvertSmallItem advertSmallItem = pageAdNativeAdResponse.getAdvItem();
                            scrollCounter.reset(advertSmallItem.getDrawStartY());
                            scrollCounter.increment(advertSmallItem.getHeight() + lineHeight / 4);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                tmpIndex2++;
                // Painting stops at the footer even if segments remain.
                if (height - scrollCounter.getSy() < footerHeight) {
                    if (tmpIndex2 < pageInfo.getSegments().size()) {
                        Logger.i(tag, "tmpIndex=" + tmpIndex2 + " pageInfo.content.size=" + pageInfo.getSegments().size());
                    }
                    break;
                }
            }
            scrollCounter.reset(startY);

            // Underlines are clamped to the right edge of the text area. A failure in drawNotes is
            // ignored, so the page is still returned.
            float endX = width + startX;
            try {
                drawNotes(pageInfo, sp, cvs, startX, contentFontHeight, lineSpacing, endX);
            } catch (Exception e) {
                e.printStackTrace();
            }

            pageInfo.setImage(image);
            // setFirstPage and setBookmarked receive isAtStart and isAtEnd, which read the offsets
            // this build just set.
            pageInfo.setFirstPage(isAtStart());
            pageInfo.setBookmarked(isAtEnd());
            int prevCI = ci - 1;
            // Neighbouring chapters that are not cached yet are prefetched on background threads.
            // The base getDownloadStatus always allows this.
            if (!showableCache.containsKey(nextCI) && nextCI < this.getChapterCount() && (this.getDownloadStatus(nextCI) == DownloadOnlineFreeBookTask.STATUS_OK)) {
                loadChapter(false, nextCI, "b6");
            }
            if (!showableCache.containsKey(prevCI) && prevCI >= 0 && (this.getDownloadStatus(prevCI) == DownloadOnlineFreeBookTask.STATUS_OK)) {
                loadChapter(false, prevCI, "b7");
            }
            Logger.i(tag, "getPageInfo(),usedTime=" + (System.currentTimeMillis() - startTime));
            return pageInfo;
        }
    }

    /**
     * Fraction of its own width by which a justified line's last character is shifted right.
     * Example: "。" gives 0.5 and "？" gives 0.4; other characters give 0.
     */
    public static float getFontSizeOffset(char target) {
        float result = 0;
        String mark = String.valueOf(target);
        if (mark.equals("，")
                || mark.equals("。")
                || mark.equals("：")
                || mark.equals("！")) {
            result = 0.5f;
        } else if (mark.equals("“")
                || mark.equals("”")
                || mark.equals("？")) {
            result = 0.4f;
        }
        return result;
    }

    /**
     * Restores all four offsets, the chapter index and the progress start from a saved BookNote. A
     * null note is ignored.
     */
    public void restorePosition(BookNote sp) {
        if (sp == null) {
            return;
        }
        savedPosition = sp.clone();
        startShowable = sp.getStartShowableIndex();
        startIndex = sp.getStartIndexOfShowable();
        endShowable = sp.getEndShowableIndex();
        endIndex = sp.getEndIndexOfShowable();
        getProgress().setChapterIndex(sp.getChapterIndex());
        getProgress().setShowableIndex(startShowable);
        getProgress().setIndexOfShowable(startIndex);
    }

    public BookNote getSavedPosition() {
        return this.savedPosition;
    }

    /**
     * Draws an underline for each stored note that overlaps this page, on each of the page's text
     * or image segments it covers. It records a tap region per underline and adds a marker bitmap
     * where an actionType 1 note ends. sy is the body font height passed by buildPageInfo.
     */
    private void drawNotes(PageContent pageInfo, BookNote be, Canvas cvs, int left, float sy, float lineSpacing, float maxX) throws Exception {
        // The note map is copied first, so the loop works on a snapshot of the static map.
        Collection<BookNote> cv = markMap.values();
        ArrayList<BookNote> ns = new ArrayList<BookNote>(cv);
        ArrayList<Showable> shows = pageInfo.getSegments();
        int sz = shows.size();
        if (ns.size() == 0) {
            return;
        }
        for (BookNote note : ns) {
            if (note == null) {
                continue;
            }
            // Notes with actionType -1 are never drawn.
            if (note.getActionType() == -1) {
                continue;
            }
            // Skips notes from another chapter or lying wholly outside the page's showable range.
            if ((note.getChapterIndex() != be.getChapterIndex())
                    || (note.getEndShowableIndex() < be.getStartShowableIndex())
                    || (note.getStartShowableIndex() > be.getEndShowableIndex())) {
                continue;
            }
            for (int i = 0; i < sz; i++) {
                Showable showable = shows.get(i);
                if ((showable.getChapterIndex() != note.getChapterIndex())
                        || (showable.getShowableIndex() < note.getStartShowableIndex())
                        || (showable.getShowableIndex() > note.getEndShowableIndex())) {
                    continue;
                }
                int showType = showable.getContentType();
                if (showType != 1 && showType != 2) {
                    continue;
                }
                String text = showable.getContent();

                if (text.trim().length() == 0) {
                    continue;
                }
                float startX = 0;
                float endX = 0;
                boolean isEnd = false;
                // Underline y = raw y + font height + 3, just below the baseline.
                float y = showable.getRawStartY() + sy + 3;
                // Notes that begin and end in this showable: compare character ranges with this
                // line's range.
                if ((showable.getShowableIndex() == note.getStartShowableIndex())
                        && (showable.getShowableIndex() == note.getEndShowableIndex())) {
                    if ((note.getStartIndexOfShowable() > showable.getEndIndexOfShowable())
                            || (note.getEndIndexOfShowable() < showable.getStartIndexOfShowable())) {
                        continue;
                    }
                    // A note wholly inside the line is measured by the widths of its two prefixes.
                    // Example: a line starting at 40 and a note from 45 to 50 measure prefixes of
                    // 5 and 10 characters.
                    if ((note.getStartIndexOfShowable() >= showable.getStartIndexOfShowable())
                            && (note.getEndIndexOfShowable() <= showable.getEndIndexOfShowable())) {
                        String startNoteS = text.substring(0, note.getStartIndexOfShowable() - showable.getStartIndexOfShowable());
                        startX = left + textPaint.measureText(startNoteS) + getWordPadding(startNoteS.length(), showable.getAvgWordPadding());

                        String endNoteS = text.substring(0, note.getEndIndexOfShowable() - showable.getStartIndexOfShowable());
                        endX = left + textPaint.measureText(endNoteS) + getWordPadding(endNoteS.length(), showable.getAvgWordPadding());
                        isEnd = true;
                    } else if (note.getEndIndexOfShowable() >= showable.getEndIndexOfShowable()) {

                        if (note.getStartIndexOfShowable() >= showable.getStartIndexOfShowable()) {
                            String startNoteS = text.substring(0, note.getStartIndexOfShowable() - showable.getStartIndexOfShowable());
                            startX = left + textPaint.measureText(startNoteS) + getWordPadding(startNoteS.length(), showable.getAvgWordPadding());
                        } else {
                            startX = left;
                        }

                        endX = left + textPaint.measureText(text) + getWordPadding(text.length(), showable.getAvgWordPadding());
                        // The note ends on this line if its original text ends with the line's
                        // text.
                        isEnd = ("" + note.getOriginalText()).trim().endsWith(text.trim());
                    } else if (note.getEndIndexOfShowable() >= showable.getEndIndexOfShowable()) {
                        continue;
                    } else {
                        startX = left;
                        String endNoteS = text.substring(0, text.length() - (showable.getEndIndexOfShowable() - note.getEndIndexOfShowable()));
                        endX = left + textPaint.measureText(endNoteS) + getWordPadding(endNoteS.length(), showable.getAvgWordPadding());
                        isEnd = true;
                    }
                } else if (showable.getShowableIndex() == note.getStartShowableIndex()) {
                    if (note.getStartIndexOfShowable() > showable.getEndIndexOfShowable()) {
                        continue;
                    }
                    if (note.getStartIndexOfShowable() >= showable.getStartIndexOfShowable()) {
                        int startOffset = note.getStartIndexOfShowable() - showable.getStartIndexOfShowable();
                        String startNoteS = text.substring(0, startOffset);
                        startX = left + textPaint.measureText(startNoteS) + getWordPadding(startNoteS.length(), showable.getAvgWordPadding());

                        String endNoteS = text.substring(startOffset);
                        endX = startX + textPaint.measureText(endNoteS) + getWordPadding(endNoteS.length(), showable.getAvgWordPadding());
                    } else {
                        startX = left;
                        endX = left + textPaint.measureText(text) + getWordPadding(text.length(), showable.getAvgWordPadding());
                    }
                } else if (showable.getShowableIndex() == note.getEndShowableIndex()) {
                    if (note.getEndIndexOfShowable() < showable.getStartIndexOfShowable()) {
                        continue;
                    }
                    if (note.getEndIndexOfShowable() < showable.getEndIndexOfShowable()) {
                        startX = left;
                        String endNoteS = text.substring(0, text.length() - (showable.getEndIndexOfShowable() - note.getEndIndexOfShowable()));
                        float avgWordPadding = getWordPadding(endNoteS.length(), showable.getAvgWordPadding());
                        endX = left + textPaint.measureText(endNoteS) + avgWordPadding;
                        Logger.i(tag, "tmpSS=" + endNoteS + ",tmpSSPadding=" + avgWordPadding);
                        isEnd = true;
                    } else {
                        startX = left;
                        endX = left + textPaint.measureText(text) + getWordPadding(text.length(), showable.getAvgWordPadding());
                    }
                } else {
                    startX = left;
                    endX = left + textPaint.measureText(text) + getWordPadding(text.length(), showable.getAvgWordPadding());
                }

                if (endX > maxX) {
                    endX = maxX;
                }

                // A zero on either end skips the underline for this segment.
                if (startX == 0 || endX == 0) {
                    continue;
                }

                boolean isNoteColor = (note.getActionType() == 1);
                boolean isNoteMark = (isNoteColor && isEnd);
                cvs.drawLine(startX, y, endX, y, getLinePaint(isNoteColor));

                // The tap region spans the line from its raw y down by one line spacing. false
                // marks it as an underline region, not a marker.
                pageInfo.addNote(new NoteRegion(startX, endX, showable.getRawStartY(), showable.getRawStartY() + lineSpacing, note, false));

                // 绘制笔记圆点
                if (isNoteMark) {
                    Bitmap tag = null;
                    try {
                        // The marker is decoded on each draw, moved 8 px left and centred on the
                        // underline, kept on screen, and recycled afterwards.
                        tag = BitmapFactory.decodeResource(context.getResources(), ReaderStyle.isNightMode() ? R.drawable.ic_note_tag_night : R.drawable.ic_note_tag);
                        if (tag != null) {
                            endX = endX - 8;
                            y = y - tag.getHeight() / 2;
                            if (endX + tag.getWidth() > SupperApplication.getScreenWidth()) {
                                endX = SupperApplication.getScreenWidth() - tag.getWidth();
                            }
                            cvs.drawBitmap(tag, endX, y, null);
                            pageInfo.addNote(new NoteRegion(endX, endX + tag.getWidth(), y, y + tag.getHeight(), note, true));
                        }
                    } catch (Exception e) {
                        // 标记图片绘制失败时忽略
                    } finally {
                        if (tag != null) {
                            tag.recycle();
                        }
                    }
                }
                // Once the note's end is drawn, no later segment is checked for this note.
                if (isEnd) {
                    break;
                }
            }
        }
    }

    /**
     * A 4 px stroke. Night mode uses one colour for all notes, and by day both fields hold the
     * same value.
     */
    private Paint getLinePaint(boolean isBlue) {
        Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
        cp.setAntiAlias(true);
        if (ReaderStyle.isNightMode()) {
            cp.setColor(0xFF2A4A74);
        } else {
            if (isBlue) {
                cp.setColor(highlightLineColor);
            } else {
                cp.setColor(lineColor);
            }
        }

        cp.setStrokeWidth(4);
        return cp;
    }

    /**
     * Notes are keyed by rid, so a repeated rid replaces the earlier note. The map is static and
     * takes effect on the next page built by any instance.
     */
    public static void addNotes(List<BookNote> notes) {
        if (notes == null || notes.size() == 0) {
            return;
        }
        for (BookNote note : notes) {
            markMap.put(note.getRid(), note);
        }
    }

    public static void addNote(BookNote note) {
        if (note == null) {
            return;
        }
        markMap.put(note.getRid(), note);
    }

    /**
     * Removal is by rid. An unknown rid changes nothing.
     */
    public static void removeNote(String rid) {
        markMap.remove(rid);
    }

    public static void clearNotes() {
        markMap.clear();
    }

    /**
     * The progress index must be in range. A null chapter entry yields "unknow".
     */
    public String getCurrentChapterTitle() {
        int ci = getProgress().getChapterIndex();
        BookChapter chapter = chapters.get(ci);
        if (chapter == null) {
            return "unknow";
        }
        return chapter.getBookTitle();
    }

    /**
     * An index at or past the chapter count gives "本书完", used for the next-chapter title on the
     * last chapter. A negative index is not handled.
     */
    public String getChapterTitle(int ci) {
        if (ci >= chapters.size()) {
            return "本书完";
        }
        BookChapter chapter = chapters.get(ci);
        if (chapter == null) {
            return "unknow";
        }
        return chapter.getBookTitle();
    }

    /**
     * Returns null for a missing list or an out-of-range index, and never throws.
     */
    public final BookChapter getChapter(int ci) {
        BookChapter chapter = null;
        try {
            if (chapters != null && ci >= 0 && ci < chapters.size()) {
                chapter = chapters.get(ci);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapter;
    }

    /**
     * Local books get "bookId_index". Online books use the chapter's own book id. Any failure
     * returns null.
     */
    public String getChapterId(int ci) {
        try {
            BookChapter chapter = chapters.get(ci);
            if (chapter == null) {
                return null;
            }
            if (book.getBookType() != Book.BookType.ONLINE) {
                return book.getBookID() + "_" + ci;
            }
            return chapter.getBook().getId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rewrites the text of the chapter's last showable into a reward and discussion label. This
     * happens only if it is ct 1 and no ct 2 appears among the first six items. Example: reward 5
     * and discussion 150 give "打赏(5)#讨论(99+)".
     */
    public boolean updateCommentZone(int ci, int discussCount, int rewardCount) {
        ArrayList<Showable> list = showableCache.get(ci);
        if (list != null && list.size() != 0) {
            if (containsMsgShowable(list)) {
                return false;
            }
            Showable last = list.get(list.size() - 1);
            if (last == null) {
                return false;
            }
            if (last.getCt() != 1) {
                return false;
            }
            StringBuilder builder = new StringBuilder("打赏");
            String maxText = "99+";
            // Counts of 0 or less leave out the bracket. Counts of 100 or more show "99+".
            if (rewardCount > 0) {
                String countText = rewardCount < 100 ? "" + rewardCount : "99+";
                builder.append("(");
                builder.append(countText);
                builder.append(")");
            }
            builder.append("#");
            builder.append("讨论");
            if (discussCount > 0) {
                String countText = discussCount < 100 ? "" + discussCount : maxText;
                builder.append("(");
                builder.append(countText);
                builder.append(")");
            }
            // The cached showable is edited in place, so the new label shows from the next page
            // build.
            last.setContent(builder.toString());
            return true;
        }
        return false;
    }

    // 只检查前6项
    public static boolean containsMsgShowable(ArrayList<Showable> list) {
        // A null or empty list gives false.
        boolean result = false;
        if (list != null && list.size() != 0) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (list.get(i).getCt() == 2) {
                    return true;
                }
                if (i >= 5) {
                    return result;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Returns null while the current chapter is not cached.
     */
    public ArrayList<Showable> getCurrentShowables() {
        int ci = this.progress.getChapterIndex();
        return showableCache.get(ci);
    }

    public ArrayList<Showable> getShowables(int ci) {
        return showableCache.get(ci);
    }

    public int getStartShowable() {
        return startShowable;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndShowable() {
        return endShowable;
    }

    /**
     * All ideographic spaces are removed and two are put in front as indent. Null input, or text
     * that StringUtil.isEmpty finds empty after cleaning, adds nothing and returns null.
     */
    protected final TextShowable addParagraph(ArrayList<Showable> list, String text) {
        TextShowable textShowable = null;
        if (text != null && text.length() != 0) {
            String content = text.trim().replaceAll("\u3000", "");
            if (StringUtil.isEmpty(content)) {
                return null;
            }
            if (!content.startsWith("\u3000")) {
                content = "\u3000\u3000" + content.trim();
            }
            if ("\u3000\u3000".equals(content) && list.size() > 0 && list.get(list.size() - 1).getContent().equals(content)) {
                return null;
            }
            textShowable = new TextShowable(content);
            list.add(textShowable);
        }
        return textShowable;
    }

    /**
     * Same as the overload above, but only ct 0 paragraphs get the indent, and the ct value is
     * stored on the new item.
     */
    protected final TextShowable addParagraph(ArrayList<Showable> list, String text, int ct) {
        TextShowable textShowable = null;
        if (text != null && text.length() != 0) {
            String content = text.trim().replaceAll("\u3000", "");
            if (StringUtil.isEmpty(content)) {
                return null;
            }
            if (!content.startsWith("\u3000") && ct == 0) {
                content = "\u3000\u3000" + content.trim();
            }
            if ("\u3000\u3000".equals(content) && list.size() > 0 && list.get(list.size() - 1).getContent().equals(content)) {
                return null;
            }
            textShowable = new TextShowable(content);
            textShowable.setCt(ct);
            list.add(textShowable);
        }
        return textShowable;
    }

    /**
     * Writes to lastReadTime take readingTime's monitor.
     */
    private void resetLastReadTime() {
        synchronized (readingTime) {
            lastReadTime = 0;
        }
    }

    private void setLastReadTime(long time) {
        synchronized (readingTime) {
            lastReadTime = time;
        }
    }

    // 累计阅读时长，单次最多计 3 分钟，少于 2 秒不计
    private void recordReadTime() {
        // The first forward turn only sets the baseline. Example: a 1.5 s gap adds nothing but
        // moves the baseline, and a 10 min gap adds 180000 ms.
        if (lastReadTime == 0) {
            setLastReadTime(System.currentTimeMillis());
        } else {
            long now = System.currentTimeMillis();
            long duration = Math.min(now - lastReadTime, 180000L);
            if (duration >= 2000L) {
                readingTime.addAndGet(duration);
            }
            setLastReadTime(now);
        }
    }

    /**
     * Example: font size 60 gives (20 - 18) * 3 = 6 and 48 gives -6. Integer division makes 54 to
     * 56 all give 0.
     */
    private static int getHeaderOffset(int fontSize) {
        return (fontSize / 3 - 18) * 3;
    }

    /**
     * Twice the header offset, so font size 60 gives 12. The result is added to the paragraph gap.
     */
    private static int getFooterOffset(int fontSize) {
        return (fontSize / 3 - 18) * 6;
    }

    /**
     * Bold, 16 dp, with the body typeface. textPaint must already exist, which buildPageInfo
     * ensures. The colour is set again on every call, so day and night changes apply.
     */
    private Paint getChapterTitlePaint() {
        if (chapterTitlePaint == null) {
            chapterTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            chapterTitlePaint.setFakeBoldText(true);
        }
        chapterTitlePaint.setColor(ReaderStyle.isNightMode() ? 0xFF2A4A74 : 0xFFFFBA00);
        chapterTitlePaint.setTypeface(textPaint.getTypeface());
        chapterTitlePaint.setTextSize(dipUnit * 16);
        return chapterTitlePaint;
    }

    private Paint chapterTitlePaint = null;

    /**
     * Same colour, size and typeface as the chapter title paint, but not bold. It is used for ct 2
     * lines.
     */
    private Paint getSubTitlePaint() {
        if (subTitlePaint == null) {
            subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        subTitlePaint.setColor(ReaderStyle.isNightMode() ? 0xFF2A4A74 : 0xFFFFBA00);
        subTitlePaint.setTypeface(textPaint.getTypeface());
        subTitlePaint.setTextSize(dipUnit * 16);
        return subTitlePaint;
    }

    private Paint subTitlePaint = null;
    private Paint spareHeaderPaint = null;
    private Paint spareFooterPaint = null;

    /**
     * ct 1 lines use the chapter title paint, ct 2 the subtitle paint, and everything else the
     * body paint. Layout and painting both measure with it.
     */
    private Paint getPaintFor(Showable showable) {
        if (showable.getCt() == 1) {
            return getChapterTitlePaint();
        } else if (showable.getCt() == 2) {
            return getSubTitlePaint();
        } else {
            return textPaint;
        }

    }

    /**
     * Only rates from 10.1 to 11.1 change line height. Example: 11.0 gives round(3.99...) = 4
     * dipUnits, 10.2 gives -4 dipUnits, and 10.6 or any rate outside the range gives 0.
     */
    private int getFontSizeOffset(float rate) {
        int size = 0;
        if (!(rate < 10.1f) && !(rate > 11.1f)) {
            if (rate == 10.6f) {
                return 0;
            }
            float tmpS = rate - 10.6f;
            int offset = Math.round(Math.abs(tmpS) * 10) * dipUnit;
            if (tmpS > 0) {
                return offset;
            }
            size = -1 * offset;
        }
        return size;
    }

    final String[] sourceCodes = new String[]{"52", "51", "53", "3", "11", "12", "4"};

    /**
     * 获取章节下载状态
     */
    public int getDownloadStatus(int ci) {
        // Subclasses can override this to stop neighbour prefetch for chapters that are not
        // downloaded. The base allows every chapter.
        return DownloadOnlineFreeBookTask.STATUS_OK;

    }

    /**
     * Width reserved at the right of the running header line, 102 dp. It is computed once and
     * shared by all instances.
     */
    private volatile static int indentWidth = 0;

    private static int getIndentWidth() {
        if (indentWidth <= 0) {
            try {
                indentWidth = DensityUtil.dip2px_v2(SupperApplication.getInstance(), 102);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return indentWidth;
    }

    /**
     * Content ads placed since the last video, read by the video rule. A video sets it back to 0.
     */
    private volatile AtomicLong totalAdvCount = new AtomicLong(0);
    /**
     * Pages built since the last ad placement. It counts only after advInserted is set.
     */
    private volatile AtomicLong turnAfterAdv = new AtomicLong(0);
    /**
     * Pages built since construction. The content-ad rule requires it to reach a23 + 2 first.
     */
    private volatile AtomicLong pageTurns = new AtomicLong(0);
    /**
     * Set by logPage(String) after the first ad placement and never cleared except by
     * resetAdvFlags.
     */
    private volatile AtomicBoolean advInserted = new AtomicBoolean(false);

    /**
     * Runs only from the constructor. The per-instance counters start fresh, and the static
     * advFlagState goes back to 0.
     */
    private void resetAdvFlags() {
        turnAfterAdv.set(0);
        advInserted.set(false);
        totalAdvCount.set(0);
        pageTurns.set(0);
        advFlagState = 0;
        Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "resetFlagAndCount(),flag=" + advInserted.get() + ",count=" + getTurnCount());
    }

    /**
     * Decides whether an ad of the given type may go on this page. 1 is the content ad, 2 the
     * chapter-end slot and 3 the end-of-chapter native ad; any other value gets only the turn
     * rule.
     */
    private boolean canInsertAdv(int adv_type) {
        boolean result = advInserted.get();
        boolean canInsert;
        // After the first ad, a new one needs more than one page since then, or more than two for
        // type 2.
        if (result) {
            int minCount = adv_type == 2 ? 2 : 1;
            canInsert = this.getTurnCount() > minCount;
        } else {
            canInsert = true;
        }
        boolean insertResult = true;
        String type_name = "章节_插屏";
        if (adv_type == 1) {
            int a23 = AppPreferences.getServerConfig().getA23();
            // Example with a23 = 4: max(pageTurns - 2, 1) must reach 4, so the content ad is
            // allowed from the sixth page built onward.
            insertResult = Math.max(pageTurns.get() - 2, 1) >= a23 ? canInsert : false;
            type_name = "内容_插屏";
        } else if (adv_type == 2) {
            // Type 2 follows the turn rule unless advFlagState is 1, advIndex is at most 1 and ads
            // have been counted; in that case it is allowed outright.
            if (advFlagState != 1 || getAdvIndex() > 1 || totalAdvCount.get() <= 0) {
                insertResult = canInsert;
            }
        } else {
            if (adv_type == 3) {
                type_name = "章节_末尾";
            } else {
                type_name = "none";
            }
            insertResult = canInsert;
        }
        Logger.e(advFilterTag, "--------------------canInsertAdv(" + type_name + "),result=" + insertResult + ",adv_index=" + getAdvIndex() + ",insert_adv_flag=" + advInserted.get() + ",insert_adv_after_turn_count=" + this.getTurnCount());
        Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "--------------------canInsertAdv(" + type_name + "),result=" + insertResult + ",adv_index=" + getAdvIndex() + ",insert_adv_flag=" + advInserted.get() + ",insert_adv_after_turn_count=" + this.getTurnCount());
        return insertResult;
    }

    /**
     * Despite its name, this overload records that an ad was placed. It sets advInserted and
     * zeroes turnAfterAdv, which canInsertAdv and the video rule in buildPageInfo read. The list
     * overload below is the one that does nothing.
     */
    private void logPage(String from) {
        advInserted.set(true);
        turnAfterAdv.set(0);
        Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "==========setInsertAdv(),from=" + from + ",flag=" + advInserted.get() + ",count=" + this.getTurnCount());
    }

    private long getTurnCount() {
        return turnAfterAdv.get();
    }

    /**
     * Chapter-end slots take their ad from the video or the normal provider according to the
     * message's flag.
     */
    public static ADRunnable getAdvertRunnable(boolean useVideo) {
        if (useVideo) {
            return MainActivity.getC2CVideoAd();
        }
        return MainActivity.getC2CNormalAd();
    }

    /**
     * Justified lines spread padding between characters. Example: 5 characters at 1.5 px give (5 -
     * 1) * 1.5 = 6 px, the gaps between them. Unjustified lines give 0.
     */
    private final float getWordPadding(int length, float avgPadding) {
        if (avgPadding == 0 || length == 0) {
            return 0;
        }
        return (length - 1) * avgPadding;
    }

    public static void debugBitmap(Bitmap bitmap, boolean doSave, String tag) {
    }

    private void logPage(ArrayList<Showable> list, String from) {
    }

    /**
     * Subclasses return the chapter's ad count. 0 and other negatives except -1024 turn off ads
     * and the larger banner for the chapter, and the base always returns 0.
     */
    public int getChapterAdvCount(Book book, BookChapter chapter) {
        return 0;
    }

    /**
     * Hook called from the constructor, reset and setSettings. The base does nothing.
     */
    public void onLayoutChanged() {
    }

}
