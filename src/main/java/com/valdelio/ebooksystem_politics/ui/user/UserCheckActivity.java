/*
 * Hosts the password check fragment. Before adding the fragment, it sets a default activity
 * result, so a caller that started this screen for a result gets that value unless the fragment
 * changes it. It also registers with App and reports lifecycle to MobclickAgent.
 */
package com.valdelio.ebooksystem_politics.ui.user;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户密码验证页：承载UserCheckFragment
 */
public class UserCheckActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.user_check_activity);

		setResult(1); // 未通过验证（返回键退出），除非UserCheckFragment设为0

		// The fragment is added only when there is no saved state, so a restore keeps the single
		// existing one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new UserCheckFragment())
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
