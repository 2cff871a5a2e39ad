/*
 * Drives the English quick-lookup popup and the user-made word books end to end in Robolectric.
 * The lookup helper turns a word into the popup's intent by searching it in the loaded knowledge
 * data, and the add-to-book helper chains popup, add screen and book choice the way a user would.
 * The tests then check the popup's buttons and that words saved into a new book show under that
 * book, with the right count, after an app restart. Each test runs between two AppRunner.restart
 * calls with English chosen as the current subject.
 */
package com.valdelio.ebooksystem_politics.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordAddToKnowledgeCollectionActivity;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordSearchActivity;
import com.valdelio.ebooksystem_politics.ui.english.detail.EnglishWordListDetailActivity;
import com.valdelio.ebooksystem_politics.ui.knowledge.UserDefinedKnowledgeCollectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** 单词速查弹出页的按钮；把单词加入新建的单词本，生词本页列出各本书和其中的单词 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WordBooksAndLookupTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void chooseEnglish() {
		// Restarting before choosing the subject means the subject choice below is made on the
		// state that restart leaves, not on one left by an earlier test class.
		AppRunner.restart();
		// The word search in lookup goes through this subject, so it has to be set before any
		// popup is built.
		EBookSystemLogic.getInstance(context).setCurLearnKnowledgeSubjectIdById(context, "english");
	}

	/** 速查弹出页，显示数据集里的这个单词 */
	private ActivityController<EnglishWordSearchActivity> lookup(String word) {
		// The popup does not search by itself; it gets the already found EnglishWord object as the
		// "englishWord" extra.
		EnglishWord englishWord = EBookSystemLogic.getInstance(context).searchWordInKnowledges(context, word);
		Intent intent = new Intent(context, EnglishWordSearchActivity.class);
		intent.putExtra("englishWord", englishWord);
		// setup() runs create, start and resume, so the returned controller holds a fully shown
		// popup that the callers can later pause, stop and destroy.
		return Robolectric.buildActivity(EnglishWordSearchActivity.class, intent).setup();
	}

	/** 不把本测试的学习记录和词书留给同一JVM里后面的测试 */
	@After
	public void leave() {
		AppRunner.restart();
	}

	@Test
	public void lookupButtons() {
		// abandon comes with the part of speech and meaning line "v. 放弃", which the popup is
		// expected to show next to the word.
		Activity popup = lookup("abandon").get();
		assertTrue(AppRunner.texts(popup).containsAll(Arrays.asList("abandon", "v. 放弃")));

		// The add button starts the add-to-collection screen but leaves the popup open; only the
		// started intent is checked here.
		popup.findViewById(R.id.english_word_add_new_text).performClick();
		assertEquals(EnglishWordAddToKnowledgeCollectionActivity.class.getName(),
				shadowOf(popup).getNextStartedActivity().getComponent().getClassName());

		// The detail button both opens the word's detail screen and finishes the popup, so the
		// popup is checked as finishing before its next activity is started.
		popup.findViewById(R.id.english_word_search_goto_detail).performClick();
		assertTrue(popup.isFinishing());
		Activity detail = AppRunner.startNext(popup);
		assertTrue(detail instanceof EnglishWordListDetailActivity);
		// The detail screen splits the meaning from its part of speech, so it shows "放弃" rather
		// than the popup's "v. 放弃".
		assertTrue(AppRunner.texts(detail).containsAll(Arrays.asList("abandon", "放弃")));

		// A second popup for another word checks that the close button alone finishes the popup.
		Activity other = lookup("ability").get();
		other.findViewById(R.id.english_word_search_close).performClick();
		assertTrue(other.isFinishing());
	}

	/** 在速查页点收藏，在添加页里选（或先新建）单词本，确认 */
	private void addToBook(String word, String book, boolean create) {
		// Helper flow: the popup's add button starts the add screen, which is then built from that
		// very intent so its extras reach the real add screen.
		ActivityController<EnglishWordSearchActivity> popup = lookup(word);
		popup.get().findViewById(R.id.english_word_add_new_text).performClick();
		ActivityController<EnglishWordAddToKnowledgeCollectionActivity> add = Robolectric.buildActivity(
				EnglishWordAddToKnowledgeCollectionActivity.class, shadowOf(popup.get()).getNextStartedActivity()).setup();
		Activity addScreen = add.get();
		// When a new book is wanted, its name is typed and confirmed first, and settle lets the
		// book list refresh so the new name is among the screen's texts.
		if (create) {
			((EditText) addScreen.findViewById(R.id.english_word_add_to_book_create_new_text_edit)).setText(book);
			addScreen.findViewById(R.id.english_word_add_to_book_create_new_confirm).performClick();
			AppRunner.settle();
		}
		List<String> texts = AppRunner.texts(addScreen);
		assertTrue(texts.containsAll(Arrays.asList("生词本", book)));
		ListView books = (ListView) addScreen.findViewById(R.id.user_defined_book_list);
		// The row index assumes the book list's texts come in row order with 生词本 as row 0; for
		// example, 生词本 at text index 4 and 考研错词 at index 5 give row 1.
		int position = texts.indexOf(book) - texts.indexOf("生词本");
		books.performItemClick(books.getChildAt(position), position, position);
		// Confirming adds the word and finishes the add screen; both controllers are then torn
		// down so the next call starts from fresh activities.
		addScreen.findViewById(R.id.english_word_add_to_book_confirm_add_words).performClick();
		assertTrue(addScreen.isFinishing());
		add.pause().stop().destroy();
		popup.pause().stop().destroy();
	}

	@Test
	public void wordsAddedToANewBookShowInTheNewWordsScreenAfterRestart() {
		// Only the first call creates the book; the next two pick the existing one, which would
		// have to be listed already to be found in the texts.
		addToBook("abandon", "考研错词", true);
		addToBook("ability", "考研错词", false);
		addToBook("address", "考研错词", false); // 另一本书里的词，在它的数据文件里的位置与 abandon 的相同

		// Restarting before opening the books page checks that the book and its three words come
		// back from saved data, not from memory.
		AppRunner.restart();
		Activity books = AppRunner.start(new Intent(context, UserDefinedKnowledgeCollectionActivity.class));
		ExpandableListView list = (ExpandableListView) books.findViewById(R.id.user_defined_knowledge_collection_list);
		// Each group row shows its book name with its word count, so the built-in word book shows
		// zero and the new book shows all three words, address included.
		assertTrue(AppRunner.texts(books).containsAll(Arrays.asList("生词本 (0)", "考研错词 (3)")));
		// Group 1 is the new book; expanding it lays out its word rows for the text check.
		list.expandGroup(1);
		AppRunner.settle();
		assertTrue(AppRunner.texts(books).containsAll(Arrays.asList("abandon", "v. 放弃", "ability", "n. 能力", "address")));

		// Flat position 3 counts the two group rows and then abandon at 2, so it is ability; the
		// detail screen opened from it also shows abandon.
		list.performItemClick(list.getChildAt(3), 3, 0);
		Activity detail = AppRunner.startNext(books);
		assertTrue(detail instanceof EnglishWordListDetailActivity);
		assertTrue(AppRunner.texts(detail).containsAll(Arrays.asList("ability", "能力", "abandon")));
	}
}
