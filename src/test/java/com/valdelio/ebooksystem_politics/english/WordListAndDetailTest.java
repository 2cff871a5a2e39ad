package com.valdelio.ebooksystem_politics.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordListActivity;
import com.valdelio.ebooksystem_politics.ui.english.detail.EnglishWordListDetailActivity;
import com.valdelio.ebooksystem_politics.ui.english.exercise.EnglishWordExerciseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** 单词列表（已会标记跨重启保存）与单词详情（标签页、上一词/下一词） */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WordListAndDetailTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** 像大纲页那样选中考研英语词汇的 Unit 1 第一课 */
	@Before
	public void openUnit1() {
		AppRunner.restart();
		EBookSystemLogic logic = EBookSystemLogic.getInstance(context);
		logic.setCurLearnKnowledgeSubjectIdById(context, "english");
		logic.setCurLearnKnowledgeCollectionIdById(context, "kaoyan_word_whole");
		logic.loadSystemDefinedKnowledgeCollectionDetail(context, logic.getCurKnowledgeCollection(context));
		logic.setCurLearnComponentIds(context, Arrays.asList("kaoyan_word_whole", "whole_unit1"));
		logic.setCurLearnLessonId(context, 0);
	}

	private Activity startList() {
		return AppRunner.start(new Intent(context, EnglishWordListActivity.class));
	}

	/** 在列表里点这个单词，打开它的详情 */
	private Activity openDetail(String word) {
		Activity list = startList();
		ListView words = (ListView) list.findViewById(R.id.english_word_list);
		int position = 0;
		while (!word.equals(((TextView) words.getChildAt(position).findViewById(R.id.english_word_word)).getText().toString())) {
			position++;
		}
		words.performItemClick(words.getChildAt(position), position, position);
		Activity detail = AppRunner.startNext(list);
		assertTrue(detail instanceof EnglishWordListDetailActivity);
		return detail;
	}

	/** 不把本测试的学习记录和词书留给同一JVM里后面的测试 */
	@After
	public void leave() {
		AppRunner.restart();
	}

	@Test
	public void listShowsLessonWordsAndLearnedSurvivesRestart() {
		ActivityController<EnglishWordListActivity> controller = Robolectric.buildActivity(EnglishWordListActivity.class).setup();
		Activity list = controller.get();
		List<String> texts = AppRunner.texts(list);
		assertTrue(texts.containsAll(Arrays.asList("abandon", "v. 放弃", "ability", "n. 能力", "abroad", "Unit 1", "分组 1")));
		assertFalse(texts.contains("absence"));
		list.findViewById(R.id.english_word_list_fragment_exercise_text).performClick();
		assertEquals(EnglishWordExerciseActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		list.findViewById(R.id.english_word_list_fragment_operation_bar_hide_text).performClick();
		AppRunner.settle();
		assertFalse(AppRunner.texts(list).contains("v. 放弃"));
		assertTrue(AppRunner.texts(list).contains("abandon"));

		ListView words = (ListView) list.findViewById(R.id.english_word_list);
		words.getChildAt(0).findViewById(R.id.english_word_flag_image).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // 淡出动画结束
		assertFalse(AppRunner.texts(list).contains("abandon"));
		list.findViewById(R.id.common_back_text).performClick();
		controller.pause().stop().destroy(); // 离开列表时保存学习记录

		AppRunner.restart();
		openUnit1();
		Activity again = startList();
		assertFalse(AppRunner.texts(again).contains("abandon"));
		assertTrue(AppRunner.texts(again).contains("ability"));
		View learnedToggle = again.findViewById(R.id.english_word_list_fragment_operation_bar_learned_text);
		learnedToggle.performClick();
		learnedToggle.performClick();
		AppRunner.settle();
		assertTrue(AppRunner.texts(again).contains("隐藏已会单词"));
		assertTrue(AppRunner.texts(again).contains("abandon"));
	}

	@Test
	public void detailTabsShowTheWordAndNextMovesOn() {
		Activity detail = openDetail("abandon");
		List<String> texts = AppRunner.texts(detail);
		assertTrue(texts.containsAll(Arrays.asList("abandon", "释义例句", "真题例句", "词义辨析", "放弃", "to give up completely",
				"abandon 指彻底放弃；desert 指背弃应尽的责任；quit 指停止正在做的事")));
		assertTrue(texts.stream().anyMatch(t -> t.startsWith("Some people abandon their plans too early.")));

		detail.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout).performClick();
		AppRunner.settle();
		texts = AppRunner.texts(detail);
		assertTrue(texts.containsAll(Arrays.asList("ability", "能力", "the power or skill to do something")));
		assertFalse(texts.contains("放弃") || texts.contains("词义辨析"));
	}

	@Test
	public void previousAndNextStopAtTheLessonBoundary() {
		Activity first = openDetail("abandon");
		assertEquals(View.INVISIBLE, first.findViewById(R.id.english_word_detail_fragment_footer_bar_backward_layout).getVisibility());
		assertTrue(AppRunner.texts(first).contains("ability"));

		Activity last = openDetail("abroad");
		assertEquals(View.INVISIBLE, last.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout).getVisibility());
		last.findViewById(R.id.english_word_detail_fragment_footer_bar_backward_layout).performClick();
		AppRunner.settle();
		assertTrue(AppRunner.texts(last).contains("ability"));
		assertEquals(View.VISIBLE, last.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout).getVisibility());
	}
}
