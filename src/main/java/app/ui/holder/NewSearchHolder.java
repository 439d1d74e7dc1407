/*
 * Shows one search keyword in a new-search list row. Binding and refreshing both write the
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
 * 搜索新书查看
 */
public class NewSearchHolder extends AdapterViewHolder<SearchKeyword, Void>
{
    public NewSearchHolder(View itemView, Context context)
    {
        super(itemView, context);
    }

    TextView newSearchView;

    @Override
    protected void onInitViews(View view)
    {
        newSearchView = (TextView) find(R.id.item_book_search_new_tv);
    }

    @Override
    protected void onBindItem()
    {
        bindNewSearch();
    }

    @Override
    protected void onRefreshView()
    {
        bindNewSearch();
    }

    @Override
    protected void onRecycleItem()
    {

    }

    @Override
    protected void onDestroy()
    {
        // Bind and refresh must not run after onDestroy, because the view reference is then null.
        newSearchView = null;
    }

    private void bindNewSearch()
    {
        // The item and its data must both be non-null when this runs.
        newSearchView.setText(getItem().getData().getStr());
    }
    @Override
    protected void onResetViews()
    {
        
    }
}
