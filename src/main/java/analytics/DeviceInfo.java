/*
 * Serializable snapshot of the app and device that getDefault fills in: fixed literals for app
 * version and platform, android.os.Build for system version, model and brand, and two app-level
 * lookups for channel and device id. Fields are written only through setters; this class has no
 * getters.
 */
package analytics;

import android.os.Build;

import com.pelverix.base.SupperApplication;
import com.pelverix.service.SettingService;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * app 版本
	 */
	private String appVersion;
	/**
	 * 渠道代码
	 */
	private String channel;
	/**
	 * 平台 android、ios
	 */
	private String platform;
	/**
	 * 系统版本 4.4.2
	 */
	private String sysVersion;
	/**
	 * 设备id 唯一
	 */
	private String deviceId;
	/**
	 * 设备型号 三星s6
	 */
	private String deviceType;
	/**
	 * 生产商 三星
	 */
	private String manufacturer;
	
	

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setSysVersion(String sysVersion) {
		this.sysVersion = sysVersion;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	/**
	 * Each call builds a new instance. Build.BRAND goes into manufacturer and Build.MODEL into
	 * deviceType. Channel and device id are read at call time, so they reflect whatever those
	 * services return at that moment.
	 */
	public static DeviceInfo getDefault() {
		DeviceInfo info = new DeviceInfo();
		info.setAppVersion("1.0.1");
		info.setChannel(SupperApplication.getChannelName());
		info.setPlatform("Android");
		info.setSysVersion(Build.VERSION.RELEASE);
		info.setDeviceId(SettingService.getDeviceID());
		info.setDeviceType(Build.MODEL);
		info.setManufacturer(Build.BRAND);
		return info;
	}

}
