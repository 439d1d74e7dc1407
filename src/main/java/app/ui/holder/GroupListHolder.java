/*
 * Shows a book group's name in a plain list; binding and refreshing write the same text. onDestroy
 * drops the view reference, so no bind may follow it.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.BookGroup;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;

public class GroupListHolder extends AdapterViewHolder<BookGroup,Void> {

    TextView groupNameView;

    public GroupListHolder(View parentLayout, Context context) {
        super(parentLayout, context);
    }

    @Override
    protected void onInitViews(View parentLayout) {
        groupNameView=find(R.id.item_group_list_tv);
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onBindItem() {
        groupNameView.setText(getItem().getData().getGroupName());
    }

    @Override
    protected void onRefreshView() {
        groupNameView.setText(getItem().getData().getGroupName());
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {
        groupNameView=null;
    }
}
