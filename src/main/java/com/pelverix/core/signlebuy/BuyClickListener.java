package com.pelverix.core.signlebuy;

import android.os.Bundle;
import android.view.View;

import com.pelverix.model.BatchBuyItem;
import com.pelverix.model.BookChapter;

/**
 * The buy page's answers to the clicks in a BuyView: buy, batch buy, auto buy, recharge, VIP and
 * the free ways to read a chapter.
 */
public interface BuyClickListener {

    void onBuyClick(View view, BookChapter chapter, Bundle extras);

    void onBatchBuyClick2(View view, BatchBuyItem batchBuyItem);

    void setAutoBuy(boolean autoBuy);

    void onWatchAdClick(View view, BookChapter chapter, Bundle bt);

    void onWatchVideoClick(View view);

    void onRechargeClick(View view);

    void onPayClick(BookChapter chapter);

    void openVip(BookChapter chapter);

    void openReader(int currentChapterIndex);

    int getCurrentChapterIndex();
}
