/*
 * Puts a native ad view into a container inside a list row. refresh asks the shared renderer from
 * MainActivity to build a view for the row's ad data. It then moves that view into the container,
 * calls the renderer's show and logs how many milliseconds all of this took.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelverix.activity.MainActivity;
import com.core.sdk.core.Logger;
import com.yc.mxxs.R;
import com.yq.adt.ADRunnable;
import com.yq.adt.NativeAdResponse;

public class GdtAdHolder extends BaseRecyclerHolder<NativeAdResponse> {


    RelativeLayout adContainer;

    ImageView closeButton;

    public GdtAdHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void bindViews(View rootView) {
        adContainer = (RelativeLayout) rootView.findViewById(R.id.item_hot_21_gdt_adv_root_layout);
        closeButton = (ImageView) rootView.findViewById(R.id.item_hot_21_gdt_adv_close_iv);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    protected void refresh() {
        long startTime = System.currentTimeMillis();
        final NativeAdResponse renderAdData = getItemData();
        ADRunnable adViewRender = MainActivity.getBookCityCardAd();
        // When there is no renderer, or it returns no view, the container keeps its previous
        // content.
        if (adViewRender != null) {
            View adView = adViewRender.getAdvertEntityView(this.adContainer, renderAdData);
            if (adView != null) {
                // Android throws if a view that still has a parent is added to another ViewGroup,
                // so the view is detached first.
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null) {
                    parent.removeView(adView);
                }
                // Clearing first means the container holds only the current ad view.
                if (this.adContainer.getChildCount() > 0) {
                    this.adContainer.removeAllViews();
                }
                this.adContainer.addView(adView);
                adViewRender.show(adView, renderAdData);
            }
        }
        Logger.e("HotHolder21", "used_time=" + (System.currentTimeMillis() - startTime));
    }


    @Override
    protected void onDetach() {

    }

    @Override
    protected void refreshTitles() {

    }

}
