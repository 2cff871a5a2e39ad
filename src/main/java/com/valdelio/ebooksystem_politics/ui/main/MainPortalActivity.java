/*
 * Hosts the book entry screen. It sets the current learning subject to "english" in
 * EBookSystemLogic on every creation. On a fresh start it then adds the fragment returned by
 * createFragment to the container. Subclasses override createFragment to show a different fragment
 * with the same setup.
 */
package com.valdelio.ebooksystem_politics.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.umeng.analytics.MobclickAgent;

/**
 * 主界面：书籍入口：承载MainPortalFragment
 */
public class MainPortalActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_portal_activity);

		// 书籍入口展示的是英语的书
		EBookSystemLogic.getInstance(this).setCurLearnKnowledgeSubjectIdById(this, "english");

		// A restored activity gets its fragment back from saved state, so a new one is created
		// only when there is none.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, createFragment())
					.commit();
		}

		App app = (App)getApplication();
		if(app != null) {
			app.addActivity(this);
		}
	}

	/**
	 * 本界面承载的fragment，子类可替换
	 */
	protected Fragment createFragment() {
		// Called from onCreate only on a fresh start. An override should return a new instance,
		// since one fragment cannot be added twice.
		return new MainPortalFragment();
	}

	/**
	 * fragment的页面加载好后回调，交给activity初始化
	 */
	public void init(View rootView) {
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
