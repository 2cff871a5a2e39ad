/*
 * Drives the study-plan screen under Robolectric with the english subject and a five-word
 * collection selected. It sets the date picker first to a date in the past, where saving must be
 * refused, and then to a date four days ahead, checking the words-per-day text and the save toast.
 * Pausing and stopping the activity writes the learning record file, and a fresh launch must
 * restore both the date and the per-day count. Order matters: the collection is chosen before the
 * activity is built, and the file is read only after stop.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * 学习计划: 选完成日期, 显示每天要背的单词数, 保存后再进来仍是这个计划
 */
@RunWith(RobolectricTestRunner.class)
public class StudyPlanActivityTest {

	@Test
	public void chosenFinishDateGivesWordsPerDayAndIsKept() throws Exception {
		// The current subject and collection are stored on the shared logic singleton before
		// setup(), so the activity is created against the five-word collection.
		Application app = RuntimeEnvironment.getApplication();
		EBookSystemLogic logic = EBookSystemLogic.getInstance(app);
		logic.setCurLearnKnowledgeSubjectIdById(app, "english");
		logic.setCurLearnKnowledgeCollectionIdById(app, "kaoyan_word_whole"); // 5个单词

		// setup() takes the activity through create, start and resume, so its views can be looked
		// up at once. The controller is kept to drive pause and stop later.
		ActivityController<StudyPlanActivity> controller = Robolectric.buildActivity(StudyPlanActivity.class).setup();
		Activity plan = controller.get();
		DatePicker picker = (DatePicker) plan.findViewById(R.id.plan_choose_datepicker);

		// 过去的日期不能保存
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -2);
		// DatePicker.updateDate takes a zero-based month, the same as Calendar.MONTH, so the
		// Calendar fields pass straight through.
		picker.updateDate(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
		plan.findViewById(R.id.save_plan_btn).performClick();
		assertEquals("计划时间不能在今天之前", ShadowToast.getTextOfLatestToast());
		// A refused save leaves the activity open, so the same instance and picker are reused for
		// the valid date.
		assertTrue(!plan.isFinishing());

		// 4天后完成: 5个单词, 每天1个
		Calendar finish = Calendar.getInstance();
		finish.add(Calendar.DAY_OF_MONTH, 4);
		picker.updateDate(finish.get(Calendar.YEAR), finish.get(Calendar.MONTH), finish.get(Calendar.DAY_OF_MONTH));
		// The per-day text is checked before saving, so it must follow the picker's date change
		// itself, not the save.
		assertEquals("1", ((TextView) plan.findViewById(R.id.work_per_day_text)).getText().toString());
		plan.findViewById(R.id.save_plan_btn).performClick();
		assertEquals("计划设置成功", ShadowToast.getTextOfLatestToast());
		// A successful save only marks the activity finishing. Robolectric runs no lifecycle for
		// that, hence the explicit pause and stop below.
		assertTrue(plan.isFinishing());
		controller.pause().stop(); // 离开页面时写入学习记录
		// The record is read as UTF-8 text and must hold the finish date under the key formed as
		// subject#collection.
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "knowledge_learn_record").toPath()), "UTF-8")
				.contains("\"finish_date_map\":{\"english#kaoyan_word_whole\""));

		// 再次进入: 日期和每天的单词数都还在
		Activity again = AppRunner.start(new Intent(app, StudyPlanActivity.class));
		DatePicker againPicker = (DatePicker) again.findViewById(R.id.plan_choose_datepicker);
		assertEquals(finish.get(Calendar.DAY_OF_MONTH), againPicker.getDayOfMonth());
		assertEquals(finish.get(Calendar.MONTH), againPicker.getMonth());
		assertEquals("1", ((TextView) again.findViewById(R.id.work_per_day_text)).getText().toString());
	}
}
