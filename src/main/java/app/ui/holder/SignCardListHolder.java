/*
 * Shows a card's title and image in a sign-in detail list. bindData acts only when the entry data
 * is a Card: it sets the title and then loads the image. Other data leaves both views unchanged,
 * and the recycle and refresh hooks do nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiClient;
import app.data.Card;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

public class SignCardListHolder extends ItemViewHolderV3 {

    private TextView titleView;

    private ImageView imageView;

    public SignCardListHolder(View view, Context context) {
        super(view, context);
    }

    @Override
    protected void initView(View view) {
        titleView = findView(R.id.item_sign_detail_card_list_title);
        imageView = findView(R.id.item_sign_detail_card_list_img);
    }

    @Override
    protected void bindData() {
        Object data = getEntry().getData();
        if (data instanceof Card) {
            Card card = (Card) data;
            titleView.setText(card.getTitle());
            bindImage(card);
        }
    }

    /**
     * The card image URL is passed both converted through ApiClient and raw. An exception from the
     * load shows the horizontal default image.
     */
    private void bindImage(Card card){
        try {
            String iconUrl = card.getImg();
            ImageLoaderUtil.displayDefaultImage(ApiClient.toGoodBooksUrl(iconUrl), iconUrl, imageView, R.drawable.ic_book_default_hor);
        } catch (Exception e) {
            imageView.setImageResource(R.drawable.ic_book_default_hor);
        }
    }

    @Override
    protected void onRecycled() {

    }

    @Override
    protected void refreshData() {

    }
}
