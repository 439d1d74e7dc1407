/*
 * Renders the chapter purchase panel of a book reader. It shows the chosen chapter's name, price,
 * the user's balance and a text preview, offers a grid of purchase options (the current chapter
 * plus ranges of following unpaid chapters), and forwards purchase, recharge, video-unlock and ad
 * clicks to a BuyClickListener. The host calls setBook with the book, the online chapter list and
 * the map of local chapter files, then setClickListener, then setChapterInfo. setChapterInfo binds
 * the views once through initView and runs updateUI, which starts the preview load and calls
 * fillData. fillData prices each option through abcd and bindValue and refreshes the pay area
 * through updatePayLayout. View statistics collect in srViewMap for the host to read, while click
 * statistics go straight to StatUploader.
 */
package com.pelverix.core.signlebuy;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.ErrorUtils;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import app.ui.holder.HotBook4ReadHolder;
import app.ui.holder.ToggleStateHolder;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.stats.StatUploader;

import recharge.RechargeConfig;

import com.core.sdk.core.Logger;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.pelverix.R;
import com.pelverix.activity.BatchDownloadActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.R2aActivity;
import com.pelverix.activity.SignleBuyActivity;
import com.pelverix.adapter.BatchBuyItemAdapter;
import com.pelverix.model.BatchBuyItem;
import com.pelverix.model.Book;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.BookChapter;
import com.pelverix.model.PurchaseInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.task.LoadPayTypeTask;
import com.pelverix.task.ChapterContentTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.PreTextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 充值购买页
 */
public class BuyView extends LinearLayout implements AdapterView.OnItemClickListener {


    /**
     * Label for the buy button when the user's gold plus coupons is less than the selected item's
     * pay amount; updatePayLayout switches between this and the plain buy label.
     */
    public static final String tips = "充值并购买";

    TextView btnBuy2;
    View cbLayout;
    View globalLoadingView;//章节内容未就绪时显示的loading
    View payLayoutNew;//新的支付布局
    View payLayoutNew2;//新的支付布局
    View rechargeView;//充值布局
    View videoView;//看视频布局
    TextView videoNumber;//次数
    /**
     * Control that slides the pay layout away and returns to video-unlock mode; in recharge mode
     * it is shown only when isUnlockType is true.
     */
    View backUnlock;
    View v_layoutFreeRead;//免费读本书布局
    View v_layoutTimeDiscount;//限时充值折扣布局
    TextView v_layoutTimeDiscount_Title;//限时充值折扣-标题
    TextView v_layoutTimeDiscount_Content;//限时充值折扣-子标题
    View v_layoutTotalAward;//累计充值奖励布局
    TextView v_layoutTotalAward_Title;//累计充值奖励-标题
    TextView v_layoutTotalAward_Content;//累计充值奖励-子标题
    TextView tvMaxNum;//自定义章节最多显示代金券数量
    public static final String VIP_TIPS_TEXT_1 = "VIP免费读";

    private final String OPEN_VIP_TIPS_TEXT = "开通VIP免费阅读";
    View allBuyViewLayout;//包装购买相关的所有视图
    View preViewLayout;//包装预览的所有视图
    PreTextView buyTipsView;//章节的预览提示
    /**
     * Read from outside through isLoading(); it stays true from a content task's onPreExecute
     * until that task's onFinally, if that task is still the latest one.
     */
    boolean isLoading;
    /**
     * Chapter of the most recently started preview task; callbacks compare their own chapter
     * against it, and a task whose chapter no longer matches changes no UI.
     */
    private BookChapter loadingChapter;

    BatchBuyItemAdapter batchBuyItemAdapter;
    private BookChapter chapterInfo;// 在线章节对象
    private Book curBook;
    private int chapterIndex;
    /**
     * Indexes in this list match chapterIndex and the indexes scanned by fillData and abcd; it may
     * be null, and getChapterListSize then reports 0.
     */
    List<BookChapter> onLineChapterInfoList;
    private BuyClickListener clickListener;

    /**
     * Call this before the first setChapterInfo: initView attaches the buy, auto-buy, custom,
     * free-read and discount listeners only when clickListener is non-null, and initView runs its
     * binding only once.
     */
    public void setClickListener(BuyClickListener clickListener) {
        this.clickListener = clickListener;
    }


    /**
     * Keys are "<chapterId>.dat" names, as built in fillData and abcd; a chapter whose key is
     * present is treated as already held locally and is never charged for.
     */
    Map<String, String> existFileMap = null;

    public BuyView(Context context) {
        super(context);
    }

    public BuyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores state and does not refresh the UI, so setChapterInfo must follow for the panel
     * to reflect a new book. A null map is replaced by an empty one, so later containsKey calls
     * need no null check.
     */
    public void setBook(Book book, List<BookChapter> onLineChapterInfoList2, Map<String, String> existFileMap2) {
        this.curBook = book;
        this.onLineChapterInfoList = onLineChapterInfoList2;
        this.existFileMap = existFileMap2;
        if (existFileMap2 == null) {
            this.existFileMap = new HashMap<String, String>();
        }
    }

    /**
     * 是否是解锁版本的阅读页（区别于付费版本）
     */
    private boolean isUnlockType = false;


    private void initView() {
        // tvChapterName is non-null only after a previous run, so it marks the view tree as
        // already bound and the lookups and listeners below are installed once per instance.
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
        payLayoutNew = findViewById(R.id.widget_buy_layout_new);
        tvNeedPayDiscount = (TextView) findViewById(R.id.widget_buy_last_discount_tv);
        layoutDiscount = findViewById(R.id.widget_buy_last_discount_layout);
        tvChapterName = (TextView) findViewById(R.id.widget_buy_view_chapter_name_tv);
        tvChapterPrice = (TextView) findViewById(R.id.widget_buy_view_price_tv);
        tvChapterPriceDiscount = (TextView) findViewById(R.id.widget_buy_view_price_tv_discount);
        tvUserGoldNum = (TextView) findViewById(R.id.widget_buy_view_coin_tv);
        cbAutoBuy = (CheckBox) findViewById(R.id.widget_buy_view_auto_check_box);
        cbLayout = findViewById(R.id.widget_buy_view_auto_cb_layout);
        loadingView = (TextView) findViewById(R.id.widget_buy_view_buy_tips_tv_msg);
        buyTipsView = (PreTextView) findViewById(R.id.widget_buy_view_buy_tips_tv);
        // The message view doubles as a retry button: a tap restarts the preview load, and
        // loadChapterContent ignores the tap while a load for the same chapter is running.
        loadingView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadChapterContent();
            }
        });
        globalLoadingView = findViewById(R.id.widget_buy_view_progress_loading);
        allBuyViewLayout = findViewById(R.id.widget_buy_view_buy_layout);
        preViewLayout = findViewById(R.id.widget_buy_view_preview_layout);
        batchBuyGridView = (ScrollbarGridView) findViewById(R.id.widget_buy_recharge_grid_view);
        batchBuyItemAdapter = new BatchBuyItemAdapter(getContext());
        batchBuyGridView.setAdapter(batchBuyItemAdapter);
        btnBuy2 = (TextView) findViewById(R.id.widget_buy_view_chapter_btn_v2_new);
        tvNewPrice = (TextView) findViewById(R.id.widget_buy_pay_need_new_tv);
        tvOldPrice = (TextView) findViewById(R.id.widget_buy_pay_need_old_tv);
        tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tvBuyChapterCount = (TextView) findViewById(R.id.widget_buy_view_price_buy_chapter_count);
        if (clickListener != null) {
            btnBuy2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DroidUtil.reportEventWithKeyValue("Read_Single_Click", btnBuy2.getText().toString() + DroidUtil.getBookTypeSuffix(curBook));
                    StatUploader.addToDB(getMySR(ActionType.click, null, "购买_button").addParamForAction("title", btnBuy2.getText()));
                    DroidUtil.reportEventWithKeyValue("Read_Single_Pur_Click", btnBuy2.getText().toString());
                    // curBatchBuyItem stays null until fillData has run, so a tap before then only
                    // reports the click.
                    if (curBatchBuyItem != null) {
                        clickListener.onBatchBuyClick2(v, curBatchBuyItem);
                    }
                }
            });
            cbAutoBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    clickListener.setAutoBuy(isChecked);
                }
            });
            // Opens the batch download screen starting at the current chapter and hides the batch
            // dialog. Nothing happens when the chapter list is empty or the host is not a
            // SignleBuyActivity. The result comes back to that activity's onActivityResult under
            // the request code below.
            v_layoutCustomBuy.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selIndex = getSelIndex();
                    BookChapter bookChapter = getOnLineChapterInfoBySelIndex(selIndex);
                    Context context = getContext();
                    if (bookChapter != null && context instanceof SignleBuyActivity) {
                        StatUploader.addToDB(getMySR(ActionType.click, null, "自定义章节_button"));
                        SignleBuyActivity signleBuyActivity = (SignleBuyActivity) context;
                        Intent intent = BatchDownloadActivity.newIntentByChapterId(context, curBook, bookChapter.getId());
                        signleBuyActivity.startActivityForResult(intent, 41393);
                        signleBuyActivity.hideBatchDialog();
                    }
                }
            });
            v_layoutFreeRead.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatUploader.addToDB(getMySR(ActionType.click, null, "免费读本书_button"));
                    clickListener.onWatchAdClick(view, getChapterInfo(), null);
                }
            });
            v_layoutTimeDiscount.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatUploader.addToDB(getMySR(ActionType.click, null, "限时充值折扣_button"));
                    clickListener.onPayClick(getChapterInfo());
                }
            });
            v_layoutTotalAward.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatUploader.addToDB(getMySR(ActionType.click, null, "领取累计充值奖励_button"));
                    clickListener.onPayClick(getChapterInfo());//累计充值
                }
            });
        }

        ivInviteView = (ImageView) findViewById(R.id.cs_invite_banner_iv);//邀请码广告条
        if (ivInviteView != null) {
            ivInviteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (curBook != null) {
                        StatUploader.addToDB(getBannerSR(ActionType.click, null));
                        BatchDownloadActivity.openInvitationExplain(ivInviteView.getContext(), curBook.getBookTitle(), curBook.getBookID());
                    }
                }
            });
            // Posting defers the work until after layout, when the width is known. The height
            // keeps a 990:120 ratio; for example, a width of 1080 gives 1080 * 120 / 990 = 130.9,
            // rounded to 131. The result is cached in invite_view_height as a fallback for
            // getInvite_view_height.
            ivInviteView.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        int width = ivInviteView.getWidth();
                        if (width > 0) {
                            int divide = 990;
                            int divisor = 120;
                            int height = Math.round((width * divisor) * 1.0f / divide);
                            invite_view_height = height;
                            BitmapUtils.setLayoutParamsByPX(ivInviteView, width, height);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
            AppConfig3 ac = AppPreferences.getUmengConfig();
            String inviteImageUrl = null;
            if (ac != null) {
                inviteImageUrl = ac.getA22();
            }
            // The banner is shown only when the config's getA22 value is non-empty; otherwise it
            // is removed from layout.
            if (StringUtil.isNotEmpty(inviteImageUrl)) {
                ImageLoaderUtil.displayPubImageRes(inviteImageUrl, ivInviteView, R.drawable.ic_book_default_hor);
                ivInviteView.setVisibility(VISIBLE);
            } else {
                ivInviteView.setVisibility(GONE);
            }
        }
        backUnlock = findViewById(R.id.widget_buy_view_back_unlock_iv);
        payLayoutNew2 = findViewById(R.id.widget_buy_view_new_bottom_layout);
        rechargeView = findViewById(R.id.widget_buy_view_new_bottom_pay_layout);
        // Slides the pay layout down by its own height and hides it at the end. It then re-enables
        // the video and recharge controls that the recharge click disabled, and switches the host
        // to mode 2 (video).
        backUnlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                backUnlock.setVisibility(INVISIBLE);
                // The height is read at tap time; if the layout has not been measured it is 0 and
                // the slide moves nothing before the view is hidden.
                final int height = payLayoutNew.getHeight();
                final ValueAnimator endView = ObjectAnimator.ofFloat(payLayoutNew, "translationY", new float[]{0, height});
                endView.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        payLayoutNew.setVisibility(INVISIBLE);
                        videoView.setEnabled(true);
                        rechargeView.setEnabled(true);
                        resetContextUIType(2);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                endView.start();
            }
        });
        // Both entry controls are disabled first, so repeated taps cannot start overlapping
        // slide-ins; only the backUnlock animation's end enables them again. The pay layout slides
        // from its height to 0 and becomes visible at animation start, so it is seen while moving.
        rechargeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                videoView.setEnabled(false);
                rechargeView.setEnabled(false);
                final int height = payLayoutNew.getHeight();
                final ValueAnimator endView = ObjectAnimator.ofFloat(payLayoutNew, "translationY", new float[]{height, 0});
                endView.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        payLayoutNew.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        backUnlock.setVisibility(VISIBLE);
                        resetContextUIType(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                endView.start();
                if (clickListener != null) {
                    clickListener.onRechargeClick(v);
                }
                // An empty map is passed, so getMySR serializes it with Gson and the record
                // carries "{}" as its action parameters.
                Map<String, String> ext = new HashMap<>(1);
                StatUploader.addToDB(getMySR(ActionType.click, ext, "购买章节_button"));
            }
        });
        videoView = findViewById(R.id.widget_buy_view_new_bottom_no_pay_layout);
        videoNumber = (TextView) findViewById(R.id.widget_buy_view_new_bottom_no_pay_number);
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The tag carries the current chapter index, so the listener can tell which
                    // chapter the video unlock is for.
                    v.setTag(Integer.valueOf(chapterIndex));
                    clickListener.onWatchVideoClick(v);
                }
            }
        });

        // findActivity resolves the hosting activity from a view; when it is not a
        // SignleBuyActivity, isUnlockType keeps its false default.
        Activity activity = HotBook4ReadHolder.findActivity(rechargeView);
        if (activity instanceof SignleBuyActivity) {
            isUnlockType = ((SignleBuyActivity) activity).getPayType() == 2;
        }
    }

    /**
     * 重置解锁跟充值的UI状态
     *
     * @param type 1：充值  2：看视频
     */
    private void resetContextUIType(int type) {
        // Does nothing unless the view sits in a SignleBuyActivity; otherwise it calls
        // updateModeView with the type and then onStart2 on that activity, in that order.
        Activity ac = HotBook4ReadHolder.findActivity(rechargeView);
        if (ac instanceof SignleBuyActivity) {
            SignleBuyActivity signleBuyActivity = (SignleBuyActivity) ac;
            signleBuyActivity.updateModeView(type);
            signleBuyActivity.onStart2();
        }
    }

    public BookChapter getChapterInfo() {
        return chapterInfo;
    }

    /**
     * 设置每次购买的章节对象
     */
    public void setChapterInfo(BookChapter chapterInfo, int selIndex) {
        // Clearing first means the view records describe only the chapter being shown. initView
        // must run before updateUI, which dereferences the bound views. The button text is read
        // afterwards, so the record's title is the label that updatePayLayout just chose.
        srViewMap.clear();
        this.chapterInfo = chapterInfo;
        this.chapterIndex = selIndex;
        initView();
        updateUI();
        StatRecord statRecord = getMySR(ActionType.view, null, "购买_button").addParamForAction("title", btnBuy2.getText());
        DroidUtil.reportEventWithKeyValue("Read_Single_Pur_PV", btnBuy2.getText().toString());
        if (chapterInfo != null) {
            statRecord.addParamForAction("chapterName", chapterInfo.getName());
        }
        srViewMap.put(statRecord.getTarget(), statRecord);
    }


    /**
     * Appends a colored tag at 0.8 of the text size to the view's current text. A VIP book gets
     * the VIP-only tag. A book without hasYouHui, or with book tag 4, gets the VIP 80% tag. Any
     * other book gets two spaces. For example, "购买" on a VIP book becomes "购买 （VIP专享）", and both
     * spans cover the last 8 characters. Nothing changes when book is null or needChangeStype is
     * false.
     */
    public static void setStyleText(boolean needChangeStype, TextView textView, Book book) {
        if (book == null) {
            return;
        }
        if (!needChangeStype) {
            return;
        }
        String tag = "  ";
        if (book.isVip()) {
            tag = " （VIP专享）";
        } else if (!book.hasYouHui() || book.getBookTag() == 4) {
            tag = " （VIP专享8折优惠）";
        }
        int helpcolor = -547785;
        String curText = textView.getText().toString() + tag;
        SpannableStringBuilder ssb = null;
        ssb = new SpannableStringBuilder(curText);
        // Span bounds are measured from the end, so they cover exactly the appended tag whatever
        // the original text length.
        ssb.setSpan(new ForegroundColorSpan(helpcolor), curText.length() - tag.length(), curText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(0.8f), curText.length() - tag.length(), curText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ssb);
    }


    /**
     * 购买项的价格信息
     */
    public static class PriceInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private int newPrice;// 实付价格

        private int oldPrice;// 原始价格

        /**
         * A fraction that bindValue multiplies by 10 to build the discount label (0.8 gives "8折");
         * 0 or below means no discount.
         */
        private float discount;// 折扣力度

        /**
         * Set by abcd to the original price minus the pay amount; bindValue shows it as coupon
         * text when positive, and fillData shows the custom result's value in tvMaxNum.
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

    View layoutDiscount;//折扣布局

    CheckBox cbAutoBuy;

    TextView tvChapterName;

    /**
     * Requires chapterInfo to be set and initView to have run. When the book has a discount, the
     * book's discount gold number replaces the chapter's own coin price; for example, coin 30 with
     * a discount gold number of 20 shows "20金币".
     */
    public void updateUI() {
        tvChapterName.setText(chapterInfo.getName());
        int chapterPrice = chapterInfo.getCoin();
        if (curBook != null && curBook.hasDiscount()) {
            chapterPrice = curBook.getDiscountGoldNum();
        }
        String priceStr = String.format(Locale.getDefault(), "%d金币", chapterPrice);
        tvChapterPrice.setText(priceStr);
        List<BookChapter> bookChapterList = new ArrayList<BookChapter>();
        bookChapterList.add(chapterInfo);
        int totalGoldNum = chapterPrice;
        R2aActivity.calcPayNum(bookChapterList, totalGoldNum, curBook);
        // setChecked fires the auto-buy listener when the state changes, so if clickListener was
        // set during initView this also pushes the value through setAutoBuy.
        cbAutoBuy.setChecked(SignleBuyActivity.checkSelfValid());
        loadChapterContent();
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        int limitNum = 0;
        int coupon = 0;//代金券数量
        if (userInfo2 != null) {
            // Gold is stored fractionally and rounded for display; with no user info both balance
            // figures stay 0.
            limitNum = Math.round(userInfo2.getAndroidGoldNum());
            coupon = userInfo2.getCoupon();
        }
        String gloumStr = String.format(Locale.getDefault(), "余额：%d  金币 + %d  代金券", limitNum, coupon);
        tvUserGoldNum.setText(gloumStr);
        try {
            if (getContext() instanceof SignleBuyActivity) {
                SignleBuyActivity signleBuyActivity = (SignleBuyActivity) getContext();
                Book book = curBook;
                // The chapter counts as ready when its local .dat file exists, is a regular file
                // and holds more than 10 bytes, or when its id is a key in the map returned by
                // checkPhoneBinding(). A ready chapter hides the loading and preview views;
                // otherwise both are shown. Any exception here is printed and the visibility stays
                // as it was.
                File chapterFile = new File(PathUtil.getOnlineDatPath(book.getBookID(), chapterInfo.getId()));
                boolean isBookExist = chapterFile.exists() && chapterFile.isFile() && chapterFile.length() > 10;
                boolean isInBuyMap = (signleBuyActivity.checkPhoneBinding() != null) && (signleBuyActivity.checkPhoneBinding().containsKey(chapterInfo.getId()));
                if (isBookExist || isInBuyMap) {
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

        Activity ac = HotBook4ReadHolder.findActivity(this);
        if (ac instanceof SignleBuyActivity) {
            SignleBuyActivity activity = (SignleBuyActivity) ac;
            // Pay type 2 is video-unlock mode: the pay layout and back control are hidden, view
            // records for both mode buttons are tagged with temporary page type 2, and the
            // remaining count from getBuyModeName fills the label's %d.
            if (activity.getPayType() == 2) {
                //看视频
                StatRecord videoView = getMySR(ActionType.view, null, "看视频解锁章节_button").setTempPageType(2);
                StatRecord buyView = getMySR(ActionType.view, null, "购买章节_button").setTempPageType(2);
                srViewMap.put(videoView.getTarget(), videoView);
                srViewMap.put(buyView.getTarget(), buyView);
                backUnlock.setVisibility(INVISIBLE);
                payLayoutNew.setVisibility(INVISIBLE);
                String buyModeName = String.format(Locale.getDefault(), "看视频解锁章节（剩余%d次）", activity.getBuyModeName());
                videoNumber.setText(buyModeName);
            } else {//充值
                payLayoutNew.setVisibility(VISIBLE);
                if (isUnlockType) {
                    backUnlock.setVisibility(VISIBLE);
                } else {
                    backUnlock.setVisibility(INVISIBLE);
                }
            }
        }
        // Runs last, so the option grid and pay area are built after the price, balance and mode
        // views are set.
        fillData();
    }


    /**
     * Lets the host refresh the balance line after it changes; nothing happens before initView has
     * bound the view or before a chapter is set.
     */
    void updateUserGoldNubmer(int limitNum, int coupon) {
        if (tvUserGoldNum != null) {
            if (chapterInfo != null) {
                String couponStr = " + " + coupon + "  代金券";
                tvUserGoldNum.setText("余额：" + limitNum + " 金币" + couponStr);
            }
        }
    }

    TextView loadingView;

    /**
     * 获取章节内容
     */

    private void loadChapterContent() {
        // isLoading is set only in onPreExecute and cleared in onFinally of the latest task. It
        // stops a new task for the same chapter while one is running.
        if (isLoading && loadingChapter == chapterInfo) {
            return;
        }
        // taskChapter pins the chapter this task was started for. Each callback compares it with
        // loadingChapter, so a newer chapter's task is the only one that updates the preview text.
        loadingChapter = chapterInfo;
        final BookChapter taskChapter = chapterInfo;
        // The task is keyed by chapter id; onSuccess passes the result, cast to String, into
        // onContentLoaded.
        ChapterContentTask chapterContentTask = new ChapterContentTask(chapterInfo.getId()) {
            @Override
            protected void onSuccess(Object t) {
                onContentLoaded((String) t);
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
                    // The name comes from the current chapterInfo at callback time, not from
                    // taskChapter.
                    buyTipsView.setText("加载中...", chapterInfo.getName());
                }
            }

            protected void onContentLoaded(String str) {
                super.onSuccess(str);
                Logger.e(TAG, "onSuccess(" + getChapterId() + "),result=" + str);
                if (buyTipsView != null && taskChapter == loadingChapter) {
                    buyTipsView.setText(str, chapterInfo.getName());
                }
            }

            ;

            @Override
            protected void onException(Exception e) {
                super.onException(e);
                Logger.e(TAG, "onException(" + getChapterId() + "),error=" + ErrorUtils.getStackTrace(e));
                if (buyTipsView != null && taskChapter == loadingChapter) {
                    buyTipsView.setText("章节预览内容加载失败!", chapterInfo.getName());
                }
            }

            ;

            @Override
            protected void onFinally() {
                super.onFinally();
                Logger.e(TAG, "onFinally(" + getChapterId() + ")");
                // A stale task returns before clearing isLoading, so the flag belongs to the
                // latest task and the duplicate guard stays in force for it.
                if (taskChapter != loadingChapter) return;
                if (buyTipsView != null) {
                    // Only the loading placeholder is replaced; preview text or the failure
                    // message set by the other callbacks is left as it is.
                    if ("加载中...".equals(buyTipsView.getText())) {
                        buyTipsView.setText("加载完毕", chapterInfo.getName());
                    }
                }
                if (loadingView != null) {
                    // isLoaded() on the task picks the outcome: on success the retry view is
                    // hidden, with its text preset for a later retry; on failure it stays visible
                    // with the failure-and-retry text.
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

            ;
        };
        chapterContentTask.execute();
    }

    public boolean isLoading() {
        return isLoading;
    }


    private int getSelIndex() {
        return chapterIndex;
    }

    private int getChapterListSize() {
        return onLineChapterInfoList != null ? onLineChapterInfoList.size() : 0;
    }

    /**
     * Returns null only for a null or empty list; for a non-empty list the index must be within
     * its bounds, because List.get throws otherwise.
     */
    private BookChapter getOnLineChapterInfoBySelIndex(int selIndex) {
        if (onLineChapterInfoList == null || onLineChapterInfoList.size() == 0) {
            return null;
        }
        return this.onLineChapterInfoList.get(selIndex);
    }

    BatchBuyItem curBatchBuyItem;
    ScrollbarGridView batchBuyGridView;

    TextView tvNewPrice;

    TextView tvOldPrice;

    TextView tvBuyChapterCount;

    TextView tvUserGoldNum;

    TextView tvNeedPayDiscount;//底部需要支付的折扣

    PriceInfo customItemResult;//用户自定义价格

    TextView tvChapterPrice;//章节价格

    TextView tvChapterPriceDiscount;
    View v_layoutCustomBuy;//自定义布局

    /**
     * Rebuilds the option grid. It first finds the first chapter from the current one that must be
     * paid for, adds range options of 20, 50 and 100 chapters and a catch-all when enough chapters
     * follow, always puts a current-chapter option first and selects it, then refreshes the pay
     * area and records view statistics. Does nothing without a book.
     */
    private void fillData() {
        if (curBook == null) return;
        if (batchBuyItemAdapter == null) {
            batchBuyItemAdapter = new BatchBuyItemAdapter(getContext());
        }
        batchBuyItemAdapter.clearItems();
        int selIndex = getSelIndex();
        int chapterListSize = getChapterListSize();
        // For a book with a score of 0 or below, any chapter without a local file ends the scan,
        // whatever its coin price or bought state.
        boolean bookScore0 = curBook.getBookScore() <= 0;
        int maxLoadChapterIndex = -1;
        // Despite its name, maxLoadChapterIndex ends up as the first index at or after selIndex
        // that needs payment, or -1 when there is none.
        for (int index = selIndex; index < chapterListSize; ++index) {
            BookChapter bookChapter = getOnLineChapterInfoBySelIndex(index);
            if (bookChapter != null) {
                String chapterFilePath = bookChapter.getId() + ".dat";
                if (bookScore0 && !existFileMap.containsKey(chapterFilePath)) {
                    maxLoadChapterIndex = index;
                    break;
                } else if (bookChapter.getCoin() > 0
                        && !BookReadingActivityNew.isBought(bookChapter.getId())
                        && !existFileMap.containsKey(chapterFilePath)) {
                    maxLoadChapterIndex = index;
                    break;
                }
            }
        }
        // With nothing left to charge, no range options are added; only the whole-book custom
        // result is filled in.
        if (maxLoadChapterIndex == -1) {//没有要收费章节
            calcCustomResult();
        } else {
            if (curBook == null || curBook.notBatchBuy()) {
            } else {
                int totalSize = getChapterListSize();
                // Remaining chapters after the first chargeable one decide which ranges appear.
                // For example, with 150 chapters and the first charge at index 40, 109 remain, so
                // the 20, 50 and 100 options are all added and the catch-all is skipped. With 60
                // chapters and the first charge at 30, 29 remain, so only the 20 option is added,
                // plus a catch-all of 60 - 30 = 30 chapters.
                if (totalSize - 1 - maxLoadChapterIndex >= 20) {
                    int minSize = 20;
                    BatchBuyItem batchBuyItem = new BatchBuyItem("后" + minSize + getUnitByBook(), minSize, maxLoadChapterIndex);
                    ToggleStateHolder holder = new ToggleStateHolder(false);
                    batchBuyItemAdapter.addItem(batchBuyItem, holder);
                    // abcd collects up to minSize chargeable chapters from the first chargeable
                    // index to the end, skipping bought or local ones, so a range may hold fewer
                    // chapters than its label says.
                    PriceInfo priceInfo = abcd(minSize, maxLoadChapterIndex, totalSize - 1);
                    bindValue(batchBuyItem, priceInfo, curBook);
                    // Clearing after bindValue means the 20-chapter option never shows coupon
                    // text.
                    batchBuyItem.setCouponText("");
                }
                if (totalSize - 1 - maxLoadChapterIndex >= 50) {
                    int minSize = 50;
                    BatchBuyItem batchBuyItem = new BatchBuyItem("后" + minSize + getUnitByBook(), minSize, maxLoadChapterIndex);
                    ToggleStateHolder holder = new ToggleStateHolder(false);
                    batchBuyItemAdapter.addItem(batchBuyItem, holder);
                    PriceInfo priceInfo = abcd(minSize, maxLoadChapterIndex, totalSize - 1);
                    bindValue(batchBuyItem, priceInfo, curBook);
                }
                if (totalSize - 1 - maxLoadChapterIndex >= 100) {
                    int minSize = 100;
                    VipMembership vipMembership = AppPreferences.getVipInfo();

                    boolean isVipFree = curBook.isVip() && (vipMembership != null && vipMembership.getVipFreeTime() > 0);
                    ToggleStateHolder holder = new ToggleStateHolder(false);
                    // The 100-chapter option's holder is set expanded only for a book that is
                    // neither VIP-free for this user nor scored exactly 0.
                    if (isVipFree || curBook.getBookScore() == 0) {//VIP免费
                        holder.setExpanded(false);
                    } else {
                        holder.setExpanded(true);
                    }
                    BatchBuyItem batchBuyItem = new BatchBuyItem("后" + minSize + getUnitByBook(), minSize, maxLoadChapterIndex);
                    batchBuyItemAdapter.addItem(batchBuyItem, holder);
                    PriceInfo priceInfo = abcd(minSize, maxLoadChapterIndex, totalSize - 1);
                    bindValue(batchBuyItem, priceInfo, curBook);
                }
                // The catch-all covers every chapter from the first chargeable one to the end, and
                // is added only while fewer than three range options exist.
                if (totalSize - maxLoadChapterIndex > 0 && batchBuyItemAdapter.getCount() < 3) {
                    int minSize = (totalSize - maxLoadChapterIndex);
                    BatchBuyItem batchBuyItem = new BatchBuyItem("后" + minSize + getUnitByBook(), minSize, maxLoadChapterIndex);
                    ToggleStateHolder holder = new ToggleStateHolder(false);
                    batchBuyItemAdapter.addItem(batchBuyItem, holder);
                    PriceInfo priceInfo = abcd(minSize, maxLoadChapterIndex, totalSize - 1);
                    bindValue(batchBuyItem, priceInfo, curBook);
                }
                //更新最多可用多少代金券文本
                calcCustomResult();
            }
        }
        // Runs on every path, including when nothing is chargeable. The single-chapter option is
        // inserted at position 0 with an enabled holder and becomes curBatchBuyItem, so the buy
        // button defaults to it.
        BatchBuyItem batchBuyItem = new BatchBuyItem("本" + getUnitByBook(), 1, selIndex);
        ToggleStateHolder holder = new ToggleStateHolder(true);
        batchBuyItemAdapter.addItem(0, batchBuyItem, holder);
        // When the current chapter itself is free, bought or local, abcd keeps scanning forward
        // and prices the next chargeable chapter; with none left, the option is priced at 0.
        PriceInfo priceInfo = abcd(1, selIndex, getChapterListSize() - 1);
        bindValue(batchBuyItem, priceInfo, curBook);
        //默认选中本章
        this.curBatchBuyItem = batchBuyItem;

        if (curBook.isVip() && curBook.getBookScore() > 0) {
            VipMembership vipMembership = AppPreferences.getVipInfo();
            boolean isVipUser = (vipMembership != null && vipMembership.getVipFreeTime() > 0);
            if (isVipUser) {//VIP用户
            }
        }
        // The adapter is set again and the column count later equals the item count, so all
        // options sit in one row.
        batchBuyGridView.setAdapter(batchBuyItemAdapter);
        batchBuyItemAdapter.notifyDataSetChanged();
        batchBuyGridView.setOnItemClickListener(this);
        updatePayLayout();

        // Item records use the target plus the item text as their key, so each option keeps its
        // own entry, while the other records are keyed by target alone.
        for (int i = 0; i < batchBuyItemAdapter.getCount(); i++) {
            BatchBuyItem item = (BatchBuyItem) batchBuyItemAdapter.getItem(i).getData();
            StatRecord statRecord2 = getMySR(ActionType.view, null, "购买章节数_item").addParamForAction("itemName", item.getText());
            String key_txt = statRecord2.getTarget() + "_" + item.getText();
            srViewMap.put(key_txt, statRecord2);
            DroidUtil.reportEventWithKeyValue("Read_Single_Item_PV", item.getText());
        }

        // Uses the pay config cached by LoadPayTypeTask; when it holds a value the total-award row
        // is hidden.
        onPayTypeLoadSuccess(LoadPayTypeTask.payTypeCache.get(), null);
        batchBuyGridView.setNumColumns(batchBuyItemAdapter.getCount());
        buyTipsView.reDrawCanvas();


        // customItemResult is filled once by calcCustomResult, so this shows the whole-book coupon
        // figure from the first computation.
        if (customItemResult != null) {
            tvMaxNum.setText(customItemResult.getCoupon() + "");
        }

        StatRecord sr1 = getMySR(ActionType.view, null, "自定义章节_button");
        srViewMap.put(sr1.getTarget(), sr1);

        // These view records are added only for rows that are visible at this point.
        if (v_layoutFreeRead.getVisibility() == View.VISIBLE) {
            StatRecord sr = getMySR(ActionType.view, null, "免费读本书_button");
            srViewMap.put(sr.getTarget(), sr);
        }
        if (v_layoutTimeDiscount.getVisibility() == View.VISIBLE) {
            StatRecord sr = getMySR(ActionType.view, null, "限时充值折扣_button");
            srViewMap.put(sr.getTarget(), sr);
        }
        if (v_layoutTotalAward.getVisibility() == View.VISIBLE) {
            StatRecord sr = getMySR(ActionType.view, null, "领取累计充值奖励_button");
            srViewMap.put(sr.getTarget(), sr);
        }
    }

    /**
     * Keyed by record target; a later put with the same key replaces the earlier record.
     * setChapterInfo clears it for each chapter.
     */
    private final Map<String, StatRecord> srViewMap = new HashMap<>();

    /**
     * Returns a new list of the current records, so the caller's list does not change with later
     * puts.
     */
    public List<StatRecord> getBuyItemViewStatRecordList() {
        return new ArrayList<>(srViewMap.values());
    }

    /**
     * Copies prices onto the item and builds its labels. A VIP user on a VIP book gets no coupon
     * text; otherwise a positive coupon value is shown. The discount label is the discount times
     * 10: 0.8 becomes 8.0, which rounds to itself and gives "8折"; 0.75 becomes 7.5, which rounds
     * to 8 and differs, so the decimal form "7.5折" is used. "(VIP专享)" is appended only for exactly
     * 8 with a VIP user.
     */
    public static void bindValue(BatchBuyItem batchBuyItem, PriceInfo priceInfo, Book book) {
        if (batchBuyItem == null || priceInfo == null) return;
        batchBuyItem.setNewPrice(priceInfo.getNewPrice());
        batchBuyItem.setOldPrice(priceInfo.getOldPrice());
        VipMembership vipMembership = AppPreferences.getVipInfo();
        boolean isVipUser = (vipMembership != null && vipMembership.getVipFreeTime() > 0);
        if (book != null && book.isVip() && isVipUser) {//VIP用户
            batchBuyItem.setCouponText("");
        } else {
            if (priceInfo.getCoupon() > 0) {
                batchBuyItem.setCouponText(String.valueOf(priceInfo.getCoupon()));
            } else {
                batchBuyItem.setCouponText("");
            }
        }
        float d = priceInfo.getDiscount() * 10f;
        if (d > 0) {//表示有折扣
            int t1 = (int) (0.5f + d);
            String tmp = "";
            if (d == t1) {
                tmp += t1;
            } else {
                tmp += d;
            }
            tmp += "折";
            if (d == 8 && isVipUser) {
                tmp += "(VIP专享)";
            }
            batchBuyItem.setDiscountText(tmp);
        } else {
            batchBuyItem.setDiscountText("");
        }
    }

    private static final String TAG = "BuyView";

    /**
     * Walks indexes selIndex to maxSelIndex and collects chapters with a positive coin price that
     * are neither bought nor stored locally, stopping once selSize are gathered. Their coin sum is
     * the old price; calcBatchPayInfo gives the pay amount and discount, and the coupon is the
     * difference. For example, three chapters of 10 coins total 30; a pay amount of 24 leaves a
     * coupon of 6. With none collected, the old price is 0.
     */
    private PriceInfo abcd(int selSize, int selIndex, int maxSelIndex) {
        List<BookChapter> chapterList = new ArrayList<BookChapter>();
        int totalGoldNum = 0;
        for (int i = selIndex; i <= maxSelIndex; ++i) {
            BookChapter item = getOnLineChapterInfoBySelIndex(i);
            if (item != null && item.getCoin() > 0
                    && !BookReadingActivityNew.isBought(item.getId())) {
                String filename = item.getId() + ".dat";
                if (!existFileMap.containsKey(filename)) {
                    chapterList.add(item);
                    totalGoldNum += item.getCoin();
                    if (chapterList.size() >= selSize) {
                        break;
                    }
                }
            }
        }
        PurchaseInfo purchaseInfo = R2aActivity.calcBatchPayInfo(chapterList, totalGoldNum, curBook);
        int cany = purchaseInfo.getPayNum();
        int coupon = totalGoldNum - cany;
        PriceInfo priceInfo = new PriceInfo();
        priceInfo.setCoupon(coupon);
        priceInfo.setNewPrice(cany);
        priceInfo.setOldPrice(totalGoldNum);
        priceInfo.setDiscount(purchaseInfo.getDiscount());
        return priceInfo;
    }

    /**
     * Unit suffix for option labels such as "后20" plus the unit; empty when no book is set.
     */
    private String getUnitByBook() {
        if (curBook != null) {
            return curBook.getUnit1();
        }
        return "";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == batchBuyGridView) {
            BatchBuyItem batchBuyItem = (BatchBuyItem) batchBuyItemAdapter.getItem(position).getData();
            if (batchBuyItem == null) {
                return;
            }
            StatUploader.addToDB(getMySR(ActionType.click, null, "购买章节数_item").addParamForAction("itemName", batchBuyItem.getText()));
            DroidUtil.reportEventWithKeyValue("Read_Single_Item_Click", batchBuyItem.getText());
            curBatchBuyItem = batchBuyItem;
            for (int index = 0, size = batchBuyItemAdapter.getCount(); index < size; ++index) {
                ToggleStateHolder holder = (ToggleStateHolder) batchBuyItemAdapter.getItem(index).getState();
                if (index == position) {
                    holder.setEnabled(true);
                } else {
                    holder.setEnabled(false);
                }
            }
            batchBuyItemAdapter.notifyDataSetChanged();
            updatePayLayout();
        }
    }


    /**
     * Shows the selected option's prices. The struck-through old price is visible only when the
     * new price is lower. The button says the recharge-and-buy label when the pay amount is
     * positive and exceeds gold plus coupons; for example, 15 gold and 5 coupons against 24 gives
     * 20 < 24. A pay amount of 0 always shows the plain buy label.
     */
    private void updatePayLayout() {
        if (curBatchBuyItem == null) return;
        //界面更新

        tvChapterPrice.setText(curBatchBuyItem.getOldPrice() + "金币");

        int newPrice = curBatchBuyItem.getNewPrice();
        int oldPrice = curBatchBuyItem.getOldPrice();
        if (newPrice < oldPrice) {
            tvOldPrice.setVisibility(VISIBLE);
        } else {
            tvOldPrice.setVisibility(GONE);
        }
        tvNewPrice.setText(String.valueOf(newPrice));
        tvOldPrice.setText(oldPrice + "金币");

        tvBuyChapterCount.setText("(" + curBatchBuyItem.getText() + ")");
        //金币不足显示充值并购买
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        int limitNum = 0;
        int coupon = 0;//代金券数量
        if (userInfo2 != null) {
            limitNum = Math.round(userInfo2.getAndroidGoldNum());
            coupon = userInfo2.getCoupon();
        }

        int payNum = curBatchBuyItem.getNewPrice();
        if (payNum > 0 && limitNum + coupon < payNum) {//金币不足
            btnBuy2.setText(tips);
        } else {
            btnBuy2.setText("购买");
        }

        // The discount row is shown only when bindValue produced a discount label.
        String discountNum = curBatchBuyItem.getDiscountText();
        if (StringUtil.isNotEmpty(discountNum)) {
            tvNeedPayDiscount.setText(discountNum);
            layoutDiscount.setVisibility(View.VISIBLE);
        } else {
            tvNeedPayDiscount.setText("");
            layoutDiscount.setVisibility(View.GONE);
        }
    }


    /**
     * Builds a record for the single-buy page; when hosted by SignleBuyActivity, the parent page
     * and behavior extras come from it. A non-null object is serialized with Gson as the action
     * parameters.
     */
    private final StatRecord getMySR(ActionType actionType, Object object, String target) {
        StatRecord result = StatRecord.getNewInstance();
        result.setPage(PageName.signle_buy.name());

        if (getContext() instanceof SignleBuyActivity) {
            SignleBuyActivity c = (SignleBuyActivity) getContext();
            result.setParentPage(c.getPageKey());
            result.addParamForPage(c.getBehaviorExtras());
        }

        if (object != null) {
            String actionParams = JsonUtil.getGson().toJson(object);
            result.setActionParams(actionParams);
        }
        result.setAction(actionType.name());
        result.setTarget(target);
        return result;
    }


    /**
     * Same as getMySR but for the banner page with a fixed target; the book id is added only when
     * the host is not a SignleBuyActivity.
     */
    private final StatRecord getBannerSR(ActionType actionType, Object object) {
        StatRecord result = StatRecord.getNewInstance();
        result.setPage(PageName.mfyd_banner_advert.name());

        if (getContext() instanceof SignleBuyActivity) {
            SignleBuyActivity c = (SignleBuyActivity) getContext();
            result.setParentPage(c.getPageKey());
            result.addParamForPage(c.getBehaviorExtras());
        } else if (this.curBook != null) {
            result.addParamForPage("book_id", this.curBook.getBookID());
        }

        if (object != null) {
            String actionParams = JsonUtil.getGson().toJson(object);
            result.setActionParams(actionParams);
        }
        result.setAction(actionType.name());
        result.setTarget("BANNER_button");
        return result;
    }


    ImageView ivInviteView;

    private int invite_view_height = 0;

    /**
     * Returns 0 when the banner is absent or not visible. Otherwise it prefers the measured
     * height, then the value cached by the layout post in initView, then a 40dp default, and each
     * chosen value is cached for the next call.
     */
    private int getInvite_view_height() {
        if (ivInviteView != null && ivInviteView.getVisibility() == View.VISIBLE) {
            int h = ivInviteView.getHeight();
            if (h > 0) {
                invite_view_height = h;
                return h;
            }
            if (invite_view_height > 0) {
                return invite_view_height;
            }
            try {
                invite_view_height = DensityUtil.dip2px(getContext(), 40);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return invite_view_height;
        }
        return 0;
    }

    private final int layout_height = 422;

    /**
     * A null config leaves the total-award row as it is; any loaded config hides it.
     */
    protected void onPayTypeLoadSuccess(RechargeConfig payTypeRes, Bundle savedInstanceState) {
        if (payTypeRes == null) return;
        v_layoutTotalAward.setVisibility(View.GONE);
    }

    /**
     * Computes the price of the whole book, from chapter 0 to the last, only the first time; later
     * calls keep that result even after the chapter or the bought state changes.
     */
    private void calcCustomResult() {
        if (customItemResult == null) {//用户自定义价格
            customItemResult = abcd(getChapterListSize(), 0, getChapterListSize() - 1);
        }
    }
}
