/*
 * Callbacks from the purchase views to their host: buy, batch buy or download, auto-buy toggling,
 * coin balance, free reading and recharge rows.
 */
package com.pelverix.core.signlebuy;

import android.os.Bundle;
import android.view.View;

import com.pelverix.model.BatchBuyItem;
import com.pelverix.model.BookChapter;

public interface BuyViewClickListener {

    void onBuyClick(View v, BookChapter chapterInfo, Bundle bundle);

    void onItemClick2(View v, BatchBuyItem batchBuyItem);

    void onBatchBuy(BookChapter chapterInfo);

    /**
     * CartoonBuyView calls this with the checkbox's new state, from both the row click and direct
     * toggles.
     */
    void onAutoBuyChanged(boolean isChecked);

    void onBatchClick(View v, BookChapter chapterInfo, Bundle bundle);

    void onBatchDownload(BookChapter chapterInfo);

    void onCoinCountChanged(int goldCount);

    void onFreeReadClick(BookChapter chapterInfo);

    /**
     * rowType 1 is the recharge-discount row, 2 the total-award row.
     */
    void onRechargeClick(int rowType);
}
