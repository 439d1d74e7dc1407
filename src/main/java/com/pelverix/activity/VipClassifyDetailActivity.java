/*
 * Shows a paged VIP book list filtered by tag rows. A reload first fetches category tags for the
 * current audience. When the tags arrive, the tag rows are built and page 1 of books is requested
 * with the selected category, status, order and audience. Page 1 replaces the list and later pages
 * append to it. The loading and tagsLoading flags allow one request of each kind at a time, and
 * every early exit releases the tag click lock.
 */
package com.pelverix.activity;

import android.widget.LinearLayout;

import app.bookmodel.BookSummary;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;

import com.pelverix.adapter.BaseClassifyAdapter;
import com.pelverix.adapter.ClassifyListAdapter;
import com.pelverix.model.ResultData;
import com.pelverix.model.Category;
import com.pelverix.task.LoadBooksTask;
import com.pelverix.task.LoadTagsTask;
import com.pelverix.util.ActivityHelper;

import java.util.HashMap;
import java.util.List;

public class VipClassifyDetailActivity extends BaseClassifyActivity {
	
	/**
	 * Set once the four tag rows have been added; later tag loads only swap the child at index 1.
	 */
	private boolean tagsLoaded = false;
	
	private boolean tagsLoading = false;
	
	/**
	 * Element 0 is the selected "全部" tag with an empty id, followed by the categories in list
	 * order. It stays null until a non-empty result arrives, and an empty result keeps the earlier
	 * array.
	 */
	private Tag[] tags;

	@Override
	protected BaseClassifyAdapter createAdapter() {
		return updateDividerVisibility();
	}

	@Override
	protected void initPreset() {
		setPageTitle("VIP书库");
		this.order = new Order(1, "按热门");
	}
	
	protected ClassifyListAdapter updateDividerVisibility() {
		return new ClassifyListAdapter(this);
	}
	
	@Override
	protected void onReloadRequested(boolean firstTime) {
		loadTags(firstTime);
	}
	
	@Override
	protected void loadPage(boolean firstTime) {
		loadBooks(firstTime, 1);
	}
	
	@Override
	protected void loadMore() {
		// The page field moves forward only when books for the requested page actually arrive.
		loadBooks(false, page + 1);
	}
	
	@Override
	protected void onRightIconClick() {
		startActivity(VIPZoneSearchActivity.newIntent(this));
		ActivityHelper.reportEvent(this, "VIP_Search");
	}
	
	@Override
	protected String getPageName() {
		return PageName.vip_shu_ku.name();
	}
	
	private void loadTags(final boolean firstTime) {
		// Skips while either request is running, but still releases the click lock so later tag
		// taps are not blocked.
		if (loading || tagsLoading) {
			releaseTagClickLock();
			return;
		}
		tagsLoading = true;
		if (firstTime) {
			showProgressDialog("");
		}
		new LoadTagsTask(VipClassifyDetailActivity.this, audience.getValue()) {
			
			@Override
			protected void onSuccess(Object o) throws Exception {
				onTagsLoaded((List<Category>) o);
			}
			
			protected void onTagsLoaded(List<Category> categories) throws Exception {
				super.onSuccess(categories);
				if (categories != null && categories.size() > 0) {
					// For example, 3 categories give an array of 4: index 0 holds "全部" and indexes
					// 1 to 3 hold the categories.
					Tag[] tagsFillBooks = new Tag[categories.size() + 1];
					tagsFillBooks[0] = Tag.newTag("全部", "", true);
					int i = 0;
					for (Category category : categories) {
						tagsFillBooks[++i] = Tag.newTag(category.getName(), category.getId(), false);
					}
					tags = tagsFillBooks;
				}
			}
			
			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				handleLoadError(e);
			}
			
			@Override
			protected void onFinally() throws RuntimeException {
				tagsLoading = false;
				// Only an absent or empty tag array counts as failure here, so a reload that fails
				// after an earlier success still rebuilds the row from the old tags and loads
				// books.
				if (tags == null || tags.length == 0) {
					releaseTagClickLock();
					setLoadingState(false);
					handleLoadError(new Exception("数据获取失败，请重试"));
					closeProgressDialog();
				} else {
					if (tagsLoaded) {
						tagContainer.removeViewAt(1);
						tagContainer.addView(createTagLayout(tags), 1);
					} else {// 只需要加载一次
						tagContainer.addView(createTagLayout(createAudienceTags()));
						tagContainer.addView(createTagLayout(tags));
						tagContainer.addView(createTagLayout(createStatusTags()));
						tagContainer.addView(createTagLayout(createOrderTags()));
						tagsLoaded = true;
					}
					watchTagVisibility();
					// Passes false because loadTags already showed the dialog; onFinally in
					// loadBooks closes it.
					loadBooks(false, 1);
					
					StatUploader.addToDB(createPageLog(ActionType.view, PageName.vip_shu_ku.name(),
				    		PageName.page_self.name(), null).addPageHistoryMap(getBehaviorPath()));
				}
			}
			
		}.execute();
		
	}
	
	private void loadBooks(final boolean firstTime, final int page) {
		if (loading) {
			releaseTagClickLock();
			return;
		}
		loading = true;
		if (firstTime) {
			showProgressDialog("");
		}
		new LoadBooksTask(VipClassifyDetailActivity.this, categoryId, bookStatus
				.value, order.getOrderId(), audience.getValue(), page) {
			
			@Override
			protected void onSuccess(Object o) throws Exception {
				onBooksLoaded((ResultData) o);
			}
			
			protected void onBooksLoaded(ResultData blr) throws Exception {
				super.onSuccess(blr);
				if (blr == null) {
					return;
				}
				List<BookSummary> bookDetails = blr.getBooks();
				if (bookDetails == null || bookDetails.size() == 0) {
					// An empty result resets the scroll and shows the error state only on the
					// first page; an empty later page leaves the list unchanged.
					if (computePage() == 1) {
						scrollY = 0;
						handleLoadError(null);
					}
					return;
				}
				
				noMoreData = blr.isEnd();
				
				adjustHeaderHeight(false);
				
				// Page 1 clears the adapter before the new items are added, so a filter change
				// replaces the list.
				VipClassifyDetailActivity.this.page = computePage();
				if (VipClassifyDetailActivity.this.page == 1) {
					recyclerView.smoothScrollToPosition(0);
					((ClassifyListAdapter) adapter).clear();
				}
				
				int applySize = bookDetails.size();
				// The count is taken before appending, so 20 existing items plus 10 new ones gives
				// notifyItemRangeInserted(20, 10).
				int startPos = Math.max(0, ((ClassifyListAdapter) adapter).getItemCount());
				for (BookSummary book : bookDetails) {
					book.setCurrOrder(order.getOrderId());
					((ClassifyListAdapter) adapter).addItem(book, null);
				}
				
				if (VipClassifyDetailActivity.this.page <= 1) {
					((ClassifyListAdapter) adapter).notifyDataSetChanged();
				} else {
					// If the range notification throws, the code falls back to a full refresh.
					try {
						((ClassifyListAdapter) adapter).notifyItemRangeInserted(startPos, applySize);
					} catch (Exception e){
						((ClassifyListAdapter) adapter).notifyDataSetChanged();
					}
				}
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Category_Request",""+VipClassifyDetailActivity.this.page);
				ActivityHelper.reportEventWithParams(VipClassifyDetailActivity.this,"Category_Request",params);
			}
			
			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				handleLoadError(e);
			}
			
			@Override
			protected void onFinally() throws RuntimeException {
				// Runs after success and failure alike, and loading is reset last so another
				// request can start.
				super.onFinally();
				releaseTagClickLock();
				closeProgressDialog();
				if (refreshLayout.isRefreshing()) {
					refreshLayout.refreshComplete();
				}
				recyclerView.refreshLoadMoreComplete();
				setLoadingState(false);
				loading = false;
			}
			
		}.execute();
	}
	
}
