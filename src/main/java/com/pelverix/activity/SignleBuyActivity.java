/*
 * Shows the per-chapter purchase screen for the book passed in the intent. It lets the user buy
 * one chapter or a run of chapters with gold plus coupons, and reports the chosen chapter index
 * back to the caller. On creation two async tasks run side by side: one loads the chapter list and
 * builds SignleBuyView, the other loads bought chapter IDs into chapterCache. The shared
 * loadCounter counts their completions so the view's bought map is refreshed once both are in.
 * Single buys go through buyChapter then onSkip, batch buys through batchBuyFrom; each opens the
 * recharge panel when the balance is short, and getCoinPrice resyncs gold and retries the current
 * batch item. Screens that leave with a chapter set RESULT_OK with a "start_chapter_id_index"
 * extra before finishing.
 */
package com.pelverix.activity;

import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import enums.BuyType;
import loading.LoadMode;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.exception.ParseException;
import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import app.stats.TimedCode;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.signlebuy.BuyClickListener;
import com.pelverix.core.signlebuy.ChapterListener;
import com.pelverix.core.signlebuy.SignleBuyView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.BatchBuyItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.CoinInfo;
import com.pelverix.model.CoinPurchase;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipMembership;
import com.pelverix.service.SettingService;
import com.pelverix.task.DownloadChapterTask;
import com.pelverix.task.LoadChapterInfoListTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.online.BuyChapterTask;
import com.pelverix.task.online.BuyedBookIdsTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ActivityHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class SignleBuyActivity extends R2bActivity  implements View.OnClickListener, BuyClickListener, ChapterListener {

    /**
     * Taken from the "bk" extra in onCreate and read by the async task callbacks, hence volatile;
     * a missing book makes onCreate finish at once.
     */
    private volatile Book book;
    /**
     * Chapter from the "chapter" extra; its id picks which paid chapter SignleBuyView opens on
     * once the list is loaded.
     */
    private volatile BookChapter chapter;
    /**
     * Built in the chapter-list callback, so it stays null until that task succeeds with a
     * non-empty list; every use checks for null first.
     */
    SignleBuyView chapterView = null;
    private final int initialIndex = -1;
    /**
     * Full chapter list from LoadChapterInfoListTask; indexes into it are what the activity result
     * reports.
     */
    private List<BookChapter> chapters = null;
    /**
     * Index of the intent's chapter in chapters, or 0 when no paid chapter matches;
     * getCurrentChapterIndex returns it as the batch-buy start.
     */
    private int selectedIndex = 0;
    final int batchLimit = 2;

    /**
     * Chapter ids already reported as viewed, so onChapterEvent sends the page-view event once per
     * chapter; values are only a "-" marker.
     */
    Map<String, String> viewedChapters = new HashMap<>();
    /**
     * View that triggered the last single buy; onSkip disables it while the request runs and
     * enables it again in onFinally.
     */
    View buyView;
    /**
     * Bought chapter ids loaded from file by adjustRechargeListHeight; null until that task
     * returns, and onChapterEvent treats a key hit as already bought.
     */
    HashMap<String, String> chapterCache = null;
    /**
     * Counts finished loader tasks (chapter list and bought ids); showRechargeList refreshes the
     * view when it reaches 2 and then resets it to 0.
     */
    private final AtomicInteger loadCounter = new AtomicInteger(0);

    /**
     * Page type: 1 for single purchase, 2 for the video-unlock label in getBehaviorExtras;
     * scrollToTop uploads only exposure records of this type.
     */
    private int payType2 = 1;

    /**
     * Delegates to R1Activity.createRechargeAndBuyIntent, so the intent's extras and target are
     * whatever that helper builds.
     */
    public static Intent createIntent(Context context, Book book, BookChapter chapter) {
        return R1Activity.createRechargeAndBuyIntent(context, book, chapter);
    }

    @InjectView(R.id.act_signle_buy_left_iv)
    View leftIconView;
    @InjectView(R.id.act_signle_buy_content_view)
    ViewGroup contentView;

    /**
     * Static, so the auto-buy choice is shared by every instance and read through checkSelfValid
     * by the purchase callbacks.
     */
    private volatile static boolean autoBuy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the immersive status bar is set up before the base class
        // inflates the content view.
        SupperActivity.setImmersiveStatusBar(this);
        super.onCreate(savedInstanceState);
        setDisableSwipe();
        resetState();
        ActivityHelper.reportEventWithKeyValue("Read_Single_PV","文字");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            book = (Book) extras.getSerializable("bk");
            chapter = (BookChapter) extras.getSerializable("chapter");
        }
        // Nothing below works without a book, so a missing extra closes the screen before any task
        // or view setup starts.
        if(book==null){
            finish();
            return;
        }

        // Sets payType2 to 1, the single-purchase page type.
        ensureWebView();

        // When the page returns a TimedCode it is stored on the book as its source so later stat
        // records carry it.
        TimedCode timedCode = getPageFromUrl();
        if(timedCode!=null){
            book.setBookSF(timedCode);
        }
        leftIconView.setOnClickListener(this);
        StatUploader.addToDB(createStatRecord(ActionType.view,null,PageName.page_self.name()).addParamForPage(getBehaviorPath()));
        // A saved auto-buy flag file for this book wins; with no file, auto-buy defaults to on.
        if(FileUtil2.fileExist(PathUtil.getBuyFlagAutoPath(book.getBookID()))){
            autoBuy=PathUtil.isAutoBuy(book.getBookID());
        }else{
            autoBuy=true;
        }
        // On KitKat and above the nav bar is hidden with immersive layout flags; on Jelly Bean the
        // same flags without IMMERSIVE; on Ice Cream Sandwich only the nav bar is hidden.
        if(isTranslucentSupported(this)){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                int uiOpt=Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT?(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE):(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                getGlobalView().setSystemUiVisibility(uiOpt);
            }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                getGlobalView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
        // Both loaders start here and run at the same time; either may finish first, and the
        // counter lets the later one trigger the refresh.
        adjustRechargeListHeight();
        loadChapterList();
    }
    public static boolean checkSelfValid(){
        return autoBuy;
    }
    private void loadChapterList() {
        new LoadChapterInfoListTask(SignleBuyActivity.this, this.book.getBookID()) {

            // Picks the first chapter that costs coins and whose id matches the intent's chapter,
            // ignoring case. Example: list [free c1, paid c2, paid c3] with intent chapter c3
            // gives selectedIndex 2; a free or unknown chapter leaves it at 0. The view is then
            // wrapped in a LinearLayout padded by the status bar height and inserted at index 0 of
            // contentView.
            protected void handleChapters(List<BookChapter> arg0) throws Exception {
                // Hands the list to the base task's success handling before this screen consumes
                // it.
                super.onSuccess(arg0);
                // An empty or null list builds no view, so chapterView stays null and touch
                // handling falls back to the activity.
                if (arg0 != null && arg0.size() != 0) {
                    chapters = arg0;
                    selectedIndex = 0;
                    for (int i = 0;i < arg0.size(); i++) {
                        BookChapter chapter = arg0.get(i);
                        if (chapter.getCoin() > 0 && (chapter.getId().equalsIgnoreCase(SignleBuyActivity.this.chapter.getId()))) {
                            selectedIndex = i;
                            break;
                        }
                    }

                    chapterView = new SignleBuyView(SignleBuyActivity.this, chapters, SignleBuyActivity.this.book, selectedIndex, SignleBuyActivity.this, SignleBuyActivity.this);
                    LinearLayout linearLayout = new LinearLayout(SignleBuyActivity.this);
                    linearLayout.addView(chapterView);
                    if(isStatusBarPadded()){
                        linearLayout.setPadding(0, getStatusBarHeight(), 0, 0);
                    }
                    contentView.addView(linearLayout, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    scrollToTop();
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("加载中...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                loadCounter.incrementAndGet();
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleChapters((List<BookChapter>) o);
            }
        }.execute();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(chapterView!=null){
            return chapterView.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if(v==leftIconView){
            finish();
            return;
        }
        super.onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            if(requestCode==41393){
                Intent intent=new Intent();
                int chapterIndex = data.getIntExtra("start_chapter_id_index", 0);
                intent.putExtra("start_chapter_id_index", chapterIndex);
                setResult(RESULT_OK, intent);
                finish();
            }else if(requestCode==2){
                Intent intent=new Intent();
                int chapterIndex = data.getExtras().getInt("start_chapter_id_index",0);
                intent.putExtra("start_chapter_id_index", chapterIndex);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        String from_class = getIntent().getStringExtra("from_class");
        if(StringUtil.isNotEmpty(from_class)){
            if(from_class.startsWith(SimpleReaderView.class.getName()+"_")){
                overridePendingTransition(R.anim.alpha_in_long,R.anim.alpha_out_long);
            }
        }
    }

    /**
     * Checks the network, then compares the chapter's pay amount from CoinInfo with gold plus
     * coupon. Example: 30 gold plus 20 coupon is 50, so a 60-coin chapter stores its id in
     * pendingChapterId and opens the recharge panel in mode 1. A 0-coin amount or enough balance
     * goes straight to the purchase request in onSkip.
     */
    private void buyChapter(BookChapter chapter) {

        CoinInfo buyInfo = CoinInfo.getInstance(book, chapter.getCoin());
        final String _id = chapter.getId();
        String str = buyInfo.getPayDesc();

        int gold = buyInfo.getNeedPayCoin();

        com.core.sdk.core.Logger.d("buyChapter","BuyChapterTask.run()," + str);

        if (!NetworkUtil.isAvailable(SignleBuyActivity.this)) {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
            return;
        }

        if (gold > 0) {
            UserInfo userInfo = AppPreferences.getUserInfo();
            int mMoney = 0;
            if (userInfo != null) {
                // Gold is truncated to int before the coupon is added; with no saved user the
                // balance counts as 0.
                mMoney = ((int) userInfo.getAndroidGoldNum() + userInfo.getCoupon());
            }
            if (mMoney < gold) {
                // 去充值
                pendingChapterId = _id;
                setBuyType(BuyType.signle_buy);
                openRechargePanel(gold, 1);
                showRechargeDialog();
                return;
            }

            setBatchLayoutVisible(false, false);
        } else {
            setBatchLayoutVisible(false, false);
        }

        onSkip(_id);
    }
    /**
     * Marks the chapter bought in the reader's shared state, so later batch walks skip it, then
     * returns the index to the caller and closes.
     */
    private void finishWithMessage(String _id, int chapterIndex, String tip) {
        BookReadingActivityNew.markBought(_id);
        Intent intent = new Intent();
        intent.putExtra("start_chapter_id_index", chapterIndex);
        setResult(RESULT_OK, intent);
        ToastUtil.show(getApplicationContext(), tip);
        setBatchLayoutVisible(false, false);
        finish();
    }

    private void finishAfterPurchase(String _id, int chapterIndex) {
        finishWithMessage(_id, chapterIndex, "购买成功!");
    }

    /**
     * Sends the single-chapter purchase request; the success path records gold spent, saves the
     * current auto-buy flag for the book and finishes with the task's start chapter id and index.
     */
    private void onSkip(final String _id) {
        new BuyChapterTask(this, SignleBuyActivity.this.book, _id) {
            protected void handleCoinPurchase(CoinPurchase coinPurchase) throws Exception {
                // A null purchase result leaves the screen open with nothing recorded.
                if(coinPurchase==null){
                    return;
                }
                StatUploader.addToDB(createStatRecord(ActionType.purchase,null,"金币消耗").addParamForAction("gold",getPayNum3()));
                PathUtil.setOnLineAutoBuyFlag(SignleBuyActivity.this.book.getBookID(),checkSelfValid());
                finishAfterPurchase(getStartChapterId(), getChapterIndex());
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("处理中...");
                if (buyView != null) {
                    buyView.setEnabled(false);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A cancelled operation is dropped silently; a ParseException is treated as short
                // balance and reopens the recharge panel with the task's total pay for its start
                // chapter.
                if (e instanceof OperationCanceledException) {
                    return;
                }
                if(e instanceof ParseException){
                    pendingChapterId=getStartChapterId();
                    setBuyType(BuyType.signle_buy);
                    openRechargePanel(getTotalPay(),1);
                    showRechargeDialog();
                    return;
                }
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs on success and failure alike, so the buy button never stays disabled after
                // a request.
                if (buyView != null) {
                    buyView.setEnabled(true);
                }
                closeProgressDialog();
            }
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleCoinPurchase((CoinPurchase) o);
            }
        }.execute();
    }

    @Override
    public void openVip(BookChapter chapter) {
        Intent intent = OpenVipActivity.createChapterSingleBuyIntent(
                this,this.indexOfChapter(chapter),"单章购买");
        startActivityForResult(intent,2);
    }

    @Override
    public void openReader(int currentChapterIndex) {
        Intent intent= R1Activity.createIntent(this,
                getClass().getName());
        startActivity(intent);
    }

    @Override
    public void onPayClick(BookChapter chapter) {

        showRechargeDialog();

    }

    @Override
    public void onRechargeClick(View view) {
        scrollToTop();
    }

    @Override
    public void onWatchVideoClick(View view) {
    }

    @Override
    public void setAutoBuy(boolean autoBuy) {
        SignleBuyActivity.autoBuy=autoBuy;
        PathUtil.setOnLineAutoBuyFlag(book.getBookID(),autoBuy);
    }

    @Override
    public void onBuyClick(View view, BookChapter chapter, Bundle extras) {
        buyView = view;
        buyChapter(chapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewedChapters.clear();
    }

    /**
     * Takes the stat records of the purchase items on SignleBuyView's current page and stores only
     * those matching payType2. Any failure, such as chapterView still being null, is caught and
     * printed so reporting never breaks the screen.
     */
    private void scrollToTop() {
        try {
            // 上报当前页类型的购买项曝光记录
            List<StatRecord> statRecordList = chapterView.getCurView().getBuyItemViewStatRecordList();
            for (StatRecord item : statRecordList) {
                if(item.getTempPageType()== getPayType()){
                    StatUploader.addToDB(item);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onWatchAdClick(View view, BookChapter chapter, Bundle bt) {
        ToastUtil.show(this, "看广告，免章节费用");
    }

    @Override
    public void onBatchBuyClick2(View view, BatchBuyItem batchBuyItem) {
        if (batchBuyItem == null) {
            return;
        }
        if(!NetworkUtil.isAvailable(SignleBuyActivity.this)){
            ToastUtil.show(this,"网络已断开,请设置网络");
            return;
        }

        setCurrentBatchItem(batchBuyItem);

        batchBuyFrom(batchBuyItem.getCount(), batchBuyItem.getStartIndex());
    }

    @Override
    public void onChapterEvent(BookChapter chapter) {
        if (chapter == null||book==null) {
            return;
        }
        resetBuyViews();
        // 上报静态数据
        if (!viewedChapters.containsKey(chapter.getId())) {
            ActivityHelper.reportEventWithKeyValue("Read_Single_PV","文字");
            viewedChapters.put(chapter.getId(), "-");
        }
        if (chapter.getCoin() <= 0) {
            finishWithIndex(this.indexOfChapter(chapter));
            return;
        }
        scrollToTop();
        if (book.hasYouHui() && book.getBookTag() == 6) {
            if (chapter.getChapterIndex() <= book.getFreeChaperNum()) {
                finishWithIndex(this.indexOfChapter(chapter));
                return;
            }
        }

        String ccc=chapter.getId();
        File f = new File(PathUtil.getOnlineDatPath(book.getBookID(),ccc));
        boolean fileOK = false;
        // A downloaded data file counts as usable only when it is longer than 10 bytes; a bought
        // id in chapterCache also counts.
        if (f.exists() && f.isFile()) {
            if (f.length() > 10) {
                fileOK = true;
            }
        }
        boolean rel=chapterCache!=null?chapterCache.containsKey(ccc):false;
        if(fileOK||rel){
            finishWithIndex(this.indexOfChapter(chapter));
        }

    }
    private void finishWithIndex(int index){
        Intent intent = new Intent();
        intent.putExtra("start_chapter_id_index", index);
        setResult(RESULT_OK, intent);
        this.finish();
    }
    /**
     * Matches by id ignoring case; a null chapter, an unloaded list or no match all give 0, the
     * first chapter.
     */
    private int indexOfChapter(BookChapter chapter2){
        if(chapter2==null||chapters==null){
            return 0;
        }
        for (int i = 0; i < chapters.size(); i++) {
            BookChapter chapter = chapters.get(i);
            if(chapter.getId().equalsIgnoreCase(chapter2.getId())){
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the bought-id map loaded from file, or null before that task has returned.
     */
    public HashMap<String,String> checkPhoneBinding(){
        return chapterCache;
    }
    // 加载已经购买的章节ID
    private void adjustRechargeListHeight() {

        // Reads bought chapter ids from the local file, then counts itself done in onFinally; when
        // the chapter list has also counted, the view's bought map is refreshed.
        new BuyedBookIdsTask(this, book.getBookID(), LoadMode.load_by_file) {

            @Override
            protected void handleResult(HashMap<String, String> arg0)
                    throws Exception {
                super.handleResult(arg0);
                chapterCache = arg0;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadCounter.incrementAndGet();
                if (loadCounter.get() >= 2) {
                    showRechargeList();
                }
            }
            @Override
            protected void onSuccess(HashMap<String, String> o) throws Exception {
                handleResult((HashMap<String, String>) o);
            }
        }.execute();

    }
    private void showRechargeList() {
        // 章节列表和已购章节都加载完成后刷新，并重置计数
        if (chapterView!=null&&loadCounter.get()>=2) {
            chapterView.notifyBuyedMapChanged();
        }
        if (loadCounter.get() >= 2) {
            loadCounter.set(0);
        }
    }
    @Override
    public void executeEvent(AppEvent appEvent) {
        super.executeEvent(appEvent);
        // Only recharge-success events are handled; the rest goes to the base class alone.
        if (appEvent.getWhat() == SettingService.WHAT_RECHARGE_SUCCESS) {
            // Posted to the UI thread, where the recharge panel is closed and a purchase record is
            // submitted with the gold and money from the payment data.
            postRunOnUi(new UITask(this,appEvent) {
                @Override
                public void run() {
                    //充值成功
                    try {
                        closeRechargeLayout(new String[]{"1"});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AppEvent event = (AppEvent) this.getData();
                        // tryBeginRequest keyed on the task class name gates the record
                        // submission; the record also needs payment data with a "_gold_" key and a
                        // loaded book.
                        if (event != null && tryBeginRequest(getClass().getName())) {
                            Map payApiData = event.getExtra();
                            if (payApiData != null && payApiData.containsKey("_gold_")) {
                                Book book = getBook();
                                if (book != null) {
                                    Map<String, String> extra = book.getFromMap();
                                    String from = book.getFromSource();
                                    PurchaseRecord purchaseRecord = PurchaseRecord.createByRecharge3(getBook().getBookID(), from, extra);
                                    // Both values are parsed from strings; a malformed value
                                    // throws into the catch below, which also skips the nav-bar
                                    // hiding in onError2.
                                    purchaseRecord.setGold(Integer.parseInt((String) payApiData.get("_gold_")));
                                    purchaseRecord.setMoney(Float.parseFloat((String) payApiData.get("_money_")));
                                    StatUploader.submit(purchaseRecord);
                                }
                            }
                        }
                        onError2("executeEvent()");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected int batchBuy(int batchBuyCount) {
        return batchBuyFrom(batchBuyCount, getCurrentChapterIndex());
    }

    @Override
    protected int batchBuyFrom(int num, final int startChapterIndex){
        if(chapters==null||chapters.size()==0){
            ToastUtil.show(this,"onLineChapterInfoList is empty");
            return 0;
        }
        if(num==0){
            ToastUtil.show(SignleBuyActivity.this,"请选择章节");
            return 0;
        }

        setBuyType(BuyType.batch_buy);
        // 计算，待下载的章节
        List<BookChapter> needDownloadChapterList = new ArrayList<>();
        // 待购买的章节
        final List<BookChapter> needBuyChapterList = new ArrayList<BookChapter>();

        int totalCoinNum = 0;
        int size2 = chapters.size();
        // Id of the start chapter, returned to the caller on success with startChapterIndex.
        final String totalCoinChapterId2 = chapters.get(startChapterIndex).getId();
        for (int j = startChapterIndex; j < size2; j++) {
            BookChapter chapter = chapters.get(j);
            if (chapter.getCoin() <= 0) {
                needDownloadChapterList.add(chapter);
                continue;
            }
            if (BookReadingActivityNew.isBought(chapter.getId())) {
                needDownloadChapterList.add(chapter);
                continue;
            }
            needBuyChapterList.add(chapter);
            totalCoinNum += chapter.getCoin();
            if (needBuyChapterList.size() >= num) {
                break;
            }
        }


        // When the book's score is 0.0F only the download list is queued and its size returned; no
        // purchase request is made.
        if(getBook().getBookScore() == 0.0F){
            //如果免费书，选中的章节，都添加到下载队列并提示
            int rel=needDownloadChapterList.size();
            if(needDownloadChapterList.size()>0){
                final UserInfo userInfo = AppPreferences.getUserInfo();
                final String userID = userInfo != null ? userInfo.getUserID() : "";
                for(BookChapter chapter:needDownloadChapterList){
                    DownloadChapterTask.enqueueDownload(this,null,chapter,userID, getBook());
                }
                ToastUtil.show(SignleBuyActivity.this,"已加入到下载列表!");
            }
            return rel;
        }

        final int realBuycount = needBuyChapterList.size();
        //实际待购买的章节价格
        final int realCoinPrice = calcPayNum(needBuyChapterList, totalCoinNum, getBook());

        if (realBuycount > 0) {

            UserInfo userInfo = AppPreferences.getUserInfo();
            int gold = 0;
            int coupon = 0;
            if (userInfo != null) {
                gold = (int) userInfo.getAndroidGoldNum();
                coupon = userInfo.getCoupon();
            }

            VipMembership membership=AppPreferences.getVipInfo();
            boolean bookIsVip=getBook().isVip();

            boolean isMonthVip = false;
            // A VIP book with a positive VIP free time skips the balance check, so the request
            // goes out even with too little gold.
            if(bookIsVip&&membership!=null&&membership.getVipFreeTime()>0){
                isMonthVip = true;
            }

            // Short balance opens the recharge panel in mode 2, hides the batch dialog and keeps
            // the selection shown so the user can return to it.
            if (!isMonthVip&& (gold + coupon) < realCoinPrice) {
                openRechargePanel(realCoinPrice, 2);
                if(batchBuyLayout.getVisibility()==View.VISIBLE){
                    hideBatchDialog();
                }
                updateSelectedBatch(needBuyChapterList, totalCoinNum, getBook());
                return 0;
            }

            new com.pelverix.task.BuyChapterTask(this, book, needBuyChapterList, realCoinPrice) {

                // A false result does nothing. On true it saves the auto-buy flag, queues
                // downloads for the bought chapters, records the stats, syncs the user's gold,
                // hides the dialog and finishes with the start chapter's index. The message says
                // download rather than purchase when the task reports VIP-free.
                protected void handleBuyResult(Boolean result)
                        throws Exception {
                    super.onSuccess(result);
                    if(!result){
                        return;
                    }
                    PathUtil.setOnLineAutoBuyFlag(SignleBuyActivity.this.book.getBookID(),checkSelfValid());

                    UserInfo userInfo = AppPreferences.getUserInfo();
                    final String userID = userInfo != null ? userInfo.getUserID() : "";
                    List<BookChapter> chapterList = getChapters();
                    for (BookChapter chapter : chapterList) {
                        DownloadChapterTask.enqueueDownload(BaseApplication.getDefaultMessageSender(),null,chapter,userID, getBook());
                    }
                    String msg = isVipFree()?"下载成功":"购买成功!";
                    StatUploader.addToDB(createStatRecord(ActionType.purchase,null,"金币消耗").addParamForAction("gold",getPayNum2()));
                    refreshUserGold(userID);
                    hideBatchDialog();
                    ToastUtil.show(SupperApplication.getInstance(), msg);
                    PathUtil.setOnLineAutoBuyFlag(SignleBuyActivity.this.book.getBookID(),checkSelfValid());
                    String autoBuy="关闭";
                    if(checkSelfValid()){
                        autoBuy="开启";
                    }
                    StatUploader.addToDB(createStatRecord(ActionType.purchase,null,"自动购买_button").addParamForAction("autoBuy",autoBuy));
                    StatUploader.addToDB(createStatRecord(ActionType.purchase,null,"金币消耗").addParamForAction("gold",getPayNum2()));
                    ActivityHelper.reportEventWithKeyValue("Read_Single_Auto",autoBuy);
                    ActivityHelper.reportEventWithKeyValue("Read_Single_Purchase",getPayNum2()+"");
                    finishAfterPurchase(totalCoinChapterId2, startChapterIndex);
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // A ParseException reopens the recharge panel in mode 2 with the task's
                    // chapter number and keeps the selected batch on screen; other errors go to
                    // the base handler.
                    if(e instanceof ParseException){
                        openRechargePanel(getChapterNum(),2);
                        updateSelectedBatch(getChapters(),getChapterNum(),SignleBuyActivity.this.getBook());
                        return;
                    }
                    super.onException(e);
                }

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    showProgressDialog("处理中...");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    closeProgressDialog();
                }
                @Override
                protected void onSuccess(Object o) throws Exception {
                    handleBuyResult((Boolean) o);
                }
            }.execute();

        }
        // Counts chapters sent for purchase, not confirmed purchases; the result arrives later in
        // handleBuyResult.
        return realBuycount;

    }

    @Override
    public int getCurrentChapterIndex() {
        return selectedIndex;
    }

    @Override
    public BookChapter getChapterAt(int position) {
        return chapters.get(position);
    }

    @Override
    public Book getBook() {
        return book;
    }

    @Override
    public int getChapterCount() {
        if(chapters!=null){
            return chapters.size();
        }
        return 0;
    }
    public int getBuyModeName() {
        return 0;
    }

    public void updateModeView(int payType2) {
        this.payType2 = payType2;
    }
    public int getPayType() {
        return payType2;
    }
    private void ensureWebView() {
        updateModeView(1);
    }
    /**
     * Builds a record on the signle_buy page, parented to this page's key and carrying book id and
     * page type. A non-null object is stored as Gson JSON action parameters, and key becomes the
     * target.
     */
    public StatRecord createStatRecord(ActionType actionType,Object object,String key){
        StatRecord record=StatRecord.getNewInstance();
        record.setPage(PageName.signle_buy.name());
        record.setParentPage(getPageKey());
        record.addParamForPage(getBehaviorExtras());
        if(object!=null){
            record.setActionParams(JsonUtil.getGson().toJson(object));
        }
        record.setAction(actionType.name());
        record.setTarget(key);
        return record;
    }

    @Override
    public Map<String, Object> getBehaviorExtras() {
        // The book id is left out when no book is set; payType2 2 gives the video-unlock label,
        // any other value the single-purchase label.
        Map<String, Object> map=new HashMap<>();
        if(book!=null){
            map.put("book_id",book.getBookID());
        }
        String txt=payType2==2?"看视频解锁章节":"单章购买";
        map.put("type",txt);
        return map;
    }

    private void resetBuyViews() {
        StatUploader.addToDB(createStatRecord(ActionType.view,null,"页面"));
    }
    @Override
    protected void onRestart() {
        // Hides the nav bar again when the user comes back, since leaving the screen can bring the
        // bars back.
        super.onRestart();
        onError2("onRestart()");
    }

    /**
     * On KitKat and above applies sticky immersive flags both to the decor view and to the window
     * attributes; older versions get fullscreen plus hidden nav on the decor view only. rel stays
     * 0 when the first call throws, which skips the window update.
     */
    protected void onError2(String from){
        int rel=0;
        try{
            com.core.sdk.core.Logger.e(tag,"hideNavBySelf(),from="+from);
            rel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT?(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY):(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().getDecorView().setSystemUiVisibility(rel);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT&&rel!=0){
            Window _window=getWindow();
            WindowManager.LayoutParams params=_window.getAttributes();
            params.systemUiVisibility=rel;
            _window.setAttributes(params);
        }
    }

    @Override
    protected void refreshViews() {
        super.refreshViews();
        UserInfo userInfo = AppPreferences.getUserInfo();
        if(userInfo!=null&&chapterView!=null){
            chapterView.updateGoldNumberForBuyView((int) userInfo.getAndroidGoldNum(),userInfo.getCoupon());
        }
        onStart2();
    }
    @Override
    protected int getCoinPrice(String from) {
        hideBatchDialog();
        final UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            new SyncUserGoldTask(this, userInfo.getUserID(), "SignleBuyActivity->handOnRecDialogClose(" + from + ")") {

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    showProgressDialog("");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    closeProgressDialog();
                    if (currentBatchItem != null) {
                        batchBuyFrom(currentBatchItem.getCount(), currentBatchItem.getStartIndex());
                    }
                }
            }.withDelay().withConfigSync(true).execute();
        }
        return 1;
    }
    public void onStart2() {
        // Failures while refreshing the bought map are printed, not thrown, so refreshViews always
        // completes.
        if(chapterView!=null){
            try {
                chapterView.notifyBuyedMapChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_signle_buy;
    }
}
