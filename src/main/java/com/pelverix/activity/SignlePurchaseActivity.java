/*
 * Runs a purchase screen for the paid chapters of one book. It reads a book and a chapter from the
 * intent, then starts two background tasks: one loads the book's chapter list and one loads the
 * ids of chapters already bought. Once the chapter list arrives, it builds a SignleBuyViewNew at
 * the chosen paid chapter. Clicks in that view lead to a single-chapter coin purchase, an ad-based
 * unlock, a batch purchase or the recharge panel. When a purchase succeeds, or the current chapter
 * turns out to be readable already, the activity finishes with RESULT_OK and a
 * "start_chapter_id_index" extra for the caller.
 */
package com.pelverix.activity;

import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import enums.BuyType;
import loading.LoadMode;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.exception.ParseException;
import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import app.stats.TimedCode;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.signlebuy.BuyViewClickListener;
import com.pelverix.core.signlebuy.ChapterListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.BatchBuyItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.CoinInfo;
import com.pelverix.model.CoinPurchase;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.pay.signle.SignleBuyViewNew;
import com.pelverix.service.SettingService;
import com.pelverix.task.BuyChapterTask;
import com.pelverix.task.DownloadChapterTask;
import com.pelverix.task.LoadChapterInfoListTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.online.AdvBuyChapterTask;
import com.pelverix.task.online.BuyedBookIdsTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

import dialog.DialogUtils.DialogCloseListener;

public class SignlePurchaseActivity extends R2bActivity implements
        View.OnClickListener, BuyViewClickListener, ChapterListener {

    /**
     * Stays null until the chapter-list task succeeds with a non-empty list, so onTouchEvent,
     * refreshViews and notifyBuyedIfReady all check it before use.
     */
    SignleBuyViewNew buyView = null;

    @InjectView(R.id.act_signle_buy_left_iv)
    View backButton;

    /**
     * The buy button from the last onBuyClick; purchase tasks disable it while a request runs and
     * enable it again in onFinally, whatever the outcome.
     */
    View lastClickedView;

    @InjectView(R.id.act_signle_buy_content_view)
    ViewGroup contentView;

    /**
     * Both fields are set once in onCreate from the intent extras; book must be non-null for the
     * activity to stay open.
     */
    private volatile Book book;

    private volatile BookChapter chapter;

    private final int initialIndex = -1;

    /**
     * Holds the loaded chapters in list order; positions in it are the indexes that are returned
     * to the caller and passed to the buy view.
     */
    private List<BookChapter> chapterList = null;

    /**
     * Position of the chapter the buy view opens on, chosen in loadChapters.
     */
    private int currentIndex = 0;

    /**
     * 加载Buyed map，章节列表两个task
     */
    final int loadTaskTotal = 2;

    /**
     * Prefix of the permission prompt; onBatchClick appends the names of the required permissions
     * to it.
     */
    private String permissionTips = "免费读书，需要开启下列权限";

    /**
     * Request code passed to EasyPermissions when the ad-unlock permissions are requested.
     */
    private final int permissionRequestCode = 6568;

    /**
     * Batch-buys up to maxCount paid chapters, starting at the chapter the view opened on.
     */
    @Override
    protected int batchBuy(int maxCount) {
        return batchBuyFrom(maxCount, getCurrentChapterIndex());
    }


    /**
     * Chapter ids whose page-view event has already been sent by this instance; only the keys are
     * read, and onDestroy clears the map.
     */
    Map<String, String> statSent = new HashMap<>();

    /**
     * The extra keys "bk" and "chapter" must match the keys onCreate reads; both objects travel as
     * Serializable.
     */
    public static Intent createIntent(Context context, Book book, BookChapter chapter) {
        Intent intent = new Intent(context, SignlePurchaseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("bk", book);
        bundle.putSerializable("chapter", chapter);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyImmersiveStatusBar();
        super.onCreate(savedInstanceState);
        setDisableSwipe();
        resetState();
        DroidUtil.reportEventWithKeyValue("Read_Single_PV", "文字");
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            book = (Book) bundle.getSerializable("bk");
            chapter = (BookChapter) bundle.getSerializable("chapter");
        }

        // Every task and stat record needs the book id, so without a book the activity closes
        // before any listener or task is set up.
        if( book ==null  ){
            finish();return;
        }
        // A code read from the page URL, when one is present, replaces the book's source marker,
        // which the stats can later carry.
        TimedCode timedCode = getPageFromUrl();
        if( timedCode!=null ){
            book.setBookSF(timedCode);
        }
        backButton.setOnClickListener(this);

        StatUploader.addToDB(createStatRecord(ActionType.view,null,PageName.page_self.name()).addParamForPage(getBehaviorPath()));

        // The auto-buy choice is stored per book: if the flag file exists its value is used,
        // otherwise auto-buy defaults to on.
        if( FileUtil2.fileExist(PathUtil.getBuyFlagAutoPath(book.getBookID())) ){
            autoBuy = PathUtil.isAutoBuy(book.getBookID());
        }else{
            autoBuy = true;
        }

        // On API 16 and up, hides navigation and lays out full screen (immersive on KitKat and
        // up); on API 14 and 15 it only hides navigation.
        if (isTranslucentSupported(this)) {
            if (Build.VERSION.SDK_INT >= 16) {
                int TRANSLUCENT = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TRANSLUCENT = TRANSLUCENT | View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
                getGlobalView().setSystemUiVisibility(TRANSLUCENT);
            } else if (Build.VERSION.SDK_INT >= 14) {
                getGlobalView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        // Both tasks run at once; each adds to loadCounter when it ends, which is how the buy view
        // learns that the bought-id map is ready.
        loadBuyedBookIds();
        loadChapters();
    }

    /**
     * Static, so every instance and any caller of isAutoBuy sees the last value set by onCreate or
     * onAutoBuyChanged.
     */
    private static volatile boolean autoBuy;

    public static boolean isAutoBuy() {
        return autoBuy;
    }


    /**
     * Shows a progress dialog, loads the chapter list, then builds and inserts the buy view. The
     * dialog is closed and loadCounter is incremented in onFinally on every outcome.
     */
    private void loadChapters() {
        new LoadChapterInfoListTask(SignlePurchaseActivity.this, book
                .getBookID()) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("加载中...");
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                List<BookChapter> chapters = (List<BookChapter>) result;
                super.onSuccess(chapters);
                // With no chapters the buy view is never created and the screen stays empty,
                // though onFinally still runs.
                if (chapters == null || chapters.size() == 0) {
                    return;
                }
                chapterList = chapters;

                int startIndex = 0;
                // The start position is the first chapter with coin > 0 whose id matches the
                // opened chapter, ignoring case; otherwise it is 0. Example: chapters [A free, B
                // paid, C paid] opened at C gives 2; opened at A gives 0.
                for (int i = 0; i < chapterList.size(); i++) {
                    BookChapter bookChapter = chapterList.get(i);
                    // the opened chapter only counts as start position when it is a paid one
                    if (bookChapter.getCoin() > 0 && bookChapter.getId().equalsIgnoreCase(chapter.getId())) {
                        startIndex = i;
                        break;
                    }
                }
                currentIndex = startIndex;

                buyView = new SignleBuyViewNew(SignlePurchaseActivity.this,
                        chapterList, book, currentIndex, SignlePurchaseActivity.this, SignlePurchaseActivity.this);
                LinearLayout linearLayout = new LinearLayout(SignlePurchaseActivity.this);
                linearLayout.addView(buyView);
                // isStatusBarPadded returns true in this class, so the wrapper is always padded by
                // the status-bar height.
                if(isStatusBarPadded()){
                    linearLayout.setPadding(0,getStatusBarHeight(),0,0);
                }
                // Index 0 places the buy view below any other children already in contentView.
                contentView.addView(linearLayout, 0,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));

                reportChapterStats();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                // This task only counts itself; the check against loadTaskTotal happens in the
                // bought-ids task.
                loadCounter.incrementAndGet();
            }
        }.execute();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (buyView != null) {
            return buyView.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // The back button closes the screen without setting a result; any other click goes to the
        // base class.
        if( v == backButton){
            finish();
            return;
        }
        super.onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Both request codes pass the chosen chapter index
        // through to this activity's own caller and close it, with 0 as the default. Code 2 comes
        // from onBatchBuy.
        if (Activity.RESULT_OK == resultCode) {
            if (41393 == requestCode) {
                Intent rs = new Intent();
                rs.putExtra("start_chapter_id_index", data.getIntExtra("start_chapter_id_index", 0));
                setResult(Activity.RESULT_OK, rs);
                finish();
            } else if (2 == requestCode) {
                Intent rs = new Intent();
                rs.putExtra("start_chapter_id_index", data.getExtras().getInt("start_chapter_id_index", 0));
                setResult(Activity.RESULT_OK, rs);
                finish();
            }
        }
    }

    @Override
    public void finish() {
        // A fade transition is applied only when the caller set "from_class" to a value starting
        // with SimpleReaderView's class name followed by "_".
        super.finish();
        String fromClass = getIntent().getStringExtra("from_class");
        if (StringUtil.isNotEmpty(fromClass) && fromClass.startsWith(SimpleReaderView.class.getName() + "_")) {
            overridePendingTransition(R.anim.alpha_in_long, R.anim.alpha_out_long);
        }
    }


    /**
     * Buys one chapter for coins. The network is checked first; then, for a paid chapter, the
     * balance (gold plus coupon) is compared with the price from CoinInfo. Example: gold 30 +
     * coupon 10 = 40 < 50 needed, so the chapter id is kept as pending and the recharge panel
     * opens instead. Free chapters skip the balance check.
     */
    private void purchaseChapter(BookChapter needBuyChapter) {
        CoinInfo coinInfo = CoinInfo.getInstance(book, needBuyChapter.getCoin());
        String chapterID = needBuyChapter.getId();
        String payDesc = coinInfo.getPayDesc();
        int payNum = coinInfo.getNeedPayCoin();
        Logger.d("buyChapter",
                "BuyChapterTask.run()," + payDesc);
        boolean isAvailable = NetworkUtil.isAvailable(SignlePurchaseActivity.this);
        if (!isAvailable) {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
            return;
        }
        if (payNum > 0) {
            UserInfo currentUser = AppPreferences.getUserInfo();
            int current = 0;
            if (currentUser != null) {
                current = (int) currentUser.getAndroidGoldNum()
                        + currentUser.getCoupon();
            }
            if (current < payNum) {
                pendingChapterId = chapterID;
                setBuyType(BuyType.signle_buy);
                this.openRechargePanel(payNum , 1);
                showRechargeDialog();
                return;
            }
            this.setBatchLayoutVisible(false, false);
        } else {
            this.setBatchLayoutVisible(false, false);
        }
        this.purchaseOnline(chapterID);
    }

    /**
     * A null or empty chapter id (the ad path) skips marking the chapter bought in
     * BookReadingActivityNew; the result index, the toast and finish still happen.
     */
    private void finishPurchase(String chapterID, int startIndex) {
        if (StringUtil.isNotEmpty(chapterID)) {
            BookReadingActivityNew.markBought(chapterID);
        }
        Intent rs = new Intent();
        rs.putExtra("start_chapter_id_index", startIndex);
        this.setResult(Activity.RESULT_OK, rs);
        ToastUtil.show(getApplicationContext(), "购买成功!");
        this.setBatchLayoutVisible(false, false);
        this.finish();
    }

    /**
     * Sends the coin purchase for one chapter. On success it logs the gold spent, saves the
     * auto-buy flag for the book and finishes with the task's start chapter and index.
     */
    private void purchaseOnline(String chapterID) {
        new com.pelverix.task.online.BuyChapterTask(this, book,
                chapterID) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("处理中...");
                // Disabling the pressed button blocks a second submit while the request is in
                // flight.
                if (lastClickedView != null) {
                    SignlePurchaseActivity.this.lastClickedView.setEnabled(false);
                }
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                CoinPurchase p = (CoinPurchase) result;
                // A null purchase result ends quietly; the dialog is still closed and the button
                // enabled in onFinally.
                if (p == null) {
                    return;
                }

                StatUploader
                        .addToDB(createStatRecord(ActionType.purchase, null, "金币消耗")
                                .addParamForAction("gold", getPayNum3()));

                PathUtil.setOnLineAutoBuyFlag(book.getBookID(), autoBuy);
                finishPurchase(getStartChapterId(), getChapterIndex());
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A cancel is ignored. A ParseException is handled like a balance shortfall: the
                // chapter is kept as pending and recharge opens for the task's total price. Other
                // errors go to the base handler.
                if (e instanceof OperationCanceledException){
                    return;
                }
                if(e instanceof ParseException){
                    pendingChapterId = getStartChapterId();
                    setBuyType(BuyType.signle_buy);
                    openRechargePanel(getTotalPay() , 1);
                    showRechargeDialog();
                    return;
                }
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                if (lastClickedView != null) {
                    lastClickedView.setEnabled(true);
                }
                closeProgressDialog();
            }
        }.execute();
    }

    @Override
    public void onBatchBuy(BookChapter chapter) {
        Intent it = OpenVipActivity.createChapterSingleBuyIntent(SignlePurchaseActivity.this, getChapterPosition(chapter), "单章购买");
        startActivityForResult(it, 2);
    }

    @Override
    public void onBatchDownload(BookChapter chapter) {
        showBatchDialog();
    }

    @Override
    public void onBuyClick(View buyButton,BookChapter ch, Bundle buyInfo) {
        // The button is remembered first so purchaseOnline can disable it during the request.
        lastClickedView = buyButton;
        purchaseChapter(ch);
    }

    /**
     * Batch purchase from a chosen option. The item is stored before buying so that getCoinPrice
     * can retry the same batch after a gold sync.
     */
    @Override
    public void onItemClick2(View view, BatchBuyItem itemData) {
        if (itemData == null) {
            return;
        }
        boolean isAvailable = NetworkUtil.isAvailable(SignlePurchaseActivity.this);
        if (!isAvailable) {
            ToastUtil.show(this, "网络已断开,请设置网络");
            return;
        }
        setCurrentBatchItem(itemData);
        batchBuyFrom(itemData.getCount(), itemData.getStartIndex());
    }

    @Override
    public void onBatchClick(View v, final BookChapter bookChapter, Bundle bundle) {
        // The ad unlock only runs when the ad flag in preferences is set. If the guide permissions
        // are missing, a dialog explains them and the system permission request starts when that
        // dialog is dismissed.
        if (!AppPreferences.hasAdvertGdt()) {
            return;
        }

        if (AdvBuyChapterTask.checkGuidePermission()) {
            purchaseAdv(bookChapter.getId());
        } else {
            final String showMsg = permissionTips + GuideActivity.permissionNames(this);
            showMessageDialog(SignlePurchaseActivity.this, "提示", showMsg, "ok", new DialogCloseListener() {
                @Override
                public void onDismiss(Context context, Bundle bundle) {
                    EasyPermissions.requestPermissions(SignlePurchaseActivity.this,
                            showMsg,R.string.perm_action_accept,R.string.perm_action_cancel,permissionRequestCode,GuideActivity.requiredPermissions);
                }
            }, null);
        }
    }

    /**
     * Free reading of the chapter goes through the ad unlock, as the ad button does.
     */
    @Override
    public void onFreeReadClick(BookChapter chapter) {
        // Only the chapter argument is read by onBatchClick, so the null view and bundle are
        // accepted.
        onBatchClick(null, chapter, null);
    }

    /**
     * The recharge-discount row (1) and the total-award row (2) both open the recharge panel.
     */
    @Override
    public void onRechargeClick(int rowType) {
        showRechargeDialog();
    }

    /**
     * Same flow as purchaseOnline, but through an ad unlock. A success result is not inspected,
     * and finishPurchase gets a null chapter id, so no chapter is marked bought locally.
     */
    private void purchaseAdv(String chapterID) {
        new AdvBuyChapterTask(this, book,
                chapterID) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("处理中...");
                if (lastClickedView != null) {
                    SignlePurchaseActivity.this.lastClickedView.setEnabled(false);
                }
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                CoinPurchase p = (CoinPurchase) result;
                ToastUtil.show(SupperApplication.getInstance(), "章节加载成功...");
                finishPurchase(null, getChapterIndex());
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                if (e instanceof OperationCanceledException){
                    return;
                }
                if(e instanceof ParseException){
                    pendingChapterId = getStartChapterId();
                    setBuyType(BuyType.signle_buy);
                    openRechargePanel(getTotalPay() , 1);
                    showRechargeDialog();
                    return;
                }
                super.onException(e);

            }

            @Override
            protected void onFinally() throws RuntimeException {
                if (lastClickedView != null) {
                    lastClickedView.setEnabled(true);
                }
                closeProgressDialog();
            }
        }.execute();
    }


    @Override
    public void onCoinCountChanged(int oldCount) {
        // Starts the activity that R1Activity.createIntent builds, passing this class's name.
        startActivity(R1Activity.createIntent(this, getClass().getName()));
    }

    @Override
    public void onAutoBuyChanged(boolean autoBuy) {
        SignlePurchaseActivity.autoBuy = autoBuy;
        PathUtil.setOnLineAutoBuyFlag(book.getBookID(), autoBuy);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        statSent.clear();
    }


    /**
     * Queues the stat records of the buy items in the current page; any exception, such as a
     * missing buy view, is printed and the records are skipped.
     */
    private void reportChapterStats(){
        try {
            List<StatRecord> li = buyView.getCurView().getBuyItemViewStatRecordList();
            for (StatRecord r : li) {
                StatUploader.addToDB(r);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Runs when the buy view moves to a chapter and decides whether the chapter can be read
     * without buying. Checks run in this order: free chapter, discounted book with tag 6 and
     * chapter within the free count, downloaded file, bought-id map. Any match finishes with that
     * chapter's position.
     */
    @Override
    public void onChapterEvent(BookChapter executedChapter) {
        if (executedChapter == null || book == null) {
            return;
        }

        trackPageView();


        // The page-view event is sent once per chapter id per instance.
        if (!statSent.containsKey(executedChapter.getId())) {
            DroidUtil.reportEventWithKeyValue("Read_Single_PV", "文字");
            statSent.put(executedChapter.getId(), "-");
        }

        if (executedChapter.getCoin() <= 0) {
            finishPurchaseAt(getChapterPosition(executedChapter));
            return;
        }

        reportChapterStats();

        if( book.hasYouHui() && book.getBookTag() == 6 && executedChapter.getChapterIndex()<=book.getFreeChaperNum() ){
            finishPurchaseAt(getChapterPosition(executedChapter));
            return;
        }

        // A chapter file counts as present only if it is a regular file longer than 10 bytes.
        File chapter = new File(PathUtil.getOnlineDatPath(book.getBookID(), executedChapter.getId()));
        boolean chapterFileExist = false;
        if(chapter.exists() && chapter.isFile() && chapter.length()>10){
            chapterFileExist = true;
        }
        // A null map (ids not loaded yet) counts as not bought.
        boolean chapterBuyed = buyedMap==null || !buyedMap.containsKey(executedChapter.getId())?false :true;
        if( chapterFileExist || chapterBuyed ){
            finishPurchaseAt(getChapterPosition(executedChapter));
            return;
        }
    }

    /**
     * Returns the chapter position and closes the screen, without the toast or local
     * bought-marking that finishPurchase does.
     */
    private void finishPurchaseAt(int chapterIndex){
        Intent rs = new Intent();
        rs.putExtra("start_chapter_id_index", chapterIndex);
        this.setResult(Activity.RESULT_OK, rs);
        this.finish();
    }

    /**
     * Matches ids ignoring case; a null argument, a missing list or an id that is not found all
     * give 0, the same as the first chapter.
     */
    private int getChapterPosition(BookChapter executedChapter){
        if (executedChapter == null || chapterList == null) {
            return 0;
        }
        for (int i = 0; i < chapterList.size(); i++) {
            if (chapterList.get(i).getId().equalsIgnoreCase(executedChapter.getId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Bought chapter ids from BuyedBookIdsTask; only the keys are checked, in onChapterEvent.
     */
    private HashMap<String, String> buyedMap = null;

    public HashMap<String, String> getBuyedMap() {
        return buyedMap;
    }

    private void loadBuyedBookIds() {
        // Loads the bought ids in file mode, which is LoadMode.load_by_file.
        new BuyedBookIdsTask(SignlePurchaseActivity.this, book.getBookID(), LoadMode.load_by_file) {

            @Override
            protected void handleResult(HashMap<String, String> hashMap) throws Exception {
                super.handleResult(hashMap);
                buyedMap = hashMap;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // If the chapter task has already counted, this makes 2 and the buy view is told
                // the map changed.
                loadCounter.incrementAndGet();
                if (loadCounter.get() >= loadTaskTotal) {
                    notifyBuyedIfReady();
                }
            }
        }.execute();

    }

    private final AtomicInteger loadCounter = new AtomicInteger(0);

    /**
     * Notifies the buy view only when both tasks have counted and the view exists, then resets the
     * counter to 0 so that a later pair of loads counts from zero.
     */
    private void notifyBuyedIfReady() {
        if (buyView != null && loadCounter.get() >= loadTaskTotal) {
            buyView.notifyBuyedMapChanged();
        }
        if (loadCounter.get() >= loadTaskTotal) {
            loadCounter.set(0);
        }
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        if( event.getWhat()== SettingService.WHAT_RECHARGE_FINISHED) {
            postRunOnUi(new UITask(SignlePurchaseActivity.this, event) {
                @Override
                public void run() {
                    try {
                        closeRechargeLayout(new String[]{"1"});
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    try {
                        AppEvent event = (AppEvent) getData();
                        if (event != null && tryBeginRequest(getClass().getName())) {
                            Map map = event.getExtra();
                            // Gold and money arrive as strings; for example "_gold_" = "100" gives
                            // setGold(100). A parse failure is caught by the outer catch, which
                            // skips the immersive reset too.
                            if (map != null && map.containsKey("_gold_")) {
                                Book b = getBook();
                                if (b != null) {
                                    Map<String, String> fromMap = b.getFromMap();
                                    String fromSource = b.getFromSource();
                                    PurchaseRecord record = PurchaseRecord.createByRecharge3(SignlePurchaseActivity.this.getBook().getBookID(),
                                            fromSource, fromMap);
                                    record.setGold(Integer.parseInt((String) map.get("_gold_")));
                                    record.setMoney(Float.parseFloat((String) map.get("_money_")));
                                    StatUploader.submit(record);
                                }
                            }
                        }

                        applyImmersiveStatusBar();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    @Override
    public BookChapter getChapterAt(int index) {
        return chapterList.get(index);
    }

    @Override
    public int getCurrentChapterIndex() {
        return currentIndex;
    }

    @Override
    public int getChapterCount() {
        return chapterList!=null?chapterList.size():0;
    }

    @Override
    protected int batchBuyFrom(int payNum, int currentBuyIndex) {
        if (chapterList == null || chapterList.size() == 0) {
            ToastUtil.show(this, "onLineChapterInfoList is empty");
            return 0;
        }

        if (payNum == 0) {
            ToastUtil.show(this, "请选择章节");
            return 0;
        }
        setBuyType(BuyType.batch_buy);
        List<BookChapter> list = new ArrayList<BookChapter>();
        List<BookChapter> free = new ArrayList<>();
        int totalDown = 0;
        final int activityPos = currentBuyIndex;
        // currentBuyIndex must be a valid position; the start chapter's id is captured here for
        // the success result.
        final String startId = chapterList.get(activityPos).getId();
        for (int i = activityPos; i < chapterList.size(); i++) {
            BookChapter downChapter = chapterList.get(i);
            if (downChapter.getCoin() <= 0) {
                free.add(downChapter);
                continue;
            }
            if (BookReadingActivityNew.isBought(downChapter.getId())) {
                free.add(downChapter);
                continue;
            }
            list.add(downChapter);
            totalDown += downChapter.getCoin();
            if (list.size() >= payNum) {
                break;
            }

        }

        // When the book score is 0, nothing is bought: only the free or already-bought chapters
        // found are queued for download, and their count is returned.
        if( getBook().getBookScore()==0 ){
            if( free.size()>0 ){
                UserInfo userInfo = AppPreferences.getUserInfo();
                String userId = "";
                if(userInfo!=null){
                    userId = userInfo.getUserID();
                }
                for( BookChapter chapter:free ){
                    DownloadChapterTask.enqueueDownload(this,null,chapter,userId,getBook());
                }
                ToastUtil.show(this,"已加入到下载列表!");
            }
            return free.size();
        }

        final int needDownNum = list.size();

        // The price comes from calcPayNum over the selected chapters and their summed coin cost.
        int needPay = calcPayNum(list,totalDown,getBook());

        if (needDownNum > 0) {
            int userCurrent = 0;
            int userCoupon = 0;
            UserInfo currentUser = AppPreferences.getUserInfo();
            if (currentUser != null) {
                userCurrent = (int) currentUser.getAndroidGoldNum();
                userCoupon  = currentUser.getCoupon();
            }
            VipInfo info = AppPreferences.getVipInfo();
            boolean isBuyedByCurrentVip = false;
            // A VIP book read by a user with VIP free time left skips the balance check.
            if(getBook().isVip() &&  info!=null && info.getVipFreeTime()>0 ){
                isBuyedByCurrentVip = true;
            }
            // On a shortfall, recharge opens in mode 2, the batch dialog is hidden if it is
            // showing, and the selection is updated so it can be retried.
            if (!isBuyedByCurrentVip && (userCurrent+userCoupon) < needPay) {
                openRechargePanel(needPay , 2);
                if( batchBuyLayout.getVisibility()==View.VISIBLE ){
                    hideBatchDialog();
                }
                updateSelectedBatch(list,totalDown,getBook());
                return 0;
            }

            BuyChapterTask task = new BuyChapterTask(
                    this, book, list, needPay) {

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    showProgressDialog("处理中...");
                }

                @Override
                protected void onSuccess(Object result) throws Exception {
                    Boolean bo = (Boolean) result;
                    super.onSuccess(bo);
                    // A false result stops here; the progress dialog still closes in onFinally.
                    if( !bo ){
                        return;
                    }
                    PathUtil.setOnLineAutoBuyFlag(book.getBookID(), autoBuy);
                    UserInfo currentUserInfo = AppPreferences.getUserInfo();
                    String userId = "";
                    if( currentUserInfo!=null ){
                        userId = currentUserInfo.getUserID();
                    }
                    // Each chapter the task bought is queued for download under the current user
                    // id, which is empty if no user is stored.
                    for( BookChapter bookChapter:getChapters() ){
                        DownloadChapterTask.enqueueDownload(BaseApplication.getDefaultMessageSender(),null,bookChapter,userId,getBook());
                    }

                    String toastMsg = "";
                    if(isVipFree()){
                        toastMsg = "下载成功";
                    }else{
                        toastMsg = "购买成功!";
                    }

                    refreshUserGold(userId);
                    hideBatchDialog();
                    ToastUtil.show(SupperApplication.getInstance(), toastMsg);

                    PathUtil.setOnLineAutoBuyFlag(book.getBookID(), autoBuy);

                    String autoBuyState = autoBuy ? "开启" : "关闭";
                    StatUploader
                            .addToDB(createStatRecord(ActionType.purchase, null, "自动购买_button").addParamForAction("autoBuy", autoBuyState));

                    StatUploader
                            .addToDB(createStatRecord(ActionType.purchase, null, "金币消耗").addParamForAction("gold", getPayNum2()));

                    DroidUtil.reportEventWithKeyValue("Read_Single_Auto", autoBuyState);
                    DroidUtil.reportEventWithKeyValue("Read_Single_Purchase", getPayNum2() + "");

                    // The result index is the batch start position captured before the task
                    // started.
                    finishPurchase(startId, activityPos);
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // A ParseException reopens recharge in mode 2 and restores the batch selection
                    // instead of showing the error.
                    if(e instanceof ParseException){
                        openRechargePanel(getChapterNum(),2);
                        updateSelectedBatch(getChapters(),getChapterNum(),SignlePurchaseActivity.this.getBook());
                    }else {
                        super.onException(e);
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    closeProgressDialog();
                }

            };
            task.execute();
        }
        return needDownNum;
    }

    /**
     * Adds the common parameters (the book id) from getBehaviorExtras to each record.
     */
    public StatRecord createStatRecord(ActionType actionType,Object params,String target){
        return buildStatRecordWithParams(actionType,params,target,getBehaviorExtras());
    }

    /**
     * Every record is tagged with this page and the parent page key; non-null params are
     * serialized to JSON with Gson.
     */
    public StatRecord buildStatRecordWithParams(ActionType actionType,Object params,String target,Map<String,Object> commParams){
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.signle_buy_new.name());
        record.setParentPage(getPageKey());
        record.addParamForPage(commParams);
        if( params!=null ){
            String json = JsonUtil.getGson().toJson(params);
            record.setActionParams(json);
        }
        record.setAction(actionType.name());
        record.setTarget(target);
        return record;
    }

    @Override
    public Map<String,Object> getBehaviorExtras(){
        Map<String,Object> commParams = new HashMap<>();
        if( book!=null ){
            commParams.put("book_id",book.getBookID());
        }
        return commParams;
    }



    @Override
    public Book getBook() {
        return book;
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        applyImmersiveStatusBar();
    }

    @Override
    protected void applyImmersiveStatusBar() {
        if (isTranslucentSupported(this)) {
            int flag = 0;
            try {
                if (Build.VERSION.SDK_INT >= 19) {
                    flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE;
                } else if(Build.VERSION.SDK_INT >= 16) {
                    flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if(Build.VERSION.SDK_INT >= 11) {
                    getWindow().getDecorView().setSystemUiVisibility(flag);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void trackPageView() {
        StatUploader.addToDB(createStatRecord(ActionType.view, null,"页面"));
    }

    @Override
    protected int getContentView() {
        return R.layout.act_signle_buy;
    }

    @Override
    protected void refreshViews() {
        super.refreshViews();
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null && buyView != null) {
            buyView.updateGoldNumberForBuyView((int) userInfo.getAndroidGoldNum(), userInfo.getCoupon());
        }

        if( buyView!=null ){
            try {
                buyView.notifyBuyedMapChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getCoinPrice(String rs) {
        hideBatchDialog();
        final UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            new SyncUserGoldTask(this, userInfo.getUserID(), "SignlePurchaseActivity->handOnRecDialogClose(" + rs + ")") {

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
}
