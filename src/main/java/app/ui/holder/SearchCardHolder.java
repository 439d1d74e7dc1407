/*
 * Shows one ContentCard inside a search group's horizontal list: its description, an icon loaded
 * with a default image, and edge dividers chosen by the card's index, which SearchFragmentHolder
 * sets to 0 for the first card, 2 for the last and 1 otherwise. renderAdv does nothing unless the
 * bound data is a ContentCard.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.ContentCard;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.widget.RoundImageView;
import com.yc.mxxs.R;

import commonutil.DensityUtil;

public class SearchCardHolder extends AdvBaseViewHolder {

    private RoundImageView iconView;

    private TextView descView;

    private View leftDivider;
    private View rightDivider;

    public SearchCardHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        iconView = (RoundImageView) findViewById(R.id.item_search_fg_card_icon_iv);
        // The 2 dp corner radius is converted to pixels for the current screen density before it
        // is applied.
        iconView.setBorderRadius(DensityUtil.dip2px(getContext(), 2));
        descView = (TextView) findViewById(R.id.item_search_fg_card_desc_tv);
        leftDivider = findViewById(R.id.item_search_fg_card_left_divider);
        rightDivider = findViewById(R.id.item_search_fg_card_right_divider);
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void renderAdv() {
        if (getAdvPos().getData() instanceof ContentCard) {
            ContentCard card = (ContentCard) getAdvPos().getData();
            descView.setText(card.getDesc());
            String image = card.getIcon();
            ImageLoaderUtil.displayDefaultImage(image,"found_" + image,iconView,R.drawable.ic_book_default_hor);
            // Both dividers are hidden first because the view is reused; then at most one is
            // shown, so the first card shows the left divider, the last the right one, and middle
            // cards neither.
            leftDivider.setVisibility(View.GONE);
            rightDivider.setVisibility(View.GONE);
            if (card.getIndex() == 0) {
                leftDivider.setVisibility(View.VISIBLE);
            } else if (card.getIndex() == 2) {
                rightDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void releaseResources() {
        renderAdv();
    }

    @Override
    protected void onDestroy() {

    }
}
