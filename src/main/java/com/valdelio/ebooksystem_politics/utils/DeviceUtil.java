/*
 * Caches two device identifiers in static fields: a random UUID saved in the "id_conf"
 * preferences, and a telephony device ID that falls back to that UUID when it is null or empty.
 * init loads or generates the UUID before initIDs fills the device ID, so the no-argument getters
 * return null until the fields have been filled. The rest of the class classifies the active
 * network into the NETWORK_* codes, checks whether the system downloads provider is enabled,
 * records the last day a channel log was saved, and reads the app's version code.
 */
package com.valdelio.ebooksystem_politics.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtil {
	/**
	 * These are the codes getNetworkType returns. WAP means a mobile connection with a default
	 * proxy host set.
	 */
	public static final int NETWORK_INVALID = 0;
	public static final int NETWORK_WAP = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_WIFI = 4;

	/**
	 * These static caches are shared by every caller. Once non-null, they are returned without
	 * rereading preferences or telephony.
	 */
	private static String deviceID = null;
	private static String uuid = null;

	public static void init(Context context) {
		uuid = getUUID(context);
		// if is null,may the uuid is not from first launch
		if (uuid == null) {
			// generateUUID sets the cache only when the preferences commit succeeds. Otherwise
			// uuid stays null and initIDs tries the read again.
			generateUUID(context);
		}
		initIDs(context);
	}

	private static void initIDs(Context context) {
		if (uuid == null) {
			uuid = getUUID(context);
		}
		if (deviceID == null) {
			// This call is made only to fill deviceID, and its return value is ignored.
			getDeviceID(context);
		}
	}

	/**
	 * Returns the cached value if there is one. Otherwise it asks TelephonyManager, and when that
	 * yields null or an empty string it falls back to the UUID, which is itself null if none has
	 * been stored yet.
	 */
	public static String getDeviceID(Context context) {
		if (deviceID != null) {
			return deviceID;
		}

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceID = tm.getDeviceId();
		if (deviceID == null || deviceID.equals("")) {
			deviceID = getUUID(context);
		}
		return deviceID;
	}

	public static String getDeviceID() {
		return deviceID;
	}

	/**
	 * Reads from preferences only while the cache is null. A missing key leaves uuid null, so the
	 * next call reads again.
	 */
	public static String getUUID(Context context) {
		if (uuid != null) {
			return uuid;
		}
		SharedPreferences sp = context.getSharedPreferences("id_conf",
				Context.MODE_PRIVATE);
		uuid = sp.getString("uuid", null);
		return uuid;
	}

	public static String getUUID() {
		return uuid;
	}

	/**
	 * Writes a fresh random UUID with commit(), which waits for the write to finish, and caches it
	 * only when commit reports success.
	 */
	private static void generateUUID(Context context) {
		String id = UUID.randomUUID().toString();
		SharedPreferences sp = context.getSharedPreferences("id_conf",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("uuid", id);
		boolean ret = editor.commit();
		if (ret == true) {
			uuid = id;
		}
	}

	/**
	 * Returns true only on API 14 or newer, and only when the system downloads provider is in its
	 * default or enabled state. A missing package or any other exception gives false.
	 */
	public static boolean canUseSamaUpdate(Context context) {
		boolean canUseSamaUpdate = false;
		canUseSamaUpdate = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
		if (canUseSamaUpdate) {
			// check whether current device support download-manager
			try {
				int enable = context.getPackageManager()
						.getApplicationEnabledSetting(
								"com.android.providers.downloads");
				canUseSamaUpdate = (enable == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || enable == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
			} catch (Exception e) {
				// any exception, close the download manager update
				canUseSamaUpdate = false;
			}
		}

		return canUseSamaUpdate;
	}

	/**
	 * For an active connected network, WIFI maps to NETWORK_WIFI. MOBILE with a default proxy host
	 * maps to NETWORK_WAP, and otherwise to 3G or 2G according to isFastMobileNetwork. Any other
	 * connected type keeps NETWORK_INVALID, as does having no connection.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		int networkType = NETWORK_INVALID;
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String tempType = networkInfo.getTypeName();
			if (tempType.equalsIgnoreCase("WIFI")) {
				networkType = NETWORK_WIFI;
			} else if (tempType.equalsIgnoreCase("MOBILE")) {
				String proxyHost = Proxy.getDefaultHost();
				// isWapNetwork is true when no proxy host is set, so the negation below means a
				// proxy exists.
				boolean isWapNetwork = TextUtils.isEmpty(proxyHost);
				if (!isWapNetwork) { // proxy exist
					networkType = NETWORK_WAP;
				} else {
					if (isFastMobileNetwork(context)) {
						networkType = NETWORK_3G;
					} else {
						networkType = NETWORK_2G;
					}
				}
			}
		} else { // no available network
			networkType = NETWORK_INVALID;
		}

		return networkType;
	}

	/**
	 * Sorts radio technologies by speed. 1xRTT, CDMA, EDGE, GPRS and iDEN count as slow, and the
	 * listed 3G and LTE types count as fast.
	 */
	private static boolean isFastMobileNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return false; // ~ 50-100 kbps
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return false; // ~ 14-64 kbps
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return false; // ~ 50-100 kbps
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return true; // ~ 400-1000 kbps
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return true; // ~ 600-1400 kbps
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return false; // ~ 100 kbps
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return true; // ~ 2-14 Mbps
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return true; // ~ 700-1700 kbps
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return true; // ~ 1-23 Mbps
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return true; // ~ 400-7000 kbps
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return true; // ~ 1-2 Mbps
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return true; // ~ 5 Mbps
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return true; // ~ 10-20 Mbps
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false; // ~25 kbps
		case TelephonyManager.NETWORK_TYPE_LTE:
			return true; // ~ 10+ Mbps
		// Unknown
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:

		// NETWORK_TYPE_UNKNOWN falls through to here, as does any type not listed above, so both
		// count as slow.
		default:
			return false;
		}
	}

	/**
	 * Returns true when the stored last-logged day equals today's yyyy-MM-dd string. A missing
	 * entry gives the default value, which cannot equal a formatted date.
	 */
	public static boolean hasChannelLoged(Context context) {
		String today = DateUtil.getYearMonthDay();

		SharedPreferences sp = context.getSharedPreferences("channel_log_status",
				Context.MODE_PRIVATE);
		String channelDefaultValue = "";
		String lastLogDay = sp.getString("channel_saved_last_day", channelDefaultValue);
		if(today.equals(lastLogDay)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * hasChannelLoged compares strings exactly, so it matches only a date written here in the same
	 * yyyy-MM-dd form.
	 */
	public static void setChannelLoged(Context context, String date) {
		SharedPreferences prefer = context.getSharedPreferences(
				"channel_log_status", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefer.edit();
		editor.putString("channel_saved_last_day", date);
		editor.commit();

	}
	/**
	 * Returns -1 when the package lookup throws NameNotFoundException.
	 */
	public static int getAppVersionCode(Context context) {
		int appVCode = -1;
		String packageName;
		try {
			PackageManager pm = context.getPackageManager();
			packageName = context.getPackageName();
			PackageInfo packageInfo = pm.getPackageInfo(packageName,
					0);
			appVCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVCode;
	}
}
