/*
 * Loads the hot tag list from the injected book API; run() returns loadHotTags(), which passes the
 * service result through unchanged and lets any exception propagate.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.BookApi;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookTagListItem;

import java.util.List;

public class HotTagsTask extends BaseRoboAsyncTask {

	@Inject
	BookApi service;

	public HotTagsTask(Context context) {
		super(context);
	}

	@Override
	protected Object run() throws Exception {
		return this.loadHotTags();
	}

	protected List<BookTagListItem> loadHotTags() throws Exception {
		return service.getHotTags();
	}
}
