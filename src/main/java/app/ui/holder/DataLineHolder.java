/*
 * Fills a title, a subtitle and a local icon from the TitleCard bound to this position. The views
 * are looked up once in initView and rewritten on every render.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.TitleCard;
import com.yc.mxxs.R;

public class DataLineHolder extends AdvBaseView {

    private TextView titleView, titleDescView;
    private ImageView iconView;

    public DataLineHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void initView(View parentView) {
        titleView = (TextView) findViewById(R.id.item_data_line_title);
        titleDescView = (TextView) findViewById(R.id.item_data_line_title_desc);
        iconView = (ImageView) findViewById(R.id.item_data_line_img);
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void renderAdv() {
        // The data is cast without a type check, so anything other than a TitleCard throws a
        // ClassCastException here.
        TitleCard card = (TitleCard) getAdvPos().getData();
        titleView.setText(card.getTitle());
        titleDescView.setText(card.getTitleDesc());
        // The icon is a drawable resource id rather than a URL, so it is set directly with no
        // image loader.
        iconView.setImageResource(card.getImgId());
    }

}
