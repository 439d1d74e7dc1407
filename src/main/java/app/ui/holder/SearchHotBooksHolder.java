/*
 * Shows a paged grid of recommended books for a BookPager row, with a change button that steps
 * through the pages, and logs view and click events when hosted by BookSearchActivity. renderAdv
 * builds a new grid adapter and restarts at page 1; bindPage replaces the adapter's items with the
 * current page and logs a view event the first time each book id appears. Both the page index and
 * the map of logged ids are static, so every instance of this holder shares them. Tapping a book
 * logs a click and routes to the book's landing target.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.BookPager;
import com.pelverix.model.JumpTarget;
import com.pelverix.adapter.SearchRecommendGridAdapter;
import com.pelverix.util.LandRouter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.ItemClickListener;
import com.yc.mxxs.R;
import app.bookmodel.BookSummary;
import app.stats.TimedCode;
import app.stats.StatUploader;
import analytics.ActionType;
import analytics.PageName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchHotBooksHolder extends AdvBaseView implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView titleView;

    private TextView descView;

    private ScrollbarGridView grid;

    private TextView changeButton;

    private LinearLayout changeLayout;

    private SearchRecommendGridAdapter gridAdapter;

    // page shown by all holders; set to 0 after the last page so the next change starts over
    private static int pageIndex = 1;

    // keys of books whose view event has already been logged
    private static Map<String, String> showedBookIds = new HashMap<String, String>();

    public SearchHotBooksHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        titleView = (TextView) findViewById(R.id.item_book_search_recommend_title2);
        descView = (TextView) findViewById(R.id.item_book_search_recommend_desc2);
        grid = (ScrollbarGridView) findViewById(R.id.item_book_search_recommend_grid2);
        grid.setOnItemClickListener(this);
        changeButton = (TextView) findViewById(R.id.item_book_search_recommend_grid2_change_tv);
        changeButton.setOnClickListener(this);
        changeLayout = (LinearLayout) findViewById(R.id.item_book_search_recommend_grid2_change_layout);
    }

    @Override
    protected void renderAdv() {
        if (getAdvPos().getData() instanceof BookPager) {
            BookPager bookPager = (BookPager) getAdvPos().getData();
            titleView.setText(bookPager.getDesc());
            // A recommendation result of 1 shows the extra description; any other value hides it.
            if (bookPager.getRecResult() == 1) {
                descView.setVisibility(View.VISIBLE);
            } else {
                descView.setVisibility(View.GONE);
            }
            List<BookSummary> bookSummaryList = bookPager.getBooks();
            if (bookSummaryList != null && bookSummaryList.size() > 0) {
                // The change controls appear only when the pager holds more books than fit on one
                // page, that is more than KWSRB_PAGE_SIZE.
                if (bookSummaryList.size() > BookPager.KWSRB_PAGE_SIZE) {
                    changeLayout.setVisibility(View.VISIBLE);
                } else {
                    changeLayout.setVisibility(View.GONE);
                }
                gridAdapter = new SearchRecommendGridAdapter(getContext(), bookPager.getRecResult());
                grid.setAdapter(gridAdapter);
                // Every render restarts paging at 1, which also resets the shared index for any
                // other instance.
                pageIndex = 1;
                bindPage();
            }
        }
    }

    private void bindPage() {
        if (getAdvPos().getData() instanceof BookPager) {
            BookPager bookPager = (BookPager) getAdvPos().getData();
            List<BookSummary> bookSummaryList = bookPager.getBookItemByPageIndex(pageIndex);
            if (gridAdapter != null) {
                gridAdapter.clearItems();
                // Each item is added with itemListener, so clicks handled inside the adapter's
                // item views are forwarded through this holder.
                for (int i = 0; i < bookSummaryList.size(); i++) {
                    BookSummary bookSummary = bookSummaryList.get(i);
                    gridAdapter.addItem(bookSummary, null, itemListener);
                    if (getContext() instanceof BookSearchActivity) {
                        BookSearchActivity bookSearchActivity = (BookSearchActivity) getContext();
                        // The key combines a fixed prefix with the book id, so the same book on
                        // another page or in another row is still logged only once.
                        String key = "热门书匹配_item_" + bookSummary.getId();
                        if (!showedBookIds.containsKey(key)) {
                            StatUploader.addToDB(bookSearchActivity.buildTrackEvent(ActionType.view, PageName.shou_suo_jie_guo.name(), "热门书匹配_item", bookSummary.buildParamsMap(), bookSearchActivity.getKeywordParams()));
                            showedBookIds.put(key, "");
                        }
                    }
                }
                // After the last page the index becomes 0, so the next change click increments it
                // to 1 and the pages start over; e.g. with 3 pages the clicks show 2, 3, 1, 2.
                if (bookPager.isEnd(pageIndex)) {
                    pageIndex = 0;
                }
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    private ItemClickListener itemListener = new ItemClickListener() {
        @Override
        public void onItemClick(AdapterItem adapterItem, View view, int... position) {
            if (getAdvPos().getItemClickListener() != null) {
                // Forwards the adapter item, the position inside the grid and this row's position;
                // position must carry at least one value.
                getAdvPos().getItemClickListener().onItemClick(adapterItem, view, position[0],getPosition());
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Handles taps on the grid cells themselves; the position indexes the current adapter,
        // which holds only the current page.
        AdapterItem adapterItem = gridAdapter.getAdapterItem(position);
        if (adapterItem.getData() instanceof BookSummary) {
            BookSummary bookSummary = (BookSummary) adapterItem.getData();
            if (getContext() instanceof BookSearchActivity) {
                BookSearchActivity bookSearchActivity = (BookSearchActivity) getContext();
                Map<String, String> map = bookSearchActivity.getKeywordParams();
                StatUploader.addToDB(bookSearchActivity.buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), "热门书匹配_item", bookSummary.buildParamsMap(), map));
                // Routing happens only when the land converts to a non-null target; the target
                // gets a source map built from code 088 and the search keyword, or null when no
                // keyword params exist, plus the page history extras.
                JumpTarget model = bookSummary.getLand().toMsgLandModel();
                if (model != null) {
                    model.setSf(TimedCode.createTitleMap("088", map != null ? map.get("keyWord") : null));
                    model.setTempIntentData(buildIntentParams());
                    LandRouter.dispatchLand(getContext(), model);
                }
            }
        }
    }

    private Map<String, String> buildIntentParams() {
        Map<String, String> options = new HashMap<String, String>();
        // Both entries name the search result page as the source, one as a plain page name and one
        // as page history JSON.
        options.put("_s_from_m_address_e_", PageName.shou_suo_jie_guo.name());
        options.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(null, PageName.shou_suo_jie_guo.name()));
        return options;
    }

    @Override
    public void onClick(View v) {
        if (v == changeButton) {
            // The index is advanced before binding, so a click after the reset to 0 shows page 1
            // again.
            pageIndex++;
            bindPage();
            if (getContext() instanceof BookSearchActivity) {
                BookSearchActivity bookSearchActivity = (BookSearchActivity) getContext();
                StatUploader.addToDB(bookSearchActivity.buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), "热门书匹配_换一换_button", null, bookSearchActivity.getKeywordParams()));
            }
        }
    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void releaseResources() {
        // Destroys only the adapter; the static page index and logged ids are kept.
        if (gridAdapter != null) {
            gridAdapter.destroy();
        }
    }

    @Override
    protected void onRecycle() {

    }
}
