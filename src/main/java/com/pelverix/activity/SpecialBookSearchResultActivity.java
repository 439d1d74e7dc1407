/*
 * Shows the books found for a search keyword taken from the launching intent, and lets the user
 * mark some of them and send them back to the caller when the action bar button is tapped.
 * GroupBooksTask fetches pages of results and ListLoadCallback places them in the adapter, each
 * with a ToggleState. When the list ends up empty, loadRecommendedBooks replaces it with
 * recommended books and shows a not-found message above them. The loading flag and currentPage are
 * shared across requests: the flag blocks overlapping loads, and currentPage drives paging.
 */
package com.pelverix.activity;

import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.bookmodel.BookSummary;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.ActionBarConfig.ActionBarItem;
import com.core.sdk.ui.adapter.ListItem;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.base.ResultCallback;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;
import com.pelverix.task.BookListByUserLoveTask;
import com.pelverix.task.GroupBooksTask;
import app.ui.holder.ToggleState;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class SpecialBookSearchResultActivity extends SupperActivity implements PullToRefreshListView.RefreshListener {

	@InjectView(R.id.fg_book_list_only_lv)
	PullToRefreshListView bookListView;

	@InjectView(R.id.fg_book_list_all_retry)
	View retryView;
	
	@InjectView(R.id.fg_book_list_empty)
	View emptyView;
	
	@InjectView(R.id.fg_book_list_empty_tv_1)
	TextView emptyTitleView;
	
	@InjectView(R.id.fg_book_list_empty_tv_2)
	TextView emptyActionView;

	/**
	 * Set in loadBooks and cleared in ListLoadCallback.onFinish, so a second refresh is ignored
	 * while one is in flight.
	 */
	private boolean loading = false;
	/**
	 * Last page index that returned at least one book; it is reset to 1 when recommendations
	 * replace the results.
	 */
	private int currentPage = 1;
	private BookListAdapter adapter;

	private String keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getStringExtra returns null when the extra is absent, and the value is passed on
		// unchecked to GroupBooksTask.
		keyword = getIntent().getStringExtra("keyword");
		adapter = new BookListAdapter(this);
		bookListView.setAdapter(adapter);
		bookListView.setOnRefreshListener(this);
		retryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				retryView.setVisibility(View.GONE);
				onTopRefresh();
			}
		});
		// The first load shows the progress dialog; pull refreshes do not.
		loadBooks(true,1);
	}

	@Override
	protected ActionBarConfig onActionBarCreate() {
		ActionBarItem item1 = new ActionBarItem(createTitleText("确定", 16));
		item1.setClickable(true);
		List<ActionBarItem> items1 = new ArrayList<ActionBarItem>();
		items1.add(item1);
		ActionBarConfig actionBarConfig = new ActionBarConfig("搜索结果");
		actionBarConfig.setItems(items1);
		return actionBarConfig;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.clearItems();
			adapter.destory();
		}
	}

	@Override
	public void onActionBarClick(View view) {
		returnSelectedBooks();
	}

	/**
	 * One instance per request, remembering which page it asked for and whether it opened the
	 * progress dialog.
	 */
	private class ListLoadCallback implements ResultCallback<List<Book>> {

		private int pageIndex = 1;
		private boolean showDialog = false;

		public ListLoadCallback(int pageIndex,boolean showDialog) {
			super();
			this.pageIndex = pageIndex;
			this.showDialog=showDialog;
		}

		@Override
		public void onStart() throws Exception {
			if (showDialog) {
				showProgressDialog("加载中...");
			}
		}

		@Override
		public void onSuccess(List<Book> books) throws Exception {
			// Page 1 means a fresh load, so old items are cleared before the new ones are added.
			boolean isRefresh = this.pageIndex == 1;
			if (isRefresh) {
				adapter.clearItems();
			}

			if (books != null && books.size() != 0) {
				// Advances only on a non-empty page, so an empty page 3 leaves currentPage at 2
				// and the next bottom refresh asks for page 3 again.
				currentPage = this.pageIndex;
				for (Book book : books) {
					ToggleState toggleState = new ToggleState(true, false);
					adapter.addItem(book, toggleState);
				}
			} else {
				// Redraws even on an empty result so a list cleared for page 1 shows as empty.
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onError(Exception e) throws RuntimeException {

		}

		@Override
		public void onFinish() throws RuntimeException {
			// With an empty list the dialog is left open here, because loadRecommendedBooks closes
			// it in its onFinally.
			boolean flag = true;
			if (adapter != null) {
				if (adapter.getCount() <= 0) {
					flag = false;
					retryView.setVisibility(View.VISIBLE);
					// Retry is shown first; onFinally of the recommendation task then sets the
					// final visibility.
					loadRecommendedBooks();
				} else {
					retryView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

			}

			loading = false;

			if (showDialog) {
				if (flag) {
					closeProgressDialog();
				}
			}
			// Both indicators are completed whichever end triggered the load.
			bookListView.setBottomRefreshComplete();
			bookListView.setTopRefreshComplete();
		}

	}

	private void loadBooks(boolean showDialog,int page) {
		if (loading) {
			return;
		}
		loading = true;
		GroupBooksTask task = new GroupBooksTask(this,keyword,page) {
			@Override
			protected void onSuccess(Object object) throws Exception {
				handleSuccess((List<Book>)object);
			}

			protected void handleSuccess(List<Book> books) throws Exception{
				super.onSuccess(books);
				// A toast is shown for a null or empty result after the base handling has run.
				if(books==null||books.size()==0){
					ToastUtil.show(SpecialBookSearchResultActivity.this.getApplicationContext(), "未搜索到相关书籍!");
				}
			}
		};
		task.setTaskResultTempHandler(new ListLoadCallback(page,showDialog));
		task.execute();
	}

	@Override
	public void onTopRefresh() {
		loadBooks(false,1);
	}

	@Override
	public boolean onBottomRefresh() {
		if (adapter != null) {
			// Pages are taken to hold 25 books. With 50 items the next page is requested; with 37
			// the last page was short, so paging stops. An empty list gives 0 % 25 == 0 and
			// passes, leaving the two checks below to stop it.
			if (adapter.getCount() % 25 != 0) {
				return false;
			}
		}
		// A visible retry or empty view means the list holds no search results, so there is
		// nothing to page.
		if (retryView.getVisibility() == View.VISIBLE) {
			return false;
		}
		if (emptyView.getVisibility() == View.VISIBLE) {
			return false;
		}
		loadBooks(false,currentPage + 1);
		return true;
	}

	/**
	 * A book counts as selected when its ToggleState's visible flag is true and its data is a
	 * Book.
	 */
	private void returnSelectedBooks() {
		ArrayList<Book> selectedBooks = new ArrayList<Book>();
		for (int index = 0; index < adapter.getCount(); index++) {
			ToggleState state = adapter.getItem(index).getState();
			if (state != null) {
				boolean isSelected = state.getVisible();
				ListItem data = (ListItem) adapter.getItem(index).getData();
				if (isSelected && data instanceof Book) {
					selectedBooks.add((Book) data);
				}
			}

		}
		

		// With nothing selected no result is set, so the caller receives Activity's default
		// RESULT_CANCELED.
		if (selectedBooks.size() > 0) {
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putSerializable("data", selectedBooks);
			i.putExtras(b);
			setResult(Activity.RESULT_OK, i);
		}
		finish();
	}
	
	private void loadRecommendedBooks(){
		BookListByUserLoveTask task = new BookListByUserLoveTask(this) {
			
			@Override
			protected void onSuccess(Object result) throws Exception {
				handleBooks((List<BookSummary>)result);
			}
			
			protected void handleBooks(List<BookSummary> bookSummaries) throws Exception{
					super.onSuccess(bookSummaries);
					if(bookSummaries==null||bookSummaries.size()==0){
						adapter.notifyDataSetChanged();
						return;
					}
					// The empty view shown in onFinally stops onBottomRefresh from paging the
					// recommended list.
					currentPage = 1;
					adapter.clearItems();
					for (BookSummary summary : bookSummaries) {
						// Copies the fields the list needs from each BookSummary into a Book so
						// the same adapter can show it.
						Book book = new Book();
						book.setBookID(summary.getId());
						book.setBookTitle(summary.getTitle());
						book.setBookAuthor(summary.getAuthor());
						book.setBookCoverURL(summary.getImg());
						book.setBookDesc(summary.getDesc());
						ToggleState toggleState = new ToggleState(true, false);
						adapter.addItem(book, toggleState);
					}
					adapter.notifyDataSetChanged();
				
			}
			
			@Override
			protected void onFinally() throws RuntimeException {
				super.onFinally();
				// If the recommendations are also empty, only the retry view is shown; otherwise
				// the not-found message sits above the recommended books.
				if (adapter.getCount() <= 0) {
					retryView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					retryView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyTitleView.setText("抱歉，没找到你要的书哦 ⊙︿⊙");
					emptyActionView.setText("猜你喜欢");
					emptyActionView.setVisibility(View.VISIBLE);
					
				}
				// Closes the dialog that ListLoadCallback.onFinish left open when the results were
				// empty.
				closeProgressDialog();
			}
			
			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				// A failed recommendation request falls back to the retry view.
				retryView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		};
		task.execute();
	}

	@Override
	protected int getContentView() {
		return R.layout.fg_book_list_only;
	}

}
