/*
 * Shows one search keyword's text in a search list row. Binding and refreshing both write the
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
 * 搜索文本查看
 */
public class SearchTextHolder extends AdapterViewHolder<SearchKeyword, Void>
{
    public SearchTextHolder(View itemView, Context context)
    {
        super(itemView, context);
    }

    TextView searchView;

    @Override
    protected void onInitViews(View view)
    {
        searchView = (TextView) find(R.id.item_book_search_tv);
    }

    @Override
    protected void onBindItem()
    {
        bindSearch();
    }

    @Override
    protected void onRefreshView()
    {
        bindSearch();
    }

    @Override
    protected void onRecycleItem()
    {

    }

    @Override
    protected void onDestroy()
    {
        // After destroy the view reference is null, so binding or refreshing must not run again.
        searchView = null;
    }

    private void bindSearch()
    {
        // The item and its data must both be non-null when this runs.
        searchView.setText(getItem().getData().getStr());
    }
    @Override
    protected void onResetViews()
    {
        
    }
}
