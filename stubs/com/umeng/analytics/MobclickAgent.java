/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent):
 * an analytics service is not rebuilt; these no-op calls let the app's code run.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

	public static void openActivityDurationTrack(boolean enabled) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> args) {
	}

	public static void reportError(Context context, String error) {
	}
}
