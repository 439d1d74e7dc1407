/*
 * Shows the reviews of the book whose id is in the opening intent, loading them once with a
 * CommentListTask into a CommentsListAdapter. The add button forwards the same book id and title
 * to CommentsAddActivity. It is started with startActivity, so no result comes back here.
 */
package com.pelverix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.CommentsListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.BookReview;
import com.pelverix.task.CommentListTask;

import java.util.List;

import roboguice.inject.InjectView;

public class CommentsListActivity extends SupperActivity implements View.OnClickListener {
	
	@InjectView(R.id.act_comments_listview) ListView commentList;
	@InjectView(R.id.act_comments_list_add_comments) View addCommentView;
	CommentsListAdapter commentsAdapter=null;
	
	@Override
	protected int getContentView() {
		return R.layout.act_comments_list;
	}
	
	@Override
	protected ActionBarConfig onActionBarCreate() {
		return new ActionBarConfig("评论列表");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.commentsAdapter=new CommentsListAdapter(this);
		this.commentList.setAdapter(commentsAdapter);
		loadComments();
		addCommentView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v==addCommentView){
			// The book id and title are read from this activity's own intent, so the add screen
			// gets whatever extras this screen was opened with.
			this.startActivity(CommentsAddActivity.newIntent(this,getIntent().getStringExtra("book_id"),getIntent().getStringExtra("book_title")));
		}
	}
	
	private void loadComments(){
		String bid=this.getIntent().getStringExtra("book_id");
		new CommentListTask(this,bid){

			@Override
			protected void onSuccess(Object o) throws Exception {
				applyComments((List<BookReview>) o);
			}
			
			private void applyComments(List<BookReview> list) throws Exception {
				// A null or empty result returns before clearAitems, so the adapter keeps whatever
				// it already showed.
				if(list==null||list.size()==0){
					return;
				}
				commentsAdapter.clearItems();
				for(BookReview br:list){
					// Each review is added with a null second argument, and the list view is
					// refreshed only once, after the loop.
					commentsAdapter.addItem(br,null);
				}
				commentsAdapter.notifyDataSetChanged();
			}
			
			@Override
			protected void onFinally() throws RuntimeException {
				// Closes the progress dialog whether the load succeeded or failed.
				CommentsListActivity.this.closeProgressDialog();
			};
			
		}.execute();
	}
	
}
