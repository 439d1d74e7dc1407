/*
 * Background task whose result is the book summaries from BookApi.getSignRecommendBooks, with no
 * caching or filtering; service exceptions propagate out of run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import app.bookmodel.BookSummary;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.List;

public class GetAwardRecommendConfigTask extends BaseRoboAsyncTask
{

	@Inject
	BookApi recommendService;

	@Override
	protected Object run() throws Exception
	{
		return loadAwardRecommendConfigs();
	}

	public GetAwardRecommendConfigTask(Context context)
	{
		super(context);
	}

	protected List<BookSummary> loadAwardRecommendConfigs() throws Exception
	{
		return recommendService.getSignRecommendBooks();
	}
}
