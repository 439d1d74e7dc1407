/*
 * Base for friend-list fragments: a subclass supplies a main adapter and an optional search
 * adapter, which onViewCreated attaches to the two list views. addSearchHeader adds a single
 * header with a tips line and, when a search adapter exists, a search box. The search box's
 * watcher filters the main adapter's IMUser rows by display name into the search list.
 * setPendingTitle writes into that header's tips, and buildPageEvent fills a StatRecord from the
 * page name, params and launch source.
 */
package com.pelverix.fragment;

import analytics.ActionType;
import analytics.StatRecord;

import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.im.domain.IMUser;

import roboguice.inject.InjectView;

/**
 * 书友。
 */
public abstract class BookFriendsFragment<FAdapter extends NewBaseViewAdapter> extends SuperFragment implements AdapterView.OnItemClickListener {

	/**
	 * Root container that subclasses attach empty and error views to.
	 */
	@InjectView(R.id.frag_book_friends_root)
	FrameLayout rootLayout;

	@InjectView(R.id.frag_book_friends_list)
	ListView usersList;

	@InjectView(R.id.frag_book_friends_search_ret)
	ListView searchResultList;

	/**
	 * Subclasses fill mainAdapter; searchAdapter may be null, which disables searching.
	 */
	protected FAdapter mainAdapter;

	protected FAdapter searchAdapter;

	private AppCompatEditText searchInput;

	private AppCompatTextView headerTips;

	@Override
	protected int getContentView() {
		return R.layout.frag_book_friends;
	}

	protected String getPageName() {
		return "我的书友";
	}

	protected String getPageParams() {
		return "";
	}

	protected abstract FAdapter createMainAdapter();

	protected abstract FAdapter createSearchAdapter();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.mainAdapter = createMainAdapter();
		this.searchAdapter = createSearchAdapter();
		// Either adapter may be null, in which case its list gets none.
		if (this.mainAdapter != null) {
			this.usersList.setAdapter(this.mainAdapter);
		}
		if (this.searchAdapter != null) {
			this.searchResultList.setAdapter(this.searchAdapter);
		}

		usersList.setOnItemClickListener(this);
		this.searchResultList.setOnItemClickListener(this);

	}

	/**
	 * Set once the header is added, so later calls add no second header.
	 */
	private boolean headerAdded = false;

	protected void addSearchHeader() {
		if (headerAdded) {
			return;
		}

		// Also skips when the list already has a header from elsewhere, which leaves headerTips
		// null.
		if (usersList.getHeaderViewsCount() > 0) {
			return;
		}

		ensureLayoutInflater();
		View headerView = layoutInflater.inflate(R.layout.header_frag_book_friends, usersList, false);
		headerTips = (AppCompatTextView) headerView.findViewById(R.id.header_frag_book_friends_tips);
		if (this.searchAdapter != null) {
			searchInput = (AppCompatEditText) headerView.findViewById(R.id.header_frag_book_friends_edit);
			searchInput.addTextChangedListener(searchWatcher);
		} else {
			// Without a search adapter the search area is hidden and no watcher is attached.
			headerView.findViewById(R.id.header_frag_book_friends_search_layout).setVisibility(View.GONE);
		}

		usersList.addHeaderView(headerView);
		headerAdded = true;
	}

	protected void setPendingTitle(String pendingTitle) {
		// The header is created only once rows exist; if it never was, headerTips is null and the
		// title is dropped.
		if (mainAdapter.getCount() > 0) {
			addSearchHeader();
		}
		if (headerTips != null) {
			headerTips.setText(pendingTitle);
		}
	}

	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Searching needs both adapters and at least one friend row.
			if (mainAdapter == null || searchAdapter == null) {
				return;
			}
			if (mainAdapter.getCount() == 0) {
				ToastUtil.show(getActivity(), "你还没好友哟～");
				return;
			}

			String input = searchInput.getText().toString();
			// Empty input hides the result list.
			if (StringUtil.isEmpty(input)) {
				searchResultList.setVisibility(View.GONE);
				return;
			}

			// Results are rebuilt from scratch on each edit.
			if (searchAdapter.getCount() > 0) {
				searchAdapter.clearItems();
				searchAdapter.notifyDataSetChanged();
			}

			int count = mainAdapter.getCount();

			for (int i = 0; i < count; i++) {
				AdapterItem item = mainAdapter.getAdapterItem(i);
				Object dataObj = item.getData();
				if (dataObj instanceof IMUser) {
					IMUser user = (IMUser) dataObj;
					// Case-sensitive substring match: "Reader" matches "ead" but not "read".
					if (user.getDisplayName().contains(s)) {
						searchAdapter.addItem(user, null);
					}
				}
			}

			searchAdapter.notifyDataSetChanged();

			// When nothing matches, the list is hidden and a toast is shown.
			if (searchAdapter.getCount() > 0) {
				searchResultList.setVisibility(View.VISIBLE);
			} else {
				searchResultList.setVisibility(View.GONE);
				ToastUtil.show(getActivity(), "没有相关用户！");
			}

		}
	};

	/**
	 * Builds a statistics record; referModel, when given, becomes JSON action params.
	 */
	protected StatRecord buildPageEvent(ActionType actionType, Object referModel, String target) {
		StatRecord sr = StatRecord.getNewInstance();
		sr.setPage(getPageName());
		sr.setPageParams(getPageParams());
		sr.addParamForPage(getExtraParams());
		sr.setParentPage(getLaunchSource());

		sr.setAction(actionType.name());
		if (referModel != null) {
			sr.setActionParams(JsonUtil.getGson().toJson(referModel));
		}
		sr.setTarget(target);

		return sr;
	}

	/**
	 * Does nothing by default; subclasses handle clicks.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
