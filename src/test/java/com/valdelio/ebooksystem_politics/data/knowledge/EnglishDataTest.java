/*
 * Loads the English subject's two word books through EBookSystemLogic. For each book it checks the
 * phase, that the root component has two units, and, for one unit, the words of lesson 0 in order,
 * each with a Chinese meaning, a non-empty mnemonic, and as many exercises as its basic info
 * declares. Last, a search with a capitalized word must still find the word's knowledge id.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 英语数据：两本书按轮次载入，单元和单词（释义、扩展信息、习题）都读得出来
 */
@RunWith(RobolectricTestRunner.class)
public class EnglishDataTest {

	@Test
	public void bothBooksLoadWithUnitsWordsAndExercises() {
		Context context = RuntimeEnvironment.getApplication();
		EBookSystemLogic logic = EBookSystemLogic.getInstance(context);
		assertTrue(logic.setCurLearnKnowledgeSubjectIdById(context, "english"));
		assertEquals(2, logic.getKnowledgeSubject(context, "english").phaseNum);

		// Each row holds the collection id, the expected phase, the unit to select and the
		// expected words in order.
		String[][] books = { { "kaoyan_word_whole", "1", "whole_unit1", "abandon,ability,abroad" },
				{ "kaoyan_word_multi_mean", "2", "multi_unit2", "novel,present" } };
		for (String[] book : books) {
			KnowledgeCollection collection = logic.getKnowledgeCollectionById(context, "english", book[0]);
			assertEquals(Integer.parseInt(book[1]), collection.getPhase());
			assertTrue(logic.loadSystemDefinedKnowledgeCollectionDetail(context, collection));
			assertEquals(book[0], collection.getRootComponent().id);
			assertEquals(2, collection.getRootComponent().subComponents.size());

			logic.setCurLearnKnowledgeCollectionIdById(context, book[0]);
			// The component path runs from the book root down to the unit; lesson 0 is that unit's
			// first lesson.
			logic.setCurLearnComponentIds(context, Arrays.asList(book[0], book[2]));
			logic.setCurLearnLessonId(context, 0);
			List<String> words = new LinkedList<String>();
			for (EnglishWord word : logic.getCurLearnEnglishWordsInCurLesson(context)) {
				words.add(word.basicInfo.word);
				assertTrue(word.basicInfo.meanings.get(0).meaningCN.length() > 0);
				assertTrue(logic.loadEnglishWordExtendInfo(context, word));
				assertTrue(word.extendInfo.mnemonic.length() > 0);
				assertTrue(logic.loadEnglishWordExerciseInfo(context, word));
				assertEquals(word.basicInfo.exerciseNum, word.exerciseInfo.exercises.size());
			}
			assertEquals(book[3], String.join(",", words));
		}
		assertEquals("w0101", logic.searchWordInKnowledges(context, "Address").basicInfo.knowledgeId);
	}
}
