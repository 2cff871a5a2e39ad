/*
 * Tracks how well each knowledge item is mastered and which items are due for review. It keeps a
 * three-level map of Ebbinghaus records keyed by subject, collection and knowledge id, plus a
 * RecommendManager whose nodes are tagged "subject#collection". Both structures are loaded lazily
 * as JSON from two internal-storage files and written back by save or releaseInstance, while the
 * ids reviewed in review mode live only in memory. updateKnowledgeMastery and
 * updateKnowledgeAsRemembered are the write path: each updates the Ebbinghaus record, makes the
 * matching recommend node hold that same record, and notes review-mode activity. The counting
 * methods read the current subject and collection from KnowledgeLearnRecordLogic and return -1
 * when a needed helper or record is missing.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge.mastery;

import android.content.Context;
import android.util.Log;

import com.valdelio.ebooksystem_politics.logic.english.EnglishWordKnowledgeCollectionLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeLearnRecordLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.StudyPlan;
import com.valdelio.ebooksystem_politics.utils.DataUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class shall be singleton.
 */

public class KnowledgeMasteryLogic implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String TAG = "KnowledgeMasteryLogic";
	/**
	 * Singleton's support
	 */
	
	private KnowledgeMasteryLogic()
	{
		
	}
	
	/**
	 * Holder idiom: INSTANCE is built when this nested class is first touched, which the JVM's
	 * class initialisation does once and under its own lock, so no explicit synchronisation is
	 * needed.
	 */
	private static class SingletonHolder
	{
		private static final KnowledgeMasteryLogic INSTANCE = new KnowledgeMasteryLogic();
	}
	
	/**
	 * Runs init on every call until a call passes a non-null context, because init leaves inited
	 * false for a null one; the instance is returned either way. Nothing is read from storage
	 * here, as load or the lazy getters do that.
	 */
	public static final KnowledgeMasteryLogic getInstance(Context context)
	{
		if (!SingletonHolder.INSTANCE.inited)
		{
			SingletonHolder.INSTANCE.init(context);
		}
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Persists both stores but keeps the singleton alive; the result is that of the
	 * RecommendManager write only.
	 */
	public boolean releaseInstance(Context ctx)
	{
		return this.save(ctx);
	}
	
	/**
	 * Singleton's support ending
	 */

	private boolean inited = false;
	/**
	 * Lazily filled by getEbbinghasMastery; stays null after a load attempt with a null context.
	 */
	private EbbinghasMastery ebbinghasMastery = null;
	/**
	 * Lazily filled by getRecommendManager, which falls back to RecommendManager.getInstance()
	 * when loading leaves it null.
	 */
	private RecommendManager recommendManager = null;
	/**
	 * Cached so KnowledgeLearnRecordLogic.getInstance is asked at most once per non-null result.
	 */
	private KnowledgeLearnRecordLogic knowledgeLearnRecordLogic = null;
	/**
	 * Cached in the same way as knowledgeLearnRecordLogic.
	 */
	private EnglishWordKnowledgeCollectionLogic knowledgeCollectionLogic = null;
	/**
	 * the reviewedKnowledgeIds structure is as following:
	 * Map: KnowledgeSubjectId ->
	 *  Map: KnowledgeCollectionId ->
	 *   List: KnowledgeId
	 */
	private Map<String, Map<String, List<String>>> reviewedKnowledgeIds = null;
	
	/**
	 * Only flips the inited flag; a null context returns false and leaves the flag unset so a
	 * later call can retry.
	 */
	public boolean init(Context ctx)
	{
		if (ctx == null)
			return false;
		if (inited)
			return true;
		
		inited = true;
		return true;
	}
	
	/**
	 * Always reloads both stores, replacing whatever is in memory; the Ebbinghaus result is
	 * ignored and only the RecommendManager result is returned.
	 */
	public boolean load(Context context)
	{
		this.loadEbbinghasMastery(context);
		return this.loadRecommendManager(context);
	}
	
	/**
	 * Same order as load; a failed Ebbinghaus write is not reflected in the returned value.
	 */
	public boolean save(Context context)
	{
		this.saveEbbinghasMastery(context);
		return this.saveRecommendManager(context);
	}
	
	/**
	 * Fills the collection's review component with every recommended id for the current subject
	 * and collection, fetched as the range 0 up to the recommend count. The tag comes from the
	 * learn record's current ids rather than from the collection argument, so the caller should
	 * pass the collection that is currently being learned.
	 */
	public boolean loadKnowledgeCollectionReviewInfo(Context context, KnowledgeCollection knowledgeCollection)
	{
		if (context == null || knowledgeCollection == null)
			return false;
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = this.getKnowledgeLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null)
			return false;
		RecommendManager theRecommendManager = this.getRecommendManager(context);
		if (theRecommendManager == null)
			return false;
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		String tag = this.getTag(knowledgeSubjectId, knowledgeCollectionId);
		int recommendCount = theRecommendManager.getRecommendCount(tag);
		List<String> recommendNodeIds = theRecommendManager.getRecommend(tag, 0, recommendCount);
		if (recommendNodeIds == null)
			return false;
		for (String knowledgeId : recommendNodeIds)
		{
			// Blank ids are skipped so no empty KnowledgeInfo reaches the lessons.
			if (knowledgeId == null || knowledgeId.equals(""))
				continue;
			// KnowledgeInfo is an inner class, so it must be created through the collection
			// instance that will own it.
			KnowledgeCollection.KnowledgeInfo knowledgeInfo = knowledgeCollection.new KnowledgeInfo();
			knowledgeInfo.knowledgeId = knowledgeId;
			knowledgeCollection.getReviewComponent().addKnowledgeInfoToLessons(knowledgeInfo);
		}
		// Set only after the loop, so an early false return leaves the collection marked as not
		// loaded.
		knowledgeCollection.reviewInfoLoaded = true;
		return true;
	}
		
	/**
	 * A null context keeps the field null, so callers must handle a null result.
	 */
	public EbbinghasMastery getEbbinghasMastery(Context ctx)
	{
		if (this.ebbinghasMastery == null)
		{
			this.loadEbbinghasMastery(ctx);
		}
		return this.ebbinghasMastery;
	}
	
	public void setEbbinghasMastery(EbbinghasMastery ebbinghasMastery)
	{
		this.ebbinghasMastery = ebbinghasMastery;
	}

	/**
	 * Loads the whole EbbinghasMastery from its json form in internal storage.
	 */
	private boolean loadEbbinghasMastery(Context ctx)
	{
		if (ctx == null)
			return false;
		try
		{
			// An empty store is set first so a missing or empty file still yields a usable object;
			// if parsing throws, this empty store stays in place even though false is returned.
			this.ebbinghasMastery = new EbbinghasMastery();
			byte[] data = DataUtil.readFromInternalStorageWithFileName(ctx, "knowledge_mastery_ebbinghaus");
			if (data != null && data.length > 0)
			{
				String knowledgeEbbinghausMasteryStrInJson = new String(data, "UTF-8");
				this.ebbinghasMastery = this.parseEbbinghasMastery(knowledgeEbbinghausMasteryStrInJson);
			}
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "loadEbbinghasMastery() error: " + e);
		}
		return false;
	}
	
	private boolean saveEbbinghasMastery(Context ctx)
	{
		if (ctx == null)
			return false;
		// Goes through the lazy getter, so saving before any load first reads the file and then
		// writes the same content back.
		EbbinghasMastery theEbbinghasMastery = this.getEbbinghasMastery(ctx);
		if (theEbbinghasMastery == null)
			return false;

		Gson gson = new Gson();
		try
		{
			// Encoded with the platform default charset, while loadEbbinghasMastery decodes the
			// bytes as UTF-8.
			return DataUtil.writeToInternalStorage(ctx, "knowledge_mastery_ebbinghaus",
					gson.toJson(theEbbinghasMastery).getBytes());
		}
		catch(Exception e)
		{
			Log.e(TAG, "saveEbbinghasMastery() error: " + e);
		}
		return false;
	}
	
	private EbbinghasMastery parseEbbinghasMastery(String knowledgeEbbinghausMasteryStrInJson)
	{
	    Gson gson = new Gson();
	    return gson.fromJson(knowledgeEbbinghausMasteryStrInJson, EbbinghasMastery.class);
	}
	
	/**
	 * Stores the latest exercise totals for one item and marks it remembered once every exercise
	 * passed. Example: total 5, passed 5 marks it; total 5, passed 4 only stores the counts; total
	 * 0, passed 0 also marks it because 0 >= 0. Returns false only for blank ids or a missing
	 * mastery map; recommend and review bookkeeping are skipped quietly when their helpers are
	 * null.
	 */
	public boolean updateKnowledgeMastery(Context context, String knowledgeSubjectId, String knowledgeCollectionId
			, String knowledgeId, int totalExerciseNum, int passedExerciseNum)
	{
		if (knowledgeSubjectId == null || knowledgeSubjectId.equals("") 
				|| knowledgeCollectionId == null || knowledgeCollectionId.equals("")
				|| knowledgeId == null || knowledgeId.equals(""))
			return false;
		EbbinghasMastery theEbbinghasMastery = this.getEbbinghasMastery(context);
		if (theEbbinghasMastery == null)
			return false;
		Map<String, Ebbinghaus> masteries = theEbbinghasMastery.getMasteries(knowledgeSubjectId, knowledgeCollectionId);
		if (masteries == null)
			return false;
		Ebbinghaus ebbinghaus = null;
		// A key that maps to null, which updateEbbinghaus can store, is treated like a missing key
		// and replaced with a fresh record.
		if (!masteries.containsKey(knowledgeId) || masteries.get(knowledgeId) == null)
		{
			ebbinghaus = new Ebbinghaus();
			masteries.put(knowledgeId, ebbinghaus);
		}
		ebbinghaus = masteries.get(knowledgeId);
		if (ebbinghaus == null)
			return false;
		// Counts are overwritten, not added to, so callers pass running totals.
		ebbinghaus.setTotalTestCount(totalExerciseNum);
		ebbinghaus.setRightTestCount(passedExerciseNum);
		if (passedExerciseNum >= 0 && totalExerciseNum >= 0 && passedExerciseNum >= totalExerciseNum)
		{
			ebbinghaus.setRemembered();
		}
		RecommendManager theRecommendManager = this.getRecommendManager(context);
		if (theRecommendManager != null)
		{
			String nodeTag = this.getTag(knowledgeSubjectId, knowledgeCollectionId);
			String nodeId = knowledgeId;
			int weight = 1;
			// Nodes are looked up by the same "subject#collection" tag that getToReviewNum and
			// loadKnowledgeCollectionReviewInfo read.
			RecommendNode recommendNode = theRecommendManager.getRecommendNode(nodeTag, nodeId);
			if (recommendNode == null)
			{
				// recommendNode is not in RecommendManager
				recommendNode = new RecommendNode(nodeTag, nodeId, ebbinghaus, weight);
				// New nodes always start with weight 1.
				theRecommendManager.insert(recommendNode);
			}
			if (recommendNode != null)
			{
				// Re-attaching the record also points an existing node, for example one restored
				// from JSON, at the same Ebbinghaus object the mastery map holds, so later changes
				// to it are seen by the recommender.
				recommendNode.setEbbinghaus(ebbinghaus);
			}
		}
		EnglishWordKnowledgeCollectionLogic theKnowledgeCollectionLogic = this.getKnowledgeCollectionLogic(context);
		if (theKnowledgeCollectionLogic != null)
		{
			KnowledgeCollection knowledgeCollection = theKnowledgeCollectionLogic.getKnowledgeCollectionById(
					context, knowledgeSubjectId, knowledgeCollectionId);
			if (knowledgeCollection != null)
			{
				// Only activity in a collection that is in review mode counts towards
				// getReviewedNum.
				if (knowledgeCollection.getMode() == KnowledgeCollection.Mode.MODE_FOR_REVIEW)
				{
					this.addReviewedKnowledge(knowledgeSubjectId, knowledgeCollectionId, knowledgeId);
				}
			}
		}
		return true;
	}
	
	/**
	 * Same flow as updateKnowledgeMastery, except that the item is marked remembered
	 * unconditionally and its stored test counts are left unchanged.
	 */
	public boolean updateKnowledgeAsRemembered(Context context, String knowledgeSubjectId, String knowledgeCollectionId
			, String knowledgeId)
	{
		if (knowledgeSubjectId == null || knowledgeSubjectId.equals("") 
				|| knowledgeCollectionId == null || knowledgeCollectionId.equals("")
				|| knowledgeId == null || knowledgeId.equals(""))
			return false;
		EbbinghasMastery theEbbinghasMastery = this.getEbbinghasMastery(context);
		if (theEbbinghasMastery == null)
			return false;
		Map<String, Ebbinghaus> masteries = theEbbinghasMastery.getMasteries(knowledgeSubjectId, knowledgeCollectionId);
		if (masteries == null)
			return false;
		Ebbinghaus ebbinghaus = null;
		if (!masteries.containsKey(knowledgeId) || masteries.get(knowledgeId) == null)
		{
			ebbinghaus = new Ebbinghaus();
			masteries.put(knowledgeId, ebbinghaus);
		}
		ebbinghaus = masteries.get(knowledgeId);
		if (ebbinghaus == null)
			return false;
		ebbinghaus.setRemembered();
		RecommendManager theRecommendManager = this.getRecommendManager(context);
		if (theRecommendManager != null)
		{
			String nodeTag = this.getTag(knowledgeSubjectId, knowledgeCollectionId);
			String nodeId = knowledgeId;
			int weight = 1;
			RecommendNode recommendNode = theRecommendManager.getRecommendNode(nodeTag, nodeId);
			if (recommendNode == null)
			{
				// recommendNode is not in RecommendManager
				recommendNode = new RecommendNode(nodeTag, nodeId, ebbinghaus, weight);
				theRecommendManager.insert(recommendNode);
			}
			if (recommendNode != null)
			{
				recommendNode.setEbbinghaus(ebbinghaus);
			}
		}
		EnglishWordKnowledgeCollectionLogic theKnowledgeCollectionLogic = this.getKnowledgeCollectionLogic(context);
		if (theKnowledgeCollectionLogic != null)
		{
			KnowledgeCollection knowledgeCollection = theKnowledgeCollectionLogic.getKnowledgeCollectionById(
					context, knowledgeSubjectId, knowledgeCollectionId);
			if (knowledgeCollection != null)
			{
				if (knowledgeCollection.getMode() == KnowledgeCollection.Mode.MODE_FOR_REVIEW)
				{
					this.addReviewedKnowledge(knowledgeSubjectId, knowledgeCollectionId, knowledgeId);
				}
			}
		}
		return true;
	}
	
	/**
	 * If loading is skipped for a null context, or leaves the field null, the shared
	 * RecommendManager instance is used, so with a non-null context this never returns null.
	 */
	public RecommendManager getRecommendManager(Context ctx)
	{
		if (this.recommendManager == null)
		{
			this.loadRecommendManager(ctx);
			if (this.recommendManager == null)
			{
				this.recommendManager = RecommendManager.getInstance();
			}
		}
		return this.recommendManager;
	}
	
	public void setRecommendManager(RecommendManager recommendManager)
	{
		this.recommendManager = recommendManager;
	}
	
	/**
	 * Loads the whole RecommendManager from its json form in internal storage.
	 */
	private boolean loadRecommendManager(Context ctx)
	{
		if (ctx == null)
			return false;
		try
		{
			// Starts from the shared instance, so a missing or empty file leaves that instance in
			// use; a parsed file replaces it with a separate object built by Gson.
			recommendManager = RecommendManager.getInstance();
			byte[] data = DataUtil.readFromInternalStorageWithFileName(ctx, "knowledge_mastery_recommend");
			if (data != null && data.length > 0)
			{
				String knowledgeRecommendManagerStrInJson = new String(data, "UTF-8");
				recommendManager = this.parseRecommendManager(knowledgeRecommendManagerStrInJson);
			}
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "loadRecommendManager() error: " + e);
		}
		return false;
	}
	
	private boolean saveRecommendManager(Context ctx)
	{
		if (ctx == null)
			return false;
		RecommendManager theRecommendManager = this.getRecommendManager(ctx);
		if (theRecommendManager == null)
			return false;

		Gson gson = new Gson();
		try
		{
			// Written with the plain Gson, which includes final fields, while
			// parseRecommendManager ignores them on the way back in.
			return DataUtil.writeToInternalStorage(ctx, "knowledge_mastery_recommend",
					gson.toJson(theRecommendManager).getBytes());
		}
		catch(Exception e)
		{
			Log.e(TAG, "saveRecommendManager() error: " + e);
		}
		return false;
	}
	
	private RecommendManager parseRecommendManager(String knowledgeRecommendManagerStrInJson)
	{
		
		// Skip final fields
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL).create();
	    return gson.fromJson(knowledgeRecommendManagerStrInJson, RecommendManager.class);
	}
	
	/**
	 * Created on first use and never written by save, so reviewed ids last only as long as this
	 * singleton.
	 */
	private Map<String, Map<String, List<String>>> getReviewedKnowledgeIds()
	{
		if (this.reviewedKnowledgeIds == null)
		{
			this.reviewedKnowledgeIds = new HashMap<>();
		}
		return this.reviewedKnowledgeIds;
	}
	
	private void setReviewedKnowledgeIds(Map<String, Map<String, List<String>>> reviewedKnowledgeIds)
	{
		this.reviewedKnowledgeIds = reviewedKnowledgeIds;
	}
	
	/**
	 * Builds the subject and collection levels on demand and appends the id once. The duplicate
	 * check is a linear scan of a LinkedList, so repeated reviews of one item do not raise
	 * getReviewedNum.
	 */
	private boolean addReviewedKnowledge(String subjectId, 
			String collectionId, String knowledgeId)
	{
		if (subjectId == null || subjectId.equals("") 
				|| collectionId == null || collectionId.equals("") 
				|| knowledgeId == null || knowledgeId.equals(""))
			return false;
		Map<String, Map<String, List<String>>> theReviewedKnowledgeIds = this.getReviewedKnowledgeIds();
		if (theReviewedKnowledgeIds == null)
			return false;
		if (!theReviewedKnowledgeIds.containsKey(subjectId))
		{
			theReviewedKnowledgeIds.put(subjectId, new HashMap<String, List<String>>());
		}
		Map<String, List<String>> reviewedKnowledgeIdsOfTheSubject = theReviewedKnowledgeIds.get(subjectId);
		if (!reviewedKnowledgeIdsOfTheSubject.containsKey(collectionId))
		{
			reviewedKnowledgeIdsOfTheSubject.put(collectionId, new LinkedList<String>());
		}
		List<String> reviewedKnowledgeIdsOfTheKnowledgeCollection = reviewedKnowledgeIdsOfTheSubject.get(collectionId);
		if (!reviewedKnowledgeIdsOfTheKnowledgeCollection.contains(knowledgeId))
		{
			reviewedKnowledgeIdsOfTheKnowledgeCollection.add(knowledgeId);
		}
		return true;
	}
	
	private KnowledgeLearnRecordLogic getKnowledgeLearnRecordLogic(Context ctx)
	{
		if (this.knowledgeLearnRecordLogic == null)
		{
			this.knowledgeLearnRecordLogic = KnowledgeLearnRecordLogic.getInstance(ctx);
		}
		return this.knowledgeLearnRecordLogic;
	}
	
	private EnglishWordKnowledgeCollectionLogic getKnowledgeCollectionLogic(Context ctx)
	{
		if (this.knowledgeCollectionLogic == null)
		{
			this.knowledgeCollectionLogic = EnglishWordKnowledgeCollectionLogic.getInstance(ctx);
		}
		return this.knowledgeCollectionLogic;
	}
	
	/**
	 * Counts distinct ids learned or exercised from local midnight today up to local midnight
	 * tomorrow. Example: learned [a, b] and exercised [b, c] give 3. A parse failure leaves both
	 * lists null and the result 0; -1 means the learn record helper is missing.
	 */
	public int getTodayLearnedNum(Context context)
	{
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = this.getKnowledgeLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null)
			return -1;
		List<String> learnedKnowledgeIds = null, exercisedKnowledgeIds = null;
		Date beginTime = new Date();
		Calendar cal = new GregorianCalendar(); 
        cal.setTime(beginTime);
        // One day is added before truncation, so the end bound becomes the start of tomorrow even
        // across month or year ends.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Date endTime = cal.getTime();
        // Truncate both bounds to midnight
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String beginTimeStr = dateFormat.format(beginTime);
        String endTimeStr = dateFormat.format(endTime);
        try
        {
        	// Parsing the date-only strings back yields Dates at 00:00 in the default time zone.
        	beginTime = dateFormat.parse(beginTimeStr);
        	endTime = dateFormat.parse(endTimeStr);
        	learnedKnowledgeIds = theKnowledgeLearnRecordLogic.getCurLearnedKnowledgeIds(context, beginTime, endTime);
        	exercisedKnowledgeIds = theKnowledgeLearnRecordLogic.getCurExercisedKnowledgeIds(context, beginTime, endTime);
        }
        catch (ParseException e)
        {
			e.printStackTrace();
		}		
		// Keys of a map are used as a set, so an id present in both lists is counted once.
		Map<String, Boolean> uniqueMap = new HashMap<>();
		if (learnedKnowledgeIds != null)
		{
			for (String knowledgeId : learnedKnowledgeIds)
			{
				uniqueMap.put(knowledgeId, true);
			}
		}
		if (exercisedKnowledgeIds != null)
		{
			for (String knowledgeId : exercisedKnowledgeIds)
			{
				uniqueMap.put(knowledgeId, true);
			}
		}
		return uniqueMap.size();
	}
	
	/**
	 * Returns the study plan's daily task quota for the current subject and collection, using the
	 * plan's own tag format rather than getTag; -1 when the helper or the plan is missing.
	 */
	public int getTodayToLearnNum(Context context)
	{
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = this.getKnowledgeLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null)
			return -1;
		StudyPlan studyPlan = theKnowledgeLearnRecordLogic.getStudyPlan(context);
		if (studyPlan == null)
			return -1;
		String curKnowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String curKnowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		String knowledgeTag = studyPlan.getTag(curKnowledgeSubjectId, curKnowledgeCollectionId);
		return studyPlan.getTaskCountPerDay(knowledgeTag);
	}
	
	/**
	 * Same union count as getTodayLearnedNum, but null is passed for both time bounds instead of a
	 * day range.
	 */
	public int getTotalLearnedNum(Context context)
	{
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = this.getKnowledgeLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null)
			return -1;
		List<String> learnedKnowledgeIds = theKnowledgeLearnRecordLogic.getCurLearnedKnowledgeIds(context, null, null);
		List<String> exercisedKnowledgeIds = theKnowledgeLearnRecordLogic.getCurExercisedKnowledgeIds(context, null, null);
		Map<String, Boolean> uniqueMap = new HashMap<>();
		if (learnedKnowledgeIds != null)
		{
			for (String knowledgeId : learnedKnowledgeIds)
			{
				uniqueMap.put(knowledgeId, true);
			}
		}
		if (exercisedKnowledgeIds != null)
		{
			for (String knowledgeId : exercisedKnowledgeIds)
			{
				uniqueMap.put(knowledgeId, true);
			}
		}
		return uniqueMap.size();
	}
	
	/**
	 * Size of the current collection as reported by the collection logic, or -1 when the helper or
	 * the collection cannot be found.
	 */
	public int getTotalToLearnNum(Context context)
	{
		EnglishWordKnowledgeCollectionLogic theKnowledgeCollectionLogic = this.getKnowledgeCollectionLogic(context);
		if (theKnowledgeCollectionLogic == null)
			return -1;
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = this.getKnowledgeLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null)
			return -1;
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		KnowledgeCollection knowledgeCollection = theKnowledgeCollectionLogic.getKnowledgeCollectionById(context
				, knowledgeSubjectId, knowledgeCollectionId);
		if (knowledgeCollection == null)
			return -1;
		return knowledgeCollection.getKnowledgeCount();
	}
	
	/**
	 * Reads the in-memory reviewed ids of the current subject and collection; any missing level
	 * gives 0, while -1 is kept for a missing learn record helper or recommend manager.
	 */
	public int getReviewedNum(Context context)
	{
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = this.getKnowledgeLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null)
			return -1;
		RecommendManager theRecommendManager = this.getRecommendManager(context);
		if (theRecommendManager == null)
			return -1;
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		Map<String, Map<String, List<String>>> theReviewedKnowledgeIds = this.getReviewedKnowledgeIds();
		if (theReviewedKnowledgeIds == null || !theReviewedKnowledgeIds.containsKey(knowledgeSubjectId))
			return 0;
		Map<String, List<String>> reviewedKnowledgeIdsOfTheSubject = theReviewedKnowledgeIds.get(knowledgeSubjectId);
		if (reviewedKnowledgeIdsOfTheSubject == null || !reviewedKnowledgeIdsOfTheSubject.containsKey(knowledgeCollectionId))
			return 0;
		List<String> reviewedKnowledgeIdsOfTheKnowledgeCollection = reviewedKnowledgeIdsOfTheSubject.get(knowledgeCollectionId);
		return reviewedKnowledgeIdsOfTheKnowledgeCollection == null ? 0 : reviewedKnowledgeIdsOfTheKnowledgeCollection.size();
	}
	
	/**
	 * Set to true once getToReviewNum has run calRecommend.
	 */
	private boolean recommendCalculated = false;
	/**
	 * Recalculates recommendations on every call before reading the count for the current tag, so
	 * the number reflects the latest Ebbinghaus updates at the cost of a full recalculation each
	 * time.
	 */
	public int getToReviewNum(Context context)
	{
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = this.getKnowledgeLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null)
			return -1;
		RecommendManager theRecommendManager = this.getRecommendManager(context);
		if (theRecommendManager == null)
			return -1;
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		String tag = this.getTag(knowledgeSubjectId, knowledgeCollectionId);
		theRecommendManager.calRecommend();
		this.recommendCalculated = true;
		return theRecommendManager.getRecommendCount(tag);
	}
	
	/**
	 * Joins the ids with "#", leaving out blank parts and the separator they would need. Examples:
	 * ("s1", "c2") gives "s1#c2", (null, "c2") gives "c2", ("s1", "") gives "s1", and two blanks
	 * give "".
	 */
	public String getTag(String curKnowledgeSubjectId, String curKnowledgeCollectionId)
	{
		StringBuilder sb = new StringBuilder();
		if (curKnowledgeSubjectId != null && !curKnowledgeSubjectId.equals(""))
			sb.append(curKnowledgeSubjectId);
		if (curKnowledgeCollectionId != null && !curKnowledgeCollectionId.equals(""))
		{
			if (!sb.toString().equals(""))
				sb.append("#");
			sb.append(curKnowledgeCollectionId);
		}
		return sb.toString();
	}
	
	/**
	 * Non-static inner class holding the subject, collection and knowledge-id map of Ebbinghaus
	 * records; it is the object written to and read from the knowledge_mastery_ebbinghaus file.
	 */
	public class EbbinghasMastery implements Serializable
	{

		private static final long serialVersionUID = 1L;
		/**
		 * the masteries structure is as following:
		 * Map: KnowledgeSubjectId ->
		 *  Map: KnowledgeCollectionId ->
		 *   Map: KnowledgeId -> Ebbinghaus
		 */
		private Map<String, Map<String, Map<String, Ebbinghaus>>> masteries = null;
		
		/**
		 * Plain alias of updateEbbinghaus, so adding an existing id overwrites its record.
		 */
		public boolean addEbbinghaus(String knowledgeSubjectId, String knowledgeCollectionId
				, String knowledgeId, Ebbinghaus ebbinghaus)
		{
			return this.updateEbbinghaus(knowledgeSubjectId, knowledgeCollectionId, knowledgeId, ebbinghaus);
		}
		
		public boolean updateEbbinghaus(String knowledgeSubjectId, String knowledgeCollectionId
				, String knowledgeId, Ebbinghaus ebbinghaus)
		{
			// Blank ids are rejected here because the getMasteries overloads would return null for
			// them anyway and the item level has no blank-id check of its own.
			if (knowledgeSubjectId == null || knowledgeSubjectId.equals("") 
					|| knowledgeCollectionId == null || knowledgeCollectionId.equals("")
					|| knowledgeId == null || knowledgeId.equals(""))
				return false;
			Map<String, Ebbinghaus> theMasteries = this.getMasteries(knowledgeSubjectId, knowledgeCollectionId);
			if (theMasteries == null)
				return false;
			// A null ebbinghaus is stored as given; the update methods of the outer class later
			// replace such entries with a fresh record.
			theMasteries.put(knowledgeId, ebbinghaus);
			return true;
		}

		/**
		 * Returns true even when the id was absent, so the result only tells whether the ids were
		 * usable.
		 */
		public boolean removeEbbinghaus(String knowledgeSubjectId, String knowledgeCollectionId
				, String knowledgeId)
		{
			if (knowledgeSubjectId == null || knowledgeSubjectId.equals("") 
					|| knowledgeCollectionId == null || knowledgeCollectionId.equals("")
					|| knowledgeId == null || knowledgeId.equals(""))
				return false;
			Map<String, Ebbinghaus> theMasteries = this.getMasteries(knowledgeSubjectId, knowledgeCollectionId);
			if (theMasteries == null)
				return false;
			if (theMasteries.containsKey(knowledgeId))
				theMasteries.remove(knowledgeId);
			return true;
		}
		
		public Map<String, Map<String, Map<String, Ebbinghaus>>> getMasteries()
		{
			if (this.masteries == null)
			{
				this.masteries = new HashMap<>();
			}
			return this.masteries;
		}
		
		/**
		 * Creates an empty subject level when the subject is unknown, so even lookups add entries
		 * that a later save writes out.
		 */
		public Map<String, Map<String, Ebbinghaus>> getMasteries(String knowledgeSubjectId)
		{
			if (knowledgeSubjectId == null || knowledgeSubjectId.equals(""))
				return null;
			Map<String, Map<String, Map<String, Ebbinghaus>>> theMasteries = this.getMasteries();
			if (theMasteries == null)
				return null;
			if (!theMasteries.containsKey(knowledgeSubjectId))
			{
				theMasteries.put(knowledgeSubjectId, new HashMap<String, Map<String, Ebbinghaus>>());
			}
			return theMasteries.get(knowledgeSubjectId);
		}
		
		/**
		 * Walks or creates the subject and collection levels and returns the live item map, so
		 * puts on the result change this store directly; null only for a blank id.
		 */
		public Map<String, Ebbinghaus> getMasteries(String knowledgeSubjectId, String knowledgeCollectionId)
		{
			if (knowledgeSubjectId == null || knowledgeSubjectId.equals(""))
				return null;
			if (knowledgeCollectionId == null || knowledgeCollectionId.equals(""))
				return null;
			Map<String, Map<String, Ebbinghaus>> theMasteries = this.getMasteries(knowledgeSubjectId);
			if (theMasteries == null)
				return null;
			if (!theMasteries.containsKey(knowledgeCollectionId))
			{
				theMasteries.put(knowledgeCollectionId, new HashMap<String, Ebbinghaus>());
			}
			return theMasteries.get(knowledgeCollectionId);
		}
	}
}
