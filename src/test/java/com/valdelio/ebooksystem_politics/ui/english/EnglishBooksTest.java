package com.valdelio.ebooksystem_politics.ui.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.data.downloader.DownloadActivity;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.ui.english.EnglishEntranceActivity;
import com.valdelio.ebooksystem_politics.ui.english.EnglishPortalActivity;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordLearnMethodActivity;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordListActivity;
import com.valdelio.ebooksystem_politics.ui.english.StudyPlanActivity;
import com.valdelio.ebooksystem_politics.ui.english.exercise.EnglishWordExerciseActivity;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeCollectionOutlineActivity;
import com.valdelio.ebooksystem_politics.ui.main.MainMenuActivity;
import com.valdelio.ebooksystem_politics.ui.main.MainPortalActivity;
import com.valdelio.ebooksystem_politics.ui.main.UpdateActivity;
import com.valdelio.ebooksystem_politics.ui.test.TestActivity;
import com.valdelio.ebooksystem_politics.ui.user.UserChargeActivity;
import com.valdelio.ebooksystem_politics.ui.user.UserLoginActivity;
import com.valdelio.ebooksystem_politics.ui.userguide.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * 英语书籍：入口按轮次列书、书的大纲、单元学习、主界面书格、主菜单、英语主界面选课选课时
 */
@RunWith(RobolectricTestRunner.class)
public class EnglishBooksTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Activity start(Class<? extends Activity> cls) {
		return AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** 按屏幕大小排好界面（列表只为排好的行建视图） */
	private static View layOut(View screen) {
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 3000);
		return root;
	}

	/** 像用户一样点列表的第position行 */
	private static void tap(View screen, int listId, int position) {
		View root = layOut(screen);
		AdapterView<?> list = (AdapterView<?>) root.findViewById(listId);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		AppRunner.settle();
	}

	private static Activity openBookFromEntrance(int phase) {
		Activity entrance = start(EnglishEntranceActivity.class);
		ExpandableListView books = (ExpandableListView) entrance.findViewById(R.id.book_list_view);
		tap(books, R.id.book_list_view, books.getFlatListPosition(ExpandableListView.getPackedPositionForChild(phase - 1, 0)));
		return AppRunner.startNext(entrance);
	}

	private static String wordList() {
		return AppRunner.texts(start(EnglishWordListActivity.class)).toString();
	}

	@Test
	public void entranceListsTheBooksUnderTheirPhases() {
		Activity entrance = start(EnglishEntranceActivity.class);
		layOut(entrance.getWindow().getDecorView());
		List<String> texts = AppRunner.texts(entrance);
		int phase1 = texts.indexOf("第1轮"), book1 = texts.indexOf("考研英语词汇");
		int phase2 = texts.indexOf("第2轮"), book2 = texts.indexOf("考研熟词僻义");
		assertTrue(texts.toString(), 0 <= phase1 && phase1 < book1 && book1 < phase2 && phase2 < book2);
	}

	@Test
	public void aBookOutlineListsItsUnits() {
		Activity outline = openBookFromEntrance(2);
		assertEquals(KnowledgeCollectionOutlineActivity.class, outline.getClass());
		List<String> texts = AppRunner.texts(outline);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("考研熟词僻义", "Unit 1", "Unit 2")));
	}

	@Test
	public void learnOnAUnitOpensTheWordListWithItsWords() {
		Activity outline = openBookFromEntrance(1);
		tap(outline.getWindow().getDecorView(), R.id.knowledge_collection_outline_list, 1);
		Activity method = AppRunner.startNext(outline);
		assertEquals(EnglishWordLearnMethodActivity.class, method.getClass());
		// 第一个学习方法下的"学习"(第0行的第0个子行)打开单词列表, 列出该单元的词
		tap(method.getWindow().getDecorView(), R.id.english_word_learn_method_list, 1);
		Activity list = AppRunner.startNext(method);
		assertEquals(EnglishWordListActivity.class, list.getClass());
		String words = AppRunner.texts(list).toString();
		assertTrue(words, words.contains("absence") && !words.contains("abandon"));
		// "测试"打开单词练习
		tap(method.getWindow().getDecorView(), R.id.english_word_learn_method_list, 2);
		assertEquals(EnglishWordExerciseActivity.class.getName(), shadowOf(method).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void portalGridShowsTheBooksAndATapOpensTheOutline() {
		Activity portal = start(MainPortalActivity.class);
		List<String> texts = AppRunner.texts(portal);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("考研英语词汇", "考研熟词僻义")));
		tap(portal.getWindow().getDecorView(), R.id.main_portal_grid_view, 1);
		Activity outline = AppRunner.startNext(portal);
		assertEquals(KnowledgeCollectionOutlineActivity.class, outline.getClass());
		assertTrue(AppRunner.texts(outline).containsAll(Arrays.asList("考研熟词僻义", "Unit 1", "Unit 2")));
	}

	@Test
	public void eachMenuRowOpensItsScreen() {
		Activity menu = start(MainMenuActivity.class);
		List<Class<?>> screens = Arrays.<Class<?>>asList(UserLoginActivity.class, UserChargeActivity.class, StudyPlanActivity.class,
				EnglishEntranceActivity.class, UpdateActivity.class, UserGuideActivity.class, DownloadActivity.class, TestActivity.class);
		for (int row = 0; row < screens.size(); row++) {
			tap(menu.getWindow().getDecorView(), R.id.main_menu_list, row);
			assertEquals(screens.get(row).getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void choosingCourseAndLessonInTheEnglishPortalChangesTheWordList() {
		openBookFromEntrance(1);
		openBookFromEntrance(2);
		assertTrue(wordList().contains("address"));

		Activity portal = start(EnglishPortalActivity.class);
		portal.findViewById(R.id.english_portal_fragment_header_title).performClick();
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.english_portal_select_course_grid_view, 0);
		portal.findViewById(R.id.english_portal_fragment_select_lesson).performClick();
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.english_portal_select_lesson_grid_view, 0);
		assertEquals("考研英语词汇", EBookSystemLogic.getInstance(context).getCurKnowledgeCollectionDisplayName(context));

		tap(portal.getWindow().getDecorView(), R.id.english_portal_grid_view, 1);
		assertEquals(EnglishWordListActivity.class, AppRunner.startNext(portal).getClass());
		String words = wordList();
		assertTrue(words, words.contains("abandon") && !words.contains("address"));
	}
}
