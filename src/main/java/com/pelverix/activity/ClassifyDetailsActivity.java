/*
 * Lists the books of one category, filtered by tag, charge type, status and order, with
 * pull-to-refresh and paging on top of BaseClassifyActivity. initPreset picks the default order
 * and the tag passed in. loadPage and loadMore both go through loadBooks, which asks
 * FetchDetailTask for page 1 or for the page after the last one shown. A first-page result builds
 * the tag rows once and then replaces the list, while later pages are appended. The loading flag
 * lets only one request run, and onFinally resets it along with the refresh, load-more and
 * progress views.
 */
package com.pelverix.activity;

import commonutil.StringUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import analytics.ActionType;
import analytics.PageName;

import app.bookmodel.BookSummary;
import app.stats.StatUploader;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.adapter.BaseClassifyAdapter;
import com.pelverix.adapter.ClassifyListAdapter;
import com.pelverix.model.Category;
import com.pelverix.model.BookTag2;
import com.pelverix.model.TaggedBookList;
import com.pelverix.service.SettingService;
import com.pelverix.task.FetchDetailTask;
import com.pelverix.util.ActivityHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分类书籍列表
 */
public class ClassifyDetailsActivity extends BaseClassifyActivity {

    @Override
    protected BaseClassifyAdapter createAdapter() {
        // The adapter comes from updateDividerVisibility, which builds a ClassifyListAdapter;
        // loadBooks casts to that type, so an override must keep returning one.
        return updateDividerVisibility();
    }

    /**
     * Set after the first page-1 result, so the tag, status and order rows are added only once,
     * even when page 1 is loaded again.
     */
    private boolean hasLoadedTags = false;

    public static Intent createIntent(Context context, Category category) {
        // An empty tag id leaves categoryId as it is in initPreset.
        return createIntent(context, category, "");
    }

    public static Intent createIntent(Context context, Category category, String tagId) {
        Intent intent = new Intent(context, ClassifyDetailsActivity.class);
        intent.putExtra("category", category);
        intent.putExtra("tagId", tagId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view stat needs the category; any failure while building or storing it is ignored.
        if(this.category != null) {
            try {
                StatUploader.addToDB(createPageLog(ActionType.view, PageName.fen_lei.name(),PageName.page_self.name(),category).addPageHistoryMap(getBehaviorPath()));
            } catch (Exception e) {
                //不处理
            }
        }
    }


    @Override
    public Map<String, Object> getBehaviorExtras() {
        // Extras hold only the category name; without a category there are none.
        if(this.category == null) {
            return null;
        }
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("category", category.getName());
        return extras;
    }

    @Override
    protected void initPreset() {
        order = new Order(1, "按热门");
        String tagId = getIntent().getStringExtra("tagId");
        // A non-empty tag id from the intent narrows the list to that tag.
        if(StringUtil.isNotEmpty(tagId)) {
            categoryId = tagId;
        }
    }

    @Override
    protected void loadPage(boolean isFirstLoad) {
        loadBooks(isFirstLoad, 1);
    }

    @Override
    protected void loadMore() {
        // page only advances after a non-empty result, so a failed load-more asks for the same
        // page again.
        loadBooks(false, this.page + 1);
    }

    protected ClassifyListAdapter updateDividerVisibility() {
        return new ClassifyListAdapter(this);
    }

    /**
     * Appends the status row and then the order row below whatever tagContainer already holds.
     */
    private void addTopViews(boolean hasTags) {
        if(hasTags) {
            tagContainer.addView(createTagLayout(createStatusTags()));
            tagContainer.addView(createTagLayout(createOrderTags()));
        } else {
            tagContainer.addView(createTagLayout(createStatusTags()));
            tagContainer.addView(createTagLayout(createOrderTags()));
        }
    }


    private void loadBooks(boolean showProgress, int position) {
        // Only one request runs at a time (a pull's refresh starts one with the frame already
        // refreshing). The tag click lock is released in every path so tags stay clickable.
        if(!loading) {
            loading = true;
            // Only a first load shows the progress dialog.
            if(showProgress) {
                showProgressDialog("");
            }

            // position is the page number to fetch.
            FetchDetailTask task = new FetchDetailTask(this, category.getId(),
                    categoryId, chargeType, bookStatus, order.getOrderId(), position) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    onTaggedBooks((TaggedBookList) o);
                }

                protected void onTaggedBooks(TaggedBookList taggedBookList) throws Exception {
                    super.onSuccess(taggedBookList);
                    if(taggedBookList == null) {
                        return;
                    }
                    // Tags are handled only for page 1.
                    if(getPosition() == 1) {
                        //加载第一页时
                        List<BookTag2> tags = taggedBookList.getTags();
                        if(tags != null && tags.size() > 0) {
                            if(!hasLoadedTags) {
                                // The tag row starts with the leading 全部 tag selected. Each server
                                // tag is checked when its id equals categoryId, and the first
                                // match sets categoryLabel to its name plus a fullwidth comma.
                                // Example: with categoryId 12 and tags 7 and 12, tag 12 is checked
                                // and the leading tag is cleared.
                                TagLayout tagLayout = createTagLayout((Tag[]) null);
                                Tag totalTag = Tag.newTag("全部", "", true);
                                tagLayout.addTag(totalTag);
                                int len = tags.size();
                                boolean hasChecked = false;
                                for(int i = 0; i < len; i++) {
                                    BookTag2 specialTag = tags.get(i);
                                    String id = specialTag.getId();
                                    boolean isChecked = categoryId.equals(id);
                                    Tag tag = Tag.newTag(specialTag.getName(), specialTag.getId(), isChecked);
                                    tagLayout.addTag(tag);
                                    if(!hasChecked && isChecked) {
                                        hasChecked = true;
                                        categoryLabel = specialTag.getName() + "，";
                                    }
                                }
                                if(hasChecked) {
                                    totalTag.setSelected(false);
                                }

                                tagLayout.drawTagViews();
                                tagContainer.addView(tagLayout);

                                // The status and order rows go below the tag row.
                                addTopViews(false);
                            }

                        } else {
                            //没有tag数据时
                            if(!hasLoadedTags) {
                                // No server tags: only the status and order rows are shown.
                                addTopViews(true);
                            }
                        }
                        hasLoadedTags = true;
                        ClassifyDetailsActivity.this.watchTagVisibility();
                    }

                    List<BookSummary> books = taggedBookList.getBooks();
                    // An empty first page resets scrollY and is handled as a load error with no
                    // exception; an empty later page just stops, leaving page and noMoreData as
                    // they were.
                    if(books == null || books.size() == 0) {
                        if(getPosition() == 1) {
                            scrollY = 0;
                            handleLoadError(null);
                            return;
                        }
                        return;
                    }

                    noMoreData = taggedBookList.isEnd();
                    adjustHeaderHeight(false);

                    // The page number is committed only here, after a non-empty result.
                    page = getPosition();
                    if(page == 1) {
                        // A first page replaces the list and scrolls back to the top.
                        recyclerView.smoothScrollToPosition(0);
                        ((ClassifyListAdapter) adapter).clearItems();
                    }
                    // The item count before appending is where the new rows start: 20 items plus
                    // 10 new ones gives notifyItemRangeInserted(20, 10).
                    int appendStartPosition = Math.max(0, ((ClassifyListAdapter) adapter).getItemCount());
                    for(BookSummary book : books) {
                        // Each book is stamped with the order id it was fetched under.
                        book.setCurrOrder(ClassifyDetailsActivity.this.order.getOrderId());
                        ((ClassifyListAdapter) adapter).addItem(book, null);
                    }

                    // A first page needs a full refresh after the clear; later pages notify only
                    // the inserted range, falling back to a full refresh if that throws.
                    if(page <= 1) {
                        ((ClassifyListAdapter) ClassifyDetailsActivity.this.adapter).notifyDataSetChanged();
                    } else {
                        try {
                            ((ClassifyListAdapter) ClassifyDetailsActivity.this.adapter).notifyItemRangeInserted(appendStartPosition, books.size());
                        } catch (Exception e) {
                            ((ClassifyListAdapter) ClassifyDetailsActivity.this.adapter).notifyDataSetChanged();
                        }
                    }
                    Map<String, String> eventParams = new HashMap<String, String>();
                    // The page number is reported as a string.
                    eventParams.put("Category_Request", "" + page);
                    ActivityHelper.reportEventWithParams(ClassifyDetailsActivity.this, "Category_Request", eventParams);
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    e.printStackTrace();
                    // Errors are printed and handed to handleLoadError.
                    handleLoadError(e);
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    // Releases the tag click lock, closes the progress dialog, ends an active pull
                    // refresh and the load-more footer, then clears loading so the next request
                    // can start.
                    releaseTagClickLock();
                    ClassifyDetailsActivity.this.closeProgressDialog();
                    if(refreshLayout.isRefreshing()) {
                        refreshLayout.refreshComplete();
                    }
                    recyclerView.refreshLoadMoreComplete();
                    setLoadingState(false);
                    loading = false;
                }
            };
            task.execute();
        } else {
            // A request made while another is running is dropped.
            releaseTagClickLock();
        }
    }

    @Override
    protected void onRightIconClick() {
        // Search opens with this screen's name as its source.
        startActivity(BookSearchActivity.createWhereFromIntent(this,"分类详情"));
    }

    @Override
    protected String getPageName() {
        return "分类详情";
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);

        if(event.getWhat() == SettingService.WHAT_AV) {

            postRunOnUi(new UITask() {
                @Override
                public void run() {

                }
            });
        }
    }
}
