/*
 * Returns the rank list from a JSON file cache in the config path. It falls back to the network
 * when the cache is missing, unreadable, empty or at least four hours old. A non-empty network
 * result is written back to the same file, so calls in the next four hours are served locally.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.RankInfo;
import com.pelverix.util.PathUtil;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class GetRankListTask extends BaseRoboAsyncTask
{

	@Inject
	BookApi contentService;

	@Override
	protected Object run() throws Exception
	{
		return loadRankList();
	}

	public GetRankListTask(Context context)
	{
		super(context);
	}

	protected List<RankInfo> loadRankList() throws Exception
	{
		String path = PathUtil.getConfPath() + "cfg_rank.data";
		File file = new File(path);
		boolean exist = file.exists();
		String jsonString = null;
		if (exist && file.length() > 0)
		{
			try
			{
				jsonString = FileUtil.getTextByFilePath(file.getAbsolutePath());
			}
			catch (Exception e)
			{
				// A file that cannot be read is deleted, so later runs start from the network.
				FileUtil2.deleteFile(file);
				jsonString = null;
			}
		}

		List<RankInfo> lstAll = null;
		if (jsonString != null && jsonString.trim().length() > 0)
		{
			Gson gson = JsonUtil.getGson();
			try
			{
				Type type = new TypeToken<List<RankInfo>>()
				{
				}.getType();
				lstAll = (List<RankInfo>) gson.fromJson(jsonString, type);

				// Age is measured from the file's modification time. 4 * 60 * 60 * 1000 is
				// 14,400,000 ms, so a file written five hours ago is refetched, while lstAll keeps
				// the parsed contents as a fallback.
				long diff = System.currentTimeMillis() - file.lastModified();
				if (lstAll != null && lstAll.size() > 0 && diff < 4 * 60 * 60 * 1000l)
				{
					return lstAll;
				}
			}
			catch (Exception e)
			{
				// Unparseable JSON deletes the file and leaves lstAll null.
				FileUtil2.deleteFile(file);
			}
		}

		// On failure or an empty response the stale cached list is returned
		List<RankInfo> lstNew = null;
		try
		{

			lstNew = this.contentService.getAllRanks();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (lstNew != null && lstNew.size() > 0)
		{
			String jsonData = JsonUtil.getGson().toJson(lstNew);
			FileUtil2.saveFileForText(path, jsonData);
			lstAll = lstNew;
		}
		return lstAll;
	}

}
