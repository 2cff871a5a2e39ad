/*
 * Inserts 10000 nodes whose weight -(i-5)^2 peaks at id 5, removes id 3, ranks them, and prints
 * the count, 9999, then the top 50 ids, starting with 5. It then ranks again and prints the top
 * 10. Fresh Ebbinghaus objects give a rate of -1, so every priority is 0.7 times the weight minus
 * 0.3.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge.mastery;

import java.util.ArrayList;

public class TestRecommendStrategy {

	public static void main(String[] args) {
		RecommendManager rs = RecommendManager.getInstance();
		
		String tag = "English";
		for(int i = 0; i < 10000; i++) {
			double w = -(i-5)*(i-5);
			RecommendNode a = new RecommendNode(tag, Integer.toString(i), new Ebbinghaus(), w);
			rs.insert(a);
		}
		rs.remove(tag, Integer.toString(3));
		rs.calRecommend();
		int N = rs.getRecommendCount(tag);
		System.out.println(N);
		ArrayList<String> result = rs.getRecommend(tag,  0, 50);
		for(int i = 0; i < result.size(); i++) {
			System.out.println(result.get(i));
		}
		System.out.println("-----------");
		rs.calRecommend();
		N = rs.getRecommendCount(tag);
		System.out.println(N);
		result = rs.getRecommend(tag,  0, 10);
		for(int i = 0; i < result.size(); i++) {
			System.out.println(result.get(i));
		}
	}
}
