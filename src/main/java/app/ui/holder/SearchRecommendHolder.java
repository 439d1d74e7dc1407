/*
 * Shows a grid of related books for a RelateBooks row under a styled title, and opens the book
 * details screen when a cell is tapped. Each render restyles the title and replaces the grid
 * adapter with a new one filled from the book list, and resetAdv simply renders again.
 * releaseResources destroys the current adapter and clears the reference.
 */
package app.ui.holder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.adapter.BooSearchRecommendAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.RelateBooks;
import com.pelverix.util.DroidUtil;
import com.pelverix.base2.AdvBaseView;
import com.yc.mxxs.R;
import app.bookmodel.BookSummary;
import app.stats.TimedCode;

import java.util.List;

public class SearchRecommendHolder extends AdvBaseView implements AdapterView.OnItemClickListener {

    LinearLayout titleLayout;

    TextView titleView;

    ScrollbarGridView recommendGrid;

    BooSearchRecommendAdapter recommendAdapter;

    public SearchRecommendHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        titleLayout=(LinearLayout)findViewById(R.id.item_book_search_recommend_grid_layout);
        titleView=(TextView)findViewById(R.id.item_book_search_recommend_title_line);
        recommendGrid=(ScrollbarGridView)findViewById(R.id.item_book_search_recommend_grid);
        recommendGrid.setOnItemClickListener(this);
    }

    @Override
    protected void renderAdv() {
        if (getAdvPos().getData() instanceof RelateBooks) {
            Resources res = getContext().getResources();
            // The cast below requires this drawable resource to be a GradientDrawable, as a shape
            // resource is; its fill is then set to #529bff.
            Drawable background = res.getDrawable(R.drawable.sh_card_title_left);

            int color= Color.parseColor("#529bff");

            ((GradientDrawable) background).setColor(color);

            titleLayout.setBackgroundDrawable(background);

            GradientDrawable bgDrawable = new GradientDrawable();
            // Alpha 50 of 255 gives a faint translucent white, used for both the 1px stroke and
            // the fill of the tag behind the title text.
            int tagBg=Color.argb(50,255,255,255);
            bgDrawable.setCornerRadius(5.0f);
            bgDrawable.setStroke(1,tagBg);
            bgDrawable.setColor(tagBg);

            titleView.setBackgroundDrawable(bgDrawable);

            RelateBooks result=(RelateBooks)getAdvPos().getData();
            List<BookSummary> bookSummaryList=result.getBookItemList();
            // A fresh adapter is created on each render that has books. A null or empty list
            // leaves the grid empty.
            if (recommendAdapter != null) {
                // The grid is detached before the old adapter is destroyed, so it never displays a
                // destroyed adapter.
                recommendGrid.setAdapter(null);
                recommendAdapter.destroy();
                recommendAdapter = null;
            }
            if (bookSummaryList != null && bookSummaryList.size() > 0) {
                recommendAdapter=new BooSearchRecommendAdapter(this.getContext());
                recommendGrid.setAdapter(recommendAdapter);
                for (int i = 0; i < bookSummaryList.size(); i++) {
                    BookSummary bookSummary = bookSummaryList.get(i);
                    // Items are added in list order, so grid positions match list indexes, which
                    // onItemClick relies on.
                    recommendAdapter.addItem(bookSummary,null);
                }
                recommendAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getAdvPos().getData() instanceof RelateBooks) {
            RelateBooks result=(RelateBooks)getAdvPos().getData();
            List<BookSummary> bookSummaryList=result.getBookItemList();
            // The position is used directly on the data list rather than the adapter, which works
            // because both hold the same books in the same order.
            BookSummary bookSummary = bookSummaryList.get(position);
            Intent intent = BookDetailsActivity.createIntent(getContext(), bookSummary.getId(), bookSummary.getTitle(), SearchRecommendHolder.class.getSimpleName());
            // The details intent is tagged with a source map built from code 086 and the book
            // title before the activity starts.
            SupperActivity.attachPageFrom(TimedCode.createTitleMap("086",bookSummary.getTitle()),intent);
            getContext().startActivity(intent);
            DroidUtil.reportEventWithKeyValue("Search_Result_Per_Click", bookSummary.getTitle());
            if (getContext() instanceof BookSearchActivity) {
                BookSearchActivity bookSearchActivity=(BookSearchActivity)getContext();
                // Only BookSearchActivity receives the extra click tracking with the book's
                // parameters.
                bookSearchActivity.trackBookClick(bookSummary.buildParamsMap());
            }
        }
    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void releaseResources() {
        if(recommendAdapter!=null){
            // Clearing the reference keeps the next render from destroying this adapter a second
            // time.
            recommendAdapter.destroy();
            recommendAdapter = null;
        }

    }

    @Override
    protected void onRecycle() {

    }
}
