/*
 * Renders one entry of a search hot-key list: the keyword text and its rank number, with the rank
 * drawn on a small rounded badge whose fill depends on the rank. renderAdv only acts when the
 * bound value is a BookSearchHotKeyItem, and resetAdv simply repeats it, so a reset shows the same
 * content.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.BookSearchHotKeyItem;
import com.yc.mxxs.R;
import commonutil.DensityUtil;

public class HotKeyViewHolder extends AdvBaseView {

    private TextView nameView;

    private TextView indexView;

    public HotKeyViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View itemView) {
        indexView=(TextView)findViewById(R.id.item_book_search_hot_key_index);
        nameView=(TextView)findViewById(R.id.item_book_search_hot_key_name);
    }

    @Override
    protected void renderAdv() {
        if(getAdvPos().getValue() instanceof BookSearchHotKeyItem){
            BookSearchHotKeyItem item=(BookSearchHotKeyItem)getAdvPos().getValue();
            nameView.setText(item.getWords());
            // Concatenating with an empty string turns the int rank into text; passing the int
            // straight to setText would make Android treat it as a string resource id.
            indexView.setText(""+item.getIndex());
            indexView.setBackgroundDrawable(createIndexDrawable(item.getIndex()));
        }
    }

    /**
     * A new drawable is built on every bind, so rows never share badge state. Rank 2 takes the
     * second branch, while rank 0, negative ranks and anything above 3 all fall to the last
     * branch.
     */
    private Drawable createIndexDrawable(int index){
        GradientDrawable gradientDrawable=new GradientDrawable();
        // the top three ranks get their own colours, the rest share grey
        if(index==1){
            gradientDrawable.setColor(Color.parseColor("#e8554d"));
        }else if(index==2){
            gradientDrawable.setColor(Color.parseColor("#f0841b"));
        }else if(index==3){
            gradientDrawable.setColor(Color.parseColor("#f0ad39"));
        }else{
            gradientDrawable.setColor(Color.parseColor("#cccccc"));
        }
        // The 1dp corner radius is converted to pixels for the current screen density.
        gradientDrawable.setCornerRadius(DensityUtil.dip2px(getContext(),1.0F));
        return gradientDrawable;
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
