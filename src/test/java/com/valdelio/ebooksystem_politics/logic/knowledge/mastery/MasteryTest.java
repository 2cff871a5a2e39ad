/*
 * Plain JUnit checks of the mastery model with no Android runtime. One test ages an Ebbinghaus
 * record by moving its memory time back and checks that the remember rate falls and that reading
 * it twice gives the same value. The other fills the RecommendManager singleton under two tags and
 * checks that each tag returns its own nodes, highest value first.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge.mastery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/**
 * 掌握程度：记忆率随时间下降，复习推荐按知识库(tag)分开取
 */
public class MasteryTest {

	@Test
	public void theRememberRateFallsWithTimeNotWithEachRead() {
		Ebbinghaus eb = new Ebbinghaus();
		eb.setTotalTestCount(2);
		eb.setRightTestCount(1);
		// The field is moved back in seconds, so two hours are 2 * 3600; with one right answer in
		// two tests the rate must then be below one half.
		eb.PrimaryMemoryTime -= 2 * 3600; // 两小时前做的题
		double rate = eb.getRememberRate();
		assertTrue(rate < 0.5);
		assertEquals(rate, eb.getRememberRate(), 0);
	}

	@Test
	public void eachTagGetsItsOwnRecommendationsAndReadingThemKeepsTheCount() {
		RecommendManager manager = RecommendManager.getInstance();
		for (int i = 0; i < 3; i++) {
			manager.insert(new RecommendNode("english#book_a", "a" + i, new Ebbinghaus(), i));
			manager.insert(new RecommendNode("english#book_b", "b" + i, new Ebbinghaus(), i));
		}
		manager.calRecommend();
		// Nodes were inserted with values 0 to 2, so asking book_a for two items from offset 0
		// gives a2 then a1, and reading them leaves its count at 3.
		assertEquals(Arrays.asList("a2", "a1"), manager.getRecommend("english#book_a", 0, 2));
		assertEquals(Arrays.asList("b2", "b1", "b0"), manager.getRecommend("english#book_b", 0, 3));
		assertEquals(3, manager.getRecommendCount("english#book_a"));
	}
}
