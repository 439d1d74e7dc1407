/*
 * Builds the map of task-center reward amounts from the local config entry "taskcenter_goldnum",
 * parsed as JSON from string keys to integers. It falls back to a fixed default map when the entry
 * is empty or cannot be parsed.
 */
package com.pelverix.task;

import android.content.Context;
import android.text.TextUtils;

import app.api.ConfigManager;
import commonutil.JsonUtil;

import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.HashMap;
import java.util.Map;

public class TaskCenterGoldNumTask extends BaseRoboAsyncTask {

	private Context context;

	public TaskCenterGoldNumTask(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected Object run() throws Exception {
		return loadGoldNumMap();
	}
	
	protected Map<String, Integer> loadGoldNumMap() throws Exception {
		Map<String,Integer> result = null;
		String cfgString = ConfigManager.readLocalConfig(context, "taskcenter_goldnum");
		if(!TextUtils.isEmpty(cfgString)){
			try{
				// Example: {"share":8} gives a map holding only share=8; missing keys are not
				// filled in from the defaults.
				result = JsonUtil.getGson().fromJson(cfgString, new TypeToken<HashMap<String,Integer>>(){}.getType());
			}catch (Exception e){
				result = defaultGoldNumMap();
			}
		}else{
			result = defaultGoldNumMap();
		}
		return result;
	}
	
	/**
	 * Static, so other code can get the defaults without running the task; each call returns a new
	 * mutable map.
	 */
	public static Map<String,Integer> defaultGoldNumMap(){
		Map<String,Integer> result = new HashMap<String,Integer>();
		result.put("share_new", 5);
		result.put("share", 5);
		result.put("bind_cel", 100);
		result.put("recharge", 100);
		result.put("follow_wexin", 100);// 关注微信公众号
		return result;
	}

}
