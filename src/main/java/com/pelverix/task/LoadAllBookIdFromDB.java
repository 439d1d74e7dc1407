/*
 * Reads the map of all book IDs from the book DAO. When the task was built with a book ID that is
 * a key in that map, it also appends that ID to a per-day JSON list file under the config path.
 * The map is returned whether or not anything was recorded.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import commonutil.DateUtil2;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.db.BookDao;
import com.pelverix.util.PathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadAllBookIdFromDB extends BaseRoboAsyncTask {
	@Inject
	BookDao bookDao;

	private String bookId;

	public LoadAllBookIdFromDB(Context context) {
		super(context);
	}

	public LoadAllBookIdFromDB(Context context, String bookId) {
		super(context);
		this.bookId = bookId;
	}

	@Override
	protected Object run() throws Exception {
		return loadAllBookIds();
	}
	
	@Override
	protected boolean isOpened()
	{
		return false;
	}

	protected Map<String, String> loadAllBookIds() throws Exception {
		Map<String, String> result = bookDao.getAllBookIdMap();
		// A null or empty bookId, as left by the one-argument constructor, or an ID that is not in
		// the map, skips the recording step.
		if (StringUtil.isNotEmpty(this.bookId)) {
			if (result.containsKey(this.bookId)) {
				recordReadBookId(this.bookId);
			}
		}
		return result;
	}

	private void recordReadBookId(String bookId) {
		try {
			// The file name comes from the current date in yyyy-MM-dd form, so each calendar day
			// starts a new list.
			String fileName = PathUtil.getConfFilePath(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
			boolean exist = FileUtil2.fileExist(fileName);
			List<String> localBookIds = null;
			if (exist) {
				String localText = FileUtil.getTextByFilePath(fileName);
				localBookIds = JsonUtil.getGson().fromJson(localText, new TypeToken<List<String>>() {
				}.getType());
			}
			if (localBookIds == null) {
				localBookIds = new ArrayList<>();
			}
			// Duplicates are not filtered, so recording the same ID twice in one day stores it
			// twice. Any read, parse or write error is swallowed and never affects the returned
			// map.
			localBookIds.add(bookId);
			FileUtil.saveTextToFilePath(fileName, JsonUtil.getGson().toJson(localBookIds));
		} catch (Exception e) {
		}
	}
}
