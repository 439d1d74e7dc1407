/*
 * Fills the bag rows of a fixed layout from a list of BagBookItem and opens a bag's web page when
 * a row is tapped. The base class passes the root to initView, where it becomes the row container.
 * It then calls bindData, which runs fillBags inside a catch-all and then the empty onCreated
 * hook. fillBags writes each row's title, savings line, book count and covers and stores the item
 * as the row's tag. onClick reads that tag back to build the page URL and reports an analytics
 * event chosen by the last hobby tag id in AppPreferences.
 */
package app.ui.holder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiClient;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.BagBookItem;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.StringUtil;

import java.util.HashMap;
import java.util.List;

public class BookBagListContextHolder extends BaseRecyclerHolder<List<BagBookItem>> implements View.OnClickListener {
    /**
     * Each row is a ViewGroup: child 0 holds five cover slots, and children 1 to 3 are the title,
     * savings and book-count TextViews.
     */
    ViewGroup container;


    public BookBagListContextHolder(View rootView, Context context) {
        super(rootView, context);
    }

    @Override
    protected void initView(View root) {
        this.setContainer(root);
    }

    @Override
    protected void bindData() {
        bindDataSafely();
        onCreated();
    }

    public void onCreated() {

    }

    @Override
    protected void onRelease() {

    }

    @Override
    protected void onStop() {

    }

    public void setContainer(View container) {
        this.container = (ViewGroup) container;
    }

    @Override
    public void onClick(View v) {
        // Rows get their item as a tag in fillBags, so a tap on a row that was never filled is
        // ignored.
        BagBookItem bagBookItem = (BagBookItem) v.getTag();
        if (bagBookItem == null) {
            return;
        }
        String url = ApiClient.toResourceUrl("/page/spa/bookBag.html?hostsdk=fullscreen&bagId=" + bagBookItem.getId());
        v.getContext().startActivity(WebViewActivity.createIntent(v.getContext(), bagBookItem.getTitle(), url, false));
        HashMap<String, String> tags=new HashMap<>();
        String id="";
        // Tag ids 1, 2 and 22 each name an event; any other value leaves id empty, so the page
        // opens but no event is sent.
        switch (AppPreferences.getHobbyLastSendTagId()){
            case 1:
                id="Feature_Bag_Man";
                break;
            case 2:
                id="Feature_Bag_WoMan";
                break;
            case 22:
                id="Feature_Bag_Publish";
                break;
        }
        if(StringUtil.isNotEmpty(id)){
            tags.put(id,bagBookItem.getTitle());
            DroidUtil.reportEventWithParams(SupperApplication.getInstance(), id, tags);
        }
    }

    private void bindDataSafely() {
        // An exception while filling, such as a row or slot missing from the layout, is only
        // printed, and rows filled before it keep their new content.
        try {
            fillBags();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillBags() {
        List<BagBookItem> bagList = getItemData();
        if (bagList == null || bagList.size() == 0) {
            return;
        }
        int cc = bagList.size();
        int rc = this.container.getChildCount();
        int red = SupperApplication.getInstance().getResources().getColor(R.color.col_ff9037);
        // Fills only as many rows as both the list and the layout have, so five bags on a
        // three-row layout show the first three.
        for (int i = 0; i < rc && i < cc; i++) {
            BagBookItem bagItem = bagList.get(i);
            int bookCount = bagItem.getBookCount();
            ViewGroup row = (ViewGroup) container.getChildAt(i);

            row.setOnClickListener(this);
            row.setTag(bagItem);
            // Rows hidden for a shorter list on an earlier bind are made visible again before
            // reuse.
            row.setVisibility(View.VISIBLE);
            TextView title = (TextView) row.getChildAt(1);
            TextView priceTv = (TextView) row.getChildAt(2);
            TextView bookCountTv = (TextView) row.getChildAt(3);
            title.setText(bagItem.getTitle());
            // The savings are the original coin price minus the current one, so 30 and 18 give 12.
            String price = "" + (bagItem.getOriginalCoin() - bagItem.getCurrentCoin());
            String priceTxt = "立省 " + price + " 金币";
            SpannableString tipString = new SpannableString(priceTxt);
            // The prefix is two characters and a space, so the span from 2 to price.length() + 3
            // colors the space and the digits: for savings of 12 it covers indices 2 to 4.
            tipString.setSpan(new ForegroundColorSpan(red), 2, price.length() + 2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceTv.setText(tipString);
            bookCountTv.setText("共 " + bookCount + " 本");
            ViewGroup containerForImages = (ViewGroup) row.getChildAt(0);
            List<String> images = bagItem.getCovers();
            // A null cover list counts as zero covers, which takes the branch that hides all five
            // slots.
            int sc = bagItem.getCovers() != null ? bagItem.getCovers().size() : 0;
            // Three or more covers use slots 0 to 2 and hide slots 3 and 4; covers beyond the
            // third are not shown.
            if (sc >= 3) {
                int mc = 3;
                for (int ri = 0; ri < mc && ri < images.size(); ri++) {
                    View v = containerForImages.getChildAt(ri);
                    v.setVisibility(View.VISIBLE);
                    ImageView iv = (ImageView) containerForImages.getChildAt(ri);
                    ImageLoaderUtil.displayImageWithDefault(images.get(ri), iv);
                }
                containerForImages.getChildAt(3).setVisibility(View.GONE);
                containerForImages.getChildAt(4).setVisibility(View.GONE);
            } else if (sc > 0) {
                // One or two covers hide slots 0 to 2 and show slots 3 and 4, with cover si placed
                // in slot si + 3.
                containerForImages.getChildAt(0).setVisibility(View.GONE);
                containerForImages.getChildAt(1).setVisibility(View.GONE);
                containerForImages.getChildAt(2).setVisibility(View.GONE);
                containerForImages.getChildAt(3).setVisibility(View.VISIBLE);
                containerForImages.getChildAt(4).setVisibility(View.VISIBLE);
                for (int si = 0; si < sc && si < images.size(); si++) {
                    int k = si + 3;
                    if (k >= containerForImages.getChildCount()) {
                        break;
                    }
                    ImageView iv = (ImageView) containerForImages.getChildAt(k);
                    ImageLoaderUtil.displayImageWithDefault(images.get(si), iv);
                }
            } else {
                containerForImages.getChildAt(0).setVisibility(View.GONE);
                containerForImages.getChildAt(1).setVisibility(View.GONE);
                containerForImages.getChildAt(2).setVisibility(View.GONE);
                containerForImages.getChildAt(3).setVisibility(View.GONE);
                containerForImages.getChildAt(4).setVisibility(View.GONE);
            }
        }
        // With fewer than three bags the unused trailing rows are hidden, which needs the layout
        // to have at least three rows; three or more bags hide nothing.
        if (cc == 2) {
            container.getChildAt(2).setVisibility(View.GONE);
        } else if (cc == 1) {
            container.getChildAt(2).setVisibility(View.GONE);
            container.getChildAt(1).setVisibility(View.GONE);
        }
    }
}
