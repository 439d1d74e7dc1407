/*
 * Fills its single title view with the name of a BookSearchLenovoLookAllItem. Other value types
 * leave the view untouched, and resetAdv repeats the same binding.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.BookSearchLenovoLookAllItem;
import com.yc.mxxs.R;

public class LookAllViewHolder extends AdvBaseView {
    private TextView lookAllTitleView;

    public LookAllViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View itemView) {
        // The view is found once here and reused by every later render.
        lookAllTitleView=(TextView) findViewById(R.id.item_book_search_lenovo_look_all_title);
    }

    @Override
    protected void renderAdv() {
        if(getAdvPos().getValue() instanceof BookSearchLenovoLookAllItem){
            BookSearchLenovoLookAllItem item=(BookSearchLenovoLookAllItem) getAdvPos().getValue();
            lookAllTitleView.setText(item.getName());
        }
    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }
}
