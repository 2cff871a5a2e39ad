/*
 * Shows a found update and lets the user ignore it, download it, or close the screen. The activity
 * hosts one fragment, which reads the UpdateResponse from the "update_response" intent extra.
 * Ignore writes the version code to the "download" preferences that UpdateAgent reads. Update
 * queues the APK with the system DownloadManager and stores its id under "apk_id", which
 * UpdateBroadcastReceiver matches when the download finishes.
 */
package com.valdelio.ebooksystem_politics.update;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class UpdateAlertActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_alert_activity);
		// On recreation the fragment manager restores the fragment itself, so adding one here
		// would duplicate it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with onPause to track this screen's session in analytics.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	public static class PlaceholderFragment extends Fragment {

		/**
		 * Page name reported to analytics in onResume and onPause.
		 */
		private final String TAG_CH = "自动更新提示框";
		private UpdateResponse updateInfo = null;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.update_alert_fragment,
					container, false);

			updateInfo = (UpdateResponse) getActivity().getIntent()
					.getSerializableExtra("update_response");
			initViews(rootView);

			// Without a response there is nothing to show, so the activity closes and no view is
			// returned. initViews has already skipped its work for a null response.
			if (updateInfo == null) {
				getActivity().finish();
				rootView = null;
			}

			return rootView;
		}

		private void initViews(View rootView) {
			if (rootView == null || updateInfo == null)
				return;

			TextView descView = (TextView) rootView
					.findViewById(R.id.update_desc_text_view);
			String versionCode = updateInfo.getVersionCode();
			String versionName = updateInfo.getVersionName();
			String desc = updateInfo.getVersionDesc();
			// For example, name "2.1" and code "13" are shown as 2.1-13.
			String showStr = "版本号：" + versionName + "-" + versionCode + "\n";
			showStr += "新版本描述：" + desc + "\n";
			descView.setText(showStr);

			TextView ignoreBtn = (TextView) rootView
					.findViewById(R.id.update_ignore_btn);
			ignoreBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// The stored code suppresses this exact version in later update calls;
					// forceUpdate overrides it.
					setIgnore();
					getActivity().finish();
				}
			});

			TextView updateBtn = (TextView) rootView
					.findViewById(R.id.update_ok_btn);
			updateBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					beginDownload();
				}
			});
			
			TextView cancelBtn = (TextView) rootView
					.findViewById(R.id.update_cancel_btn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					getActivity().finish();
				}
			});

		}

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		private void beginDownload() {
			Context context = getActivity();
			String url = updateInfo.getVersionURL();

			DownloadManager dm = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(url);

			// When this check fails, nothing is queued and the activity stays open.
			if (DeviceUtil.canUseSamaUpdate(getActivity())) {
				DownloadManager.Request request = new DownloadManager.Request(
						uri);

				String apkName = "zaxue_app_dl_j_temp.apk";

				File path = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// The same fixed file name is used for every download, so any earlier file at that
				// path is deleted before queuing.
				File apkFile = new File(path, apkName);
				if (apkFile.exists())
					apkFile.delete();

				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS, apkName);
				request.setVisibleInDownloadsUi(true);

				// The id lets the receiver tell this download apart from others. A later download
				// overwrites it.
				long downloadID = dm.enqueue(request);

				SharedPreferences sp = context.getSharedPreferences("download",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong("apk_id", downloadID);
				// commit writes synchronously, so the id is stored before the activity finishes.
				editor.commit();

				getActivity().finish();
			}
		}

		private void setIgnore() {
			SharedPreferences sp = getActivity().getSharedPreferences(
					"download", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ignore_version", updateInfo.getVersionCode());
			editor.commit();
		}

		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onPageStart(TAG_CH);
		}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd(TAG_CH);
		}
	}

}
