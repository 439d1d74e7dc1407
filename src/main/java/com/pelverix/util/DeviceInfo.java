/*
 * Gathers device identifiers into a string map: telephony IDs such as IMEI, MEID and IMSI, the SDK
 * level, the Android ID and an OAID taken from DeviceIds. getDeviceInfo fills each static cache on
 * first use and copies the caches into a fresh map. The telephony IDs come from refreshCache,
 * which first loads JSON saved in AppPreferences. Below Android Q, and only with phone-state
 * permission, it then reads TelephonyManager through readTelephonyIds and saves the merged result
 * back.
 */
package com.pelverix.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.DeviceIds;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String LOG_TAG = DeviceInfo.class.getSimpleName() ;

	private static final String KEY_DEFAULT_IMEI = "default_imei" ;

	private static final String KEY_DEFAULT_IMSI = "default_imsi" ;

	/**
	 * Holds the telephony IDs shared across calls; refreshCache fills it from saved JSON or from
	 * the device and persists it as JSON.
	 */
	private static final Map<String, String> infoCache = new HashMap<>() ;
	private static final Object lock = new Object() ;
	/**
	 * Time of the first refresh attempt, set only once; zero means no attempt has been made yet.
	 */
	private static final AtomicLong cacheTimeMillis = new AtomicLong(0) ;
	private static final Map<String,String> androidIdCache=new HashMap<>();
	private static final Map<String,String> sdkIntCache=new HashMap<>();

	private DeviceInfo(){
	}
	
	/**
	 * Returns whatever IDs could be read, possibly none. Each telephony failure is swallowed, so a
	 * partial map is still returned.
	 */
	@SuppressLint("MissingPermission")
	private static Map<String,String> readTelephonyIds(Context context){
		Map<String,String> map=new LinkedHashMap<>();
		TelephonyManager tm=null;
		try{
			tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(tm==null){
			return map;
		}
		String deviceId=null;
		String subscriberId=null;
		int version=Build.VERSION.SDK_INT;
		boolean isAtLast6=version>=Build.VERSION_CODES.M;
		boolean hasPhonePermission=ContextCompat.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED;
		// The hidden MEID getter and the per-slot IMEI getter are reached by reflection, and only
		// on Android M or later with READ_PHONE_STATE granted.
		if(isAtLast6&&hasPhonePermission){
			try{
				Method method=TelephonyManager.class.getDeclaredMethod("getMeid");
				method.setAccessible(true);
				String meid=(String)method.invoke(tm);
				map.put("meid",meid);
			}catch(Exception e){
			}
			try{
				Method getDeviceIdMethod = TelephonyManager.class.getDeclaredMethod("getImei", int.class);
				getDeviceIdMethod.setAccessible(true);
				int simCount = tm.getPhoneCount();
				List<BigInteger> intImeis = new ArrayList<>();
				List<String> sourceImei = new ArrayList<>();
				for (int i = 0; i < simCount; i++) {
					String _imei = (String) getDeviceIdMethod.invoke(tm, i);
					if(StringUtil.isEmpty(_imei)){
						continue;
					}
					if(_imei.matches("\\d+")){
						BigInteger intImei = new BigInteger(_imei);
						intImeis.add(intImei);
					}
					sourceImei.add(_imei);
				}
				// When every slot gave an all-digit IMEI, the values are sorted numerically so
				// that imei and imei2 do not depend on slot order; for example, slots 862 then 861
				// give imei 861. Otherwise slot order is kept. Only the first two values are
				// stored.
				if(intImeis.size() == simCount){
					Collections.sort(intImeis);
					for(int i = 0 ; i< intImeis.size();i++){
						if(i == 0){
							map.put("imei", intImeis.get(i).toString());
						}else if(i == 1){
							map.put("imei2", intImeis.get(i).toString());
						}
					}
				}else{
					for(int i = 0 ; i< sourceImei.size();i++){
						if(i == 0){
							map.put("imei", sourceImei.get(i));
						}else if(i == 1){
							map.put("imei2", sourceImei.get(i));
						}
					}
				}
			}catch(Exception e){
			}
		}

		//if no imei find.
		if(!map.containsKey(KEY_DEFAULT_IMEI)){
			// Fallback for the primary ID: getImei on Android O or later with permission,
			// otherwise getDeviceId. The finally block records whatever was read even if a later
			// call throws.
			try{
				if(isAtLast6&&hasPhonePermission){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
						deviceId=tm.getImei();
					}else{
						deviceId=tm.getDeviceId();
					}
				}else{
					deviceId=tm.getDeviceId();
				}
				subscriberId=tm.getSubscriberId();
			}catch(Exception e){
			}finally{
				// An empty device ID falls back to the reflected imei, and default_imei is set
				// only when some value was found.
				if(StringUtil.isEmpty(deviceId)){
					if(map.size()>0){
						deviceId=map.get("imei");
					}
				}
				if(StringUtil.isNotEmpty(deviceId)){
					map.put(KEY_DEFAULT_IMEI,deviceId);
					if(!map.containsKey("imei")){
						map.put("imei",deviceId);
					}
				}
				if(StringUtil.isNotEmpty(subscriberId)){
					map.put(KEY_DEFAULT_IMSI,subscriberId);
				}
			}
		}
		
		return map;
	}
	
	
	private static void refreshCache(){
		Map<String, String> deviceIds = null ;
		String val = AppPreferences.getImei() ;
		if(StringUtil.isNotEmpty(val)){
			try{
				Gson gson = JsonUtil.getGson() ;
				Type type=new TypeToken<Map<String, String>>(){}.getType();
				deviceIds = gson.fromJson(val, type) ;
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		// From Android Q on, the saved JSON is the only source, and TelephonyManager is not
		// queried.
		if(DroidUtil.isAtLeastQ()){
			if(deviceIds!=null&&deviceIds.size()>0){
				for(String key : deviceIds.keySet()){
					val = deviceIds.get(key) ;
					infoCache.put(key,val) ;
				}
				if(cacheTimeMillis.get()<=0){
					cacheTimeMillis.set(System.currentTimeMillis());
				}
			}
			return;
		}



		boolean hasPhonePermission = EasyPermissions.hasPermissions(SupperApplication.getInstance(),Manifest.permission.READ_PHONE_STATE);

		if(!hasPhonePermission){
			return ;
		}

		long time = System.currentTimeMillis() ;
		long ct = cacheTimeMillis.get() ;

		// The device is read only within one minute of the first attempt: with the first attempt
		// at T, a call at T+30s goes ahead, while a call at T+90s returns at once.
		if(ct>0){
			if(time-ct>1000*60){
				return ;
			}
		}

		synchronized (lock){
			try{
				// Saved IDs are read again from the device when they are missing or lack
				// default_imei.
				if(deviceIds==null||deviceIds.size()==0||!deviceIds.containsKey(KEY_DEFAULT_IMEI)){
					deviceIds=readTelephonyIds(SupperApplication.getInstance());
				}

				if(deviceIds==null||deviceIds.size()==0){
					if(cacheTimeMillis.get()<=0){
						cacheTimeMillis.set(time);
					}
					return;
				}

				for(String key : deviceIds.keySet()){
					val = deviceIds.get(key) ;
					infoCache.put(key, val) ;
				}
				// The whole cache, including earlier keys, is saved back as JSON for later
				// launches and for the Android Q path.
				if(infoCache.size()>0){
					AppPreferences.setImei(JsonUtil.getGson().toJson(infoCache));
				}
			}catch (Exception e){
				e.printStackTrace();
			}finally {
				// Marks the first attempt even when reading fails, which starts the one-minute
				// window checked above.
				if(cacheTimeMillis.get()<=0){
					cacheTimeMillis.set(time);
				}
			}
		}
	}
	
	/**
	 * Builds a new map on each call, so callers may change it freely. The telephony refresh runs
	 * only while infoCache is empty, and a missing OAID is stored as a fixed placeholder string.
	 */
	public static synchronized Map<String, String> getDeviceInfo(){
		Map<String, String> map = new HashMap<>() ;
		if(infoCache.size()==0) refreshCache();
		if(infoCache.size()>0){
			map.putAll(infoCache);
		}
		if(sdkIntCache.size()==0){
			loadSdkInt();
		}
		if(sdkIntCache.size()>0){
			map.putAll(sdkIntCache);
		}
		if(androidIdCache.size()==0){
			loadAndroidId();
		}
		if(androidIdCache.size()>0){
			map.putAll(androidIdCache);
		}
		String oaid=DeviceIds.getInstance().getOaid();
		if(StringUtil.isNotEmpty(oaid)){
			map.put("oaid",oaid);
		}else{
			map.put("oaid","空");
		}
		return map ;
	}
	
	@SuppressWarnings("all")
	public static String getAndroidId2(){
		loadAndroidId();
		return DeviceIds.getInstance().getAndroidId();
	}

	/**
	 * Runs only while androidIdCache is empty. A value equal to the fixed constant, ignoring case,
	 * keeps the default placeholder, and an empty value gets a second placeholder. Only an
	 * accepted ID is passed to DeviceIds.
	 */
	private static synchronized void loadAndroidId(){
		if(androidIdCache.size()==0){
			String androidId="无效";
			String secureId=null;
			try{
				secureId= Settings.Secure.getString(SupperApplication.getInstance().getContentResolver(), "android_id");
			}catch (Exception e){
				e.printStackTrace();
			}finally {
				if(!StringUtil.isEmpty(secureId)){
					final String INVALID_DEVICE_ID = "9774d56d682e549c";
					if (!INVALID_DEVICE_ID.equalsIgnoreCase(secureId)) {
						androidId=secureId;
						DeviceIds.getInstance().setAndroidId(secureId);
					}
				}else{
					androidId="空";
				}
			}
			androidIdCache.put("android_id",androidId);
		}
	}

	private static void loadSdkInt(){
		// Stored as a string so it can be merged into the same string map as the other IDs.
		sdkIntCache.put("sdk_int",String.valueOf(Build.VERSION.SDK_INT));
	}

}
