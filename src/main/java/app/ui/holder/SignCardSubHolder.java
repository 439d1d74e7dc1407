/*
 * Shows a section header's title and optional description when the entry data is a SectionHeader.
 * Other data leaves both views unchanged.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.model.SectionHeader;
import commonutil.StringUtil;
import com.yc.mxxs.R;

public class SignCardSubHolder extends ItemViewHolderV3 {

    private TextView titleView;

    private TextView descView;

    public SignCardSubHolder(View view, Context context) {
        super(view, context);
    }

    @Override
    protected void initView(View view) {
        titleView = findView(R.id.item_sign_detail_card_sub_title);
        descView = findView(R.id.item_sign_detail_card_sub_desc);
    }

    @Override
    protected void bindData() {
        Object data = getEntry().getData();
        if (data instanceof SectionHeader) {
            SectionHeader section = (SectionHeader) data;
            titleView.setText(section.getTitle());
            // The description is hidden first and shown again only when non-empty, so a recycled
            // view never keeps the previous header's text. A null or empty description stays
            // hidden.
            descView.setVisibility(View.GONE);
            String desc = section.getDesc();
            if (StringUtil.isNotEmpty(desc)) {
                descView.setVisibility(View.VISIBLE);
                descView.setText(desc);
            }
        }
    }

    @Override
    protected void onRecycled() {

    }

    @Override
    protected void refreshData() {

    }
}
