/*
 * Keeps persistent settings in four SharedPreferences files: device, config, json and launch. Each
 * file is opened lazily once and cached in a static field. Setters write with commit, so the write
 * is finished before they return. Device values are keyed by the CSN of
 * DeviceManager.DEVICES.get(devType) plus a suffix, so a stored password, state or lock flag
 * follows the card serial that slot holds at call time, not the index itself.
 */
package com.cylalix.qd.pay.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylalix.qd.pay.devices.DeviceManager;

public class SharedPManager {

	private static final String DEVICESHP = "deviceShp"; // 设备
	private static final String CONFIGSHP = "configShp"; // 配置文件
	private static final String JSONSHP = "jsonShp"; // json文件
	private static final String LASTDEVICE = "lastDevice"; // 设备

	private static final String LAUNCHSHP = "launchShp"; // 启动
	private static final String IS_SUCCESS = "is_success"; // 是否配置配置文件成功
	private static final String SD_PATH = "sd_path"; // 配置信息SD卡路径
	private static final String JSON_VERSION = "json_version"; // json版本号
	private static final String IS_FIRST_LAUNCH = "is_first_launch";

	/**
	 * The first Context passed opens the file; later calls return this cached instance whatever
	 * Context they pass.
	 */
	private static SharedPreferences deviceSharedPreferences = null;
	private static SharedPreferences configSharedPreferences = null;
	private static SharedPreferences jsonSharedPreferences = null;
	private static SharedPreferences launchSharedPreferences = null;

	// 耳机&韦多
	public static synchronized SharedPreferences getDevicePreferences(Context context) {
		// synchronized so concurrent first calls open and cache only one instance.
		if (deviceSharedPreferences == null) {
			deviceSharedPreferences = context.getSharedPreferences(DEVICESHP, Context.MODE_PRIVATE);
		}
		return deviceSharedPreferences;
	}

	public static void setLastDevice(Context context, int devType) {
		SharedPreferences.Editor editor = getDevicePreferences(context).edit();
		editor.putInt(LASTDEVICE, devType);
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}

	public static int getLastDevice(Context context) {
		// 0 when no device has been saved yet.
		return getDevicePreferences(context).getInt(LASTDEVICE, 0);
	}

	public static void setDevicePswd(Context context, int devType, String pswd) {
		SharedPreferences.Editor editor = getDevicePreferences(context).edit();
		// The key is CSN + "pswd"; a null CSN becomes the text "null", and slots reporting the
		// same CSN share one entry.
		editor.putString(DeviceManager.DEVICES.get(devType).CSN + "pswd", pswd);
		editor.commit();
	}

	public static String getDevicePswd(Context context, int devType) {
		// "" when no password is stored for this serial.
		return getDevicePreferences(context).getString(DeviceManager.DEVICES.get(devType).CSN + "pswd", "");
	}

	public static void setDeviceState(Context context, int devType, boolean state) {
		SharedPreferences.Editor editor = getDevicePreferences(context).edit();
		editor.putBoolean(DeviceManager.DEVICES.get(devType).CSN + "state", state);
		editor.commit();
	}

	public static boolean getDeviceState(Context context, int devType) {
		// false until setDeviceState stores true for this serial.
		return getDevicePreferences(context).getBoolean(DeviceManager.DEVICES.get(devType).CSN + "state", false);
	}

	public static boolean getDeviceLockState(Context context, int devType) {
		// Unlocked (false) by default.
		return getDevicePreferences(context).getBoolean(DeviceManager.DEVICES.get(devType).CSN + "isLocked", false);
	}

	public static void setDeviceLockState(Context context, int devType, boolean locked) {
		SharedPreferences.Editor editor = getDevicePreferences(context).edit();
		editor.putBoolean(DeviceManager.DEVICES.get(devType).CSN + "isLocked", locked);
		editor.commit();
	}

	// 配置文件
	public static synchronized SharedPreferences getConfigPreferences(Context context) {
		if (configSharedPreferences == null) {
			configSharedPreferences = context.getSharedPreferences(CONFIGSHP, Context.MODE_PRIVATE);
		}
		return configSharedPreferences;
	}

	// 是否配置配置文件完成
	public static boolean getConfigState(Context context) {
		// Stays false until setConfigState(true) is committed.
		return getConfigPreferences(context).getBoolean(IS_SUCCESS, false);
	}

	public static void setConfigState(Context context, boolean success) {
		SharedPreferences.Editor editor = getConfigPreferences(context).edit();
		editor.putBoolean(IS_SUCCESS, success);
		editor.commit();
	}

	public static String getConfigSDPath(Context context) {
		// null when no path has been stored.
		return getConfigPreferences(context).getString(SD_PATH, null);
	}

	public static void setConfigSDPath(Context context, String path) {
		SharedPreferences.Editor editor = getConfigPreferences(context).edit();
		editor.putString(SD_PATH, path);
		editor.commit();
	}

	// json
	public static synchronized SharedPreferences getJsonPreferences(Context context) {
		if (jsonSharedPreferences == null) {
			jsonSharedPreferences = context.getSharedPreferences(JSONSHP, Context.MODE_PRIVATE);
		}
		return jsonSharedPreferences;
	}

	public static String getJsonVersion(Context context) {
		// "" when no version has been saved, so any stored version compares as different.
		return getJsonPreferences(context).getString(JSON_VERSION, "");
	}

	public static void setJsonVersion(Context context, String jsonVersion) {
		SharedPreferences.Editor editor = getJsonPreferences(context).edit();
		editor.putString(JSON_VERSION, jsonVersion);
		editor.commit();
	}

	// 启动
	public static synchronized SharedPreferences getLaunchPreferences(Context context) {
		if (launchSharedPreferences == null) {
			launchSharedPreferences = context.getSharedPreferences(LAUNCHSHP, Context.MODE_PRIVATE);
		}
		return launchSharedPreferences;
	}

	public static boolean getLaunchState(Context context) {
		// Defaults to true, so a fresh install reports a first launch until setLaunchState(false).
		return getLaunchPreferences(context).getBoolean(IS_FIRST_LAUNCH, true);
	}

	public static void setLaunchState(Context context, boolean isFirst) {
		SharedPreferences.Editor editor = getLaunchPreferences(context).edit();
		editor.putBoolean(IS_FIRST_LAUNCH, isFirst);
		editor.commit();
	}
}
