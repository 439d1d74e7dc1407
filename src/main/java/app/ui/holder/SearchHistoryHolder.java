/*
 * Shows one past search keyword in a history list row. Binding and refreshing both write the
 * keyword's getStr into the single text view.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.SearchKeyword;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;

/**
 * 搜索历史查看holder
 */
public class SearchHistoryHolder extends AdapterViewHolder<SearchKeyword, Void>
{
    public SearchHistoryHolder(View itemView, Context context)
    {
        super(itemView, context);
    }

    TextView historyView;

    @Override
    protected void onInitViews(View view)
    {
        historyView = (TextView) find(R.id.item_book_search_history_tv);
    }

    @Override
    protected void onBindItem()
    {
        bindHistory();
    }

    @Override
    protected void onRefreshView()
    {
        bindHistory();
    }

    @Override
    protected void onRecycleItem()
    {

    }

    @Override
    protected void onDestroy()
    {
        // After destroy the view reference is null, so binding or refreshing must not run again.
        historyView = null;
    }

    private void bindHistory()
    {
        // The item and its data must both be non-null when this runs.
        historyView.setText(getItem().getData().getStr());
    }
    @Override
    protected void onResetViews()
    {
        
    }
}
