/*
 * Requests tag list data as HomePageData2 from the injected BookApi. The cacheOnly flag is set
 * through the chainable setCacheOnly before the task runs. It picks which of two BookApi calls is
 * made, and both calls receive reqType and freeTagId.
 */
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
	 * When true, getFreeJingxuanTagInfo is called and tagId is ignored. When false, the default,
	 * getJingxuanTagInfo is called with tagId.
	 */
	private boolean cacheOnly=false;
	
	@Override
	protected Object run() throws Exception
	{
		return this.loadBookList();
	}

	private int tagId;

	private int reqType;

	private int freeTagId;

	public LoadBookListTask(Context context, int tagId, int reqType, int freeTagId)
	{
		super(context);
		this.tagId = tagId;
		this.reqType = reqType;
		this.freeTagId = freeTagId;
	}

	protected HomePageData2 loadBookList() throws Exception
	{
		if(cacheOnly){
			return dataService.getFreeJingxuanTagInfo(reqType, freeTagId);
		}else{
			return dataService.getJingxuanTagInfo(tagId, reqType, freeTagId);
		}
	}

	/**
	 * Returns this so the call can follow the constructor. For example, new LoadBookListTask(ctx,
	 * 3, 1, 7).setCacheOnly(true) makes run call getFreeJingxuanTagInfo(1, 7).
	 */
	public LoadBookListTask setCacheOnly(boolean cacheOnly) {
		this.cacheOnly = cacheOnly;
		return this;
	}
	
	
}
