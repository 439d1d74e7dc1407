/*
 * Loads one page of books in a series from the remote API. It asks for the "myseries" list when
 * the signed-in user created the series, and "series" otherwise.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.SeriesInfo;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;
import commonutil.StringUtil;

import java.util.List;

public class SeriesListTask extends BaseRoboAsyncTask {
    @Inject
    BookApi service;
	private String seriesId;
	private int page;
    private SeriesInfo series;

	public SeriesListTask(Context context, SeriesInfo series, int page) {
		super(context);
		this.series=series;
		// The series must not be null, since its id is read here.
		this.seriesId=series.getSeriesID();
		this.page=page;
	}
	
	public List<Book> loadSeries() throws Exception{
        boolean isMySeries=false;
        if(series!=null){
            UserInfo userInfo= AppPreferences.getUserInfo();
            if(userInfo!=null){
                String ownerId=StringUtil.replaceTrim_R_N(series.getCreateUserID());
                String userId=StringUtil.replaceTrim_R_N(userInfo.getUserID());
                // Ids are compared after StringUtil.replaceTrim_R_N and ignoring case. With no
                // stored user, the "series" list is used.
                isMySeries=userId.equalsIgnoreCase(ownerId);
            }
        }
        String listType="series";
        if(isMySeries){
            listType="myseries";
        }
       return service.getBooksBySeriesId(seriesId,page, listType);
	}
	@Override
	public Object run() throws Exception {
		return loadSeries();
	}
	
}
