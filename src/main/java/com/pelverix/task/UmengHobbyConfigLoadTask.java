/*
 * Returns a map of reading-preference entries, taken from a cache file under the config path when
 * it is fresh, else from the local config entry, else from built-in defaults. A cache hit needs a
 * non-empty parsed map and a file modified less than four hours ago, and a value parsed from
 * config is written back to the cache file. The result is never null, because empty or unreadable
 * sources end in the defaults.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.ConfigManager;
import commonutil.FileUtil;
import commonutil.JsonUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 阅读偏好任务<br />
 */
public class UmengHobbyConfigLoadTask extends BaseRoboAsyncTask {

	public UmengHobbyConfigLoadTask(Context context) {
		super(context);
	}

	@Override
	public Object run() throws Exception {
		return loadHobbyConfig();
	}

	public Map<String, String> loadHobbyConfig() throws Exception {
		Map<String, String> hobbyDataMap = null;
		String hobbyFilePath = PathUtil.getConfPath() + "hobby_list.data";
		File dataFile = new File(hobbyFilePath);
		// A missing or empty file skips parsing, and a parse error is swallowed and handled as no
		// cache.
		if (dataFile.exists() && dataFile.length() > 0) {
			try {
				String value = FileUtil.getTextByFilePath(hobbyFilePath);
				Gson gson = JsonUtil.getGson();
				hobbyDataMap = gson.fromJson(value, new TypeToken<Map<String, String>>() {
				}.getType());
			} catch (Exception ex) {
				hobbyDataMap = null;
			}
		}
		long ctime = System.currentTimeMillis();
		if (hobbyDataMap != null && hobbyDataMap.size() > 0) {
			// 4 * 3600 * 1000 is 14,400,000 ms; a file written three hours ago is returned, while
			// one written five hours ago sends the method on to config.
			if ((ctime - dataFile.lastModified()) < (4 * 3600 * 1000)) {
				return hobbyDataMap;
			}
		}
		String value = null;
		try {
			// A read failure is ignored and ends in the defaults, the same as an empty value.
			value = ConfigManager.readLocalConfig(getContext(),
					"user_hobby_book_list_config");
		} catch (Exception e) {

		}
		if (value == null || value.trim().length() == 0) {
			return defaultHobbyConfig();
		}
		try {
			Gson gson = JsonUtil.getGson();
			hobbyDataMap = gson.fromJson(value, new TypeToken<Map<String, String>>() {
			}.getType());
			// Only a non-empty map is written back, so an empty config result leaves the old cache
			// file in place.
			if (hobbyDataMap != null && hobbyDataMap.size() > 0) {
				String jsonStr = gson.toJson(hobbyDataMap);
				FileUtil.saveTextToFilePath(hobbyFilePath, jsonStr);
			}
		} catch (Exception e) {

		}
		// If parsing the config value throws, hobbyDataMap still holds any older map read from the
		// cache file, and that map is returned instead of the defaults.
		if (hobbyDataMap == null || hobbyDataMap.size() == 0) {
			return defaultHobbyConfig();
		}
		return hobbyDataMap;
	}

	/**
	 * Parses the built-in JSON of numeric keys to ':::'-separated values; a parse failure yields
	 * an empty map rather than null.
	 */
	private static HashMap<String, String> defaultHobbyConfig() {
		HashMap<String, String> result = null;
		try {
			Gson gson=JsonUtil.getGson();
			result=gson.fromJson("{\"3\":\"262aa2bff779419bbc2a8529d9c44c1e:::8d0ced252454433f924d3308e5f2fad0:::4e64f8ae26104766a584402db8b16bf8:::4d2dfa9558864baa8b86a92443cc0530:::05dcea21c70e44229bcb14dbf88a3cec:::07f702baf6cb4093a8ae4ac7d95e92af:::b533e28839664c56a2117b7abf0eebfc\",\"2\":\"cb10764558cb4684b07e35ba37a676d0:::cc59c4064a774155acd259f09fee350a:::6caa2cbe9fb446b6911b78bd8c6840f6:::6e1b330b9771424e848d6de8a8104f98:::ad009f002be447b3a8e7f65112b45141:::e8e7342eaf0c4fe698d31203bc5425f7:::fd498597ea3d41a68da8c387d9c5cc33:::051d6b389c304675a0599eb16a25f18f:::395bd140c8f247a9a03cf943ac0c8568\",\"1\":\"07f702baf6cb4093a8ae4ac7d95e92af:::10a6ba4615a04deaa9b6b27f743422a4:::75d6f6f2ffca4423919dc8974408701b:::ccd5d58b21cf40899683e983b345608e:::e296c8462e0e47c5bfca9a8ef6284eef:::6b3ea00c9abb4186b36de076053b7054:::71e88fe0ed7849b3ac2ac9d0384a3a9b:::9409afc69a19470bb9ac03ca8a6dff5f:::8b5545b9ab83460da21aa4c69f6d4b2c\",\"22\":\"0d9a736a7dff46ad83dfe94e8e02e439:::acf2fd46a3354bbaba0de745e83f2dec:::401a689833b343d19a4a25fffd366894\"}", new TypeToken<HashMap<String,String>>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result==null?new HashMap<>():result;
	}

	@Override
	protected boolean isOpened() {
		return false;
	}

}
