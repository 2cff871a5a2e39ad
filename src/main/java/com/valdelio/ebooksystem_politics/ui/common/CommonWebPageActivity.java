/*
 * Full-screen host for CommonWebPageFragment. It hides the title bar, inflates its layout,
 * attaches the fragment once, registers with App and reports resume and pause to the analytics
 * agent.
 */
package com.valdelio.ebooksystem_politics.ui.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.umeng.analytics.MobclickAgent;

/**
 * 通用网页页面：承载CommonWebPageFragment
 */
public class CommonWebPageActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede setContentView, which fixes window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.common_web_page_activity);

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new CommonWebPageFragment())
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
