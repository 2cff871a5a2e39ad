/*
 * Hosts the exercise result screen and picks which result fragment to show. On first creation it
 * asks EBookSystemLogic two things: whether the current component's exercises are finished, and
 * whether a sibling component follows. If the exercises are finished and no sibling follows, it
 * adds the component-level result fragment; otherwise it adds the lesson-level one. The activity
 * also registers itself with App and reports resume and pause to MobclickAgent.
 */
package com.valdelio.ebooksystem_politics.ui.english.exercise;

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
 * 单词练习结果页：承载EnglishWordExerciseResultOfLessonFragment，
 * 整个component练习完且没有下一个component时承载EnglishWordExerciseResultOfComponentFragment
 */
public class EnglishWordExerciseResultOfLessonActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.english_word_exercise_result_of_lesson_activity);

		// The fragment is added only on a fresh start. After a restore the fragment manager
		// re-adds the saved fragment itself, so adding here again would stack two result fragments
		// in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, getResultFragment())
					.commit();
		}

		App app = (App)getApplication();
		if(app != null) {
			app.addActivity(this);
		}
	}

	/**
	 * 本课及所在component的练习都已结束、没有下一个component可以继续时(此时本课结果页也隐藏“下一组”)，显示component的练习结果
	 */
	private Fragment getResultFragment() {
		EBookSystemLogic theEBookSystemLogic = EBookSystemLogic.getInstance(this);
		// Both checks must hold. If the exercises are finished but a sibling component remains,
		// the screen still falls through to the lesson result.
		if (theEBookSystemLogic.curComponentExercisesFinished(this)
				&& theEBookSystemLogic.getFirstSiblingComponent(this, theEBookSystemLogic.getCurExerciseKnowledgeComponentIds(this)) == null) {
			return new EnglishWordExerciseResultOfComponentFragment();
		}

		return new EnglishWordExerciseResultOfLessonFragment();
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
