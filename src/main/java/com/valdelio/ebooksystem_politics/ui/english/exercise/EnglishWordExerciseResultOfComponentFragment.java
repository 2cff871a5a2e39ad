/*
 * Shows the summary at the end of an English word exercise for the current knowledge component:
 * right and wrong lesson counts out of the total, with links to review right or wrong items, to
 * the new-word book and to the main portal. onCreateView first lets the host activity initialize
 * the view. loadData then caches the current collection, initViews binds widgets and click
 * handlers, and updateUI fills in texts from EBookSystemLogic. The logic instance is fetched
 * lazily and released in onStop. Every navigation helper except gotoWordListActivity finishes this
 * activity after starting the next one.
 */
package com.valdelio.ebooksystem_politics.ui.english.exercise;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWordExerciseLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordListActivity;
import com.valdelio.ebooksystem_politics.ui.knowledge.UserDefinedKnowledgeCollectionActivity;
import com.valdelio.ebooksystem_politics.ui.main.MainPortalActivity;
import com.umeng.analytics.MobclickAgent;

public class EnglishWordExerciseResultOfComponentFragment extends Fragment {
	
	private final String TAG = "EnglishWordExerciseResultOfComponentFragment";
	private final String TAG_CH = "英语单词练习结果汇总";
	/**
	 * Held from first use until onStop, which releases it and clears the field.
	 */
	private EBookSystemLogic eBookSystemLogic = null;
	/**
	 * Cached on first successful lookup and kept across onStop.
	 */
	private KnowledgeCollection curKnowledgeCollection = null;
	private TextView topTitleLastComponentTextView = null;
	private TextView topTitleCurComponentTextView = null;
	private TextView exerciseResultAbstractTextView = null;
	private TextView exerciseResultRightNumTextView = null;
	private TextView exerciseResultRightTotalNumTextView = null;
	private TextView exerciseResultGotoRightTextView = null;
	private TextView exerciseResultWrongNumTextView = null;
	private TextView exerciseResultWrongTotalNumTextView = null;
	private TextView exerciseResultGotoWrongTextView = null;
	private TextView gotoNewWordsBookTextView = null;
	private TextView gotoNextLessonExercises = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.english_word_exercise_result_of_component_fragment,
				container, false);
		
		// 页面加载好后，交给activity进行初始化
		Activity activity = getActivity();
		// The host's init runs before this fragment's own setup, so any text the host sets on
		// these widgets may be overwritten by initViews and updateUI.
		if (activity instanceof EnglishWordExerciseResultOfLessonActivity) {
			EnglishWordExerciseResultOfLessonActivity englishWordExerciseResultActivity = (EnglishWordExerciseResultOfLessonActivity)activity;
			if (englishWordExerciseResultActivity != null) {
				englishWordExerciseResultActivity.init(rootView);
			}
		}
		
		// The result is ignored; the widgets are still bound and filled when there is no current
		// collection.
		loadData();
		initViews(rootView);
		// updateUI must follow initViews because it writes only to the fields initViews assigned,
		// and it skips any that are null.
		updateUI();
		
		return rootView;
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop() {
		if (eBookSystemLogic != null) {
			// Clearing the field after release makes getEBookSystemLogic fetch a new instance if
			// the fragment is started again.
			eBookSystemLogic.releaseInstance(getActivity());
			eBookSystemLogic = null;
		}
		
		super.onStop();
	}
	
	/**
	 * Returns false only when no logic instance can be obtained; each missing widget is skipped on
	 * its own.
	 */
	private boolean updateUI() {
		boolean returnValue = false;
		
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if (theEBookSystemLogic != null) {
			// 左上角title显示上级节点名字
			if (topTitleLastComponentTextView != null) {
				// The default text is used when there is no parent component.
				String title = "返回";
				KnowledgeCollection.KnowledgeCollectionComponent lastComponent = theEBookSystemLogic.getParentLearnKnowledgeCollectionComponent(getActivity());
				if (lastComponent != null) {
					title = lastComponent.name;
				}
				topTitleLastComponentTextView.setText(title);
			}
			
			// 标题显示当前节点名字
			KnowledgeCollection.KnowledgeCollectionComponent curComponent = theEBookSystemLogic.getCurLearnKnowledgeCollectionComponent(getActivity());
			if (topTitleCurComponentTextView != null) {
				String title = "";
				if (curComponent != null) {
					title = curComponent.name;
				}
				topTitleCurComponentTextView.setText(title);
			}
			
			// body主体题目显示
			if (exerciseResultAbstractTextView != null) {
				String title = "恭喜! 练习已结束!";
				if (curComponent != null) {
					// For example, a component named Unit 1 gives "恭喜! Unit 1练习已结束!".
					title = "恭喜! " + curComponent.name + "练习已结束!";
				}
				exerciseResultAbstractTextView.setText(title);
			}
			
			// One method gives both counts, with the flag selecting passed (true) or failed
			// (false) lessons; a negative result is shown as 0, so -1 displays "0".
			int right_num = theEBookSystemLogic.getExercisedLessonNumInCurComponent(getActivity(), true);
			int wrong_num = theEBookSystemLogic.getExercisedLessonNumInCurComponent(getActivity(), false);
			int total_num = theEBookSystemLogic.getLessonNumInCurComponent(getActivity());
			
			if (exerciseResultRightNumTextView != null) {
				exerciseResultRightNumTextView.setText(((right_num < 0) ? 0 : right_num) + "");
			}
			if (exerciseResultWrongNumTextView != null) {
				exerciseResultWrongNumTextView.setText(((wrong_num < 0) ? 0 : wrong_num) + "");
			}
			if (exerciseResultRightTotalNumTextView != null) {
				// The total is not clamped and appears under both counts; for example, 7 right out
				// of 10 shows "7" and "/10".
				exerciseResultRightTotalNumTextView.setText("/" + total_num);
			}
			if (exerciseResultWrongTotalNumTextView != null) {
				exerciseResultWrongTotalNumTextView.setText("/" + total_num);
			}
			
			returnValue = true;
		}
		
		return returnValue;
	}
	
	/**
	 * Returns false only for a null root; any view that is not found is left null and its handler
	 * is not set.
	 */
	public boolean initViews(View rootView) {
		if (rootView == null) {
			return false;
		}
		
		// 左上角title，添加返回事件
		topTitleLastComponentTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_fragment_top_title_cur_component_text);
		// Passing 0 as the enter animation shows the revealed activity without an animation while
		// this one slides out with activity_finish_out.
		if (topTitleLastComponentTextView != null) {
			topTitleLastComponentTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
				}
			});
		}
		
		topTitleCurComponentTextView= (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_top_title_cur_lesson_text);
		exerciseResultAbstractTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_fragment_body_title_text);
		if (exerciseResultAbstractTextView != null) {
			// This is placeholder text; updateUI replaces it with the component-specific headline.
			exerciseResultAbstractTextView.setText("练习结束");
		}
		
		exerciseResultRightNumTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_fragment_body_right_num_text);
		exerciseResultRightTotalNumTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_fragment_body_right_total_num_text);
		exerciseResultGotoRightTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_fragment_body_goto_right_text);
		// The review set is stored in the shared logic before launching, because the exercise
		// activity receives only the mode; true selects lessons answered correctly.
		if (exerciseResultGotoRightTextView != null) {
			exerciseResultGotoRightTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 设置复习考点，显示正确的习题
					setLearnRecordForReviewLessons(true);
					
					// 跳转到专门的复习页面，显示习题
					gotoExerciseActivity(EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES);
				}
			});
		}
		
		exerciseResultWrongNumTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_fragment_body_wrong_num_text);
		exerciseResultWrongTotalNumTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_fragment_body_wrong_total_num_text);
		exerciseResultGotoWrongTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_fragment_body_goto_wrong_text);
		// Same order as the right-answer button, with false selecting lessons answered wrongly.
		if (exerciseResultGotoWrongTextView != null) {
			exerciseResultGotoWrongTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 设置复习考点，显示错误的习题
					setLearnRecordForReviewLessons(false);
					
					// 跳转到专门的复习页面，显示习题
					gotoExerciseActivity(EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES);
				}
			});
		}
		
		gotoNewWordsBookTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_fragment_body_goto_new_words_book_text);
		if (gotoNewWordsBookTextView != null) {
			gotoNewWordsBookTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 跳转到生词本
					gotoNewWordsBookActivity();
				}
			});
		}
		
		gotoNextLessonExercises = (TextView)rootView.findViewById(R.id.english_word_exercise_result_of_component_fragment_body_goto_next_lesson_exercises_text);
		// Despite the field name, this button goes to the main portal.
		if (gotoNextLessonExercises != null) {
			gotoNextLessonExercises.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 返回主界面
					gotoMainPortalActivity();
				}
			});
		}
		
		return true;
	}
	
	/**
	 * Delegates to the logic object; returns false when no instance is available or when the logic
	 * reports failure.
	 */
	private boolean setLearnRecordForReviewLessons(boolean showPassed) {
		boolean returnValue = false;
		
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if (theEBookSystemLogic == null) {
			return returnValue;
		}
		
		returnValue = theEBookSystemLogic.setExerciseIdsForReviewLessons(getActivity(), showPassed);
		return returnValue;
	}
	
	private void gotoNewWordsBookActivity() {
		// 跳转到生词本
		Intent intent = new Intent(getActivity(), UserDefinedKnowledgeCollectionActivity.class);
		getActivity().startActivity(intent);
		// The transition must be set right after startActivity to apply to this switch.
		getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
		
		//结束当前界面
		getActivity().finish();
	}
	
	private void gotoExerciseActivity(EnglishWordExerciseLogic.ExerciseMode exerciseMode) {		
		Intent intent = new Intent(getActivity(), EnglishWordExerciseActivity.class);
		// Only the enum ordinal is sent under "exercise_mode", so the receiver must map it back by
		// position; reordering ExerciseMode constants would change which mode opens.
		intent.putExtra("exercise_mode", exerciseMode.ordinal());
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
		
		//结束当前界面
		getActivity().finish();
	}
	
	private void gotoMainPortalActivity() {
		// 跳转到主页
		Intent intent = new Intent(getActivity(), MainPortalActivity.class);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
		
		//结束当前界面
		getActivity().finish();
	}
	
	/**
	 * Unlike the other navigation helpers, it sets no transition and does not finish the current
	 * activity.
	 */
	private boolean gotoWordListActivity () {
		Intent intent = new Intent(getActivity(), EnglishWordListActivity.class);  
        startActivity(intent);
		
		return true;
	}
	
	/**
	 * Returns false when no current collection can be found.
	 */
	private boolean loadData() {
		// 加载当前课程
		if (getCurKnowledgeCollection() == null) {
			return false;
		}
				
		return true;
	}
	
	private EBookSystemLogic getEBookSystemLogic() {
		if (eBookSystemLogic == null) {
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		return eBookSystemLogic;
	}
	
	/**
	 * Only a non-null result is cached; a null lookup is tried again on the next call.
	 */
	private KnowledgeCollection getCurKnowledgeCollection() {
		if (curKnowledgeCollection == null) {
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (theEBookSystemLogic == null) {
				return null;
			}
			curKnowledgeCollection = theEBookSystemLogic.getCurKnowledgeCollection(getActivity());
		}
		return curKnowledgeCollection;
	}
	
	@Override  
    public void onResume(){  
        super.onResume();  
        // Page start and end are paired across onResume and onPause so analytics track the visible
        // time of the result page.
        MobclickAgent.onPageStart(TAG_CH); 
    }  
 
    @Override  
    public void onPause(){  
        super.onPause();  
        MobclickAgent.onPageEnd(TAG_CH); 
    } 
}
