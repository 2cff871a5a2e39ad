/*
 * Runs the word-exercise answering screen on top of the shared EBookSystemLogic, which holds the
 * current lesson, exercise position and mode. onCreate settles the exercise mode and attaches the
 * fragment, and init(rootView) wires the buttons and shows the current exercise. showExercise
 * renders each exercise, and a tap on an option goes to answer, which records the result and
 * mastery once. The previous and next links move through the lesson until it is finished, and then
 * the result page opens. onStop releases the logic instance.
 */
package com.valdelio.ebooksystem_politics.ui.english.exercise;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWordExerciseLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 英语单词练习页(答题界面)：承载EnglishWordExerciseDetailFragment，页面逻辑都在本activity中
 */
public class EnglishWordExerciseDetailActivity extends FragmentActivity {

	/**
	 * Cached by getEBookSystemLogic; use that method rather than this field.
	 */
	private EBookSystemLogic eBookSystemLogic = null;

	// 当前的题目
	private EnglishWordExerciseLogic.EnglishWordAndExercisePair curExercise = null;
	/**
	 * Kept here rather than read from the logic. It starts at 1, rises on next, falls on previous
	 * and is shown as n/total.
	 */
	private int curExerciseNo = 1; // 当前是第几题
	/**
	 * The first tap on an option sets this and showExercise clears it, so later taps on the same
	 * exercise are ignored.
	 */
	private boolean answered = false;

	private TextView titleTextView = null;
	private TextView progressTextView = null;
	private TextView questionTextView = null;
	private LinearLayout optionsLayout = null;
	private TextView answerTextView = null;
	private TextView wordDetailTextView = null;
	private TextView preTextView = null;
	private TextView nextTextView = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.english_word_exercise_detail_activity);

		// 练习模式: 来自exercise_mode(ExerciseMode的序号)，没有时沿用当前的练习模式(查看答错/答对的题目之后回到默认的练习答错部分)，从头开始
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		EnglishWordExerciseLogic.ExerciseMode exerciseMode = theEBookSystemLogic.getExerciseMode(this);
		if (exerciseMode == EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES
				|| exerciseMode == EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES) {
			exerciseMode = EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_WRONG_KNOWLEDGES;
		}
		// Example: with no extra and a stored review-right mode, exercise-wrong is stored. The
		// extra must be a valid ExerciseMode ordinal, or values()[index] throws.
		int exerciseModeIndex = getIntent().getIntExtra("exercise_mode", exerciseMode.ordinal());
		theEBookSystemLogic.setExerciseMode(this, EnglishWordExerciseLogic.ExerciseMode.values()[exerciseModeIndex]);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new EnglishWordExerciseDetailFragment())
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
		rootView.findViewById(R.id.common_back_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_detail_fragment_title_text);
		progressTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_detail_fragment_progress_text);
		questionTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_detail_fragment_question_text);
		optionsLayout = (LinearLayout)rootView.findViewById(R.id.english_word_exercise_detail_fragment_options_layout);
		answerTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_detail_fragment_answer_text);

		// 查看单词详情
		wordDetailTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_detail_fragment_word_detail_text);
		wordDetailTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoWordDetailActivity();
			}
		});

		// 上一题
		preTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_detail_fragment_pre_text);
		preTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EnglishWordExerciseLogic.EnglishWordAndExercisePair pair = getEBookSystemLogic().getPreEnglishWordExercise(EnglishWordExerciseDetailActivity.this);
				// The counter changes only when a previous exercise exists. Example: at 5 it
				// becomes 4; at 1 in a lesson of 20 it becomes 20.
				if (pair != null) {
					// 在一组的第一题时回到前一组(或前一单元)的最后一题
					curExerciseNo = (curExerciseNo > 1) ? curExerciseNo - 1 : getEBookSystemLogic().getLessonExercisesTotalNum(EnglishWordExerciseDetailActivity.this);
					showExercise(pair);
				}
			}
		});

		// 下一题，本课做完后进入结果页
		nextTextView = (TextView)rootView.findViewById(R.id.english_word_exercise_detail_fragment_next_text);
		nextTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
				// This check comes before asking for the next exercise, so a finished lesson opens
				// the result page; a null next pair does the same.
				if (theEBookSystemLogic.curLessonExercisesFinished(EnglishWordExerciseDetailActivity.this)) {
					gotoResultActivity();
					return;
				}

				EnglishWordExerciseLogic.EnglishWordAndExercisePair pair = theEBookSystemLogic.getNextEnglishWordExercise(EnglishWordExerciseDetailActivity.this);
				if (pair == null) {
					gotoResultActivity();
				} else {
					++curExerciseNo;
					showExercise(pair);
				}
			}
		});

		// Needs the views assigned above, since showExercise writes to them.
		showExercise(getEBookSystemLogic().getCurExercise(this));
	}

	// 显示一道题: 题干及打乱顺序的正确、错误选项
	private void showExercise(EnglishWordExerciseLogic.EnglishWordAndExercisePair pair) {
		curExercise = pair;
		answered = false;
		optionsLayout.removeAllViews();
		answerTextView.setText("");
		wordDetailTextView.setVisibility(View.GONE);
		// Next stays hidden until the exercise is answered, so moving forward requires an answer.
		// Previous shows only if the logic has one.
		nextTextView.setVisibility(View.GONE);
		preTextView.setVisibility(getEBookSystemLogic().hasPreExercise(this) ? View.VISIBLE : View.GONE);

		// 标题: 所显示题目的单元
		KnowledgeCollection.KnowledgeCollectionComponent curComponent = getEBookSystemLogic().getCurExerciseKnowledgeCollectionComponent(this);
		// With no component the title keeps its earlier text.
		if (curComponent != null) {
			titleTextView.setText(curComponent.name);
		}

		// With no exercise, no options are built and next stays hidden, so answer can never run.
		if (pair == null) {
			progressTextView.setText("");
			questionTextView.setText("没有可以练习的题目");
			return;
		}

		progressTextView.setText(curExerciseNo + "/" + getEBookSystemLogic().getLessonExercisesTotalNum(this));

		EnglishWord.EnglishWordExercise exercise = pair.exercise;
		String question = exercise.question;
		// A non-empty context is shown on its own line above the question.
		if (exercise.context != null && !exercise.context.equals("")) {
			question = exercise.context + "\n" + question;
		}
		questionTextView.setText(question);

		// 正确选项全部显示，错误选项补足到要显示的选项数
		List<String> wrongOptions = new ArrayList<String>(exercise.wrongOptions);
		// Copies are shuffled so the exercise's own lists keep their order. This first shuffle
		// picks a random subset of the wrong options.
		Collections.shuffle(wrongOptions);
		// Example: 4 options to show, 1 right and 5 wrong gives min(5, 3) = 3 wrong, 4 options in
		// all. With more right options than the limit, the negative count is clamped to 0 below,
		// so only right options are shown.
		int wrongNum = Math.min(wrongOptions.size(), exercise.optionNumToShow - exercise.rightOptions.size());
		List<String> options = new ArrayList<String>(exercise.rightOptions);
		options.addAll(wrongOptions.subList(0, Math.max(wrongNum, 0)));
		// The second shuffle mixes the positions of right and wrong options.
		Collections.shuffle(options);

		for (final String option : options) {
			TextView optionTextView = new TextView(this);
			optionTextView.setText(option);
			optionTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(option);
				}
			});
			optionsLayout.addView(optionTextView);
		}
	}

	// 作答: 标出对错，记入学习记录和掌握程度
	private void answer(String option) {
		if (answered || curExercise == null) {
			return;
		}
		answered = true;

		// Options are matched by their text, here and in the colouring loop.
		boolean passed = curExercise.exercise.rightOptions.contains(option);
		// Every right option turns green and a chosen wrong one turns red; other options keep
		// their colour.
		for (int i = 0; i < optionsLayout.getChildCount(); ++i) {
			TextView optionTextView = (TextView)optionsLayout.getChildAt(i);
			String text = optionTextView.getText().toString();
			if (curExercise.exercise.rightOptions.contains(text)) {
				optionTextView.setTextColor(Color.rgb(0x2f, 0xb4, 0x5a));
			} else if (text.equals(option)) {
				optionTextView.setTextColor(Color.RED);
			}
		}
		// Only the first right option is quoted in the message.
		answerTextView.setText(passed ? "回答正确" : "回答错误，正确答案: " + curExercise.exercise.rightOptions.get(0));

		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		EnglishWord englishWord = curExercise.englishWord;
		// Both records are written once per shown exercise, because answered blocks repeat taps.
		theEBookSystemLogic.setKnowledgeInCurLessonExercised(this, englishWord.basicInfo.knowledgeId,
				englishWord.basicInfo.word, curExercise.exercise.id, passed);
		theEBookSystemLogic.updateKnowledgeMastery(this, theEBookSystemLogic.getCurLearnKnowledgeSubjectId(this),
				theEBookSystemLogic.getCurExerciseKnowledgeCollectionId(this), englishWord);

		wordDetailTextView.setVisibility(View.VISIBLE);
		nextTextView.setVisibility(View.VISIBLE);
	}

	// 查看当前题目的单词详情
	private void gotoWordDetailActivity() {
		Intent intent = new Intent(this, EnglishWordDetailActivity.class);
		// curExercise is set here, since this link appears only after answer, which needs a
		// non-null exercise.
		intent.putExtra("english_word", curExercise.englishWord);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
	}

	// 本课练习结束，进入结果页
	private void gotoResultActivity() {
		Intent intent = new Intent(this, EnglishWordExerciseResultOfLessonActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);

		// Finishing removes this screen, so back from the result page does not return to the
		// finished lesson.
		finish();
	}

	private EBookSystemLogic getEBookSystemLogic() {
		if (eBookSystemLogic == null) {
			eBookSystemLogic = EBookSystemLogic.getInstance(this);
		}
		return eBookSystemLogic;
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

	@Override
	protected void onStop() {
		// Runs on every stop, including when the word detail page covers this screen.
		getEBookSystemLogic().releaseInstance(this);

		super.onStop();
	}
}
