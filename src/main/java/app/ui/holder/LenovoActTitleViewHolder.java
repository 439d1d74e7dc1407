/*
 * Shows one search suggestion that stands for an author, category or tag. The name is shown with
 * the first match of the current search keyword highlighted, next to a short label chosen by the
 * item's type. Only BookSearchLenovoActItem values are rendered, and resetAdv re-runs the same
 * rendering.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.pelverix.activity.BookSearchActivity;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.BookSearchLenovoActItem;
import com.pelverix.util.TextHighlighter;
import com.yc.mxxs.R;

public class LenovoActTitleViewHolder extends AdvBaseView {
    private TextView titleView;


    private TextView tagView;


    public LenovoActTitleViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View itemView) {
        titleView=(TextView)findViewById(R.id.item_book_search_lenovo_act_title);
        tagView=(TextView)findViewById(R.id.item_book_search_lenovo_act_tag);
    }

    @Override
    protected void renderAdv() {
        if(getAdvPos().getValue() instanceof BookSearchLenovoActItem){
            BookSearchLenovoActItem item=(BookSearchLenovoActItem)getAdvPos().getValue();
            // The keyword comes from a static getter on BookSearchActivity, so the highlight
            // follows whatever the search screen currently holds rather than anything stored in
            // the item.
            SpannableStringBuilder ssb= TextHighlighter.highlightFirst(item.getName(), BookSearchActivity.getCurrentKeyword(),
                    Color.parseColor("#529bff"));
            titleView.setText(ssb);
            // Types 0, 1 and 2 map to three fixed labels; any other type leaves the tag text
            // unchanged.
            int type=item.getItemType();
            if(type==0){
                tagView.setText("作者");
            }else if(type==1){
                tagView.setText("分类");
            }else if(type==2){
                tagView.setText("标签");
            }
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
