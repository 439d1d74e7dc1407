/*
 * Collects a star rating and a comment for one book and posts them through a BookClubCommentTask.
 * The book id arrives in the opening intent. onCreate focuses the title field and schedules a
 * delayed message that opens the keyboard, and every rating change rewrites the description label.
 * A send tap validates the text and rating, uses a flag to block a second submit, and on success
 * broadcasts an event, returns the comment as the activity result and closes.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.UserInfo2;
import com.pelverix.task.bookclub.BookClubCommentTask;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.AppPreferences;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import app.exception.CancelException;
import roboguice.inject.InjectView;

public class CommentsAddActivity extends SupperActivity implements View.OnClickListener {

	@InjectView(R.id.act_comments_add_go_login) View goLoginView;
	@InjectView(R.id.act_comments_add_close) View closeView;
	@InjectView(R.id.act_comments_add_send_commit) View sendCommitView;
	@InjectView(R.id.act_comments_add_rating_bar) RatingBar ratingBar;
	@InjectView(R.id.act_comments_add_rating_desc) TextView ratingDesc;
	@InjectView(R.id.act_comments_add_et_title) EditText titleEdit;
	@InjectView(R.id.act_comments_add_et_content) EditText contentEdit;

	/**
	 * Set just before the task starts and cleared in the task's onFinally, so repeated taps on
	 * send start at most one upload at a time.
	 */
	private volatile boolean submitting=false;


	/**
	 * The "book_id" extra is read back when submitting; "book_title" is carried along but not read
	 * in this class.
	 */
	public static Intent newIntent(Context context,String bookId,String bookName){
		Intent intent=new Intent(context,CommentsAddActivity.class);
		intent.putExtra("book_id",bookId);
		intent.putExtra("book_title",bookName);
		return intent;
	}


	@Override
	public void executeMessage(Message msg) {
		super.executeMessage(msg);
		// Handles the message that onCreate sends 500 ms after creation; the keyboard then opens
		// on the title field, which was given focus there.
		if(msg.what== TO_OPEN_INPUT_TYPE){
			KeyBoardManager.getInstance(this).showSoftInput(titleEdit);
		}
	}

	private static final int TO_OPEN_INPUT_TYPE=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		goLoginView.setOnClickListener(this);
		closeView.setOnClickListener(this);
		sendCommitView.setOnClickListener(this);
		sendCommitView.setBackgroundDrawable(createButtonBackground());
		titleEdit.setFocusable(true);
		titleEdit.setFocusableInTouchMode(true);
		titleEdit.requestFocus();
		titleEdit.findFocus();
		this.sendEmptyMessageDelayed(TO_OPEN_INPUT_TYPE,500);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Ranges are closed at the top, so 1.0 gets the first label and 1.5 the second;
				// 4.5 and 5 both fall into the last labelled branch, and 0 shows the prompt to tap
				// a star.
				String ratingDescText="";
				if(rating>0&&rating<=1){
					ratingDescText="差劲";
				}else if(rating>1&&rating<=2){
					ratingDescText="还行吧";
				}else if(rating>2&&rating<=3){
					ratingDescText="有点儿意思";
				}else if(rating>3&&rating<=4){
					ratingDescText="值得一看";
				}else if(rating>4){
					ratingDescText="强烈推荐";
				}else{
					ratingDescText="点亮星星评分";
				}
				ratingDesc.setText(ratingDescText);
			}
		});
		// Starts at five stars, so a user who never touches the bar still submits a rating of 10.
		ratingBar.setRating(5);
		ratingDesc.setText("强烈推荐");
	}
	
	private void updateLoginView(){
		// Shows the login button only for guests and temporary users; rechecked on every resume
		UserInfo2 userInfo2=AppPreferences.getUserInfo();
		// A missing user record counts as not logged in, the same as a temporary user.
		boolean isLogin=userInfo2!=null&&!userInfo2.isTempUser();
		if(isLogin){
			goLoginView.setVisibility(View.GONE);
		}else{
			goLoginView.setVisibility(View.VISIBLE);
		}
	}
	
	private Drawable createButtonBackground() {
		GradientDrawable drawable=new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(0xFF529BFF);
		// The 20 dp corner radius is converted to pixels for the current screen density.
		drawable.setCornerRadius(DensityUtil.dip2px(this, 20));
		return drawable;
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        updateLoginView();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Every view in the activity's window shares the same window token, so this hides the
		// keyboard whichever field has focus.
		this.hideSoftInput(contentEdit.getWindowToken());
	}

	@Override
	protected int getContentView() {
		return R.layout.act_comments_add;
	}

	@Override
	public void onClick(View v) {
		if(v==this.goLoginView){
			this.startActivity(LoginActivityNew.createLoginIntent(this));
		}else if(v==this.closeView){
			this.hideSoftInput(contentEdit.getWindowToken());
			finish();
		}else if(v==this.sendCommitView){
			submitInput();
		}
	}

	private void submitInput(){
		// The star value is doubled and truncated to an int, so 3.5 stars is sent as 7 and 5 stars
		// as 10.
		this.submitComment(this.contentEdit.getText().toString(),(int)(this.ratingBar.getRating()*2));
		this.hideSoftInput(contentEdit.getWindowToken());
	}

	private void submitComment(final String comment,final int commentRating){
		if(StringUtil.isEmpty(comment)){
			ToastUtil.show(this,"请输入评论内容！");
			return;
		}
		// Length is checked after trimming, so "  abcd  " counts as 4 characters and is rejected.
		if(comment.trim().length()<5){
			ToastUtil.show(this,"点评字数太少，请再多写点吧！");
			return;
		}
		// Only a zero rating reaches this branch, since the doubled star value is never negative.
		if(commentRating<=0){
			ToastUtil.show(this,"请评分后再提交！");
			return;
		}
		// Checked after validation, so a rejected input never sets the flag and a later tap can
		// retry.
		if(submitting){
			return;
		}
		submitting=true;
		MobclickAgent.onEventValue(this,"PV_COMMENTS_BY_ADD",new HashMap<String, String>(),1);
		String bookId=this.getIntent().getStringExtra("book_id");
		// The title field's text, or an empty string, is what gets passed as the task's third
		// argument.
		String userId=this.titleEdit.getText().toString();
		if(StringUtil.isEmpty(userId)){
			userId="";
		}
		this.showProgressDialog("正在提交...");
		new BookClubCommentTask(this,bookId,userId,comment,commentRating){
            @Override
            protected void onSuccess(Object commentId_) throws Exception {
                handleCommentResult((String) commentId_);
            }

            // Runs the base success handling with the id first, then the activity's own posting
            // steps; onSuccess casts the result to String before calling this.
            protected void handleCommentResult(String commentId) throws Exception {
                super.onSuccess(commentId);
                onCommentPosted(commentId,comment,commentRating);
            };

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A CancelException opens the real-name dialog instead of showing a toast with the
                // exception's message.
                if(e instanceof CancelException){
                    CommentsAddActivity.this.showRealNameDialog("发布评论");
                }else{
                    ToastUtil.show(CommentsAddActivity.this, e.getMessage());
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
			super.onFinally();
			// Clearing the flag here means a failed upload does not block later submits.
			submitting=false;
			CommentsAddActivity.this.closeProgressDialog();};
		}.execute();
	}

	private void onCommentPosted(String commentId,String comment,int commentRating){
		// The event is scoped to BookClubSpecialActivity's class name and tagged with code 101 so
		// that screen can react to the new comment.
		AppEvent appEvent=new AppEvent(new EventScope(BookClubSpecialActivity.class.getName()));
		appEvent.setWhat(101);
		this.sendEvent(appEvent);
		KeyBoardManager.getInstance(this).hideSoftInputFromWindow(contentEdit.getWindowToken());
		ToastUtil.show(this, "评论成功.", Toast.LENGTH_LONG);
		contentEdit.setText("");
		Intent intent = new Intent();
		intent.putExtra("comment",comment);
		intent.putExtra("rating",commentRating);
		intent.putExtra("commentid",commentId);
		// -1 is Android's RESULT_OK; the extras carry the comment text, the doubled rating and the
		// server's comment id back to the caller.
		setResult(-1,intent);
		this.finish();
		this.hideSoftInput(contentEdit.getWindowToken());
	}

}
