/*
 * UI tests for the English reading screen and two video screens. The reading content starts with
 * one child, the article; the first click on the question tab adds the question list as a second
 * child and hides the article, and the article tab swaps them back. Recreating the activity must
 * not leave more than these two children, and the word button opens a lookup screen. The video
 * screens must pass the URL from their intent extras to their VideoView, and the full-screen one
 * must play again after the app returns from the background.
 */
package com.valdelio.ebooksystem_politics.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.ui.english.EnglishExerciseReadingActivity;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordSearchActivity;
import com.valdelio.ebooksystem_politics.ui.mediaplay.FullScreenVideoActivity;
import com.valdelio.ebooksystem_politics.ui.mediaplay.GeneralVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** 阅读页的两个标签(旋转屏幕后不重复)和速查入口；两个视频页把给定的地址交给VideoView */
@RunWith(RobolectricTestRunner.class)
public class ReadingAndVideoTest {

	@Test
	public void readingTabsSwitchAndWordButtonOpensLookup() {
		Activity reading = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), EnglishExerciseReadingActivity.class));
		ViewGroup content = (ViewGroup) reading.findViewById(R.id.english_reading_content_wrap);
		// At start only the article is built; the question list is added on the first click of the
		// question tab.
		assertEquals(1, content.getChildCount());

		reading.findViewById(R.id.english_question_tab_container).performClick();
		// settle lets work posted by the click finish before the children are counted.
		AppRunner.settle();
		assertEquals(2, content.getChildCount());
		assertEquals(View.GONE, content.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());

		reading.findViewById(R.id.english_article_tab_container).performClick();
		AppRunner.settle();
		assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
		assertEquals(View.GONE, content.getChildAt(1).getVisibility());

		reading.findViewById(R.id.english_word_list_entrance_btn).performClick();
		// The button fires an intent; startNext runs that activity in the same task.
		Activity lookup = AppRunner.startNext(reading);
		assertTrue(lookup instanceof EnglishWordSearchActivity);
		assertTrue(AppRunner.texts(lookup).contains("Sama"));
	}

	@Test
	public void aRotationKeepsOneArticleAndOneQuestionList() {
		ActivityController<EnglishExerciseReadingActivity> controller = Robolectric.buildActivity(EnglishExerciseReadingActivity.class).setup();
		controller.get().findViewById(R.id.english_question_tab_container).performClick();
		AppRunner.settle();
		// recreate destroys the activity and builds it again, as a configuration change does;
		// after clicking the question tab both before and after, there must still be exactly two
		// children.
		controller.recreate();
		Activity reading = controller.get();
		reading.findViewById(R.id.english_question_tab_container).performClick();
		AppRunner.settle();
		ViewGroup content = (ViewGroup) reading.findViewById(R.id.english_reading_content_wrap);
		assertEquals(2, content.getChildCount());
		assertEquals(View.GONE, content.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());
	}

	@Test
	public void theFullScreenVideoPlaysAgainWhenTheUserComesBack() {
		Intent full = new Intent(RuntimeEnvironment.getApplication(), FullScreenVideoActivity.class);
		full.putExtra("video_url", "http://media.example/abandon.mp4");
		ActivityController<FullScreenVideoActivity> controller = Robolectric.buildActivity(FullScreenVideoActivity.class, full).setup();
		VideoView video = (VideoView) controller.get().findViewById(R.id.video_view);
		// pause and stop take the screen to the background; restart and resume bring it back.
		controller.pause().stop(); // 切到后台
		controller.restart().resume();
		// The test calls the listener the activity registered, with a null player, to signal that
		// the video is ready; the activity must start playback from that callback.
		shadowOf(video).getOnPreparedListener().onPrepared(null); // 视频重新准备好
		assertTrue(video.isPlaying());
	}

	@Test
	public void videoScreensPlayTheGivenUrl() {
		Intent full = new Intent(RuntimeEnvironment.getApplication(), FullScreenVideoActivity.class);
		full.putExtra("video_url", "http://media.example/abandon.mp4");
		Activity fullScreen = AppRunner.start(full);
		// The full-screen activity reads the video_url extra and hands it to VideoView as a path.
		assertEquals("http://media.example/abandon.mp4",
				shadowOf((VideoView) fullScreen.findViewById(R.id.video_view)).getVideoPath());

		// The general video activity takes a VideoInfo extra, plays its url as a URI, and shows
		// the title and description as text.
		GeneralVideoActivity.VideoInfo info = new GeneralVideoActivity.VideoInfo();
		info.title = "考研英语导学";
		info.url = "http://media.example/english-intro.mp4";
		info.desc = "词汇怎么背";
		Intent general = new Intent(RuntimeEnvironment.getApplication(), GeneralVideoActivity.class);
		general.putExtra("video", info);
		Activity video = AppRunner.start(general);
		assertEquals("http://media.example/english-intro.mp4",
				shadowOf((VideoView) video.findViewById(R.id.videoView1)).getVideoURIString());
		assertTrue(AppRunner.texts(video).contains("考研英语导学"));
		assertTrue(AppRunner.texts(video).contains("词汇怎么背"));
	}
}
