/*
 * Keeps one shared study plan that maps a tag to a target finish date and to a total number of
 * knowledge items, and works out the days left and the items per day from the two maps. Callers
 * build the tag with getTag, then store a date and a count, then read getDayCount or
 * getTaskCountPerDay. Both of those measure whole days from the current clock through daysBetween.
 * The maps are created on first use by their getters, and the Gson names set their JSON keys.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StudyPlan implements Serializable {

	private static final long serialVersionUID = 1L;
	@SerializedName("finish_date_map")
	private Map<String, Date> finishDateMap = null;
	@SerializedName("knowledge_count_map")
	private Map<String, Integer> knowledgeCountMap = null;

	private static class SingletonHolder {
		private static final StudyPlan INSTANCE = new StudyPlan();
	}

	public static final StudyPlan getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Month is 1-based and is shifted to Calendar's 0-based month. The hours, minutes and seconds
	 * stay those of the moment of the call. Only negative parts return -1; zero and out-of-range
	 * values are rolled over by the lenient Calendar.
	 */
	public int setFinishDate(String tag, int year, int month, int day) {
		if (year < 0 || month < 0 || day < 0) {
			return -1;
		}
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day);
		getFinishDateMap().put(tag, cal.getTime());
		return 0;
	}

	public int setKnowledgeNum(String tag, int num) {
		getKnowledgeCountMap().put(tag, num);
		return 0;
	}

	public Date getFinishDate(String tag) {
		Date d = null;
		if (getFinishDateMap().containsKey(tag)) {
			d = getFinishDateMap().get(tag);
		}

		return d;
	}

	public Date getCurDate() {

		Calendar cal = Calendar.getInstance();
		Date curDate = cal.getTime();

		return curDate;
	}

	/**
	 * Returns -1 for an unknown tag or a past date, and 1 when less than one whole day is left.
	 * For example, a date set for tomorrow and read at once is just under 86,400,000 ms away,
	 * which truncates to 0 and is reported as 1.
	 */
	public int getDayCount(String tag) {

		int dayNum = -1;

		if (getFinishDateMap().containsKey(tag)) {

			Date d = getFinishDateMap().get(tag);
			Calendar cal = Calendar.getInstance();
			Date curDate = cal.getTime();
			dayNum = this.daysBetween(curDate, d);
			if (dayNum == 0) {
				dayNum = 1;
			} else if (dayNum < 0) {
				dayNum = -1;
			}

		}

		return dayNum;
	}

	public int getKnowledgeCount(String tag) {

		int c = 0;

		if (getKnowledgeCountMap().containsKey(tag)) {
			c = getKnowledgeCountMap().get(tag);
		}

		return c;
	}

	/**
	 * Integer share of the stored count over the days left, with the same 0-to-1 rule as
	 * getDayCount; for example, 5300 items over 100 days gives 53. Returns -1 if either map lacks
	 * the tag or the date is past.
	 */
	public int getTaskCountPerDay(String tag) {

		int i = -1;

		if (getFinishDateMap().containsKey(tag)) {
			Date d = getFinishDateMap().get(tag);
			if (getKnowledgeCountMap().containsKey(tag)) {
				int c = getKnowledgeCountMap().get(tag);
				Calendar cal = Calendar.getInstance();
				Date curDate = cal.getTime();
				int dayNum = this.daysBetween(curDate, d);
				if (dayNum == 0) {
					dayNum = 1;
				} else if (dayNum < 0) {
					return -1;
				}
				i = c / dayNum;
			}
		}

		return i;
	}

	/**
	 * Whole days from smdate to bdate: the millisecond difference divided by 86,400,000 and
	 * truncated toward zero. So 23 hours gives 0, and a bdate before smdate gives a negative
	 * count.
	 */
	public int daysBetween(Date smdate, Date bdate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(smdate);
		long time1 = cal.getTimeInMillis();
		cal.setTime(bdate);
		long time2 = cal.getTimeInMillis();
		long between_days = (time2 - time1) / (1000 * 3600 * 24);

		return Integer.parseInt(String.valueOf(between_days));
	}

	@Override
	public String toString() {
		return "StudyPlan object";
	}
	
	/**
	 * Joins the non-empty ids with "#". Both ids give subject#collection, one gives that id alone,
	 * and none gives an empty string.
	 */
	public String getTag(String curKnowledgeSubjectId, String curKnowledgeCollectionId) {
		StringBuilder sb = new StringBuilder();
        if(curKnowledgeSubjectId != null && !curKnowledgeSubjectId.equals("")) {
        	sb.append(curKnowledgeSubjectId);
        }
        if(curKnowledgeCollectionId != null && !curKnowledgeCollectionId.equals("")) {
        	if(!sb.toString().equals("")) {
        		sb.append("#");
        	}
        	sb.append(curKnowledgeCollectionId);
        }

		return sb.toString();
	}

	/**
	 * Creates the map on first access, so callers never get null even when the field was left
	 * unset.
	 */
	public Map<String, Date> getFinishDateMap() {
		if(finishDateMap == null) {
			finishDateMap = new HashMap<String, Date>();
		}
		return finishDateMap;
	}

	public Map<String, Integer> getKnowledgeCountMap() {
		if(knowledgeCountMap == null) {
			knowledgeCountMap = new HashMap<String, Integer>();
		}
		return knowledgeCountMap;
	}
}
