/*
 * Shows a paged list of books for the category passed in the "data" argument, fetched by
 * CategoryBookListTask, with a header grid of at most six randomly picked tags fetched by
 * SearchBookTask. onViewCreated builds both adapters and the header, works out the list type from
 * the arguments, and then starts page 1 and the tag request. Pull-down reloads page 1, pull-up
 * asks for currentPage + 1, and retry reloads page 1. Every load goes through loadBooks, whose
 * loading flag drops any request made while another one is still running. Tapping a tag opens a
 * tag-filtered book list, and tapping a book opens its details.
 */
package com.pelverix.fragment;

import app.ui.holder.ToggleState;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.core.sdk.ui.adapter.ListItem;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.adapter.BookTagListAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.model.Book;
import com.pelverix.model.BookTagListItem;
import com.pelverix.model.CategoryCard;
import com.pelverix.task.CategoryBookListTask;
import com.pelverix.task.SearchBookTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import roboguice.inject.InjectView;

/**
 * 图书列表页面
 */
public class BookListFragment extends SuperFragment implements AdapterView.OnItemClickListener,PullToRefreshListView.RefreshListener{

	@InjectView(R.id.fg_book_list_only_lv_2)
	PullToRefreshListView bookListView;

	ScrollbarGridView tagGridView;
	
	BookTagListAdapter tagAdapter;
	
	private CategoryCard category;

	BookListAdapter bookAdapter = null;

	private CategoryBookListTask.ListType listType = null;

	/**
	 * Last page that returned books. It only moves forward when a non-empty page arrives, so the
	 * next pull-up asks for the page after it.
	 */
	private int currentPage = 1;

	/**
	 * Set when a book request starts and cleared in the task's onFinally; while it is true,
	 * loadBooks returns at once.
	 */
	volatile boolean loading = false;
	
	/**
	 * Kept so the tag task can remove the header again when no tags end up shown.
	 */
	View tagHeaderView=null;

	public BookListFragment() {
		super();
	}

	@Override
	protected int getContentView() {
		return R.layout.fg_book_list_only_2;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.currentPage = 1;
		this.bookAdapter= new BookListAdapter(getActivity());
		setupTagHeader();
		this.bookListView.setAdapter(bookAdapter);
		this.bookListView.setOnRefreshListener(this);
		this.bookListView.setOnItemClickListener(this);
		this.bookListView.setHeaderDividersEnabled(false);
		this.category = (CategoryCard) this.getArguments().getSerializable(
				"data");

		// Without a category no list type is chosen and nothing is loaded, so the list stays
		// empty.
		if (this.category == null) {
			return;
		}
		boolean isAll = getArguments().getBoolean("isAll");
		bookAdapter.setShowCover(isAll);
		int search_type = this.getArguments().getInt("search_type");

		// search_type maps 0 to _free, 1 to _new, 3 to _comments and 4 to _recommended. For 2 the
		// result depends on isAll: true gives _paid and false gives _realfree. Any other value,
		// such as 7, falls back to _free.
		if (search_type == 0) {
			this.listType = CategoryBookListTask.ListType._free;
		} else if (search_type == 1) {
			this.listType = CategoryBookListTask.ListType._new;
		} else if (search_type == 2) {

			if (isAll) {
				listType = CategoryBookListTask.ListType._paid;
			} else {
				listType = CategoryBookListTask.ListType._realfree;
			}
		}else if(search_type==3){
			this.listType = CategoryBookListTask.ListType._comments;
		}else if(search_type==4){
			this.listType = CategoryBookListTask.ListType._recommended;
		}
		else {
			this.listType = CategoryBookListTask.ListType._free;
		}
		this.loadBooks(true, 1, false);
		loadTags(String.valueOf(category.getId()));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onTopRefresh() {
		// Only top refresh passes isRefresh as true, and the task receives it through
		// setWantDelCache.
		this.loadBooks(false, 1, true);
	}

	@Override
	public boolean onBottomRefresh() {
		// With currentPage at 3 this asks for page 4. If page 4 comes back empty, currentPage
		// stays 3, so the next pull-up asks for page 4 again.
		int page = currentPage + 1;
		this.loadBooks(false, page, false);
		return true;
	}

	@Override
	protected void onRetry() {
		loadBooks(false,1,false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The tag grid and the book list share this listener, so the parent view tells which one
		// was tapped.
		if(parent == tagGridView){
			BookTagListItem item=tagAdapter.getItem(position).getData();
			startActivity(BookListActivity.tagIntent(getActivity(), item));
			return;
		}
		// List positions count header rows, so they are shifted to adapter indexes. A tap on a
		// header gives a negative index and is ignored.
		position = position - bookListView.getHeaderViewsCount();
		if (position < 0) {
			return;
		}
		if (bookAdapter.getCount() == 0
				|| position >= bookAdapter.getCount()) {
			return;
		}
		ListItem item = (ListItem) this.bookAdapter.getItem(
				position).getData();
		if (item instanceof Book) {
			Book book = (Book) item;
			this.startActivity(BookDetailsActivity.createIntent(
					getActivity(), book, BookListActivity.class
							.getSimpleName()));
		}
	}

	protected void loadBooks(boolean showProgress, int page,
			boolean isRefresh) {
		// Only one book request runs at a time; a request made while another is loading is
		// dropped, not queued.
		if (loading) {
			return;
		}
		loading = true;
		// The progress dialog appears only when the caller asks for it and the fragment is visible
		// to the user.
		if (showProgress && this.getUserVisibleHint())this.showProgressDialog("加载中...");
		int catId = category != null ? category.getId() : 0;
		CategoryBookListTask categoryBookList = new CategoryBookListTask(
				getActivity(), catId, this.listType, page) {
			@Override
			protected void onSuccess(Object result) throws Exception {
				List<Book> books = (List<Book>) result;
				handleBooks(books);
			}

			protected void handleBooks(List<Book> books) throws Exception {
				removeErrorView();
				if (bookAdapter == null) {
					return;
				}
				// An empty result swaps in the empty view only for page 1. An empty later page
				// just ends paging and leaves the list as it is.
				if (books == null || books.size() == 0) {
					if (getPage() == 1) {
						setEmptyText("抱歉o(╯□╰)o", "还没有相关内容哟");
						showEmptyView();
					}
					return;
				}
				// Page 1 replaces the existing items, which is how top refresh and retry put in
				// fresh data; later pages are appended.
				if (this.getPage() == 1) {
					bookAdapter.clearItems();
				}
				currentPage = this.getPage();
				for (Book book : books) {
					bookAdapter.addItem(book, new ToggleState(false, false));
				}
				bookAdapter.notifyDataSetChanged();
			}
			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				if(getPage()==1){//仅在取第1页时出现加载失败，才占用整个无数据视图
					showError(e);
				}
			}
			@Override
			protected void onFinally() throws RuntimeException {
				// Clears the loading flag so the next request can start, and stops both refresh
				// indicators whichever pull started this load.
				loading = false;
				closeProgressDialog();
				bookListView.setBottomRefreshComplete();
				bookListView.setTopRefreshComplete();
			}
		};
		categoryBookList.setWantDelCache(isRefresh);
		categoryBookList.execute();
	}
	
	private void setupTagHeader() {
		tagHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_category_header, null);
		this.tagGridView=(ScrollbarGridView) tagHeaderView.findViewById(R.id.layout_category_header_gv);
		this.tagAdapter=new BookTagListAdapter(getActivity());
		this.tagGridView.setAdapter(tagAdapter);
		this.tagGridView.setOnItemClickListener(this);
		this.bookListView.addHeaderView(tagHeaderView);
	}
	
	/**
	 * Returns null for null or empty input, and the list itself when it holds six tags or fewer.
	 * Otherwise it draws random indexes, skipping repeats tracked as string keys, until six
	 * distinct tags are collected; for example, 10 tags give 6 in random order. The loop ends
	 * because the list has more than six entries on this path.
	 */
	private List<BookTagListItem> pickRandomTags(List<BookTagListItem> tagListItems){
		if(tagListItems==null||tagListItems.size()==0)return null;
		if(tagListItems.size()<=6)return tagListItems;
		Map<String,Object> existMap=new HashMap<String,Object>();
		Random random=new Random();
		List<BookTagListItem> returnValue=new ArrayList<BookTagListItem>();
		for(;;){
			int index=random.nextInt(tagListItems.size());
			String k=String.valueOf(index);
			if(existMap.containsKey(k)){
				continue;
			}
			BookTagListItem item=tagListItems.get(index);
			existMap.put(k, null);
			returnValue.add(item);
			if(existMap.size()>=6)return returnValue;
		}
	}
	
	private void loadTags(String categoryID){
		SearchBookTask task=new SearchBookTask(getActivity(), null, categoryID) {
			@Override
			protected void onSuccess(Object result) throws Exception {
				List<BookTagListItem> tags=(List<BookTagListItem>)result;
				handleTags(tags);
			}

			protected void handleTags(List<BookTagListItem> tags) throws Exception{
				super.onSuccess(tags);
				// Missing or empty tags leave the adapter untouched, so onFinally then removes the
				// header if the adapter holds nothing.
				if(tags==null||tags.size()==0)return;
				tagAdapter.clearItems();
				List<BookTagListItem> rs= pickRandomTags(tags);
				for(BookTagListItem t:rs){
					tagAdapter.addItem(t,null);
				}
				tagAdapter.notifyDataSetChanged();
			}
			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
			}
			

			@Override
			protected void onFinally() throws RuntimeException {
				super.onFinally();
				//如果没有标签，则隐藏标签头
				if((tagAdapter==null||tagAdapter.getCount()==0)&&tagHeaderView!=null)bookListView.removeHeaderView(tagHeaderView);
			}
		};
		task.execute();
	}
}
