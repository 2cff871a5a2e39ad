/*
 * Exercises the English word-practice flow under Robolectric, starting most tests from the word
 * list screen after a collection, unit and lesson are set on the EBookSystemLogic singleton. The
 * helpers answer a question by looking up its stem in RIGHT and clicking either the correct option
 * or the first other one, then press next; text reads any TextView by id. The tests follow
 * progress text, answer feedback, mastery counts, the lesson and component result screens, review
 * of wrong answers, the previous button across group and unit edges, and the JSON handed to the
 * word-detail web page. Because state lives in the singleton, the current ids must be set before
 * each activity starts.
 */
package com.valdelio.ebooksystem_politics.ui.english.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.logic.knowledge.mastery.Ebbinghaus;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordListActivity;
import com.google.gson.Gson;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单词练习: 一题一题作答, 结果页的对错数, 复习答错的题, 下一组, component的结果页, 单词详情页收到的单词json
 */
@RunWith(RobolectricTestRunner.class)
public class EnglishWordExerciseActivityTest {

	// 数据集(考研英语词汇)里各题题干对应的正确选项
	private static final Map<String, String> RIGHT = new HashMap<String, String>();
	static {
		// Keys must equal the question text exactly as displayed, because answer() looks the stem
		// up here. For a stem missing from the map the lookup is null: no option text equals it,
		// so answer(…, true) clicks nothing and answer(…, false) clicks the first option.
		RIGHT.put("abandon 的意思是?", "放弃");
		RIGHT.put("They decided to ___ the old house.", "abandon");
		RIGHT.put("ability 的意思是?", "能力");
		RIGHT.put("abroad 的意思是?", "在国外");
		RIGHT.put("absence 的意思是?", "缺席；缺乏");
		RIGHT.put("absolute 的意思是?", "绝对的；完全的");
		RIGHT.put("He has ___ power in the company.", "absolute");
	}

	/**
	 * Both fields are built per test instance. The logic object comes from getInstance on the
	 * Robolectric application, so every activity in a test shares its state.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final EBookSystemLogic logic = EBookSystemLogic.getInstance(app);

	@Test
	public void lessonEndsOnResultWithCountsAndReviewWrongShowsOnlyTheWrongOnes() {
		// Unit 1 of the whole-vocabulary collection gives one group of four questions, starting at
		// lesson 0.
		Activity exercise = startFromWordList("whole_unit1");

		// 4道题逐一显示: 题号, 题干, 4个选项(含正确的); 答错两道词义题
		List<String> wrongStems = Arrays.asList("abandon 的意思是?", "abroad 的意思是?");
		// The order of questions is not assumed: each stem is read from the screen, recorded here,
		// and looked up in RIGHT.
		List<String> stems = new ArrayList<String>();
		for (int i = 1; i <= 4; i++) {
			assertEquals(i + "/4", text(exercise, R.id.english_word_exercise_detail_fragment_progress_text));
			String stem = text(exercise, R.id.english_word_exercise_detail_fragment_question_text);
			// At question 2 the test goes back to question 1, answers it again the same way as
			// before, and presses next. The stem read before going back proves it returned to the
			// same question, and answering the same way keeps the expected counts at two right and
			// two wrong.
			if (i == 2) {
				// 上一题: 回到第1题, 再答一次回到这里
				exercise.findViewById(R.id.english_word_exercise_detail_fragment_pre_text).performClick();
				assertEquals("1/4", text(exercise, R.id.english_word_exercise_detail_fragment_progress_text));
				assertEquals(stems.get(0), text(exercise, R.id.english_word_exercise_detail_fragment_question_text));
				answer(exercise, !wrongStems.contains(stems.get(0)));
				next(exercise);
				assertEquals(stem, text(exercise, R.id.english_word_exercise_detail_fragment_question_text));
			}
			// Every question must show four options, and the correct text from RIGHT must be among
			// the activity's visible texts.
			assertEquals(4, options(exercise).getChildCount());
			assertTrue(AppRunner.texts(exercise).contains(RIGHT.get(stem)));
			stems.add(stem);
			answer(exercise, !wrongStems.contains(stem));
			assertEquals(wrongStems.contains(stem) ? "回答错误，正确答案: " + RIGHT.get(stem) : "回答正确",
					text(exercise, R.id.english_word_exercise_detail_fragment_answer_text));
			next(exercise);
		}
		// Together with the four iterations, this shows that the lesson asked both wrong stems and
		// the ability question.
		assertTrue(stems.containsAll(wrongStems) && stems.contains("ability 的意思是?"));

		// 答题记入掌握程度: ability答对, abroad答错
		Map<String, Ebbinghaus> masteries = logic.getKnowledgeMasteryLogic(app).getEbbinghasMastery(app).getMasteries("english", "kaoyan_word_whole");
		assertEquals(1, masteries.get("w0002").getRightTestCount());
		assertEquals(0, masteries.get("w0003").getRightTestCount());

		// 结果页: 答对2/4, 答错2/4
		assertTrue(exercise.isFinishing());
		Activity result = AppRunner.startNext(exercise);
		assertEquals(EnglishWordExerciseResultOfLessonActivity.class, result.getClass());
		assertEquals("2", text(result, R.id.english_word_exercise_result_of_lesson_fragment_body_right_num_text));
		assertEquals("2", text(result, R.id.english_word_exercise_result_of_lesson_fragment_body_wrong_num_text));
		assertEquals("/4", text(result, R.id.english_word_exercise_result_of_lesson_fragment_body_wrong_total_num_text));

		// 复习答错的题: 只有那两道(又都答错)
		result.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_goto_wrong_text).performClick();
		// exerciseAll(…, 2, false) asserts the progress reads 1/2 and then 2/2, so the review
		// holds exactly the two wrong questions. It answers them wrong again, so they stay wrong
		// for the last step.
		List<String> reviewed = exerciseAll(AppRunner.startNext(result), 2, false);
		assertTrue(reviewed.containsAll(wrongStems));

		// 复习过后换个单元“测试”(不带练习模式): 练那个单元的题
		Intent test = new Intent(app, EnglishWordExerciseActivity.class);
		// Changing the component ids before starting makes a plain exercise intent practice Unit
		// 2, whose first progress reads 1/3.
		logic.setCurLearnComponentIds(app, Arrays.asList("kaoyan_word_whole", "whole_unit2"));
		assertEquals("1/3", text(AppRunner.start(test), R.id.english_word_exercise_detail_fragment_progress_text));

		// 回到本单元, 返回(继续练答错的): 结果页关闭, 再从“玩词”进入练习只剩没答对的两道
		logic.setCurLearnComponentIds(app, Arrays.asList("kaoyan_word_whole", "whole_unit1"));
		// The ids are switched back first, so the new exercise started after the result page
		// closes belongs to Unit 1 again. It must contain only the two questions never answered
		// right, which are now answered right.
		result.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_top_cur_component_title_text).performClick();
		assertTrue(result.isFinishing());
		assertTrue(exerciseAll(AppRunner.start(test), 2, true).containsAll(wrongStems));
	}

	@Test
	public void previousFromTheFirstExerciseOfAGroupShowsTheLastOfTheGroupBefore() {
		// 考研熟词僻义 Unit 1 分两组: 第1组11道题, 第2组只有well一道
		logic.setCurLearnKnowledgeSubjectIdById(app, "english");
		// The collection detail is loaded before the component ids are set, as in
		// startFromWordList.
		logic.setCurLearnKnowledgeCollectionIdById(app, "kaoyan_word_multi_mean");
		logic.loadSystemDefinedKnowledgeCollectionDetail(app, logic.getCurKnowledgeCollection(app));
		logic.setCurLearnComponentIds(app, Arrays.asList("kaoyan_word_multi_mean", "multi_unit1"));
		// Lesson ids are zero-based here: 0 in startFromWordList opens the first group, and 1
		// opens the one-question group.
		logic.setCurLearnLessonId(app, 1);
		Activity list = AppRunner.start(new Intent(app, EnglishWordListActivity.class));
		list.findViewById(R.id.english_word_list_fragment_exercise_text).performClick();
		Activity exercise = AppRunner.startNext(list);
		assertEquals("They dug a well in the village. 句中 well 的意思是?", text(exercise, R.id.english_word_exercise_detail_fragment_question_text));

		// Previous from the first question of a group moves to the last question of the group
		// before, so the progress reads 11/11.
		exercise.findViewById(R.id.english_word_exercise_detail_fragment_pre_text).performClick();
		assertEquals("They drank from a spring. 句中 spring 的意思是?", text(exercise, R.id.english_word_exercise_detail_fragment_question_text));
		assertEquals("11/11", text(exercise, R.id.english_word_exercise_detail_fragment_progress_text));
	}

	@Test
	public void previousFromTheFirstExerciseOfAUnitAfterAFreshStartShowsTheLastOfTheUnitBefore() {
		// 刚启动时 Unit 1 的单词还没加载过
		AppRunner.restart();
		Activity exercise = startFromWordList("whole_unit2");
		exercise.findViewById(R.id.english_word_exercise_detail_fragment_pre_text).performClick();
		assertEquals("Unit 1", text(exercise, R.id.english_word_exercise_detail_fragment_title_text));
		assertEquals("4/4", text(exercise, R.id.english_word_exercise_detail_fragment_progress_text));

		// 答完它就是 Unit 1 这一组的结果页
		answer(exercise, true);
		next(exercise);
		assertEquals(EnglishWordExerciseResultOfLessonActivity.class.getName(),
				shadowOf(exercise).peekNextStartedActivity().getComponent().getClassName());
	}

	/** 依次做完num道题, 返回题干 */
	private static List<String> exerciseAll(Activity exercise, int num, boolean right) {
		List<String> stems = new ArrayList<String>();
		for (int i = 1; i <= num; i++) {
			assertEquals(i + "/" + num, text(exercise, R.id.english_word_exercise_detail_fragment_progress_text));
			stems.add(text(exercise, R.id.english_word_exercise_detail_fragment_question_text));
			answer(exercise, right);
			next(exercise);
		}
		assertEquals(EnglishWordExerciseResultOfLessonActivity.class.getName(),
				shadowOf(exercise).peekNextStartedActivity().getComponent().getClassName());
		return stems;
	}

	@Test
	public void noWrongAnswersGivesADialogAndNextBatchEndsOnTheComponentResult() {
		Activity exercise = startFromWordList("whole_unit1");
		// Four right answers give counts of 4 and 0 on the result page.
		exerciseAll(exercise, 4, true);
		Activity result = AppRunner.startNext(exercise);
		assertEquals("4", text(result, R.id.english_word_exercise_result_of_lesson_fragment_body_right_num_text));
		assertEquals("0", text(result, R.id.english_word_exercise_result_of_lesson_fragment_body_wrong_num_text));

		// 没有答错的题: 提示框, 不进入练习
		result.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_goto_wrong_text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有可以查看的题目", shadowOf(dialog).getMessage().toString());
		// No activity was started: with nothing wrong, the click only opens the dialog.
		assertNull(shadowOf(result).getNextStartedActivity());

		// 下一组: Unit 2的3道题
		result.findViewById(R.id.english_word_exercise_result_of_lesson_fragment_body_goto_next_lesson_exercises_text).performClick();
		Activity unit2 = AppRunner.startNext(result);
		assertEquals("Unit 2", text(unit2, R.id.english_word_exercise_detail_fragment_title_text));
		// 只答对"absolute"的填空题(两个词都没全答对, 不算学会)
		String rightStem = "He has ___ power in the company.";
		List<String> wrongStems = new ArrayList<String>();
		for (int i = 1; i <= 3; i++) {
			assertEquals(i + "/3", text(unit2, R.id.english_word_exercise_detail_fragment_progress_text));
			String stem = text(unit2, R.id.english_word_exercise_detail_fragment_question_text);
			if (!stem.equals(rightStem)) {
				wrongStems.add(stem);
			}
			answer(unit2, stem.equals(rightStem));
			next(unit2);
		}

		// 最后一个单元做完: component的结果页, 按课计的对错
		Activity last = AppRunner.startNext(unit2);
		// Finishing the last unit opens the component result, titled with the unit. Its wrong
		// count reads 1 of /1.
		assertTrue(AppRunner.texts(last).contains("恭喜! Unit 2练习已结束!"));
		assertEquals("1", text(last, R.id.english_word_exercise_result_of_component_fragment_body_wrong_num_text));
		assertEquals("/1", text(last, R.id.english_word_exercise_result_of_component_fragment_body_wrong_total_num_text));

		// 复习答错的题: 只有答错的那两道
		last.findViewById(R.id.english_word_exercise_result_of_component_fragment_body_goto_wrong_text).performClick();
		// Going to the wrong questions closes the component result. The review starts at 1/2 with
		// one of the two stems answered wrong.
		assertTrue(last.isFinishing());
		Activity review = AppRunner.startNext(last);
		assertEquals("1/2", text(review, R.id.english_word_exercise_detail_fragment_progress_text));
		assertTrue(wrongStems.contains(text(review, R.id.english_word_exercise_detail_fragment_question_text)));
	}

	@Test
	public void wordDetailFromAnExerciseRendersTheWordPage() {
		Activity exercise = startFromWordList("whole_unit1");
		// The first question is answered before its stem is read and the detail view is opened.
		answer(exercise, true);
		String stem = text(exercise, R.id.english_word_exercise_detail_fragment_question_text);
		exercise.findViewById(R.id.english_word_exercise_detail_fragment_word_detail_text).performClick();

		Activity detail = AppRunner.startNext(exercise);
		assertEquals(EnglishWordDetailActivity.class, detail.getClass());
		WebView webView = (WebView) detail.findViewById(R.id.knowledge_webview);
		String page = "file:///android_asset/web/search/detail/english_word/index.html";
		// The detail activity first loads the bundled asset page. The word data is sent only after
		// the page reports it has finished.
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());

		// 页面加载完后把这道题的单词交给页面渲染
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
		String render = shadowOf(webView).getLastLoadedUrl();
		assertTrue(render.startsWith("javascript:app.control.render('{\"basic_info\""));
		assertTrue(render.contains("\"tigan\":\"" + stem + "\""));
	}

	@Test
	public void aWordWithALineBreakAndAPercentSignReachesThePageUnchanged() throws Exception {
		EnglishWord word = new EnglishWord();
		word.basicInfo.word = "percent";
		// The mnemonic holds both a newline and a percent sign, the two characters that could
		// break a javascript: URL.
		word.extendInfo.mnemonic = "per(每)+cent(百)\n5% 读作 five percent";
		word.extendInfoLoaded = true;
		Activity detail = AppRunner.start(new Intent(app, EnglishWordDetailActivity.class).putExtra("english_word", word));
		WebView webView = (WebView) detail.findViewById(R.id.knowledge_webview);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());

		// 像WebView那样先解开地址里的%转义，再取出单引号字符串的值，即页面拿到的json
		String render = Uri.decode(shadowOf(webView).getLastLoadedUrl());
		// Stripping the call prefix and the closing "');" leaves the body of the single-quoted
		// literal.
		String literal = render.substring("javascript:app.control.render('".length(), render.length() - "');".length());
		// Wrapping the body in double quotes, with inner quotes escaped, makes JSONTokener parse
		// it as a JSON string. That undoes the escapes the way the page's script would, and the
		// result must equal Gson's JSON for the word character for character.
		assertEquals(new Gson().toJson(word), new JSONTokener("\"" + literal.replace("\"", "\\\"") + "\"").nextValue());
	}

	/**
	 * Sets the state the outline page would set: subject, collection, loaded collection detail,
	 * component ids [collection, unit] and lesson 0. It then opens the word list, clicks its
	 * exercise entry, and returns the exercise activity that click recorded.
	 */
	private Activity startFromWordList(String unitId) {
		// 与书籍大纲页选中单元时一样设好当前的书和单元
		logic.setCurLearnKnowledgeSubjectIdById(app, "english");
		logic.setCurLearnKnowledgeCollectionIdById(app, "kaoyan_word_whole");
		logic.loadSystemDefinedKnowledgeCollectionDetail(app, logic.getCurKnowledgeCollection(app));
		logic.setCurLearnComponentIds(app, Arrays.asList("kaoyan_word_whole", unitId));
		logic.setCurLearnLessonId(app, 0);

		Activity list = AppRunner.start(new Intent(app, EnglishWordListActivity.class));
		list.findViewById(R.id.english_word_list_fragment_exercise_text).performClick();
		return AppRunner.startNext(list);
	}

	private static LinearLayout options(Activity exercise) {
		return (LinearLayout) exercise.findViewById(R.id.english_word_exercise_detail_fragment_options_layout);
	}

	/**
	 * Clicks the first option whose match with the correct answer equals right: the correct option
	 * when right is true, otherwise the first wrong one. If nothing matches, nothing is clicked.
	 */
	private static void answer(Activity exercise, boolean right) {
		String rightOption = RIGHT.get(text(exercise, R.id.english_word_exercise_detail_fragment_question_text));
		LinearLayout options = options(exercise);
		for (int i = 0; i < options.getChildCount(); i++) {
			TextView option = (TextView) options.getChildAt(i);
			if (option.getText().toString().equals(rightOption) == right) {
				option.performClick();
				return;
			}
		}
	}

	private static void next(Activity exercise) {
		exercise.findViewById(R.id.english_word_exercise_detail_fragment_next_text).performClick();
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
