/*
 * Reuses EnglishWordListDetailActivity's layout, window setup and lifecycle, and overrides only
 * createFragment to host EnglishWordSearchFragment instead.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.support.v4.app.Fragment;

import com.valdelio.ebooksystem_politics.ui.english.detail.EnglishWordListDetailActivity;

/**
 * 单词速查弹出页：承载EnglishWordSearchFragment
 */
public class EnglishWordSearchActivity extends EnglishWordListDetailActivity {

	@Override
	protected Fragment createFragment() {
		return new EnglishWordSearchFragment();
	}
}
