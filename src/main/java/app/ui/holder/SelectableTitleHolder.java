/*
 * Shows a CategoryGroup name as a selectable title, styled by the enabled flag of the item's
 * state. When enabled, the title gets a white background, blue text and a visible hint view.
 * Otherwise it gets a grey background, dark text and no hint. Binding and refreshing both restyle
 * it.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.CategoryGroup;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;

public class SelectableTitleHolder extends AdapterViewHolder<CategoryGroup, ToggleStateHolder> {

    TextView titleView;
    View hintView;

    public SelectableTitleHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        titleView = (TextView) itemView.findViewById(R.id.item_fg_blc_title);
        hintView = itemView.findViewById(R.id.view_hint);
    }

    @Override
    protected void onBindItem() {
        bindContent();
    }

    private void bindContent(){

        if(getItem()==null){
            return;
        }

        CategoryGroup businessTag=getItem().getData();

        titleView.setText(businessTag.getName());

        // Every bound item must carry a state, since getState() is used without a null check.
        if(getItem().getState().getEnabled()){
           titleView.setBackgroundColor(0xFFFFFFFF);
           titleView.setTextColor(0xFF549BFF);
           hintView.setVisibility(View.VISIBLE);
        }else{
            titleView.setBackgroundColor(0xFFF6F6F6);
            titleView.setTextColor(0xFF353C46);
            hintView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRefreshView() {
        bindContent();
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {

    }
}
