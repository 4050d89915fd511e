/*
 * Reads and writes the SDK's settings as strings in one SharedPreferences store obtained from
 * PreferenceUtil.getSdkParamPreferences. getParam is the single read path: it accepts only keys
 * listed in PREF_SDK_PARAM_LIST and supplies a per-key default when nothing is stored. The typed
 * getters parse getParam's string with Integer.parseInt or Long.parseLong. The setters write
 * numbers back as decimal strings, and two of them raise low values to a minimum. isFirstSend,
 * getLastSendTime and setLastSendTime share the last-send timestamp, which stays at its default 0
 * until setLastSendTime runs.
 */
package com.zenlalio.appdata.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ConfigUtil {

	private static final String LOG_TAG = "ConfigUtil";
	
	/**
	 * String parameters.
	 */
	public static final String PREF_SDK_PARAM_MAIN_SWITCH = "param_main_switch";
	
	public static final String PREF_SDK_PARAM_URL_SDK_CONFIG = "param_url_sdk_config";
	public static final String PREF_SDK_PARAM_BIZ_URL = "param_biz_url";
	public static final String PREF_SDK_PARAM_BIZ_CODE = "param_biz_code";
	public static final String PREF_SDK_PARAM_CFG_INTERVAL = "param_cfg_interval";
	public static final String PREF_SDK_PARAM_CFG_LAST_TIME = "param_last_cfg_time";
	public static final String PREF_SDK_PARAM_LAST_SEND_TIME = "param_last_send_time";
	
	/**
	 * Integer parameters, stored as strings.
	 */
	public static final String PREF_SDK_PARAM_REQUEST_INTERVAL = "param_request_interval";
	public static final String PREF_SDK_PARAM_MAX_PACKAGE_SIZE = "param_max_package_size";
	public static final String PREF_SDK_PARAM_MAX_SILENT_DURATION = "param_max_silent_period";
	
	/**
	 * Whitelist checked by isSupportParam; a key must appear here and also have a branch in
	 * getParam, otherwise getParam returns null for it.
	 */
	public static final String[] PREF_SDK_PARAM_LIST = new String[] {
    	PREF_SDK_PARAM_MAIN_SWITCH,
    	PREF_SDK_PARAM_URL_SDK_CONFIG,
    	PREF_SDK_PARAM_BIZ_URL,
    	PREF_SDK_PARAM_BIZ_CODE,
    	PREF_SDK_PARAM_CFG_INTERVAL,
    	PREF_SDK_PARAM_CFG_LAST_TIME,
    	PREF_SDK_PARAM_LAST_SEND_TIME,
    	PREF_SDK_PARAM_REQUEST_INTERVAL,
    	PREF_SDK_PARAM_MAX_PACKAGE_SIZE,
    	PREF_SDK_PARAM_MAX_SILENT_DURATION};
	
	/**
	 * Returns the stored string for prefName or that key's default, e.g. an empty store yields
	 * "4096" for PREF_SDK_PARAM_MAX_PACKAGE_SIZE and "1" for the main switch; returns null for a
	 * null context or a key not in the list.
	 */
	public static String getParam(Context context, String prefName) {
		
		if(context == null || !isSupportParam(prefName)) {
			LogUtil.e(LOG_TAG, "Unexpected null context or unsupported parameter.");
			return null;
		}
		
		SharedPreferences sharedPref = PreferenceUtil.getSdkParamPreferences(context);
		
		String value = null;
		// At most one branch matches because the key was already checked against the list; a
		// listed key without a branch leaves value null.
		if(PREF_SDK_PARAM_MAIN_SWITCH.equals(prefName)) {
			value = PreferenceUtil.getStringPref(sharedPref, PREF_SDK_PARAM_MAIN_SWITCH, "1");
		} else if (PREF_SDK_PARAM_URL_SDK_CONFIG.equals(prefName)) {
			value = PreferenceUtil.getStringPref(sharedPref, PREF_SDK_PARAM_URL_SDK_CONFIG,
					"http://config.appdata.example/AppCfg/AppCfg");
		} else if (PREF_SDK_PARAM_BIZ_URL.equals(prefName)) {
			value = PreferenceUtil.getStringPref(sharedPref, PREF_SDK_PARAM_BIZ_URL,
					"http://data.appdata.example/collectData/moduleserverfilter/");
		} else if (PREF_SDK_PARAM_BIZ_CODE.equals(prefName)) {
			value = PreferenceUtil.getStringPref(sharedPref, PREF_SDK_PARAM_BIZ_CODE, "1001");
		} else if (PREF_SDK_PARAM_CFG_LAST_TIME.equals(prefName)) {
			value = PreferenceUtil.getStringPref(sharedPref, PREF_SDK_PARAM_CFG_LAST_TIME, "0");
		} else if (PREF_SDK_PARAM_CFG_INTERVAL.equals(prefName)) {
			value = PreferenceUtil.getStringPref(sharedPref, PREF_SDK_PARAM_CFG_INTERVAL, "100");
		} else if (PREF_SDK_PARAM_LAST_SEND_TIME.equals(prefName)) {
			value = PreferenceUtil.getStringPref(sharedPref, PREF_SDK_PARAM_LAST_SEND_TIME, Long.toString(0L));
		} else if (PREF_SDK_PARAM_REQUEST_INTERVAL.equals(prefName)) {
			value = PreferenceUtil.getStringPref(sharedPref, PREF_SDK_PARAM_REQUEST_INTERVAL, Integer.toString(0));
		} else if (PREF_SDK_PARAM_MAX_PACKAGE_SIZE.equals(prefName)) {
			value = PreferenceUtil.getStringPref(sharedPref, PREF_SDK_PARAM_MAX_PACKAGE_SIZE, 
					Integer.toString(4096));
		} else if (PREF_SDK_PARAM_MAX_SILENT_DURATION.equals(prefName)) {
			value = PreferenceUtil.getStringPref(sharedPref, PREF_SDK_PARAM_MAX_SILENT_DURATION, Integer.toString(100));
		}
		
		return value;
	}
	
	/**
	 * Linear scan of PREF_SDK_PARAM_LIST with exact, case-sensitive matching; null and empty names
	 * are rejected before the scan.
	 */
	private static boolean isSupportParam(String prefName) {
		
		if(TextUtils.isEmpty(prefName)) {
			return false;
		}
		
		for (String str : PREF_SDK_PARAM_LIST) {
			if(str.equals(prefName)) {
				return true;
			}
		}
		LogUtil.w(LOG_TAG, "Unsupported parameter:" + prefName);
		return false;
	}
	
	public static int getRequestInterval(Context context) {
		if(context == null) {
			return 0;
		}
		// Integer.parseInt throws NumberFormatException if the stored string is not a decimal int;
		// with nothing stored the default "0" parses to 0.
		return Integer.parseInt(getParam(context, PREF_SDK_PARAM_REQUEST_INTERVAL));
	}
	
	public static void setRequestInterval(Context context, int interval) {
		if(context == null) {
			return;
		}
		SharedPreferences sharedPref = PreferenceUtil.getSdkParamPreferences(context);
		// Stored as a decimal string so the getter's parse reads it back, e.g. 30 is saved as
		// "30".
		PreferenceUtil.setStringPref(sharedPref, PREF_SDK_PARAM_REQUEST_INTERVAL, interval+"");
	}
	
	public static int getMaxPackageSize(Context context) {
		if(context == null) {
			return 4096;
		}
		return Integer.parseInt(getParam(context, PREF_SDK_PARAM_MAX_PACKAGE_SIZE));
	}
	
	public static void setMaxPackageSize(Context context, int size) {
		if(context == null) {
			return;
		}
		// Values below 2048 are raised to 2048, e.g. 1000 is stored as "2048"; 2048 itself passes
		// unchanged, and the read default 4096 is above this floor.
		if(size < 2048) {
			size = 2048;
			LogUtil.i(LOG_TAG, "Max package size can not below 2048 byets.");
		}
		SharedPreferences sharedPref = PreferenceUtil.getSdkParamPreferences(context);
		PreferenceUtil.setStringPref(sharedPref, PREF_SDK_PARAM_MAX_PACKAGE_SIZE, size+"");
	}
	
	public static int getMaxSilentPeriod(Context context) {
		if(context == null) {
			return 100;
		}
		return Integer.parseInt(getParam(context, PREF_SDK_PARAM_MAX_SILENT_DURATION));
	}
	
	public static void setMaxSilentPeriod(Context context, int duration) {
		if(context == null) {
			return;
		}
		// Raised to 60 when lower, e.g. 30 is stored as "60".
		if(duration < 60) {
			duration = 60;
			LogUtil.i(LOG_TAG, "Max silent duration can not below 60 minutes.");
		}
		SharedPreferences sharedPref = PreferenceUtil.getSdkParamPreferences(context);
		PreferenceUtil.setStringPref(sharedPref, PREF_SDK_PARAM_MAX_SILENT_DURATION, duration+"");
	}
	
	/**
	 * True only when the stored last-send time parses to 0, which is the default until
	 * setLastSendTime has stored a time.
	 */
	public static boolean isFirstSend(Context context) {
		if(context == null) {
			return false;
		}
		long lastSendTime = Long.parseLong(getParam(context, PREF_SDK_PARAM_LAST_SEND_TIME));
		if(0 == lastSendTime) {
			return true;
		}
		return false;
	}
	
	public static long getLastSendTime(Context context) {
		if(context == null) {
			return 0;
		}
		return Long.parseLong(getParam(context, PREF_SDK_PARAM_LAST_SEND_TIME));
	}
	
	public static void setLastSendTime(Context context) {
		if(context == null) {
			return;
		}
		SharedPreferences sharedPref = PreferenceUtil.getSdkParamPreferences(context);
		// Stores wall-clock milliseconds since the epoch, after which isFirstSend returns false.
		PreferenceUtil.setStringPref(sharedPref, PREF_SDK_PARAM_LAST_SEND_TIME, System.currentTimeMillis()+"");
	}
}
