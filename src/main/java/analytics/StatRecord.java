/*
 * One page-visit or page-action event, stored as a row of the tj_stat_record table through
 * ORMLite. getNewInstance stamps the trigger time, network type, a random row id and a user id,
 * falling back to the device id. Callers collect action and page parameters in two in-memory maps
 * through the addParam methods. Those maps are not columns, so setupParams must run before saving:
 * it merges each map over the JSON already held in actionParams or pageParams, adds device and app
 * fields, and writes both strings back. Page names given to setPage, setParentPage and setTarget
 * are stored after passing through PageMapper.getPage.
 */
package analytics;

import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.UserInfo;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DeviceInfo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 页面访问数据.对应每一次页面转跳信息
 *
 */
@DatabaseTable(tableName = "tj_stat_record")
public class StatRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 事件发生时间
	 */
	@DatabaseField(columnName = "triggerTime")
	private String triggerTime;

	/**
	 * 页面名称
	 */
	@DatabaseField(columnName = "page")
	private String page;
	
	/**
	 * 父页面名称
	 */
	@DatabaseField(columnName = "parentPage")
	private String parentPage;
	
	/**
	 * 父页面参数
	 */
	@SerializedName("parentParams")
	@DatabaseField(columnName = "parentPageParams")
	private String parentPageParams;

	/**
	 * 页面参数
	 */
	@DatabaseField(columnName = "pageParams")
	private String pageParams;

	/**
	 * 页面动作
	 */
	@DatabaseField(columnName = "action")
	private String action;

	/**
	 * 页面动作参数
	 */
	@DatabaseField(columnName = "actionParams")
	private String actionParams;

	/**
	 * 页面转跳目标
	 */
	@DatabaseField(columnName = "target")
	private String target;

	/**
	 * 用户ID
	 */
	@DatabaseField(columnName = "userId")
	private String userId;

	/**
	 * 当前网络类型
	 */
	@DatabaseField(columnName = "network")
	private String network;

	/**
	 * Created on the first accepted add. Its entries reach the database only after setupParams
	 * folds them into actionParams; pageMap below works the same way for pageParams.
	 */
	private Map<String, Object> actionMap = null;

	private Map<String, Object> pageMap = null;

	/**
	 * 以下字段为内部字段
	 */
	@DatabaseField(columnName = "rid", id = true)
	private String tempRid;
	
	/**
	 * The status, upload count and upload time columns start at zero and have no setters here;
	 * only the count and time can be read back.
	 */
	@DatabaseField(columnName = "status")
	private int tempStatus = 0;
	
	@DatabaseField(columnName = "upload_count")
	private int tempSubmitCount = 0;
	
	@DatabaseField(columnName = "upload_time")
	private long tempSubmitTime = 0;
	
	@DatabaseField(columnName = "create_time")
	private long tempCreateTime = 0;
	
	/**
	 * tempValid and tempPageType have no column annotation, so they are not persisted with the
	 * row.
	 */
	private boolean tempValid = true;
	
	private int tempPageType = 1;

	/**
	 * Empty keys and null values are dropped, so the map never holds a null; a repeated key
	 * overwrites the earlier value.
	 */
	public StatRecord addParamForAction(String key, Object value) {
		if (StringUtil.isEmpty(key)) {
			return this;
		}
		if (value == null) {
			return this;
		}
		if (actionMap == null) {
			actionMap = new HashMap<String, Object>();
		}
		actionMap.put(key, value);
		return this;
	}

	public int getActionMapSize() {
		if (actionMap != null) {
			return actionMap.size();
		}
		return 0;
	}

	/**
	 * Each entry goes through the single-entry overload, so the same key and value filtering
	 * applies; a null or empty map changes nothing.
	 */
	public StatRecord addParamForAction(Map<String, Object> map) {
		if (map != null && map.size() != 0) {
			for (String key : map.keySet()) {
				addParamForAction(key, map.get(key));
			}
		}
		return this;
	}

	public StatRecord addParamForPage(String key, Object value) {
		if (StringUtil.isEmpty(key)) {
			return this;
		}
		if (value == null) {
			return this;
		}
		if (pageMap == null) {
			pageMap = new HashMap<String, Object>();
		}
		pageMap.put(key, value);
		return this;
	}

	public StatRecord addParamForPage(Map<String, Object> map) {
		if (map != null && map.size() != 0) {
			for (String key : map.keySet()) {
				addParamForPage(key, map.get(key));
			}
		}
		return this;
	}

	/**
	 * Same as addParamForPage(Map), for String-valued maps, which cannot be passed where a
	 * Map<String, Object> is expected.
	 */
	public StatRecord addParamForPage2(Map<String, String> map) {
		if (map != null && map.size() != 0) {
			for (String key : map.keySet()) {
				addParamForPage(key, map.get(key));
			}
		}
		return this;
	}
	
	/**
	 * 添加历史页面参数
	 */
	public StatRecord addPageHistoryMap(Map<String, Object> map)
	{
		return this.addParamForPage(map);
	}

	/**
	 * The stored JSON is parsed first, then in-memory entries overwrite matching keys. For
	 * example, stored {"a":1} plus actionMap a=2, b=3 gives a=2, b=3, plus the added fields. Gson
	 * reads JSON numbers into an Object map as Double, so a stored 1 comes back as 1.0.
	 */
	public void setupParams() {
		Map<String, Object> params=new HashMap<String, Object>();
		if(StringUtil.isNotEmpty(this.actionParams)){
			try {
				// A malformed stored string is logged and skipped, leaving only the in-memory
				// entries.
				Map<String, Object> storedParams=JsonUtil.getGson().fromJson(this.actionParams, new TypeToken<Map<String, Object>>(){}.getType());
				if(storedParams!=null&&storedParams.size()>0){
					params.putAll(storedParams);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(this.actionMap!=null&&this.actionMap.size()>0){
			params.putAll(this.actionMap);
		}
		
		JSONObject actionParamJSONObject=null;
		try {
			// The Gson round trip produces an org.json object so fields can be added. If it fails,
			// an empty object is used and the merged entries are lost.
			actionParamJSONObject=new JSONObject(JsonUtil.getGson().toJson(params));
		} catch (Exception e) {
			e.printStackTrace();
			actionParamJSONObject=new JSONObject();
		}finally
		{
			if(actionParamJSONObject==null)
			{
				actionParamJSONObject=new JSONObject();
			}
		}
		
		
		// One random id serves two purposes: it is written as ran_id in the action params, and it
		// becomes the row id when none is set.
		String ranId=UUID.randomUUID().toString();
		
		// 追加UM录入信息
		try {
			// The device id and ran_id are always attempted. The token is added only when
			// non-empty. An exception skips any puts that remain.
			actionParamJSONObject.put("um_did", SettingService.getHardwareDeviceId());
			actionParamJSONObject.put("ran_id", ranId);
			String umDeviceToken = SupperApplication.getDeviceToken();
			if(StringUtil.isNotEmpty(umDeviceToken)){
				actionParamJSONObject.put("um_device_token", umDeviceToken);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Page params go through the same merge as action params, starting from a fresh map.
		params=new HashMap<String, Object>();
		if(StringUtil.isNotEmpty(this.pageParams)){
			try {
				Map<String, Object> storedParams=JsonUtil.getGson().fromJson(this.pageParams, new TypeToken<Map<String, Object>>(){}.getType());
				if(storedParams!=null&&storedParams.size()>0){
					params.putAll(storedParams);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(this.pageMap!=null&&this.pageMap.size()>0){
			params.putAll(this.pageMap);
		}
		
		JSONObject pageParamJSONObject=null;
		try {
			pageParamJSONObject=new JSONObject(JsonUtil.getGson().toJson(params));
		} catch (Exception e) {
			e.printStackTrace();
			pageParamJSONObject=new JSONObject();
		}finally
		{
			if(pageParamJSONObject==null)
			{
				pageParamJSONObject=new JSONObject();
			}
		}
		
		// create_time is triggerTime read as epoch millis. A null, empty, non-numeric or zero
		// value falls back to the current time; for example, "" throws NumberFormatException and
		// yields now.
		long ct=0;
		try {
			ct=Long.valueOf(this.getTriggerTime());
			if(ct==0)
			{
				ct=System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ct=System.currentTimeMillis();
		}finally
		{
			if(ct==0)
			{
				ct=System.currentTimeMillis();
			}
		}
		
		try
		{
			pageParamJSONObject.put("create_time", ct);
			pageParamJSONObject.put("app_type", SettingService.getAppType());
			pageParamJSONObject.put("app_ver", "1.0.1");
			// Device info is put last, so any device key equal to create_time, app_type, app_ver
			// or a page parameter overwrites that value.
			Map<String,String> devInfo = DeviceInfo.getDeviceInfo();
			if(devInfo!=null && devInfo.size() > 0){
				for(String key : devInfo.keySet()){
					pageParamJSONObject.put(key, devInfo.get(key));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		try {
			// trace_info is copied from page params into action params only when the action side
			// lacks it; an existing action value wins.
			if(!actionParamJSONObject.has("trace_info") && pageParamJSONObject.has("trace_info")){
				actionParamJSONObject.put("trace_info", pageParamJSONObject.getString("trace_info"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both fields now hold the merged JSON. A later setupParams or getActionParamValue call
		// parses these strings again, while the in-memory maps still hold their entries.
		this.pageParams=pageParamJSONObject.toString();
		this.actionParams=actionParamJSONObject.toString();
		
		// An existing row id is kept. getNewInstance already sets one, so ranId becomes the id
		// only for records created some other way.
		if(StringUtil.isEmpty(this.tempRid))
		{
			this.setTempRid(ranId);
		}
		
	}

	/**
	 * The user id comes from the stored user info when present and non-empty; otherwise the device
	 * id from SettingService is used.
	 */
	public static StatRecord getNewInstance() {
		StatRecord r = new StatRecord();
		r.setTriggerTime(""+System.currentTimeMillis());
		r.setNetwork(NetworkUtil.getNetworkType(SupperApplication.getInstance()));
		r.setTempRid(UUID.randomUUID().toString());
		UserInfo userInfo=AppPreferences.getUserInfo();
		String userId = userInfo!=null ? userInfo.getUserID() : null;
		userId = StringUtil.isEmpty(userId) ? SettingService.getDeviceID() : userId;
		r.setUserId(userId);
		return r;
	}
	
	public String getTriggerTime() {
		return triggerTime;
	}

	public void setTriggerTime(String triggerTime) {
		this.triggerTime = triggerTime;
	}

	public String getPage() {
		return page;
	}

	/**
	 * Stores the value returned by PageMapper.getPage, so getPage may not return the argument as
	 * passed.
	 */
	public StatRecord setPage(String page) {
		this.page = PageMapper.getPage(page);
		return this;
	}

	/**
	 * 设置父页面的名称和参数。父页面的名称和参数之间，用 "---===---===---===---" 分割。
	 */
	public void setParentPage(String parentPage) {
		// A null or blank argument leaves both parent fields unchanged.
		if(parentPage==null ||parentPage.trim().length()==0)
			return;
		// The text before the first separator is the name and the text after it is the params;
		// anything after a second separator is dropped. For example,
		// "Home---===---===---===---{id:1}" stores PageMapper.getPage("Home") and "{id:1}". Empty
		// params keep the previous parentPageParams.
		String[] items=parentPage.split("---===---===---===---");
		String pageName=items[0];
		String pageParams=null;
		if(items.length>1)
		{
			pageParams=items[1];
		}
		
		this.parentPage = PageMapper.getPage(pageName);
		if(StringUtil.isNotEmpty(pageParams))
		{
			this.parentPageParams=pageParams;
		}
	}

	public String getPageParams() {
		return pageParams;
	}

	public void setPageParams(String pageParams) {
		this.pageParams = pageParams;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionParams() {
		return actionParams;
	}

	public void setActionParams(String actionParams) {
		this.actionParams = actionParams;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		// Like setPage, the target is stored after mapping through PageMapper.getPage, but this
		// setter returns void.
		this.target = PageMapper.getPage(target);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getTempRid() {
		return tempRid;
	}

	public void setTempRid(String tempRid) {
		this.tempRid = tempRid;
	}

	public int getTempSubmitCount() {
		return tempSubmitCount;
	}

	public long getTempSubmitTime() {
		return tempSubmitTime;
	}
	
	public boolean isTempValid()
	{
		return tempValid;
	}
	
	public void setTempValid(boolean valid)
	{
		this.tempValid=valid;
	}

	public long getTempCreateTime() {
		return tempCreateTime;
	}

	public void setTempCreateTime(long tempCreateTime) {
		this.tempCreateTime = tempCreateTime;
	}

	/**
	 * Builds the same merged view as setupParams without changing the record: the in-memory entry
	 * wins over the stored JSON, and null comes back when the key is absent. Stored numbers come
	 * back as Double.
	 */
	public Object getActionParamValue(String key)
	{
		Map<String, Object> params=new HashMap<String, Object>();
		if(StringUtil.isNotEmpty(this.actionParams)){
			try {
				Map<String, Object> storedParams=JsonUtil.getGson().fromJson(this.actionParams, new TypeToken<Map<String, Object>>(){}.getType());
				if(storedParams!=null&&storedParams.size()>0){
					params.putAll(storedParams);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(this.actionMap!=null&&this.actionMap.size()>0){
			params.putAll(this.actionMap);
		}
		
		return params.get(key);
	}
	
	public int getTempPageType() {
		return tempPageType;
	}

	public StatRecord setTempPageType(int tempPageType) {
		this.tempPageType = tempPageType;
		return this;
	}
	
	
}
