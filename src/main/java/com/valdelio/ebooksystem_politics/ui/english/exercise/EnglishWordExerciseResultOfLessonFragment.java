/*
 * Shows the result screen for one round of English word exercises: counts of right and wrong
 * answers against the total, a link to the new-words book, and a button for the next lesson's
 * exercises. Every figure and every navigation decision comes from the shared EBookSystemLogic
 * instance, which is fetched lazily, released in onStop and fetched again on the next use.
 * onCreateView binds the views and fills them once, and onResume fills them again so counts
 * refresh after returning from a review screen. Each click either sets an exercise mode on the
 * logic and opens EnglishWordExerciseActivity with that mode's ordinal, or changes the current
 * lesson and component ids before moving on.
 */
package com.valdelio.ebooksystem_politics.ui.english.exercise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWordExerciseLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordListActivity;
import com.valdelio.ebooksystem_politics.ui.knowledge.UserDefinedKnowledgeCollectionActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 英语单词练习单课结果汇总
 */
public class EnglishWordExerciseResultOfLessonFragment extends Fragment {

    private final String TAG = "EnglishWordExerciseResultOfLessonFragment";
    /**
     * Page name sent to the analytics agent; onResume and onPause report the start and end of this
     * same page.
     */
    private final String TAG_CH = "英语单词练习结果汇总2";

    /**
     * Cached logic instance; read it only through getEBookSystemLogic, because onStop releases it
     * and sets it back to null.
     */
    private EBookSystemLogic eBookSystemLogic = null;
    /**
     * Filled once by getCurKnowledgeCollection and kept afterwards, since onStop does not clear
     * it.
     */
    private KnowledgeCollection curKnowledgeCollection = null;

    // 顶部标题
    private TextView topTitleCurComponentTextView = null;
    /**
     * Shows the name of the current learn component, not a lesson number.
     */
    private TextView topTitleCurLessonTextView = null;

    // 中间内容
    private TextView exerciseResultAbstractTextView = null;
    /**
     * Each result section and its "goto" text both open the same review, so the whole row is
     * clickable; the number views also act as the source for the empty check in
     * gotoExerciseActivity.
     */
    private LinearLayout exerciseResultRightSection = null;
    private TextView exerciseResultRightNumTextView = null;
    private TextView exerciseResultRightTotalNumTextView = null;
    private TextView exerciseResultGotoRightTextView = null;
    private LinearLayout exerciseResultWrongSection = null;
    private TextView exerciseResultWrongNumTextView = null;
    private TextView exerciseResultWrongTotalNumTextView = null;
    private TextView exerciseResultGotoWrongTextView = null;

    private TextView gotoNewWordsBookTextView = null; // 去查看生词本

    /**
     * Separator and next-lesson button always share one visibility, chosen in updateUI.
     */
    private TextView bottomSeparatorTextView = null;

    private TextView gotoNextLessonExercises = null; // 开始下一课的单词练习


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated without attaching to the container, and initViews already runs
        // updateUI, so the counts show before onResume.
        View rootView = inflater.inflate(R.layout.english_word_exercise_result_of_lesson_fragment, container, false);
        initViews(rootView);
        return rootView;
    }



    @Override
    public void onStart() {
        super.onStart();
    }



    /**
     * Releasing here, before super.onStop, means a stopped fragment holds no logic instance; the
     * next getEBookSystemLogic call acquires a new one.
     */
    @Override
    public void onStop() {

        if (eBookSystemLogic != null) {
            eBookSystemLogic.releaseInstance(getActivity());
            eBookSystemLogic = null;
        }

        super.onStop();
    }

    /**
     * Reloads and redraws on every resume, so counts changed by a review or exercise screen opened
     * from here appear when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        // reload data
        this.loadData();

        // update ui
        this.updateUI();

        MobclickAgent.onPageStart(TAG_CH);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(TAG_CH);
    }

    /**
     * Fills the cached knowledge collection and reports false when the logic has none, for example
     * when getEBookSystemLogic returns null.
     */
    private boolean loadData() {
        boolean isOK = true;

        // 知识主题
        this.getCurKnowledgeCollection();
        if (this.curKnowledgeCollection == null) {
            return false;
        }

        return isOK;
    }



    ////////////////////////////////////////////////////////////////////////////////////////////
    // 基本的组件和功能
    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean initViews(View rootView) {

        // With no root view nothing is bound and updateUI is not reached, so every view field
        // stays null and the later null checks skip it.
        if (rootView == null) {
            return false;
        }

        // 顶部标题
        topTitleCurComponentTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_top_cur_component_title_text);
        // The top title reads "返回" and acts as a back button: continueExercising sets the
        // wrong-answer exercise mode and closes the activity.
        if (topTitleCurComponentTextView != null) {
            topTitleCurComponentTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnglishWordExerciseResultOfLessonFragment.this.continueExercising();
                }
            });
        }

        topTitleCurLessonTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_top_cur_lesson_title_text);

        // 中间内容
        exerciseResultAbstractTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_title_text);
        if (exerciseResultAbstractTextView != null) {
            // Fixed heading; updateUI never changes it.
            exerciseResultAbstractTextView.setText("练习结束");
        }

        // 答对部分
        exerciseResultRightSection = (LinearLayout) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_right_section);
        // Row click and text click call the same method, so the mode is set and the analytics
        // event is sent either way.
        if (exerciseResultRightSection != null) {
            exerciseResultRightSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnglishWordExerciseResultOfLessonFragment.this.reviewRightExercises();
                }
            });
        }

        exerciseResultRightNumTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_right_num_text);
        exerciseResultRightTotalNumTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_right_total_num_text);
        exerciseResultGotoRightTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_goto_right_text);
        if (exerciseResultGotoRightTextView != null) {
            exerciseResultGotoRightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnglishWordExerciseResultOfLessonFragment.this.reviewRightExercises();
                }
            });
        }


        // 答错部分
        exerciseResultWrongSection = (LinearLayout) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_wrong_section);
        if (exerciseResultWrongSection != null) {
            exerciseResultWrongSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnglishWordExerciseResultOfLessonFragment.this.reviewWrongExercises();
                }
            });
        }

        exerciseResultWrongNumTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_wrong_num_text);
        exerciseResultWrongTotalNumTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_wrong_total_num_text);
        exerciseResultGotoWrongTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_goto_wrong_text);
        if (exerciseResultGotoWrongTextView != null) {
            exerciseResultGotoWrongTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnglishWordExerciseResultOfLessonFragment.this.reviewWrongExercises();
                }
            });
        }

        // 去查看生词本
        gotoNewWordsBookTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_goto_new_words_book_text);
        if (gotoNewWordsBookTextView != null) {
            gotoNewWordsBookTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the new-words book on top of this screen without finishing it, then
                    // logs the click with a "pos" value that tells the buttons apart in the shared
                    // event.
                    EnglishWordExerciseResultOfLessonFragment.this.gotoNewWordsBookActivity();

                    Map<String, String> map = new HashMap <String, String>();
                    map.put("pos", "go_unknown_words_book_btn");
                    MobclickAgent.onEvent(EnglishWordExerciseResultOfLessonFragment.this.getActivity(), "english_word_exercise_result", map);
                }
            });
        }


        // 尾部
        bottomSeparatorTextView = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_bottom_separator);

        // Its visibility is set by updateUI, so the listener only fires when the next-lesson
        // conditions allowed the button to show.
        gotoNextLessonExercises = (TextView) rootView.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_goto_next_lesson_exercises_text);

        if (gotoNextLessonExercises != null) {
            gotoNextLessonExercises.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnglishWordExerciseResultOfLessonFragment.this.gotoNextBatchOfExercises();

                    Map<String, String> map = new HashMap <String, String>();
                    map.put("pos", "go_next_batch_exercise_btn");
                    MobclickAgent.onEvent(EnglishWordExerciseResultOfLessonFragment.this.getActivity(), "english_word_exercise_result", map);
                }
            });
        }

        // update ui
        this.updateUI();

        // Returns true once the root view exists, even if some views were not found.
        return true;
    }


    /**
     * Redraws titles, counts and the next-lesson button from the logic's current state; returns
     * false only when no logic instance can be had, and then leaves every view as it was.
     */
    private boolean updateUI() {
        boolean isOK = true;

        EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
        if (theEBookSystemLogic == null) {
            return false;
        }

        // 更新课程
        if (this.topTitleCurComponentTextView != null) {
            String topTitle = "返回";
            this.topTitleCurComponentTextView.setText(topTitle);
        }

        // 更新小节
        if (this.topTitleCurLessonTextView != null) {
            String topTitle = "";
            // An empty title is shown when no current learn component exists.
            KnowledgeCollection.KnowledgeCollectionComponent theComponent = theEBookSystemLogic.getCurLearnKnowledgeCollectionComponent(getActivity());
            if (theComponent != null) {
                topTitle = theComponent.name;
            }
            this.topTitleCurLessonTextView.setText(topTitle);
        }

        // 正确的题目数量
        int rightExerciseNum = theEBookSystemLogic.getExercisedExerciseNumThisTime(getActivity(), true);
        // The displayed wrong count is taken as total minus right, which replaces this query's
        // result; with 10 exercised and 7 right it shows 3.
        int wrongExerciseNum = theEBookSystemLogic.getExercisedExerciseNumThisTime(getActivity(), false);
        int allExerciseNum = theEBookSystemLogic.getExercisedExerciseNumThisTime(getActivity());
        wrongExerciseNum = allExerciseNum - rightExerciseNum;

        // 答对的题目(显示数字)
        if (this.exerciseResultRightNumTextView != null) {
            // Negative counts are shown as 0; the total below is shown as returned, without
            // clamping.
            this.exerciseResultRightNumTextView.setText(((rightExerciseNum >= 0) ? rightExerciseNum : 0) + "");
        }

        // 答错的题目(显示数字)
        if (this.exerciseResultWrongNumTextView != null) {
            this.exerciseResultWrongNumTextView.setText(((wrongExerciseNum >= 0) ? wrongExerciseNum : 0) + "");
        }

        // 答对的分母: 总题量
        if (this.exerciseResultRightTotalNumTextView != null) {
            // Both denominators show the same total, e.g. "7" over "/10" and "3" over "/10".
            this.exerciseResultRightTotalNumTextView.setText("/" + allExerciseNum);
        }

        // 答错的分母总题量
        if (this.exerciseResultWrongTotalNumTextView != null) {
            this.exerciseResultWrongTotalNumTextView.setText("/" + allExerciseNum);
        }

        // 是否显示分割线和进入下一课按钮
        int displayedState = View.VISIBLE;

        // 小节没有完成，也隐藏进入下一课的练习
        boolean curLessonExercisesFinished = theEBookSystemLogic.curLessonExercisesFinished(getActivity());
        // INVISIBLE keeps the separator and button taking layout space while hiding them.
        if (displayedState == View.VISIBLE && !curLessonExercisesFinished) {
            displayedState = View.INVISIBLE;
        }

        // 课程没有完成，也隐藏进入下一课的练习
        boolean curComponentExercisesFinished = theEBookSystemLogic.curComponentExercisesFinished(getActivity());
        // Once any check hides the button, the checks after it are skipped by the VISIBLE test.
        if (displayedState == View.VISIBLE && !curComponentExercisesFinished) {
            displayedState = View.INVISIBLE;
        }
        // 与前一逻辑的部分重复

        // 没有下一课的时候隐藏“进入下一课”
        if (displayedState == View.VISIBLE && gotoNextLessonExercises != null) {
            // 如果本课已经结束，就需要检查是否有下一课需要进行了
            boolean isCurrentComponentLearnedFinished = theEBookSystemLogic.curComponentExercisesFinished(getActivity());
            // Looks up the first sibling of the current exercise component; a finished component
            // with no sibling hides the button, so the last component never offers a next lesson.
            // With lesson and component both finished and a sibling present, the state stays
            // VISIBLE.
            KnowledgeCollection.KnowledgeCollectionComponent nextComponent = theEBookSystemLogic.getFirstSiblingComponent(getActivity(),
                    theEBookSystemLogic.getCurExerciseKnowledgeComponentIds(getActivity()));

            if (isCurrentComponentLearnedFinished && nextComponent == null) {
                displayedState = View.INVISIBLE;
            }
        }

        // 进入下一课练习按钮显示
        if (this.bottomSeparatorTextView != null) {
            // Separator and button get the same state, so they appear and disappear together.
            bottomSeparatorTextView.setVisibility(displayedState);
        }

        if (this.gotoNextLessonExercises != null) {
            this.gotoNextLessonExercises.setVisibility(displayedState);
        }

        return isOK;
    }



    // 继续答错部分的题目
    public void continueExercising() {

        EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
        if (theEBookSystemLogic != null) {
            // Switches to exercising the wrong answers and reuses the cached exercises before
            // closing, so the screen underneath works with that mode and set.
            theEBookSystemLogic.setExerciseMode(getActivity(), EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_WRONG_KNOWLEDGES);
            theEBookSystemLogic.reuseCachedExercises(getActivity());
        }

        // finish the activity
        getActivity().finish();
        // Only the exit animation is given, as the previous activity is simply shown again.
        getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
    }


    // 查看上个单词练习回答正确的部分
    private void reviewRightExercises() {

        // 设置练习模式
        EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
        // The mode is stored on the logic and also passed in the intent, so the exercise screen
        // gets it either way; if no logic exists only the intent carries it.
        if (theEBookSystemLogic != null) {
            theEBookSystemLogic.setExerciseMode(getActivity(), EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES);
        }

        // 进入练习页面
        this.gotoExerciseActivity(EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES);

        // Logged after navigation, even when gotoExerciseActivity returned early because there was
        // nothing to review.
        Map<String, String> map = new HashMap <String, String>();
        map.put("pos", "review_right_exercise_btn");
        MobclickAgent.onEvent(this.getActivity(), "english_word_exercise_result", map);
    }


    // 查看上个单词练习回答错误的部分
    private void reviewWrongExercises() {

        // 设置练习模式
        EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
        if (theEBookSystemLogic != null) {
            theEBookSystemLogic.setExerciseMode(getActivity(), EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES);
        }

        // 进入练习页面
        this.gotoExerciseActivity(EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES);

        Map<String, String> map = new HashMap <String, String>();
        map.put("pos", "review_wrong_exercise_btn");
        MobclickAgent.onEvent(this.getActivity(), "english_word_exercise_result", map);
    }

    /**
     * Uses the activity's startActivity and start animations, the same as the exercise screens.
     */
    private void gotoNewWordsBookActivity() {
        Intent intent = new Intent(getActivity(), UserDefinedKnowledgeCollectionActivity.class);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
    }

    // 根据不同的模式，进入练习页面，如做过答对、答错部分的题目
    private void gotoExerciseActivity(EnglishWordExerciseLogic.ExerciseMode exerciseMode) {

        // 检查要复习的题目是否为空，包括答对部分和答错部分为空的判断
        TextView theCheckTextView = null;

        // 待重做练习面的空白检查
        if (exerciseMode == EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES) {
            // The count shown on screen decides emptiness, so the check depends on updateUI having
            // written a number; the right mode checks the right count, and the wrong mode checks
            // the wrong count.
            theCheckTextView = exerciseResultRightNumTextView;
        }

        // 待重做练习面的空白检查
        else if (exerciseMode == EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES) {
            theCheckTextView = exerciseResultWrongNumTextView;
        }

        // 空白检查逻辑
        if (theCheckTextView != null) {
            // An empty count text skips the check and the exercise screen opens anyway.
            String theValueString = theCheckTextView.getText().toString();
            if (theValueString == null || theValueString.equals("")) {
                // 不做检查
            } else {
                // updateUI writes only clamped non-negative integers, so the parsed value is 0 or
                // more when it came from there; 0 means nothing to review.
                int theValue = Integer.valueOf(theValueString);
                if (theValue <= 0) {

                    // The dialog's OK button only closes it; the return below stops the exercise
                    // screen from opening, so a "0" count shows the notice and nothing else.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("没有可以查看的题目")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show();

                    return;
                }
            }
        }

        Intent intent = new Intent(getActivity(), EnglishWordExerciseActivity.class);
        // The mode travels as its enum ordinal, so the receiving activity has to map the int back
        // in the same constant order.
        intent.putExtra("exercise_mode", exerciseMode.ordinal());
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
    }


    // 继续练习当前组的下一课
    private boolean gotoNextBatchOfExercises() {
        // Moves the current position to the next lesson of the same component, or failing that to
        // the first lesson of the next sibling component, then opens the exercise screen and
        // finishes this one. Returns false without navigating when any lookup fails.
        EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
        if (theEBookSystemLogic == null) {
            return false;
        }

        // A negative lesson id means there is no current exercise position, so nothing is changed.
        int curLessonID = theEBookSystemLogic.getCurExerciseLessonId(getActivity());
        if (curLessonID < 0) {
            return false;
        }

        // Lessons are looked up by integer key, so the next lesson is current + 1; with current 2
        // it moves on only if the lessons map holds key 3.
        int nextLessonID = curLessonID + 1;
        KnowledgeCollection.KnowledgeCollectionComponent theComponent = theEBookSystemLogic.getCurLearnKnowledgeCollectionComponent(getActivity());
        if (theComponent == null) {
            return false;
        }

        if (theComponent.getLessons() != null && theComponent.getLessons().size() > 0
                && theComponent.getLessons().containsKey(nextLessonID)) // 课程未遍历结束, 重新设定值
        {
            // Exercise and learn lesson ids are set together so both positions point to the same
            // lesson.
            theEBookSystemLogic.setCurExerciseLessonId(getActivity(), nextLessonID);
            theEBookSystemLogic.setCurLearnLessonId(getActivity(), nextLessonID);
        } else {
            // 如果本课已经结束，就需要检查是否有下一课需要进行了
            List<String> nextComponentIds = theEBookSystemLogic.getFirstSiblingComponentIds(getActivity(),
                    theEBookSystemLogic.getCurExerciseKnowledgeComponentIds(getActivity()));
            // No sibling component means the collection is done; nothing is reset and the screen
            // stays open.
            if (nextComponentIds == null) {
                return false;
            }

            // 课程开始遍历，设定初值,产生下一课
            theEBookSystemLogic.setCurExerciseComponentIds(getActivity(), nextComponentIds);
            // Starting the new component at lesson 0 and index 0 in both the exercise and the
            // learn position keeps the two in step.
            theEBookSystemLogic.setCurExerciseLessonId(getActivity(), 0);
            theEBookSystemLogic.setCurExerciseIndexInLesson(getActivity(), 0);

            // 学习相关的也设定为初值
            theEBookSystemLogic.setCurLearnComponentIds(getActivity(), nextComponentIds);
            theEBookSystemLogic.setCurLearnLessonId(getActivity(), 0);
            theEBookSystemLogic.setCurLearnKnowledgeIndexInLesson(getActivity(), 0);
        }

        // 跳转到正常练习模式
        EnglishWordExerciseLogic.ExerciseMode exerciseMode = EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_WRONG_KNOWLEDGES;

        // The next round opens in the wrong-answer exercise mode, the same mode that
        // continueExercising sets.
        Intent theIntent = new Intent(getActivity(), EnglishWordExerciseActivity.class);
        theIntent.putExtra("exercise_mode", exerciseMode.ordinal());
        getActivity().startActivity(theIntent);
        // Finishing after starting the new activity removes this result screen from the back
        // stack, so Back does not come back to an old result.
        getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);

        // don't need to go backwards!
        getActivity().finish();

        return true;
    }


    /**
     * Lazily acquires the shared instance after onStop has released it; callers must still handle
     * a null result.
     */
    private EBookSystemLogic getEBookSystemLogic() {

        if (eBookSystemLogic == null) {
            eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
        }

        return eBookSystemLogic;
    }


    // 获取当前要学习的知识主题
    private KnowledgeCollection getCurKnowledgeCollection() {

        // Only the first successful lookup is stored; later calls return the cached collection
        // even if the logic's current collection has changed.
        if (curKnowledgeCollection == null) {
            EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
            if (theEBookSystemLogic == null) {
                return null;
            }

            curKnowledgeCollection = theEBookSystemLogic.getCurKnowledgeCollection(getActivity());
        }

        return curKnowledgeCollection;
    }



    ////////////////////////////////////////////////////////////////////////////////////////////
    // 辅助函数
    ////////////////////////////////////////////////////////////////////////////////////////////
    // 跳转到单词列表
    private boolean gotoWordListActivity() {

        // Starts the word list through the fragment's own startActivity and sets no transition
        // animation.
        Intent intent = new Intent(this.getActivity(), EnglishWordListActivity.class);
        this.startActivity(intent);

        return true;
    }


}
