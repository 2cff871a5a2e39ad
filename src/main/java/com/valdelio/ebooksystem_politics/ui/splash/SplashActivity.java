/*
 * Shows the splash screen, starts analytics and feedback sync, and registers the activity with the
 * application. A background task reports the install channel whenever no earlier report has been
 * recorded. The knowledge manager decides the timing. If its data is already prepared, a delayed
 * runnable posts the navigation message after 2000 ms. Otherwise the handler is passed to
 * initKnowledgeData. In the handler, messages 1 to 3 update the tip text, message 3 also queues
 * the navigation message, and that message opens the knowledge web page activity and finishes the
 * splash.
 */
package com.valdelio.ebooksystem_politics.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.data.WebData;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeManager;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeWebPageActivity;
import com.valdelio.ebooksystem_politics.ui.main.IndexActivity;
import com.valdelio.ebooksystem_politics.ui.race.RaceActivity;
import com.valdelio.ebooksystem_politics.utils.DateUtil;
import com.valdelio.ebooksystem_politics.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.net.URLEncoder;

public class SplashActivity extends Activity {

	private static final String TAG = "SplashActivity";
	private static final String TAG_CH = "\u548b\u5b66\u653f\u6cbb\u542f\u52a8\u9875";

	/**
	 * Kept outside the 1 to 3 range that handleMessage treats as progress updates, so the two
	 * kinds of message cannot collide.
	 */
	private static final int MESSAGE_ID_FOR_GOTO_MAIN_PAGE = 9999;
	
	private TextView tipTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		DeviceUtil.init(this);

		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();
		
		App app = (App)getApplication();
		if (app != null) {
			app.addActivity(this);
		}

		// The task starts only when no channel report has been recorded; the flag is set only
		// after a successful reply, so a failed or unanswered report is tried again on the next
		// launch.
		if (!DeviceUtil.hasChannelLoged(app)) {
			ChannelLogTask task = new ChannelLogTask();
			task.execute();
		}

		tipTextView = (TextView)findViewById(R.id.init_progress_text);
		// Cleared before any progress message arrives, so only texts delivered through the handler
		// appear here.
		if (tipTextView != null) {
			tipTextView.setText("");
		}
		KnowledgeManager theKnowledgeManager = KnowledgeManager.getInstance(this);
		if (theKnowledgeManager != null) {
			if (theKnowledgeManager.knowledgeDataInited(this)) {
				
				// The runnable goes through the same handler message as the setup path, so both
				// branches end in gotoWebPageActivity.
				new Handler().postDelayed(new Runnable() {
	                public void run() {
	                	handler.sendEmptyMessage(MESSAGE_ID_FOR_GOTO_MAIN_PAGE);
	                }
	            }, 2000);

			} else {
				// In this branch nothing here moves the screen on; navigation waits until a code 3
				// or the navigation code reaches the handler.
				theKnowledgeManager.initKnowledgeData(this, handler);
			}
		}
	}
	
	/**
	 * Initialized as a field, so it already exists when onCreate uses it; it is bound to the
	 * looper of the thread that constructs the activity, and messages from both branches run
	 * there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
			case 2:
			case 3: {
				if (tipTextView != null) {
					Bundle bundle = msg.getData();
					if (bundle != null) {
						String messageStr = bundle.getString("msg");
						// Null or empty texts leave the previous tip in place, so a code 3 message
						// without text still navigates.
						if (messageStr != null && !messageStr.equals("")) {
							tipTextView.setText(messageStr);
						}
					}
				}
				// Sending a new message instead of navigating directly lets the tip update finish
				// first; navigation runs on a later pass of the message loop.
				if (msg.what == 3) {
					//goto next activity
					handler.sendEmptyMessage(MESSAGE_ID_FOR_GOTO_MAIN_PAGE);
				}
			}
			break;
			case MESSAGE_ID_FOR_GOTO_MAIN_PAGE: {
				gotoWebPageActivity();
			}
			break;
			default:
				break;
			}
		}
	};
	
	private void gotoIndexActivity() {
		Intent intent = new Intent(SplashActivity.this, IndexActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
			
		SplashActivity.this.finish();
	}
	
	private void gotoWebPageActivity() {
		Intent intent = new Intent(SplashActivity.this, KnowledgeWebPageActivity.class);
		// Fixed page and data identifiers plus a get-argument string are passed as extras;
		// post_args is empty and path points into a packaged asset directory.
		intent.putExtra("page_id", "3b7942bf7d9f8a80dc3b7e43539ee40e");
		intent.putExtra("get_args", "&data_id=2a8ceed5e71a0ff16bafc9f082bceeec&");
		intent.putExtra("post_args", "");
		String originalUrl = "file:///android_asset/knowledge_data/kaoyan^book_list_page^politics-htmlcssjs";
		intent.putExtra("path", originalUrl);
		intent.putExtra("subject_name", "politics");
		startActivity(intent);
		overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
			
		// Finishing removes the splash from the back stack, so Back from the next page does not
		// return here.
		SplashActivity.this.finish();
	}

	private void gotoRaceActivity() {
		Intent intent = new Intent(SplashActivity.this, RaceActivity.class);
		intent.putExtra("url", "file:///android_asset/web/test/test_for_share.html");
		startActivity(intent);
		overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
			
		SplashActivity.this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page started here is ended in onPause, so each visible period is recorded as one
		// page view under TAG_CH.
		MobclickAgent.onPageStart(TAG_CH);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG_CH);
		MobclickAgent.onPause(this);
	}

	private void test() {
		KnowledgeManager theKnowledgeManager = KnowledgeManager.getInstance(this);
		if (theKnowledgeManager != null) {
			theKnowledgeManager.test(this);
		}
	}

	/** Reports the install channel once, until the server acknowledges it. */
	private class ChannelLogTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			String versionName = null;
			String packageName = null;
			String channelStr = null;
			PackageManager pm = null;
			PackageInfo packageInfo = null;
			ApplicationInfo appInfo = null;
			try {
				pm = getPackageManager();
				packageInfo = pm.getPackageInfo(getPackageName(), 0);
				versionName = packageInfo.versionName;
				packageName = packageInfo.packageName;
				appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				// metaData is null when the manifest declares no meta-data; the resulting
				// exception lands in the generic catch and no report is sent.
				channelStr = appInfo.metaData.getString("UMENG_CHANNEL");

				String date = DateUtil.getYearMonthDay();
				String deviceid = DeviceUtil.getDeviceID(SplashActivity.this);
				
				if(channelStr != null) {
					// Channel, package name and device id are URL-encoded before joining the
					// query; the trailing r parameter is the current time in milliseconds, so each
					// request URL differs.
					String url = "http://stats.example/qd.txt?qd=" + URLEncoder.encode(channelStr, "utf-8") + "&app=" 
							+ URLEncoder.encode(packageName, "utf-8") + "&ver=" + versionName
							+ "&deviceid=" + URLEncoder.encode(deviceid, "utf-8") + "&t=" + date + "&r=" + String.valueOf(System.currentTimeMillis());
					String res = WebData.httpGet(url);
					// Only a body exactly equal to "qd" counts as acknowledgement; the date from
					// DateUtil is then stored as the logged marker.
					if (res != null && res.equals("qd")) {
						DeviceUtil.setChannelLoged(getApplication(), date);
						Log.d(TAG, " \u7edf\u8ba1\u5f53\u524d\u6e20\u9053\u53f7\uff1a  " + url);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
