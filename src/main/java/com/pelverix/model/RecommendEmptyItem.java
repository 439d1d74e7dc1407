/*
 * Card item for an empty recommendation state: it shows a description text and a button that
 * reports taps through OnReturnBookShelfListener.
 */
package com.pelverix.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.widget.cardview.BaseCardItem;

public class RecommendEmptyItem extends BaseCardItem{
    /**
     * Callback fired when the user taps the item's return button.
     */
    public interface OnReturnBookShelfListener {
        void onReturnBookShelf();
    }
    private OnReturnBookShelfListener mOnRecommendEmptyReturnBfListener;
    private String desc;

    public RecommendEmptyItem(Context context, String desc, OnReturnBookShelfListener mOnRecommendEmptyReturnBfListener) {
        super(context);
        this.desc = desc;
        this.mOnRecommendEmptyReturnBfListener = mOnRecommendEmptyReturnBfListener;
    }

    @Override
    public View getView(View cacheView, ViewGroup parent) {
        // cacheView is ignored, so every call inflates a new layout without attaching it to
        // parent.
        View view = View.inflate(mContext, R.layout.item_bf_recommend_empty,null);
        TextView descTV = view.findViewById(R.id.id_item_bf_recommend_empty_desc);
        descTV.setText(desc);
        TextView returnBfBtn = view.findViewById(R.id.id_item_bf_recommend_empty_return_bf);
        returnBfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener makes the button a no-op.
                if (mOnRecommendEmptyReturnBfListener!=null){
                    mOnRecommendEmptyReturnBfListener.onReturnBookShelf();
                }
            }
        });
        view.setTag("data finish");
        return view;
    }
}
