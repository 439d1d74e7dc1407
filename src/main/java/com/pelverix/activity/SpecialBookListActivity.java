/*
 * Lists book series in pages, filtered by a category tag and a sort order chosen from tag rows
 * built here, with a header icon that opens series creation. A reload goes through fetchTags,
 * which fetches the categories, builds or updates the tag rows, and then requests page 1 through
 * loadBooks; paging calls loadBooks directly. The loading and tagsLoading flags drop requests that
 * arrive while a task runs, and each dropped or finished request releases the tag click lock. Each
 * returned series is stamped with the current order id and added to the SpecialBookAdapter.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.bookmodel.BookSeries;

import com.pelverix.R;
import com.pelverix.adapter.BaseClassifyAdapter;
import com.pelverix.adapter.SpecialBookAdapter;
import com.pelverix.model.SpecialTag;
import com.pelverix.model.UserManager;
import com.pelverix.model.SeriesInfo;
import com.pelverix.task.BookCountQueryTask;
import com.pelverix.task.SpecialTagsTask;
import com.pelverix.util.DroidUtil;

import java.util.HashMap;
import java.util.List;

public class SpecialBookListActivity extends BaseClassifyActivity {

    /**
     * Returns the adapter made by updateDividerVisibility, a new SpecialBookAdapter; loadBooks and
     * onItemClick cast adapter to that type.
     */
    @Override
    protected BaseClassifyAdapter createAdapter() {
        return updateDividerVisibility();
    }

    /**
     * tagsAdded records whether the tag rows were built once, categoryAdded records whether a
     * category row sits at index 0 of tagContainer, and tagsLoading guards fetchTags.
     */
    private boolean tagsAdded = false, tagsLoading = false, categoryAdded = false;

    /**
     * Category tags from the last non-empty fetch, led by the 全部 entry; null until such a fetch.
     */
    private Tag[] tags;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SpecialBookListActivity.class);
        return intent;
    }

    protected SpecialBookAdapter updateDividerVisibility() {
        return new SpecialBookAdapter(this);
    }

    @Override
    protected void initPreset() {
        setPageTitle("书单");
        // The default order id 0 matches the order tag that createOrderTags marks as selected.
        this.order = new Order(0, "按热门");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barRight.setImageResource(R.drawable.ic_add_cross);
        recordEventWithParam("BookList_PV","-");
    }

    /**
     * Every reload refreshes the category tags first; the book list request follows from the tag
     * task's onFinally.
     */
    @Override
    protected void onReloadRequested(boolean showDialog) {
        fetchTags(showDialog);
    }

    @Override
    protected void loadPage(boolean showDialog) {
        loadBooks(showDialog, 1);
    }

    @Override
    protected void loadMore() {
        loadBooks(false, page + 1);
    }

    @Override
    protected void onRightIconClick() {
        // A temporary or missing user is sent to login; only other users open the creation screen
        // and are counted in the event.
        boolean check = this.isTempUserOrNull();
        if (check) {
            startActivity(LoginActivityNew.createLoginIntent(this));
        } else {
            startActivity(SpecialBookNewActivity.createIntent(this));
            HashMap<String, String> params = new HashMap<>();
            params.put("BookList_Found_Click","书单列表");
            DroidUtil.reportEventWithParams(this,"BookList_Found_Click",params);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Positions outside the adapter are ignored, and items that are neither BookSeries nor
        // SeriesInfo open nothing.
        if (position < 0 || position >= adapter.getItemCount()) return;
        SpecialBookAdapter ba = (SpecialBookAdapter) adapter;
        Object item = ba.getAdapterItem(position).getData();
        if (item instanceof BookSeries) {
            startActivity(SpecialBookDetailsActivity.createIntent(this, (BookSeries) item, -1));
        } else if (item instanceof SeriesInfo) {
            startActivity(SpecialBookDetailsActivity.createIntent(this, (SeriesInfo) item));
        }
    }

    @Override
    protected Tag[] createOrderTags() {
        // The order ids passed to BookCountQueryTask do not follow label order: 按最新 uses 3, 按收藏
        // uses 1 and 按打赏 uses 2.
        return new Tag[]{Tag.newTag("按热门", new Order(0, "按热门"), true),
                         Tag.newTag("按最新", new Order(3, "按最新"), false),
                         Tag.newTag("按收藏", new Order(1, "按收藏"), false),
                         Tag.newTag("按打赏", new Order(2, "按打赏"), false)};
    }

    @Override
    protected void onTagChanged() {
        DroidUtil.reportEventWithKeyValue("BookList_Filter_Label", categoryLabel);
    }

    @Override
    protected void onOrderChanged() {
        DroidUtil.reportEventWithKeyValue("BookList_Filter_Order", orderLabel);
    }

    private void fetchTags(boolean showDialog) {
        // While either task runs, the request is dropped, but the tag click lock is released so
        // the tag rows stay usable.
        if (loading || tagsLoading) {
            releaseTagClickLock();
            return;
        }

        tagsLoading = true;
        if (showDialog) this.showProgressDialog("");

        SpecialTagsTask task = new SpecialTagsTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleTags((List<SpecialTag>) o);
            }

            protected void handleTags(List<SpecialTag> tagList) throws Exception {
                super.onSuccess(tagList);
                if (tagList != null && tagList.size() > 0) {
                    // Slot 0 holds 全部 with an empty id and is selected, and tag i goes to slot i +
                    // 1. For example, 3 tags give an array of 4 filled at slots 1 to 3. An empty
                    // or null list leaves the previous tags unchanged.
                    Tag[] newTags = new Tag[tagList.size() + 1];
                    newTags[0] = Tag.newTag("全部", "", true);
                    for (int i = 0, j = newTags.length; i < j - 1; i++) {
                        SpecialTag st = tagList.get(i);
                        newTags[i + 1] = Tag.newTag(st.getName(), st.getId(), false);
                    }
                    SpecialBookListActivity.this.tags = newTags;
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                SpecialBookListActivity.this.handleLoadError(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                tagsLoading = false;
                // noTag is also true when no fetch has ever returned tags; in that case only the
                // order row is built.
                boolean noTag = tags == null || tags.length <= 0;
                // The first time, the category row (if there is one) and then the order row are
                // added. After that, the category row at index 0 is replaced (or inserted if it
                // was never added), and only when tags exist.
                if (tagsAdded) {
                    if (!noTag) {
                        if (categoryAdded) tagContainer.removeViewAt(0);
                        tagContainer.addView(createTagLayout(SpecialBookListActivity.this.tags), 0);
                        categoryAdded = true;
                    }
                } else {
                    if (!noTag) {
                        tagContainer.addView(createTagLayout(SpecialBookListActivity.this.tags));
                        categoryAdded = true;
                    }
                    tagContainer.addView(createTagLayout(createOrderTags()));
                    tagsAdded = true;
                }
                // Page 1 is requested here whether or not the tag fetch returned tags.
                loadBooks(false, 1);
            }
        };
        task.execute();
    }

    private void loadBooks(boolean showDialog, final int pageIndex) {
        // As in fetchTags, a dropped request still releases the tag click lock.
        if (loading) {
            releaseTagClickLock();
            return;
        }
        loading = true;
        if (showDialog) this.showProgressDialog("");

        // The task receives the current order id, categoryId and page; below, the task's
        // getPageSize() is used as that page number.
        BookCountQueryTask task = new BookCountQueryTask(this, order.getOrderId(), categoryId, pageIndex) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((UserManager) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                recordEventWithParam("BookList_Request", String.valueOf(this.getPageSize()));
            }

            protected void handleResult(UserManager r) throws Exception {
                super.onSuccess(r);
                if (r == null) {
                    return;
                }
                List<BookSeries> series = r.getSeriess();
                if (series == null || series.size() == 0) {
                    // An empty page 1 resets scrollY and shows the load error state with a null
                    // exception; an empty later page adds nothing.
                    if (this.getPageSize() == 1) {
                        SpecialBookListActivity.this.scrollY = 0;
                        handleLoadError(null);
                    }
                    return;
                }
                noMoreData = r.isEnd();
                adjustHeaderHeight(false);
                // page advances only after a non-empty result, so after an empty later page
                // loadMore asks for that same page again.
                page = this.getPageSize();
                // Page 1 scrolls to the top and clears the old rows before adding, so a changed
                // tag or order replaces the list.
                if (page == 1) {
                    SpecialBookListActivity.this.recyclerView.smoothScrollToPosition(0);
                    ((SpecialBookAdapter)adapter).clearData();
                }
                int size = series.size();
                // pos is the row count before this page's rows are added; for example, 20 existing
                // rows and 10 new ones give an insert at 20 of 10 rows. If that notification
                // throws, the whole data set is refreshed instead.
                int pos = Math.max(0, adapter.getItemCount());
                for (BookSeries bs : series) {
                    bs.setOrder(SpecialBookListActivity.this.order.getOrderId());
                    ((SpecialBookAdapter) adapter).addData(bs, null);
                }
                if (page <= 1) {
                    adapter.notifyDataSetChanged();
                } else {
                    try {
                        adapter.notifyItemRangeInserted(pos, size);
                    } catch (Exception e) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                SpecialBookListActivity.this.handleLoadError(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // All loading state is reset here so the next tag click, pull or load-more can
                // start.
                releaseTagClickLock();
                closeProgressDialog();
                if (refreshLayout.isRefreshing()) refreshLayout.refreshComplete();
                recyclerView.refreshLoadMoreComplete();
                setLoadingState(false);
                loading = false;
            }
        };
        task.execute();
    }

    @Override
    protected String getEmptyMessage() {
        return "该标签没有书单哟，换个试试吧";
    }

}
