/*
 * Full-screen host whose fragment comes from the overridable createFragment, by default
 * EnglishWordListDetailFragment. EnglishWordSearchActivity overrides it to show a search fragment
 * in the same layout. The activity also registers with App and reports resume and pause to the
 * analytics agent.
 */
package com.valdelio.ebooksystem_politics.ui.english.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.umeng.analytics.MobclickAgent;

/**
 * 单词详情页：承载EnglishWordListDetailFragment
 */
public class EnglishWordListDetailActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.english_word_list_detail_activity);

		// createFragment is called only on first creation; after recreation the fragment manager
		// restores whichever fragment was added.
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
		return new EnglishWordListDetailFragment();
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
