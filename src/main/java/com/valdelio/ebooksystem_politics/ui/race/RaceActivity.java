/*
 * Hosts the shared web page fragment without a title bar. It adds the fragment only on fresh
 * creation, registers with App, and forwards resume and pause to MobclickAgent.
 */
package com.valdelio.ebooksystem_politics.ui.race;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.ui.common.CommonWebPageFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 竞赛分享页：承载CommonWebPageFragment
 */
public class RaceActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.race_activity);

		// A restored activity already has its fragment from saved state, and adding here again
		// would put a second copy in the container.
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
