/*
 * Loads a book's chapter list and, for a chosen chapter, its list of cartoon pages parsed from
 * JSON content, keeping page lists in a bounded per-chapter cache and saving reading progress.
 * load() must run first: fetchChapterList fills chapters and chapterIndexMap, which nearly every
 * other method reads. It then syncs purchased chapter ids for cartoon books, and preloadCurrent
 * loads the chapter the read record points at. loadChapterContent blocks while the first few
 * images of the current chapter download, and it hands the rest to a background chapter download.
 * requestChapter answers from the cache on the caller's thread, or else starts a ChapterLoadThread
 * that reports through notifier Runnables posted to BackgroundTask's task handler.
 */
package app.reader;

import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.api.BookApi;
import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;
import com.core.sdk.task.TaskService;
import com.google.gson.reflect.TypeToken;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.R2aActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.DownloadTask2;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.CartoonPage;
import com.pelverix.model.ContentBlock;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.task.DownloadChapterTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.BoundedCache;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChapterLoader implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String TAG = ChapterLoader.class.getSimpleName();

    /**
     * Starts as a NoopListener; requestChapter reports to the listener passed to it, not to this
     * field.
     */
    ChapterListener listener;

    //本地维护的章节信息
    private volatile List<BookChapter> chapters;

    //章节和id对应表
    private volatile Map<String, Integer> chapterIndexMap;

    //key为章节Id
    private volatile BoundedCache<List<CartoonPage>> pageCache = new BoundedCache(3);

    private final ReadRecord readRecord;
    private final Book book;
    private final ReadRecordDao bookDao;
    /**
     * Read by fetchChapterList; set it before load() to start reading at that chapter's first
     * page.
     */
    private String startChapterId;

    public ChapterLoader(ReadRecord readRecord, Book book, ReadRecordDao bookDao) {
        this.readRecord = readRecord;
        this.book = book;
        this.bookDao = bookDao;
        this.listener = new NoopListener();

    }

    /**
     * 外部设置起始chapterId
     * @param chapterId
     */
    public void setStartChapterId(String chapterId) {
        this.startChapterId = chapterId;
    }

    /**
     * 加载章节列表, 同步已购章节, 预加载当前章节
     */
    public void load() throws Exception {
        // This call throws when the list is empty, so the purchase sync and preload below only run
        // with chapters present.
        fetchChapterList();

        if (book != null && book.isCartoonBook()) {
            UserInfo2 userInfo = AppPreferences.getUserInfo();
            String userId = null;
            if (userInfo != null) {
                userId = userInfo.getUserID();
            }
            List<String> buyedCIs = null;
            List<String> cartoonChapterList = null;
            // The purchase sync needs a logged-in user. Local bought ids are marked first, then
            // the server is asked with the local count, and any non-empty answer is merged into
            // the saved list. A failed server call is printed and skipped, so load() still
            // continues.
            if(StringUtil.isNotEmpty(userId)){
                String bid = book.getBookID();
                buyedCIs = DownloadOnlineFreeBookTask.getBuyedList(bid);
                if(buyedCIs == null){
                    buyedCIs = new ArrayList<String>();
                }else {
                    for(String ci:buyedCIs){
                        BookReadingActivityNew.markBought(ci);
                    }
                }
                BookApi bookApi = new BookApi();

                try {
                    cartoonChapterList = bookApi.getPurchasedChapterIds(bid,userId,buyedCIs.size());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(cartoonChapterList!=null&&cartoonChapterList.size()>0){
                    DownloadOnlineFreeBookTask.addAndSaveBuyedListNew(cartoonChapterList, bid);
                }
            }
        }

        preloadCurrent();
    }

    private Book getBook(){
        return book;
    }

    private void preloadCurrent() throws Exception {
        if (chapters == null || chapters.size() == 0) {
            return;
        }
        // Clamps a stale record into range: with 10 chapters, an index of 12 becomes 9 and -1
        // becomes 0.
        int readChapterIndex = readRecord.getChapterIndex();
        if (readChapterIndex < 0) {
            readChapterIndex = 0;
        } else if (readChapterIndex >= chapters.size()) {
            readChapterIndex = chapters.size() - 1;
        }
        BookChapter current = chapters.get(readChapterIndex);
        String chapterId = current.getId();
        loadChapterContent(chapterId);
        if(book.hasDiscount()){

        }
    }

    /**
     * 初始加载章节列表
     *
     * @throws Exception
     */
    private void fetchChapterList() throws Exception {
        //初始加载章节列表
        chapters = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(book.getBookID());

        if (chapters == null || chapters.size() == 0) {
            throw new Exception("章节列表为空");
        }
        // Maps each chapter id to its position in chapters and is rebuilt on every fetch; later
        // lookups unbox the value to int, so they expect an id from the loaded list.
        chapterIndexMap = new HashMap<String, Integer>();
        // Only the first chapter whose id equals startChapterId moves the record; if none matches,
        // the record keeps its old position.
        boolean containsFilterStart = StringUtil.isNotEmpty(startChapterId);
        boolean filterOk = false;
        for (int i = 0; i < chapters.size(); i++) {
            BookChapter oci = chapters.get(i);
            String ociId = oci.getId();
            // If two chapters shared an id, the later index would overwrite the earlier one here.
            chapterIndexMap.put(ociId, i);
            if (AppConfig2.isDebugModel()) {
                Logger.d(TAG, "oci.id=" + oci.getId() + "oci.name=" + oci.getName() + ",oci.coin=" + oci.getCoin());
            }
            if (containsFilterStart && !filterOk) {
                if (startChapterId.equals(ociId)) {
                    readRecord.setChapterIndex(i);
                    readRecord.setPageIndex(0);
                    readRecord.setShowableIndex(0);
                    filterOk = true;
                }
            }
        }

    }

    /**
     * 读取指定章节所有图片列表
     * @param chapterId
     * @return
     * @throws Exception
     */
    public List<CartoonPage> loadChapterContent(String chapterId) throws Exception {

        /**
         * 该章节的漫画列表信息已经存在缓存中
         */
        if (pageCache != null && pageCache.contains(chapterId)) {
            // A cache hit returns at once, without downloading or enqueuing anything.
            return pageCache.get(chapterId);
        }

        int index = chapterIndexMap.get(chapterId);
        BookChapter bookChapter = chapters.get(index);
        ContentBlock contentBlock = DownloadOnlineFreeBookTask.getAndSaveChapterContentStr(bookChapter,book,index,null);
        if (contentBlock == null) {
            return null;
        }
        String content = contentBlock.getContent();
        List<CartoonPage> lst = null;
        // Content is parsed only when it looks like a JSON array; any other text, a null block or
        // an empty array makes the method return null without caching.
        if (StringUtil.isNotEmpty(content)&&content.trim().startsWith("[")) {
            lst = JsonUtil.getGson().fromJson(content,
                    new TypeToken<List<CartoonPage>>() {
                    }.getType());
        }

        if (lst == null || lst.size() == 0) {
            return null;
        }


        int pageSize = lst.size();
        int addedCount = 0;
        // 补充图片信息数据
        for (int i = 0; i < pageSize; i++) {
            CartoonPage pi = lst.get(i);
            // Each page records its chapter index, its position and the chapter's page count,
            // which isLastPageOfChapter and saveReadProgress read back.
            pi.setChapterIndex(index);
            pi.setPageIndex(i);
            pi.setPageSize(pageSize);
        }
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        String userId="";
        if(userInfo!=null){userId=userInfo.getUserID();}
        // Images are fetched up front only for the chapter the read record points at; for other
        // chapters addedCount stays 0.
        if (index == readRecord.getChapterIndex()) {
            // 开始加入下载队列
            ExecutorService mThreadPool = Executors.newFixedThreadPool(TaskService.getCorePoolSize() + 1);
            // Fetches at most 5 pages starting at the saved page. With 20 pages and page index 18,
            // the start is 18 and only 2 pages remain, so 2 downloads are submitted and the latch
            // counts 2.
            int need_download_count = Math.min(5, pageSize);
            int startFetchIndex = Math.max(readRecord.getPageIndex(), 0);
            startFetchIndex = Math.min(startFetchIndex, pageSize - 1);
            // 如果剩余图片数量, 不满足下载数量, 直接开始下载全部数据
            if (pageSize - startFetchIndex < need_download_count) {
                need_download_count = pageSize - startFetchIndex;
            }
            // The latch's count equals the number of tasks submitted below, and each DownloadTask2
            // receives the latch.
            CountDownLatch countDownLatch = new CountDownLatch(need_download_count);
            for (int i = startFetchIndex; i < pageSize; i++) {
                CartoonPage pi = lst.get(i);
                // 加入下载队列
                mThreadPool.submit(new DownloadTask2(pi.getUrl(), book.getBookID(), countDownLatch));
                addedCount++;
                if (addedCount >= need_download_count) {
                    break;
                }
            }
            try {
                // 全部任务都已提交时等待下载完成
                if (addedCount == need_download_count) {
                    // Blocks this thread until the latch reaches zero, so the method holds its
                    // caller while those downloads run; shutdown then lets the pool's threads end.
                    countDownLatch.await();
                } else {

                    Logger.e(TAG, "addedCount=" + addedCount + ",need_download_count=" + need_download_count);
                }
                mThreadPool.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 其余图片交给后台章节下载任务
        if (addedCount < pageSize) {
            // The whole chapter download is enqueued unless every page was prefetched. A 3-page
            // current chapter fetches all 3 and skips this, while a 20-page one fetches 5 and
            // enqueues. userId is empty when no user is stored.
            DownloadChapterTask.enqueueDownloadWithFlag(SupperApplication.getDefaultMessageSender(), null, bookChapter, userId, getBook(), false);
        }

        // The returned list is the same object stored in the page cache, which was built with a
        // bound of 3.
        pageCache.put(chapterId, lst);
        return lst;
    }


    public void requestChapter(String chapterId, ChapterListener listener) {
        // A cache hit calls the listener synchronously on the caller's thread with only loaded or
        // error, without the start and finish calls that the thread path makes.
        if(pageCache.contains(chapterId)){
            List<CartoonPage> lst = pageCache.get(chapterId);
            if(listener!=null){
                int chapterIndex = chapterIndexMap.get(chapterId);
                if(lst!=null&&lst.size()>0){
                    listener.onChapterLoaded(chapterId, chapterIndex, lst);
                }else {
                    listener.onChapterError(chapterId,chapterIndex,new Exception("lst is empty"));
                }
            }
            return;
        }

        // Each miss starts a new thread, so two requests for one uncached chapter load it twice.
        new ChapterLoadThread(chapterId, listener).start();
    }

    public boolean isLastPageOfChapter(CartoonPage pagePosInfo) {
        // Relies on the page fields set in loadChapterContent; a page from a 12-page chapter is
        // last at index 11.
        return pagePosInfo.getPageIndex() == pagePosInfo.getPageSize() - 1;
    }


    /**
     * 判断是否为该本书的最后一章
     * @return
     */
    public boolean isLastChapter(BookChapter bookChapter){
        int index = chapterIndexMap.get(bookChapter.getId());
        return isLastChapter(index);
    }

    public boolean isLastChapter(int index){
        return index == chapters.size()-1;
    }

    public boolean isFirstPageOfChapter(CartoonPage pagePosInfo) {
        return pagePosInfo.getPageIndex() == 0;
    }

    /**
     * 判断是否为该本书的第一章
     * @return
     */
    public boolean isFirstChapter(BookChapter bookChapter){
        // getChapterIndex returns 0 for a null chapter, so a null chapter counts as first.
        int index = getChapterIndex(bookChapter);
        return isFirstChapter(index);
    }

    public boolean isFirstChapter(int index){
        return index == 0;
    }



    /**
     * 列表点击时候判断是否可以下载
     *
     * @param index 章节的索引
     * @return
     */
    public int getChapterStatus(int index) {
        try {
            int state = DownloadOnlineFreeBookTask.STATUS_OK;
            // With no chapters loaded, the status only tells being offline apart from other
            // failures.
            if (chapters == null || chapters.size() == 0) {
                if(!NetworkUtil.isAvailable(SupperApplication.getInstance())){
                    state = DownloadOnlineFreeBookTask.STATUS_NOT_CONNECTION_INTERNET;
                }else {
                    state = DownloadOnlineFreeBookTask.STATUS_EXCEPTION;
                }
            } else {
                // The checks run in order: free chapter, then a local file longer than 10 bytes,
                // then the price rules; the first two return OK without a price.
                BookChapter chapter = chapters.get(index);
                //免费的章节
                if (chapter.getCoin() <= 0) {
                    return state;
                }
                // 本地已有该章节文件
                String fileNameFull = PathUtil.getOnlineDatPath(book.getBookID(),chapter.getId());
                File file = new File(fileNameFull);
                if(file.exists()&&file.length()>10){
                    return state;
                }
                int coinNum = 0;
                String tmpLogCoinInfo;
                VipMembership vipMem = AppPreferences.getVipInfo();
                boolean isVipBook = getBook().isVip();
                // VIP free time, a free book or global free leave coinNum at 0, so the state stays
                // OK; only a discount or a computed price leads to the auto-download check.
                if (isVipBook && vipMem != null && vipMem.getVipFreeTime() > 0) {
                    tmpLogCoinInfo = "VIP";
                }else if (getBook().hasFree()) {
                    tmpLogCoinInfo = "限免";
                } else if (UserInfo2.hasGlobalFree()) {
                    tmpLogCoinInfo = UserInfo2.getTextOnGlobalFree();
                } else if (getBook().hasDiscount()){
                    coinNum = getBook().getDiscountGoldNum();
                    tmpLogCoinInfo = getBook().getDiscountGoldNum() +"分一章";
                } else {
                    coinNum = R2aActivity.calcChapterPayInfo(chapter,chapter.getCoin(),book).getPayNum();
                    tmpLogCoinInfo = coinNum + "金币";
                }
                Logger.d(TAG,"getAndSaveChapterContentStr(),tmpLogCoinInfo=" + tmpLogCoinInfo);

                if(coinNum>0){
                    state = DownloadOnlineFreeBookTask.canAutoDownload(chapter, getBook(), coinNum);
                    Logger.d(TAG,"getAndSaveChapterContentStr(),state=" + state);
                }
            }
            return state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, such as an index outside the list, yields STATUS_EXCEPTION.
        return DownloadOnlineFreeBookTask.STATUS_EXCEPTION;
    }

    public void saveReadProgress(CartoonPage pagePosInfo, int showableIndex,boolean fileFlag) {
        try {
            // The changes are made on readRecord.copy(), not on the field itself, before being
            // saved.
            ReadRecord cur = readRecord.copy();
            cur.setChapterIndex(pagePosInfo.getChapterIndex());
            cur.setPageIndex(pagePosInfo.getPageIndex());
            cur.setShowableIndexValue(showableIndex);
            // A fileFlag of true is stored as 1, and false as 2.
            cur.setIndexOfShowableValue(fileFlag?1:2);
            int chapterCount =  chapters.size();
            float progressOfAll1 = (cur.getChapterIndex() * 100f) / chapterCount;
            float progressOfAll2 = ((cur.getChapterIndex() + 1) * 100f) / chapterCount;
            float progressGap = (progressOfAll2 - progressOfAll1);
            // The overall percent is the chapter's start share plus the page fraction of one
            // chapter's share: chapter 3 of 10 at page 4 of 10 gives 30 + 5 × 10 / 10 = 35.
            float progressOfAll = progressOfAll1 + ((pagePosInfo.getPageIndex() + 1) * progressGap) / pagePosInfo.getPageSize();
            cur.setProgressOfAll(progressOfAll);
            if (bookDao != null) {
                bookDao.saveReadRecord(cur);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is shown as a toast and not rethrown.
            ToastUtil.show(SupperApplication.getInstance(), "阅读进度保存失败");
        }
    }


    public static float widthRatio(int beRatioValue, int defaultScreenWidth, int defaultScreenDrawNum) {
        // A value of 300 against a scaled 150 gives a ratio of 2.0.
        return beRatioValue * 1.0f / scaleToWidth(defaultScreenWidth, defaultScreenDrawNum);
    }

    public static int scaleToWidth(int defaultScreenWidth, int defaultScreenDrawNum) {
        int currentScreenWidth = SupperApplication.getScreenWidth();
        // Scales a design size to the current width: defaultScreenDrawNum 100 on a 720 design
        // shown on a 1080 screen gives round(1080 × 100 / 720) = 150.
        return Math.round((currentScreenWidth * defaultScreenDrawNum * 1.0f) / defaultScreenWidth);
    }

    public static float heightRatio(int beRatioValue, int defaultScreenWidth, int defaultScreenDrawNum) {
        return beRatioValue * 1.0f / scaleToHeight(defaultScreenWidth, defaultScreenDrawNum);
    }

    public static int scaleToHeight(int defaultScreenWidth, int defaultScreenDrawNum) {
        final int currentScreenHeight = SupperApplication.getScreenHeight();
        // Uses the current screen height but divides by defaultScreenWidth, the same divisor as
        // scaleToWidth.
        return Math.round((currentScreenHeight * defaultScreenDrawNum * 1.0f) / defaultScreenWidth);
    }

    /**
     * On the thread path, start comes first, then exactly one of loaded or error, then finish.
     */
    public interface ChapterListener {
        void onChapterStart(String chapterId);

        void onChapterError(String chapterId, int index, Throwable t);

        void onChapterLoaded(String chapterId, int chapterIndex, List<CartoonPage> lstItems);

        void onChapterFinish(String chapterId);
    }

    /**
     * Its callbacks are empty; the constructor uses it so the listener field holds a listener from
     * construction on.
     */
    public class NoopListener implements ChapterListener {

        @Override
        public void onChapterStart(String chapterId) {

        }

        @Override
        public void onChapterError(String chapterId, int index, Throwable t) {

        }

        @Override
        public void onChapterLoaded(String chapterId, int chapterIndex, List<CartoonPage> lstItems) {

        }

        @Override
        public void onChapterFinish(String chapterId) {

        }
    }

    /**
     * The four notifier Runnables carry one callback's arguments so it can be posted to the task
     * handler; each does nothing when its listener is null.
     */
    private static class StartNotifier implements Runnable {
        private String chapterId;
        ChapterListener listener;

        public StartNotifier(String chapterId, ChapterListener listener) {
            this.chapterId = chapterId;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onChapterStart(chapterId);
            }
        }
    }

    private static class ErrorNotifier implements Runnable {
        private int index;
        private String chapterId;
        ChapterListener listener;
        Exception e;

        public ErrorNotifier(String chapterId, ChapterListener listener, int index, Exception e) {
            this.chapterId = chapterId;
            this.listener = listener;
            this.index = index;
            this.e = e;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onChapterError(chapterId, index, e);
            }
        }
    }

    private static class PagesNotifier implements Runnable {
        private int index;
        private String chapterId;
        ChapterListener listener;
        List<CartoonPage> pages;

        public PagesNotifier(String chapterId, ChapterListener listener, int index, List<CartoonPage> pages) {
            this.chapterId = chapterId;
            this.listener = listener;
            this.index = index;
            this.pages = pages;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onChapterLoaded(chapterId, index, pages);
            }
        }
    }

    private static class FinishNotifier implements Runnable {
        private String chapterId;
        ChapterListener listener;

        public FinishNotifier(String chapterId, ChapterListener listener) {
            this.chapterId = chapterId;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onChapterFinish(chapterId);
            }
        }
    }

    public class ChapterLoadThread extends Thread {
        private String chapterId;
        ChapterListener listener;

        public ChapterLoadThread(String chapterId, ChapterListener listener) {
            this.chapterId = chapterId;
            this.listener = listener;
        }

        @Override
        public void run() {
            BackgroundTask.getTaskHandler().post(new StartNotifier(chapterId, listener));
            // index stays -1 in the error report when the id is missing, because unboxing the
            // map's null result throws before the assignment.
            int index = -1;
            try {

                index = chapterIndexMap.get(chapterId);

                List<CartoonPage> lst = loadChapterContent(chapterId);
                if (lst != null && lst.size() > 0) {
                    pageCache.put(chapterId, lst);
                    BackgroundTask.getTaskHandler().post(new PagesNotifier(chapterId, listener, index, lst));
                } else {
                    BackgroundTask.getTaskHandler().post(new ErrorNotifier(chapterId, listener, index, new Exception("lst is empty")));
                }
            } catch (Exception e) {
                BackgroundTask.getTaskHandler().post(new ErrorNotifier(chapterId, listener, index, e));
            } finally {
                // Finish is posted in finally, so it follows both the success path and the error
                // path.
                BackgroundTask.getTaskHandler().post(new FinishNotifier(chapterId, listener));
            }
        }
    }

    public void saveChapterStart(BookChapter chapter, int showableIndex) {
        try {
            int index = getChapterIndex(chapter);
            ReadRecord cur = readRecord.copy();
            cur.setChapterIndex(index);
            cur.setPageIndex(0);
            cur.setShowableIndexValue(0);
            int chapterCount =  chapters.size();
            // Counts the chapter as fully read: chapter index 3 of 10 saves 40 percent, while
            // saveReadProgress would save between 30 and 40 within that chapter.
            float alls = ((cur.getChapterIndex() + 1) * 100f) / chapterCount;
            cur.setProgressOfAll(alls);
            if (bookDao != null) {
                bookDao.saveReadRecord(cur);
            }
        } catch (Exception e) {
            // Failures here are only printed, with no toast.
            e.printStackTrace();
        }
    }

    public ReadRecord getReadRecord() {
        return readRecord;
    }

    public BookChapter getChapter(int chapterIndex){
        return chapters.get(chapterIndex);
    }

    public int getChapterIndex(BookChapter chapter){
        // A null chapter or an unloaded list gives 0, the same as the first chapter.
        if(chapter==null||chapters==null){
            return 0;
        }
        return chapterIndexMap.get(chapter.getId());
    }

    public int getChapterIndexById(String chapterId) {
        if (chapterId == null || chapters == null) {
            return 0;
        }
        return chapterIndexMap.get(chapterId);
    }

    /**
     * 获取缓存中指定章节的图片列表
     * @param chapterId
     * @return
     */
    public List<CartoonPage> getCachedPages(String chapterId){
       return pageCache.get(chapterId);
    }

    /**
     * 获取当前阅读进度章节数据
     * @return
     */
    public List<CartoonPage> getCurrentPages(){
        int index = readRecord.getChapterIndex();
        // Reads the cache only and never loads; the current chapter comes from the read record's
        // index.
        return getCachedPages(chapters.get(index).getId());
    }

    public List<BookChapter> getChapters() {
        // Returns the loader's own list, not a copy.
        return chapters;
    }


    public int getChapterCount() {
        // Requires load() to have filled the list.
        return chapters.size();
    }
}
