/*
 * Variant of MainPortalActivity whose fragment is an EnglishPortalFragment. It keeps that fragment
 * so that course and lesson selections reaching the activity can be forwarded to it.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.support.v4.app.Fragment;

import com.valdelio.ebooksystem_politics.ui.main.MainPortalActivity;

/**
 * 英语主界面：承载EnglishPortalFragment，课程和课时的选择交给fragment处理
 */
public class EnglishPortalActivity extends MainPortalActivity {

	private EnglishPortalFragment englishPortalFragment = null;

	@Override
	protected Fragment createFragment() {
		englishPortalFragment = new EnglishPortalFragment();
		return englishPortalFragment;
	}

	public void onCourseSelected(String courseDisplayName) {
		// Selections that arrive before createFragment has run are dropped.
		if(englishPortalFragment != null) {
			englishPortalFragment.onCourseSelected(courseDisplayName);
		}
	}

	public void onLessonSelected(String lessonIdStr) {
		if(englishPortalFragment != null) {
			englishPortalFragment.onLessonSelected(lessonIdStr);
		}
	}
}
