/*
 * Hosts the video fragment without a title bar and defines VideoInfo, a Serializable record of
 * title, url and desc that can travel as an intent extra. The activity adds its fragment only on
 * fresh creation and reports resume and pause to MobclickAgent.
 */
package com.valdelio.ebooksystem_politics.ui.mediaplay;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

/**
 * 视频播放页：承载GeneralVideoFragment，视频信息由intent的video传入
 */
public class GeneralVideoActivity extends FragmentActivity {

	/**
	 * 视频信息：标题、地址、描述
	 */
	public static class VideoInfo implements Serializable {
		/**
		 * Fixed version id for Java serialization. Fields start as empty strings rather than null.
		 */
		private static final long serialVersionUID = 1L;

		public String title = "";
		public String url = "";
		public String desc = "";
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.general_video_activity);

		// After a restore the saved fragment is already back in the container, so it is not added
		// twice.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new GeneralVideoFragment())
					.commit();
		}

		App app = (App)getApplication();
		if(app != null) {
			app.addActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
}
