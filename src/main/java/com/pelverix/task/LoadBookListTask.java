package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.HomePageData2;

import app.api.BookApi;

public class LoadBookListTask extends BaseRoboAsyncTask
{
	@Inject
	BookApi dataService;
	
	/**
	 * When true, getFreeJingxuanTagInfo is called and type is ignored. When false, the default,
	 * getJingxuanTagInfo is called with type.
	 */
	private boolean cacheOnly=false;
	
	@Override
	protected Object run() throws Exception
	{
		return this.loadBookList();
	}

	private int type;

	private int page;

	private int pageSize;

	public LoadBookListTask(Context context, int type, int page, int pageSize)
	{
		super(context);
		this.type = type;
		this.page = page;
		this.pageSize = pageSize;
	}

	protected HomePageData2 loadBookList() throws Exception
	{
		if(cacheOnly){
			return dataService.getFreeJingxuanTagInfo(page, pageSize);
		}else{
			return dataService.getJingxuanTagInfo(type, page, pageSize);
		}
	}

	/**
	 * Returns this so it can be chained after the constructor. It has to be set before the task
	 * runs.
	 */
	public LoadBookListTask setCacheOnly(boolean cacheOnly) {
		this.cacheOnly = cacheOnly;
		return this;
	}
	
	
}
