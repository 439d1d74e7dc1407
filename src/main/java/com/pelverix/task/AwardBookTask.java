/*
 * Redeems an exchange code through the user service and returns the reward. When the reward
 * carries a book, it also fetches that book's details, attaches them to the reward and saves the
 * book locally with fixed category, group and download-time values.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import ads.RewardItem;
import app.api.BookApi;
import app.api.UserService;
import app.bookmodel.BookInfo;
import commonutil.StringUtil;

public class AwardBookTask extends BaseRoboAsyncTask {
	private String exchangeCode;
	
	@Inject
	UserService userService;

	public AwardBookTask(Context context,String code) {
		super(context);
		this.exchangeCode=code;
	}

	@Inject
	BookApi bookApi;
	
	@Inject
	BookDao bookDao;
	
	@Override
	protected Object run() throws Exception {
		return this.fetchAwardBook();
	}
	
	protected RewardItem fetchAwardBook() throws Exception{
		RewardItem ri=userService.exchange(exchangeCode);
		if(ri!=null){
			// Only award types 3 and 4 with a non-empty book id lead to the lookup. Any other
			// reward is returned just as the service sent it.
			if(ri.getAwardType()==3||ri.getAwardType()==4){
				if(StringUtil.isNotEmpty(ri.getBookId())){
					// Any failure while fetching or saving is caught, so the reward is still
					// returned, possibly without book info attached.
					try{
						BookInfo bi=bookApi.getBookDetail(ri.getBookId(),AwardBookTask.class.getName());
						ri.setBookInfo(bi);
						Book b=bi.getBook();
						b.setPrimaryCategory("1");
						b.setDownloadTime(System.currentTimeMillis());
						b.setGroupId(0);
						bookDao.saveBook(b);
					}catch(Exception e){
					}
				}
			}
		}
		return ri;
	}

}
