/*
 * Builds a chapter purchase panel that shows the chapter's discounted price, the user's balance, a
 * text preview of the chapter and a grid of batch-buy options. Callers call setBook, then
 * setChapterInfo. setChapterInfo binds the views once through initView, then runs updateUI, which
 * fills the price labels, starts the preview load and calls fillData to build the grid. A chapter
 * counts as unpaid when it costs coins, is not bought and has no "<id>.dat" key in existFileMap.
 * The selected grid item is kept in curBatchBuyItem; updatePayLayout renders it and the pay
 * buttons hand it to the BuyViewClickListener. setClickListener must come before the first
 * setChapterInfo, because initView wires the listener-driven handlers only once.
 */
package com.pelverix.pay.signle;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.ErrorUtils;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import app.ui.holder.ToggleStateHolder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.core.sdk.core.Logger;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.pelverix.R;
import com.pelverix.activity.BatchDownloadActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.R2aActivity;
import com.pelverix.activity.SignlePurchaseActivity;
import com.pelverix.adapter.BatchBuyItemAdapter;
import com.pelverix.model.BatchBuyItem;
import com.pelverix.model.BookChapter;
import com.pelverix.model.Book;
import com.pelverix.model.PurchaseInfo;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.task.LoadPayTypeTask;
import com.pelverix.task.ChapterContentTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.PreTextView;

import recharge.RechargeConfig;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the grid's item click listener in fillData, so grid selection is handled by
 * onItemClick below.
 */
public class BuyViewNew extends LinearLayout implements AdapterView.OnItemClickListener {

    private static final String TAG = "BuyView";

    /**
     * Position of the shown chapter in onLineChapterInfoList; getSelIndex returns it and fillData
     * starts its unpaid-chapter scan here.
     */
    private int chapterIndex;

    /**
     * Its column count is set to the number of items in fillData, so every option sits on one row.
     */
    ScrollbarGridView batchBuyGridView;

    /**
     * 支付文字
     */
    TextView payTitleTv;

    /**
     * 支付按钮价格
     */
    TextView payPrieceTv;

    /**
     * 支付面板
     */
    ViewGroup payLayout;

    /**
     * 支付本章节金币数量文字
     */
    TextView tvChapterPrice;

    TextView tvChapterPriceDiscount;

    /**
     * Filled by updatePayLayout from the selected item's discount text; layoutDiscount is hidden
     * when that text is empty.
     */
    TextView tvNeedPayDiscount;

    View layoutDiscount;

    /**
     * 当前用户金币数量
     */
    TextView tvUserGoldNum;

    /**
     * Status line above the preview; tapping it calls loadChapterContent again, and the task's
     * onFinally sets its final text.
     */
    TextView loadingView;

    /**
     * 正在加载图标
     */
    View globalLoadingView;

    View allBuyViewLayout;

    /**
     * 电子章节显示文字内容
     */
    com.pelverix.widget.PreTextView buyTipsView;

    /**
     * Hidden together with globalLoadingView in updateUI when the chapter is already cached on
     * disk or already bought.
     */
    View preViewLayout;

    /**
     * 自动购买
     */
    CheckBox cbAutoBuy;

    View cbLayout;

    /**
     * Its text is set by updatePayLayout to either the recharge-and-buy label or the plain buy
     * label, and setChapterInfo reports that text as a page view.
     */
    TextView btnBuy2;
    //新的view
    TextView tvNewPrice, tvBuyChapterCount, tvOldPrice;
    View payLayoutNew;
    /**
     * Optional: every use checks it for null, because findViewById returns null when the layout
     * lacks this id.
     */
    ViewGroup withoutPayLayout;

    /**
     * 邀请码Layout
     */
    ImageView        ivInviteView;

    /**
     * Full chapter list of the book, indexed by chapterIndex; when it is null or empty,
     * getOnLineChapterInfoBySelIndex returns null.
     */
    List<BookChapter> onLineChapterInfoList;

    /**
     * Same text that updatePayLayout writes on btnBuy2 when the balance cannot cover the selected
     * option.
     */
    public static final String tips = "充值并购买";
    public static final String VIP_TIPS_TEXT_1 = "VIP免费读";
    private final String OPEN_VIP_TIPS_TEXT="开通VIP免费阅读";
    private final int layout_height=422;

    BatchBuyItemAdapter batchBuyItemAdapter;

    /**
     * Option the pay buttons act on. fillData resets it to the single-chapter item, and
     * onItemClick changes it. It stays null while fillData has never run past its null-book check,
     * and then the pay clicks do nothing.
     */
    BatchBuyItem curBatchBuyItem;
    private BookChapter chapterInfo;

    private Book curBook;

    private com.pelverix.core.signlebuy.BuyViewClickListener clickListener;

    /**
     * 设置监听
     *
     * @param clickListener
     */
    public void setClickListener(com.pelverix.core.signlebuy.BuyViewClickListener clickListener) {
        // Read only by initView, which runs once, so a listener set after the first setChapterInfo
        // never gets its click handlers attached.
        this.clickListener = clickListener;
    }


    /**
     * Neither constructor looks up child views; that happens lazily in initView on the first
     * setChapterInfo.
     */
    public BuyViewNew(Context context) {
        super(context);
        customItemResult = null;
    }

    public BuyViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        customItemResult = null;
    }

    boolean isLoading = false;

    /**
     * Chapter whose preview is current. Each task captures its own chapter and drops its callbacks
     * when this field has moved on to another chapter.
     */
    private BookChapter loadingChapter;

    /**
     * Keys have the form "<chapterId>.dat"; a present key makes fillData and buildPriceResult
     * treat that chapter as available instead of unpaid.
     */
    Map<String, String> existFileMap = null;

    /**
     * Stores the list and map references as given; a null map becomes an empty one so later
     * containsKey calls need no null check.
     */
    public void setBook(Book curBook, List<BookChapter> onLineChapterInfoList, Map<String, String> existFileMap) {
        this.curBook = curBook;
        this.onLineChapterInfoList = onLineChapterInfoList;
        this.existFileMap = existFileMap;
        if (this.existFileMap == null) {
            this.existFileMap = new HashMap<>();
        }
    }

    TextView tvChapterName;

    TextView tvMaxNum;

    View v_layoutFreeRead;

    View v_layoutTimeDiscount;

    TextView v_layoutTimeDiscount_Title;

    TextView v_layoutTimeDiscount_Content;

    View v_layoutTotalAward;

    TextView v_layoutTotalAward_Title;

    TextView v_layoutTotalAward_Content;

    /**
     * Row that opens BatchDownloadActivity for a custom chapter range; tvMaxNum beside it shows
     * customItemResult's coupon.
     */
    View v_layoutCustomBuy;



    /**
     * Runs its lookups only once: a non-null tvChapterName marks the views as already bound, and
     * the early return keeps the click listeners from being attached twice.
     */
    private void initView() {

        if (tvChapterName != null) {
            return;
        }

        v_layoutCustomBuy = findViewById(R.id.act_r2b_row_custom_buy_layout);

        v_layoutFreeRead = findViewById(R.id.act_r2b_row_free_read_this_book);

        v_layoutTimeDiscount = findViewById(R.id.act_r2b_row_take_recharge_discount);
        v_layoutTimeDiscount_Title = (TextView) findViewById(R.id.act_r2b_row_take_recharge_discount_title);
        v_layoutTimeDiscount_Content = (TextView) findViewById(R.id.act_r2b_row_take_recharge_discount_content);

        v_layoutTotalAward = findViewById(R.id.act_r2b_row_take_recharge_total_award);
        v_layoutTotalAward_Title = (TextView) findViewById(R.id.act_r2b_row_take_recharge_total_award_title);
        v_layoutTotalAward_Content = (TextView) findViewById(R.id.act_r2b_row_take_recharge_total_award_content);

        tvMaxNum = (TextView) findViewById(R.id.act_r2b_row_custom_max_gold_num);



        payLayoutNew = (View)findViewById(R.id.widget_buy_layout_new);

        tvNeedPayDiscount = (TextView)findViewById(R.id.widget_buy_last_discount_tv);
        layoutDiscount = (View)findViewById(R.id.widget_buy_last_discount_layout);

        tvChapterName = (TextView) findViewById(R.id.widget_buy_view_chapter_name_tv);

        tvChapterPrice = (TextView) findViewById(R.id.widget_buy_view_price_tv);
        tvChapterPriceDiscount = (TextView) findViewById(R.id.widget_buy_view_price_tv_discount);

        tvUserGoldNum = (TextView) findViewById(R.id.widget_buy_view_coin_tv);
        cbAutoBuy = findViewById(R.id.widget_buy_view_auto_check_box);
        cbLayout = findViewById(R.id.widget_buy_view_auto_cb_layout);
        loadingView = (TextView) findViewById(R.id.widget_buy_view_buy_tips_tv_msg);
        buyTipsView = (PreTextView) findViewById(R.id.widget_buy_view_buy_tips_tv);
        // Tapping the status line retries the preview load; the isLoading guard stops a duplicate
        // task while one is still running.
        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChapterContent();
            }
        });

        //预览界面加载信息
        globalLoadingView = findViewById(R.id.widget_buy_view_progress_loading);
        allBuyViewLayout = findViewById(R.id.widget_buy_view_buy_layout);
        preViewLayout = findViewById(R.id.widget_buy_view_preview_layout);

        batchBuyGridView = (ScrollbarGridView) findViewById(R.id.widget_buy_recharge_grid_view);
        batchBuyItemAdapter = new BatchBuyItemAdapter(getContext());
        // fillData sets the same adapter again after refilling it.
        batchBuyGridView.setAdapter(batchBuyItemAdapter);

        btnBuy2 = (TextView) findViewById(R.id.widget_buy_view_chapter_btn_v2_new);
        tvNewPrice = (TextView) findViewById(R.id.widget_buy_pay_need_new_tv);
        tvOldPrice = (TextView) findViewById(R.id.widget_buy_pay_need_old_tv);
        // setFlags replaces all paint flags, so anti-aliasing is set again together with the
        // strike-through.
        tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //中划线
        tvBuyChapterCount = (TextView) findViewById(R.id.widget_buy_view_price_buy_chapter_count);

        payLayout = (ViewGroup) findViewById(R.id.widget_buy_view_new_bottom_pay_layout);
        payTitleTv = (TextView) findViewById(R.id.widget_buy_view_new_bottom_pay_title_tv);
        payPrieceTv = (TextView) findViewById(R.id.widget_buy_view_new_bottom_pay_price_tv);
        withoutPayLayout = findViewById(R.id.widget_buy_view_new_bottom_no_pay_layout);



        // Handlers that call clickListener are attached only when a listener exists at this point;
        // the invite banner below is wired either way.
        if (clickListener != null) {
            payLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(curBatchBuyItem!=null) {
                        StatRecord sr=getMySR(ActionType.click, null, "无广告_button");

                        if(curBook!=null) {
                            sr.addParamForAction("book_id",curBook.getBookID());
                        }
                        // getOnLineChapterInfoBySelIndex returns null for an empty or null list
                        // and throws for an out-of-range index; the catch lets the record upload
                        // without chapter_id instead of skipping the click.
                        try {
                            sr.addParamForAction("chapter_id",getOnLineChapterInfoBySelIndex(getSelIndex()).getId());
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        StatUploader.addToDB(sr);

                        clickListener.onItemClick2(v, curBatchBuyItem);
                    }
                }
            });

            if (withoutPayLayout != null) {
                withoutPayLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the pay button, this one also needs a current chapter, and it
                        // passes null as the listener's third argument.
                        if(curBatchBuyItem!=null && getChapterInfo()!=null) {
                            StatRecord sr=getMySR(ActionType.click, null, "有广告_button");
                            if(curBook!=null) {
                                sr.addParamForAction("book_id",curBook.getBookID());
                            }
                            try {
                                sr.addParamForAction("chapter_id",getOnLineChapterInfoBySelIndex(getSelIndex()).getId());
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            StatUploader.addToDB(sr);

                            clickListener.onBatchClick(v, getChapterInfo(), null);
                        }
                    }
                });
            }

            btnBuy2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends two events with the button's current text; the first also appends the
                    // suffix for the book's type.
                    DroidUtil.reportEventWithKeyValue("Read_Single_Click", btnBuy2.getText().toString() + DroidUtil.getBookTypeSuffix(curBook));
                    DroidUtil.reportEventWithKeyValue("Read_Single_Pur_Click", btnBuy2.getText().toString());
                    if (curBatchBuyItem != null) {
                        clickListener.onItemClick2(v, curBatchBuyItem);
                    }
                }
            });
            // updateUI calls setChecked later, and CompoundButton fires this listener whenever
            // that call changes the checked state, so the stored auto-buy value is echoed to the
            // listener.
            cbAutoBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    clickListener.onAutoBuyChanged(isChecked);
                }
            });

            /**
             * 自定义购买
             */
            v_layoutCustomBuy.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only when the host is SignlePurchaseActivity and the selected chapter
                    // exists. It starts BatchDownloadActivity for a result and then hides the
                    // host's batch dialog.
                    int selIndex = getSelIndex();
                    BookChapter selChapter = getOnLineChapterInfoBySelIndex(selIndex);
                    Context context = getContext();
                    if (selChapter != null && context instanceof SignlePurchaseActivity) {
                        SignlePurchaseActivity activity = (SignlePurchaseActivity) context;
                        Intent intent = BatchDownloadActivity.newIntentByChapterId(context, curBook, selChapter.getId());
                        activity.startActivityForResult(intent, 41393);
                        activity.hideBatchDialog();
                    }
                }
            });


            // 争取免费阅读本书 点击事件
            v_layoutFreeRead.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onFreeReadClick(getChapterInfo());
                }
            });

            // 获取充值优惠 点击事件
            v_layoutTimeDiscount.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The argument tells the listener which row was tapped: 1 for the
                    // recharge-discount row and 2 for the total-award row below.
                    clickListener.onRechargeClick(1);
                }
            });

            // 获取充值总奖励 点击事件
            v_layoutTotalAward.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onRechargeClick(2);
                }
            });


        }

        ivInviteView = (ImageView) findViewById(R.id.cs_invite_banner_iv);
        if (ivInviteView!= null) {
            ivInviteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(curBook!=null) {
                        StatUploader.addToDB(getBannerSR(ActionType.click, null));
                        BatchDownloadActivity.openInvitationExplain(ivInviteView.getContext(), curBook.getBookTitle(), curBook.getBookID());
                    }
                }
            });
            // Runs after layout so the measured width is known. The height keeps a 990:120 ratio:
            // a width of 990 px gives 120, and 1080 px gives round(130.9) = 131. A width of zero
            // leaves the size unchanged.
            ivInviteView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int vw = ivInviteView.getWidth();
                        if (vw>0) {
                            invite_view_height = Math.round(vw * 120 * 1.0f / 990);
                            BitmapUtils.setLayoutParamsByPX(ivInviteView, vw, invite_view_height);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The banner is shown only when the stored config has a non-empty image URL; it is
            // removed from layout when there is no config or no URL.
            AppConfig3 umengConfig = AppPreferences.getUmengConfig();
            String imgUrl = umengConfig != null ? umengConfig.getA22() : null;
            if (StringUtil.isNotEmpty(imgUrl)) {
                ImageLoaderUtil.displayPubImageRes(imgUrl, ivInviteView, R.drawable.ic_book_default_hor);
                ivInviteView.setVisibility(View.VISIBLE);
            }else{
                ivInviteView.setVisibility(View.GONE);
            }
        }

    }

    public BookChapter getChapterInfo() {
        return chapterInfo;
    }

    /**
     * Entry point for each chapter. It stores the chapter, binds the views on first use and
     * refreshes everything through updateUI. The page-view event then reads btnBuy2's text as
     * updatePayLayout left it.
     */
    public void setChapterInfo(BookChapter chapterInfo, int chapterIndex) {

        srList.clear();

        this.chapterInfo = chapterInfo;
        this.chapterIndex = chapterIndex;

        initView();
        updateUI();

        DroidUtil.reportEventWithKeyValue("Read_Single_Pur_PV", btnBuy2.getText().toString());
    }

    /**
     * 是否显示广告按钮
     */
    public void setAdvertButtonShow(boolean show){
        if(withoutPayLayout!=null){
           withoutPayLayout.setVisibility(show?VISIBLE:INVISIBLE);
        }
    }

    /**
     * 设置支持VIP的文字
     *
     * @param isShow
     * @param btn
     */
    public static void setStyleText(boolean isShow, TextView btn, Book book) {

        // Static helper that appends a suffix chosen from the book's flags to the button's current
        // text, then colors the suffix and shrinks it to 0.8 size. Because it reads the current
        // text, each call appends another suffix. Nothing changes for a null book or when isShow
        // is false.
        if (book == null) {
            return;
        }

        if (!isShow) {
            return;
        }

        String otherText;

        if (book.isVip()) {
            otherText = " （VIP专享）";
        } else if (book.hasYouHui() && book.getBookTag() != 4) {
            otherText = "  ";
        } else {
            otherText = " （VIP专享8折优惠）";
        }

        String text = btn.getText().toString();
        text += otherText;

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ForegroundColorSpan fcs = new ForegroundColorSpan(-547785);
        // The span covers only the appended part. For a two-character label plus the
        // eight-character VIP suffix, it covers characters 2 to 10.
        ssb.setSpan(fcs, text.length() - otherText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan rss = new RelativeSizeSpan(0.8f);
        ssb.setSpan(rss, text.length() - otherText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        btn.setText(ssb);

    }

    /**
     * Needs initView to have run and chapterInfo to be non-null. It shows the discounted
     * single-chapter price, starts the preview load, shows the balance and chooses the pay title,
     * then rebuilds the grid.
     */
    public void updateUI() {

        tvChapterName.setText(chapterInfo.getName());

        //根据VIP折扣信息计算最后要用户支付的费用
        int dd = R2aActivity.calcChapterPayInfo(chapterInfo,chapterInfo.getCoin(),curBook).getPayNum();


        payPrieceTv.setText(String.format(Locale.getDefault(), "%d" + "金币", dd));
        tvChapterPrice.setText(String.format(Locale.getDefault(), "%d金币", dd));

        List<BookChapter> onLineChapterInfoList2 = new ArrayList<>();
        onLineChapterInfoList2.add(chapterInfo);
        R2aActivity.calcPayNum(onLineChapterInfoList2, dd, curBook);

        // Fires the auto-buy listener when the stored value differs from the box's current state.
        cbAutoBuy.setChecked(SignlePurchaseActivity.isAutoBuy());

        loadChapterContent();


        int coupon = 0;
        //拿用户充值金币
        int runjin_num = 0;
        // The gold balance is a float rounded to the nearest int, so 12.5 shows as 13; coupons
        // count toward the balance. Without stored user info both are 0.
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        if (userInfo2 != null) {
            float a = userInfo2.getAndroidGoldNum();
            runjin_num = Math.round(a);
            coupon = userInfo2.getCoupon();
        }
        tvUserGoldNum.setText("余额：" + runjin_num + "  金币 + "+coupon+"  代金券");

        //根据余额判断用户是显示 去充值阅读本章 还是 付费阅读本章
        String payTitleStr = "";
        // Example: 30 gold plus 10 coupons against a price of 45 gives 40 < 45, so the recharge
        // title is chosen; at a price of 40 the plain pay title is used.
        if ((runjin_num+coupon) < dd) {
            payTitleStr = "充值阅读本章：";
        } else {
            payTitleStr = "付费阅读本章：";
        }
        payTitleTv.setText(payTitleStr);


        try {
            if (getContext() instanceof SignlePurchaseActivity) {
                SignlePurchaseActivity baseRxSupportActivity = (SignlePurchaseActivity) getContext();
                // A cached chapter file counts only when it is a regular file longer than 10
                // bytes. A chapter in the host's bought map also hides the preview and the
                // spinner.
                File chapterCacheFlie = new File(PathUtil.getOnlineDatPath(curBook.getBookID(), chapterInfo.getId()));
                boolean existChapter = chapterCacheFlie.exists() && chapterCacheFlie.isFile() && chapterCacheFlie.length() > 10;
                boolean usable = baseRxSupportActivity.getBuyedMap() != null
                        && baseRxSupportActivity.getBuyedMap().containsKey(chapterInfo.getId());
                if (existChapter || usable) {
                    globalLoadingView.setVisibility(View.GONE);
                    preViewLayout.setVisibility(View.GONE);
                } else {
                    globalLoadingView.setVisibility(View.VISIBLE);
                    preViewLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        fillData();

    }

    void updateUserGoldNubmer(int userGold, int couponNum) {

        if (tvUserGoldNum != null && chapterInfo!=null) {
            String couponStr = " + "+couponNum+"  代金券";
            tvUserGoldNum.setText("余额："+userGold+" 金币" + couponStr);

            String payTitleStr = "";
            // Compares against the same discounted amount that updateUI uses.
            if ((userGold+couponNum) < R2aActivity.calcChapterPayInfo(chapterInfo,chapterInfo.getCoin(),curBook).getPayNum()) {
                payTitleStr = "充值阅读本章：";
            } else {
                payTitleStr = "付费阅读本章：";
            }
            payTitleTv.setText(payTitleStr);
        }

    }

    /**
     * Starts an asynchronous preview download for the current chapter. taskChapter pins the
     * chapter this task belongs to, so a slow result for a previous chapter cannot overwrite the
     * preview of the one now shown.
     */
    private void loadChapterContent() {

        // Keeps a second ChapterContentTask for the same chapter from starting while one is
        // running. The flag is set in onPreExecute and cleared in onFinally of the latest task,
        // which runs after both success and failure.
        if (isLoading && loadingChapter == chapterInfo) return;
        loadingChapter = chapterInfo;
        final BookChapter taskChapter = chapterInfo;

        new ChapterContentTask(chapterInfo.getId()) {
            @Override
            protected void onSuccess(Object o) {
                // The task result is treated as the preview text and passed to showContent, which
                // also runs the base success handling.
                String result = (String) o;
                showContent(result);

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Logger.e(TAG, "onPreExecute(" + getChapterId() + ")");
                isLoading = true;
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.setText("加载中...");
                }
                if (buyTipsView != null) {
                    buyTipsView.setText("加载中...",chapterInfo.getName());
                }
            }

            // Calls the base onSuccess here, because the overridden onSuccess above does not.
            protected void showContent(String result) {
                super.onSuccess(result);
                Logger.e(TAG, "onSuccess(" + getChapterId() + "),result=" + result);
                if (buyTipsView != null && taskChapter == loadingChapter) {
                    buyTipsView.setText(result,chapterInfo.getName());
                }
            }


            @Override
            protected void onException(Exception e) {
                super.onException(e);
                Logger.e(TAG, "onException(" + getChapterId() + "),error=" + ErrorUtils.getStackTrace(e));

                // The failure text replaces the preview only while this task's chapter is still
                // the current one.
                if (buyTipsView != null && taskChapter == loadingChapter) {
                    buyTipsView.setText("章节预览内容加载失败!",chapterInfo.getName());
                }
            }

            @Override
            protected void onFinally() {
                super.onFinally();
                Logger.e(TAG, "onFinally(" + getChapterId() + ")");
                // A stale task returns here without clearing isLoading, so only the latest task's
                // onFinally releases the guard.
                if (taskChapter != loadingChapter) return;
                // Replaces the placeholder only if neither the success nor the failure callback
                // has set other text.
                if (buyTipsView != null&&("加载中...".equals(buyTipsView.getText()))) {
                    buyTipsView.setText("加载完毕",chapterInfo.getName());
                }
                if (loadingView != null) {
                    // Depending on the task's isLoaded(), the status line is either hidden, with
                    // retry text ready for later, or left visible with a failure-and-retry
                    // message.
                    if (isLoaded()) {
                        loadingView.setVisibility(View.GONE);
                        loadingView.setText("点击重新加载");
                    } else {
                        loadingView.setVisibility(View.VISIBLE);
                        loadingView.setText("加载失败,点击重新加载");
                    }
                }
                isLoading = false;
            }
        }.execute();
    
    }

    public boolean isLoading() {
        return isLoading;
    }

    private int getSelIndex() {

        return chapterIndex;
    }

    private int getChapterListSize() {

        if (onLineChapterInfoList != null) {
            return onLineChapterInfoList.size();
        }

        return 0;
    }

    /**
     * No bounds check: an index past the end throws IndexOutOfBoundsException, while a null or
     * empty list returns null.
     */
    private BookChapter getOnLineChapterInfoBySelIndex(int index) {

        if (onLineChapterInfoList != null) {
            if (onLineChapterInfoList.size() != 0) {
                return onLineChapterInfoList.get(index);
            }
        }

        return null;
    }

    /**
     * Rebuilds the buy options. It scans from the current chapter to the first unpaid one. If one
     * exists and the book allows batch buying, it adds 20/50/100-chapter offers as the remaining
     * count allows, with a fallback "rest" offer. It then puts the single-chapter offer first and
     * selects it. It returns at once without a book.
     */
    private void fillData() {
        if (curBook == null) {
            return;
        }
        if (batchBuyItemAdapter == null) {
            batchBuyItemAdapter = new BatchBuyItemAdapter(getContext());
        }
        batchBuyItemAdapter.clearItems();

        int curIndex = getSelIndex();
        int maxchaptersize = getChapterListSize();

        int first_notbuy = -1;

        // With a book score of 0 or less, any chapter lacking a ".dat" key counts as unpaid,
        // whatever its coin price or bought state; otherwise all three conditions must hold.
        boolean scoreIsClose = curBook.getBookScore() <= 0;


        for (int i = curIndex; i < maxchaptersize; i++) {
            BookChapter chapterInfo = getOnLineChapterInfoBySelIndex(i);
            if (chapterInfo != null) {

                String chapterIdKey = chapterInfo.getId() + ".dat";

                if (scoreIsClose) {
                    if (!existFileMap.containsKey(chapterIdKey)) {
                        first_notbuy = i;
                        break;
                    }
                    continue;
                }

                if (chapterInfo.getCoin() > 0 && !BookReadingActivityNew.isBought(chapterInfo.getId())) {
                    if (!existFileMap.containsKey(chapterIdKey)) {
                        first_notbuy = i;
                        break;
                    }
                }
            }
        }

        // No unpaid chapter ahead: only the whole-book result and the single-chapter item are
        // built.
        if (first_notbuy == -1) {

            calcCustomResult();

        } else {
            if (curBook != null && !curBook.notBatchBuy()) {

                int lastIndex = getChapterListSize() - 1;
                // Counts every chapter after first_notbuy up to the end, paid or not. With 120
                // chapters and first_notbuy 30, the count is 89: the 20 and 50 offers are added,
                // the 100 offer is not, and the fallback then adds a 90-chapter offer.
                int hasNoPayCount = lastIndex - first_notbuy;

                if (hasNoPayCount >= 20) {
                    int bbt = 20;
                    int cptcount = 20;
                    BatchBuyItem batchBuyItem = new BatchBuyItem("后" + bbt + getUnitByBook(), cptcount, first_notbuy);
                    batchBuyItemAdapter.addItem(batchBuyItem, new ToggleStateHolder(false));
                    PriceResult priceResult = buildPriceResult(cptcount, first_notbuy, lastIndex);
                    bindValue(batchBuyItem, priceResult, curBook);
                    // bindValue has just set the coupon text; it is cleared again here, so the
                    // 20-chapter offer never shows a coupon amount.
                    batchBuyItem.setCouponText("");
                }

                if (hasNoPayCount >= 50) {
                    int bbt = 50;
                    int cptcount = 50;
                    BatchBuyItem batchBuyItem = new BatchBuyItem("后" + bbt + getUnitByBook(), cptcount, first_notbuy);
                    batchBuyItemAdapter.addItem(batchBuyItem, new ToggleStateHolder(false));
                    PriceResult priceResult = buildPriceResult(cptcount, first_notbuy, lastIndex);
                    bindValue(batchBuyItem, priceResult, curBook);
                }

                if (hasNoPayCount >= 100) {
                    int bbt = 100;
                    int cptcount = 100;

                    VipMembership vipInfo = AppPreferences.getVipInfo();
                    boolean isVip = curBook.isVip();

                    boolean isFree = isVip && vipInfo != null && vipInfo.getVipFreeTime() > 0;
                    ToggleStateHolder toggleStateHolder = new ToggleStateHolder(false);

                    // The 100-chapter offer starts expanded unless the book is VIP with active
                    // free VIP time for the user, or the book's score is exactly 0.
                    if (!isFree && curBook.getBookScore() != 0) {
                        toggleStateHolder.setExpanded(true);
                    } else {
                        toggleStateHolder.setExpanded(false);
                    }

                    BatchBuyItem batchBuyItem = new BatchBuyItem("后" + bbt + getUnitByBook(), cptcount, first_notbuy);
                    batchBuyItemAdapter.addItem(batchBuyItem, toggleStateHolder);
                    PriceResult priceResult = buildPriceResult(cptcount, first_notbuy, lastIndex);
                    bindValue(batchBuyItem, priceResult, curBook);
                }

                // Adds an offer for all remaining chapters from first_notbuy when fewer than three
                // offers exist. When first_notbuy is the last index, the count is 0 and the offer
                // covers one chapter.
                if (hasNoPayCount+1 > 0 && batchBuyItemAdapter.getCount() < 3) {
                    int bbt = hasNoPayCount+1;
                    int cptcount = hasNoPayCount+1;
                    BatchBuyItem batchBuyItem = new BatchBuyItem("后" + bbt + getUnitByBook(), cptcount, first_notbuy);
                    batchBuyItemAdapter.addItem(batchBuyItem, new ToggleStateHolder(false));
                    // buildPriceResult prices only unpaid chapters, so an "after N" offer charges
                    // for the next N unpaid chapters from first_notbuy, skipping paid ones up to
                    // the last index.
                    PriceResult priceResult = buildPriceResult(cptcount, first_notbuy, lastIndex);
                    bindValue(batchBuyItem, priceResult, curBook);
                }

                calcCustomResult();

            }
        }


        int cptcount = 1;
        BatchBuyItem batchBuyItem = new BatchBuyItem("本" + getUnitByBook(), cptcount, curIndex);
        // Inserted at position 0 and pre-enabled, the single-chapter offer is the default
        // selection. Its price covers the first unpaid chapter at or after the current index.
        batchBuyItemAdapter.addItem(0, batchBuyItem, new ToggleStateHolder(true));
        PriceResult priceResult = buildPriceResult(cptcount, curIndex, getChapterListSize() - 1);
        bindValue(batchBuyItem, priceResult, curBook);
        curBatchBuyItem = batchBuyItem;


        if (curBook.isVip() && curBook.getBookScore() > 0) {
            VipMembership vipInfo = AppPreferences.getVipInfo();
            boolean isFree = vipInfo != null && vipInfo.getVipFreeTime() > 0;
            if (!isFree) {
            }
        }

        {
            // The adapter and the item listener are set again after each rebuild, and the pay
            // panel is refreshed for the default selection.
            batchBuyGridView.setAdapter(batchBuyItemAdapter);
            batchBuyItemAdapter.notifyDataSetChanged();
            batchBuyGridView.setOnItemClickListener(this);
            updatePayLayout();
            final int cc = batchBuyItemAdapter.getCount();
            for (int i = 0; i < cc; i++) {
                // Reports one page-view event for each offer using its label text.
                DroidUtil.reportEventWithKeyValue("Read_Single_Item_PV", batchBuyItemAdapter.getItem(i).getData().getText());
            }
        }

        // Passes the cached recharge config, which hides the total-award row.
        onPayTypeLoadSuccess(LoadPayTypeTask.payTypeCache.get(), null);
        batchBuyGridView.setNumColumns(batchBuyItemAdapter.getCount());

        buyTipsView.reDrawCanvas();
        // tvMaxNum shows the whole-book saving, that is the original minus the discounted price,
        // computed once by calcCustomResult.
        if(customItemResult!=null) {
            tvMaxNum.setText(""+customItemResult.getCoupon());
        }

        v_layoutFreeRead.getVisibility();
        v_layoutTimeDiscount.getVisibility();
        v_layoutTotalAward.getVisibility();
    }

    private final List<StatRecord> srList=new ArrayList<StatRecord>();

    /**
     * Returns the live list, not a copy; setChapterInfo clears it for each new chapter.
     */
    public List<StatRecord> getBuyItemViewStatRecordList() {
        return srList;
    }

    /**
     * Copies the prices onto the item and derives its coupon and discount labels. The coupon label
     * is empty when the book is VIP and the user has active free VIP time, or when the saving is 0
     * or less.
     */
    public static void bindValue(BatchBuyItem item, PriceResult o, Book curBook) {

        if (item == null || o == null) {
            return;
        }
        item.setNewPrice(o.getNewPrice());
        item.setOldPrice(o.getOldPrice());

        float discount_f = o.getDiscount();

        boolean isVIP = false;
        VipMembership vipInfo = AppPreferences.getVipInfo();
        isVIP = vipInfo != null && vipInfo.getVipFreeTime() > 0;

        if (curBook != null && curBook.isVip() && isVIP) {
            item.setCouponText("");
        } else {
            int coupon = o.getCoupon();
            if (coupon > 0) {
                item.setCouponText("" + coupon);
            } else {
                item.setCouponText("");
            }
        }

        // The discount fraction becomes a tenths label: 0.8 gives "8折", with the VIP note when the
        // user has active VIP time, and 0.85 gives "8.5折". A value of 0 or less gives an empty
        // label.
        if (discount_f > 0) {
            discount_f *= 10;
            String discountText = "";
            discountText += (discount_f == (int) discount_f ? ((int) discount_f + "") : (discount_f + ""));
            discountText += "折";
            if (discount_f == 8 && isVIP) {
                discountText += "(VIP专享)";
            }
            item.setDiscountText(discountText);
        } else {
            item.setDiscountText("");
        }

    }


    /**
     * Walks from start_index to end_index and collects up to buyCount chapters that cost coins,
     * are not bought and have no ".dat" key. oldPrice sums their coins, calcBatchPayInfo gives the
     * discounted price, and coupon is the difference. Example: coins 5, 0, 5 with buyCount 2 skip
     * the free chapter, so oldPrice is 10; a new price of 8 gives a coupon of 2.
     */
    private PriceResult buildPriceResult(int buyCount, int start_index, int end_index) {

        List<BookChapter> onLineChapterInfoList = new ArrayList<>();

        int oldPrice = 0;
        for (int i = start_index, ii = 0; i <= end_index; i++) {
            if (ii < buyCount) {
                BookChapter onLineChapterInfo = getOnLineChapterInfoBySelIndex(i);
                if (onLineChapterInfo != null && onLineChapterInfo.getCoin() > 0 && !BookReadingActivityNew.isBought(onLineChapterInfo.getId())) {
                    String chapterIdKey = onLineChapterInfo.getId() + ".dat";
                    if (!existFileMap.containsKey(chapterIdKey)) {
                        ii++;
                        oldPrice += onLineChapterInfo.getCoin();
                        onLineChapterInfoList.add(onLineChapterInfo);
                    }
                }
            } else {
                break;
            }
        }

        // With no qualifying chapter the list is empty and oldPrice is 0.
        PurchaseInfo purchaseInfo =  R2aActivity.calcBatchPayInfo(onLineChapterInfoList, oldPrice,curBook);

        int newPrice = purchaseInfo.getPayNum();
        int couponValue = oldPrice - newPrice;
        PriceResult priceResult = new PriceResult();
        priceResult.setCoupon(couponValue);
        priceResult.setNewPrice(newPrice);
        priceResult.setOldPrice(oldPrice);
        priceResult.setDiscount(purchaseInfo.getDiscount());
        return priceResult;
    }

    /**
     * Unit label appended to the offer texts; empty when no book is set.
     */
    private String getUnitByBook() {

        if (curBook != null) {
            return curBook.getUnit1();
        }

        return "";
    }

    /**
     * Only clicks from batchBuyGridView are handled. The clicked offer becomes curBatchBuyItem,
     * its state alone is enabled, and the pay panel shows its prices.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent == batchBuyGridView) {
            BatchBuyItem batchBuyItem = batchBuyItemAdapter.getItem(position).getData();
            if (batchBuyItem == null) return;

            DroidUtil.reportEventWithKeyValue("Read_Single_Item_Click", batchBuyItem.getText());

            curBatchBuyItem = batchBuyItem;

            for (int i = 0; i < batchBuyItemAdapter.getCount(); i++) {
                batchBuyItemAdapter.getItem(i).getState().setEnabled(i == position);
            }

            batchBuyItemAdapter.notifyDataSetChanged();
            updatePayLayout();
        }
    }

    /**
     * Shows the selected offer's prices. It overwrites the single-chapter price that updateUI
     * wrote to tvChapterPrice with this offer's original price.
     */
    private void updatePayLayout() {
        if (curBatchBuyItem == null) return;
        tvChapterPrice.setText(curBatchBuyItem.getOldPrice() + "金币");
        int newPriceCount = curBatchBuyItem.getNewPrice();
        int oldPriceCount = curBatchBuyItem.getOldPrice();
        if (newPriceCount < oldPriceCount) {//如果打过折,显示原价
            tvOldPrice.setVisibility(View.VISIBLE);
        } else {
            tvOldPrice.setVisibility(View.GONE);
        }
        tvNewPrice.setText(String.valueOf(newPriceCount));
        tvOldPrice.setText(oldPriceCount + "金币");
        tvBuyChapterCount.setText("(" + curBatchBuyItem.getText() + ")");
        //根据余额判断按钮显示 充值并购买 还是 购买
        int coupon = 0;
        //拿用户充值金币
        int runjin_num = 0;
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        if (userInfo2 != null) {
            float a = userInfo2.getAndroidGoldNum();
            runjin_num = Math.round(a);
            coupon = userInfo2.getCoupon();
        }
        String payTitleStr = "";
        // The recharge label needs a positive price as well as a shortfall, so a free offer always
        // shows the plain buy label, even with no balance.
        if ((runjin_num+coupon) < curBatchBuyItem.getNewPrice()&&curBatchBuyItem.getNewPrice()>0) {
            payTitleStr = "充值并购买";
        } else {
            payTitleStr = "购买";
        }
        btnBuy2.setText(payTitleStr);

        String discountText = curBatchBuyItem.getDiscountText();
        if(StringUtil.isNotEmpty(discountText)) {
            tvNeedPayDiscount.setText(discountText);
            layoutDiscount.setVisibility(View.VISIBLE);
        }else{
            tvNeedPayDiscount.setText("");
            layoutDiscount.setVisibility(View.GONE);
        }


    }

    /**
     * 获取电子章节显示的统计记录
     *
     * @param type
     * @param value
     * @param target
     * @return
     */
    private final StatRecord getMySR(ActionType type, Object value, String target) {
        // Uses page signle_buy_new; parent page and page parameters are taken only when the host
        // is SignlePurchaseActivity, and a non-null value is stored as Gson JSON.
        StatRecord sr = StatRecord.getNewInstance();
        sr.setPage(PageName.signle_buy_new.name());
        Context context = getContext();
        if (context instanceof SignlePurchaseActivity) {
            SignlePurchaseActivity activity = (SignlePurchaseActivity)context;
            sr.setParentPage(activity.getPageKey());
            sr.addParamForPage(activity.getBehaviorExtras());
        }
        if (value != null) {
            sr.setActionParams(JsonUtil.getGson().toJson(value));
        }
        sr.setAction(type.name());
        sr.setTarget(target);
        return sr;
    }

    /**
     * 获取banner广告显示的统计记录
     * @param type
     * @param value
     * @return
     */
    private final StatRecord getBannerSR(ActionType type, Object value) {
        // Outside SignlePurchaseActivity, the banner record falls back to the book id as its page
        // parameter; the target is always the banner button.
        StatRecord sr = StatRecord.getNewInstance();
        sr.setPage(PageName.mfyd_banner_advert.name());
        Context context = getContext();
        if (context instanceof SignlePurchaseActivity) {
            SignlePurchaseActivity activity = (SignlePurchaseActivity)context;
            sr.setParentPage(activity.getPageKey());
            sr.addParamForPage(activity.getBehaviorExtras());
        }else{
            if(curBook!=null){
                sr.addParamForPage("book_id",curBook.getBookID());
            }
        }
        if (value != null) {
            sr.setActionParams(JsonUtil.getGson().toJson(value));
        }
        sr.setAction(type.name());
        sr.setTarget("BANNER_button");
        return sr;
    }



    /**
     * 邀请码高度
     */
    private int invite_view_height=0;

    private int getInvite_view_height() {
        if(ivInviteView!=null&&ivInviteView.getVisibility()==View.VISIBLE){
            int height = ivInviteView.getHeight();
            if(height>0){
                invite_view_height=height;
            }else{
                if(invite_view_height<=0){
                    try {
                        invite_view_height = DensityUtil.dip2px(getContext(), 40);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            return invite_view_height;
        }
        return 0;
    }

    /**
     * Whole-book price result; calcCustomResult fills it only while it is null, and nothing in
     * this class resets it, so it is computed once for the view's lifetime.
     */
    PriceResult customItemResult=null;

    /**
     * fillData calls this with the cached recharge config; it hides the total-award row.
     */
    protected void onPayTypeLoadSuccess(RechargeConfig rechargeConfig, Bundle b) {
            v_layoutTotalAward.setVisibility(View.GONE);
        }



        /**
         * Prices every unpaid chapter in the book: buyCount equals the list size, and the range
         * runs from index 0 to the last index.
         */
        private void calcCustomResult(){

            if(customItemResult!=null) return;

            int buyCount = getChapterListSize();
            int startIndex = 0;
            int endIndex = getChapterListSize() - 1;
            customItemResult = buildPriceResult(buyCount, startIndex, endIndex);

        }


    /**
     * Serializable price holder filled by buildPriceResult: oldPrice is the summed coin price,
     * newPrice is the discounted price, coupon is their difference, and discount is the fraction
     * that bindValue turns into a tenths label.
     */
    public static class PriceResult implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 新价格
         */
        private int newPrice;

        /**
         *老价格
         */
        private int oldPrice;

        /**
         * 折扣
         */
        private float discount;

        /**
         * 优惠券
         */
        private int coupon;

        public int getNewPrice() {
            return newPrice;
        }

        public void setNewPrice(int newPrice) {
            this.newPrice = newPrice;
        }

        public int getOldPrice() {
            return oldPrice;
        }

        public void setOldPrice(int oldPrice) {
            this.oldPrice = oldPrice;
        }

        public float getDiscount() {
            return discount;
        }

        public void setDiscount(float discount) {
            this.discount = discount;
        }

        public int getCoupon() {
            return coupon;
        }

        public void setCoupon(int coupon) {
            this.coupon = coupon;
        }
    }




}
