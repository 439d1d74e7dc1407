/*
 * Shows one category as a cell with an image, a name and an optional top divider, and opens that
 * category when the cell is tapped. The title and the image are bound in separate try blocks, so a
 * failure in one does not stop the other or the click listener from being set. On a tap, VIP
 * categories open the VIP zone list and others open the details screen with a click event. Either
 * way the new intent gets the hosting activity's page history, and a stat record that carries
 * pageParams is queued.
 */
package app.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.activity.ClassifyDetailsActivity;
import com.pelverix.activity.NewBookListActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.Category;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import enums.SourceType;
import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import app.stats.StatUploader;
import app.stats.TimedCode;
import commonutil.JsonUtil;

public class CategoryCellHolder extends AdvBaseViewHolder {

    ImageView coverImage;
    TextView titleText;
    View rootView;
    /**
     * Set through the chained setter before a click happens; it is copied as is, null included,
     * into each queued stat record.
     */
    private String pageParams;

    public CategoryCellHolder setPageParams(String pageParams) {
        this.pageParams = pageParams;
        return this;
    }

    View topDivider;

    public CategoryCellHolder(View contentView, Context context) {
        super(contentView, context);
    }

    @Override
    protected void initView(View contentView) {
        coverImage = (ImageView) findViewById(R.id.fg_book_library_body_iv);
        titleText = (TextView) findViewById(R.id.fg_book_library_body_tv);
        rootView = findViewById(R.id.rootview);
        topDivider=findViewById(R.id.top_divider);
    }

    @Override
    protected void renderAdv() {

        if (getAdvPos() == null) {
            return;
        }

        try {
            bindTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            bindImageAndDivider();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The data is read again when the cell is tapped, so the click always acts on the item
        // bound at that moment.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Category category = (Category) getAdvPos().getData();
                if (category != null) {
                    if (!category.isNull()) {
                        if (category.isVip()) {
                            Intent it = NewBookListActivity.buildVipZoneIntent(getContext(), SourceType.Category.code, category.getId(), category.getName());
                            SupperActivity.attachPageFrom(TimedCode.createTitleMap("012", category.getName()), it);

                            // The activity can be null, and then the page history is built with a
                            // null source intent.
                            Activity activity = HotBook4ReadHolder.findActivity(rootView);

                            Intent fromIntent = null;
                            if (activity != null) {
                                fromIntent = activity.getIntent();
                            }
                            SupperActivity.attachPageHistoryFor(it, PageName.shu_ku.name(), fromIntent);

                            getContext().startActivity(it);
                        } else {
                            Intent it = ClassifyDetailsActivity.createIntent(getContext(), category);
                            SupperActivity.attachPageFrom(TimedCode.createTitleMap("012", category.getName()), it);
                            Activity activity = HotBook4ReadHolder.findActivity(rootView);

                            Intent fromIntent = null;
                            if (activity != null) {
                                fromIntent = activity.getIntent();
                            }
                            SupperActivity.attachPageHistoryFor(it, PageName.shu_ku.name(), fromIntent);

                            getContext().startActivity(it);
                            Map<String, String> map = new HashMap<>();
                            map.put("Category_Click", category.getName());
                            DroidUtil.reportEventWithParams(getContext(), "Category_Click", map);
                        }

                        // Queued for both VIP and regular categories, after the new screen has
                        // been started.
                        StatUploader.addToDB(buildAnalyticsEvent(category));
                    }
                }
            }
        });
    }

    private void bindImageAndDivider() {
        Object obj = getAdvPos().getData();

        // Data that is not a Category leaves the image and the title as they were.
        if (obj instanceof Category) {
            Category category = getItemData();
            ImageLoaderUtil.displayImageWithDefault(ApiClient.toGoodBooksUrl(category.getImg()), coverImage);
        }

        // The divider is only changed when the state is a DividerState; otherwise it keeps its
        // earlier visibility.
        if (getAdvPos().getState() instanceof DividerState) {
            DividerState dividerState = (DividerState) getAdvPos().getState();
            if (dividerState.isTopShown()) {
                topDivider.setVisibility(View.VISIBLE);
            } else {
                topDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An unchecked cast: the result type comes from the caller, so callers check instanceof first
     * to avoid a ClassCastException.
     */
    private <T extends ListItem> T getItemData() {
        return (T) getAdvPos().getData();
    }


    private void bindTitle() {

        Object obj = getAdvPos().getData();

        if (obj instanceof Category) {
            Category category = getItemData();
            titleText.setText(category.getName());
        }

    }

    /**
     * Releasing here only binds the title again.
     */
    @Override
    protected void releaseResources() {
        if (getAdvPos() == null) {
            return;
        }

        try {
            bindTitle();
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

    /**
     * The page and target labels are fixed strings, and the action params are the Gson JSON of the
     * whole category.
     */
    private StatRecord buildAnalyticsEvent(Category category) {
        StatRecord sr = StatRecord.getNewInstance();
        sr.setPage("书库");
        sr.setPageParams(pageParams);
        sr.setAction(ActionType.click.name());
        sr.setActionParams(JsonUtil.getGson().toJson(category));
        sr.setTarget("分类_item");
        return sr;
    }


}
