/*
 * Keeps a list of activities registered through addActivity so that exit() can finish all of them.
 * Before that, exit() starts KnowledgeLearnRecordService with an intent carrying the app id and
 * the current learn record from EBookSystemLogic. The app id is derived from the device's
 * ANDROID_ID setting.
 */
package com.valdelio.ebooksystem_politics.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeLearnRecordService;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序Application类：记录已打开的Activity并提供应用ID
 * 
 */
public class App extends Application {
	/**
	 * Activities are kept in the order they were registered, and the contains check in addActivity
	 * keeps duplicates out.
	 */
	private List<Activity> activities = new LinkedList<Activity>();

	public void addActivity(Activity activity) {
		if (!activities.contains(activity))
			activities.add(activity);
	}

	public void exit() {
		// The learn record is handed to the service before any activity is finished.
		pushLearnRecord();
		for (Activity activity : activities) {
			activity.finish();
		}
	}

	public boolean pushLearnRecord() {
		Intent intent = new Intent(this, KnowledgeLearnRecordService.class);
		intent.putExtra("app_id", getAppId());
		intent.putExtra("learn_record", getEBookSystemLogic().getLearnRecord(this));
		startService(intent);
		// Returns true whether or not the service actually gets to run.
		return true;
	}
	
	@Override
	public void onTerminate() {
		Log.d("jess", "app onTerminate");
	}

	public String getAppId() {
		return getAppId(this);
	}

	/**
	 * A null ANDROID_ID becomes "", and the prefix is added only when it is missing. For example,
	 * "abc" gives "mobile_android_abc", while null gives just "mobile_android_".
	 */
	public static String getAppId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = "";
		}

		String appIdPrefix = "mobile_android_";
		if (androidId != null && !androidId.startsWith(appIdPrefix))
			androidId = appIdPrefix + androidId;

		return androidId;
	}

	private EBookSystemLogic getEBookSystemLogic() {
		return EBookSystemLogic.getInstance(this);
	}
}
