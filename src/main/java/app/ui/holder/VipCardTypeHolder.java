/*
 * Renders one row of a numbered VIP card list: when the position's data is a BookSummary it shows
 * the title and a 1-based rank. Other data leaves both text views as they were.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.bookmodel.BookSummary;
import com.pelverix.base2.AdvBaseView;
import com.yc.mxxs.R;

public class VipCardTypeHolder extends AdvBaseView {

    TextView indicatorView;

    TextView descView;

    public VipCardTypeHolder(View inflateView, Context context)
    {
        super(inflateView, context);
    }

    @Override
    protected void resetAdv()
    {

    }

    @Override
    protected void initView(View convertView) {
        indicatorView=(TextView)findViewById(R.id.item_vip_card_type2_indicator);
        descView=(TextView)findViewById(R.id.item_vip_card_type2_desc);
    }

    @Override
    protected void renderAdv() {
        Object object=getAdvPos().getData();
        if(object instanceof BookSummary){
            BookSummary bookSummary=(BookSummary)object;
            descView.setText(bookSummary.getTitle());
            // Positions are zero-based, so the first row shows "1", the second "2".
            indicatorView.setText(""+(getPosition()+1));
        }
    }

    @Override
    protected void releaseResources()
    {

    }

    @Override
    protected void onRecycle()
    {

    }

}
