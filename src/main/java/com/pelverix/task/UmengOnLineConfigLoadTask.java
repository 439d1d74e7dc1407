/*
 * Resolves the activity list for the app's channel from a per-version config map that is cached in
 * a file for up to four hours. Under a static lock, a fresh file whose version id matches the
 * current version code is used directly. Otherwise the entry "cfg_usercenter_" plus the version
 * code is read, parsed and written back to the file, and its channel item is returned and kept in
 * a static field.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.ConfigManager;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.ActivityList;
import com.pelverix.model.ChannelActivityMap;
import com.pelverix.service.SettingService;
import com.pelverix.util.PathUtil;

import java.io.File;

public class UmengOnLineConfigLoadTask extends BaseRoboAsyncTask {

	public UmengOnLineConfigLoadTask(Context context) {
		super(context);
	}

	private static final Object lock=new Object();

	private static volatile ActivityList cachedConfig=null;

	@Override
	public Object run() throws Exception {
		return loadOnlineConfig();
	}

	public ActivityList loadOnlineConfig() throws Exception {
		// The lock is static, so separate instances never read and rewrite the cache file at the
		// same time.
		synchronized (lock) {
			int vc = SettingService.getVersionCode();
			String channel = SupperApplication.getChannelName();
			String configPath = PathUtil.getUmengUserCenterCfgPath();
			File dataFile = new File(configPath);
			ChannelActivityMap map = null;
			try {
				if (dataFile.exists() && dataFile.length() > 0) {
					String json = FileUtil.getTextByFilePath(configPath);
					map = JsonUtil.getGson().fromJson(json, ChannelActivityMap.class);
					long lastUpdateTime = map.getLastUpdateTime();
					long diff = System.currentTimeMillis() - lastUpdateTime;
					// A cached map is used only if it is under four hours old and carries the
					// current version code, so a file written by another version is skipped.
					if (map != null && diff < (4 * 3600 * 1000)) { //4小时以内 检测version
						if (String.valueOf(vc).equalsIgnoreCase(map.getVersionId())) {
							return map.getItemByChannelId(channel);
						}
					}
				}
			} catch (Exception e) {
				// A read or parse error deletes the cache file, and the method goes on to rebuild
				// it from config.
				FileUtil2.deleteFile(dataFile);
			}
			final String key = "cfg_usercenter_" + vc;
			String cfgValue = ConfigManager.readLocalConfig(getContext(), key);
			if (cfgValue == null || cfgValue.trim().length() == 0) {
				return null;
			}
			map = JsonUtil.getGson().fromJson(cfgValue, ChannelActivityMap.class);
			if (map == null) {
				return null;
			}
			try {
				FileUtil.saveTextToFilePath(configPath, JsonUtil.getGson().toJson(map));
			} catch (Exception e) {
				FileUtil2.delete(configPath);
			}
			cachedConfig=map.getItemByChannelId(channel);
			return cachedConfig;
		}
	}

	@Override
	protected boolean isOpened() {
		return false;
	}

}
