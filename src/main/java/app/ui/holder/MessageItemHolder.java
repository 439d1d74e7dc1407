/*
 * Shows a message centre entry built from an Advert. The title string is split into a label and a
 * content text, and the label selects an icon and a background colour. onBindItem and
 * onRefreshView both run bindContent. Messages that HandledMessageStore reports as handled are
 * drawn in muted colours whatever their label, while the others use their label's colour. The icon
 * view's background is recoloured in place, so it must be a GradientDrawable.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.Advert;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;
import app.message.HandledMessageStore;
import commonutil.StringUtil;

public class MessageItemHolder extends AdapterViewHolder<Advert, Void> {

    private TextView titleView;
    private TextView labelView;
    private ImageView labelIconView;
    private Context context;

    public MessageItemHolder(View itemView, Context context) {
        super(itemView, context);
        this.context=context;
    }

    @Override
    protected void onBindItem() {
        bindContent();
    }

    @Override
    protected void onInitViews(View itemView) {
        titleView = find(R.id.item_mc_list_title);
        labelView = find(R.id.item_mc_list_label_title);
        labelIconView = find(R.id.item_mc_list_label_img);
    }

    void bindContent() {
        // getItem().getData() is used without a null check, so the item must carry an Advert
        // before binding.
        Advert peekAd = getItem().getData();
        String adTitle = peekAd.getTitle();
        // For "A:B:C" the tag is the text before the first colon ("A") and the content is the text
        // after the last one ("C"); a middle segment is dropped. A title with no colon clears both
        // views.
        if (StringUtil.isNotEmpty(adTitle) && adTitle.contains(":")) {
            String messageTagStr = adTitle.substring(0, adTitle.indexOf(":"));
            String messageContentStr = adTitle.substring(adTitle.lastIndexOf(":") + 1);
            titleView.setText(messageContentStr);
            labelView.setText(messageTagStr);
        } else {
            titleView.setText("");
            labelView.setText("");
        }

        // The cast requires the layout to give labelIconView a GradientDrawable background, and
        // setColor changes that drawable in place.
        GradientDrawable drawable = (GradientDrawable) labelIconView.getBackground();
        // The label is read back from the view and trimmed, so spaces around it in the title do
        // not prevent a match below.
        String labelStr = labelView.getText().toString().trim();
        labelIconView.setImageResource(labelIconRes(labelStr));
        if(HandledMessageStore.isHandled(peekAd.getMsgId())){
            labelView.setTextColor(Color.parseColor("#848484"));
            titleView.setTextColor(context.getResources().getColor(R.color.col_mc_item_hand));
            drawable.setColor(context.getResources().getColor(R.color.col_mc_item_hand));
        }else{
            labelView.setTextColor(Color.parseColor("#5a5a5a"));
            titleView.setTextColor(Color.parseColor("#848484"));
            // With an empty label the background colour is not set here, so it keeps whatever the
            // previous bind left on the drawable.
            if (StringUtil.isNotEmpty(labelStr))
                drawable.setColor(labelColor(labelStr));
        }

    }
    /**
     * Compares the trimmed label exactly against a fixed list. Two pairs of labels share a colour,
     * and any other label, including an empty one, falls back to the new-book colour.
     */
    private int labelColor(String labelStr) {
        if (labelStr.equals("新书")) {
            return context.getResources().getColor(R.color.col_mc_item_new_book);
        }else if (labelStr.equals("重磅")) {
            return context.getResources().getColor(R.color.col_mc_item_heavy);
        }else if (labelStr.equals("限免") || labelStr.equals("免费")) {
            return context.getResources().getColor(R.color.col_mc_item_free_limit);
        }else if (labelStr.equals("公告")) {
            return context.getResources().getColor(R.color.col_mc_item_notice);
        }else if (labelStr.equals("活动")) {
            return context.getResources().getColor(R.color.col_mc_item_campaign);
        }else if (labelStr.equals("推广")) {
            return context.getResources().getColor(R.color.col_mc_item_extend);
        }else if (labelStr.equals("热门") || labelStr.equals("HOT")) {
            return context.getResources().getColor(R.color.col_mc_item_hot);
        }
        return context.getResources().getColor(R.color.col_mc_item_new_book);
    }

    /**
     * Uses the same label list and the same fallback as labelColor, so each icon stays paired with
     * its background colour.
     */
    private int labelIconRes(String labelStr) {
        if (labelStr.equals("新书")) {
            return R.drawable.icon_msg_new_bk;
        }else if (labelStr.equals("重磅")) {
            return R.drawable.icon_msg_heavy;
        }else if (labelStr.equals("限免")  || labelStr.equals("免费")) {
            return R.drawable.icon_msg_firm_limit;
        }else if (labelStr.equals("公告")) {
            return R.drawable.icon_msg_notice;
        }else if (labelStr.equals("活动")) {
            return R.drawable.icon_msg_campaign;
        }else if (labelStr.equals("推广")) {
            return R.drawable.icon_msg_extend;
        }else if (labelStr.equals("热门") || labelStr.equals("HOT")) {
            return R.drawable.icon_msg_hot;
        }
        return R.drawable.icon_msg_new_bk;
    }

    @Override
    protected void onRefreshView() {
        bindContent();
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onResetViews() {

    }

}
