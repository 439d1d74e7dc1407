/*
 * Shows the purchase panel for one comic chapter: chapter name, price with any discount, the
 * user's coin and coupon balance, an auto-buy checkbox, and buy and batch buttons, reporting user
 * actions through a BuyViewClickListener. The host must call setClickListener and setBook before
 * setChapterInfo. The first setChapterInfo looks up the child views and wires the click handlers
 * only once and only if a listener is already set, and updateUI reads the book id. Each
 * setChapterInfo refreshes all texts from the chapter, the book, and the VIP and user info in
 * AppPreferences; updateUserGoldNubmer and onRollChanged adjust parts of the panel later.
 */
package com.pelverix.core.signlebuy;

import commonutil.FileUtil2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.activity.R2aActivity;
import com.pelverix.activity.SignleBuyActivity;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 在线漫画购买视图
 *
 */
public class CartoonBuyView extends LinearLayout {

    TextView tvChapterName;
    TextView tvChapterPrice;
    TextView tvChapterPriceDiscount;
    TextView tvUserGoldNum;
    CheckBox cbAutoBuy;
    TextView btnBuy;
    View cbLayout;
    View allBuyViewLayout;
    View preViewLayout;
    ImageView preImageViewTopBottom;
    ImageView preImageViewLeftRight;
    TextView tvBatchBuy;
    /**
     * Label for VIP books without VIP free time; the batch button's click handler compares against
     * this text to choose between batch buy and batch download.
     */
    private final String openVipTips = "开通VIP免费阅读";
    /**
     * Buy button label when balance plus coupons falls short of the price.
     */
    private final String tips = "余额不足,充值并购买";
    private Book curBook;
    /**
     * Original price colors, captured on the first lookup so that updateUI can restore them after
     * showing the grey struck-through style.
     */
    private ColorStateList chapterPriceColors;

    private BuyViewClickListener clickListener;

    public void setClickListener(BuyViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setBook(Book curBook) {
        this.curBook = curBook;
    }

    public CartoonBuyView(Context context) {
        super(context);
    }

    public CartoonBuyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initView() {
        // Views are looked up once; later calls return here, so a listener set afterwards is never
        // attached to the buttons.
        if (this.tvChapterName != null) {
            return;
        }
        this.tvChapterName = (TextView) findViewById(R.id.widget_buy_view_chapter_name_tv);
        this.tvChapterPrice = (TextView) findViewById(R.id.widget_buy_view_price_tv);
        this.chapterPriceColors = this.tvChapterPrice.getTextColors();
        this.tvChapterPriceDiscount = (TextView) findViewById(R.id.widget_buy_view_price_tv_discount);
        this.tvUserGoldNum = (TextView) findViewById(R.id.widget_buy_view_coin_tv);
        this.cbAutoBuy = (CheckBox) findViewById(R.id.widget_buy_view_auto_check_box);
        this.btnBuy = (TextView) findViewById(R.id.widget_buy_view_chapter_btn);

        this.cbLayout = findViewById(R.id.widget_buy_view_auto_cb_layout);
        this.tvBatchBuy = (TextView) findViewById(R.id.widget_buy_view_for_batch_tv);
        this.preImageViewLeftRight = (ImageView) findViewById(R.id.widget_buy_view_cartoon_pre_iv_left_and_right);
        this.preImageViewTopBottom = (ImageView) findViewById(R.id.widget_buy_view_cartoon_pre_iv_top_and_bottom);
        this.allBuyViewLayout = findViewById(R.id.widget_buy_view_buy_layout);
        this.preViewLayout = findViewById(R.id.widget_buy_view_preview_layout);

        // Without a listener no click handlers are set, and the visibility checks below are
        // skipped as well.
        if (this.clickListener != null) {
            this.btnBuy.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The analytics value combines the button's current text with the book-type
                    // suffix, so it records which label was tapped.
                    DroidUtil.reportEventWithKeyValue("Read_Single_Click", btnBuy.getText().toString() + DroidUtil.getBookTypeSuffix(curBook));
                    Bundle bundle = new Bundle();
                    // The host receives the checkbox state under the key is_checked.
                    bundle.putBoolean("is_checked", cbAutoBuy.isChecked());
                    clickListener.onBuyClick(v, getChapterInfo(), bundle);
                }
            });
            this.cbLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean isChecked = !cbAutoBuy.isChecked();
                    // The listener is detached so that the new state is reported only once, below.
                    cbAutoBuy.setOnCheckedChangeListener(null);
                    cbAutoBuy.setChecked(isChecked);
                    cbAutoBuy.setOnCheckedChangeListener(checkedListener);
                    clickListener.onAutoBuyChanged(isChecked);
                }
            });
            this.tvBatchBuy.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DroidUtil.reportEventWithKeyValue("Read_Single_Click", tvBatchBuy.getText().toString() + DroidUtil.getBookTypeSuffix(curBook));
                    // The current label decides the action: the open-VIP text leads to onBatchBuy,
                    // and any other label, such as 批量下载, leads to onBatchDownload.
                    if (openVipTips.equals(tvBatchBuy.getText().toString())) {
                        clickListener.onBatchBuy(getChapterInfo());
                    } else {
                        clickListener.onBatchDownload(getChapterInfo());
                    }
                }
            });

            // Discounted books, free books and users with global free access get no batch button.
            if (curBook != null)
                if (curBook.hasDiscount() || curBook.hasFree() || UserInfo2.hasGlobalFree())
                    this.tvBatchBuy.setVisibility(GONE);
            try {
                // Only inside SignleBuyActivity: if the chapter's downloaded file exists with more
                // than 10 bytes, or its id is in the map from checkPhoneBinding, the buy and
                // preview layouts are hidden; otherwise both are shown.
                if (this.allBuyViewLayout.getContext() instanceof SignleBuyActivity) {
                    SignleBuyActivity cartoonRead = (SignleBuyActivity) this.allBuyViewLayout.getContext();
                    File cartoonFile = new File(PathUtil.getOnlineDatPath(this.curBook.getBookID(), chapterInfo.getId()));
                    boolean pathExist = cartoonFile.exists() && cartoonFile.isFile() && cartoonFile.length() > 10;
                    boolean alreadyBuy = cartoonRead.checkPhoneBinding() != null && cartoonRead.checkPhoneBinding().containsKey(chapterInfo.getId());
                    if (pathExist || alreadyBuy) {
                        this.allBuyViewLayout.setVisibility(GONE);
                        this.preViewLayout.setVisibility(GONE);
                    } else {
                        this.allBuyViewLayout.setVisibility(VISIBLE);
                        this.preViewLayout.setVisibility(VISIBLE);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a null book, leaves the layouts' visibility as it was.
                e.printStackTrace();
            }
        }

    }


    public BookChapter getChapterInfo() {
        return chapterInfo;
    }

    private BookChapter chapterInfo;

    public void setChapterInfo(BookChapter chapterInfo) {
        // The chapter is stored before initView, which reads it in the download check.
        this.chapterInfo = chapterInfo;
        initView();
        updateUI();
    }

    /**
     * 为true时，在文字后追加（VIP专享），并改变其颜色和大小
     */
    public static void setStyleText(boolean isVipUser, TextView chapterPrice) {
        // Non-VIP users see the price text unchanged.
        if (!isVipUser)
            return;
        String value = chapterPrice.getText().toString() + " （VIP专享）";
        SpannableStringBuilder builder = new SpannableStringBuilder(value);
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(0xFFF7A437);
        // The appended suffix " （VIP专享）" is 8 characters including the leading space, so the color
        // span and the 0.8 size span cover exactly that suffix and not the price.
        builder.setSpan(foregroundSpan, value.length() - 8, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
        builder.setSpan(sizeSpan, value.length() - 8, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chapterPrice.setText(builder);
    }

    private void updateUI() {
        this.tvChapterName.setText(chapterInfo.getName());
        // The shown price is the chapter's coin price, replaced by the book-wide discount price
        // when the book has a discount.
        int originalCoin = chapterInfo.getCoin();
        if (curBook != null && curBook.hasDiscount()) {
            originalCoin = curBook.getDiscountGoldNum();
        }

        VipMembership info = AppPreferences.getVipInfo();
        long vipTime = 0;
        if (info != null) {
            vipTime = info.getVipFreeTime();
        }

        this.tvChapterPrice.setText(originalCoin + "金币");
        List<BookChapter> chapterInfos = new ArrayList<BookChapter>();
        chapterInfos.add(chapterInfo);
        // calcPayNum gets a one-chapter list; when its result differs from the shown price, e.g.
        // 16 against 20, the 20 is struck through in grey and 16金币 appears beside it.
        int discountCoin = R2aActivity.calcPayNum(chapterInfos, originalCoin, curBook);
        if (originalCoin == discountCoin) {
            Paint pricePaint = this.tvChapterPrice.getPaint();
            // Equal prices clear the strike-through flag, restore the saved colors and hide the
            // discount text, undoing any earlier discounted state.
            pricePaint.setFlags(pricePaint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            this.tvChapterPrice.setTextColor(this.chapterPriceColors);
            this.tvChapterPriceDiscount.setVisibility(GONE);
        } else {
            Paint pricePaint = this.tvChapterPrice.getPaint();
            pricePaint.setFlags(pricePaint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            this.tvChapterPrice.setTextColor(getResources().getColor(R.color.col_919191));
            // The VIP suffix is added only while the VIP free time is positive.
            boolean vipTimeRemain = (vipTime > 0);
            this.tvChapterPriceDiscount.setVisibility(VISIBLE);
            this.tvChapterPriceDiscount.setText(String.format(Locale.getDefault(), "%d金币", discountCoin));
            setStyleText(vipTimeRemain, this.tvChapterPriceDiscount);
        }


        // Auto-buy defaults to on; a stored choice is read only when the book's auto-buy flag file
        // exists.
        boolean autoBuy = true;
        if (FileUtil2.fileExist(PathUtil.getBuyFlagAutoPath(curBook.getBookID()))) {
            autoBuy = PathUtil.isAutoBuy(curBook.getBookID());
        }
        // The listener is detached while setting the state, so the programmatic change does not
        // reach onAutoBuyChanged.
        this.cbAutoBuy.setOnCheckedChangeListener(null);
        this.cbAutoBuy.setChecked(autoBuy);
        this.cbAutoBuy.setOnCheckedChangeListener(checkedListener);

        UserInfo2 info2 = AppPreferences.getUserInfo();
        int goldCount = 0;
        int couponGoldCount = 0;
        if (info2 != null) {
            // Gold is rounded to the nearest whole coin; with no user info both counts stay 0.
            goldCount = Math.round(info2.getAndroidGoldNum());
            couponGoldCount = info2.getCoupon();
        }

        this.tvUserGoldNum.setText("余额：" + goldCount + "  金币" + " + " + couponGoldCount + "  代金券");

        int goldComparedCoin = chapterInfo.getCoin();
        if (curBook != null && curBook.hasDiscount()) {
            goldComparedCoin = curBook.getDiscountGoldNum();
        }

        // Coupons count toward the balance; e.g. price 20 with 12 coins and 5 coupons gives 17,
        // below 20, so the button asks the user to recharge. A price of 0 never does.
        if ((goldComparedCoin > 0) && (goldCount + couponGoldCount < goldComparedCoin)) {
            this.btnBuy.setText(tips);
        } else {
            // With no book the button keeps its previous label.
            if (curBook != null) this.btnBuy.setText("购买本" + curBook.getUnit1());
        }

        if (curBook != null && curBook.isVip()) {
            // A VIP book offers batch download to users with VIP free time and the open-VIP prompt
            // to others.
            boolean vipFree = false;
            if (info != null) {
                vipFree = info.getVipFreeTime() > 0;
            }
            if (vipFree) {
                this.tvBatchBuy.setText("批量下载");
            } else {
                this.tvBatchBuy.setText(openVipTips);
            }
        } else {
            // Non-VIP books show the button with its existing label, which the click handler
            // treats as download.
            this.tvBatchBuy.setVisibility(VISIBLE);
        }
        // Checked last, so a discount, a free book or global free status hides the button even
        // after the line above shows it.
        if (curBook != null && (curBook.hasDiscount() || curBook.hasFree() || UserInfo2.hasGlobalFree())) {
            this.tvBatchBuy.setVisibility(GONE);
        }
    }

    /**
     * 更新金币数量视图（视图中包括左侧金币数量和右侧按钮文本）
     *
     * @param goldCount       当前金币数量
     * @param couponGoldCount 当前代金券数量
     */
    public void updateUserGoldNubmer(int goldCount, int couponGoldCount) {
        // Does nothing until setChapterInfo has run, since it needs the views and the chapter
        // price.
        if (this.tvUserGoldNum != null && chapterInfo != null) {
            String coupon = " + " + couponGoldCount + "  代金券";
            this.tvUserGoldNum.setText("余额：" + goldCount + " 金币" + coupon);
            int goldComparedCoin = chapterInfo.getCoin();
            if (curBook != null && curBook.hasDiscount()) {
                goldComparedCoin = curBook.getDiscountGoldNum();
            }
            // Same threshold as updateUI, but the affordable label is always 购买本章 rather than the
            // book's unit.
            if ((goldComparedCoin > 0) && (goldCount + couponGoldCount < goldComparedCoin)) {
                this.btnBuy.setText(tips);
            } else {
                this.btnBuy.setText("购买本章");
            }
        }
    }

    /**
     * 按翻页方向切换预览图
     */
    public void onRollChanged(boolean isVerticalRoll) {
        // The image views exist only after setChapterInfo; one of the two preview images is shown
        // and the other removed from layout.
        if (isVerticalRoll) {
            this.preImageViewTopBottom.setVisibility(View.VISIBLE);
            this.preImageViewLeftRight.setVisibility(View.GONE);
        } else {
            this.preImageViewLeftRight.setVisibility(View.VISIBLE);
            this.preImageViewTopBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Reports user toggles of the checkbox itself; code that sets the state programmatically
     * detaches it first. It calls clickListener directly, so a listener must be set before the
     * checkbox can change.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            clickListener.onAutoBuyChanged(isChecked);

        }
    };

}
