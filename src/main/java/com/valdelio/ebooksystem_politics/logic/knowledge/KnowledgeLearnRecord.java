package com.valdelio.ebooksystem_politics.logic.knowledge;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Persisted record of a learner's study state, kept as a single shared instance. Learn and
 * exercise data are each keyed by knowledge subject id and then by knowledge collection id. Both
 * sides use the same current subject and collection ids.
 */
public class KnowledgeLearnRecord implements Serializable
{
	// constants
	private static final long serialVersionUID = 1L;
	private final String TAG = KnowledgeLearnRecord.class.getSimpleName();

	// the "learn" part
	@SerializedName("learn_items")
	private Map<String, Map<String, LearnItem>> learnItems = null;
	
	@SerializedName("exercise_items")
	private Map<String, Map<String, ExerciseItem>> exerciseItems = null;
	
	@SerializedName("cur_knowledge_subject_id")
	private String curKnowledgeSubjectId = "";
	
	@SerializedName("cur_knowledge_collection_id")
	private String curKnowledgeCollectionId = ""; 
	
	@SerializedName("study_plan")
	private StudyPlan studyPlan = null;
	
	@SerializedName("update_time")
	private long updateTime = -1;
	
	/**
	 * Inner Class
	 */
	public class LearnItem implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		@SerializedName("knowledge_subject_id")
		private String knowledgeSubjectId = null;
		
		@SerializedName("knowledge_collection_id")
		private String knowledgeCollectionId = null;
		
		@SerializedName("method_id")
		private String methodId = null;
		
		@SerializedName("component_ids")
		private List<String> componentIds = null;
		
		@SerializedName("lesson_id")
		private int lessonId = 0;
		
		@SerializedName("knowledge_index_in_lesson")
		private int knowledgeIndexInLesson = 0;
		
		@SerializedName("learned_lessons")
		private Map<Integer, List<LearnedKnowledge>> learnedLessons = new TreeMap<Integer, List<LearnedKnowledge>>();

		/**
		 * update the learn-items of the current lesson
		 * @param knowledgeId
		 * @param knowledgeName
		 * @param markAsLearned
		 * @return 		TRUE if the arguments are valid and the learned knowledges of the lesson are available
		 * 				(also when the state of the knowledge didn't need to be modified); FALSE otherwise
		 */
		public boolean setLearnedKnowledgeInCurLesson(String knowledgeId, String knowledgeName, boolean markAsLearned)
		{
			boolean result = false;
			if (knowledgeId == null || knowledgeId.equals("") || knowledgeName == null || knowledgeName.equals(""))
			{
				return result;
			}
			Map<Integer, List<LearnedKnowledge>> theLearnedLessons = getLearnedLessons();
			if (theLearnedLessons != null)
			{
				// Covers both a missing key and a key mapped to null. Either way the lesson gets a
				// fresh list.
				if ((!theLearnedLessons.containsKey(lessonId)) || (theLearnedLessons.get(lessonId) == null))
				{
					theLearnedLessons.put(lessonId, new LinkedList<LearnedKnowledge>());
				}

				List<LearnedKnowledge> theLearnedKnowledges = getLearnedLessons().get(lessonId);
				if (theLearnedKnowledges != null)
				{
					LearnedKnowledge targetLearnedKnowledge = null;
					for (LearnedKnowledge learnedKnowledge : theLearnedKnowledges)
					{
						if (learnedKnowledge != null)
						{
							if (learnedKnowledge.knowledgeId != null && learnedKnowledge.knowledgeId.equals(knowledgeId))
							{
								targetLearnedKnowledge = learnedKnowledge;
								break;
							}
						}
					}
					
					// Marking adds an entry only when none exists, so marking again keeps the
					// first learn time. Entries are always stored with learned set to true.
					if (markAsLearned)
					{
						if (targetLearnedKnowledge == null)
						{
							LearnedKnowledge learnedKnowledge = new LearnedKnowledge();
							learnedKnowledge.knowledgeId = knowledgeId;
							learnedKnowledge.knowledgeName = knowledgeName;
							learnedKnowledge.learned = markAsLearned;
							learnedKnowledge.learnTime = new Date();
							theLearnedKnowledges.add(learnedKnowledge);
						}
					}
					else
					{
						// Unmarking removes the entry entirely instead of keeping it with learned
						// set to false.
						if (targetLearnedKnowledge != null)
						{
							theLearnedKnowledges.remove(targetLearnedKnowledge);
						}
					}

					result = true;
				}
			}
			
			return result;
		}
		
		
		/**
		 * Initialize the learned-lessons of specific study-item.
		 */
		private Map<Integer, List<LearnedKnowledge>> getLearnedLessons()
		{
			// A null field is replaced so callers always get a writable map ordered by lesson id.
			if (learnedLessons == null)
			{
				learnedLessons = new TreeMap<Integer, List<LearnedKnowledge>>();
			}
			return learnedLessons;
		}
		
		
		public List<String> getLearnedKnowledgeIds(Date beginTime, Date endTime)
		{
			// Null is returned only when there is no lessons map; otherwise the result is a list,
			// possibly empty.
			List<String> learnedKnowledgeIds = null;
			if (learnedLessons == null)
			{
				// do nothing
			}
			else
			{
				learnedKnowledgeIds = new LinkedList<String>();
				for (List<LearnedKnowledge> learnedKnowledges : learnedLessons.values())
				{
					if (learnedKnowledges != null && learnedKnowledges.size() > 0)
					{
						for (LearnedKnowledge learnedKnowledge : learnedKnowledges)
						{
							if (learnedKnowledge != null 
									&& learnedKnowledge.knowledgeId != null 
									&& !learnedKnowledge.knowledgeId.equals("")
									&& learnedKnowledge.learned == true
									&& learnedKnowledge.learnTime != null)
							{
								boolean shouldAdd = true;
								// Both bounds are inclusive, and a null bound leaves that side
								// open. The same id can appear twice if it was learned in more
								// than one lesson.
								if (beginTime != null && learnedKnowledge.learnTime != null)
								{
									if (learnedKnowledge.learnTime.compareTo(beginTime) < 0) shouldAdd = false;
								}
								if (endTime != null && learnedKnowledge.learnTime != null)
								{
									if (learnedKnowledge.learnTime.compareTo(endTime) > 0) shouldAdd = false;
								}
								
								if (shouldAdd) learnedKnowledgeIds.add(learnedKnowledge.knowledgeId);
							}
						}
					}
				}
			}
			
			return learnedKnowledgeIds;
		}
		
		
		//______________________________________________________________________________________________________________
		public class LearnedKnowledge implements Serializable
		{
			private static final long serialVersionUID = 1L;
			
			@SerializedName("learn_time")
			private Date learnTime = new Date();
			
			@SerializedName("knowledge_id")
			private String knowledgeId = null;
			
			@SerializedName("knowledge_name")
			private String knowledgeName = "";
			
			@SerializedName("knowledge_index_in_lesson")
			private int knowledgeIndexInLesson = -1;
			
			@SerializedName("learned")
			private boolean learned = false;
		}
	}

	
	/**
	 * Initialize the learn-items of the knowledge learn-record.
	 */
	private Map<String, Map<String, LearnItem>> getLearnItems()
	{
		if (learnItems == null)
		{
			learnItems = new HashMap<String, Map<String, LearnItem>>();
		}
		return learnItems;
	}
	
	
	private LearnItem getCurLearnItem()
	{		
		LearnItem item = null;

		// Same lazy creation as the exercise side: any getter that reaches this adds an empty
		// subject map or LearnItem when one is missing. A new item gets the current ids copied in
		// and lesson id 0.
		if (curKnowledgeSubjectId == null || curKnowledgeCollectionId == null)
			{
			}
		else
		{
			Map<String, Map<String, LearnItem>> theLearnItems = getLearnItems();
			if (theLearnItems == null)
			{
			}
			else
			{
				if (!theLearnItems.containsKey(curKnowledgeSubjectId))
				{
					theLearnItems.put(curKnowledgeSubjectId, new HashMap<String, LearnItem>());
				}
				
				Map<String, LearnItem> curKnowledgeSubjectLearnItems = theLearnItems.get(curKnowledgeSubjectId);
				if (!curKnowledgeSubjectLearnItems.containsKey(curKnowledgeCollectionId))
				{
					LearnItem curLearnItem = new LearnItem();
					curLearnItem.knowledgeSubjectId = curKnowledgeSubjectId;
					curLearnItem.knowledgeCollectionId = curKnowledgeCollectionId;
					curKnowledgeSubjectLearnItems.put(curKnowledgeCollectionId, curLearnItem);
				}
				item = curKnowledgeSubjectLearnItems.get(curKnowledgeCollectionId);
			}
		}
		return item;
	}


	/**
	 * @return		the current study knowledge subject id.
	 */
	public String getCurLearnKnowledgeSubjectId()
	{
		String curLearnKnowledgeSubjectId = null;
		
		if (getCurLearnItem() == null)
		{
		}
		else
		{
			curLearnKnowledgeSubjectId = getCurLearnItem().knowledgeSubjectId;
		}
		
		return curLearnKnowledgeSubjectId;
	}

	
	/**
	 * @return		the current study knowledge collection's unique ID
	 */
	public String getCurLearnKnowledgeCollectionId()
	{
		String curLearnKnowledgeCollectionId = null;
		if (getCurLearnItem() == null)
		{
		}
		else
		{
			curLearnKnowledgeCollectionId = getCurLearnItem().knowledgeCollectionId;
		}
		return curLearnKnowledgeCollectionId;
	}


	/**
	 * @return		the current study method
	 */
	public String getCurLearnMethodId()
	{
		String curLearnMethodId = null;
		if (getCurLearnItem() == null)
		{
		}
		else
		{
			curLearnMethodId = getCurLearnItem().methodId;
		}
		return curLearnMethodId;
	}
	
	
	/**
	 * @return		the current study component ids
	 */
	public List<String> getCurLearnKnowledgeComponentIds()
	{
		List<String> componentIds = null;
		if (getCurLearnItem() == null)
		{
		}
		else
		{
			componentIds = getCurLearnItem().componentIds;
		}
		return componentIds;
	}
	
	
	/**
	 * @return		the current study lesson id; -1 if there is no current learn-item
	 */
	public int getCurLearnLessonId()
	{
		// -1 means no current item; an existing item starts at lesson 0.
		int curLearnLessonId = -1;
		if (getCurLearnItem() == null)
		{
		}
		else
		{
			curLearnLessonId = getCurLearnItem().lessonId;
		}
		return curLearnLessonId;
	}


	/**
	 * @return		the current knowledge index in lesson; -1 if there is no current learn-item
	 */
	public int getCurLearnKnowledgeIndexInLesson()
	{
		int learnedKnowledgeIndex = -1;
		if (getCurLearnItem() == null)
		{
		}
		else
		{
			learnedKnowledgeIndex = getCurLearnItem().knowledgeIndexInLesson;
		}
		return learnedKnowledgeIndex;
	}

	
	/**
	 * @param componentIds
	 *            the components whose exercised lessons are looked up
	 * @return the ids of the exercised knowledges, keyed by lesson id
	 */
	public Map<Integer, List<String>> getExercisedLessons(String knowledgeCollectionId, List<String> componentIds)
	{
		return getCurExerciseItem().getExercisedLessons(knowledgeCollectionId, componentIds);
	}
	
	
	/**
	 * Set the current learn knowledge subject id
	 * 
	 * @param knowledgeSubjectId
	 * @return <br>
	 *         (1) return true, if knowledge subject id is set correctly <br>
	 *         (2) return false, if the id is null or empty
	 */
	public boolean setCurLearnKnowledgeSubjectId(String knowledgeSubjectId)
	{
		boolean result = true;
		if (knowledgeSubjectId == null || knowledgeSubjectId.equals(""))
		{
			result = false;
		}
		else
		{
			curKnowledgeSubjectId = knowledgeSubjectId;
			
			verifyUpdateTime();
		}
		return result;
	}
	
	
	/**
	 * Set the current studying knowledge-collection
	 * 
	 * @param knowledgeCollectionId
	 * @return <br>
	 *         (1) return true, if knowledge-collection-id is set correctly <br>
	 *         (2) return false, if the id is null or empty
	 */
	public boolean setCurLearnKnowledgeCollectionId(String knowledgeCollectionId)
	{
		boolean result = true;
		if (knowledgeCollectionId == null || knowledgeCollectionId.equals(""))
		{
			result = false;
		}
		else
		{
			// This is shared with the exercise side, so the current ExerciseItem changes too.
			curKnowledgeCollectionId = knowledgeCollectionId;
			
			verifyUpdateTime();
		}
		return result;
	}

	
	/**
	 * update the current studying learn-method
	 */
	public boolean setCurLearnMethodId(String methodId)
	{
		boolean result = true;
		if (methodId == null || methodId.equals(""))
		{
			result = false;
		}
		else
		{
			LearnItem theCurLearnItem = getCurLearnItem();
			if (theCurLearnItem == null)
			{
				result = false;
			}
			else
			{
				theCurLearnItem.methodId = methodId;

				verifyUpdateTime();
			}
		}
		return result;
	}
	
	
	/**
	 * @param componentIds
	 * @return		TRUE if the component ids are set; FALSE otherwise
	 */
	public boolean setCurLearnComponentIds(List<String> componentIds)
	{
		boolean result = true;
		if (componentIds == null)
		{
			result = false;
		}
		else
		{
			LearnItem theCurLearnItem = getCurLearnItem();
			if (theCurLearnItem == null)
			{
				result = false;
			}
			else
			{
				// The caller's list is stored as-is, so later changes to that list show up in the
				// record.
				theCurLearnItem.componentIds = componentIds;
				verifyUpdateTime();
			}
		}
		return result;
	}
	
	
	/**
	 * @param lessonId
	 * @return		TRUE if the lesson id is set; FALSE otherwise
	 */
	public boolean setCurLearnLessonId(int lessonId)
	{
		boolean result = true;
		if (getCurLearnItem() == null)
		{
			result = false;
		}
		else
		{
			getCurLearnItem().lessonId = lessonId;
			verifyUpdateTime();
		}
		
		return result;
	}

	
	/**
	 * @param knowledgeIndexInLesson
	 * @return		TRUE if the knowledge index is set; FALSE otherwise
	 */
	public boolean setCurLearnKnowledgeIndexInLesson(int knowledgeIndexInLesson)
	{
		boolean result = true;
		if (getCurLearnItem() == null)
		{
			result = false;
		}
		else
		{
			getCurLearnItem().knowledgeIndexInLesson = knowledgeIndexInLesson;
			verifyUpdateTime();
		}
		
		return result;
	}	


	

	/**
	 * @return		TRUE if the specific knowledge-subject is being studied; False otherwise
	 */
	public boolean isCurLearnKnowledgeSubject(String knowledgeSubjectId)
	{
		boolean result = false;
		if (getCurLearnItem() == null) {}
		else if (knowledgeSubjectId == null || knowledgeSubjectId.equals("")) {}
		else if (getCurLearnItem().knowledgeSubjectId == null) {}
		else if (getCurLearnItem().knowledgeSubjectId.equals(knowledgeSubjectId)) result = true;
		
		return result;
	}
	
	
	/**
	 * @return		TRUE if the specific knowledge-collection is being studied; False otherwise
	 */
	public boolean isCurLearnKnowledgeCollection(String knowledgeCollectionId)
	{
		boolean result = false;
		if (getCurLearnItem() == null) {}
		else if (knowledgeCollectionId == null || knowledgeCollectionId.equals("")) {}
		else if (getCurLearnItem().knowledgeCollectionId == null) {}
		else if (getCurLearnItem().knowledgeCollectionId.equals(knowledgeCollectionId)) result = true;
		
		return result;
	}


	/**
	 * @param methodId
	 * @return		TRUE if the specific method is being studied; False otherwise
	 */
	public boolean isCurLearnMethod(String methodId)
	{
		boolean result = false;
		if (getCurLearnItem() == null) {}
		else if (methodId == null || methodId.equals("")) {}
		else if (getCurLearnItem().methodId == null) {}
		else if (getCurLearnItem().methodId.equals(methodId)) result = true;
		return result;
	}
	
	
	/**
	 * @return		TRUE if the specific component-ids are being studied; False otherwise
	 */
	public boolean isCurLearnComponentIds(List<String> componentIds)
	{
		// List.equals compares element by element, so order matters: ["a","b"] does not match
		// ["b","a"].
		boolean result = false;
		if (getCurLearnItem() == null) {}
		else if (componentIds == null) {}
		else if (getCurLearnItem().componentIds == null) {}
		else if (getCurLearnItem().componentIds.equals(componentIds)) result = true;
		
		return result;
	}
	
	
	/**
	 * @param lessonId
	 * @return		TRUE if the specific lesson is being studied; False otherwise
	 */
	public boolean isCurLearnLesson(int lessonId)
	{
		boolean result = false;
		if (getCurLearnItem() == null) {}
		else if (getCurLearnItem().lessonId == lessonId) result = true;
		
		return result;
	}
	
	

	/**
	 * update the learn-items of the current lesson;
	 * when unmarking, the exercises of the knowledge in the lesson are reset as well
	 * @param knowledgeId
	 * @param knowledgeName
	 * @param markAsLearned
	 * @return 	TRUE if the learn-items is already updated;
	 * 			False otherwise (when unmarking, the result of resetting the exercises)
	 */
	public boolean setLearnedKnowledgeInCurLesson(String knowledgeId, String knowledgeName, boolean markAsLearned)
	{
		boolean result = false;
		if (getCurLearnItem() == null)
		{

			
			result = false;
		}
		else
		{
			result = getCurLearnItem().setLearnedKnowledgeInCurLesson(knowledgeId, knowledgeName, markAsLearned);
			// On unmarking, the return value reports whether the exercises were reset, not whether
			// the learn-item update succeeded.
			if (!markAsLearned)
			{
				result = this.resetExercisedKnowledgeExercisesInLesson(knowledgeId);
			}
			verifyUpdateTime();
		}
		return result;
	}

	
	/**
	 * @param knowledgeId
	 * @return		TRUE if the knowledge is learned in the current lesson; FALSE otherwise
	 */
	public boolean knowledgeLearned(String knowledgeId)
	{
		boolean result = false;
		if (getCurLearnItem() == null)
		{

		}
		else
		{
			Map<Integer, List<LearnItem.LearnedKnowledge>> learnedLessons = getCurLearnItem().getLearnedLessons();
			if (learnedLessons != null && learnedLessons.size() > 0)
			{
				// Only the current lesson of the current item is searched; a knowledge learned in
				// another lesson returns false.
				if (learnedLessons.containsKey(getCurLearnItem().lessonId))
				{
					List<LearnItem.LearnedKnowledge> learnedKnowledges = learnedLessons.get(getCurLearnItem().lessonId);
					if (learnedKnowledges != null && learnedKnowledges.size() > 0)
					{
						for (LearnItem.LearnedKnowledge learnedKnowledge : learnedKnowledges)
						{
							if (learnedKnowledge != null
									&& !learnedKnowledge.equals("")
									&& learnedKnowledge.knowledgeId != null
									&& !learnedKnowledge.knowledgeId.equals("")
									&& learnedKnowledge.knowledgeId.equals(knowledgeId))
							{
								result = true;
								break;
							}
						}
					}
				}
			}
		}
		return result;
	}

	
	/**
	 * @return		the ids of current learned-knowledge in a list;
	 * 				Return NULL if any data is missing;
	 * 				Return an empty list if there isn't any learned-knowledge.
	 */
	public List<String> getCurLearnedKnowledgeIds(Date beginTime, Date endTime)
	{
		return ((getCurLearnItem() == null) ? null 
				: getCurLearnItem().getLearnedKnowledgeIds(beginTime, endTime));
	}
	
	
	
	//______________________________________________________________________________
	
	/**
	 * @param knowledgeId
	 * @return  TRUE 	- the exercises of the knowledge in the current learn lesson are cleared;
	 * 			FALSE	- otherwise
	 */
	public boolean resetExercisedKnowledgeExercisesInLesson(String knowledgeId)
	{
		// Clears exercises from the current exercise item, but the bucket and lesson come from the
		// current learn item's component ids and lesson id.
		return (getCurExerciseItem() == null || getCurLearnItem() == null) ? false 
				: (getCurExerciseItem().resetExercisedKnowledgeExercisesInLesson(getCurLearnItem().componentIds, getCurLearnItem().lessonId, knowledgeId));
	}
	
	
	/**
	 *	Inner Class : minimum entity of study-exercise record for a knowledge collection
	 */
	public class ExerciseItem implements Serializable
	{
		/**
		 * Exercise record for one knowledge collection. Exercised knowledges are grouped by
		 * compound component id, then by lesson id. lessonId and exerciseIndexInLesson mark the
		 * position used by the current-lesson queries.
		 */
		private static final long serialVersionUID = 1L;
		
		@SerializedName("knowledge_subject_id")
		private String knowledgeSubjectId = null;
		
		@SerializedName("knowledge_collection_id")
		private String knowledgeCollectionId = null;
		
		@SerializedName("method_id")
		private String methodId = null;
		
		@SerializedName("component_ids")
		private List<String> componentIds = null;
		
		@SerializedName("lesson_id")
		private int lessonId = 0;
		
		@SerializedName("exercise_index_in_lesson")
		private int exerciseIndexInLesson = 0;

		
		/**
		 * Inner Class
		 */
		public class ExercisedKnowledge implements Serializable
		{
			private static final long serialVersionUID = 1L;
			
			// exerciseTime is shared by every exercise of this knowledge;
			private Date exerciseTime = new Date();
			
			/**
			 * These fields and the exercisedComponents map have no SerializedName, so Gson uses
			 * the Java field names as JSON keys. Renaming them changes the stored format.
			 */
			public String knowledgeId = null;
			public String knowledgeName = "";
			public int knowledgeIndexInLesson = -1;
			
			/**
			 * Null until first read. getExercisesStatus always returns a map, but direct field
			 * reads elsewhere must still handle null.
			 */
			private Map<String, Boolean> exercisesStatus = null;
			public Map<String, Boolean> getExercisesStatus()
			{
				if (this.exercisesStatus == null)
				{
					this.exercisesStatus = new HashMap<String, Boolean>();
				}
				return this.exercisesStatus;
			}
			public void setExercisesStatus(Map<String, Boolean> exercisesStatus)
			{
				this.exercisesStatus = exercisesStatus;
			}
		}
		
		/**
		 * @return	ID of Exercise Lesson Group (Compound Component ID);
		 */
		private String getCompoundComponentId()
		{
			// Joins the item's component ids with "#" in list order. A null element adds nothing
			// but keeps its separator: ["a", null, "c"] gives "a##c". A null or empty list gives
			// the empty string, so all such items share one bucket.
			String compoundComponentId = "";
			if (componentIds != null && componentIds.size() > 0)
			{
				StringBuilder sb = new StringBuilder();
				String separator = "#";
				boolean isFirst = true;
				for (String componentId : componentIds)
				{
					if (!isFirst)
					{
						sb.append(separator);
					}
					else
					{
						isFirst = false;
					}
					if (componentId != null)
					{
						sb.append(componentId);
					}
				}
				compoundComponentId = sb.toString();
			}
			return compoundComponentId;
		}

		
		/**
		 * @param theComponentIds the components to join
		 * @return	ID of Exercise Lesson Group (Compound Component ID);
		 */
		private String getCompoundComponentId(List<String> theComponentIds)
		{
			// Same joining rule as the no-argument overload, but applied to the given list instead
			// of this item's own component ids.
			String compoundComponentId = "";
			if (theComponentIds != null && theComponentIds.size() > 0)
			{
				StringBuilder sb = new StringBuilder();
				String separator = "#";
				boolean isFirst = true;
				for (String componentId : theComponentIds)
				{
					if (!isFirst)
					{
						sb.append(separator);
					}
					else
					{
						isFirst = false;
					}
					if (componentId != null)
					{
						sb.append(componentId);
					}
				}
				compoundComponentId = sb.toString();
			}
			return compoundComponentId;
		}
		
		
		/**
		 * Initialize the exercised-components of knowledge extercise record.
		 */
		private Map<Integer, List<ExercisedKnowledge>> getComponentLessons()
		{
			// Each compound component id gets its own TreeMap, so lessons are visited in ascending
			// lesson id order. A missing bucket is created even when the caller only reads, so
			// lookups with new component ids add empty entries.
			if (exercisedComponents == null)
			{
				exercisedComponents = new HashMap<String, Map<Integer, List<ExercisedKnowledge>>>();
			}
			String compoundComponentId = getCompoundComponentId();
			if (!exercisedComponents.containsKey(compoundComponentId))
			{
				exercisedComponents.put(compoundComponentId, new TreeMap<Integer, List<ExercisedKnowledge>>());
			}
			
			Map<Integer, List<ExercisedKnowledge>> curComponentLessons = exercisedComponents.get(compoundComponentId);
			return curComponentLessons;
		}
		
		
		/**
		 * Initialize the exercised-components of knowledge extercise record.
		 */
		private Map<Integer, List<ExercisedKnowledge>> getComponentLessons(List<String> theComponentIds)
		{
			// Same as the overload above, keyed by the given component ids. Callers passing
			// another item's ids still create buckets in this item.
			if (exercisedComponents == null)
			{
				exercisedComponents = new HashMap<String, Map<Integer, List<ExercisedKnowledge>>>();
			}
			String compoundComponentId = getCompoundComponentId(theComponentIds);
			if (!exercisedComponents.containsKey(compoundComponentId))
			{
				exercisedComponents.put(compoundComponentId, new TreeMap<Integer, List<ExercisedKnowledge>>());
			}
			
			Map<Integer, List<ExercisedKnowledge>> curComponentLessons = exercisedComponents.get(compoundComponentId);
			return curComponentLessons;
		}
		
		
		/**
		 * update the exercise-items of specific knowledge collection
		 * 
		 * @param lessonId
		 * @param knowledgeId
		 * @param knowledgeName
		 * @param exerciseId
		 * @param exercisePassed
		 * @return TRUE if the exercised items is set correctly. Otherwise, False.
		 */
		public boolean setExercisedKnowledgeInLesson(int lessonId, String knowledgeId, String knowledgeName, String exerciseId, boolean exercisePassed)
		{
			boolean result = false;
			if (knowledgeId == null || knowledgeId.equals("") || knowledgeName == null || knowledgeName.equals("")
					|| lessonId < 0 || exerciseId == null || exerciseId.equals(""))
			{
				return result;
			}
			Map<Integer, List<ExercisedKnowledge>> curComponentLessons = getComponentLessons();
			if (curComponentLessons != null)
			{
				// if there is no exercised items for this lesson
				if ((!curComponentLessons.containsKey(lessonId)) || (curComponentLessons.get(lessonId) == null))
				{
					curComponentLessons.put(lessonId, new LinkedList<ExercisedKnowledge>());
				}

				List<ExercisedKnowledge> exercisedKnowledgesInTheLesson = curComponentLessons.get(lessonId);
				if (exercisedKnowledgesInTheLesson != null)
				{
					boolean updated = false;
					for (ExercisedKnowledge exercisedKnowledge : exercisedKnowledgesInTheLesson)
					{
						// There is at most one entry per knowledge id per lesson; new exercises
						// are merged into the existing entry.
						if (exercisedKnowledge != null 
								&& exercisedKnowledge.knowledgeId != null 
								&& exercisedKnowledge.knowledgeId.equals(knowledgeId))
						{
							// The time is refreshed on every exercise of an existing knowledge, so
							// it holds the latest attempt for all its exercises. A new entry keeps
							// its construction time instead.
							exercisedKnowledge.exerciseTime = new Date();

							Map<String, Boolean> exercisesStatus = exercisedKnowledge.getExercisesStatus();
							if (exercisesStatus == null)
							{
								return result;
							}
							
							// A repeated exercise id overwrites its earlier status, so only the
							// latest result is kept. The stored knowledge name is not updated.
							exercisesStatus.put(exerciseId, exercisePassed);

							updated = true;
							break;
						}
					}
					if (!updated)
					{
						ExercisedKnowledge exercisedWord = new ExercisedKnowledge();
						exercisedWord.knowledgeId = knowledgeId;
						exercisedWord.knowledgeName = knowledgeName;
						
						Map<String, Boolean> exercisesStatus = exercisedWord.getExercisesStatus();
						if (exercisesStatus == null)
						{
							return result;
						}
						
						exercisesStatus.put(exerciseId, exercisePassed);
						
						exercisedKnowledgesInTheLesson.add(exercisedWord);
					}
					
					result = true;
				}
			}
			
			return result;
		}


		/**
		 * @param theComponentIds
		 * @param lessonId
		 * @param knowledgeId
		 * @return TRUE if the exercised items have been cleared. Otherwise, FALSE.
		 */
		public boolean resetExercisedKnowledgeExercisesInLesson(List<String> theComponentIds, int lessonId, String knowledgeId)
		{
			boolean result = false;
			if (knowledgeId == null || knowledgeId.equals("") || lessonId < 0)
			{
				return result;
			}
			// Uses the component ids passed in, not this item's own ones, and creates that bucket
			// if it is missing.
			Map<Integer, List<ExercisedKnowledge>> curComponentLessons = getComponentLessons(theComponentIds);
			if (curComponentLessons != null)
			{
				// if there are exercised items for this lesson
				if ((curComponentLessons.containsKey(lessonId) && (curComponentLessons.get(lessonId) != null)))
				{
					List<ExercisedKnowledge> exercisedKnowledgesInTheLesson = curComponentLessons.get(lessonId);
					if (exercisedKnowledgesInTheLesson != null && exercisedKnowledgesInTheLesson.size() > 0)
					{
						// Only the first entry with this knowledge id is removed; the loop stops
						// there.
						for (Iterator<ExercisedKnowledge> itr = exercisedKnowledgesInTheLesson.iterator(); itr.hasNext();)
						{
							ExercisedKnowledge exercisedKnowledge = itr.next();
							if (exercisedKnowledge == null)
							{
								;
							}
							else if (exercisedKnowledge.knowledgeId == null)
							{
								;
							}
							else if (exercisedKnowledge.knowledgeId.equals(knowledgeId))
							{
								itr.remove();
								break;
							}
						}
						
						result = true;
					}
				}
				else
				{
					// A lesson with no exercise list counts as already cleared, so it reports
					// success.
					result = true; // the knowledge isn't add in any exercised lesson in the current knowledge-collection record.
				}
			}
			
			return result;
		}
		
		/**
		 * @param lessonId
		 * @return A COLLECTION of all exercised words in specific lesson, PASSED or NOT
		 */
		public List<ExercisedKnowledge> getExercisedKnowledgesInLesson(int lessonId)
		{
			List<ExercisedKnowledge> outList = null;
			if (lessonId < 0)
			{
				return outList;
			}
			Map<Integer, List<ExercisedKnowledge>> curComponentLessons = getComponentLessons();
			if (curComponentLessons != null)
			{
				// Returns null for a negative lesson id or a lesson with no list; otherwise
				// returns a list, possibly empty.
				List<ExercisedKnowledge> exercisedWordsInTheLesson = curComponentLessons.get(lessonId);
				if (exercisedWordsInTheLesson != null)
				{
					outList = new LinkedList<ExercisedKnowledge>();
					for (ExercisedKnowledge exercisedWord : exercisedWordsInTheLesson)
					{
						if (exercisedWord != null)
						{
							// Knowledges with no recorded status are left out of the result.
							if (exercisedWord.exercisesStatus == null || exercisedWord.exercisesStatus.size() <= 0)
							{
								
							}
							else
							{
								outList.add(exercisedWord);
							}
						}
					}
				}
			}
			
			return outList;
		}
		
		
		/**
		 * @param lessonId
		 * @param exercisePassed TRUE -- return PASSED words	FALSE -- return FAILED words
		 * @return A COLLECTION of all exercised words in specific lesson, PASSED or FAILED
		 */
		public List<ExercisedKnowledge> getExercisedKnowledgesInLesson(int lessonId, boolean exercisePassed)
		{
			List<ExercisedKnowledge> outList = null;
			if (lessonId < 0)
			{
				return outList;
			}
			Map<Integer, List<ExercisedKnowledge>> curComponentLessons = getComponentLessons();
			if (curComponentLessons != null)
			{
				List<ExercisedKnowledge> exercisedWordsInTheLesson = curComponentLessons.get(lessonId);
				if (exercisedWordsInTheLesson != null)
				{
					outList = new LinkedList<ExercisedKnowledge>();
					for (ExercisedKnowledge exercisedWord : exercisedWordsInTheLesson)
					{
						if (exercisedWord != null)
						{
							if (exercisedWord.exercisesStatus == null || exercisedWord.exercisesStatus.size() <= 0)
							{
								
							}
							else
							{
								// allPassed means no status is false. With exercisePassed false, a
								// knowledge is returned as soon as any one of its exercises
								// failed.
								boolean allPassed = true;
								for (Boolean status : exercisedWord.exercisesStatus.values())
								{
									boolean passedOrNot = status;
									if (passedOrNot == false)
									{
										allPassed = false;
										break;
									}
								}
								
								if ((allPassed && exercisePassed) || (!allPassed && !exercisePassed))
								{
									outList.add(exercisedWord);
								}
							}
						}
					}
				}
			}
			
			return outList;
		}
		
		/**
		 * @return A LIST of all exercised words of this knowledge collection, PASSED or FAILED
		 */
		public List<ExercisedKnowledge> getExercisedKnowledges()
		{
			// Entries from all compound component buckets and all lessons are merged, so one
			// knowledge can appear more than once.
			List<ExercisedKnowledge> retExercisedKnowledges = null;
			if (exercisedComponents == null || exercisedComponents.size() <= 0)
			{
				
			}
			else
			{
				retExercisedKnowledges = new LinkedList<ExercisedKnowledge>();
				
				for (Map<Integer, List<ExercisedKnowledge>> exercisedKnowledgesInComponent : exercisedComponents.values())
				{
					if (exercisedKnowledgesInComponent == null || exercisedKnowledgesInComponent.size() <= 0)
					{
						
					}
					else
					{
						for (List<ExercisedKnowledge> exercisedKnowledges : exercisedKnowledgesInComponent.values())
						{
							if (exercisedKnowledges == null || exercisedKnowledges.size() <= 0)
							{
								
							}
							else
							{
								retExercisedKnowledges.addAll(exercisedKnowledges);
							}
						}
					}
				}
			}
			
			return retExercisedKnowledges;
		}
		
		
		/**
		 * @return A COLLECTION of all exercised lessons in this knowledge collection, PASSED or FAILED as SPECIFIED
		 */
		public List<Integer> getExercisedLesson(boolean getPassed)
		{
			List<Integer> exercisedLessons = null;
			if (exercisedComponents == null || exercisedComponents.size() <= 0)
			{
				
			}
			else
			{
				Map<Integer, List<ExercisedKnowledge>> curComponentLessons = getComponentLessons();
				if (curComponentLessons != null)
				{
					exercisedLessons = null;
					for (Integer lessonId : curComponentLessons.keySet())
					{
						List<ExercisedKnowledge> exercisedKnowledges = curComponentLessons.get(lessonId);
						if (exercisedKnowledges != null)
						{
							// A lesson counts as passed unless some status is false. Knowledges
							// without statuses, and lessons with only such knowledges, count as
							// passed.
							boolean lessonPassed = true;
							for (ExercisedKnowledge exercisedKnowledge : exercisedKnowledges)
							{
								if (exercisedKnowledge == null || exercisedKnowledge.exercisesStatus == null
										|| exercisedKnowledge.exercisesStatus.size() <= 0)
								{}
								else
								{
									if (exercisedKnowledge.exercisesStatus.containsValue(false))
									{
										lessonPassed = false;
									}
								}
							}
							
							if (exercisedLessons == null)
							{
								// The list is created only once some lesson has a non-null list.
								// If none does, null is returned rather than an empty list.
								exercisedLessons = new LinkedList<Integer>();
							}
							if (getPassed && lessonPassed)
							{
								exercisedLessons.add(lessonId);
							}
							else if (!getPassed && !lessonPassed)
							{
								exercisedLessons.add(lessonId);
							}
						}
					}
				}
			}
			
			return exercisedLessons;
		}
		
		
		/**
		 * @param knowledgeCollectionId	~ not necessary
		 * @param componentIds
		 * @return the ids of the exercised knowledges, keyed by lesson id
		 */
		public Map<Integer, List<String>> getExercisedLessons(String knowledgeCollectionId, List<String> componentIds)
		{
			Map<Integer, List<ExercisedKnowledge>> componentLessons = getComponentLessons(componentIds);
			Map<Integer, List<String>> exercisedLessons = null;
			if (componentLessons == null)
			{
				
			}
			else
			{
				// This is a HashMap, so lesson order is not kept. Lessons with no valid knowledge
				// id are left out.
				exercisedLessons = new HashMap<Integer, List<String>>();
				for (Integer lessonId : componentLessons.keySet())
				{
					List<ExercisedKnowledge> exercisedKnowledges = componentLessons.get(lessonId);
					if (exercisedKnowledges == null || exercisedKnowledges.size() <= 0) continue;
					List<String> knowledgeIds = new LinkedList<String>();
					for (ExercisedKnowledge exercisedKnowledge : exercisedKnowledges)
					{
						if (exercisedKnowledge == null) continue;
						if (exercisedKnowledge.knowledgeId == null || exercisedKnowledge.knowledgeId.equals("")) continue;
						knowledgeIds.add(exercisedKnowledge.knowledgeId);
					}
					// Lessons whose entries all lack a usable knowledge id are left out of the
					// result.
					if (knowledgeIds == null || knowledgeIds.size() <= 0) continue;
					exercisedLessons.put(lessonId, knowledgeIds);
				}
			}
			
			return exercisedLessons;
		}

		
		/**
		 * Moves to the first lesson that has a PASSED or FAILED exercise (based on param "getPassed")
		 * 
		 * @param getPassed WANT PASSED LESSONS OR FAILED LESSONS
		 * @return TRUE if such a lesson was found and set as the current lesson; FALSE otherwise
		 */
		public boolean setExerciseIdsForReviewLessons(boolean getPassed)
		{
			boolean result = false;
			// With no buckets at all, nothing is searched and the current lesson is left
			// unchanged.
			if (exercisedComponents == null || exercisedComponents.size() <= 0)
			{
				
			}
			else
			{
				Map<Integer, List<ExercisedKnowledge>> curComponentLessons = getComponentLessons();
				if (curComponentLessons != null)
				{
					for (Integer lessonId : curComponentLessons.keySet())
					{
						List<ExercisedKnowledge> exercisedKnowledges = curComponentLessons.get(lessonId);
						if (exercisedKnowledges != null)
						{
							// Here a lesson qualifies if any knowledge has at least one status
							// equal to getPassed. That is looser than getExercisedLesson, where
							// one failure marks the whole lesson as not passed. Example: statuses
							// {e1:true, e2:false} qualify for both true and false here.
							boolean lessonPassed = false;
							for (ExercisedKnowledge exercisedKnowledge : exercisedKnowledges)
							{
								if (exercisedKnowledge == null || exercisedKnowledge.exercisesStatus == null
										|| exercisedKnowledge.exercisesStatus.size() <= 0)
								{
									
								}
								else
								{
									if (getPassed)
									{
										if (exercisedKnowledge.exercisesStatus.containsValue(true))
										{
											lessonPassed = true;
										}
									}
									else
									{
										if (exercisedKnowledge.exercisesStatus.containsValue(false))
										{
											lessonPassed = true;
										}
									}
								}
							}
							
							if (lessonPassed)
							{
								// Moves this item to the first qualifying lesson, the lowest id
								// when the bucket is a TreeMap, and restarts the exercise index at
								// 0.
								this.lessonId = lessonId;
								this.exerciseIndexInLesson = 0;
								
								result = true;
								break;
							}
						}
					}
				}
				else
				{
					
				}
			}
			
			return result;
		}
		

		/**
		 * @param beginTime
		 * @param endTime
		 * @return Words that are exercised during specified period of time
		 */
		public List<String> getExercisedKnowledgeIds(Date beginTime, Date endTime)
		{
			List<String> exercisedKnowledgeIds = null;
			if (exercisedComponents == null || exercisedComponents.size() <= 0)
			{
				
			}
			else
			{
				// Ids are gathered across all component buckets, not only the current one. Both
				// time bounds are inclusive and may be null. A knowledge exercised in several
				// lessons is listed once per lesson.
				exercisedKnowledgeIds = new LinkedList<String>();
				for (Map<Integer, List<ExercisedKnowledge>> exercisedKnowledgesInComponent : exercisedComponents.values())
				{
					if (exercisedKnowledgesInComponent == null || exercisedKnowledgesInComponent.size() <= 0)
					{
						
					}
					else
					{
						for (List<ExercisedKnowledge> exercisedKnowledges : exercisedKnowledgesInComponent.values())
						{
							if (exercisedKnowledges == null || exercisedKnowledges.size() <= 0)
							{
								
							}
							else
							{
								for (ExercisedKnowledge exercisedKnowledge : exercisedKnowledges)
								{
									if (exercisedKnowledge == null 
											|| exercisedKnowledge.knowledgeId == null 
											|| exercisedKnowledge.knowledgeId.equals(""))
									{
										
									}
									else if (exercisedKnowledge.exerciseTime == null)
									{
										
									}
									else
									{
										boolean shouldAdd = true;
										if (beginTime != null && exercisedKnowledge.exerciseTime != null)
										{
											if (exercisedKnowledge.exerciseTime.compareTo(beginTime) < 0) shouldAdd = false;
										}
										if (endTime != null && exercisedKnowledge.exerciseTime != null)
										{
											if (exercisedKnowledge.exerciseTime.compareTo(endTime) > 0) shouldAdd = false;
										}
										if (shouldAdd)
										{
											exercisedKnowledgeIds.add(exercisedKnowledge.knowledgeId);
										}
									}
								}
							}
						}
					}
				}
			}
			
			return exercisedKnowledgeIds;
		}

		
		/**
		 * @param beginTime
		 * @param endTime
		 * @param passed
		 * @return Words that are exercised during specified period of time and either PASSED or FAILED
		 */
		public List<String> getExercisedKnowledgeIds(Date beginTime, Date endTime, boolean passed)
		{
			List<String> exercisedKnowledgeIds = null;
			if (exercisedComponents == null || exercisedComponents.size() <= 0)
			{
				
			}
			else
			{
				exercisedKnowledgeIds = new LinkedList<String>();
				for (Map<Integer, List<ExercisedKnowledge>> exercisedKnowledgesInComponent : exercisedComponents.values())
				{
					if (exercisedKnowledgesInComponent == null || exercisedKnowledgesInComponent.size() <= 0)
					{
						
					}
					else
					{
						for (List<ExercisedKnowledge> exercisedKnowledges : exercisedKnowledgesInComponent.values())
						{
							if (exercisedKnowledges == null || exercisedKnowledges.size() <= 0)
							{
								
							}
							else
							{
								for (ExercisedKnowledge exercisedKnowledge : exercisedKnowledges)
								{
									if (exercisedKnowledge == null 
											|| exercisedKnowledge.knowledgeId == null 
											|| exercisedKnowledge.knowledgeId.equals(""))
									{
										
									}
									else if (exercisedKnowledge.exerciseTime == null
											|| exercisedKnowledge.exercisesStatus == null)
									{
										
									}
									else
									{
										boolean shouldAdd = true;
										// Every status must equal passed. An entry with an empty
										// status map passes this for both true and false, because
										// the loop never runs.
										for (Boolean status : exercisedKnowledge.exercisesStatus.values())
										{
											boolean passedOrNot = status;
											if (passed != passedOrNot)
											{
												shouldAdd = false;
												break;
											}
										}
										if (shouldAdd)
										{
											if (beginTime != null && exercisedKnowledge.exerciseTime != null)
											{
												if (exercisedKnowledge.exerciseTime.compareTo(beginTime) < 0) shouldAdd = false;
											}
											if (endTime != null && exercisedKnowledge.exerciseTime != null)
											{
												if (exercisedKnowledge.exerciseTime.compareTo(endTime) > 0) shouldAdd = false;
											}
											if (shouldAdd)
											{
												exercisedKnowledgeIds.add(exercisedKnowledge.knowledgeId);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			return exercisedKnowledgeIds;
		}
		
		
		/**
		 * @param beginTime
		 * @param endTime
		 * @param passed
		 * @return Exercises that are exercised during specified period of time and either PASSED or FAILED
		 */
		public List<String> getCurExercisedExerciseIds(Date beginTime, Date endTime, boolean passed)
		{
			List<String> exercisedExerciseIds = null;
			if (exercisedComponents == null || exercisedComponents.size() <= 0)
			{
				
			}
			else
			{
				// Despite the name, all component buckets are scanned. Each exercise id is kept or
				// dropped by its own status, and duplicates across knowledges are kept.
				exercisedExerciseIds = new LinkedList<String>();
				for (Map<Integer, List<ExercisedKnowledge>> exercisedKnowledgesInComponent : exercisedComponents.values())
				{
					if (exercisedKnowledgesInComponent == null || exercisedKnowledgesInComponent.size() <= 0)
					{
						
					}
					else
					{
						for (List<ExercisedKnowledge> exercisedKnowledges : exercisedKnowledgesInComponent.values())
						{
							if (exercisedKnowledges == null || exercisedKnowledges.size() <= 0)
							{
								
							}
							else
							{
								for (ExercisedKnowledge exercisedKnowledge : exercisedKnowledges)
								{
									if (exercisedKnowledge == null 
											|| exercisedKnowledge.knowledgeId == null 
											|| exercisedKnowledge.knowledgeId.equals(""))
									{
										
									}
									else if (exercisedKnowledge.exerciseTime == null
											|| exercisedKnowledge.exercisesStatus == null)
									{
										
									}
									else
									{
										boolean shouldAdd = true;
										
										if (shouldAdd)
										{
											if (beginTime != null && exercisedKnowledge.exerciseTime != null)
											{
												if (exercisedKnowledge.exerciseTime.compareTo(beginTime) < 0) shouldAdd = false;
											}
											if (endTime != null && exercisedKnowledge.exerciseTime != null)
											{
												if (exercisedKnowledge.exerciseTime.compareTo(endTime) > 0) shouldAdd = false;
											}
											if (shouldAdd)
											{
												for (String exerciseId : exercisedKnowledge.exercisesStatus.keySet())
												{
													boolean passedOrNot = exercisedKnowledge.exercisesStatus.get(exerciseId);
													if (passed == passedOrNot)
													{
														exercisedExerciseIds.add(exerciseId);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			return exercisedExerciseIds;
		}
		
		// exercised knowledges, keyed by compound component id and then by lesson id
		private Map<String, Map<Integer, List<ExercisedKnowledge>>> exercisedComponents = null;
	}


	

	/**
	 * Initialize the exercise-items of the knowledge learn-record.
	 */
	private Map<String, Map<String, ExerciseItem>> getExerciseItems()
	{
		if (exerciseItems == null)
		{
			exerciseItems = new HashMap<String, Map<String, ExerciseItem>>();
		}
		return exerciseItems;
	}
	
	private ExerciseItem getCurExerciseItem()
	{
		ExerciseItem item = null;

		// Lookups go by the shared current subject and collection ids, so the learn item and
		// exercise item for one collection always pair up. Missing maps and items are created on
		// the spot, which means every read-only getter can add an empty item to the record. Only
		// null ids are rejected here; empty ids are not.
		if (curKnowledgeSubjectId == null || curKnowledgeCollectionId == null)
			{
			}
		else
		{
			Map<String, Map<String, ExerciseItem>> theExerciseItems = getExerciseItems();
			if (theExerciseItems == null)
			{
			}
			else
			{
				if (!theExerciseItems.containsKey(curKnowledgeSubjectId))
				{
					theExerciseItems.put(curKnowledgeSubjectId, new HashMap<String, ExerciseItem>());
				}
				
				Map<String, ExerciseItem> curKnowledgeSubjectExerciseItem = theExerciseItems.get(curKnowledgeSubjectId);
				if (!curKnowledgeSubjectExerciseItem.containsKey(curKnowledgeCollectionId))
				{
					ExerciseItem curExerciseItem = new ExerciseItem();
					curExerciseItem.knowledgeSubjectId = curKnowledgeSubjectId;
					curExerciseItem.knowledgeCollectionId = curKnowledgeCollectionId;
					curKnowledgeSubjectExerciseItem.put(curKnowledgeCollectionId, curExerciseItem);
				}
				item = curKnowledgeSubjectExerciseItem.get(curKnowledgeCollectionId);
			}
		}
		
		return item;
	}
	
	
	/**
	 * @return		the current study knowledge subject id.
	 */
	public String getCurExerciseKnowledgeSubjectId()
	{
		return (getCurExerciseItem() == null) ? null : getCurExerciseItem().knowledgeSubjectId;
	}

	
	/**
	 * @return		the current studying knowledge collection id.
	 */
	public String getCurExerciseKnowledgeCollectionId()
	{
		return (getCurExerciseItem() == null) ? null : getCurExerciseItem().knowledgeCollectionId;
	}
	
	
	/**
	 * @return		the current studying knowledge collection method Id
	 */
	public String getCurExerciseMethodId()
	{
		return (getCurExerciseItem() == null) ? null : getCurExerciseItem().methodId;
	}
	
	
	/**
	 * @return		the current studying knowledge collection component ids
	 */
	public List<String> getCurExerciseComponentIds()
	{
		return (getCurExerciseItem() == null) ? null : getCurExerciseItem().componentIds;
	}
	
	
	/**
	 * @return		the current studying knowledge collection lessonId
	 */
	public int getCurExerciseLessonId()
	{
		// -1 means no current item; an existing item starts at lesson 0.
		return (getCurExerciseItem() == null) ? -1 : getCurExerciseItem().lessonId; 
	}
	
	
	/**
	 * @return		the current studying exercise index in lesson
	 */
	public int getCurExerciseIndexInLesson()
	{
		return (getCurExerciseItem() == null) ? -1 : getCurExerciseItem().exerciseIndexInLesson;
	}


	/**
	 * @param knowledgeName		Knowledge name to search
	 * @return		A LIST of Exercises for this knowledge which students have passed;
	 * 				Return NULL if any required data is missing.
	 */
	public List<String> getPassedExerciseIds(String knowledgeName)
	{
		List<String> passedExercises = null;
		// The raw field is checked before getCurExerciseItem would create it, so a record with no
		// exercise items returns null instead of creating an empty item.
		if (knowledgeName == null || knowledgeName.equals("") || exerciseItems == null)
		{
			passedExercises = null;
		}
		else
		{			
			passedExercises = new LinkedList<String>();
			ExerciseItem exerciseItem = getCurExerciseItem();
			if (exerciseItem == null || exerciseItem.exercisedComponents == null || exerciseItem.exercisedComponents.size() <= 0)
			{
				passedExercises = null;
			}
			else
			{
				// Only the bucket for the current item's own component ids is searched.
				Map<Integer, List<ExerciseItem.ExercisedKnowledge>> curComponentLessons = exerciseItem.getComponentLessons();
				if (curComponentLessons == null)
				{
					passedExercises = null;
				}
				else
				{
					for (List<ExerciseItem.ExercisedKnowledge> exercisedKnowledges : curComponentLessons.values())
					{
						if (exercisedKnowledges == null || exercisedKnowledges.size() <= 0)
						{
							
						}
						else
						{
							for (ExerciseItem.ExercisedKnowledge exercisedKnowledge : exercisedKnowledges)
							{
								if (exercisedKnowledge == null) continue;
								// Knowledges are matched by name, not id, across every lesson of
								// the current component bucket.
								if (!exercisedKnowledge.knowledgeName.equals(knowledgeName)) continue;
								if (exercisedKnowledge.exercisesStatus == null || exercisedKnowledge.exercisesStatus.size() <= 0)
								{
									
								}
								else
								{
									for (String exerciseId : exercisedKnowledge.exercisesStatus.keySet())
									{
										boolean passedOrNot = exercisedKnowledge.exercisesStatus.get(exerciseId);
										if (passedOrNot)
										{
											passedExercises.add(exerciseId);
										}
									}
								}
							}
						}
					}
				}
			}
		
		}
		
		return passedExercises;
	}
	
	
	/**
	 * @return		A LIST of Exercises in the current lesson that students have passed (or failed, if getPassed is FALSE);
	 * 				Return NULL if any required data is missing.
	 */
	public List<String> getPassedExerciseIdsInCurLesson(boolean getPassed)
	{
		List<String> targetExerciseIds = null;
		if (getCurExerciseItem() == null)
		{
		
		}
		else
		{			
			ExerciseItem theCurExerciseItem = getCurExerciseItem();
			if (theCurExerciseItem == null || theCurExerciseItem.exercisedComponents == null || theCurExerciseItem.exercisedComponents.size() <= 0)
			{
				// do nothing
			}
			else
			{
				Map<Integer, List<ExerciseItem.ExercisedKnowledge>> curComponentLessons = theCurExerciseItem.getComponentLessons();
				if (curComponentLessons == null || !curComponentLessons.containsKey(theCurExerciseItem.lessonId))
				{
					// do nothing
				}
				else
				{
					List<ExerciseItem.ExercisedKnowledge> exercisedKnowledges = curComponentLessons.get(theCurExerciseItem.lessonId);
					if (exercisedKnowledges == null || exercisedKnowledges.size() <= 0)
					{
						
					}
					else
					{
						targetExerciseIds = new LinkedList<String>();
						for (ExerciseItem.ExercisedKnowledge exercisedKnowledge : exercisedKnowledges)
						{
							if (exercisedKnowledge == null) continue;
							if (exercisedKnowledge.exercisesStatus == null || exercisedKnowledge.exercisesStatus.size() <= 0)
							{
								
							}
							else
							{
								for (String exerciseId : exercisedKnowledge.exercisesStatus.keySet())
								{
									boolean passed = exercisedKnowledge.exercisesStatus.get(exerciseId);
									if ((getPassed && passed) || (!getPassed && !passed))
									{
										// Several knowledges can share an exercise id, so each id
										// is added only once.
										if (!targetExerciseIds.contains(exerciseId))
										{
											targetExerciseIds.add(exerciseId);
										}
									}
								}
							}
						}
					}
				}
			}
		
		}
		
		return targetExerciseIds;
	}
	
	
	/**
	 * @return		the NAMES of knowledges which have been exercised (with ZERO/FIRST/MULTIPLE times) in current lesson;
	 * 				return NULL if any required data is missing.
	 */
	public List<String> getCurExercisedKnowledgeNames(boolean exercisePassed)
	{
		List<String> exerciseKnowledgeNames = null;
		if (getCurExerciseItem() == null)
		{
		
		}
		else
		{
			// The filtering variant is used: with exercisePassed true, a name is listed only if
			// all its exercises passed. Names are de-duplicated.
			List<ExerciseItem.ExercisedKnowledge> exerciseKnowledges =
					getCurExerciseItem().getExercisedKnowledgesInLesson(getCurExerciseItem().lessonId, exercisePassed);
			if (exerciseKnowledges == null || exerciseKnowledges.size() <= 0)
			{
				// Here an empty result gives null, not an empty list.
				exerciseKnowledgeNames = null;
			}
			else 
			{
				exerciseKnowledgeNames = new LinkedList<String>();
				for (ExerciseItem.ExercisedKnowledge exercisedKnowledge : exerciseKnowledges)
				{
					if (exercisedKnowledge == null || exercisedKnowledge.knowledgeName == null 
							|| exercisedKnowledge.knowledgeName.equals(""))
					{
					
					}
					else if (!exerciseKnowledgeNames.contains(exercisedKnowledge.knowledgeName))
					{
						exerciseKnowledgeNames.add(exercisedKnowledge.knowledgeName);
					}
				}
			}
		}
		return exerciseKnowledgeNames;
	}
	
	
	/**
	 * @return		the IDs of Exercises in current lesson whose result matches exercisePassed;
	 * 				Return NULL if any required data is missing.
	 */
	public List<String> getPassedExerciseIds(boolean exercisePassed)
	{
		List<String> exerciseIds = null;
		if (getCurExerciseItem() == null)
		{
		
		}
		else
		{
			// The unfiltered variant is used, so each exercise status is tested on its own. A
			// knowledge with mixed results contributes to both the passed and the failed lists.
			List<ExerciseItem.ExercisedKnowledge> exerciseKnowledges =
					getCurExerciseItem().getExercisedKnowledgesInLesson(getCurExerciseItem().lessonId);
			if (exerciseKnowledges == null || exerciseKnowledges.size() <= 0)
			{
				exerciseIds = null;
			}
			else 
			{
				exerciseIds = new LinkedList<String>();
				for (ExerciseItem.ExercisedKnowledge exercisedKnowledge : exerciseKnowledges)
				{
					if (exercisedKnowledge == null || exercisedKnowledge.exercisesStatus == null
							|| exercisedKnowledge.exercisesStatus.size() <= 0)
					{

					}
					else
					{
						for (String exerciseId : exercisedKnowledge.exercisesStatus.keySet())
						{
							boolean passed = exercisedKnowledge.exercisesStatus.get(exerciseId);
							if (exercisePassed == passed && !exerciseIds.contains(exerciseId))
							{
								exerciseIds.add(exerciseId);
							}
						}
					}
				}
			}
		}
		return exerciseIds;
	}
	
	
	/**
	 * @return		the IDs of knowledges which have been exercised in the current knowledge collection;
	 * 				return NULL if any required data is missing.
	 */
	public List<String> getExercisedKnowledgeIds()
	{
		List<String> knowledgeIds = null;
		if (getCurExerciseItem() == null)
		{
			knowledgeIds = null;
		}
		else
		{
			// This collects from every component bucket and lesson of the current collection. The
			// same knowledge id is listed only once.
			List<ExerciseItem.ExercisedKnowledge> exerciseKnowledges = getCurExerciseItem().getExercisedKnowledges();
			if (exerciseKnowledges == null || exerciseKnowledges.size() <= 0)
			{
				knowledgeIds = null;
			}
			else 
			{
				knowledgeIds = new LinkedList<String>();
				for (ExerciseItem.ExercisedKnowledge exercisedKnowledge : exerciseKnowledges)
				{
					if (exercisedKnowledge == null || exercisedKnowledge.knowledgeId == null 
							|| exercisedKnowledge.knowledgeId.equals(""))
					{
					
					}
					else if (!knowledgeIds.contains(exercisedKnowledge.knowledgeId))
					{
						knowledgeIds.add(exercisedKnowledge.knowledgeId);
					}
				}
			}
		}
		return knowledgeIds;
	}
	
	
	/**
	 * @return	A COLLECTION of all exercised lessons in this knowledge collection, PASSED or FAILED as SPECIFIED
	 */
	public List<Integer> getExercisedLessonsInCurComponent(boolean getPassed)
	{
		return (getCurExerciseItem() == null) ? null : getCurExerciseItem().getExercisedLesson(getPassed);
	}
	
	
	// Set functions
	/**
	 * Set the current knowledge subject id
	 * 
	 * @param knowledgeSubjectId
	 * @return <br>
	 *         (1) return true, if knowledge subject id is set correctly <br>
	 *         (2) return false, if the id is null or empty
	 */
	public boolean setCurExerciseKnowledgeSubjectId(String knowledgeSubjectId)
	{
		boolean result = true;
		if (knowledgeSubjectId == null || knowledgeSubjectId.equals(""))
		{
			result = false;
		}
		else
		{
			// This writes the same field as setCurLearnKnowledgeSubjectId, so changing the
			// exercise subject also changes which LearnItem is current.
			curKnowledgeSubjectId = knowledgeSubjectId;
			
			verifyUpdateTime();
		}
		return result;
	}
	
	
	/**
	 * Set the current exercising knowledge-collection
	 * 
	 * @param knowledgeCollectionId
	 * @return <br>
	 *         (1) return true, if knowledge-collection-id is set correctly <br>
	 *         (2) return false, if the id is null or empty
	 */
	public boolean setCurExerciseKnowledgeCollectionId(String knowledgeCollectionId)
	{
		boolean result = true;
		if (knowledgeCollectionId == null || knowledgeCollectionId.equals(""))
		{
			result = false;
		}
		else
		{
			// The item is resolved while the old collection id is still in place. The new id is
			// stored only when that lookup succeeds, which needs both current ids to be non-null.
			ExerciseItem theCurExerciseItem = getCurExerciseItem();
			if (theCurExerciseItem == null)
			{
			}
			else
			{
				curKnowledgeCollectionId = knowledgeCollectionId;			}
			
			verifyUpdateTime();
		}
		return result;
	}

	
	/**
	 * update the current studying exercise-method
	 */
	public boolean setCurExerciseMethodId(String methodId)
	{
		boolean result = true;
		if (methodId == null || methodId.equals(""))
		{
			result = false;
		}
		else
		{
			if (getCurExerciseItem() == null)
			{
				result = false;
			}
			else
			{
				getCurExerciseItem().methodId = methodId;

				verifyUpdateTime();
			}
		}
		return result;
	}
	
	/**
	 * @param componentIds
	 * @return		TRUE if the component ids are set; FALSE otherwise
	 */
	public boolean setCurExerciseComponentIds(List<String> componentIds)
	{
		boolean result = true;
		if (componentIds == null)
		{
			result = false;
		}
		else
		{
			if (getCurExerciseItem() == null)
			{
				result = false;
			}
			else
			{
				// The caller's list is stored as-is, and it also decides which compound component
				// bucket this item reads and writes.
				getCurExerciseItem().componentIds = componentIds;
				
				verifyUpdateTime();
			}
		}
		return result;
	}
	
	
	/**
	 * @param lessonId
	 * @return		TRUE if the lesson id is set; FALSE otherwise
	 */
	public boolean setCurExerciseLessonId(int lessonId)
	{
		boolean result = true;
		if (getCurExerciseItem() == null)
		{
			result = false;
		}
		else
		{
			getCurExerciseItem().lessonId = lessonId;
			
			verifyUpdateTime();
		}
		
		return result;
	}

	
	/**
	 * @param knowledgeIndexInLesson
	 * @return		TRUE if the exercise index is set; FALSE otherwise
	 */
	public boolean setCurExerciseIndexInLesson(int knowledgeIndexInLesson)
	{
		boolean result = true;
		if (getCurExerciseItem() == null)
		{
			result = false;
		}
		else
		{
			getCurExerciseItem().exerciseIndexInLesson = knowledgeIndexInLesson;
			
			verifyUpdateTime();
		}
		
		return result;
	}	
	
	
	/**
	 * @return		TRUE if the specific knowledge-subject is being studied; False otherwise
	 */
	public boolean isCurExerciseKnowledgeSubject(String knowledgeSubjectId)
	{
		boolean result = false;
		if (getCurExerciseItem() == null) {}
		else if (knowledgeSubjectId == null || knowledgeSubjectId.equals("")) {}
		else if (getCurExerciseItem().knowledgeSubjectId == null) {}
		else if (getCurExerciseItem().knowledgeSubjectId.equals(knowledgeSubjectId)) result = true;
		
		return result;
	}
	
	/**
	 * @return		TRUE if the specific knowledge-collection is being studied; False otherwise
	 */
	public boolean isCurExerciseKnowledgeCollection(String knowledgeCollectionId)
	{
		boolean result = false;
		if (getCurExerciseItem() == null) {}
		else if (knowledgeCollectionId == null || knowledgeCollectionId.equals("")) {}
		else if (getCurExerciseItem().knowledgeCollectionId == null) {}
		else if (getCurExerciseItem().knowledgeCollectionId.equals(knowledgeCollectionId)) result = true;
		
		return result;
	}
	
	
	/**
	 * @param methodId
	 * @return		TRUE if the specific method is being exercised; False otherwise
	 */
	public boolean isCurExerciseMethod(String methodId)
	{
		boolean result = false;
		if (getCurExerciseItem() == null) {}
		else if (methodId == null || methodId.equals("")) {}
		else if (getCurExerciseItem().methodId == null) {}
		else if (getCurExerciseItem().methodId.equals(methodId)) result = true;
		
		return result;
	}
	
	
	/**
	 * @return		TRUE if the specific component-ids are being studied; False otherwise
	 */
	public boolean isCurExerciseComponentIds(List<String> componentIds)
	{
		boolean result = false;
		if (getCurExerciseItem() == null) {}
		else if (componentIds == null) {}
		else if (getCurExerciseItem().componentIds == null) {}
		else if (getCurExerciseItem().componentIds.equals(componentIds)) result = true;
		
		return result;
	}
	
	
	/**
	 * @param lessonId
	 * @return		TRUE if the specific lesson is being exercised; False otherwise
	 */
	public boolean isCurExerciseLesson(int lessonId)
	{
		boolean result = false;
		if (getCurExerciseItem() == null) {}
		else if (getCurExerciseItem().lessonId == lessonId) result = true;
		
		return result;
	}
	
	

	/**
	 * update the exercised items of the current lesson
	 * @param knowledgeId
	 * @param knowledgeName
	 * @param exerciseId
	 * @param exercisePassed 
	 * @return 	TRUE if the exercise-items are updated;
	 * 			False if any required data is missing
	 */
	public boolean setKnowledgeInCurLessonExercised(String knowledgeId, String knowledgeName, String exerciseId, boolean exercisePassed)
	{
		// The lesson is taken from the current exercise item, which may differ from the current
		// learn lesson.
		return (getCurExerciseItem() == null) ? false 
				: (getCurExerciseItem().setExercisedKnowledgeInLesson(getCurExerciseItem().lessonId, knowledgeId, knowledgeName, exerciseId, exercisePassed));
	}
	
	
	/**
	 * Set exercise IDs for review lesson
	 * 
	 * @param showPassed
	 * @return		TRUE if a lesson to review was found; FALSE otherwise
	 */
	public boolean setExerciseIdsForReviewLessons(boolean showPassed)
	{
		boolean result = false;
		if (getCurExerciseItem() == null)
		{
			
		}
		else
		{
			result = getCurExerciseItem().setExerciseIdsForReviewLessons(showPassed);
			
			// The update time is refreshed even when no lesson qualifies.
			verifyUpdateTime();
		}
		return result;
	}
	

	/**
	 * @return
	 *		Words that are exercised during specified period of time
	 */
	public List<String> getCurExercisedKnowledgeIds(Date beginTime, Date endTime)
	{
		return ((getCurExerciseItem() == null) ? null 
				: getCurExerciseItem().getExercisedKnowledgeIds(beginTime, endTime));
	}
	
	
	/**
	 * @return
	 *		Words that are exercised during specified period of time and either PASSED or FAILED
	 */
	public List<String> getCurExercisedKnowledgeIds(Date beginTime, Date endTime, boolean passed)
	{
		return ((getCurExerciseItem() == null) ? null 
				: getCurExerciseItem().getExercisedKnowledgeIds(beginTime, endTime, passed));
	}

	
	/**
	 * @return
	 *		Exercises that are exercised during specified period of time and either PASSED or FAILED
	 */
	public List<String> getCurExercisedExerciseIds(Date beginTime, Date endTime, boolean passed)
	{
		return ((getCurExerciseItem() == null) ? null 
				: getCurExerciseItem().getCurExercisedExerciseIds(beginTime, endTime, passed));
	}
	
	
	/**
	 * get the study plan of learner
	 */
	public StudyPlan getStudyPlan()
	{
		if (studyPlan == null)
		{
			// Created on first access and then kept in this record, so it is serialized along with
			// it.
			studyPlan = StudyPlan.getInstance();
		}
		return studyPlan;
	}


	/**
	 * initializer
	 */
	private KnowledgeLearnRecord()
	{
		
	}
	
	
	/**
	 * @return		The unique instance of knowledge-learn-record;
	 */
	public final static KnowledgeLearnRecord getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	
	/**
	 * @return		the last update time of the record, in milliseconds; -1 if never updated
	 */
	public long getUpdateTime()
	{
		return updateTime;
	}
	
	
	/**
	 * Refresh the last update time of the KnowledgeLearnRecord-Items
	 */
	private boolean verifyUpdateTime()
	{
		// Epoch milliseconds; called after each successful change so the stored time follows the
		// latest edit.
		updateTime = (new Date()).getTime();
		
		return true;
	}
	
	
	private static class SingletonHolder
	{
	    /**
	     * The JVM creates this on first use of the holder class, so getInstance is lazy and
	     * thread-safe without locking.
	     */
	    private static final KnowledgeLearnRecord INSTANCE = new KnowledgeLearnRecord();
	}
}
