/*
 * Fills one category row from a CategoryCountItem: the category name, a count with the "本" suffix,
 * and which divider lines are visible. The first bind and a refresh both run bindData, so a
 * refresh redraws every field. Recycle and reset do nothing, and destroy only calls the empty
 * recycle hook.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.CategoryCountItem;
import com.yc.mxxs.R;

public class BookCategoryHolder extends AdapterViewHolder<CategoryCountItem, Void> {
    private final String logTag = BookCategoryHolder.class.getSimpleName();

    TextView nameView, descView, lineView, shortLineView, topLineView;

    public BookCategoryHolder(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    @Override
    protected void onInitViews(View rootView) {
        nameView = find(R.id.item_uc_bf_ca_list_tv_name);
        descView = find(R.id.item_uc_bf_ca_list_tv_desc);
        lineView = find(R.id.item_uc_bf_ca_list_tv_line);
        shortLineView = find(R.id.item_uc_bf_ca_list_tv_line_s);
        topLineView = find(R.id.item_uc_bf_ca_list_tv_top_line);
    }

    @Override
    protected void onBindItem() {
        bindData();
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
        onRecycleItem();
    }

    @Override
    protected void onResetViews() {

    }


    /**
     * Null data returns before any view is touched, so the row keeps whatever the previously bound
     * item set.
     */
    private void bindData() {
        CategoryCountItem bookCategory = getItem().getData();
        if (bookCategory == null)
            return;
        nameView.setText(bookCategory.getCategory().getName());
        // A count of 12, for example, is shown as "12本".
        descView.setText(String.format("%d本", bookCategory.getCount()));

        // The top line is decided by its own flag, separately from the other two lines.
        if (bookCategory.isShowTopLine())
            topLineView.setVisibility(View.VISIBLE);
        else
            topLineView.setVisibility(View.GONE);

        // Exactly one of lineView and shortLineView is visible: isShowLine true shows lineView and
        // hides shortLineView, and false does the reverse.
        if (bookCategory.isShowLine()) {
            lineView.setVisibility(View.VISIBLE);
            shortLineView.setVisibility(View.GONE);
        } else {
            lineView.setVisibility(View.GONE);
            shortLineView.setVisibility(View.VISIBLE);
        }
    }
}
