/*
 * Checks for a newer app version and lets the user open the app store to get it. onCreate reads
 * the installed version name and starts a background thread that asks the update server for the
 * latest version. The server URL is built from host, port and path string resources. The result is
 * handed to the UI thread, which shows a network message if nothing came back, an up-to-date
 * message if the returned version number is empty, and otherwise the new version's description
 * with an upgrade button.
 */
package com.valdelio.ebooksystem_politics.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.app.AppVersionInfo;
import com.valdelio.ebooksystem_politics.data.WebData;
import com.valdelio.ebooksystem_politics.utils.ScreenDensityUtil;
import com.umeng.analytics.MobclickAgent;

public class UpdateActivity extends Activity implements View.OnClickListener {

	private final String TAG = "UpdateActivity";

	TextView curVersionTV;
	Button upgrade_btn;
	String curVersionName;

	TextView status_text_view;
	TextView func_list_view;
	private String newVersionNum;
	private String new_version_des;

	/**
	 * Falls back to 1.0 if the package lookup fails.
	 */
	private String getVersionName() throws Exception {
		String versionName = "1.0";
		try {
			// ---get the package info---
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getApplication().getPackageName(), 0);

			versionName = pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_activity);

		// 读取当前版本
		try {
			curVersionName = getVersionName();
		} catch (Exception e) {
			Log.e("update", "getVersionName error");
			curVersionName = "1.0";
		}

		status_text_view = (TextView) findViewById(R.id.upgrade_status_text);
		func_list_view = (TextView) findViewById(R.id.upgrade_func_list_text);
		upgrade_btn = (Button) findViewById(R.id.upgrade_btn);
		TextView back = (TextView) findViewById(R.id.back_text);
		back.setOnClickListener(this);
		upgrade_btn.setOnClickListener(this);

		// The fetch runs off the main thread because it does network I/O; views are only touched
		// through runOnUiThread.
		new Thread(updateRunnable).start();

		App app = (App) getApplication();
		if (app != null) {
			// Registers this screen in the application object's activity list.
			app.addActivity(this);
		}
	}

	Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			String host = getString(R.string.config_update_host).toString();
			String port = getString(R.string.config_update_port).toString();
			String urlpre = getString(R.string.config_update_urlpre).toString();

			// A plain HTTP URL: host, then port after a colon, then the path prefix.
			String action = "http://" + host + ":" + port + urlpre;

			WebData wdata = new WebData();
			AppVersionInfo appVer = wdata.getLatestVersion(action);

			// 无法读取app版本信息
			if (appVer == null) {
				UpdateActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						status_text_view.setText("网络不给力");
						status_text_view.setVisibility(TextView.VISIBLE);
					}
				});
				return;
			} else {
				// Written on the worker thread and read in the UI runnable posted right after.
				newVersionNum = appVer.getVersionNum();
				new_version_des = appVer.getVersionDes();
			}

			UpdateActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					boolean isLatest = false;
					// Only an empty version number counts as up to date; any non-empty value is
					// treated as a new version.
					if (newVersionNum.equals("")) {
						isLatest = true;
					}

					// TODO 现在没有比较版本
					if (isLatest) {
						status_text_view.setText("已经是最新版本");

						// 按屏幕密度设置顶部边距
						RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) status_text_view
								.getLayoutParams();
						// Converts 130 dp to pixels for this screen, so the message sits at the
						// same physical height at any density.
						int margin_top = ScreenDensityUtil.dip2px(
								UpdateActivity.this, 130.0F);
						rl.setMargins(0, margin_top, 0, 0);
						status_text_view.setLayoutParams(rl);

						status_text_view.setVisibility(TextView.VISIBLE);
					} else {
						status_text_view.setText("发现新版本！");
						func_list_view.setText(new_version_des);
						status_text_view.setVisibility(TextView.VISIBLE);
						func_list_view.setVisibility(TextView.VISIBLE);
						upgrade_btn.setVisibility(TextView.VISIBLE);
					}
				}
			});
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_text) {
			UpdateActivity.this.finish();
		} else if (id == R.id.upgrade_btn) {
			Intent intent = new Intent("android.intent.action.VIEW");
			String appName = getString(R.string.app_name).toString();
			// Opens a store search for apps listed under a publisher matching the app's name.
			intent.setData(Uri.parse("market://search?q=pub:" + appName));
			startActivity(intent);		
		}
	}
}
