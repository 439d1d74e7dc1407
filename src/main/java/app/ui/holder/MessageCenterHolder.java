/*
 * Renders one message center entry from the MessageItem held by its AdvBaseView position: title,
 * shortened time, optional description and image. Read state comes from MessageListTask.isRead by
 * message id and switches the text colors and the status background together. A full render binds
 * both text and icon, while resetAdv rebinds only the text and leaves the loaded icon as it is.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.message.MessageListTask;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.MessageItem;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.StringUtil;

/**
 * 消息中心，消息条目
 */
public class MessageCenterHolder extends AdvBaseView {

    private ImageView statusIv;
    private TextView titleTv;
    private TextView dateTv;
    private ImageView iconIv;
    private TextView descTv;

    public MessageCenterHolder(View originView, Context context) {
        super(originView, context);
    }

    @Override
    protected void renderAdv() {
        bindMessage();
        bindIcon();
    }

    @Override
    protected void initView(View originView) {
        statusIv = (ImageView) findViewById(R.id.item_msg_center_list_new_msg_status_iv);
        titleTv = (TextView) findViewById(R.id.item_msg_center_list_new_msg_title_tv);
        dateTv = (TextView) findViewById(R.id.item_msg_center_list_new_msg_date_tv);
        iconIv = (ImageView) findViewById(R.id.item_msg_center_list_new_msg_icon_iv);
        descTv = (TextView) findViewById(R.id.item_msg_center_list_new_msg_desc_tv);

    }

    /**
     * Returns early on missing data, leaving the previous views untouched, and sets the item's
     * statistic flag whenever it is still false.
     */
    private void bindMessage() {
        MessageItem message = (MessageItem) getAdvPos().getData();
        if (message == null) return;
        if (!message.isStatistic()) {
            message.setStatistic(true);
        }

        titleTv.setText(message.getTitle());

        String dateTime = message.getDateTime();
        if (StringUtil.isNotEmpty(dateTime)) {
            try {
                // Keeps the text from two characters before the last '-' up to the last ':', so a
                // value shaped yyyy-MM-dd HH:mm:ss becomes MM-dd HH:mm; when either mark is
                // missing the substring throws and the full string is shown instead.
                dateTime = dateTime.substring(dateTime.lastIndexOf("-") - 2, dateTime.lastIndexOf(":"));
                dateTv.setText(dateTime);
            } catch (Exception e) {
                dateTv.setText(dateTime);
                e.printStackTrace();
            }
        }

        String desc=message.getContent();
        // An empty description hides its row, so the entry takes no space for it.
        if(StringUtil.isEmpty(desc)){
            descTv.setVisibility(View.GONE);
        }else{
            descTv.setVisibility(View.VISIBLE);
            descTv.setText(desc);
        }

        int normalColor = getColor2(R.color.col_353C46);
        int readColor = getColor2(R.color.col_919191);
        // Both branches set the same three text colors and the status background, so every bind
        // overwrites whatever a reused view showed before.
        if (MessageListTask.isRead(message.getId())) {
            titleTv.setTextColor(readColor);
            dateTv.setTextColor(readColor);
            descTv.setTextColor(readColor);
            statusIv.setBackgroundDrawable(getDrawable2(R.drawable.sh_msg_center_status_bg_r));
        } else {
            titleTv.setTextColor(normalColor);
            dateTv.setTextColor(normalColor);
            descTv.setTextColor(normalColor);
            statusIv.setBackgroundDrawable(getDrawable2(R.drawable.sh_msg_center_status_bg_n));
        }
    }

    private void bindIcon(){
        MessageItem message = (MessageItem) advPos.getData();
        if (message == null) return;
        String url=message.getImg();
        // Nothing is loaded for an empty URL; otherwise ic_advert_default is passed to the loader
        // along with the URL.
        if(StringUtil.isNotEmpty(url)){
            ImageLoaderUtil.displayPubImageRes(url, iconIv,
                    R.drawable.ic_advert_default);
        }
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void resetAdv() {
        bindMessage();
    }

    @Override
    protected void releaseResources() {

    }

    /**
     * Both helpers resolve resource ids through the holder's context.
     */
    private Drawable getDrawable2(int id) {
        return getContext().getResources().getDrawable(id);
    }


    private int getColor2(int id) {
        return getContext().getResources().getColor(id);
    }

}
