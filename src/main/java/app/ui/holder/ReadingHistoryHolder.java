/*
 * Renders one recently read book: title, author, last-read time and cover. Only renderAdv does any
 * work; reset, release and destroy are empty, so every bind writes all four views again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.RecentBook;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.ValueUtil;
import com.yc.mxxs.R;

import commonutil.DateUtil2;

/**
 * (阅读历史)holder
 */
public class ReadingHistoryHolder extends AdvBaseViewHolder
{
	private TextView titleView;
	
	private TextView authorView;
	
	private ImageView coverView;
	
	private TextView  dateView;

	public ReadingHistoryHolder(View view, Context context) {
		super(view, context);
	}

	@Override
	protected void initView(View view) 
	{
		titleView=(TextView) findViewById(R.id.book_title_tv);
		authorView=(TextView) findViewById(R.id.book_author_tv);
		dateView=(TextView) findViewById(R.id.last_reading_date);
		coverView=(ImageView) findViewById(R.id.book_cover_imv);
	}

	@Override
	protected void renderAdv() 
	{
		Object dataObject = getAdvPos().getData();
		// Data of any other type returns early and leaves the views as they were.
		if(!(dataObject instanceof RecentBook)) return;
		RecentBook recentBook=(RecentBook) dataObject;
		// nullToEmpty stops a missing name or author from reaching setText as null.
		titleView.setText(ValueUtil.nullToEmpty(recentBook.getBookName()));
		authorView.setText(ValueUtil.nullToEmpty(recentBook.getBookAuthor()));
		// Formats as month-day hour:minute without the year, for example 03-15 14:30.
		String dateStr=DateUtil2.formatDate(recentBook.getLastReadingTime(), "MM-dd HH:mm");
		dateView.setText(dateStr);
		// A missing cover becomes an empty URL, which the loader receives instead of null.
		ImageLoaderUtil.displayImageWithDefault(ValueUtil.nullToEmpty(recentBook.getBookCover()), coverView);
	}

	@Override
	protected void resetAdv() {

	}

	@Override
	protected void releaseResources() {

	}

	@Override
	protected void onDestroy() 
	{
		
	}
}
