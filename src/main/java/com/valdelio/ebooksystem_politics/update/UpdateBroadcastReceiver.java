/*
 * Opens the package installer for the APK download queued by the update screen. It acts only when
 * the broadcast's download id equals the "apk_id" saved in the "download" preferences. A missing
 * extra gives -1 and a missing preference gives 0, so these two defaults never match each other.
 */
package com.valdelio.ebooksystem_politics.update;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		long downloadID = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, -1);

		SharedPreferences sp = context.getSharedPreferences("download",
				Context.MODE_PRIVATE);
		long myDownloadID = sp.getLong("apk_id", 0);

		if (downloadID != myDownloadID) {
			return;
		}

		DownloadManager dm = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		// Returns null when the download did not complete successfully.
		Uri localAPKURI = dm.getUriForDownloadedFile(myDownloadID);
		if (localAPKURI == null) {
			return;
		}
		installIntent.setDataAndType(localAPKURI,
				"application/vnd.android.package-archive");
		// Required because a receiver context is not an activity.
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(installIntent);
	}

}
