/*
 * Tracks per-user free-reading expiry times for books in a static map shared by every instance.
 * Entries are keyed by user ID and book ID joined with an underscore and hold the expiry as a
 * millisecond string. refreshFreeTime fills the map lazily from a JSON file in the config
 * directory, fetches a fresh expiry from the API and writes the whole map back. isFreeNow and
 * freeTimeMillis only read the map.
 */
package com.pelverix.task;

import com.google.gson.reflect.TypeToken;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import app.api.BookApi;
import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FreeTimeCache implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Values are epoch milliseconds stored as text; puts and the file save happen under this map's
	 * lock.
	 */
	private static final Map<String,String> freeTimeMap=new HashMap<>();

	private String bookId;
	
	public FreeTimeCache(String bookId) {
		this.bookId=bookId;
	}
	
	/**
	 * Returns null without calling the API when the book is already free or no user ID is stored.
	 * isFreeNow runs before the disk cache is loaded, so on the first call in a process it sees an
	 * empty map and the API is queried. A non-empty result is cached and persisted; errors are
	 * printed and give the time fetched so far, or null.
	 */
	public String refreshFreeTime()throws Exception{
		String time=null;
		try{
			if(isFreeNow(bookId))
				return null;
			UserInfo2 ui=AppPreferences.getUserInfo();
			if(ui==null)
				return null;
			String uid=ui.getUserID();
			if(StringUtil.isEmpty(uid)){
				return null;
			}
			String cacheFilePath=cacheFilePath();
			if(freeTimeMap.size()==0){
				Map<String,String> localTim=loadCache();
				if(localTim.size()>0){
					synchronized (freeTimeMap){
						freeTimeMap.putAll(localTim);
					}
				}
			}
			BookApi bookApi=new BookApi();
			time=bookApi.getBookFreeExpireTime(bookId);
			if(StringUtil.isNotEmpty(time)){
				synchronized (freeTimeMap) {
					freeTimeMap.put(buildKey(uid,bookId),time);
					FileUtil.saveTextToFilePath(cacheFilePath, JsonUtil.getGson().toJson(freeTimeMap));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return time;
	}
	
	/**
	 * Free means the current time is at or before the stored expiry; an expiry of 5000 is free at
	 * 5000 but not at 5001. A missing entry, missing user or unparsable value counts as not free.
	 */
	public static boolean isFreeNow(String bookId){
		int size=freeTimeMap.size();
		if(size==0)
			return false;
		if(StringUtil.isEmpty(bookId))
			return false;
		UserInfo2 ui=AppPreferences.getUserInfo();
		if(ui==null)
			return false;
		String uid=ui.getUserID();
		if(StringUtil.isEmpty(uid)){
			return false;
		}
		String key=buildKey(uid,bookId);
		if(!freeTimeMap.containsKey(key))
			return false;
		String freetime=freeTimeMap.get(key);
		if(StringUtil.isEmpty(freetime)){
			return false;
		}
		long currentTime=System.currentTimeMillis();
		boolean isFree=false;
		try {
			if(currentTime<=Long.parseLong(freetime)){
				isFree=true;
			}
		} catch (Exception e) {
			isFree=false;
		}
		return isFree;
	}
	
	/**
	 * Returns the stored expiry in milliseconds, or 0 when there is no user, no entry or the value
	 * does not parse.
	 */
	public static long freeTimeMillis(String bookId){
		UserInfo2 ui=AppPreferences.getUserInfo();
		if(ui==null)
			return 0;
		String uid=ui.getUserID();
		if(StringUtil.isEmpty(uid)){
			return 0;
		}
		String key=buildKey(uid,bookId);
		String freetime;
		synchronized (freeTimeMap){
			freetime=freeTimeMap.get(key);
		}
		if(StringUtil.isEmpty(freetime)){
			return 0;
		}
		long millis=0;
		try {
			millis=Long.parseLong(freetime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return millis;
	}


	private static String buildKey(String userId,String bookId) {
		return userId+"_"+bookId;
	}

	private static String cacheFilePath(){
		return PathUtil.getConfPath()+"bk_free_time.data";
	}
	
	/**
	 * A missing, empty or unreadable file yields an empty map, never null.
	 */
	private static Map<String,String> loadCache(){
		String cacheFilePath=cacheFilePath();
		Map<String,String> freeTimeMap=null;
		try{
			String cacheJson= FileUtil.getTextByFilePath(cacheFilePath);
			if(StringUtil.isNotEmpty(cacheJson)){
				freeTimeMap=JsonUtil.getGson().fromJson(cacheJson,new TypeToken<Map<String,String>>(){}.getType());
			}
		}catch(Exception e){

		}
		if(freeTimeMap==null)
			freeTimeMap=new HashMap<>();
		return freeTimeMap;
	}
}
