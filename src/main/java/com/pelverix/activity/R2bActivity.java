/*
 * Runs a batch-purchase panel for a book's chapters on top of R2aActivity. Opening the panel
 * (onBatchBuyClick) syncs the user's gold balance. It then builds purchase tiers starting from the
 * first chapter at or after the current one that still needs acquiring, measures the panel once
 * and slides it in. Choosing a tier reprices it through updateBatchPrice, and the buy button
 * passes the inherited batchCount to batchBuyFrom. That method queues free downloads, opens
 * recharge when the balance falls short, or runs a BuyChapterTask and queues the bought chapters
 * for download. Shared state includes currentBatchItem, batchBuyHeight, priceInfo and the
 * requestInProgress flag that serialises the save and close tasks.
 */
package com.pelverix.activity;

import analytics.ActionType;
import analytics.PageMapper;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;

import android.accounts.Account;
import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.BookApi;
import commonutil.BitmapUtils;
import commonutil.ErrorUtils;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.NumberUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;
import app.exception.ParseException;
import app.ui.holder.ToggleStateHolder;
import recharge.RechargeConfig;
import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import app.stats.TimedCode;
import app.task.TaskRunner;
import enums.BuyType;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;
import com.pelverix.R;
import com.pelverix.adapter.BatchBuyItemAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.signlebuy.BuyView;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.BatchBuyItem;
import com.pelverix.model.BfdParams;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.PurchaseInfo;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipMembership;
import com.pelverix.service.SettingService;
import com.pelverix.task.BuyChapterTask;
import com.pelverix.task.CloseBookTask;
import com.pelverix.task.DownloadChapterTask;
import com.pelverix.task.LoadPayTypeTask;
import com.pelverix.task.LoadVipTask;
import com.pelverix.task.SaveBooksTask2;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ViewAnimations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Uses request code 41393 for the chapter picker in BatchDownloadActivity, whose OK result leads
 * to onChaptersSelected, and 41394 for the VIP page opened by openBatchBuyVip.
 */
public class R2bActivity extends R2aActivity {

    /**
     * Root of the batch panel. hideBatchDialog, onKeyDown and onRechargeDataReady test its
     * visibility to decide whether the panel is currently showing.
     */
    @InjectView(R.id.act_signle_buy_include_batch_buy_layout)
    protected View batchBuyLayout;
    /**
     * Holds one column per tier, because refreshBatchList sets the column count to the adapter's
     * item count.
     */
    @InjectView(R.id.act_signle_buy_buy_gv)
    GridView batchBuyGrid;
    /**
     * Created on the first refreshBatchList and then reused; each refresh clears its items before
     * adding new tiers.
     */
    BatchBuyItemAdapter batchBuyAdapter;
    @InjectView(R.id.act_signle_buy_buy_price)
    private TextView buyPriceView;

    @InjectView(R.id.act_r2b_row_custom_buy_layout)
    View customBuyLayout;
    /**
     * Shows the coupon (saving) of the whole-book priceInfo, written near the end of
     * refreshBatchList.
     */
    @InjectView(R.id.act_r2b_row_custom_max_gold_num)
    TextView customMaxGoldNum;

    @InjectView(R.id.act_r2b_row_free_read_this_book)
    View freeReadThisBookLayout;

    @InjectView(R.id.act_r2b_row_take_recharge_discount)
    View takeRechargeDiscountLayout;

    @InjectView(R.id.act_r2b_row_take_recharge_total_award)
    View takeRechargeTotalAwardLayout;

    /**
     * Looked up with findViewById rather than injected, so it stays null in layouts without the
     * banner; the code guards for that before using it.
     */
    ImageView inviteBannerView;
    @InjectView(R.id.act_batch_buy_top_ivmiddle)
    ImageView batchTopIconView;


    /**
     * The tier whose label and prices are on screen. onItemClick, the default pick in
     * refreshBatchList and setCurrentBatchItem write it; updateBatchPrice and updatePriceViews
     * read it.
     */
    protected volatile BatchBuyItem currentBatchItem;

    @InjectView(R.id.widget_buy_pay_need_new_tv)
    TextView buyNeedNewText;

    @InjectView(R.id.widget_buy_pay_need_old_tv)
    TextView buyNeedOldText;

    @InjectView(R.id.widget_buy_view_price_buy_chapter_count)
    TextView buyChapterCountText;

    @InjectView(R.id.widget_buy_last_discount_layout)
    View lastDiscountLayout;

    @InjectView(R.id.widget_buy_last_discount_tv)
    TextView lastDiscountText;

    @InjectView(R.id.act_signle_buy_buy_free_gold_num)
    private TextView freeGoldView;

    @InjectView(R.id.widget_buy_view_chapter_btn_v2_new)
    private TextView buyButton;


    /**
     * Whole-book price from ensurePriceInfo; it stays null until a refresh runs for a book that
     * allows batch buying.
     */
    BuyView.PriceInfo priceInfo = null;

    /**
     * Measured panel height; 0 means not measured yet. Until it is set, onGoldSynced lays the
     * panel out invisibly to read it, and showBatchDialog skips the slide-in.
     */
    private int batchBuyHeight=0;

    /**
     * Object identity pairs PageTracker.onResume in onGoldSynced with PageTracker.onPause in
     * hideBatchDialog.
     */
    private final Object trackToken = new Object();

    /**
     * Builds the VIP page label "批量购买(" + caller + ")" + type suffix and opens OpenVipActivity for
     * result 41394. For example, the reading screen with a cartoon book gives "批量购买(阅读界面)_漫画". Any
     * other activity puts its full class name in the brackets.
     */
    protected final void openBatchBuyVip() {

        Book book = getBook();
        String vipPage = "批量购买";
        String vipType = "";
        if (book != null && book.isCartoonBook()) {
            vipType = "_漫画";
        } else if (book != null && book.isMp3Book()) {
            vipType = "_音频";
        }

        String clsName = this.getClass().getName();
        if (clsName.equals(BookDetailsActivity.class.getName())) {
            clsName = "书籍详情";
        } else if (clsName.equals(BookReadingActivityNew.class.getName())) {
            clsName = "阅读界面";
        }
        // The closing bracket is appended here and the opening one on the next step, so the suffix
        // ends up after the bracket.
        vipType = clsName + ")" + vipType;


        vipPage += "(" + vipType;
        startActivityForResult(OpenVipActivity.createSingleBuyIntent(this, vipPage), 41394);
    }

    /**
     * Registers this activity as the click and item listener for the panel, the grid, the buy
     * button and the three extra rows. It also loads the banner image when the config's A22 value
     * is not empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signleBuyIncludeView.setOnClickListener(this);
        batchBuyLayout.setOnClickListener(this);
        batchBuyGrid.setOnItemClickListener(this);
        buyButton.setOnClickListener(this);

        buyNeedOldText = (TextView) findViewById(R.id.widget_buy_pay_need_old_tv);
        // The strike-through marks the undiscounted old price; updatePriceViews shows that view
        // only when the new price is lower.
        buyNeedOldText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        inviteBannerView = (ImageView)findViewById(R.id.cs_invite_banner_iv);
        if(inviteBannerView!=null){
            inviteBannerView.setOnClickListener(this);
            AppConfig3 appConfig =  AppPreferences.getUmengConfig();
            String promoText = null;
            if(appConfig!=null){
                promoText = appConfig.getA22();
                if(StringUtil.isNotEmpty(promoText)){
                    ImageLoaderUtil.displayPubImageRes(promoText, inviteBannerView, R.drawable.ic_book_default_hor);
                }
            }
        }

        customBuyLayout.setOnClickListener(this);
        takeRechargeDiscountLayout.setOnClickListener(this);
        takeRechargeTotalAwardLayout.setOnClickListener(this);

    }

    /**
     * The superclass sees every click first. Each extra row logs a click StatRecord before acting
     * and returns, so at most one branch here runs per click.
     */
    @Override
    public void onClick(View view) {

        super.onClick(view);

        // Opens the chapter picker at the current chapter. Its OK result (41393) is handled in
        // onActivityResult.
        if (view == customBuyLayout) {
            StatUploader.addToDB(buildStatRecord(ActionType.click, null, "自定义章节_button"));
            BookChapter chapter = getChapterAt(getCurrentChapterIndex());
            startActivityForResult(BatchDownloadActivity.newIntentByChapterId(this, getBook(), chapter.getId()), 41393);
            hideBatchDialog();
            return;
        }
        if (view == freeReadThisBookLayout) {
            StatUploader.addToDB(buildStatRecord(ActionType.click, null, "免费读本书_button"));
            openBatchBuyVip();
            return;
        }
        // The discount row and the total-award row both open R1Activity with this class name; they
        // differ only in the stat target logged.
        if (view == takeRechargeDiscountLayout) {
            StatUploader.addToDB(buildStatRecord(ActionType.click, null, "限时充值折扣_button"));
            startActivity(R1Activity.createIntent(this, this.getClass().getName()));
            return;
        }
        if (view == takeRechargeTotalAwardLayout) {
            StatUploader.addToDB(buildStatRecord(ActionType.click, null, "领取累计充值奖励_button"));
            startActivity(R1Activity.createIntent(this, this.getClass().getName()));
            return;
        }

        if (view == inviteBannerView) {
            Book book = getBook();
            if (book != null) {
                StatUploader.addToDB(buildBannerStatRecord(ActionType.click, null));
                BatchDownloadActivity.openInvitationExplain(this, book.getBookTitle(), book.getBookID());
            }
            return;
        }

        // A tap on the dimmed backdrop or the panel itself closes the batch panel. The exception
        // is while signleBuyChildLayout (the recharge popup) is visible: then only an error is
        // logged and both stay open.
        if (view == signleBuyIncludeView || view == batchBuyLayout) {

            if (signleBuyChildLayout != null && signleBuyChildLayout.getVisibility() == View.VISIBLE) {
                Logger.e(tag,"充值弹窗还显示着呢！！！");
            } else {
                hideBatchDialog();
            }
            return;

        }

        if (view == buyButton) {
            // Where translucent bars are supported, full-screen mode is set now and the immersive
            // status bar is reapplied 200 ms later on the background handler.
            if (isTranslucentSupported(this)) {
                addFullScreenFlag();
                BackgroundTask.getTaskHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyImmersiveStatusBar();
                    }
                }, 200);
            }
            // batchCount is the inherited field last set by updateBatchPrice, so it matches the
            // tier currently priced.
            batchBuy(batchCount);
            StatUploader.addToDB(buildStatRecord(ActionType.click, null, "购买_button")
                    .addParamForAction("title", buyButton.getText()));
            DroidUtil.reportEventWithKeyValue("Read_Batch_Pur_Click",buyButton.getText().toString());
            return;
        }

    }

    /**
     * Grid taps select a tier; taps on other adapter views go to the superclass.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == batchBuyGrid) {
            BatchBuyItem mItem = (BatchBuyItem) batchBuyAdapter.getItem(position).getData();
            if (mItem == null) return;
            StatUploader.addToDB(buildStatRecord(ActionType.click, null, "购买章节数_item")
                    .addParamForAction("itemName",mItem.getText()));
            DroidUtil.reportEventWithKeyValue("Read_Batch_Item_Click",mItem.getText());
            // Tiers with count 0 or -1 are logged as clicked but change neither the selection nor
            // the price.
            if (mItem.getCount() == 0) {
                return;
            }

            if (mItem.getCount() == -1) {
                return;
            }

            currentBatchItem = mItem;

            int max = batchBuyAdapter.getCount();

            // Exactly one toggle holder ends up enabled, the tapped position, so the grid shows a
            // single selected tier.
            for (int i = 0; i < max; i++) {
                ToggleStateHolder mToggleStateHolder = (ToggleStateHolder) batchBuyAdapter.getItem(i).getState();

                if (i == position)
                    mToggleStateHolder.setEnabled(true);
                else
                    mToggleStateHolder.setEnabled(false);
            }

            batchBuyAdapter.notifyDataSetChanged();

            // Repricing runs after currentBatchItem is set because updateBatchPrice reads it for
            // the chapter-count label.
            updateBatchPrice(mItem.getCount());

            setBuyType(BuyType.batch_buy);

        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    /**
     * Only an OK result from the chapter picker (41393) is handled here, by reporting a selection
     * with a null chapter list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK
                && requestCode == 41393) {
            onChaptersSelected(getBook(), null);
        }
    }


    /**
     * On the VIP-opened event, shows a toast, submits a VIP purchase record for the current book
     * and reloads VIP data.
     */
    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);

        if (event.getWhat() == SettingService.WHAT_VIP_OPENED) {
            // When tryBeginRequest refuses this class name, the event is ignored, so a repeated
            // event does not submit a second record.
            if (!tryBeginRequest(this.getClass().getName()))
                return;
            try {
                Book book = getBook();
                ToastUtil.show(this, "VIP开通成功！");
                if (book != null) {
                    Map<String, String> trackMap = book.getFromMap();
                    String from = book.getFromSource();

                    StatUploader.submit(PurchaseRecord.createByVip3(book.getBookID(), from, trackMap));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even when building or submitting the record throws, so VIP data is always
                // reloaded once the guard passes.
                reloadVipInfo();
            }

        }
    }

    /**
     * The task's onSuccess delegates to onVipLoaded, which runs the task's own success handling
     * before refreshBuyState.
     */
    private void reloadVipInfo() {
        new LoadVipTask(this) {
            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                onVipLoaded(aVoid);
            }

            protected void onVipLoaded(Void aVoid) throws Exception {
                super.onSuccess(aVoid);
                refreshBuyState();
            }
        }.execute();
    }

    private void refreshBuyState() {
    }

    /**
     * Rebuilds the tier grid and selects a default tier. First it finds startIndex, the first
     * chapter from the current index that still needs acquiring, then it adds tiers of 20, 50 and
     * 100 chapters plus an "all remaining" tier. Afterwards it prices the default tier and logs
     * view stats for every shown element. Returns early with nothing changed when there is no
     * book.
     */
    private void refreshBatchList() {

        Book book = getBook();
        if (book == null) return;

        // The banner shows only for online books when the config image is set, the book is neither
        // cartoon nor audio, and its score is positive; otherwise it is hidden.
        if (inviteBannerView != null && book.getBookType() == Book.BookType.ONLINE) {

            AppConfig3 appConfig = AppPreferences.getUmengConfig();
            String pic = null;

            if (appConfig != null)
                pic = appConfig.getA22();

            if (StringUtil.isEmpty(pic) || book.isCartoonBook() || book.isMp3Book() || book.getBookScore() <= 0) {
                inviteBannerView.setVisibility(View.GONE);
            } else {
                ImageLoaderUtil.displayImageWithDefault(pic, inviteBannerView);
                inviteBannerView.setVisibility(View.VISIBLE);
            }
        }

        resetBatchState();
        if (batchBuyAdapter == null)
            batchBuyAdapter = new BatchBuyItemAdapter(this);
        batchBuyAdapter.clearItems();
        int currentIndex = getCurrentChapterIndex();

        int chapterLength = getChapterCount();

        int startIndex = -1;//开始购买的索引

        String bookID = getBook().getBookID();

        boolean isCurrentBookFree = getBook().getBookScore() <= 0;

        // For a free book (score <= 0) a chapter needs acquiring when its local file is missing.
        // For a paid book it needs acquiring when it costs coins, is not recorded as bought and
        // has no local file. Null chapters are skipped.
        for (int i = currentIndex; i < chapterLength; i++) {
            BookChapter chapterTemp = getChapterAt(i);
            if (chapterTemp == null) continue;
            if (isCurrentBookFree) {//免费中
                if (!FileUtil2.fileExist(PathUtil.getOnlineDatPath(bookID, chapterTemp.getId()))) {
                    startIndex = i;
                    break;
                }
            } else {
                if (chapterTemp.getCoin() <= 0) {
                    continue;
                }
                if (!BookReadingActivityNew.isBought(chapterTemp.getId())
                        && !FileUtil2.fileExist(PathUtil.getOnlineDatPath(bookID, chapterTemp.getId()))) {
                    startIndex = i;
                    break;
                }
            }
        }

        // index of the item selected by default
        int selectedIndex = -1;

        // startIndex -1 means nothing from the current chapter on needs acquiring, so no tiers are
        // added and the buy button is disabled below.
        if (startIndex == -1) {
            //全部购买了
            if (!book.notBatchBuy()) {
                ensurePriceInfo();
            }
        } else {
            if (!book.notBatchBuy()) {
                // needCount is the number of chapters after startIndex to the last one, whether or
                // not they need buying. With 130 chapters and startIndex 10, endIndex is 129 and
                // needCount is 119.
                int endIndex = getChapterCount() - 1;
                int needCount = endIndex - startIndex;
                // Each tier only appears when strictly more chapters remain than its size. Each
                // added tier becomes the default selection, so the largest fixed tier wins. With
                // needCount 119, the 20, 50 and 100 tiers are added and the 100 tier is selected.
                if (needCount > 20) {
                    int itemCount = 20;
                    String text = "后" + itemCount + getBuyUnitSuffix();

                    BatchBuyItem item = new BatchBuyItem(text, itemCount, startIndex);
                    BuyView.PriceInfo priceInfoTemp = buildPriceInfo(20, startIndex, endIndex);

                    ToggleStateHolder mToggleStateHolder = new ToggleStateHolder(false);
                    batchBuyAdapter.addItem(item, mToggleStateHolder);

                    BuyView.bindValue(item, priceInfoTemp, book);

                    item.setCouponText("");
                    selectedIndex = batchBuyAdapter.getCount() - 1;
                }

                if (needCount > 50) {
                    int itemCount = 50;
                    String text = "后" + itemCount + getBuyUnitSuffix();
                    BatchBuyItem item = new BatchBuyItem(text, itemCount, startIndex);

                    ToggleStateHolder mToggleStateHolder = new ToggleStateHolder(false);
                    batchBuyAdapter.addItem(item, mToggleStateHolder);
                    selectedIndex = batchBuyAdapter.getCount() - 1;
                    BuyView.PriceInfo priceInfoTemp = buildPriceInfo(50, startIndex, endIndex);
                    BuyView.bindValue(item, priceInfoTemp, book);

                }

                // The 100 tier's holder is marked expanded unless the reader gets this VIP book
                // free or the book has score 0.
                if (needCount > 100) {
                    int itemCount = 100;
                    String text = "后" + itemCount + getBuyUnitSuffix();
                    VipMembership membership = AppPreferences.getVipInfo();
                    boolean bIsVip = getBook().isVip() && membership != null && membership.getVipFreeTime() > 0;
                    ToggleStateHolder mToggleStateHolder = new ToggleStateHolder(false);
                    if (!bIsVip && getBook().getBookScore() != 0) {
                        mToggleStateHolder.setExpanded(true);
                    } else {
                        mToggleStateHolder.setExpanded(false);
                    }
                    BatchBuyItem item = new BatchBuyItem(text, itemCount, startIndex);
                    batchBuyAdapter.addItem(item, mToggleStateHolder);
                    selectedIndex = batchBuyAdapter.getCount() - 1;
                    BuyView.PriceInfo priceInfo = buildPriceInfo(100, startIndex, endIndex);
                    BuyView.bindValue(item, priceInfo, book);
                }

                // Counts startIndex itself, so this is every chapter from startIndex to the end.
                // For example, startIndex 10 in a 40-chapter book gives 30.
                int itemCount = needCount + 1;

                if (itemCount > 0) {

                    // The "all remaining" tier is added only while fewer than three tiers exist,
                    // and it then becomes the default. With needCount 30 the tiers are "后20" and
                    // "后31", and "后31" is selected. With needCount 10 only "后11" exists.
                    if (batchBuyAdapter.getCount() < 3) {
                        if (itemCount > 0) {
                            String text = "后" + itemCount + getBuyUnitSuffix();
                            BatchBuyItem item = new BatchBuyItem(text, itemCount, startIndex);

                            ToggleStateHolder mToggleStateHolder = new ToggleStateHolder(false);
                            batchBuyAdapter.addItem(item, mToggleStateHolder);
                            BuyView.PriceInfo priceInfoTemp = buildPriceInfo(itemCount, startIndex, endIndex);
                            BuyView.bindValue(item, priceInfoTemp, book);
                        }
                        selectedIndex = batchBuyAdapter.getCount() - 1;
                    }
                    if (selectedIndex == -1) {
                        selectedIndex = 0;
                    }
                }
                // Refreshes the whole-book price, whose coupon fills customMaxGoldNum below.
                ensurePriceInfo();
            }
        }

        refreshBuyState();

        //选中一个默认值
        int batchCount = 0;
        // The local batchCount stays 0 when no tier was added, so updateBatchPrice shows zero
        // prices and currentBatchItem keeps its previous value.
        if (selectedIndex >= 0 && selectedIndex < batchBuyAdapter.getCount()) {
            ToggleStateHolder mToggleStateHolder = (ToggleStateHolder) batchBuyAdapter.getItem(selectedIndex).getState();
            mToggleStateHolder.setEnabled(true);
            currentBatchItem = (BatchBuyItem) batchBuyAdapter.getItem(selectedIndex).getData();
            batchCount = currentBatchItem.getCount();
        }
        // Setting the adapter again each time makes the grid rebind to the rebuilt items.
        batchBuyGrid.setAdapter(batchBuyAdapter);
        batchBuyGrid.setOnItemClickListener(this);

        updateBatchPrice(batchCount);

        if (startIndex != -1) {
            buyButton.setEnabled(true);
        } else {
            buyButton.setEnabled(false);
        }

        // Logs one view stat per tier; the grid is then given as many columns as tiers so they sit
        // in one row.
        if (batchBuyAdapter != null) {
            for (int i = 0; i < batchBuyAdapter.getCount(); i++) {
                BatchBuyItem mItem = (BatchBuyItem) batchBuyAdapter.getItem(i).getData();
                StatUploader.addToDB(buildStatRecord(ActionType.view, null, "购买章节数_item")
                        .addParamForAction("itemName",mItem.getText()));
                DroidUtil.reportEventWithKeyValue("Read_Batch_Item_PV",mItem.getText());
            }
            batchBuyGrid.setNumColumns(batchBuyAdapter.getCount());
        }

        StatUploader.addToDB(buildStatRecord(ActionType.view, null, "购买_button")
                .addParamForAction("title", buyButton.getText()));
        DroidUtil.reportEventWithKeyValue("Read_Batch_Pur_PV",buyButton.getText().toString());

        // The whole book's saving from ensurePriceInfo is shown as the custom purchase's most.
        if(priceInfo!=null){
            customMaxGoldNum.setText(priceInfo.getCoupon()+"");
        }
        // Row view stats are logged only for rows currently visible, except the custom row, which
        // is always logged.
        StatUploader.addToDB(buildStatRecord(ActionType.view, null, "自定义章节_button"));
        if(freeReadThisBookLayout.getVisibility()==View.VISIBLE){
            StatUploader.addToDB(buildStatRecord(ActionType.view, null, "免费读本书_button"));
        }
        if(takeRechargeDiscountLayout.getVisibility()==View.VISIBLE){
            StatUploader.addToDB(buildStatRecord(ActionType.view, null, "限时充值折扣_button"));
        }
        if(takeRechargeTotalAwardLayout.getVisibility()==View.VISIBLE){
            StatUploader.addToDB(buildStatRecord(ActionType.view, null, "领取累计充值奖励_button"));
        }
    }

    /**
     * Computes the whole-book price on every call and keeps it in the field.
     */
    private void ensurePriceInfo() {
        priceInfo = buildPriceInfo(getChapterCount(), 0, getChapterCount() - 1);
    }

    /**
     * Sets the tier used by the next price update without changing the grid's toggle states.
     */
    public void setCurrentBatchItem(BatchBuyItem currentBatchItem) {
        this.currentBatchItem = currentBatchItem;
    }

    /**
     * Prices the first needBuyChapterNum chapters between startIndex and endIndex, inclusive, that
     * still cost coins, are not bought and have no local file. Returns null when there is no book.
     * The result holds the full undiscounted sum (old price), the amount to pay (new price) and
     * the saving (coupon), as BuyView prices its items. For example, three 10-coin chapters give
     * defCoin 30. If calcBatchPayInfo returns 24, the old price is 30, the new price 24 and the
     * coupon 6.
     */
    private BuyView.PriceInfo buildPriceInfo(int needBuyChapterNum, int startIndex, int endIndex) {
        // Stays within the R2aActivity pricing rules: the discount itself comes from
        // calcBatchPayInfo.
        Book bookInfo = getBook();
        if (bookInfo == null) return null;
        List<BookChapter> chapters = new ArrayList<BookChapter>();
        int needPayGold = 0;//理论需要付的金币
        for (int i = startIndex; i <= endIndex; i++) {
            BookChapter chapter = getChapterAt(i);
            if (chapter==null) continue;
            if (chapter.getCoin()<=0) continue;
            if (!BookReadingActivityNew.isBought(chapter.getId())
                    && !FileUtil2.fileExist(PathUtil.getOnlineDatPath(bookInfo.getBookID(), chapter.getId()))) {
                chapters.add(chapter);
                needPayGold += chapter.getCoin();

                if (chapters.size() >= needBuyChapterNum) {
                    break;
                }
            }
        }
        int defCoin = needPayGold;//理论需要支付的钱
        PurchaseInfo purchaseInfo = R2aActivity.calcBatchPayInfo(chapters, needPayGold, bookInfo);

        needPayGold = purchaseInfo.getPayNum();

        BuyView.PriceInfo priceInfo = new BuyView.PriceInfo();
        priceInfo.setOldPrice(defCoin);
        priceInfo.setNewPrice(needPayGold);
        priceInfo.setCoupon(defCoin - needPayGold);
        priceInfo.setDiscount(purchaseInfo.getDiscount());
        return priceInfo;
    }

    /**
     * Shows or hides the backdrop, batch panel and single-buy child. When both flags are false,
     * everything is hidden. An existing but empty tier list means there is nothing to pick, so the
     * panel is hidden and, unless isBatchDisabled, the chapter picker opens at the current chapter
     * instead. A null adapter skips that check.
     */
    protected void setBatchLayoutVisible(boolean batchVisible, boolean singleVisible) {
        if (!batchVisible&&!singleVisible) {
            signleBuyIncludeView.setVisibility(View.GONE);
            signleBuyChildLayout.setVisibility(View.GONE);
            batchBuyLayout.setVisibility(View.GONE);
            return;
        }
        if (batchBuyAdapter != null && batchBuyAdapter.getCount() == 0) {
            signleBuyIncludeView.setVisibility(View.GONE);
            signleBuyChildLayout.setVisibility(View.GONE);
            batchBuyLayout.setVisibility(View.GONE);
            if(isBatchDisabled()){
                return;
            }
            int index = getCurrentChapterIndex();
            BookChapter chapter = getChapterAt(index);
            Intent intent = BatchDownloadActivity.newIntentByChapterId(R2bActivity.this, getBook(), chapter.getId());
            startActivityForResult(intent, 41393);
            hideBatchDialog();
            return;
        }
        // The backdrop stays visible while either panel is shown; each panel follows its own flag.
        signleBuyIncludeView.setVisibility(View.VISIBLE);
        batchBuyLayout.setVisibility(batchVisible ? View.VISIBLE : View.GONE);
        signleBuyChildLayout.setVisibility(singleVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses INVISIBLE instead of GONE so the panel is laid out with its real size while unseen,
     * which onGoldSynced needs to read batchBuyHeight.
     */
    private void setBatchLayoutInvisible(boolean batchVisible, boolean singleVisible) {
        if(!batchVisible&&!singleVisible){
            signleBuyIncludeView.setVisibility(View.GONE);
            signleBuyChildLayout.setVisibility(View.GONE);
            batchBuyLayout.setVisibility(View.GONE);
            return;
        }

        signleBuyIncludeView.setVisibility(View.INVISIBLE);
        batchBuyLayout.setVisibility(batchVisible ? View.INVISIBLE : View.GONE);
        signleBuyChildLayout.setVisibility(singleVisible ? View.INVISIBLE : View.GONE);
    }

    /**
     * Entry point for opening the panel. It needs a network connection; without one a dialog is
     * shown and nothing else happens.
     */
    public void onBatchBuyClick() {
        if (!NetworkUtil.isAvailable(this)) {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
            return;
        }

        // Pay types load in parallel with the gold sync. Their result only decides whether the
        // total-award row stays visible.
        loadPayTypes(null);
        //更新余额
        new SyncUserGoldTask(this, getCurrentUserId(), "R2bActivity->onBatchBuyClick()") {

            @Override
            protected void onSuccess(Object result) throws Exception {
                UserInfo userInfo = (UserInfo) result;
                onGoldSynced(userInfo);
            }

            // Runs after the task's own success handling so the tiers are built from the refreshed
            // balance.
            protected void onGoldSynced(UserInfo userInfo) throws Exception {
                super.onSuccess(userInfo);
                refreshBatchList();
                // Once the height is known the panel is shown straight away. On the first open it
                // is laid out invisibly, and after 50 ms a post to the panel reads its height on
                // the UI thread before showing it.
                if(batchBuyHeight>0){
                    setBatchLayoutVisible(true,false);
                    showBatchDialog();
                }else {
                    // measure the dialog height once it has been laid out
                    setBatchLayoutInvisible(true,false);
                    BackgroundTask.getTaskHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            batchBuyLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    batchBuyHeight = batchBuyLayout.getHeight();
                                    setBatchLayoutVisible(true,false);
                                    showBatchDialog();
                                }
                            });
                        }
                    },50);
                }

                // Appends this page to the behaviour path and logs a page view with that history;
                // tracking starts with trackToken so hideBatchDialog can close it.
                Map<String,Object> behaviorPath = getBehaviorPath();
                SupperActivity.appendBehaviorPath(behaviorPath,
                        PageMapper.getPage(getContext().getClass().getName()));

                StatUploader.addToDB(buildStatRecord(ActionType.view, null, PageName.page_self.name())
                .addPageHistoryMap(behaviorPath));

                PageTracker.onResume(trackToken);

                if(inviteBannerView!=null){
                    StatUploader.addToDB(buildBannerStatRecord(ActionType.view, null));
                }

            }

            // The balance sync failed, so the panel is not opened and a retry toast is shown.
            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                ToastUtil.show(SupperApplication.getInstance(), "余额刷新失败、请重试！");
            }

            // Closes the progress dialog opened in onPreExecute on success and on failure.
            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }
        }.setSyncVip(false).withConfigSync(true).execute();

    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
    }

    /**
     * Does nothing when the panel is not visible. Otherwise it ends page tracking and slides the
     * panel out by the measured height; hideAnimatorListener then hides the views.
     */
    public final void hideBatchDialog() {
        if(batchBuyLayout.getVisibility()==View.VISIBLE) {
            PageTracker.onPause(trackToken,PageTracker.
                    get_act_sr(PageName.batch_buy_dialog.name(),null));
            ViewAnimations.slideOutY(batchBuyLayout, batchBuyHeight, hideAnimatorListener);
        }
    }

    /**
     * Only animation end matters. It hides the batch panel but keeps the backdrop when the
     * single-buy child is showing.
     */
    Animator.AnimatorListener hideAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setBatchLayoutVisible(false, signleBuyChildLayout.getVisibility() == View.VISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Fades in the backdrop and slides the panel in when its height is known. 600 ms later it
     * resizes the banner to a 990:120 ratio of its width.
     */
    protected void showBatchDialog() {

        DroidUtil.reportEventWithKeyValue("Read_Batch_PV","弹窗"+DroidUtil.getBookTypeSuffix(getBook()));

        ViewAnimations.fadeIn(signleBuyIncludeView, null);

        if (batchBuyHeight > 0) {
            ViewAnimations.slideInY(batchBuyLayout, batchBuyHeight, null);
        }
        if (inviteBannerView != null) {
            inviteBannerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        int currentWidth = inviteBannerView.getWidth();
                        if(currentWidth>0) {
                            // Float division then rounding. A width of 1080 gives 1080 * 120 / 990
                            // = 130.9, so 131; a width of 0 means not laid out yet and is skipped.
                            int height = Math.round((currentWidth * 120) / 990f);
                            BitmapUtils.setLayoutParamsByPX(inviteBannerView, currentWidth, height);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, 600);
        }

    }

    /**
     * The first back press (repeat count 0) closes a visible panel and consumes the key; other
     * keys and held repeats go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int repeatCount = event.getRepeatCount();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (repeatCount == 0) {
                    if (batchBuyLayout.getVisibility() == View.VISIBLE) {
                        hideBatchDialog();
                        return true;
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Prices a buy of buyCount chapters from the current index and updates the button text, icon,
     * count label, balance line and price views. It collects chapters the same way
     * refreshBatchList finds startIndex, summing their sizes and, for paid books, their coins.
     * Returns early with no book.
     */
    private void updateBatchPrice(int buyCount) {

        if(getBook()==null)return;

        List<BookChapter> chapters = new ArrayList<BookChapter>();

        List<BookChapter> freeChapters = new ArrayList<BookChapter>();

        int needPayGold = 0;//理论需要付的金币

        //计算需要付的金币、以及选中的章节ID
        int chapterSize = getChapterCount();

        int startIndex = getCurrentChapterIndex();

        Book book = getBook();

        String bookID = book.getBookID();

        int fileSize = 0;
        boolean isCurrentBookFree = book.getBookScore() <= 0;

        // The size check comes after each add, so a buyCount of 0 still collects the first
        // matching chapter. In each branch the loop stops once buyCount chapters are collected.
        chapterLoop:
        for (int i = startIndex; i < chapterSize; i++) {

            BookChapter chapterTemp = getChapterAt(i);

            if (chapterTemp == null) continue;


            if (isCurrentBookFree) {//免费中
                if (!FileUtil2.fileExist(PathUtil.getOnlineDatPath(bookID,
                        chapterTemp.getId()))) {
                    fileSize += chapterTemp.getSize();
                    freeChapters.add(chapterTemp);

                    if (freeChapters.size() >= buyCount) {
                        break chapterLoop;
                    }
                }
            } else {
                if (chapterTemp.getCoin() <= 0) {
                    continue;
                }
                if (!BookReadingActivityNew.isBought(chapterTemp.getId())
                        && !FileUtil2.fileExist(PathUtil.getOnlineDatPath(bookID,
                        chapterTemp.getId()))) {

                    fileSize += chapterTemp.getSize();
                    chapters.add(chapterTemp);
                    needPayGold += chapterTemp.getCoin();

                    if (chapters.size() >= buyCount) {
                        break chapterLoop;
                    }
                }
            }

        }

        // Saves the count for the buy button, which passes it to batchBuy.
        batchCount = buyCount;

        int payGold = calcPayNum(chapters, needPayGold, book);//最终需要付的金币

        // 金币余额
        int goldNum = 0, couponNum = 0;
        UserInfo userInfo = AppPreferences.getUserInfo();
        if(userInfo!=null){
            goldNum = (int)userInfo.getAndroidGoldNum();
            couponNum = userInfo.getCoupon();
        }

        VipMembership tempVipMembership = AppPreferences.getVipInfo();
        // A free book, a zero pay amount or a VIP-free book shows the free-download label and
        // icon. Otherwise the label depends on whether the balance plus coupons can cover payGold.
        if (isCurrentBookFree || payGold <= 0 || (getBook().isVip()
                && tempVipMembership != null
                && tempVipMembership.getVipFreeTime() > 0)) {
            buyButton.setText("免费下载");
            batchTopIconView.setImageResource(R.drawable.buy_for_batch_download);
        } else {
            if(book.canBuy(goldNum,couponNum,payGold)){
                buyButton.setText("立即购买");
            }else{
                buyButton.setText("充值并购买");
            }
            batchTopIconView.setImageResource(R.drawable.buy_for_batch);
        }

        String fileSizeText = "";
        // Size is shown only for cartoon and audio books. Values under 1024 are divided by 1024
        // and marked K, for example 512 becomes 0.5K. Larger values are divided by 1024 * 1024 and
        // marked M, so 3145728 becomes 3M before formatting.
        if (getBook().isCartoonBook() || getBook().isMp3Book()) {
            if (fileSize > 0) {
                if (fileSize < 1024) {
                    fileSizeText = "，" + NumberUtil.formatNumber(fileSize * 1.0f / 1024) + "K";
                } else
                    fileSizeText = "，" + NumberUtil.formatNumber(fileSize * 1.0f / (1024 * 1024)) + "M";
            }
        }

        if (currentBatchItem != null)
            buyChapterCountText.setText("(" + currentBatchItem.getText() + fileSizeText + ")");

        // Coupons appear in the balance only when the book accepts more than coins and the user
        // has any.
        if (!book.paySupportCoinOnly() && couponNum > 0) {
            freeGoldView.setText(String.format(Locale.getDefault(), "余额：%d 金币 + %d 代金券", goldNum, couponNum));
        } else {
            freeGoldView.setText(String.format(Locale.getDefault(), "余额：%d 金币", goldNum));
        }

        // Hands the collected chapters and undiscounted sum to the superclass before the price
        // views read currentBatchItem.
        updateSelectedBatch(chapters, needPayGold, getBook());
        updatePriceViews(buyCount);
    }

    private String getBuyUnitSuffix() {
        Book book = getBook();
        return book != null ? book.getUnit1() : "";
    }

    public int getCurrentChapterIndex() {
        throw new RuntimeException("1");
    }

    public BookChapter getChapterAt(int idx) {
        throw new RuntimeException("2");
    }

    public Book getBook() {
        throw new RuntimeException("3");
    }

    /**
     * Swallows any exception from getBook and returns null, so superclass callers get null instead
     * of a crash.
     */
    @Override
    protected Book getBookInfo() {
        Book book = null;
        try {
            book = getBook();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }

    public int getChapterCount() {
        throw new RuntimeException("4");
    }

    /**
     * Filled by setChapterItems and read by buyChapterList, which buys the chapters this list
     * wraps.
     */
    protected volatile List<com.pelverix.core.BookChapter> chapterItems = null;

    /**
     * 余额不足去充值时记下的章节id，充值后从这一章继续购买
     */
    protected volatile String pendingChapterId = null;

    /**
     * A null argument is ignored, so the previous list is kept.
     */
    public void setChapterItems(List<com.pelverix.core.BookChapter> chapterItems) {
        if (chapterItems == null) return;
        this.chapterItems = chapterItems;
    }

    /**
     * Buys starting from the current chapter; see batchBuyFrom.
     */
    protected int batchBuy(int batchCount) {
        return batchBuyFrom(batchCount, getCurrentChapterIndex());
    }

    /**
     * Returns the number of chapters queued or sent for purchase, or 0 when nothing is done. This
     * covers an empty book, a zero count, no network, nothing left to acquire and an insufficient
     * balance, which opens recharge instead. For paid books the count is returned once the task is
     * started and does not reflect whether the purchase succeeds.
     */
    protected int batchBuyFrom(int batchCount, int index) {
        resetBatchState();
        setBuyType(BuyType.batch_buy);
        int chapterLength = getChapterCount();
        if (chapterLength == 0) {
            ToastUtil.show(this, "helper.getChapterSize() is 0");
            return 0;
        }
        if (batchCount == 0) {
            ToastUtil.show(this, "请选择章节");
            return 0;
        }

        if (!NetworkUtil.isAvailable(this)) {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
            return 0;
        }
        // 获取需要支付列表
        Book bookInfo = getBook();

        // Stamps the book's source code from the page URL before any task uses the book.
        applyBookSf(bookInfo);

        List<BookChapter> chapters = new ArrayList<>();
        int needPayGold = 0;

        // Here a free book means score exactly 0. Its chapters are queued for download without
        // payment, up to batchCount chapters whose local file is missing.
        boolean isCurrentBookFree = getBook().getBookScore() == 0;

        if (isCurrentBookFree) {
            chapterLoop:
            for (int i = index; i < chapterLength; i++) {
                BookChapter chapterTemp = getChapterAt(i);
                if (chapterTemp != null && !FileUtil2.fileExist(PathUtil.getOnlineDatPath(bookInfo.getBookID(), chapterTemp.getId()))) {

                    chapters.add(chapterTemp);

                    if (chapters.size() >= batchCount) {
                        break chapterLoop;
                    }
                }
            }
            // When no chapter is missing locally, nothing is queued, no toast shows, the panel
            // stays open and 0 is returned.
            if (chapters.size() > 0) {
                UserInfo userInfo = AppPreferences.getUserInfo();
                String userID = "";
                if (userInfo != null) {
                    userID = userInfo.getUserID();
                }
                for (BookChapter chapter : chapters) {
                    DownloadChapterTask.enqueueDownload(this, getRunningTask(), chapter, userID, getBook());
                }
                ToastUtil.show(this, "已加入到下载列表!");

                hideBatchDialog();

                if (bookInfo != null) {
                    if (bookInfo.isCartoonBook() || bookInfo.isMp3Book()) {
                        DroidUtil.reportEventWithKeyValue("Read_Nav_Click","批量下载"+DroidUtil.getBookTypeSuffix(bookInfo));
                    }
                }
            }
            return chapters.size();
        }

        // Same rule as the price scans: a chapter is bought only when it costs coins, is not
        // recorded as bought and has no local file, up to batchCount chapters.
        chapterLoop:
        for (int i = index; i < chapterLength; i++) {
            BookChapter temp = getChapterAt(i);
            if (temp == null) {
                continue;
            }
            if (temp.getCoin() <= 0) {
                continue;
            }
            if (!BookReadingActivityNew.isBought(temp.getId())
                    && !FileUtil2.fileExist(PathUtil.getOnlineDatPath(bookInfo.getBookID(), temp.getId()))) {
                chapters.add(temp);
                needPayGold += temp.getCoin();
                if (chapters.size() >= batchCount) {
                    break chapterLoop;
                }
            }
        }

        if (chapters.size() <= 0) return 0;

        int result = chapters.size();

        // calcPayNum applies the superclass pricing rules; the raw sum needPayGold still goes to
        // updateSelectedBatch.
        int payGold = calcPayNum(chapters, needPayGold, bookInfo);

        int goldNum = 0;//现有的总的金币数量
        int couponNum = 0;
        UserInfo userInfo = AppPreferences.getUserInfo();
        if(userInfo!=null){
            goldNum = (int) userInfo.getAndroidGoldNum();
            couponNum = userInfo.getCoupon();
        }


        VipMembership tempVipMembership = AppPreferences.getVipInfo();

        // VIP-free books skip the balance check entirely.
        boolean vipFreeDown = getBook().isVip()
                && tempVipMembership != null
                && tempVipMembership.getVipFreeTime() > 0;

        //检查余额
        if (!vipFreeDown
                && !bookInfo.canBuy(goldNum,couponNum,payGold))  {
            // Opens recharge for the exact shortfall amount with mode 2, hides the panel and keeps
            // the selection priced so the purchase can resume after recharge.
            openRechargePanel(payGold, 2);


            if (batchBuyLayout.getVisibility() == View.VISIBLE) {
                hideBatchDialog();
            }
            updateSelectedBatch(chapters, needPayGold, getBook());
            return 0;
        }

        // The network is checked again because the balance check may have taken the user through
        // the recharge path.
        if (!NetworkUtil.isAvailable(this)) {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
            return 0;
        }

        if (bookInfo != null) {
            if (bookInfo.isCartoonBook() || bookInfo.isMp3Book()) {
                DroidUtil.reportEventWithKeyValue("Read_Nav_Click","批量购买"+DroidUtil.getBookTypeSuffix(bookInfo));
            }
        }

        // The task receives payGold as the amount to charge.
        new BuyChapterTask(this, getBook(), chapters, payGold) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                Boolean aBoolean = (Boolean) result;
                onPurchaseSuccess(aBoolean);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }

            // A false result ends handling with no downloads or toast. On true, the bought
            // chapters are queued, the book is saved to the shelf, both panels close, gold is
            // refreshed and the consumption is logged.
            protected void onPurchaseSuccess(Boolean aBoolean) throws Exception {
                super.onSuccess(aBoolean);

                if (!aBoolean) return;
                String userID = R2bActivity.getCurrentUserId();
                for (BookChapter chapter : getChapters()) {
                    DownloadChapterTask.enqueueDownload(BaseApplication.getDefaultMessageSender(), getRunningTask(),
                            chapter, userID, getBook());
                }
                String tString = "下载成功";
                // VIP-free purchases are reported as downloads, others as purchases.
                if (!isVipFree()) {
                    tString = "购买成功!";
                }
                ToastUtil.show(SupperApplication.getInstance(),
                            tString);
                saveBooks(false);

                hideRechargeLayoutAnim();
                hideBatchDialog();
                refreshUserGold(userID);
                onChaptersSelected(getBook(), getChapters());
                StatUploader.addToDB(buildStatRecord(ActionType.purchase, null, "金币消耗")
                        .addParamForAction("gold",getPayNum2()));
                DroidUtil.reportEventWithKeyValue("Read_Batch_Purchase",getPayNum2()+"");
            }

            // A ParseException leads to the recharge dialog instead of the default error handling.
            @Override
            protected void onException(Exception e) throws RuntimeException {
                if (e instanceof ParseException) {
                    showRechargeDialog();
                    return;
                }
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();

        return result;
    }

    /**
     * Falls back to the device ID when there is no user or the user ID is empty, so callers never
     * get an empty ID from a missing login alone.
     */
    private static String getCurrentUserId() {
        UserInfo userInfo = AppPreferences.getUserInfo();

        String userId = "";

        if (userInfo != null)
            userId = userInfo.getUserID();

        if (StringUtil.isEmpty(userId))
            userId = SettingService.getDeviceID();
        return userId;
    }

    /**
     * Shared by saveBooks and finishWithBookTask, so only one save or close task runs at a time. A
     * second call while one runs returns without doing anything.
     */
    boolean requestInProgress = false;

    /**
     * Saves the book through SaveBooksTask2. On success it calls onBooksSaved, and the finally
     * step reports the cart event, refreshes the shelf, clears the guard and finishes the activity
     * when isNeedClose.
     */
    protected void saveBooks(boolean sure) {

        if (requestInProgress) {
            return;
        }

        requestInProgress = true;

        final Book book = getBook();

        applyBookSf(book);

        new SaveBooksTask2(this, book, sure) {

            @Override
            protected void onSuccess(Boolean aBoolean) throws Exception {
                onSaveResult(aBoolean);
            }

            protected void onSaveResult(Boolean aBoolean) throws Exception {
                super.onSuccess(aBoolean);
                onBooksSaved();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                TaskRunner.reportEvent(book.getBookID(), app.event.ActionType.Cart, book.getRequestId());
                sendBookShelfRefresh();
                // Cleared before the possible finish so later calls are not blocked if the
                // activity stays open.
                requestInProgress = false;
                if (isNeedClose()) {
                    R2bActivity.this.finish();
                }
            }
        }.execute();
    }

    /**
     * Leaves the book unchanged when the page URL yields no TimedCode.
     */
    protected final void applyBookSf(Book book) {
        if (book == null)
            return;
        TimedCode timedCode = getPageFromUrl();
        if (timedCode != null) {
            book.setBookSF(timedCode);
        }
    }

    /**
     * Runs CloseBookTask and finishes the activity in its finally step, whatever the task's
     * outcome.
     */
    protected void finishWithBookTask() {
        if (requestInProgress) {
            return;
        }
        requestInProgress = true;
        final Book book = getBook();
        new CloseBookTask(this, book) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                requestInProgress = false;
                R2bActivity.this.finish();
            }
        }.execute();
    }

    /**
     * Buys the chapters held in chapterItems, unwrapped through getBook, starting at
     * startChapterID. With no book it returns silently; with an empty list it shows a toast.
     */
    protected void buyChapterList(String startChapterID, int buyNum, int chapterGold) {
        final Book book = getBook();
        if (book == null) {
            return;
        }
        if (chapterItems == null || chapterItems.size() == 0) {
            ToastUtil.show(this, "章节列表为空");
            return;
        }
        List<BookChapter> buyChapters = new ArrayList<BookChapter>();

        if (chapterItems != null && chapterItems.size() > 0) {
            for (com.pelverix.core.BookChapter chapterItem : chapterItems) {
                if (chapterItem.getBook() != null)
                    buyChapters.add(chapterItem.getBook());
            }
        }

        // buyNum is passed to the task where batchBuyFrom passes the amount to charge.
        BuyChapterTask task = new BuyChapterTask(this, book, buyChapters, buyNum) {

            @Override
            public Object run(Account account) throws Exception {
                return buyChapters(account);
            }

            // Uses the locally cached purchased-chapter IDs, falling back to BookApi with the
            // account name. Any IDs fetched remotely are cached. When any purchased IDs exist, the
            // chapter number is set to 0 before the normal purchase runs. A failed remote lookup
            // is printed and treated as no purchases.
            @Override
            public Boolean buyChapters(Account account) throws Exception {

                // 查询已经购买过的ID
                List<String> buyedList = DownloadOnlineFreeBookTask.getBuyedList(getBookId());
                if (buyedList == null || buyedList.size() == 0) {
                    BookApi bookApi = new BookApi();
                    try {
                        buyedList = bookApi.getPurchasedChapterIds(getBookId(), account.name, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (buyedList != null && buyedList.size() > 0) {
                        DownloadOnlineFreeBookTask.addAndSaveBuyedList(buyedList, getBookId());
                    }
                }
                if (buyedList != null && buyedList.size() > 0) {
                    setChapterNum(0);
                }
                return super.buyChapters(account);
            }

            // Does not call super and shows no progress dialog, unlike the batchBuyFrom task.
            @Override
            protected void onPreExecute() throws Exception {

            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                Boolean aBoolean = (Boolean) result;
                onPurchaseSuccess(aBoolean);
            }

            // On success it queues downloads without a running task, records a book-buy analytics
            // event with the pay amount, book ID and title, shows a toast and reports the
            // selection.
            protected void onPurchaseSuccess(Boolean aBoolean) throws Exception {
                super.onSuccess(aBoolean);
                if (!aBoolean) return;
                UserInfo userInfo = AppPreferences.getUserInfo();
                String userID = "";
                if (userInfo != null) {
                    userID = userInfo.getUserID();
                }
                for (BookChapter chapter : getChapters()) {
                    DownloadChapterTask.enqueueDownload(BaseApplication.getDefaultMessageSender(), null, chapter, userID, getBook());
                }
                Map<String, String> bfdDefaultParamMap = BfdParams.getBfdDefaultParamMap();
                bfdDefaultParamMap.put("pay_gold_num", getChapterNum() + "");
                bfdDefaultParamMap.put("book_id", getBookId());
                if (book != null) {
                    bfdDefaultParamMap.put("book_title", book.getBookTitle());
                }
                AnalyticsHelper.recordEventWithLabel(SupperApplication.getInstance(), "书籍购买", "BFD_BOOK_BUY_INFO", bfdDefaultParamMap);
                ToastUtil.show(SupperApplication.getInstance(), "购买成功!");
                onChaptersSelected(getBook(), getChapters());
                StatUploader.addToDB(buildStatRecord(ActionType.purchase, null, "金币消耗")
                        .addParamForAction("gold",getPayNum2()));
                DroidUtil.reportEventWithKeyValue("Read_Batch_Purchase",getPayNum2()+"");
            }

            // ParseException opens recharge. Other errors show the stack trace in a dialog when
            // AppConfig2 allows error messages, and otherwise use the default handling.
            @Override
            protected void onException(Exception e) throws RuntimeException {
                if (e instanceof ParseException) {
                    showRechargeDialog();
                } else {
                    if (AppConfig2.isShowErrMsg()) {
                        showErrorDialog(ErrorUtils.getStackTrace(e));
                    } else {
                        super.onException(e);
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
            }
        };
        task.setStartChapterId(startChapterID);
        task.execute();
    }


    /**
     * With no tier or a zero count, every price reads 0 and the discount row is hidden. Otherwise
     * the new price is shown, with the old price struck through only when it is higher; for
     * example new 24, old 30 shows 24 and a struck 30金币. The discount row appears only when the
     * tier has discount text.
     */
    private void updatePriceViews(int buyCount) {
        if (currentBatchItem == null || buyCount == 0) {
            buyNeedOldText.setVisibility(View.VISIBLE);
            buyPriceView.setText("0" + "金币");
            buyNeedNewText.setText(String.valueOf(0));
            buyNeedOldText.setText("0" + "金币");
            lastDiscountText.setText("");
            lastDiscountLayout.setVisibility(View.GONE);
            return;
        }
        int newPrice = currentBatchItem.getNewPrice();
        int oldPrice = currentBatchItem.getOldPrice();
        if (newPrice < oldPrice) {
            buyNeedOldText.setVisibility(View.VISIBLE);
        } else {
            buyNeedOldText.setVisibility(View.GONE);
        }
        buyPriceView.setText(oldPrice + "金币");
        buyNeedNewText.setText(String.valueOf(newPrice));
        buyNeedOldText.setText(oldPrice + "金币");

        String discountText = currentBatchItem.getDiscountText();
        if (StringUtil.isNotEmpty(discountText)) {
            lastDiscountText.setText(discountText);
            lastDiscountLayout.setVisibility(View.VISIBLE);
        } else {
            lastDiscountText.setText("");
            lastDiscountLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Called after a successful purchase with the bought chapters, and with null after the chapter
     * picker returns OK; it does nothing in this class.
     */
    protected void onChaptersSelected(Book book, List<BookChapter> chapters) {

    }

    /**
     * Every record is tagged with the batch-dialog page, the current page key as parent and the
     * behaviour extras. Non-null params are serialised to JSON as action parameters.
     */
    public final StatRecord buildStatRecord(ActionType actionType, Object params,String target){
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(PageName.batch_buy_dialog.name());
        statRecord.setParentPage(getPageKey());
        statRecord.addParamForPage(getBehaviorExtras());
        if(params!=null) {
            statRecord.setActionParams(JsonUtil.getGson().toJson(params));
        }
        statRecord.setAction(actionType.name());
        statRecord.setTarget(target);

        return statRecord;
    }

    /**
     * Banner records use the banner page and a fixed BANNER_button target and carry the book ID
     * when a book exists.
     */
    private final StatRecord buildBannerStatRecord(ActionType actionType, Object params){
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(PageName.mfyd_banner_advert.name());
        statRecord.setParentPage(getPageKey());
        if(getBook()!=null){
            statRecord.addParamForPage("book_id",getBook().getBookID());
        }
        if(params!=null) {
            statRecord.setActionParams(JsonUtil.getGson().toJson(params));
        }
        statRecord.setAction(actionType.name());
        statRecord.setTarget("BANNER_button");
        return statRecord;
    }

    /**
     * When recharge data arrives while the batch panel is not showing, the backdrop and both
     * panels are hidden; a visible batch panel is left as is.
     */
    @Override
    protected void onRechargeDataReady() {
        if(batchBuyLayout!=null){
            if(batchBuyLayout.getVisibility()==View.VISIBLE)return;
        }
        setBatchLayoutVisible(false,false);
    }

    /**
     * The bundle is attached to the task and read back through getBundle when the result arrives.
     */
    protected void loadPayTypes(Bundle bundle) {

        new LoadPayTypeTask(this, "R2bActivity->startLoadPayType()") {

            @Override
            protected void onSuccess(Object result) throws Exception {
                RechargeConfig rechargeConfig = (RechargeConfig) result;
                onPayTypesLoaded(rechargeConfig);
            }

            protected void onPayTypesLoaded(RechargeConfig rechargeConfig) throws Exception {
                super.onSuccess(rechargeConfig);
                if (rechargeConfig != null) {
                    hideRechargeAward(rechargeConfig, getBundle());
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
            }
        }.setBundle(bundle).execute();
    }

    /**
     * Any non-null config hides the total-award row; a null config leaves it unchanged.
     */
    protected void hideRechargeAward(RechargeConfig rechargeConfig, Bundle bundle) {
        if (rechargeConfig == null) {
            return;
        }
        takeRechargeTotalAwardLayout.setVisibility(View.GONE);
    }

    public static void bindVipPriceView(final Book book, VipMembership vipMembership, TextView textView) {


    }

    private void resetBatchState() {
    }

    @Override
    protected int getContentView() {
        return R.layout.act_r2b;
    }

    /**
     * Called after SaveBooksTask2 succeeds; does nothing in this class.
     */
    protected void onBooksSaved() {

    }

    /**
     * When true, an empty tier list only hides the panels instead of opening the chapter picker.
     */
    protected boolean isBatchDisabled(){
       return false;
    }
}
