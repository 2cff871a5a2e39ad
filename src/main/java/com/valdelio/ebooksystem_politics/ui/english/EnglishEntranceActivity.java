/*
 * Full-screen host for EnglishEntranceFragment. It first makes english the current learning
 * subject in the shared EBookSystemLogic, then attaches the fragment, registers with App and
 * reports resume and pause to the analytics agent.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.umeng.analytics.MobclickAgent;

/**
 * 英语入口页：承载EnglishEntranceFragment
 */
public class EnglishEntranceActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.english_entrance_activity);

		// 英语入口列出的是英语的书
		EBookSystemLogic.getInstance(this).setCurLearnKnowledgeSubjectIdById(this, "english");

		// The fragment is added only on first creation. After recreation the fragment manager
		// restores it, and adding it again would duplicate it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new EnglishEntranceFragment())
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
