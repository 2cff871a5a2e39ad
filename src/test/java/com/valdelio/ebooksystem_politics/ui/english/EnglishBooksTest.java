/*
 * Walks the English book screens of the app through Robolectric, from the entrance list, book
 * outlines and learn methods to the main portal, main menu and English portal popups. The helpers
 * start activities through AppRunner, lay a screen out at a fixed 480 by 3000 size so lists create
 * their rows, and tap rows by adapter position the way a user would. Several tests chain them:
 * entrance to outline to a unit's learn-method page to a word list or exercise. Current-book and
 * method choices made along the way are kept by the app, so some tests restart first and one
 * checks that a choice survives a restart.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.data.downloader.DownloadActivity;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.ui.english.EnglishEntranceActivity;
import com.valdelio.ebooksystem_politics.ui.english.EnglishPortalActivity;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordLearnMethodActivity;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordListActivity;
import com.valdelio.ebooksystem_politics.ui.english.StudyPlanActivity;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeCollectionOutlineActivity;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeWebPageActivity;
import com.valdelio.ebooksystem_politics.ui.knowledge.UserDefinedKnowledgeCollectionActivity;
import com.valdelio.ebooksystem_politics.ui.main.MainMenuActivity;
import com.valdelio.ebooksystem_politics.ui.main.MainPortalActivity;
import com.valdelio.ebooksystem_politics.ui.main.UpdateActivity;
import com.valdelio.ebooksystem_politics.ui.test.TestActivity;
import com.valdelio.ebooksystem_politics.ui.user.UserChargeActivity;
import com.valdelio.ebooksystem_politics.ui.user.UserLoginActivity;
import com.valdelio.ebooksystem_politics.ui.userguide.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 英语书籍：入口按轮次列书和真题、书的大纲、各学习方法的学习和测试(含重启后)、主界面书格和我的书籍、主菜单、英语主界面选课选课时(课时数变化后的课时表)
 */
@RunWith(RobolectricTestRunner.class)
public class EnglishBooksTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Activity start(Class<? extends Activity> cls) {
		return AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** 按屏幕大小排好界面（列表只为排好的行建视图） */
	private static View layOut(View screen) {
		// Pending main-thread work runs first so adapters have their data before the layout pass.
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getRootView();
		// Exact specs force the root to 480 by 3000 pixels whatever the content wants, so enough
		// list rows get views for the taps.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 3000);
		return root;
	}

	/** 像用户一样点列表的第position行 */
	private static void tap(View screen, int listId, int position) {
		View root = layOut(screen);
		AdapterView<?> list = (AdapterView<?>) root.findViewById(listId);
		// Child views only exist for laid-out rows, so the adapter position is turned into a child
		// index; for example position 5 with row 2 as the first visible gives child 3.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		AppRunner.settle();
	}

	private static Activity openBookFromEntrance(int phase) {
		Activity entrance = start(EnglishEntranceActivity.class);
		ExpandableListView books = (ExpandableListView) entrance.findViewById(R.id.book_list_view);
		// Round n is group n - 1, and its first book is child 0; the flat position counts the
		// group rows and expanded children above it.
		tap(books, R.id.book_list_view, books.getFlatListPosition(ExpandableListView.getPackedPositionForChild(phase - 1, 0)));
		return AppRunner.startNext(entrance);
	}

	private static String wordList() {
		// The joined string of all texts lets callers test for a word with one contains call.
		return AppRunner.texts(start(EnglishWordListActivity.class)).toString();
	}

	@Test
	public void entranceListsTheBooksUnderTheirPhases() {
		Activity entrance = start(EnglishEntranceActivity.class);
		layOut(entrance.getWindow().getDecorView());
		List<String> texts = AppRunner.texts(entrance);
		// The books must appear under their rounds in this order, with the past-exam row after the
		// round 2 book.
		int phase1 = texts.indexOf("第1轮"), book1 = texts.indexOf("考研英语词汇");
		int phase2 = texts.indexOf("第2轮"), book2 = texts.indexOf("考研熟词僻义"), exam = texts.indexOf("考研英语真题");
		assertTrue(texts.toString(), 0 <= phase1 && phase1 < book1 && book1 < phase2 && phase2 < book2 && book2 < exam);
		// The user's own books are not listed on the entrance.
		assertFalse(texts.contains("我的书籍"));

		// 真题一行打开真题年份页
		ExpandableListView books = (ExpandableListView) entrance.findViewById(R.id.book_list_view);
		// Child 1 of group 1 is the past-exam row, which opens a web page with the year list path
		// instead of an outline.
		tap(books, R.id.book_list_view, books.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)));
		Intent page = shadowOf(entrance).getNextStartedActivity();
		assertEquals(KnowledgeWebPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("file:///android_asset/web/english/real_exam/year_list_page", page.getStringExtra("path"));
	}

	@Test
	public void aBookOutlineListsItsUnits() {
		Activity outline = openBookFromEntrance(2);
		assertEquals(KnowledgeCollectionOutlineActivity.class, outline.getClass());
		List<String> texts = AppRunner.texts(outline);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("考研熟词僻义", "Unit 1", "Unit 2")));
	}

	/** 书(第phase轮的第一本) → 大纲的第row个单元 → 学习方法页 */
	private static ActivityController<EnglishWordLearnMethodActivity> openMethods(int phase, int row) {
		Activity outline = openBookFromEntrance(phase);
		tap(outline.getWindow().getDecorView(), R.id.knowledge_collection_outline_list, row);
		// The learn-method activity is built from the intent the outline started, and setup makes
		// it ready to be tapped.
		return Robolectric.buildActivity(EnglishWordLearnMethodActivity.class, shadowOf(outline).getNextStartedActivity()).setup();
	}

	/** 学习方法页上第group个方法的"学习"(child 0)或"测试"(child 1) */
	private static Activity openMethod(Activity method, int group, int child) {
		// Each method takes three rows, a title then 学习 and 测试, so group 1's test row is 3 * 1 + 1
		// + 1 = 5.
		tap(method.getWindow().getDecorView(), R.id.english_word_learn_method_list, 3 * group + 1 + child);
		return AppRunner.startNext(method);
	}

	@Test
	public void eachLearnMethodGivesTheUnitsWordsAndQuestions() {
		AppRunner.restart();
		// Each entry holds the round, a word of the book's Unit 2 and a word of its Unit 1; row 1
		// of the outline is Unit 2.
		String[][] books = { { "1", "absence", "abandon" }, { "2", "novel", "address" } };
		for (String[] book : books) {
			Activity method = openMethods(Integer.parseInt(book[0]), 1).get();
			// Whichever book is opened, both book methods are listed, followed by the 学习方法 text.
			assertEquals(Arrays.asList("按单元学考研英语词汇", "学习", "测试", "按单元学考研熟词僻义", "学习", "测试", "学习方法"), AppRunner.texts(method));
			for (int group = 0; group < 2; group++) {
				// Both methods must give Unit 2's words only, and their tests open at question 1
				// of 3 for Unit 2.
				String words = AppRunner.texts(openMethod(method, group, 0)).toString();
				assertTrue(words, words.contains(book[1]) && !words.contains(book[2]));
				Activity exercise = openMethod(method, group, 1);
				assertTrue(AppRunner.texts(exercise).toString(), AppRunner.texts(exercise).containsAll(Arrays.asList("Unit 2", "1/3")));
			}
		}
	}

	@Test
	public void theRememberedMethodGivesTheUnitsWordsAfterARestart() {
		ActivityController<EnglishWordLearnMethodActivity> method = openMethods(1, 1);
		openMethod(method.get(), 0, 0);
		// The controller is paused and stopped but not destroyed, and this is enough for the
		// chosen method to be saved.
		method.pause().stop(); // 离开时保存学习记录

		AppRunner.restart();
		// After the restart the same path must give Unit 2's words again.
		String words = AppRunner.texts(openMethod(openMethods(1, 1).get(), 0, 0)).toString();
		assertTrue(words, words.contains("absence"));
	}

	@Test
	public void theMethodPathEndsTheLastUnitInTheComponentResult() {
		AppRunner.restart();
		// Unit 1 is opened with a method first, so when Unit 2, the last unit, is practised its
		// end result screen is reached.
		openMethod(openMethods(1, 0).get(), 0, 0); // 先在 Unit 1 选好学习方法
		Activity exercise = openMethod(openMethods(1, 1).get(), 0, 1);
		// Answers with the first option and moves on until the exercise starts another activity;
		// the loop has no other bound.
		while (shadowOf(exercise).peekNextStartedActivity() == null) {
			((ViewGroup) exercise.findViewById(R.id.english_word_exercise_detail_fragment_options_layout)).getChildAt(0).performClick();
			exercise.findViewById(R.id.english_word_exercise_detail_fragment_next_text).performClick();
		}
		assertTrue(AppRunner.texts(AppRunner.startNext(exercise)).contains("恭喜! Unit 2练习已结束!"));
	}

	@Test
	public void portalGridShowsTheBooksAndATapOpensTheOutline() {
		Activity portal = start(MainPortalActivity.class);
		List<String> texts = AppRunner.texts(portal);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("考研英语词汇", "考研熟词僻义", "我的书籍")));
		// Grid cell 1 is the second book, whose outline lists its units; cell 2 is the user's
		// books entry.
		tap(portal.getWindow().getDecorView(), R.id.main_portal_grid_view, 1);
		Activity outline = AppRunner.startNext(portal);
		assertEquals(KnowledgeCollectionOutlineActivity.class, outline.getClass());
		assertTrue(AppRunner.texts(outline).containsAll(Arrays.asList("考研熟词僻义", "Unit 1", "Unit 2")));

		// 我的书籍打开生词本和单词本页
		portal = start(MainPortalActivity.class);
		tap(portal.getWindow().getDecorView(), R.id.main_portal_grid_view, 2);
		Activity myBooks = AppRunner.startNext(portal);
		assertEquals(UserDefinedKnowledgeCollectionActivity.class, myBooks.getClass());
		// The word book row shows a count after its name, so only the prefix is checked.
		assertTrue(AppRunner.texts(myBooks).stream().anyMatch(t -> t.startsWith("生词本 (")));
	}

	@Test
	public void eachMenuRowOpensItsScreen() {
		Activity menu = start(MainMenuActivity.class);
		// Menu rows map in order to these eight screens.
		List<Class<?>> screens = Arrays.<Class<?>>asList(UserLoginActivity.class, UserChargeActivity.class, StudyPlanActivity.class,
				EnglishEntranceActivity.class, UpdateActivity.class, UserGuideActivity.class, DownloadActivity.class, TestActivity.class);
		for (int row = 0; row < screens.size(); row++) {
			tap(menu.getWindow().getDecorView(), R.id.main_menu_list, row);
			assertEquals(screens.get(row).getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void choosingCourseAndLessonInTheEnglishPortalChangesTheWordList() {
		// Opening the round 1 and then the round 2 book leaves the second as the current book, so
		// the word list shows address.
		openBookFromEntrance(1);
		openBookFromEntrance(2);
		assertTrue(wordList().contains("address"));

		Activity portal = start(EnglishPortalActivity.class);
		portal.findViewById(R.id.english_portal_fragment_header_title).performClick();
		// The course and lesson choices are each made in a popup, reached through the latest popup
		// window.
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.english_portal_select_course_grid_view, 0);
		portal.findViewById(R.id.english_portal_fragment_select_lesson).performClick();
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.english_portal_select_lesson_grid_view, 0);
		assertEquals("考研英语词汇", EBookSystemLogic.getInstance(context).getCurKnowledgeCollectionDisplayName(context));

		// Grid cell 1 of the English portal opens the word list, which now belongs to the first
		// book.
		tap(portal.getWindow().getDecorView(), R.id.english_portal_grid_view, 1);
		assertEquals(EnglishWordListActivity.class, AppRunner.startNext(portal).getClass());
		String words = wordList();
		assertTrue(words, words.contains("abandon") && !words.contains("address"));
	}

	@Test
	public void aNewLessonCountReachesTheShownLessonGrid() {
		Activity portal = start(EnglishPortalActivity.class);
		View lessons = LayoutInflater.from(portal).inflate(R.layout.english_portal_fragment_select_lesson, null);
		portal.addContentView(lessons, new ViewGroup.LayoutParams(480, 850)); // 页面只在窗口里建课时表
		// The page starts with one lesson, and setTotalLessonNum must refresh the grid that is
		// already shown to three cells.
		EnglishPortalSelectLessonPage page = new EnglishPortalSelectLessonPage(portal, 1);
		page.init(lessons);
		assertEquals(1, ((AdapterView<?>) layOut(lessons).findViewById(R.id.english_portal_select_lesson_grid_view)).getCount());
		page.setTotalLessonNum(3);
		assertEquals(3, ((AdapterView<?>) layOut(lessons).findViewById(R.id.english_portal_select_lesson_grid_view)).getCount());
	}

	@Test
	public void theFirstCourseChoiceInTheEnglishPortalGivesLessonsWordsAndQuestions() {
		AppRunner.restart();
		Activity portal = start(EnglishPortalActivity.class);
		portal.findViewById(R.id.english_portal_fragment_header_title).performClick();
		View courses = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		AdapterView<?> grid = (AdapterView<?>) layOut(courses).findViewById(R.id.english_portal_select_course_grid_view);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Each item view is built from the adapter so all course names are read, not only the
			// laid-out ones.
			names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.english_portal_select_course_grid_item_text_view)).getText().toString());
		}
		// 课程只有书(和用户的生词本), 没有真题、我的书籍和学习方法
		assertEquals(Arrays.asList("考研英语词汇", "考研熟词僻义", "生词本"), names);
		tap(courses, R.id.english_portal_select_course_grid_view, 0);

		portal.findViewById(R.id.english_portal_fragment_select_lesson).performClick();
		View lessons = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The first book has a single lesson; grid cell 1 then opens its word list and cell 0 its
		// exercise at question 1 of 7.
		assertEquals(1, ((AdapterView<?>) layOut(lessons).findViewById(R.id.english_portal_select_lesson_grid_view)).getCount());
		tap(portal.getWindow().getDecorView(), R.id.english_portal_grid_view, 1);
		assertTrue(AppRunner.texts(AppRunner.startNext(portal)).contains("abandon"));
		tap(portal.getWindow().getDecorView(), R.id.english_portal_grid_view, 0);
		assertTrue(AppRunner.texts(AppRunner.startNext(portal)).contains("1/7"));
	}
}
