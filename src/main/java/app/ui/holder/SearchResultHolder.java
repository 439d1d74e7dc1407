/*
 * Shows one search hit: the result title, and the content with every occurrence of the keyword
 * wrapped in a colored font tag and rendered through Html.fromHtml. Binding and refresh both go
 * through bindData.
 */
package app.ui.holder;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.pelverix.util.SearchResult;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;

public class SearchResultHolder extends AdapterViewHolder<SearchResult.SearchResultItem, Void> {

    TextView contentView;
    TextView pageView;
    TextView titleView;

    private final String tag = SearchResultHolder.class.getSimpleName();

    public SearchResultHolder(View parentView, Context context) {
        super(parentView, context);
    }

    @Override
    protected void onInitViews(View parentView) {
        contentView = (TextView) find(R.id.item_search_tv);
        pageView = (TextView) find(R.id.item_search_page);
        titleView = (TextView) find(R.id.item_search_title_tv);
    }

    @Override
    protected void onBindItem() {
        bindData();
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        bindData();
    }

    @Override
    protected void onDestroy() {
        contentView = null;
    }

    private void bindData() {
        SearchResult.SearchResultItem item = getItem().getData();
        String keyword = item.getKeyword();
        String newStr = "<font color=\"#529BFF\">" + keyword + "</font>";
        // String.replace swaps every literal occurrence and is case-sensitive. With content "a cat
        // and a cat" and keyword "cat", both are colored, while "Cat" would stay plain.
        String text = item.getContent().replace(keyword, newStr);
        // The whole content string is parsed as HTML, not just the inserted font tags.
        contentView.setText(Html.fromHtml(text));
        titleView.setText(item.getTitle());
    }

}
