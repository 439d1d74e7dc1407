/*
 * Shows a banner in a two-across layout: the width is half of the screen width minus 118 dp, and
 * the height is half of that width. Top and bottom dividers follow the DividerState when the item
 * carries one. A tap sends the banner's landing target to the router, with the source page and,
 * when the hosting activity is found, its page history added as intent data. The tap also reports
 * an event and queues a stat record that carries pageParams. Binding only happens when the data is
 * a BannerItem2, and any exception there is printed, not thrown.
 */
package app.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.JumpTarget;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.pelverix.widget.RoundImageView;
import com.yc.mxxs.R;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import app.stats.StatUploader;
import app.stats.TimedCode;
import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.JsonUtil;

public class TopBannerHolder extends AdvBaseViewHolder {

    RoundImageView bannerImage;
    View dividerBottom;
    View dividerTop;
    /**
     * Set through the chained setter, before clicks happen, for the stat records.
     */
    private String pageParams;

    public TopBannerHolder setPageParams(String pageParams) {
        this.pageParams = pageParams;
        return this;
    }

    public TopBannerHolder(View contentView, Context context) {
        super(contentView, context);
    }

    @Override
    protected void initView(View contentView) {
        bannerImage=(RoundImageView)findViewById(R.id.fg_book_library_pic_iv);
        dividerBottom=findViewById(R.id.divider);
        dividerTop=findViewById(R.id.divider_top);
    }

    @Override
    protected void renderAdv() {
        if(getAdvPos()==null){
            return;
        }
        try {
            bindBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindBanner(){
        Object obj=getAdvPos().getData();

        if(obj instanceof BannerItem2){
            final BannerItem2 item=getItemData();

            // Without a DividerState both dividers keep whatever visibility they had before.
            if(getAdvPos().getState() instanceof DividerState) {
                DividerState ds=(DividerState) getAdvPos().getState();
                if(ds.isBottomShown()){
                    dividerBottom.setVisibility(View.VISIBLE);
                }else{
                    dividerBottom.setVisibility(View.GONE);
                }
                if(ds.isTopShown()){
                    dividerTop.setVisibility(View.VISIBLE);
                }else{
                    dividerTop.setVisibility(View.GONE);
                }
            }

            bannerImage.setBorderRadius(DensityUtil.dip2px(getContext(), 4));

            // Example at a density of 3 on a 1080 px screen: 118 dp is 354 px, (1080 - 354) / 2
            // gives 363, and integer division makes the height 181.
            int imgLen=SupperApplication.getScreenWidth()- DensityUtil.dip2px(getContext(), 118);
            imgLen=imgLen/2;

            int imgWidth=imgLen;
            int imgHeight=imgWidth/2;

            BitmapUtils.setLayoutParamsByPX(bannerImage,imgWidth, imgHeight);

            // The view is sized before the image loads, so the loader fills the final bounds.
            ImageLoaderUtil.displayImageWithDefault(ApiClient.toGoodBooksUrl(item.getImg()), bannerImage);
            bannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is final, so the event, the routing and the stat record all use the
                    // banner bound when the listener was set.
                    DroidUtil.reportEventWithKeyValue("Category_Image_Click",item.getChannelName() + "-" + item.getTitle());

                    JumpTarget jumpTarget = item.getLand();

                    Map<String, String> intentDatas = new HashMap<String, String>();
                    intentDatas.put("_s_from_m_address_e_", PageName.shu_ku.name());

                    Activity activity = HotBook4ReadHolder.findActivity(bannerImage);


                    if (activity != null) {
                        String pageHistoryJson = SupperActivity.buildPageHistoryJson(activity.getIntent(), PageName.shu_ku.name());
                        intentDatas.put("KEY_FROM_PAGE_HISTORY", pageHistoryJson);
                    }

                    // The extra data and the sf map are written onto the banner's own JumpTarget
                    // before dispatchLand routes it.
                    jumpTarget.setTempIntentData(intentDatas);

                    jumpTarget.setSf(TimedCode.createTitleMap("080", item.getTitle()));
                    LandRouter.dispatchLand(getContext(), jumpTarget);

                    StatUploader.addToDB(buildAnalyticsEvent(item));
                }
            });

        }
    }

    private StatRecord buildAnalyticsEvent(BannerItem2 item){
        StatRecord sr= StatRecord.getNewInstance();
        sr.setPage("书库");
        sr.setPageParams(pageParams);
        sr.setAction(ActionType.click.name());
        sr.setActionParams(JsonUtil.getGson().toJson(item));
        // The target label is the same one SingleBannerHolder uses, so both banners report under
        // the same target.
        sr.setTarget("顶部banner_item");
        return sr;
    }

    private <T extends ListItem> T getItemData() {
        return (T) getAdvPos().getData();
    }

    /**
     * Releasing here runs the full bind again: dividers, size, image and click listener.
     */
    @Override
    protected void releaseResources() {
        if(getAdvPos()==null){
            return;
        }
        try {
            bindBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void resetAdv() {

    }
    
}
