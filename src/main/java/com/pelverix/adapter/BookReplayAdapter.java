/*
 * Uses the same item_book_comment_group group layout and BookCommentDateHolder as
 * BookCommentAdapter. It differs in two ways: it switches each group holder into group mode, and
 * it shows children with item_my_replay_group_list through ReplyItemHolder.
 */
package com.pelverix.adapter;

import viewholder.AdapterViewHolder;
import app.ui.holder.BookCommentDateHolder;
import app.ui.holder.ReplyItemHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.BaseExpandAdapter;
import com.pelverix.R;
import com.pelverix.model.CommentGroup;
import com.pelverix.model.BookClubComment;

/**
 * Expandable list of replies grouped under CommentGroup date headers; children are BookClubComment rows.
 */
public class BookReplayAdapter extends BaseExpandAdapter<CommentGroup, Void, BookClubComment, Void> {
	
	public BookReplayAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	protected void onInitGroupViewType() {
		this.addGroupViewType(R.layout.item_book_comment_group);
	}

	@Override
	protected void onInitChildViewType() {
		addChildViewType(R.layout.item_my_replay_group_list);
	}

	/**
	 * Nothing is held, so there is nothing to release.
	 */
	@Override
	protected void onDestory() {
		
	}

	@Override
	protected AdapterViewHolder<CommentGroup, Void> onCreateGroupViewHolder(View inflate, Context mContext) {
		BookCommentDateHolder result=new BookCommentDateHolder(inflate, mContext);
		// Group mode is set when the holder is created, so every group header this adapter builds
		// uses it. BookCommentAdapter never sets it.
		result.setGroupMode(true);
		return result;
	}

	@Override
	protected AdapterViewHolder<BookClubComment, Void> onCreateChildViewHolder(View inflate, Context mContext) {
		// Creates a new ReplyItemHolder for each inflated child view.
		return new ReplyItemHolder(inflate, mContext);
	}

}
