/*
 * Loads advert content from the book API with argument 1 and keeps it in a field.
 * getAdvertContent() returns null until loadAdvertContent() has run.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.BookApi;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.SecondaryTitle;

public class LoadAdvertContentTask extends BaseRoboAsyncTask {

	@Inject
	BookApi service;

	/**
	 * Volatile so that a value written by loadAdvertContent() is visible to a getter called from
	 * another thread.
	 */
	private volatile SecondaryTitle advertContent;

	public LoadAdvertContentTask(Context context) {
		super(context);
	}

	@Override
	protected Object run() throws Exception {
		return loadAdvertContent();
	}

	protected SecondaryTitle loadAdvertContent() throws Exception {
		advertContent = this.service.getAdvertContent(1);
		return advertContent;
	}

	public SecondaryTitle getAdvertContent() {
		return advertContent;
	}
}
