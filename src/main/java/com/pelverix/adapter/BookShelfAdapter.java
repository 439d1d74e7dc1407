/*
 * Turns bookshelf data (books, book groups and shelf ads) into RecyclerView rows, and logs a view
 * statistic for each book the first time it appears fully on screen. getItemViewType picks a
 * layout, createViewHolder maps that layout to a holder class, and cacheView keeps the latest view
 * for each position so getCachedView can return it. reportVisibleBooks does nothing until
 * startReporting has run. After that it walks the completely visible positions, builds each event
 * through buildEvent, stores it with StatUploader, and records the book ID in addedBooks so later
 * scrolls skip it. onDestroy clears both the view cache and the reported IDs.
 */
package com.pelverix.adapter;

import app.ui.holder.AdvViewHolder;
import app.ui.holder.BookShelfItemHolder;
import app.ui.holder.TagViewHolder;

import ads.ShelfAdvItem;
import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import app.stats.StatUploader;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.pelverix.R;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.ah3.RecyclerViewAdapter;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.model.UserInfo;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.AppPreferences;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BookShelfAdapter extends RecyclerViewAdapter<ItemViewHolderV3> {

    /**
     * Handed unchanged to every BookShelfItemHolder; ad and add-book holders do not receive it.
     */
    private int mode = 0;

    public BookShelfAdapter(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    public View getCachedView(int position) {
        return viewCache.get(position);
    }

    @Override
    protected void registerViewTypes() {
        // Book is registered with two layouts; getItemViewType chooses between them from the book
        // ID.
        registerViewType(Book.class, R.layout.item_bs_normal);
        registerViewType(Book.class, R.layout.item_bs_add);
        registerViewType(BookGroup.class, R.layout.item_bs_normal);
        registerViewType(ShelfAdvItem.class, R.layout.item_bs_adv);
    }

    @Override
    protected ItemViewHolderV3 createViewHolder(View itemView, Context context, int viewType) {
        int layoutId = getLayoutId(viewType);
        if (layoutId == R.layout.item_bs_normal) {
            // The counter gives each normal holder a tag unique within this adapter: the first
            // holder gets "1", the next "2", and so on.
            return new BookShelfItemHolder(itemView, context, mode).setHolderTag("" + counter.incrementAndGet());
        } else if (layoutId == R.layout.item_bs_adv) {
            return new AdvViewHolder(itemView, context);
        } else if (layoutId == R.layout.item_bs_add) {
            return new TagViewHolder(itemView, context);
        }
        return null;
    }

    @Override
    protected int getItemViewType(Object item, Set<Integer> layoutIds) {
        if (item instanceof Book) {
            // Only a book whose ID is exactly "DEFAULT" (case-sensitive) is treated as the
            // add-book placeholder here, while reportVisibleBooks matches it ignoring case.
            if ("DEFAULT".equals(((Book) item).getBookID())) {
                return R.layout.item_bs_add;
            }
            return R.layout.item_bs_normal;
        } else if (item instanceof BookGroup) {
            return R.layout.item_bs_normal;
        }
        // Anything that is not a Book or BookGroup, such as a ShelfAdvItem, falls back to the base
        // class's lookup by class.
        return super.getItemViewType(item, layoutIds);
    }


    private final String tag = "BookShelfAdapterNew";
    private final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Used as a set of already-reported book IDs; the stored value "-" is only a placeholder.
     */
    private Map<String, String> addedBooks = new ConcurrentHashMap<String, String>();
    /**
     * Keyed by adapter position, so binding the same position again replaces the earlier view.
     */
    private SparseArray<View> viewCache = new SparseArray<View>();

    @Override
    protected void cacheView(ItemViewHolderV3 holder, int position) {
        viewCache.put(position, holder.getView());
    }

    @Override
    protected void onDestroy() {
        viewCache.clear();
        addedBooks.clear();
    }

    /**
     * Every event is tagged with the shelf page and no parent page. actionParams is serialized to
     * JSON with Gson only when it is non-null. A user counts as paying only when the gold amount
     * is above 1, so exactly 1, or missing user info, gets the free-user label.
     */
    private StatRecord buildEvent(ActionType actionType, Object addAction, String actionName) {
        StatRecord r = StatRecord.getNewInstance();
        r.setPage(PageName.shu_jia.name());
        r.setParentPage(null);
        r.setAction(actionType.name());
        if (addAction != null) {
            r.setActionParams(JsonUtil.getGson().toJson(addAction));
        }
        r.setTarget(actionName);
        UserInfo userInfo = AppPreferences.getUserInfo();

        String type = userInfo != null && userInfo.getAndroidGoldNum() > 1f ? "付费用户" : "免费用户";
        r.addParamForPage("type", type);
        return r;
    }

    public void reportVisibleBooks(RecyclerView mRecyclerView) {

        // Until startReporting sets the flag, scrolling produces no events.
        if (!reportingStarted.get()) {
            return;
        }

        try {
            // The cast requires a LinearLayoutManager. When no row is fully visible, both
            // positions come back as -1: the loop then starts at 0 and ends at -1, so nothing is
            // logged.
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            int last = layoutManager.findLastCompletelyVisibleItemPosition();
            int itemCount = getItemCount();
            // A first position at or past the item count means the list shrank, so there is
            // nothing to report.
            if (first >= itemCount) {
                return;
            }
            // last is clamped to the last position. For example first=2, last=7 and itemCount=5 gives
            // positions 2 to 4.
            if (last > itemCount - 1) {
                last = itemCount - 1;
            }
            for (int i = Math.max(first, 0); i <= last; i++) {
                Object item = getItemAt(i).getData();

                // Only Book items are logged; groups and ads are passed over.
                boolean isBook = item instanceof Book;
                if (isBook) {
                    Book book = (Book) item;
                    String bookID = book.getBookID();

                    if (addedBooks.containsKey(bookID)) {
                        continue;
                    }

                    // The add-book placeholder is logged as a button view with no parameters.
                    if ("DEFAULT".equalsIgnoreCase(bookID)) {
                        StatRecord addBookEvent = buildEvent(ActionType.view, null, "加书籍_button");
                        StatUploader.addToDB(addBookEvent);
                    } else {
                        StatRecord addBookEvent = buildEvent(ActionType.view, BookShelfFragment.buildBookStatParams(book), "书籍_item");
                        StatUploader.addToDB(addBookEvent);
                        // A non-empty promotion label sends an extra event: label "L" and title
                        // "T" give the value "L《T》".
                        String saleTag = GetBookShelfBannerTask.getBookPromotionLabel(bookID);
                        if (StringUtil.isNotEmpty(saleTag)) {
                            ActivityHelper.reportEventWithKeyValue("Shelf_Discounts_PV", saleTag + "《" + book.getBookTitle() + "》");
                        }
                    }

                    // Runs after both branches, so the placeholder is also reported only once
                    // until onDestroy.
                    addedBooks.put(bookID, "-");
                }

            }
        } catch (Exception e) {
            // Any exception, such as a different layout manager type, is printed, and the rest of
            // the visible range is skipped for this pass.
            e.printStackTrace();
        }

    }

    /**
     * Starts false, so reportVisibleBooks returns at once until startReporting is called.
     */
    private final AtomicBoolean reportingStarted = new AtomicBoolean(false);

    public void startReporting() {
        reportingStarted.set(true);
    }
}
