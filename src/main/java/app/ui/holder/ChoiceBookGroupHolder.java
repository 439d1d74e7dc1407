/*
 * Shows a book group's name in a list for choosing a group, and marks the group whose state is
 * enabled with the tip "当前存储目录" (current storage directory). Binding and refreshing both call
 * bindGroupState.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.BookGroup;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;

public class ChoiceBookGroupHolder extends AdapterViewHolder<BookGroup,ToggleStateHolder> {

    TextView groupNameView;

    TextView tipView;

    public ChoiceBookGroupHolder(View parentLayout, Context context) {
        super(parentLayout, context);
    }

    @Override
    protected void onInitViews(View parentLayout) {
        groupNameView=find(R.id.item_choice_book_group_tv);
        tipView=find(R.id.item_choice_book_group_tip);
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onBindItem() {
        bindGroupState();
    }

    @Override
    protected void onRefreshView() {
        bindGroupState();
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {

    }


    private void bindGroupState(){
        // Reads the item field directly. A null state is treated like a disabled one: no tip and
        // the default 0xff353c46 color.
        ToggleStateHolder state=this.item.getState();
        if(state == null || (!state.getEnabled())){
            tipView.setText("");
            groupNameView.setTextColor(0xff353c46);
        }else {
            tipView.setText("当前存储目录");
            // The name turns blue only when expanded. An enabled group that is not expanded uses
            // the default text color.
            if(state.getExpanded()){
                groupNameView.setTextColor(0xff529bff);
            }else {
                groupNameView.setTextColor(0xff353c46);
            }
        }
        // The name is written last, in every case.
        groupNameView.setText(item.getData().getGroupName());
    }

}
