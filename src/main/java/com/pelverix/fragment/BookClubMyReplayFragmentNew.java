/*
 * Shows the user's book club replies in a pinned-header expandable list, with one group per
 * calendar day. loadComments runs a BookClubRankTask for one page. Its result handler sorts
 * comments by their yyyyMMdd day string through groupMap into the adapter, and onFinally clears
 * the loading flag and expands every group. Pull-to-refresh reloads page 1, and load-more asks for
 * currentPage + 1 until the result is marked as the end. A child click remembers its group and
 * child index and opens the discussion detail; a later SettingService.WHAT_UPPER_S event writes
 * new reply and praise counts back into that remembered comment.
 */
package com.pelverix.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.DiscussDetailActivity;
import com.pelverix.adapter.BookReplayAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.model.BookClubComment;
import com.pelverix.model.BookClubCommentPage;
import com.pelverix.model.CommentGroup;
import com.pelverix.service.SettingService;
import com.pelverix.task.bookclub.BookClubRankTask;
import com.pelverix.widget.PinnedHeaderExpandableListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 我的回复新版本
 */
public class BookClubMyReplayFragmentNew extends SuperFragment implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnGroupExpandListener, PinnedHeaderExpandableListView.GroupViewFactory,
		PinnedHeaderExpandableListView.PagingListener {

	/**
	 * Position of the last opened comment, -1 until a child is clicked; executeEvent ignores count
	 * updates while either value is negative.
	 */
	private volatile int selectedGroup = -1;
	private volatile int selectedChild = -1;

	@InjectView(R.id.act_book_club_create_expand_lv)
	PinnedHeaderExpandableListView commentList;

	/**
	 * Paging state: currentPage is reassigned in the result handler, isEnd comes from each page,
	 * and loading blocks a second request while one is running.
	 */
	private int currentPage = 1;
	private boolean isEnd = false;
	private boolean loading = false;

	@Override
	protected int getContentView() {
		return R.layout.act_book_club_by_create;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter must exist before the first load, because the result handler skips all work
		// when it is null and onFinally reads its group count.
		this.adapter = new BookReplayAdapter(this.getActivity());
		commentList.setAdapter(adapter);
		commentList.setOnChildClickListener(this);
        commentList.setOnGroupClickListener(this);
        commentList.setOnRefreshListener(this);
        // The first load passes true, so a progress dialog is shown unless an error view is
        // attached.
        loadComments(1,true);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The method returns true in every case, so the list does no default handling; a missing
        // adapter or a child without data does nothing.
        if(adapter==null){
            return true;
        }
        BookClubComment bookClubComment=adapter.getChild(groupPosition,childPosition).getData();
        if(bookClubComment==null){
            return true;
        }
        selectedGroup=groupPosition;
        selectedChild=childPosition;

        // The comment id, the book title and this class's name are passed to the detail screen.
        startActivity(DiscussDetailActivity.buildSpecialIntent(getActivity(), bookClubComment.getCommentId(), bookClubComment.getBook().getTitle(), BookClubMyReplayFragmentNew.class.getName()));

		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false leaves group clicks to the list's default expand and collapse.
		return false;
	}

	@Override
	public void onGroupCollapse(int groupPosition) {

	}

	@Override
	public void onGroupExpand(int groupPosition) {

	}

	@Override
	public View createGroupView() {
		// Inflated header for the pinned group row; bindGroupView leaves it unchanged for every
		// group position.
		return getActivity().getLayoutInflater().inflate(R.layout.item_book_comment_group, null);
	}

	@Override
	public void bindGroupView(View view, int groupPosition) {

	}

	@Override
	public void onRefresh() {
		// Refresh restarts from page 1 with the progress tip; whether old rows are replaced
		// depends on the getSortType() check in the result handler.
		this.loadComments(1,true);
	}

	@Override
	public boolean onLoadMore() {
		// Returning false tells the list there is nothing more to load; otherwise, with
		// currentPage 2, page 3 is requested without the progress dialog.
		if (this.isEnd)
			return false;
		this.loadComments(this.currentPage + 1,false);
		return true;
	}

    private BookReplayAdapter adapter;

    /**
     * Maps a day string to its group, so comments from the same day, even across pages, land in
     * one group instead of a duplicate header.
     */
    private volatile Map<String, CommentGroup> groupMap = new HashMap<String, CommentGroup>();

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adapter != null) {
			adapter.destory();
		}
		// Cleared with the view, so a recreated view starts with no stale groups.
		groupMap.clear();
	}

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);

        // The event carries reply and praise as strings in its extras; Integer.parseInt throws if
        // either is missing or not numeric, before anything is posted.
        if(event.getWhat()==SettingService.WHAT_UPPER_S){
            if(selectedGroup<0||selectedChild<0){
                return;
            }
            Map<String,String> map=event.getExtra();
            int reply=Integer.parseInt(map.get("reply"));
            int praise=Integer.parseInt(map.get("praise"));
            Bundle bundle=new Bundle();
            bundle.putInt("reply",reply);
            bundle.putInt("praise",praise);
            // The counts travel to the UI thread in a Bundle; any exception while finding or
            // updating the child is caught and printed, leaving the list as it was.
            postRunOnUi(new UITask(getActivity(),bundle) {
                @Override
                public void run() {
                    int reply=getExtra().getInt("reply");
                    int praise=getExtra().getInt("praise");
                    try{
                        BookClubComment bookClubComment=adapter.getChild(selectedGroup,selectedChild).getData();
                        bookClubComment.setReply(reply);
                        // The praise count is stored through setRank.
                        bookClubComment.setRank(praise);
                        adapter.notifyDataSetChanged();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }
    }

	private void loadComments(final int pageIndex,boolean tipNotShow){
        // Calls made while a request is running are dropped, not queued, until onFinally resets
        // the flag.
        if(loading){
            return;
        }
        loading=true;

        if(tipNotShow) {
            // The progress dialog is skipped while an error view is showing.
            if (isErrorViewDetached()) {
                showProgressDialog("");
            }
        }

        new BookClubRankTask(getActivity(),1,pageIndex){
            @Override
            protected void onSuccess(Object object) throws Exception {
                BookClubCommentPage page = (BookClubCommentPage) object;
                handleComments(page);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // The error view is shown only when getSortType() is 1; other failures keep the
                // current list.
                super.onException(e);
                if (getSortType() == 1) {
                    showError(e);
                }
            }

            protected void handleComments(BookClubCommentPage page) throws Exception{
                // Base handling runs first, then any error view is removed.
                super.onSuccess(page);

                removeErrorView();
                // isEnd is updated before the adapter check, so load-more stops even if the
                // adapter is gone.
                isEnd = page.isEnd();
                if(adapter==null){
                    return;
                }

                List<BookClubComment> comments = page.getComments();

                // An empty result shows the empty view only when getSortType() is 1; otherwise the
                // existing rows stay.
                if (comments == null || comments.size() == 0) {
                    if (getSortType() == 1) {
                        setEmptyContent(R.drawable.without_book_comment, "暂无回复的书评", "", false);
                        showEmptyView();
                    }
                    return;
                }

                // When getSortType() is 1, old groups and the day map are cleared, so the new page
                // replaces the rows instead of appending to them.
                if(getSortType()==1){
                    adapter.clear();
                    groupMap.clear();
                }
                // currentPage is taken from the task's getSortType(), and onLoadMore then adds 1
                // to it.
                currentPage=getSortType();

                // Formats in the device's default time zone, so day boundaries follow local time.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

                // Example: comments A and B from the same day and C from the next day give keys
                // k1, k1, k2; A creates group k1, B joins it and C creates k2, leaving two groups
                // in first-seen order.
                for (BookClubComment comment : comments) {
                    long dateMills = comment.getDateMills();

                    String dateStr = simpleDateFormat.format(new Date(dateMills));
                    CommentGroup commentGroup = null;
                    if (groupMap.containsKey(dateStr)) {
                        commentGroup = groupMap.get(dateStr);
                    } else {
                        commentGroup = new CommentGroup(dateMills);
                    }
                    commentGroup.addItemChild(comment, null);
                    // A new group is added to the adapter and to the map once, after its first
                    // child is attached.
                    if (!groupMap.containsKey(dateStr)) {
                        adapter.addItemGroup(commentGroup,null);
                        groupMap.put(dateStr, commentGroup);
                    }
                }
                adapter.notifyDataSetChanged();

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loading=false;
                closeProgressDialog();
                commentList.setTopRefreshComplete();
                commentList.setBottomRefreshComplete();
                for (int i = 0 ;i < adapter.getGroupCount(); i++) {
                    commentList.expandGroup(i);
                }
            }
        }.execute();
    }
}
