/*
 * Tests the English word list and the word detail screen of a system-defined book unit, mostly
 * through the UI in Robolectric. The openUnit helper sets the current subject, book, unit and
 * lesson on EBookSystemLogic in that order, and every screen started afterwards reads this
 * selection. The list tests cover hiding meanings, marking words as learned and keeping that mark
 * after a restart, playing a word's voice and switching between a unit's two lessons. The detail
 * tests open a word by tapping its list row and then check tabs, soundmark switching, the
 * micro-lesson video and how previous and next move within and across lessons.
 */
package com.valdelio.ebooksystem_politics.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordListActivity;
import com.valdelio.ebooksystem_politics.ui.english.detail.EnglishWordListDetailActivity;
import com.valdelio.ebooksystem_politics.ui.english.exercise.EnglishWordExerciseActivity;
import com.valdelio.ebooksystem_politics.ui.mediaplay.FullScreenVideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** 单词列表（已会标记跨重启保存、读音、分两课的单元）与单词详情（助记、美英音标切换、标签页、微课、上一词/下一词） */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WordListAndDetailTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** 像大纲页那样选中考研英语词汇的 Unit 1 第一课 */
	@Before
	public void openUnit1() {
		// Each test begins from a restart and the Unit 1 selection; tests that need another book
		// call openUnit again, which replaces this selection.
		AppRunner.restart();
		openUnit("kaoyan_word_whole", "whole_unit1");
	}

	private void openUnit(String book, String unit) {
		// Order matters: the subject comes first, the book is chosen within it, its detail is
		// loaded, and only then are the unit path and lesson 0 set on that loaded book.
		EBookSystemLogic logic = EBookSystemLogic.getInstance(context);
		logic.setCurLearnKnowledgeSubjectIdById(context, "english");
		logic.setCurLearnKnowledgeCollectionIdById(context, book);
		logic.loadSystemDefinedKnowledgeCollectionDetail(context, logic.getCurKnowledgeCollection(context));
		// The component path is the book id followed by the unit id, the same pair the outline
		// screen would hand over.
		logic.setCurLearnComponentIds(context, Arrays.asList(book, unit));
		logic.setCurLearnLessonId(context, 0);
	}

	private Activity startList() {
		return AppRunner.start(new Intent(context, EnglishWordListActivity.class));
	}

	/** 在列表里点这个单词，打开它的详情 */
	private Activity openDetail(String word) {
		// Loop walks the list's child rows until the word text matches; it has no bound, so the
		// word must belong to the current lesson and have a laid-out row, which the h2000dp screen
		// in @Config makes room for.
		Activity list = startList();
		ListView words = (ListView) list.findViewById(R.id.english_word_list);
		int position = 0;
		while (!word.equals(((TextView) words.getChildAt(position).findViewById(R.id.english_word_word)).getText().toString())) {
			position++;
		}
		words.performItemClick(words.getChildAt(position), position, position);
		Activity detail = AppRunner.startNext(list);
		// Tapping a row starts the detail activity, which AppRunner.startNext then builds from the
		// list's started intent.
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
		// A controller is kept here so the list can be paused, stopped and destroyed by hand
		// later, which is when the learned marks are saved.
		ActivityController<EnglishWordListActivity> controller = Robolectric.buildActivity(EnglishWordListActivity.class).setup();
		Activity list = controller.get();
		List<String> texts = AppRunner.texts(list);
		assertTrue(texts.containsAll(Arrays.asList("abandon", "v. 放弃", "ability", "n. 能力", "abroad", "Unit 1", "分组 1")));
		// absence belongs to a later part of the book, so it must not appear among Unit 1 lesson
		// 1's words.
		assertFalse(texts.contains("absence"));
		list.findViewById(R.id.english_word_list_fragment_exercise_text).performClick();
		assertEquals(EnglishWordExerciseActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// The hide toggle removes the meaning lines but keeps the words, so abandon stays while
		// "v. 放弃" goes.
		list.findViewById(R.id.english_word_list_fragment_operation_bar_hide_text).performClick();
		AppRunner.settle();
		assertFalse(AppRunner.texts(list).contains("v. 放弃"));
		assertTrue(AppRunner.texts(list).contains("abandon"));

		ListView words = (ListView) list.findViewById(R.id.english_word_list);
		// Row 0 is abandon; its flag marks it as learned, and the row only leaves the list once
		// the one-second idle has run the fade.
		words.getChildAt(0).findViewById(R.id.english_word_flag_image).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // 淡出动画结束
		assertFalse(AppRunner.texts(list).contains("abandon"));
		list.findViewById(R.id.common_back_text).performClick();
		controller.pause().stop().destroy(); // 离开列表时保存学习记录

		AppRunner.restart();
		// The restart clears the selection made in the @Before method, so openUnit1 is called
		// again to reach the same lesson.
		openUnit1();
		Activity again = startList();
		assertFalse(AppRunner.texts(again).contains("abandon"));
		assertTrue(AppRunner.texts(again).contains("ability"));
		TextView learnedToggle = (TextView) again.findViewById(R.id.english_word_list_fragment_operation_bar_learned_text);
		// After the restart abandon is still hidden, and the toggle's label offers to show learned
		// words; tapping it flips the label and brings abandon back.
		assertEquals("显示已会单词", learnedToggle.getText().toString());
		learnedToggle.performClick();
		AppRunner.settle();
		assertTrue(AppRunner.texts(again).contains("隐藏已会单词"));
		assertTrue(AppRunner.texts(again).contains("abandon"));
	}

	@Test
	public void detailTabsShowTheWordAndNextMovesOn() {
		Activity detail = openDetail("abandon");
		List<String> texts = AppRunner.texts(detail);
		// The detail screen shows the word with its three tab titles plus the meaning, English
		// definition, word distinction and memory aid of abandon.
		assertTrue(texts.containsAll(Arrays.asList("abandon", "释义例句", "真题例句", "词义辨析", "放弃", "to give up completely",
				"abandon 指彻底放弃；desert 指背弃应尽的责任；quit 指停止正在做的事", "a+band(约束)：摆脱约束，放弃")));
		assertTrue(texts.contains("Some people abandon their plans too early.(2005英语一 Text 2)"));

		// The footer's forward layout moves to the next word of the lesson in the same activity,
		// so the texts are read again after settle.
		detail.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout).performClick();
		AppRunner.settle();
		texts = AppRunner.texts(detail);
		assertTrue(texts.containsAll(Arrays.asList("ability", "能力", "the power or skill to do something")));
		// Neither abandon's meaning nor its word-distinction tab title may stay once ability is
		// shown.
		assertFalse(texts.contains("放弃") || texts.contains("词义辨析"));
	}

	@Test
	public void theFlagSwitchesTheSoundmarkBetweenUSAndUK() {
		// The multi-meaning book is used because its word bear has different US and UK soundmarks.
		openUnit("kaoyan_word_multi_mean", "multi_unit1");
		Activity detail = openDetail("bear");
		TextView soundmark = (TextView) detail.findViewById(R.id.english_word_soundmark);
		// The US soundmark is shown first, and each tap on the flag image swaps to the other one,
		// so two taps return to [ber].
		assertEquals("[ber]", soundmark.getText().toString());
		detail.findViewById(R.id.english_word_soundmark_country_image).performClick();
		assertEquals("[beə(r)]", soundmark.getText().toString());
		detail.findViewById(R.id.english_word_soundmark_country_image).performClick();
		assertEquals("[ber]", soundmark.getText().toString());
	}

	@Test
	public void thePlayIconPlaysTheWordsVoice() {
		String url = "http://media.example/voice/us/abandon.mp3";
		// ShadowMediaPlayer only accepts data sources that were registered with media info, so the
		// expected voice address is added before anything plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo());
		AtomicReference<MediaPlayer> player = new AtomicReference<MediaPlayer>();
		// The create listener captures whichever MediaPlayer the app builds, since the test has no
		// other handle on it.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(created));
		ListView words = (ListView) startList().findViewById(R.id.english_word_list);
		words.getChildAt(0).findViewById(R.id.english_word_sound_play_image).performClick();
		// Waits until a player exists and has a data source, within the 5000 limit passed to
		// AppRunner.waitFor, and only then compares the source.
		assertTrue(AppRunner.waitFor(() -> player.get() != null && shadowOf(player.get()).getDataSource() != null, 5000));
		assertEquals(DataSource.toDataSource(url), shadowOf(player.get()).getDataSource());
	}

	@Test
	public void theWeikeTabPlaysTheWordsVideo() {
		Activity detail = openDetail("abandon");
		ArrayList<View> tabs = new ArrayList<View>();
		// The micro-lesson tab is found by its visible text rather than by an id, and the first
		// match is clicked.
		detail.getWindow().getDecorView().findViewsWithText(tabs, "微课", View.FIND_VIEWS_WITH_TEXT);
		tabs.get(0).performClick();
		AppRunner.settle();
		// The video image in the micro-lesson tab starts the full-screen player, whose VideoView
		// must get the word's video address.
		detail.findViewById(R.id.english_word_detail_word_video_image).performClick();
		Activity video = AppRunner.startNext(detail);
		assertTrue(video instanceof FullScreenVideoActivity);
		assertEquals("http://media.example/weike/abandon.mp4", shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoPath());
	}

	@Test
	public void aTwoLessonUnitSwitchesLessonsAndNextCrossesIntoTheSecond() {
		openUnit("kaoyan_word_multi_mean", "multi_unit1");
		Activity list = startList();
		ListView words = (ListView) list.findViewById(R.id.english_word_list);
		// This unit's lesson list has a header row before its lessons, so child 1 is lesson 1 and
		// child 2 is lesson 2, as the inline comments mark.
		ExpandableListView lessons = (ExpandableListView) list.findViewById(R.id.english_word_list_select_lesson_list);
		assertTrue(AppRunner.texts(list).containsAll(Arrays.asList("address", "分组 1", "分组 2")));
		lessons.performItemClick(lessons.getChildAt(2), 2, 2); // 分组 2
		AppRunner.settle();
		// Lesson 2 holds one word, well, and switching back to lesson 1 restores its ten words.
		assertEquals(1, words.getAdapter().getCount());
		assertTrue(AppRunner.texts(list).contains("well"));
		lessons.performItemClick(lessons.getChildAt(1), 1, 1); // 分组 1
		AppRunner.settle();
		assertEquals(10, words.getAdapter().getCount());

		// 第一课最后一个词的下一词是第二课的第一个词
		View last = words.getAdapter().getView(9, null, words);
		assertEquals("train", ((TextView) last.findViewById(R.id.english_word_word)).getText().toString());
		words.performItemClick(last, 9, 9);
		Activity detail = AppRunner.startNext(list);
		// Forward from train, the last word of lesson 1, shows well and its meaning 井 from lesson
		// 2 instead of stopping.
		detail.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout).performClick();
		AppRunner.settle();
		assertTrue(AppRunner.texts(detail).containsAll(Arrays.asList("well", "井")));
	}

	@Test
	public void previousAndNextStopAtTheLessonBoundary() {
		// abandon is the first word of Unit 1 lesson 1, so its backward control is invisible while
		// the neighbouring word ability is still shown.
		Activity first = openDetail("abandon");
		assertEquals(View.INVISIBLE, first.findViewById(R.id.english_word_detail_fragment_footer_bar_backward_layout).getVisibility());
		assertTrue(AppRunner.texts(first).contains("ability"));

		Activity last = openDetail("abroad");
		// abroad is the last word of that lesson, so forward is invisible; stepping back to
		// ability makes forward visible again.
		assertEquals(View.INVISIBLE, last.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout).getVisibility());
		last.findViewById(R.id.english_word_detail_fragment_footer_bar_backward_layout).performClick();
		AppRunner.settle();
		assertTrue(AppRunner.texts(last).contains("ability"));
		assertEquals(View.VISIBLE, last.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout).getVisibility());
	}
}
