/*
 * Inflates the exercise detail layout and hands the view tree to the host
 * EnglishWordExerciseDetailActivity, which sets up all its widgets. Under any other host the view
 * is returned uninitialized. Page start and end are reported to analytics in onResume and onPause.
 */
package com.valdelio.ebooksystem_politics.ui.english.exercise;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdelio.ebooksystem_politics.R;
import com.umeng.analytics.MobclickAgent;

/** 英语词汇练习的详情界面fragment
 * */
public class EnglishWordExerciseDetailFragment extends Fragment {
	private static final String TAG = "EnglishWordExerciseDetailFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.english_word_exercise_detail_fragment, container, false);

		// 页面加载好后，交给activity进行初始化
		Activity activity = getActivity();
		// instanceof is false for a null activity, so a detached fragment skips init.
		if (activity instanceof EnglishWordExerciseDetailActivity) {
			EnglishWordExerciseDetailActivity englishWordExerciseDetailActivity = (EnglishWordExerciseDetailActivity)activity;
			if (englishWordExerciseDetailActivity != null) {
				englishWordExerciseDetailActivity.init(rootView);
			}
		}

		return rootView;
	}
	
	@Override  
    public void onResume(){  
        super.onResume();  
        MobclickAgent.onPageStart(TAG);
    }  
 
    @Override  
    public void onPause(){  
        super.onPause();  
        MobclickAgent.onPageEnd(TAG); 
    } 
}
