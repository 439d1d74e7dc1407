/*
 * Lists BookSummary items so that the row at position 0 uses item_book_list and every later row
 * uses item_vip_card_type2. Holder choice keys on viewType rather than position: viewType 0 gets a
 * BookListHolder switched to check mode, and any other value gets a VipCardTypeHolder.
 */
package com.pelverix.adapter;

import app.bookmodel.BookSummary;
import app.ui.holder.BookListHolder;
import app.ui.holder.VipCardTypeHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;

import java.util.Set;

/**
 * Vip卡类型列表
 */
public class VipCardTypeListAdapter extends NewBaseViewAdapter {
    public VipCardTypeListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookSummary.class, R.layout.item_book_list);
        addViewType(BookSummary.class, R.layout.item_vip_card_type2);
    }

    @Override
    protected AdvBaseView onCreateViewHolder(View itemView, Context context, int viewType, Object item) {
        AdvBaseView holder = null;
        // Any viewType other than 0 falls into the else branch, so a third layout registered later
        // would also get a VipCardTypeHolder.
        if (viewType == 0) {
            holder = new BookListHolder(itemView, context);
            ((BookListHolder) holder).setCheckMode(true);
        } else {
            holder = new VipCardTypeHolder(itemView, context);
        }
        return holder;
    }

    @Override
    protected int getLayoutIdByPosition(AdapterItem curValue, Set<Integer> layoutIDSet, int position) {
        // Only the position decides, and curValue and layoutIDSet are ignored; for example,
        // position 0 gives item_book_list and position 3 gives item_vip_card_type2.
        if (position == 0) {
            return R.layout.item_book_list;
        } else {
            return R.layout.item_vip_card_type2;
        }

    }

    @Override
    protected void onDestroy() {

    }
}
