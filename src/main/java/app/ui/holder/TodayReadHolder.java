/*
 * Shows one recommended book as a row: a cover, a title, recommendation text, an optional
 * promotion tag with a countdown, and an add-to-shelf button. The button reflects the item's
 * TodayReadState. Taps on the read or add-to-shelf buttons go to the item's listener with a click
 * code. onRefreshView rebinds only the text, tag and button state, not the cover.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ApiClient;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.model.BookRecommend;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.DateUtil2;
import commonutil.StringUtil;

public class TodayReadHolder extends ItemViewHolderV3 implements View.OnClickListener {

    private ImageView cover;
    private TextView title;
    private TextView desc;
    private TextView readingButton;
    private TextView addShelfButton;
    private LinearLayout topTagLayout;
    private TextView topTagText;
    private TextView topTagDesc;

    public TodayReadHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void onInitViews(View root) {
        cover = find(R.id.item_today_read_iv);
        title = find(R.id.item_today_read_title);
        desc = find(R.id.item_today_read_desc);
        readingButton = find(R.id.item_today_read_reading);
        readingButton.setOnClickListener(this);
        addShelfButton = find(R.id.item_today_read_add_shelf);
        addShelfButton.setOnClickListener(this);
        this.topTagLayout=find(R.id.item_today_read_top_tag_layout);
        this.topTagText=find(R.id.item_today_read_top_tag_tv);
        this.topTagDesc=find(R.id.item_today_read_top_tag_desc_tv);
    }

    @Override
    protected void onBindItem() {
        bindTitleInfo();
        loadCover();
    }

    private void bindTitleInfo(){
        if(getItem().getData() instanceof BookRecommend){
            BookRecommend book= (BookRecommend)getItem().getData();
            title.setText(book.getTitle());
            desc.setText(book.getRecommendTxt());
            int subscript= book.getSubscript();
            // Subscripts 0 and 1 hide the tag. An empty or expired text also hides the layout.
            if(subscript == 0 || subscript ==1) {
                // INVISIBLE keeps the tag's space in the layout, so rows stay the same height with
                // or without a tag.
                topTagLayout.setVisibility(View.INVISIBLE);
            }else {
                String text=this.buildExpireText(subscript,book.getExpire(),book.getBookScore());
                // buildExpireText returns an empty string for subscripts that are not
                // time-limited, so tags such as 2 or 200 always end up hidden.
                if(StringUtil.isNotEmpty(text)&&!text.equals("活动已过期")){
                    topTagLayout.setVisibility(View.VISIBLE);
                    topTagText.setText(getTagLabel(subscript));
                    topTagDesc.setText(text);
                }else {
                    topTagLayout.setVisibility(View.INVISIBLE);
                }
            }
            // The item's state must be a TodayReadState; any other state object would fail this
            // cast.
            TodayReadState state=(TodayReadState)getItem().getState();
            if(state.getSelected()){
                addShelfButton.setText("已添加");
                // A book already added shows the added label at 80% opacity.
                addShelfButton.setAlpha(0.800F);
            }else {
                addShelfButton.setText("加书架");
                addShelfButton.setAlpha(1.0f);
            }
        }
    }
    private void loadCover(){
        if(getItem().getData() instanceof BookRecommend) {
            BookRecommend book = (BookRecommend) getItem().getData();
            String url = ApiClient.toGoodBooksUrl(book.getBookCover());
            // The cover path is turned into a full URL by ApiClient, with the default book image
            // as the fallback.
            ImageLoaderUtil.displayDefaultImage(url, url, cover, R.drawable.ic_book_default);
        }
    }

    @Override
    public void onClick(View v) {
        // The click code is 0 for reading, 1 for adding to the shelf, and -1 for any other view.
        int clickPos=-1;
        if(v==addShelfButton){
            clickPos=1;
        }else if(v==readingButton){
            clickPos=0;
        }
        if(getItem().getOnAdapterItemStateChangeListener()!=null){
            // The listener receives the item, the view, the adapter position and the click code.
            getItem().getOnAdapterItemStateChangeListener().onStateChanged(getItem(),v,getAdapterPosition(),clickPos);
        }
    }

    @Override
    protected void onRefreshView() {
        bindTitleInfo();
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected boolean isChangedForCurrentEntity(AdapterItem adapterItem) {
        return super.isChangedForCurrentEntity(adapterItem);
    }

    /**
     * Returns "" for subscripts without a time limit, an expired marker once the current time is
     * past the expiry, and otherwise the time left in days, hours and minutes.
     */
    private String buildExpireText(int subscript,String expire,float score){
        VipMembership membership= AppPreferences.getVipInfo();
        long vipFreeTime=0;
        int vipType=0;
        if(membership!=null){
            vipFreeTime=membership.getVipFreeTime();
        }
        vipType=vipFreeTime<0?-1:(vipFreeTime==0?0:1);
        if(isTimeLimited(subscript)){
            // The expiry must use the pattern yyyy-MM-dd HH:mm:ss.
            long ltm=DateUtil2.getMillonsByDateStr(expire,"yyyy-MM-dd HH:mm:ss");
            long ctm=System.currentTimeMillis();
            if(ctm>ltm){
                return "活动已过期";
            }
            ltm-=ctm;
            // For example, 97,500,000 ms left gives 1 day, 3 hours and 5 minutes, so the text is
            // "仅剩1天3时5分". With less than a day left the day part is left out.
            long day=ltm/(1000*60*60*24);
            long hour=(ltm%(1000*60*60*24))/(1000*60*60);
            long min=(ltm%(1000*60*60))/(1000*60);
            StringBuilder timeLimitBuilder=new StringBuilder();
            timeLimitBuilder.append("仅剩");
            if(day>0){
                timeLimitBuilder.append(day).append("天");
            }
            timeLimitBuilder.append(hour).append("时").append(min).append("分");
            return timeLimitBuilder.toString();
        }
        return "";
    }

    private boolean isTimeLimited(int subscript){
        // Subscripts 3 to 8 inclusive, and 101 to 199, are time-limited.
        if(subscript>=3&&subscript<=8){
            return true;
        }
        if(subscript>100&&subscript<200){
            return true;
        }
        return false;
    }

    private String getTagLabel(int subscript) {
        String text = "";
        switch (subscript){
            case 2:
                text="精品推荐";
                break;
            case 3:
                text="限时免费";
                break;
            case 4:
            case 7:
                text="限时优惠";
                break;
            case 5:
                text="千字优惠";
                break;
            case 6:
                text="章节免费";
                break;
            case 8:
                text="按本打折";
                break;
            case 200:
                text="VIP";
                break;
            case 101:
                text="一分一章";
                break;
        }
        // Subscripts not listed get an empty label.
        return text;
    }
}
