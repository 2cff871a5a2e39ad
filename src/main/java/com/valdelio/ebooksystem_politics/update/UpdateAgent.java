/*
 * Checks a server for a newer app build and then either opens the update screen or reports the
 * result to a listener. All state is static and shared. Each initialize call reloads the ignored
 * version, but it sets up the local version code, check URL and handler only once. checkUpdate
 * fetches and parses JSON on a background thread, then posts a message to the handler.
 * handleCheckSuccess or handleCheckFail and then handleOutput therefore run on the thread that
 * first called initialize. Set the listener and popup flag before calling update or forceUpdate.
 */
package com.valdelio.ebooksystem_politics.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.data.WebData;
import com.valdelio.ebooksystem_politics.utils.DeviceUtil;

import org.json.JSONObject;

public class UpdateAgent {
	private static final int CHECK_FAIL = 0;
	private static final int CHECK_SUCCESS = 1;

	private static Context context = null;

	private static String localVersionCode = null;
	private static String ignoreVersionCode = null;
	private static boolean isAutoPopup = true;
	private static UpdateListener callbackListener = null;
	private static String checkURL = null;
	private static Thread checkThread = null;

	private static UpdateResponse updateResponse = null;

	private static int status;
	private static boolean hasUpdate;

	private static Handler handler = null;
	private static boolean inited = false;

	private UpdateAgent() {
	}

	private static synchronized void initialize(Context ctx) {
		context = ctx;

		SharedPreferences sp = context.getSharedPreferences("download",
				Context.MODE_PRIVATE);
		// This is read again on every call, so a version the user ignores on the update screen
		// takes effect on the next check. If the key is absent, the value is an empty string.
		ignoreVersionCode = sp.getString("ignore_version", "");

		if (inited)
			return;
		inited = true;

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			// If the lookup fails this stays null, and the later parseInt throws, which turns a
			// successful fetch into SERVER_ERROR.
			localVersionCode = ""+packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		hasUpdate = false;

		checkURL = context.getResources()
				.getString(R.string.app_update_check_url);

		// Created with no Looper argument, so it binds to the Looper of the calling thread. The
		// first initialize call must come from a thread that has one.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CHECK_FAIL:
					handleCheckFail();
					break;
				case CHECK_SUCCESS:
					handleCheckSuccess();
					break;
				}
			};
		};
	}

	private static void handleCheckSuccess() {
		checkThread = null;

		if (updateResponse != null) {
			String versionCode = updateResponse.getVersionCode();

			// An ignored version leaves status at the NO set by checkUpdate. Example: with ignored
			// "12" and server "12" the result is NO; with server "13" and local "12", 13 > 12
			// gives YES.
			if (ignoreVersionCode == null || !ignoreVersionCode.equals(versionCode))
			{
				try {
					int newCode = Integer.parseInt(versionCode);
					int localCode = Integer.parseInt(localVersionCode);
					
					if (newCode > localCode) {
						hasUpdate = true;
						status = UpdateStatus.YES;
					}
				} catch (Exception ex) {
					status = UpdateStatus.SERVER_ERROR;
				}
			}
		}

		handleOutput();
	}

	private static void handleCheckFail() {
		checkThread = null;
		hasUpdate = false;
		status = UpdateStatus.SERVER_ERROR;
		handleOutput();
	}

	private static void handleOutput() {
		// Auto popup takes precedence: when the status is YES and isAutoPopup is true, the
		// listener is not called.
		if (status == UpdateStatus.YES && isAutoPopup) {
			showUpdateDialog(context, updateResponse);
		} else if (callbackListener != null) {
			callbackListener.onUpdateReturned(status, updateResponse);
		}
	}

	public static void showUpdateDialog(Context ctx, UpdateResponse response) {
		// Gated on hasUpdate, so a call before any successful check does nothing.
		if (!hasUpdate || ctx == null)
			return;

		Intent intent = new Intent(ctx, UpdateAlertActivity.class);
		intent.putExtra("update_response", updateResponse);
		ctx.startActivity(intent);
	}

	private static void checkUpdate() {
		// Prevents overlapping checks. Both handlers clear checkThread when the result arrives, so
		// a call made in between is dropped.
		if (checkThread == null) {
			// Reset first, so a check that finds nothing newer reports NO.
			status = UpdateStatus.NO;

			checkThread = new Thread() {
				@Override
				public void run() {
					try {
						String res = WebData.httpGet(checkURL);

						JSONObject json = new JSONObject(res);
						String versionCode = json.getString("version_code");
						String versionName = json.getString("version_name");
						String versionDesc = json.getString("version_desc");
						String versionURL = json.getString("version_url");

						updateResponse = new UpdateResponse(versionCode,
								versionName, versionDesc, versionURL);

						handler.sendEmptyMessage(CHECK_SUCCESS);
					} catch (Exception ex) {
						handler.sendEmptyMessage(CHECK_FAIL);
					}
				}
			};

			checkThread.start();
		}
	}

	public static void update(Context ctx) {
		// Without a network, no check starts and no callback fires.
		if (DeviceUtil.getNetworkType(ctx) == DeviceUtil.NETWORK_INVALID) {
			return;
		}

		initialize(ctx);
		checkUpdate();
	}

	public static void forceUpdate(Context ctx) {
		initialize(ctx);

		// Clearing this after initialize has reloaded it makes a previously ignored version count
		// again. Unlike update, this path skips the network check.
		ignoreVersionCode = null;
		checkUpdate();
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		isAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UpdateListener callback) {
		callbackListener = callback;
	}
}
