/*
 * Renders one book tag as a rounded, coloured label. Binding and refreshing both set the tag name
 * and give the root view a new GradientDrawable in the tag's colour. Recycling and resetting do
 * nothing, and destroy just calls the recycle step.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.BookTagListItem;
import com.yc.mxxs.R;
import commonutil.DensityUtil;

public class TagHolder extends AdapterViewHolder<BookTagListItem,Void> {
    TextView nameView;

    public TagHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        nameView = (TextView)find(R.id.item_tag_name_tv);
    }

    @Override
    protected void onBindItem() {
        bindTagView();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        bindTagView();
    }

    @Override
    protected void onDestroy() {
        onRecycleItem();
    }

    private void bindTagView(){
        BookTagListItem bookTagListItem = getItem().getData();

        int tagColor = bookTagListItem.getTagColor();
        // A colour of 0 is treated as unset and replaced by a fixed fallback ARGB value.
        if(tagColor == 0){
            tagColor = 0xFFFFB376;
        }

        nameView.setText(bookTagListItem.getTagName());

        // 4dp converted to pixels for the current density, used as the corner radius rather than
        // as a border width.
        int border = DensityUtil.dip2px(getMyContext(),4.0f);

        GradientDrawable gradientDrawable1 = new GradientDrawable();
        gradientDrawable1.setColor(tagColor);
        gradientDrawable1.setCornerRadius(border);

        getRootView().setBackgroundDrawable(gradientDrawable1);
    }

    @Override
    protected void onResetViews() {

    }
}
