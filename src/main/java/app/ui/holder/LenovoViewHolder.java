/*
 * Shows one plain keyword suggestion, highlighting the first match of the search screen's current
 * keyword. renderAdv and resetAdv both call bindLenovoText, which returns early on a null value
 * and only fills the text for SearchKeyword values. releaseResources clears the text view
 * reference, so no bind may run after it.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.pelverix.activity.BookSearchActivity;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.SearchKeyword;
import com.pelverix.util.TextHighlighter;
import com.yc.mxxs.R;

public class LenovoViewHolder extends AdvBaseView {
    public LenovoViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    TextView tipView;

    @Override
    protected void initView(View itemView) {
        tipView=(TextView)findViewById(R.id.item_book_search_lenovo_tv);
    }

    @Override
    protected void renderAdv() {
        bindLenovoText();
    }

    @Override
    protected void resetAdv() {
        bindLenovoText();
    }

    @Override
    protected void onRecycle() {


    }

    @Override
    protected void releaseResources() {
        tipView=null;
    }

    private void bindLenovoText(){
        Object valObj=getAdvPos().getValue();
        if(valObj==null){
            return;
        }
        String tipText=null;
        if(valObj instanceof SearchKeyword){
            // The view is made visible on each bind; nothing in this class hides it again.
            tipView.setVisibility(View.VISIBLE);
            SearchKeyword searchKeyword=(SearchKeyword)valObj;
            tipText=searchKeyword.getStr();
            SpannableStringBuilder ssb= TextHighlighter.highlightFirst(tipText, BookSearchActivity.getCurrentKeyword(),
                    Color.parseColor("#529bff"));
            tipView.setText(ssb);
        }

    }




}
