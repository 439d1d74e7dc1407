/*
 * Times how long a page object stays shown and records the visit as a view record. onResume stores
 * a start time keyed by the page's hashCode. onPause or onDestroy reads it back, skips visits
 * shorter than a second, and fills in the duration and page name if they are missing. upload then
 * stamps the record, stores it through StatUploader.addToDB and clears the start time.
 */
package analytics;

import app.stats.StatUploader;

import commonutil.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面追踪器
 */
public class PageTracker {
	
	/**
	 * Start times in epoch millis, keyed by String.valueOf(page.hashCode()). A visit under one
	 * second returns before upload, so its entry stays until the next onResume for that key
	 * overwrites it.
	 */
	private static final Map<String, Long> actMap;
	
	/**
	 * Fully qualified class names for which onDestroy records nothing.
	 */
	private static final Map<String, String> ignoreMap;
	
	static{
		actMap=new HashMap<String, Long>();
		ignoreMap=new HashMap<String, String>();
	}
	
	/**
	 * The varargs params are not read. Resuming the same page again replaces the earlier start
	 * time.
	 */
	public static void onResume(Object page,String...params){
		if(page==null) return;
		String key=String.valueOf(page.hashCode());
		actMap.put(key, System.currentTimeMillis());
	}
	
	
	public static void onPause(Object page,StatRecord values){
		onDestroy(page,values);
	}
	
	public static StatRecord get_act_sr(String pageName,Map<String, Object> values){
		StatRecord r=StatRecord.getNewInstance();
		r.setPage(pageName);
		r.addParamForPage(values);
		r.setAction(ActionType.view.name());
		r.setTarget("页面end");
		return r;
	} 
	
	public static StatRecord get_act_sr(){
		StatRecord r=StatRecord.getNewInstance();
		r.setAction(ActionType.view.name());
		r.setTarget("页面end");
		return r;
	} 
	
	
	public static void onDestroy(Object page,StatRecord values){
		if(page==null) return;
		if(ignoreMap.containsKey(page.getClass().getName())){
			return;
		}
		String key=String.valueOf(page.hashCode());
		try {
			Long startTime=actMap.get(key);
			// A page with no stored start time, such as one never resumed, is silently skipped.
			if((startTime!=null)&&(startTime>0)){
				long hasJG=System.currentTimeMillis()-startTime;
				// Example: resumed at 10000 and destroyed at 10800 gives 800 ms, so nothing is
				// uploaded.
				if(hasJG<1000){
					return;
				}
				// Duration is added only when the record has no action params string and no action
				// map entries, so any action data from the caller is kept as is.
				if(StringUtil.isEmpty(values.getActionParams())&&(values.getActionMapSize()==0)){
					values.addParamForAction("duration",hasJG);
				}
				
				if(StringUtil.isEmpty(values.getPage())){
					values.setPage(page.getClass().getName());
				}
				upload(page,values);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void upload(Object page,StatRecord values){
		if(page==null) return;
		String key=String.valueOf(page.hashCode());
		try {
			values.setAction(ActionType.view.name());
			values.setTarget("页面end");
			
			StatUploader.addToDB(values);
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs even if addToDB throws, so a failed store still ends the visit.
			actMap.remove(key);
		}
	}

}
