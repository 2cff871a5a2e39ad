/*
 * Listens for a broadcast and asks KnowledgeManager to check for knowledge data updates, but only
 * while the device reports a Wi-Fi connection.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valdelio.ebooksystem_politics.utils.DeviceUtil;

public class KnowledgeDataUpdateReceiver extends BroadcastReceiver {
	private static final String TAG = "KnowledgeDataUpdateReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "check knowledge data update...");
		// On any other network type, or with no connection, the broadcast is ignored and nothing
		// is retried later.
		if (DeviceUtil.getNetworkType(context) == DeviceUtil.NETWORK_WIFI) {
			KnowledgeManager.getInstance(context).checkDataUpdate(context);
		}
	}

}
