/*
 * Builds the purchase widget shown in the comic reader's list for a chapter that must be bought.
 * The constructor adopts the item view as a CartoonBuyView only when the context is also a
 * BuyViewClickListener, wiring clicks back to that context and passing it the reading activity's
 * book. renderAdv hands the bound BookChapter to the widget and then calls releaseResources. That
 * method refreshes the widget with the current browse mode and the stored user's gold and coupon
 * balances.
 */
package com.pelverix.cartoon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.activity.CartoonReadingActivity;
import com.pelverix.core.signlebuy.BuyViewClickListener;
import com.pelverix.core.signlebuy.CartoonBuyView;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;

/**
 * 漫画的购买widget
 */
public class BuyViewHolder extends CartoonViewHolder {

    /**
     * Stays null unless the item view is a CartoonBuyView and the context implements
     * BuyViewClickListener; renderAdv then does nothing.
     */
    CartoonBuyView buyView;

    public BuyViewHolder(View itemView, Context context, int screenWidth, int screenHeight) {
        super(itemView, context);
        BuyViewClickListener buyViewClickListener = null;
        if (context instanceof BuyViewClickListener) {
            buyViewClickListener = (BuyViewClickListener) context;
        }
        if (itemView instanceof CartoonBuyView) {
            if (buyViewClickListener != null) {
                buyView = (CartoonBuyView) itemView;
                buyView.setClickListener(buyViewClickListener);
                if (context instanceof CartoonReadingActivity) {
                    Book book = ((CartoonReadingActivity) context).getBook();
                    if (book != null) {
                        buyView.setBook(book);
                    }
                }


                // When the activity check fails, the widget is forced to a square as wide as the
                // screen, e.g. 1080 by 1080 on a 1080-pixel-wide screen.
                if (!CartoonReadingActivity.checkSelfValid()) {
                    ViewGroup.LayoutParams layoutParams = buyView.getLayoutParams();
                    layoutParams.width = screenWidth;
                    layoutParams.height = screenWidth;
                    // The parent is asked to lay out again so the changed size takes effect.
                    if (buyView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) buyView.getParent()).requestLayout();
                    }
                }

            }
        }
    }


    @Override
    protected void initView(View view) {

    }

    @Override
    protected void renderAdv() {
        if (buyView != null) {
            if (getAdvPos().getData() != null) {
                BookChapter bookChapter = (BookChapter) getAdvPos().getData();
                buyView.setChapterInfo(bookChapter);
                // Called right after the chapter is set so the widget also shows the current
                // browse mode and the balances.
                releaseResources();
            }
        }
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {
        // buyView is used without a check, so the widget must already be bound when this runs.
        boolean cartoonBrowseMode = AppPreferences.isCartoonBrowseMode();
        buyView.onRollChanged(cartoonBrowseMode);
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        if (null != userInfo2) {
            // The gold amount is rounded to the nearest whole number, e.g. 12.5 becomes 13;
            // without a stored user the balances are not updated.
            int userGold = Math.round(userInfo2.getAndroidGoldNum());
            int userCoupon = userInfo2.getCoupon();
            buyView.updateUserGoldNubmer(userGold, userCoupon);
        }
    }

    @Override
    protected void onDestroy() {

    }
}
