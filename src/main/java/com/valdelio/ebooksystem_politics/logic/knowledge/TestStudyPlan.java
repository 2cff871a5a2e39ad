/*
 * Console check of StudyPlan. It stores 5300 items under one tag, then sets three finish dates in
 * turn, each replacing the last, and prints the date, the day count and the per-day count after
 * each. The output depends on the current clock, and any date already past prints -1 for both
 * counts.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge;

public class TestStudyPlan {

	public static void main(String[] args) {
		
		StudyPlan sp = StudyPlan.getInstance();
		String tag = "kaoyan_words";
		
		sp.setKnowledgeNum(tag, 5300);
		System.out.println("total>>>>  " + sp.getKnowledgeCount(tag));
		System.out.println("cur>>>>  " + sp.getCurDate());
		sp.setFinishDate(tag, 2012, 8, 1);
		System.out.println("finishDate>>>>  " + sp.getFinishDate(tag));
		System.out.println("dayCount>>>>  " + sp.getDayCount(tag));
		System.out.println("taskPerday>>>>" + sp.getTaskCountPerDay(tag));

		sp.setFinishDate(tag, 2014, 8, 1);
		System.out.println("finishDate>>>>  " + sp.getFinishDate(tag));
		System.out.println("dayCount>>>>  " + sp.getDayCount(tag));
		System.out.println("taskPerday>>>>" + sp.getTaskCountPerDay(tag));
		
		sp.setFinishDate(tag, 2014, 8, 5);
		System.out.println("finishDate>>>>  " + sp.getFinishDate(tag));
		System.out.println("dayCount>>>>  " + sp.getDayCount(tag));
		System.out.println("taskPerday>>>>" + sp.getTaskCountPerDay(tag));
		
	}
}
