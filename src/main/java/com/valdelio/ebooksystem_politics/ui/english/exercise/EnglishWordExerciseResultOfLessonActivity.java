package com.valdelio.ebooksystem_politics.ui.english.exercise;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.umeng.analytics.MobclickAgent;

/**
 * 单词练习结果页：承载EnglishWordExerciseResultOfLessonFragment
 */
public class EnglishWordExerciseResultOfLessonActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.english_word_exercise_result_of_lesson_activity);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new EnglishWordExerciseResultOfLessonFragment())
					.commit();
		}

		App app = (App)getApplication();
		if(app != null) {
			app.addActivity(this);
		}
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
