/*
 * Runs the English vocabulary study workflow on top of KnowledgeLoader, which supplies subjects,
 * collections and word data, and KnowledgeLearnRecordLogic, which stores the learner's current
 * subject, collection, method, component path, lesson and word index. Collections are trees of
 * components. A component is addressed by a list of ids that starts at the root id, and lookups go
 * both ways: from an id path to a component and from a component to its id path. A lesson's words
 * come from the learning method's outline when the method contains the same path, and from the
 * book's outline otherwise; the current learn list and the current exercise list are cached in
 * fields until reset or replaced. Words the user selects stay in memory until they are added to a
 * dated component of a user-defined collection, and releaseInstance writes every user-defined
 * collection to per-subject private files.
 */
package com.valdelio.ebooksystem_politics.logic.english;

import android.content.Context;
import android.util.Log;

import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeLoader;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeLoader.KnowledgeIndex;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection.KnowledgeCollectionComponent;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection.KnowledgeCollectionSource;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection.KnowledgeCollectionType;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection.KnowledgeInfo;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeLearnRecordLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeSubject;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 英语词汇：知识库业务逻辑 
 *
 */
public class EnglishWordKnowledgeCollectionLogic {
	/**
	 * Log tag used by the error lines written when saving user-defined collections fails.
	 */
	private static final String TAG = "EnglishWordKnowledgeCollectionLogic";
	
	/**
	 * Holder-class singleton: the JVM creates INSTANCE the first time SingletonHolder is touched,
	 * which is the first getInstance call, and runs that class initialisation once per class
	 * loader.
	 */
	private static class SingletonHolder {
		private final static EnglishWordKnowledgeCollectionLogic INSTANCE = new EnglishWordKnowledgeCollectionLogic();
	}
	
	/**
	 * The only state init changes. getInstance calls init again on each call until this is true,
	 * so a call with a null context is retried on the next call.
	 */
	private boolean inited = false;	
	/**
	 * Cached learn-record logic, filled lazily by getLearnRecordLogic. Every read or write of the
	 * current learn or exercise position goes through it.
	 */
	private KnowledgeLearnRecordLogic learnRecordLogic = null;
	
	/**
	 * Cached loader, filled lazily by getKnowledgeLoader. Once it is non-null, the contexts passed
	 * to later calls are no longer used to obtain it.
	 */
	private KnowledgeLoader knowledgeLoader = null;
	
	/**
	 * Words picked in the UI, kept only in memory. Entries are matched by basicInfo.word text, so
	 * selecting "apple" twice keeps one entry.
	 */
	private List<EnglishWord> userSelectedEnglishWords = null;
	
	// 当前学习的词汇列表
	private List<EnglishWord> curLearnEnglishWordsInCurLesson = null;
	
	// 当前练习的词汇列表
	private List<EnglishWord> curExerciseEnglishWordsInCurLesson = null;
	
	/**
	 * Private so that SingletonHolder is the only place an instance is created.
	 */
	private EnglishWordKnowledgeCollectionLogic() {}
	
	/**
	 * Returns the shared instance even when init fails. The context is used only for the init call
	 * and is not stored.
	 */
	public final static EnglishWordKnowledgeCollectionLogic getInstance(Context context) {
		if (!SingletonHolder.INSTANCE.inited) {
			SingletonHolder.INSTANCE.init(context);
		}
		
		return SingletonHolder.INSTANCE;
	}	
	
	/**
	 * 释放实例对象
	 * @param context
	 * @return
	 */
	public boolean releaseInstance(Context context) {
		boolean ret = true;
		
		// Writes every subject's user-defined collections to disk. The instance and its caches
		// stay usable afterwards; nothing in memory is cleared.
		ret = saveUserDefinedKnowledgeCollections(context);
		
		return ret;
	}
	
	/**
	 * Only flips the inited flag. It does not load data and does not keep the context. It returns
	 * false only for a null context.
	 */
	public boolean init(Context context) {
		boolean result = true;
		
		if (context == null) {
			result = false;
		} else {
			if (!inited) {
				inited = true;
			}
		}
		
		return result;
	}
	
	public KnowledgeLoader getKnowledgeLoader(Context context) {
		// Lazy lookup. The loader is created or fetched through KnowledgeLoader.getInstance only
		// while the field is still null.
		if (knowledgeLoader == null) {
			knowledgeLoader = KnowledgeLoader.getInstance(context);
		}
		
		return knowledgeLoader;
	}
	
	/**
	 * 获取知识介质列表
	 * @param context
	 * @return
	 */
	public List<KnowledgeSubject> getKnowledgeSubjects(Context context) {
		List<KnowledgeSubject> knowledgeSubjects = null;
		// Delegates to the loader and returns null only when no loader is available; otherwise it
		// returns whatever the loader returns.
		KnowledgeLoader theKnowledgeLoader = getKnowledgeLoader(context);
		
		if (theKnowledgeLoader == null) {
			knowledgeSubjects = null;
		} else {
			knowledgeSubjects = theKnowledgeLoader.getKnowledgeSubjects(context);
		}
		
		return knowledgeSubjects;
	}

	/**
	 * 获取知识介质对象
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @return
	 */
	public KnowledgeSubject getKnowledgeSubject(Context context,
			String knowledgeSubjectId) {
		KnowledgeSubject knowledgeSubject = null;
		
		// A null or empty id returns null without asking the loader.
		if (knowledgeSubjectId == null || knowledgeSubjectId.equals("")) {
			return knowledgeSubject;
		}
		
		KnowledgeLoader theKnowledgeLoader = getKnowledgeLoader(context);
		if (theKnowledgeLoader != null) {
			knowledgeSubject = theKnowledgeLoader.getKnowledgeSubject(context, knowledgeSubjectId);
		}
		
		return knowledgeSubject;
	}
	
	/**
	 * 重置选择的英语单词
	 * @param context
	 * 
	 * @return
	 */
	public boolean resetKnowledgeStatusOfSelection(Context context) {
		boolean ret = true;
		
		// The getter always hands back the field's own list, so clearing it empties the shared
		// selection that later calls see.
		List<EnglishWord> theUserSelectedEnglishWords = getUserSelectedEnglishWords();
		if (theUserSelectedEnglishWords == null) {
			theUserSelectedEnglishWords = new ArrayList<EnglishWord>();
		}
		
		theUserSelectedEnglishWords.clear();
		
		return ret;
	}
	
	/**
	 * 更新选择词汇的状态
	 * @param context
	 * @param englishWord
	 * @param toBeSelected true表示要被选上, false表示不被选择
	 * @return
	 */
	public boolean updateKnowledgeStatusOfSelection(Context context, EnglishWord englishWord, boolean toBeSelected) {		
		// Always returns true. Selection and deselection both compare words by basicInfo.word
		// text, so englishWord and its basicInfo.word must be non-null whenever the list holds a
		// non-null entry.
		boolean ret = true;
		
		List<EnglishWord> theUserSelectedEnglishWords = getUserSelectedEnglishWords();
		if (theUserSelectedEnglishWords == null) {
			theUserSelectedEnglishWords = new ArrayList<EnglishWord>();
		}
		
		if (toBeSelected) {
			// Linear duplicate check: the word is appended only if no existing non-null entry has
			// the same text.
			boolean shouldAdd = true;
			for (int i = 0; i < theUserSelectedEnglishWords.size(); i++) {
				EnglishWord theEnglishWord = theUserSelectedEnglishWords.get(i);
				if (theEnglishWord == null) {
					continue;
				}
				
				if (theEnglishWord.basicInfo.word.equals(englishWord.basicInfo.word)) {
					shouldAdd = false;
					break;
				}
			}
			
			if (shouldAdd) {
				theUserSelectedEnglishWords.add(englishWord);
			}
			
			ret = true;
		} else {
			// Removes the first entry with the same text. The break right after remove matters,
			// because advancing this for-each iterator after a structural change to the list would
			// throw ConcurrentModificationException.
			for (EnglishWord theEnglishWord : theUserSelectedEnglishWords) {
				if (theEnglishWord == null) {
					continue;
				}
				
				if (theEnglishWord.basicInfo.word.equals(englishWord.basicInfo.word)) {
					theUserSelectedEnglishWords.remove(theEnglishWord);
					break;
				}
			}
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * 获取用户当前选择的词汇列表
	 * @return
	 */
	public List<EnglishWord> getUserSelectedEnglishWords() {
		// Created on first use, so this getter never returns null. A LinkedList suits the frequent
		// add and remove of selections.
		if (userSelectedEnglishWords == null) {
			userSelectedEnglishWords = new LinkedList<EnglishWord>();
		}
		
		return userSelectedEnglishWords;
	}
	
	/**
	 * 根据知识介质Id, 获取用户自定义知识库名称
	 * @param context
	 * @param knowledgeSubjectId
	 * @return
	 */
	public List<String> getUserDefinedKnowledgeCollectionNames(Context context, String knowledgeSubjectId) {
		List<String> knowledgeCollectionNames = null;
		
		// Returns null when the subject has no collections. Otherwise it returns the non-empty
		// display names of user-defined collections in the loader's order, which is an empty list
		// when there are none.
		List<KnowledgeCollection> theKnowledgeCollections = getKnowledgeCollections(context, knowledgeSubjectId);
		if (theKnowledgeCollections == null || theKnowledgeCollections.size() <= 0) {
			return knowledgeCollectionNames;
		}
		
		knowledgeCollectionNames = new LinkedList<String>();
		for (KnowledgeCollection knowledgeCollection : theKnowledgeCollections) {
			if (knowledgeCollection == null) {
				continue;
			}
			
			if (knowledgeCollection.getSource() == KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED
					&& knowledgeCollection.getDisplayName() != null
					&& !knowledgeCollection.getDisplayName().equals("")) {
				knowledgeCollectionNames.add(knowledgeCollection.getDisplayName());
			}
		}
		
		return knowledgeCollectionNames;
	}
	
	/**
	 * 根据显示名字，获取对应的用户自定义题库
	 * @param context
	 * @param knowledgeSubjectId
	 * @param knowledgeCollectionDisplayName
	 * @return
	 */
	public KnowledgeCollection getUserDefinedKnowledgeCollectionByDisplayName(Context context, String knowledgeSubjectId, String knowledgeCollectionDisplayName) {
		KnowledgeCollection knowledgeCollection = null;
		
		// Only user-defined collections are searched, and the first exact display-name match wins,
		// so a system collection with the same name is never returned here.
		List<KnowledgeCollection> theKnowledgeCollections = getKnowledgeCollections(context, knowledgeSubjectId);
		if (theKnowledgeCollections == null || theKnowledgeCollections.size() <= 0) {
			return knowledgeCollection;
		}
		
		for (KnowledgeCollection theKnowledgeCollection : theKnowledgeCollections) {
			if (theKnowledgeCollection == null) {
				continue;
			}
			
			if (theKnowledgeCollection.getSource() == KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED
					&& theKnowledgeCollection.getDisplayName() != null
					&& theKnowledgeCollection.getDisplayName().equals(knowledgeCollectionDisplayName)) {
				knowledgeCollection = theKnowledgeCollection;
				break;
			}
		}
		
		return knowledgeCollection;
	}
	
	/**
	 * 把当前选择的词汇添加到用户自定义生词本
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @param knowledgeCollectionName 生词本名称
	 * @return
	 */
	public boolean addSelectedWordsToUserDefinedKnowledgeCollection(Context context, String knowledgeSubjectId, String knowledgeCollectionName) {
		boolean result = true;
		
		// The selection list is read but not cleared, so the same words can be added again by a
		// later call.
		List<EnglishWord> selectedWords = getUserSelectedEnglishWords();
		if (selectedWords == null || selectedWords.size() < 0) {
			return result;
		}
		
		// The target collection must already exist; if no user-defined collection has this name,
		// the method returns false without creating one.
		KnowledgeCollection userDefinedKnowledgeCollection = getUserDefinedKnowledgeCollectionByDisplayName(context, 
				knowledgeSubjectId, knowledgeCollectionName);
		if (userDefinedKnowledgeCollection == null) {
			result = false;
			return result;
		}
		
		// A collection without a tree gets a root whose id equals the collection id, so id paths
		// into it start with the collection id.
		if (userDefinedKnowledgeCollection.getRootComponent() == null) {
			userDefinedKnowledgeCollection.setRootComponent(userDefinedKnowledgeCollection.new KnowledgeCollectionComponent());
			userDefinedKnowledgeCollection.getRootComponent().id = userDefinedKnowledgeCollection.getId();
			userDefinedKnowledgeCollection.getRootComponent().name = knowledgeCollectionName;
		}
		
		// 把所选词汇加入到生词书的当天Lesson中
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The current date in year-month-day form, in the default time zone, names the day's child
		// component, and "cid_" plus the same string is its id.
		String dateStr = sdf.format(new Date());
		String targetComponentName = dateStr;
		KnowledgeCollectionComponent curComponent = null;
		// Reuses the first child whose name equals today's string, so several additions on the
		// same day land in one component.
		if (userDefinedKnowledgeCollection.getRootComponent().subComponents != null) {
			for (KnowledgeCollectionComponent knowledgeComponent : userDefinedKnowledgeCollection.getRootComponent().subComponents) {
				if (knowledgeComponent == null
						|| knowledgeComponent.name == null
						|| knowledgeComponent.name.equals("")) {
					continue;
				}
				
				if (knowledgeComponent.name.equals(targetComponentName)) {
					curComponent = knowledgeComponent;
					break;
				}
			}
		}

		// When there is no child for today, a new dated component is appended after the existing
		// children, creating the children list first if needed.
		if (curComponent == null) {			
			curComponent = userDefinedKnowledgeCollection.new KnowledgeCollectionComponent();
			curComponent.id = "cid_" + dateStr;
			curComponent.name = targetComponentName;
			
			if (userDefinedKnowledgeCollection.getRootComponent().subComponents == null) {
				userDefinedKnowledgeCollection.getRootComponent().subComponents = new LinkedList<KnowledgeCollection.KnowledgeCollectionComponent>();
			}
			userDefinedKnowledgeCollection.getRootComponent().subComponents.add(curComponent);		
		}
		
		// The loader is checked only after the dated component has been attached, so a missing
		// loader can leave an empty component in the tree.
		KnowledgeLoader theKnowledgeLoader = getKnowledgeLoader(context);
		if (theKnowledgeLoader == null) {
			result = false;
			return result;
		}
		
		// Each selected word is turned into a knowledge id through the loader using its text.
		// Words with no id are skipped silently and the result stays true. Each id is wrapped in a
		// KnowledgeInfo of this collection and handed to the component's
		// addKnowledgeInfoToLessons. The change exists only in memory until releaseInstance saves
		// it.
		for (EnglishWord englishWord : selectedWords) {
			if (englishWord == null
					|| englishWord.basicInfo.word == null
					|| englishWord.equals("")) {
				continue;
			}
			
			String knowledgeId = theKnowledgeLoader.getKnowledgeId(context, knowledgeSubjectId, 
					englishWord.basicInfo.word);
			if (knowledgeId == null || knowledgeId.equals("")) {
				continue;
			}
			
			KnowledgeInfo knowledgeInfo = userDefinedKnowledgeCollection.new KnowledgeInfo();
			knowledgeInfo.knowledgeId = knowledgeId;
			curComponent.addKnowledgeInfoToLessons(knowledgeInfo);
		}

		return result;
	}
	
	/**
	 * 把单词添加如用户自定义生词本
	 * @param context
	 * @param knowledgeSubjectId
	 * @param knowledgeId
	 * @return
	 */
	public boolean addEnglishWordAsNewWord(Context context, String knowledgeSubjectId, String knowledgeId) {
		boolean result = false;
		
		// A null or empty id returns false without any lookup.
		if (knowledgeId == null || knowledgeId.equals("")) {
			return result;
		}
		
		// Targets the user-defined collection whose display name is the fixed literal shown here,
		// and fails when that collection does not exist.
		KnowledgeCollection userDefinedKnowledgeCollection = getUserDefinedKnowledgeCollectionByDisplayName(context, 
				knowledgeSubjectId, "生词本");
		if (userDefinedKnowledgeCollection == null) {
			return result;
		}
		
		if (userDefinedKnowledgeCollection.getRootComponent() == null) {
			userDefinedKnowledgeCollection.setRootComponent(userDefinedKnowledgeCollection.new KnowledgeCollectionComponent());
			userDefinedKnowledgeCollection.getRootComponent().id = userDefinedKnowledgeCollection.getId();
			userDefinedKnowledgeCollection.getRootComponent().name = knowledgeId;
		}
		
		// 把所选词汇加入到生词书的当天Lesson中
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Same dated-component step as in the batch method: find or append the child named by the
		// current date and give it the id "cid_" plus the date.
		String dateStr = sdf.format(new Date());
		String targetComponentName = dateStr;
		KnowledgeCollectionComponent curComponent = null;
		if (userDefinedKnowledgeCollection.getRootComponent().subComponents != null) {
			for (KnowledgeCollectionComponent knowledgeComponent : userDefinedKnowledgeCollection.getRootComponent().subComponents) {
				if (knowledgeComponent == null
						|| knowledgeComponent.name == null
						|| knowledgeComponent.name.equals("")) {
					continue;
				}
				
				if (knowledgeComponent.name.equals(targetComponentName)) {
					curComponent = knowledgeComponent;
					break;
				}
			}
		}
		
		if (curComponent == null) {			
			curComponent = userDefinedKnowledgeCollection.new KnowledgeCollectionComponent();
			curComponent.id = "cid_" + dateStr;
			curComponent.name = targetComponentName;
			
			if (userDefinedKnowledgeCollection.getRootComponent().subComponents == null) {
				userDefinedKnowledgeCollection.getRootComponent().subComponents = new LinkedList<KnowledgeCollection.KnowledgeCollectionComponent>();
			}
			userDefinedKnowledgeCollection.getRootComponent().subComponents.add(curComponent);		
		}
		
		KnowledgeLoader theKnowledgeLoader = getKnowledgeLoader(context);
		if (theKnowledgeLoader == null) {
			return result;
		}
		
		// The id is used as given, with no lookup through the loader and no duplicate check in
		// this method.
		KnowledgeInfo knowledgeInfo = userDefinedKnowledgeCollection.new KnowledgeInfo();
		knowledgeInfo.knowledgeId = knowledgeId;
		curComponent.addKnowledgeInfoToLessons(knowledgeInfo);
		
		result = true;
		return result;
	}
	
	/**
	 * 获取当前学习的题库
	 * @param context
	 * @return
	 */
	public KnowledgeCollection getCurLearnKnowledgeCollection(Context context) {
		KnowledgeCollection curLearnKnowledgeCollection = null;
		
		// The current learn collection is resolved from the record's subject id and collection id.
		// The result is null when the record logic is missing or either id matches nothing.
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null) {
			return curLearnKnowledgeCollection;
		}
		
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		curLearnKnowledgeCollection = getKnowledgeCollectionById(context, knowledgeSubjectId, knowledgeCollectionId);
		
		return curLearnKnowledgeCollection;
	}
	
	/**
	 * 加载题库详细信息
	 * @param context
	 * @param knowledgeCollection
	 * @return
	 */
	public boolean loadSystemDefinedKnowledgeCollectionDetail(Context context, KnowledgeCollection knowledgeCollection) {
		boolean result = false;
		
		// Rejects a null context or collection, and any collection missing its id or subject id,
		// because the loader needs both to locate the detail data.
		if (context == null 
				|| knowledgeCollection == null
				|| knowledgeCollection.getId() == null
				|| knowledgeCollection.getId().equals("")
				|| knowledgeCollection.getSubjectId() == null
				|| knowledgeCollection.getSubjectId().equals("")) {
			return result;
		}
		
		// Short-circuit: a collection whose status already shows its detail or all of its data
		// loaded returns true without calling the loader again.
		if (knowledgeCollection.loadStatus == KnowledgeCollection.LoadStatus.LOAD_STATUS_DETAIL_LOADED_SUCC
				|| knowledgeCollection.loadStatus == KnowledgeCollection.LoadStatus.LOAD_STATUS_ALL_LOADED_SUCC) {
			return true;
		}
		
		KnowledgeLoader theKnowledgeLoader = getKnowledgeLoader(context);
		if (theKnowledgeLoader == null) {
			return result;
		}
		
		// The loader receives the collection's own subject id together with the collection object,
		// and its return value becomes this method's result.
		result = theKnowledgeLoader.loadSystemDefinedKnowledgeCollectionDetail(context, knowledgeCollection.getSubjectId(), knowledgeCollection);
		
		return result;
	}
	
	/**
	 * Saves subject by subject and stops at the first failing subject, returning false, so later
	 * subjects are not written in that call. Subjects with no collections are skipped and their
	 * files are left as they were. The result is false as well when there are no subjects at all.
	 */
	private boolean saveUserDefinedKnowledgeCollections(Context context) {
		boolean result = false;
		
		if (context == null) {
			return result;
		}
		
		KnowledgeLoader knowledgeLoader = getKnowledgeLoader(context);
		if (knowledgeLoader == null) {
			return result;
		}
		
		List<KnowledgeSubject> knowledgeSubjects = knowledgeLoader.getKnowledgeSubjects(context);
		if (knowledgeSubjects == null || knowledgeSubjects.size() <= 0) {
			return result;
		}
		
		for (KnowledgeSubject knowledgeSubject : knowledgeSubjects) {
			if (knowledgeSubject == null 
					|| knowledgeSubject.id == null
					|| knowledgeSubject.id.equals("")) {
				continue;
			}
			
			List<KnowledgeCollection> knowledgeCollections = getKnowledgeCollections(context, knowledgeSubject.id);
			if (knowledgeCollections == null || knowledgeCollections.size() <= 0) {
				continue;
			}
			
			boolean ret = saveUserDefinedKnowledgeCollections(context, knowledgeSubject.id, knowledgeCollections);
			if (!ret) {
				return result;
			}
		}
		
		result = true;		
		return result;
	}
	
	/**
	 * Writes one subject's user-defined collections to a private file. A null context, an empty
	 * subject id or an empty list returns false before any file is opened.
	 */
	private boolean saveUserDefinedKnowledgeCollections(Context context, String knowledgeSubjectId, 
			List<KnowledgeCollection> knowledgeCollections) {
		boolean result = false;
		
		if (context == null
				|| knowledgeSubjectId == null || knowledgeSubjectId.equals("")
				|| knowledgeCollections == null || knowledgeCollections.size() <= 0) {
			return result;
		}
		
		result  = true;
		
		// The file name is the subject id plus a fixed suffix; for a subject id "en" the file is
		// "en#user_defined_knowledge_collections".
		String knowledgeCollectionFilename = knowledgeSubjectId + "#user_defined_knowledge_collections";
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE truncates an existing file, so each save replaces the previous contents
			// instead of appending.
			fos = context.openFileOutput(knowledgeCollectionFilename, Context.MODE_PRIVATE);
			
			// Only user-defined collections are written. Each one becomes one Gson JSON document
			// followed by a newline, so a reader can split the file by lines.
			for (KnowledgeCollection knowledgeCollection : knowledgeCollections) {
				if (knowledgeCollection == null
						|| knowledgeCollection.getSource() != KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED) {
					continue;
				}
				
				try {
	    			Gson gson = new Gson();
	    			String serializedKnowledgeCollection = gson.toJson(knowledgeCollection);
	    			
	    			// String.getBytes uses the platform default charset, which is UTF-8 on
	    			// Android.
	    			fos.write(serializedKnowledgeCollection.getBytes());
	    			fos.write("\n".getBytes());
				} catch (Exception innerEx) {
					// A serialisation or write failure returns false at once. The finally block
					// still closes the stream, and any lines already written stay in the file.
					Log.e(TAG, "saveUserDefinedKnowledgeCollections() error: " + innerEx);
					result = false;
					return result;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "saveUserDefinedKnowledgeCollections(), error: " + ex);
			result = false;
			return result;
		} finally {
			// Close errors are only printed and do not change the returned result.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 获取题库
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @param knowledgeCollectionId 题库Id
	 * @return
	 */
	public KnowledgeCollection getKnowledgeCollectionById(Context context, String knowledgeSubjectId,
			String knowledgeCollectionId) {
		KnowledgeCollection targetKnowledgeCollection = null;
		
		// Linear scan over the subject's collections. The first collection with an equal id wins,
		// and a null knowledgeCollectionId matches nothing.
		List<KnowledgeCollection> theKnowledgeCollections = getKnowledgeCollections(context, knowledgeSubjectId);
		if (theKnowledgeCollections == null || theKnowledgeCollections.size() <= 0) {
			return targetKnowledgeCollection;
		}
		
		for (KnowledgeCollection knowledgeCollection : theKnowledgeCollections) {
			if (knowledgeCollection == null) {
				continue;
			}
			
			if (knowledgeCollection.getId().equals(knowledgeCollectionId)) {
				targetKnowledgeCollection = knowledgeCollection;
				break;
			}
		}
		
		return targetKnowledgeCollection;
	}
	
	/**
	 * 根据显示名称获取题库
	 * @param context
	 * @param knowledgeCollectionDisplayName 题库显示名称
	 * @return
	 */
	public KnowledgeCollection getKnowledgeCollectionByDisplayName(Context context, String knowledgeSubjectId,
			String knowledgeCollectionDisplayName) {
		KnowledgeCollection targetKnowledgeCollection = null;
		
		// Matches collections of any source. The list is fetched again on every iteration, so
		// index i is only meaningful if the loader returns the same list each time.
		if (getKnowledgeCollections(context, knowledgeSubjectId) == null) {
			return targetKnowledgeCollection;
		}
		
		for (int i = 0; i < getKnowledgeCollections(context, knowledgeSubjectId).size(); i++) {
			KnowledgeCollection knowledgeCollection = 
					getKnowledgeCollections(context, knowledgeSubjectId).get(i);
			if (knowledgeCollection == null
					|| knowledgeCollection.getDisplayName() == null) {
				continue;
			}
			
			if (knowledgeCollection.getDisplayName().equals(knowledgeCollectionDisplayName)) {
				targetKnowledgeCollection = knowledgeCollection;
				break;
			}
		}
		
		return targetKnowledgeCollection;
	}
	
	/**
	 * 获取知识介质对应的知识点集合
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @return
	 */
	public List<KnowledgeCollection> getKnowledgeCollections(Context context, String knowledgeSubjectId) {
		List<KnowledgeCollection> knowledgeCollections = null;
		
		// Returns the loader's list of all collections, system and user-defined.
		// addUserDefinedKnowledgeCollection and deleteUserDefinedKnowledgeCollection change this
		// list in place, so their edits last only if the loader hands back the same list instance
		// on later calls.
		KnowledgeLoader theKnowledgeLoader = getKnowledgeLoader(context);
		if (theKnowledgeLoader == null) {
			knowledgeCollections = null;
		} else {
			knowledgeCollections = theKnowledgeLoader.getKnowledgeCollections(context, knowledgeSubjectId);
		}
		
		return knowledgeCollections;
	}
	
	/**
	 * 获取知识介质对应的用户自定义题库
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @return
	 */
	public List<KnowledgeCollection> getUserDefinedKnowledgeCollections(Context context, String knowledgeSubjectId) {
		List<KnowledgeCollection> userDefinedKnowledgeCollections = null;

		// A null result from the loader is treated as an empty list, so this method never returns
		// null; the result is an empty list when nothing matches.
		List<KnowledgeCollection> allKnowledgeCollections = getKnowledgeCollections(context, knowledgeSubjectId);
		if (allKnowledgeCollections == null) {
			allKnowledgeCollections = new ArrayList<KnowledgeCollection>();
		}
		
		userDefinedKnowledgeCollections = new LinkedList<KnowledgeCollection>();
		for (KnowledgeCollection knowledgeCollection : allKnowledgeCollections) {
			if (knowledgeCollection == null) {
				continue;
			}
			
			if (knowledgeCollection.getSource() == KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED) {
				userDefinedKnowledgeCollections.add(knowledgeCollection);
				if (knowledgeCollection.getId() != null && knowledgeCollection.getId().equals("ebook_diy_books")) {
					
				}
			}
		}
		
		return userDefinedKnowledgeCollections;
	}
	
	/**
	 * 获取知识介质对应的系统内置题库
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @return
	 */
	public List<KnowledgeCollection> getSystemDefinedKnowledgeCollections(Context context, String knowledgeSubjectId) {
		List<KnowledgeCollection> systemDefinedKnowledgeCollections = null;

		// Same filtering as for user-defined collections, but it keeps only system-defined ones.
		// It never returns null.
		List<KnowledgeCollection> allKnowledgeCollections = getKnowledgeCollections(context, knowledgeSubjectId);
		if (allKnowledgeCollections == null) {
			allKnowledgeCollections = new ArrayList<KnowledgeCollection>();
		}
		
		systemDefinedKnowledgeCollections = new LinkedList<KnowledgeCollection>();
		for (KnowledgeCollection knowledgeCollection : allKnowledgeCollections) {
			if (knowledgeCollection == null) {
				continue;
			}
			
			if (knowledgeCollection.getSource() == KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_SYSTEM_DEFINED) {
				systemDefinedKnowledgeCollections.add(knowledgeCollection);
			}
		}
		
		return systemDefinedKnowledgeCollections;
	}
	
	/**
	 * 获取知识介质对应的系统内置方法
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @return
	 */
	public List<KnowledgeCollection> getMethodKnowledgeCollections(Context context, String knowledgeSubjectId) {
		List<KnowledgeCollection> methodKnowledgeCollections = null;

		// Unlike the two filters above, this returns null, not an empty list, when the subject has
		// no collections at all. Otherwise it keeps system-defined collections whose type is
		// method.
		List<KnowledgeCollection> allCollections = getKnowledgeCollections(context, knowledgeSubjectId);
		if (allCollections == null || allCollections.size() <= 0) {
			return methodKnowledgeCollections;
		}
		
		methodKnowledgeCollections = new ArrayList<KnowledgeCollection>();
		for (KnowledgeCollection collection : allCollections) {
			if (collection == null) {
				continue;
			}
			
			if (collection.getSource() == KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_SYSTEM_DEFINED
					&& collection.getType() == KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_METHOD) {
				methodKnowledgeCollections.add(collection);
			}
		}
		
		return methodKnowledgeCollections;
	}
	
	/**
	 * 增加用户自定义词书
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @param newKnowledgeCollectionName 词书名称
	 * @return
	 */
	public boolean addUserDefinedKnowledgeCollection(Context context,
			String knowledgeSubjectId,
			String newKnowledgeCollectionName) {
		boolean ret = true;
		
		// The new collection gets only a source and a display name here; no id or subject id is
		// set in this method.
		KnowledgeCollection newKnowledgeCollection = new KnowledgeCollection();
		newKnowledgeCollection.setSource(KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED);
		
		// TODO: 需要考虑如果点名名称已经存在, 提示用户重新命名
		newKnowledgeCollection.setDisplayName(newKnowledgeCollectionName);
		
		// If the loader has no list for the subject, the collection goes into a throwaway list and
		// is not kept anywhere.
		List<KnowledgeCollection> allKnowledgeCollections = getKnowledgeCollections(context, knowledgeSubjectId);
		if (allKnowledgeCollections == null) {
			allKnowledgeCollections = new ArrayList<KnowledgeCollection>();
		}
		
		// 查看名称是否冲突
		boolean shouldAdd = true;
		// A display name already used by any collection, of either source, blocks the add; for
		// example, adding a name equal to a system book's name does nothing.
		for (KnowledgeCollection knowledgeCollection : allKnowledgeCollections) {
			if (knowledgeCollection == null
					|| knowledgeCollection.getDisplayName() == null) {
				continue;
			}
			
			if (knowledgeCollection.getDisplayName().equals(newKnowledgeCollectionName)) {
				shouldAdd = false;
			}
		}
		
		if (shouldAdd) {
			allKnowledgeCollections.add(newKnowledgeCollection);
		}
		
		return ret;
	}
	
	/**
	 * 删除用户自定义词书
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @param knowledgeCollectionIdsToRemove 词书Id列表
	 * @return
	 */
	public boolean deleteUserDefinedKnowledgeCollection(Context context, String knowledgeSubjectId,
			List<String> knowledgeCollectionIdsToRemove) {
		boolean ret = true;
		
		// An empty or null list of ids returns false; having no collections for the subject
		// returns true.
		if (knowledgeCollectionIdsToRemove == null
				|| knowledgeCollectionIdsToRemove.size() <= 0) {
			ret = false;
			return ret;
		}
		
		List<KnowledgeCollection> allKnowledgeCollections = getKnowledgeCollections(context, knowledgeSubjectId);
		if (allKnowledgeCollections == null || allKnowledgeCollections.size() <= 0) {
			return ret;
		}
		
		// Maps each collection id to its index; duplicate ids keep only the last index. Only the
		// key set is used afterwards, as the set of ids to keep.
		Map<String, Integer> indicesToKeep = new HashMap<String, Integer>();
		for (int i = 0; i < allKnowledgeCollections.size(); i++) {
			KnowledgeCollection knowledgeCollection = allKnowledgeCollections.get(i);
			if (knowledgeCollection == null) {
				continue;
			}
			
			if (knowledgeCollection.getId() == null
					|| knowledgeCollection.equals("")) {
				continue;
			}
			
			indicesToKeep.put(knowledgeCollection.getId(), i);
		}
		
		// Requested ids are taken out of the keep set; null or empty entries are ignored.
		for (String id : knowledgeCollectionIdsToRemove) {
			if (id == null || id.equals("")) {
				continue;
			}
			
			indicesToKeep.remove(id);
		}
		
		// Iterator.remove drops the entries in place without a ConcurrentModificationException.
		// Only user-defined collections are removed. For [A user, B system, C user] and ids [A,
		// B], the list becomes [B, C]. Entries with a null id are always kept.
		for (Iterator<KnowledgeCollection> itr = allKnowledgeCollections.iterator(); itr.hasNext();) {
			KnowledgeCollection knowledgeCollection = itr.next();			
			
			if (knowledgeCollection == null 
					|| knowledgeCollection.getId() == null) {
				continue;
			}
			
			if (knowledgeCollection.getSource() == KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED
					&& !indicesToKeep.containsKey(knowledgeCollection.getId())){
				itr.remove();
			}
		}
		
		return ret;
	}
	
	/**
	 * 重新命名用户自定义词书
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @param newKnowledgeCollectionName 新名称
	 * @return
	 */
	public boolean renameUserDefinedKnowledgeCollection(Context context,
			String knowledgeSubjectId,
			String knowledgeCollectionId,
			String newKnowledgeCollectionName) {
		boolean ret = false;
		
		// Only user-defined collections can be renamed. The first one with a matching id gets the
		// new display name, and the new name is not checked against existing names.
		List<KnowledgeCollection> userDefinedKnowledgeCollections = getUserDefinedKnowledgeCollections(context, knowledgeSubjectId);
		if (userDefinedKnowledgeCollections == null
				|| userDefinedKnowledgeCollections.size() <= 0) {
			return ret;
		}
		
		for (KnowledgeCollection knowledgeCollection : userDefinedKnowledgeCollections) {
			if (knowledgeCollection == null 
					|| knowledgeCollection.getId() == null) {
				continue;
			}
			
			if (knowledgeCollection.getId().equals(knowledgeCollectionId)) {
				knowledgeCollection.setDisplayName(newKnowledgeCollectionName);
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * 根据componentIds获得对应的知识库component对象
	 * @param knowledgeCollection 知识库
	 * @param componentIds component id列表 (每个component id和用户的选择一一对应), 需要注意的是, componentIds列表的第一个元素对应的是根component
	 * @return
	 */
	public KnowledgeCollectionComponent getKnowledgeCollectionComponentById(KnowledgeCollection knowledgeCollection, List<String> componentIds) {
		KnowledgeCollectionComponent curComponent = null;
		
		// Id-path lookup starting at the root component with index 0. For the path
		// ["book","unit1","lesson3"], the root's id must be "book".
		if (knowledgeCollection == null
				|| componentIds == null
				|| componentIds.size() <= 0) {
			return curComponent;
		}
		
		curComponent = getKnowledgeCollectionComponentById(knowledgeCollection.getRootComponent(), componentIds, 0);
		
		return curComponent;
	}
	
	private Map<Integer, List<KnowledgeInfo>> getLessons(KnowledgeCollectionComponent component) {
		Map<Integer, List<KnowledgeInfo>> lessons = null;
		
		if (component == null) {
			return lessons;
		}
		
		if (component.getLessons() != null) {
			lessons = component.getLessons();
			return lessons;
		}
		
		if (component.subComponents == null || component.subComponents.size() <= 0) {
			return lessons;
		}
		
		for (KnowledgeCollectionComponent subComponent : component.subComponents) {
			if (subComponent == null) {
				continue;
			}
			
			lessons = getLessons(subComponent);
			if (lessons != null && lessons.size() > 0) {
				return lessons;
			}
		}
		
		return null;
	}
	
	/**
	 * 某个分支下的Lesson是否练习完毕
	 * @param context
	 * @param knowledgeCollection
	 * @param componentIds
	 * @return
	 */
	public boolean doesComponentCompleted(Context context, KnowledgeCollection knowledgeCollection, List<String> componentIds) {
		boolean result = false;
		
		if (knowledgeCollection.getSubjectId() == null || knowledgeCollection.getSubjectId().equals("")) {			
			return result;
		}
		
		if (knowledgeCollection == null || componentIds == null) {
			result = false;
			return result;
		}
		
		// Resolves the component in the given collection; an unknown path returns false.
		KnowledgeCollectionComponent component = getKnowledgeCollectionComponentById(knowledgeCollection, componentIds);
		if (component == null) {
			return result;
		}
		
		// The completed flag works as a cache: once it is true, the loader and the learn record
		// are not consulted again.
		if (component.completed) {
			result = true;
			return result;
		}
		
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null) {
			return result;
		}
		
		KnowledgeLoader theKnowledgeLoader = getKnowledgeLoader(context);
		if (theKnowledgeLoader == null) {
			return result;
		}

		// The loader reports how many lessons the component has. A negative count clears the flag
		// and returns false, and zero counts as completed.
		int componentLessonNum = theKnowledgeLoader.getComponentLessonNum(context,
				knowledgeCollection.getSubjectId(),
				knowledgeCollection, 
				component);
		if (componentLessonNum < 0) {
			component.completed = false;
			return result;
		}
		
		if (componentLessonNum == 0) {
			component.completed = true;
			result = true;
			return result;
		}
		
		// Exercised lessons are keyed by lesson index. Every index from 0 to count minus 1 must be
		// present; with 3 lessons, keys {0,2} return false and keys {0,1,2} set the flag and
		// return true.
		Map<Integer, List<String>> exercisedLessons = theKnowledgeLearnRecordLogic.getExercisedLessons(context, 
				knowledgeCollection.getId(), 
				componentIds);		
		if (exercisedLessons == null || exercisedLessons.size() <= 0) {
			return result;
		}
		
		for (int i = 0; i < componentLessonNum; i++) {
			if (!exercisedLessons.containsKey(i)) {
				return result;
			}
		}
		
		component.completed = true;
		result = true;	
		
		return result;
	}
	
	/**
	 * 获取当前学习的词汇所属Component的父亲Component的父亲Component
	 * @param context
	 * @return
	 */
	public KnowledgeCollectionComponent getParentParentLearnKnowledgeCollectionComponent(Context context) {
		KnowledgeCollectionComponent curComponent = null;
		
		// Reads the current learn position from the record and resolves the component two levels
		// above the component that position names.
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null) {
			return curComponent;
		}
		
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		List<String> componentIds = theKnowledgeLearnRecordLogic.getCurLearnComponentIds(context);
		KnowledgeCollection curKnowledgeCollection = getKnowledgeCollectionById(context, knowledgeSubjectId, knowledgeCollectionId);
		
		// A copy is taken so the record's list is not changed. The record must return a non-null
		// list, because the copy constructor would throw on null.
		List<String> lastComponentIds = new LinkedList<String>(componentIds);
		// Drops the last two ids: [root, unit, lesson] becomes [root]. With exactly two ids the
		// path becomes empty and the lookup returns null.
		if (lastComponentIds.size() > 1) {
			lastComponentIds.remove(lastComponentIds.size() - 1);
			lastComponentIds.remove(lastComponentIds.size() - 1);
			curComponent = getKnowledgeCollectionComponentById(curKnowledgeCollection, lastComponentIds);
		}
		
		return curComponent;
	}
	
	/**
	 * 获取当前学习的词汇所属Component的父亲Component
	 * @param context
	 * @return
	 */
	public KnowledgeCollectionComponent getParentLearnKnowledgeCollectionComponent(Context context) {
		KnowledgeCollectionComponent curComponent = null;
		
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null) {
			return curComponent;
		}
		
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		List<String> componentIds = theKnowledgeLearnRecordLogic.getCurLearnComponentIds(context);
		KnowledgeCollection curKnowledgeCollection = getKnowledgeCollectionById(context, knowledgeSubjectId, knowledgeCollectionId);
		
		List<String> lastComponentIds = new LinkedList<String>(componentIds);
		// Drops only the last id: [root, unit, lesson] becomes [root, unit]. A single id leaves an
		// empty path, which resolves to null.
		if (lastComponentIds.size() > 0) {
			lastComponentIds.remove(lastComponentIds.size() - 1);
			curComponent = getKnowledgeCollectionComponentById(curKnowledgeCollection, lastComponentIds);
		}
		
		return curComponent;
	}
	
	/**
	 * 获取当前要练习词汇所属Component的父亲Component的父亲Component
	 * @param context
	 * @return
	 */
	public KnowledgeCollectionComponent getParentParentExerciseKnowledgeCollectionComponent(Context context) {
		KnowledgeCollectionComponent curComponent = null;
		
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null) {
			return curComponent;
		}
		
		// Same as the learn version two levels up, but it uses the exercise subject, collection
		// and component path from the record.
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurExerciseKnowledgeCollectionId(context);
		List<String> componentIds = theKnowledgeLearnRecordLogic.getCurExerciseComponentIds(context);
		KnowledgeCollection curKnowledgeCollection = getKnowledgeCollectionById(context, knowledgeSubjectId, knowledgeCollectionId);
		
		List<String> lastComponentIds = new LinkedList<String>(componentIds);
		if (lastComponentIds.size() > 1) {
			lastComponentIds.remove(lastComponentIds.size() - 1);
			lastComponentIds.remove(lastComponentIds.size() - 1);
			curComponent = getKnowledgeCollectionComponentById(curKnowledgeCollection, lastComponentIds);
		}
	
		return curComponent;
	}
	
	/**
	 * 获取当前要练习词汇所属Component的父亲Component
	 * @param context
	 * @return
	 */
	public KnowledgeCollectionComponent getParentExerciseKnowledgeCollectionComponent(Context context) {
		KnowledgeCollectionComponent curComponent = null;
		
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null) {
			return curComponent;
		}
		
		// Parent of the current exercise component, resolved from the exercise position in the
		// record.
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurExerciseKnowledgeCollectionId(context);
		List<String> componentIds = theKnowledgeLearnRecordLogic.getCurExerciseComponentIds(context);
		KnowledgeCollection curKnowledgeCollection = getKnowledgeCollectionById(context, knowledgeSubjectId, knowledgeCollectionId);
		
		List<String> lastComponentIds = new LinkedList<String>(componentIds);
		if (lastComponentIds.size() > 0) {
			lastComponentIds.remove(lastComponentIds.size() - 1);
			curComponent = getKnowledgeCollectionComponentById(curKnowledgeCollection, lastComponentIds);
		}
		
		return curComponent;
	}
	
	/**
	 * 获取当前学习的Component的前一个Component
	 * @param context
	 * @return
	 */
	public KnowledgeCollectionComponent getPreKnowledgeCollectionComponent(Context context) {
		KnowledgeCollectionComponent preComponent = null;
		
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null) {
			return preComponent;
		}
		
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		List<String> componentIds = theKnowledgeLearnRecordLogic.getCurLearnComponentIds(context);
		KnowledgeCollection curKnowledgeCollection = getKnowledgeCollectionById(context, knowledgeSubjectId, knowledgeCollectionId);
		// The current component must resolve to a non-null value, because its id is compared
		// against each sibling below.
		KnowledgeCollectionComponent curComponent = getKnowledgeCollectionComponentById(curKnowledgeCollection, componentIds);
		
		KnowledgeCollectionComponent parentComponent = null;
		List<String> parentComponentIds = new LinkedList<String>(componentIds);
		// The current component needs a parent, so a path of fewer than two ids returns null.
		if (parentComponentIds.size() > 1) {
			parentComponentIds.remove(parentComponentIds.size() - 1);
			parentComponent = getKnowledgeCollectionComponentById(curKnowledgeCollection, parentComponentIds);
		} else {
			return preComponent;
		}
		
		if (parentComponent == null 
				|| parentComponent.subComponents == null 
				|| parentComponent.subComponents.size() <= 0) {
			return preComponent;
		}
		
		// Walks the parent's children in order and remembers the last child with a non-empty id.
		// When the current id is found, that remembered child is returned. For children [u1, u2,
		// u3] with current u2 the result is u1, and for current u1 it is null.
		for (KnowledgeCollectionComponent subComponent : parentComponent.subComponents) {
			if (subComponent.id == null || subComponent.id.equals("")) {
				continue;
			}
			
			if (subComponent.id.equals(curComponent.id)) {
				return preComponent;
			}
			
			preComponent = subComponent;
		}
		
		// Reached only when the current component is not among the parent's children.
		return null;
	}
	
	/**
	 * 获取当前学习的component节点
	 * @param context
	 * @return
	 */
	public KnowledgeCollectionComponent getCurLearnKnowledgeCollectionComponent(Context context) {
		KnowledgeCollectionComponent component = null;
		
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null) {
			return component;
		}
		
		String knowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String knowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		List<String> componentIds = theKnowledgeLearnRecordLogic.getCurLearnComponentIds(context);
		
		KnowledgeCollection curKnowledgeCollection = getKnowledgeCollectionById(context, knowledgeSubjectId, knowledgeCollectionId);
		// The current learn component, resolved by the full id path in the learn record.
		component = getKnowledgeCollectionComponentById(curKnowledgeCollection, componentIds);
		
		return component;
	}
	
	/**
	 * 根据componentIds获得对应的知识库component对象
	 * @param component
	 * @param componentIds component id列表 (每个component id和用户的选择一一对应), 需要注意的是, componentIds列表的第一个元素对应的是根component
	 * @param index
	 * @return
	 */
	private KnowledgeCollectionComponent getKnowledgeCollectionComponentById(
			KnowledgeCollectionComponent component, 
			List<String> componentIds, 
			int index) {
		KnowledgeCollectionComponent curComponent = null;
		
		// Rejects a null component, an empty path, or an index outside the path.
		if (component == null
				|| componentIds == null
				|| componentIds.size() <= 0
				|| index < 0 
				|| index >= componentIds.size()) {
			return curComponent;
		}
		
		int curIndex = index;
		String curComponentId = componentIds.get(curIndex);
		// The id at this depth must equal this component's id, so a path that starts with the
		// wrong root id fails at once.
		if (curComponentId == null
				|| component.id == null
				|| !curComponentId.equals(component.id)) {
			return curComponent;
		}
		
		// Before the last id, each child is tried with index + 1, depth first, and the first
		// non-null result wins. At the last id this component is the answer. For [r, a, b], r
		// matches at index 0, its child a at index 1 and a's child b at index 2, so b is returned.
		if (curIndex < componentIds.size() - 1) {
			if (component.subComponents == null || component.subComponents.size() <= 0) {
				return curComponent;
			}
			
			for (KnowledgeCollectionComponent subComponent : component.subComponents) {
				curComponent = getKnowledgeCollectionComponentById(subComponent, 
						componentIds, 
						curIndex + 1);
				
				if (curComponent != null) {
					break;
				}
			}
		} else {
			curComponent =  component;
		}		
		
		return curComponent;
	}
	
	/**
	 * 根据component获取componentIds
	 * @param knowledgeCollection
	 * @param targetComponent
	 * @return
	 */
	public List<String> getComponentIds(KnowledgeCollection knowledgeCollection, 
			KnowledgeCollectionComponent targetComponent) {
		List<String> componentIds = null;
		
		if (knowledgeCollection == null
				|| knowledgeCollection.getRootComponent() == null
				|| targetComponent == null) {
			return componentIds;
		}
		
		// The root's id is compared below, so the root must have a non-null id.
		KnowledgeCollectionComponent rootComponent = knowledgeCollection.getRootComponent();
		if (rootComponent == null || rootComponent.equals("")) {
			return componentIds;
		}
		
		componentIds = new LinkedList<String>();
		// When the target is the root itself, the path is just [root id].
		if (rootComponent.id.equals(targetComponent.id)) {
			componentIds.add(rootComponent.id);			
		} else {
			if (rootComponent.subComponents == null || rootComponent.subComponents.size() <= 0) {
				componentIds = null;
				return componentIds;
			}
			
			// Depth-first search by id. A direct child gives [root, child]; otherwise the
			// component overload searches deeper and the root id is put in front of its path. The
			// first match wins, so a repeated id resolves to its first occurrence. The result is
			// null when the target is not found.
			for (KnowledgeCollectionComponent subComponent : rootComponent.subComponents) {
				if (subComponent == null 
						|| subComponent.id == null
						|| subComponent.id.equals("")) {
					continue;
				}
				
				if (subComponent.id.equals(targetComponent.id)) {
					componentIds.add(rootComponent.id);
					componentIds.add(subComponent.id);
					break;
				}
				
				List<String> subComponentIds = getComponentIds(subComponent, targetComponent);
				if (subComponentIds != null && subComponentIds.size() > 0) {
					componentIds.add(rootComponent.id);
					componentIds.addAll(subComponentIds);
					break;
				}
			}
			
			if (componentIds == null || componentIds.size() <= 0) {
				componentIds = null;
				return componentIds;
			}
		}
		
		return componentIds;
	}
	
	/**
	 * 根据component获取componentIds
	 * @param curComponent
	 * @param targetComponent
	 * @return
	 */
	public List<String> getComponentIds(KnowledgeCollectionComponent curComponent, 
			KnowledgeCollectionComponent targetComponent) {
		List<String> componentIds = null;
		
		// Works like the collection overload but starts from any component and also rejects null
		// or empty ids. Passing the returned path to getKnowledgeCollectionComponentById leads
		// back to a component with the target's id.
		if (curComponent == null
				|| curComponent.id == null
				|| curComponent.id.equals("")
				|| targetComponent == null
				|| targetComponent.id == null
				|| targetComponent.id.equals("")) {
			return componentIds;
		}
		
		componentIds = new LinkedList<String>();
		// Example: searching from a with target c in the tree a→b→c, the child b does not match
		// directly, the recursive call from b returns [b, c], and this call returns [a, b, c].
		if (curComponent.id.equals(targetComponent.id)) {
			componentIds.add(curComponent.id);			
		} else {
			if (curComponent.subComponents == null || curComponent.subComponents.size() <= 0) {
				componentIds = null;
				return componentIds;
			}
			
			for (KnowledgeCollectionComponent subComponent : curComponent.subComponents) {
				if (subComponent == null 
						|| subComponent.id == null
						|| subComponent.id.equals("")) {
					continue;
				}
				
				if (subComponent.id.equals(targetComponent.id)) {
					componentIds.add(curComponent.id);
					componentIds.add(subComponent.id);
					break;
				}
				
				List<String> subComponentIds = getComponentIds(subComponent, targetComponent);
				if (subComponentIds != null && subComponentIds.size() > 0) {
					componentIds.add(curComponent.id);
					componentIds.addAll(subComponentIds);
					break;
				}
			}
			
			if (componentIds == null || componentIds.size() <= 0) {
				componentIds = null;
				return componentIds;
			}
		}
		
		return componentIds;
	}
	
	/**
	 * 加载课程单词信息
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @param knowledgeCollectionId 题库Id
	 * @param componentIds component Id列表
	 * @param lessonNo Lesson编号
	 * @return
	 */
	public List<EnglishWord> getLessonWordsViaKnowledgeCollectionId(Context context, String knowledgeSubjectId,
			String knowledgeCollectionId, List<String> componentIds, int lessonNo) {
		List<EnglishWord> lessonWords = null;
		
		// Validates the ids and the lesson number. componentIds is passed on unchecked, and a null
		// path simply resolves to no component later.
		if (context == null 
				|| knowledgeSubjectId == null || knowledgeSubjectId.equals("")
				|| knowledgeCollectionId == null || knowledgeCollectionId.equals("")
				|| lessonNo < 0) {
			return lessonWords;
		}
		
		KnowledgeCollection knowledgeCollection = getKnowledgeCollectionById(context, knowledgeSubjectId, knowledgeCollectionId);
		if (knowledgeCollection == null) {
			return lessonWords;
		}
		
		// The learning method is the record's current learn method id, looked up in the same
		// subject. If the record logic is missing or the id matches nothing, the method stays null
		// and the book's outline is used.
		KnowledgeCollection curMethod = null;
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic != null) {
			String methodId = theLearnRecordLogic.getCurLearnMethodId(context);
			curMethod = getKnowledgeCollectionById(context, knowledgeSubjectId, methodId);
		}
		
		lessonWords = loadLessonWords(context, knowledgeSubjectId, knowledgeCollection, curMethod, componentIds, lessonNo);
		
		return lessonWords;
	}
	
	/**
	 * 加载知识库课程的内容
	 * @param context
	 * @param knowledgeCollection 知识库
	 * @param componentIds  知识库component id列表 (每个component id和用户的选择一一对应), 需要注意的是, componentIds列表的第一个元素对应的是根component
	 * @param lessonNo Lesson编号
	 * @return
	 */
	public List<EnglishWord> loadLessonWords(Context context, String knowledgeSubjectId, KnowledgeCollection knowledgeCollection, 
			KnowledgeCollection method,
			List<String> componentIds,
			int lessonNo) {
		List<EnglishWord> lessonWords = null;
		
		KnowledgeCollection targetKnowledgeCollection = null;
		// 学习方法自己的大纲里没有这个单元时, 按书的大纲学
		if (method == null || getKnowledgeCollectionComponentById(method, componentIds) == null) {
			// The book is used when there is no method or the method's tree has no component at
			// this path.
			targetKnowledgeCollection = knowledgeCollection;
		} else {
			targetKnowledgeCollection = method;
		}
		
		// The component and every lesson id below come from whichever collection was chosen, so a
		// method that has this path supplies its own lesson contents.
		KnowledgeCollectionComponent component =
				getKnowledgeCollectionComponentById(targetKnowledgeCollection, componentIds);
		if (component == null) {
			return lessonWords;
		}
		
		if (component.getLessons() == null || component.getLessons().size() <= 0 || !component.getLessons().containsKey(lessonNo)) {
			// Fills the lesson from the loader only when the component has no lessons yet or lacks
			// this lesson number; its boolean result is not used, and the map is checked again
			// below.
			loadComponentLesson(context, knowledgeSubjectId, targetKnowledgeCollection, component, lessonNo);
		}
		
		if (component == null 
				|| component.getLessons() == null 
				|| component.getLessons().size() <= 0
				|| lessonNo < 0
				|| lessonNo >= component.getLessons().size()
				|| !component.getLessons().containsKey(lessonNo)) {
			return lessonWords;
		}
		
		// Reaching here means lessonNo is both a key of the lessons map and below its size; with
		// lessons keyed 0 to 4, any lessonNo from 0 to 4 passes.
		List<KnowledgeInfo> knowledgeInfoList = component.getLessons().get(lessonNo);
		if (knowledgeInfoList == null || knowledgeInfoList.size() <= 0) {
			return lessonWords;
		}
		
		// Collects the non-empty knowledge ids in lesson order before handing them to
		// loadKnowledges.
		List<String> lessonKnowledgeIds = new LinkedList<String>();
		for (KnowledgeInfo knowledgeInfo : knowledgeInfoList) {
			if (knowledgeInfo == null 
					|| knowledgeInfo.knowledgeId == null
					|| knowledgeInfo.knowledgeId.equals("")) {
				continue;
			}
			
			lessonKnowledgeIds.add(knowledgeInfo.knowledgeId);
		}
		
		lessonWords = loadKnowledges(context, knowledgeSubjectId, targetKnowledgeCollection, lessonKnowledgeIds);
		
		return lessonWords;
	}
	
	/**
	 * 加载知识库课程的内容
	 * @param context
	 * @param knowledgeCollection 知识库
	 * @param component 知识库component
	 * @param lessonNo Lesson编号
	 * @return
	 */
	private boolean loadComponentLesson(Context context, String knowledgeSubjectId, KnowledgeCollection knowledgeCollection, 
			KnowledgeCollectionComponent component,
			int lessonNo) {
		// Fills a component's lessons from the loader. It returns false when the inputs are
		// invalid, the loader is missing or no ids come back.
		boolean ret = false;
		
		if (knowledgeCollection == null 
				|| component == null
				|| lessonNo < 0) {
			return ret;
		}
		
		KnowledgeLoader theKnowledgeLoader = getKnowledgeLoader(context);
		if (theKnowledgeLoader == null) {
			return ret;
		}
		
		// The loader decides which knowledge ids belong to this lesson of the component.
		List<String> knowledgeIds =  theKnowledgeLoader.getKnowledgeIds(context, knowledgeSubjectId,  
			knowledgeCollection, component, lessonNo);
		if (knowledgeIds == null || knowledgeIds.size() <= 0) {
			return ret;
		}
		
		// Each id is wrapped in a KnowledgeInfo of this collection and passed to
		// addKnowledgeInfoToLessons; the component's own code decides where in its lessons the
		// entry goes.
		for (String knowledgeId: knowledgeIds) {
			if (knowledgeId == null || knowledgeId.equals("")) {
				continue;
			}
			
			KnowledgeInfo knowledgeInfo = knowledgeCollection.new KnowledgeInfo();
			knowledgeInfo.knowledgeId = knowledgeId;
			component.addKnowledgeInfoToLessons(knowledgeInfo);
		}
		
		ret = true;
		
		return ret;
	}
	
	public boolean setLessonIdInCurLearnRecord(Context context, int lessonId) {		
		// Moves the learn record to another lesson of the current component and reloads the cached
		// word list for it. Asking for the lesson already in the record returns true without any
		// reload.
		boolean result = false;
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return result;
		}
		
		String curKnowledgeSubjectId = theLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
		String knowledgeCollectionId = theLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		String methodId = theLearnRecordLogic.getCurLearnMethodId(context);
		List<String> componentIds = theLearnRecordLogic.getCurLearnComponentIds(context);
		
		int curLessonId = theLearnRecordLogic.getCurLearnLessonId(context);
		if (lessonId == curLessonId) {
			result = true;
			return result;
		}
		
		if (curKnowledgeSubjectId == null || curKnowledgeSubjectId.equals("")) {
			return result;
		}
		
		KnowledgeCollection curKnowledgeCollection = getKnowledgeCollectionById(context, curKnowledgeSubjectId, knowledgeCollectionId);
		if (curKnowledgeCollection == null) {
			return result;
		}
		
		// The range check uses getLessonNum of the component in the book, not in the method. For 5
		// lessons, ids 0 to 4 are accepted and anything else returns false.
		KnowledgeCollectionComponent curComponent = getKnowledgeCollectionComponentById(curKnowledgeCollection, componentIds);
		if (curComponent == null 
				|| lessonId < 0
				|| lessonId >= curComponent.getLessonNum()) {
			return result;
		}
		
		// The lesson id is written to the record before the words are reloaded, and the reload
		// reads it back from the record. The word index within the lesson is not changed here.
		theLearnRecordLogic.setCurLearnLessonId(context, lessonId);
		
		KnowledgeCollection curMethod = getKnowledgeCollectionById(context, curKnowledgeSubjectId, methodId);
		
		setCurLearnEnglishWordsInCurLesson(loadLessonWords(context, 
				curKnowledgeSubjectId, 
				curKnowledgeCollection, 
				curMethod, 
				componentIds, 
				theLearnRecordLogic.getCurLearnLessonId(context)));

		result = true;
		return result;
	}
	
	/**
	 * 获取当前课程的词汇列表
	 * @param context
	 * @return
	 */
	public List<EnglishWord> getCurLearnEnglishWordsInCurLesson(Context context) {
		// Loaded on first use. If the load leaves the field null, the next call tries again.
		if (curLearnEnglishWordsInCurLesson == null) {
			loadCurLearnEnglishWordsInCurLesson(context);
		}
		
		return curLearnEnglishWordsInCurLesson;
	}
	
	/**
	 * Single write point for the learn-list cache, used by the initial load and by every lesson
	 * change.
	 */
	private void setCurLearnEnglishWordsInCurLesson(List<EnglishWord> learnEnglishWordsInCurLesson) {
		curLearnEnglishWordsInCurLesson = learnEnglishWordsInCurLesson;
	}
	
	/**
	 * 获取当前词汇为课程中的第多少个
	 * @param context
	 * @return
	 */
	public int getCurLearnEnglishWordNumInCurLesson(Context context) {
		// Returns a 1-based position: a stored index of 4 gives 5. The result is -1 when there is
		// no list, no current word or no record logic.
		int number = -1;
		
		if (getCurLearnEnglishWordsInCurLesson(context) == null) {
			return number;
		}
		
		EnglishWord curEnglishWord = getCurLearnEnglishWordInCurLesson(context);
		if (curEnglishWord == null) {
			return number;
		}
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return number;
		}

		// The loop only confirms that the current word's text occurs in the list; the number
		// itself comes from the record's index.
		for (int wordIndex = 0; wordIndex < getCurLearnEnglishWordsInCurLesson(context).size(); wordIndex++) {
			EnglishWord englishWord = getCurLearnEnglishWordsInCurLesson(context).get(wordIndex);
			if (englishWord == null) {
				continue;
			}
			
			if (!curEnglishWord.basicInfo.word.equals(englishWord.basicInfo.word)) {
				continue;
			}
			
			int knowledgeIndexInCurLesson = theLearnRecordLogic.getCurLearnKnowledgeIndexInLesson(context);
			number = knowledgeIndexInCurLesson + 1;
			break;
		}
		
		return number;
	}
	
	/**
	 * 获取当前课程的总词汇数量
	 * @param context
	 * @return
	 */
	public int getTotalCurLearnWordNumInCurLesson(Context context) {
		// Zero when no lesson list could be loaded.
		return getCurLearnEnglishWordsInCurLesson(context) == null ? 0 : getCurLearnEnglishWordsInCurLesson(context).size();
	}
	
	/**
	 * 加载当前课程的词汇列表
	 * @param context
	 * @return
	 */
	public boolean loadCurLearnEnglishWordsInCurLesson(Context context) {
		// Rebuilds the learn-list cache from the collection, method, component path and lesson
		// stored in the record. The result reports that the lookups succeeded, even if the lesson
		// produced no words and the cache stays null.
		boolean result = false;
		
		if (context == null) {
			return result;
		}
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return result;
		}
		
		String curKnowledgeSubjectId = theLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
		if (curKnowledgeSubjectId == null || curKnowledgeSubjectId.equals("")) {
			return result;
		}
		
		String curKnowledgeCollectionId = theLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		if (curKnowledgeCollectionId == null || curKnowledgeCollectionId.equals("")) {
			return result;
		}
		
		KnowledgeCollection curKnowledgeCollection = getKnowledgeCollectionById(context, curKnowledgeSubjectId, curKnowledgeCollectionId);
		if (curKnowledgeCollection == null) {
			return result;
		}
		
		// A missing method id resolves to a null method, and loadLessonWords then falls back to
		// the book's outline.
		String methodId = theLearnRecordLogic.getCurLearnMethodId(context);
		KnowledgeCollection curMethod = getKnowledgeCollectionById(context, curKnowledgeSubjectId, methodId);
		
		List<String> componentIds = theLearnRecordLogic.getCurLearnComponentIds(context);
		int lessonId = theLearnRecordLogic.getCurLearnLessonId(context);
		List<EnglishWord> lessonWords = loadLessonWords(context, 
				curKnowledgeSubjectId, 
				curKnowledgeCollection, 
				curMethod,
				componentIds, 
				lessonId);
		setCurLearnEnglishWordsInCurLesson(lessonWords);
		
		result = true;
		return result;
	}
	
	/**
	 * 获取当前的学习的词汇
	 * @param context
	 * @return
	 */
	public EnglishWord getCurLearnEnglishWordInCurLesson(Context context) {
		EnglishWord curEnglishWord = null;
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return curEnglishWord;
		}
		
		String knowledgeCollectionId = theLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		if (knowledgeCollectionId == null || knowledgeCollectionId.equals("")) {
			return curEnglishWord;
		}
		
		if (getCurLearnEnglishWordsInCurLesson(context) == null) {
			return curEnglishWord;
		}
		
		// The record's index chooses the word. An index outside the list, for example 10 for a
		// lesson of 8 words, gives null.
		int knowledgeIndexInLesson = theLearnRecordLogic.getCurLearnKnowledgeIndexInLesson(context);
		if (knowledgeIndexInLesson < 0 || knowledgeIndexInLesson >= getCurLearnEnglishWordsInCurLesson(context).size()) {
			return curEnglishWord;
		}
		
		curEnglishWord = getCurLearnEnglishWordsInCurLesson(context).get(knowledgeIndexInLesson);
		
		return curEnglishWord;
	}
	
	/**
	 * 设置当前要学习的词汇
	 * @param context
	 * @param curEnglishWord
	 * @return
	 */
	public boolean setCurLearnEnglishWordInCurLesson(Context context, EnglishWord curEnglishWord) {
		boolean result = false;
		
		if (curEnglishWord == null) {
			return result;
		}
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return result;
		}
		
		String knowledgeCollectionId = theLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		if (knowledgeCollectionId == null || knowledgeCollectionId.equals("")) {
			return result;
		}
		
		// The current word is stored as an index. The lesson list is searched for the first entry
		// with the same text, so repeated words resolve to their first position.
		List<EnglishWord> theEnglishWordsInCurLesson = getCurLearnEnglishWordsInCurLesson(context);
		if (theEnglishWordsInCurLesson == null) {
			return result;
		}
		
		for (int i = 0; i < theEnglishWordsInCurLesson.size(); i++) {
			EnglishWord englishWord = theEnglishWordsInCurLesson.get(i);
			if (englishWord == null) {
				continue;
			}
			
			if (curEnglishWord.basicInfo.word.equals(englishWord.basicInfo.word)) {
				// Only the index in the record changes; the lesson and the cached list stay as
				// they are.
				theLearnRecordLogic.setCurLearnKnowledgeIndexInLesson(context, i);
				result = true;
				
				return result;
			}
		}
		
		result = true;
		
		return result;
	}
	
	/**
	 * Looks up the neighbour without moving the learn record.
	 */
	public EnglishWord getPreWord(Context context, String curWord) {
		return loadWordViaRelation(context, curWord, EnglishWordRelation.PRE_WORD, false);
	}
	
	public EnglishWord getPostWord(Context context, String curWord) {
		return loadWordViaRelation(context, curWord, EnglishWordRelation.POST_WORD, false);
	}
	
	/**
	 * Selects the offset used by loadWordViaRelation: previous, same or next position inside a
	 * lesson, and previous, same or next lesson when crossing a lesson boundary.
	 */
	public enum EnglishWordRelation {
		PRE_WORD,
		CUR_WORD,
		POST_WORD
	}
	
	/**
	 * Finds the word before, at or after curWord. Inside the cached lesson it is a plain index
	 * offset; at a lesson boundary, or when curWord is not in the list, it moves to the
	 * neighbouring lesson of the current component. With updateCurLearnRecord set, the record and
	 * the cache move to the word that was found.
	 */
	private EnglishWord loadWordViaRelation(Context context, String curWord, EnglishWordRelation wordRelation, boolean updateCurLearnRecord) {
		EnglishWord targetEnglishWord = null;
		
		if (curWord == null || curWord.equals("")) {
			return targetEnglishWord;
		}
		
		List<EnglishWord> theCurLessonEnglishWords = getCurLearnEnglishWordsInCurLesson(context);
		if (theCurLessonEnglishWords != null && theCurLessonEnglishWords.size() > 0) {		
			for (int i = 0; i < theCurLessonEnglishWords.size(); i++) {
				EnglishWord englishWord = theCurLessonEnglishWords.get(i);
				if (englishWord == null) {
					continue;
				}
				
				// Words are matched by text. If the offset falls outside the list, for example
				// POST_WORD on index 4 of 5 words, the loop goes on and the code below moves to
				// the next lesson.
				if (englishWord.basicInfo.word.equals(curWord)) {
					int targetWordIndex = -1;
					
					switch (wordRelation) {
					case PRE_WORD:
						targetWordIndex = i - 1;
						break;
						
					case CUR_WORD:
						targetWordIndex = i;
						break;
						
					case POST_WORD:
						targetWordIndex = i + 1;
						break;
					}
					if (targetWordIndex >= 0 && targetWordIndex < theCurLessonEnglishWords.size()) {
						targetEnglishWord = theCurLessonEnglishWords.get(targetWordIndex);
						return targetEnglishWord;
					}
				}
			}
		}
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return targetEnglishWord;
		}
		
		String curKnowledgeSubjectId = theLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
		if (curKnowledgeSubjectId == null || curKnowledgeSubjectId.equals("")) {
			return targetEnglishWord;
		}
		
		String curKnowledgeCollectionId = theLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		if (curKnowledgeCollectionId == null || curKnowledgeCollectionId.equals("")) {
			return targetEnglishWord;
		}
		
		// The target lesson is the current lesson number minus one, the same, or plus one; lesson
		// 2 with PRE_WORD gives lesson 1.
		int curLessonId = theLearnRecordLogic.getCurLearnLessonId(context);
		int targetLessonId = curLessonId;
		switch (wordRelation) {
		case PRE_WORD:
			targetLessonId = curLessonId - 1;
			break;
			
		case CUR_WORD:
			targetLessonId = curLessonId;
			break;
			
		case POST_WORD:
			targetLessonId = curLessonId + 1;
			break;
		}
		
		KnowledgeCollection targetKnowledgeCollection = getKnowledgeCollectionById(context, curKnowledgeSubjectId, curKnowledgeCollectionId);
		
		List<String> componentIds = theLearnRecordLogic.getCurLearnComponentIds(context);
		// The component is resolved in the book, not the method, and its lessons must already be
		// in memory, because nothing here loads a lesson that is missing.
		KnowledgeCollectionComponent curComponent = getKnowledgeCollectionComponentById(targetKnowledgeCollection, componentIds);
		if (curComponent == null
				|| curComponent.getLessons() == null
				|| curComponent.getLessons().size() <= 0) {
			return targetEnglishWord;
		}
		
		if (!curComponent.getLessons().containsKey(targetLessonId)) {
			return targetEnglishWord;
		}
		
		List<KnowledgeInfo> targetKnowledgeInfoList = curComponent.getLessons().get(targetLessonId);
		if (targetKnowledgeInfoList == null) {
			return targetEnglishWord;
		}
		
		// Crossing backwards lands on the last word of the previous lesson, and crossing forwards
		// on the first word of the next. CUR_WORD uses the index stored in the record.
		int targetWordIndex = -1;
		switch (wordRelation) {
		case PRE_WORD:
			targetWordIndex = targetKnowledgeInfoList.size() - 1;
			break;
			
		case CUR_WORD:
			targetWordIndex = theLearnRecordLogic.getCurLearnKnowledgeIndexInLesson(context);
			break;
			
		case POST_WORD:
			targetWordIndex = 0;
			break;
		}
		if (targetWordIndex < 0 || targetWordIndex >= targetKnowledgeInfoList.size()) {
			return targetEnglishWord;
		}
		
		KnowledgeInfo targetKnowledgeInfo = targetKnowledgeInfoList.get(targetWordIndex);
		if (targetKnowledgeInfo == null) {
			return targetEnglishWord;
		}
		
		KnowledgeLoader theKnowledgeLoader = getKnowledgeLoader(context);
		if (theKnowledgeLoader == null) {
			return targetEnglishWord;
		}
		
		// Only the basic info of the single target word is loaded; extended and exercise info are
		// left for the separate loaders.
		targetEnglishWord = theKnowledgeLoader.loadEnglishWordBasicInfo(context, 
				curKnowledgeSubjectId, 
				curKnowledgeCollectionId, 
				targetKnowledgeInfo.knowledgeId);
		
		// Replaces the cached list with the target lesson's words, then stores the lesson and the
		// word index in the record, so later getters point at the word that was returned.
		if (updateCurLearnRecord) {			
			KnowledgeCollection curMethod = getKnowledgeCollectionById(context, 
					curKnowledgeSubjectId, 
					theLearnRecordLogic.getCurLearnMethodId(context));
			setCurLearnEnglishWordsInCurLesson(loadLessonWords(context, 
					curKnowledgeSubjectId, 
					targetKnowledgeCollection, 
					curMethod, 
					theLearnRecordLogic.getCurLearnComponentIds(context), 
					targetLessonId));
			setLessonIdInCurLearnRecord(context, targetLessonId);
			theLearnRecordLogic.setCurLearnKnowledgeIndexInLesson(context, targetWordIndex);
		}

		return targetEnglishWord;
	}
	
	/**
	 * 处理需要重新加载lesson的情况
	 * @param context
	 * @param curWord 当前词
	 * @return
	 */
	public boolean gotoPreLessonIfNecessary(Context context, String curWord) {
		boolean ret = true;
		
		// The record changes only when curWord sits at the lesson boundary or is not in the cached
		// list; a neighbour inside the current lesson returns early and leaves the record as it
		// was. The return value is always true.
		loadWordViaRelation(context, curWord, EnglishWordRelation.PRE_WORD, true);
		
		return ret;
	}
	
	/**
	 * 处理需要重新加载lesson的情况
	 * @param context
	 * @param curWord 当前词
	 * @return
	 */
	public boolean gotoPostLessonIfNecessary(Context context, String curWord) {
		boolean ret = true;
		
		// Same as gotoPreLessonIfNecessary in the forward direction: only a word at the end of the
		// cached lesson moves the record to the first word of the next lesson.
		loadWordViaRelation(context, curWord, EnglishWordRelation.POST_WORD, true);
		
		return ret;
	}
	
	/**
	 * Replaces the shared selection list. A null value is allowed, because the getter creates a
	 * new empty list on the next read.
	 */
	public void setUserSelectedEnglishWords(List<EnglishWord> userSelectedEnglishWords) {
		this.userSelectedEnglishWords = userSelectedEnglishWords;
	}

	/**
	 * 获取当前知识库中该方法下solvable的词
	 * @param context
	 * @param method
	 * @return
	 */
	public List<EnglishWord> getSolvableKnowledgesUnderMethodInCurKnowledgeCollection(Context context, KnowledgeCollection method) {
		List<EnglishWord> knowledges = null;
		
		// Only a collection of method type with a non-empty display name is accepted; anything
		// else returns null.
		if (method == null 
				|| method.getDisplayName() == null 
				|| method.getDisplayName().equals("")
				|| method.getType() != KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_METHOD) {
			return knowledges;
		}
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return knowledges;
		}
		
		String curKnowledgeSubjectId = theLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
		if (curKnowledgeSubjectId == null || curKnowledgeSubjectId.equals("")) {
			return knowledges;
		}		
		
		KnowledgeCollection curKnowledgeCollection = getCurLearnKnowledgeCollection(context);
		if (curKnowledgeCollection == null) {
			return knowledges;
		}
		
		// The current learn collection computes which of its knowledge ids the method can solve,
		// and those ids are then loaded as words from the same collection.
		List<String> knowledgeIds = curKnowledgeCollection.calcSolvableKnowledgeIndexIdsUnderLearnMethod(method);
		if (knowledgeIds == null || knowledgeIds.size() <= 0) {
			return knowledges;
		}
		
		knowledges = loadKnowledges(context, curKnowledgeSubjectId, curKnowledgeCollection, knowledgeIds);
		
		return knowledges;
	}
	
	/**
	 * 获取当前知识库中该方法下solvable的词的数量
	 * @param context
	 * @param method
	 * @return
	 */
	public int getSolvableKnowledgeNumUnderMethodInCurKnowledgeCollection(Context context, KnowledgeCollection method) {
		// Returns -1 for an invalid method, a missing current collection or a null id list, and
		// otherwise the number of ids, which may be 0.
		int number = -1;
		
		if (method == null 
				|| method.getDisplayName() == null 
				|| method.getDisplayName().equals("")
				|| method.getType() != KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_METHOD) {
			return number;
		}
		
		KnowledgeCollection curKnowledgeCollection = getCurLearnKnowledgeCollection(context);
		if (curKnowledgeCollection == null) {
			return number;
		}
		
		List<String> knowledgeIds = curKnowledgeCollection.calcSolvableKnowledgeIndexIdsUnderLearnMethod(method);
		if (knowledgeIds == null) {
			return number;
		}
		
		number = knowledgeIds.size();
		
		return number;
	}
	
	/**
	 * 基于知识条目Id清单，加载详细的词汇信息
	 * @param context
	 * @param knowledgeSubjectId 知识介质Id
	 * @param knowledgeCollection 知识库
	 * @param knowledgeIds 知识条目Id清单
	 * @return
	 */
	private List<EnglishWord> loadKnowledges(Context context, String knowledgeSubjectId, KnowledgeCollection knowledgeCollection, 
			List<String> knowledgeIds) {
		
		// Loads words for the ids through the loader, then sets the learned flag from the learn
		// record. The flag is only ever set to true here, never cleared.
		List<EnglishWord> englishWords = null;
		
		if (knowledgeCollection == null 
				|| knowledgeSubjectId == null || knowledgeSubjectId.equals("")
				|| knowledgeCollection.getId() == null || knowledgeCollection.getId().equals("")
				|| knowledgeIds == null || knowledgeIds.size() <= 0) {
			return englishWords;
		}
		
		KnowledgeLoader knowledgeLoader = getKnowledgeLoader(context);
		if (knowledgeLoader == null) {
			return englishWords;
		}
		
		// The loader decides the order and the contents of the returned words.
		englishWords = knowledgeLoader.loadKnowledges(context, 
				knowledgeSubjectId,
				knowledgeCollection,
				knowledgeIds);
		
		if (englishWords == null || englishWords.size() <= 0) {
			return englishWords;
		}
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return englishWords;
		}
		
		for (EnglishWord englishWord : englishWords) {
			if (englishWord == null) {
				continue;
			}
			
			if (theLearnRecordLogic.knowledgeLearned(context, englishWord.basicInfo.knowledgeId)) {
				englishWord.learned = true;
			}
			
			// A word also counts as learned when its passed exercises are above 0 and reach its
			// exerciseNum; 3 passed of 3 qualifies, but 0 passed with an exerciseNum of 0 does
			// not.
			int passedExerciseNum = theLearnRecordLogic.getPassedExerciseNum(context, englishWord);
			if (englishWord.basicInfo != null 
					&& passedExerciseNum > 0
					&& passedExerciseNum >= englishWord.basicInfo.exerciseNum) {
				englishWord.learned = true;
			}
		}
		
		return englishWords;
	}
	
	/**
	 * 加载词汇的扩展信息
	 * @param context
	 * @param englishWord
	 * @return
	 */
	public boolean loadEnglishWordExtendInfo(Context context, EnglishWord englishWord) {
		// Requires a word with a non-empty knowledge id, and returns false before any loading
		// otherwise.
		boolean result = false;
		
		if (context == null 
				|| englishWord == null
				|| englishWord.basicInfo == null
				|| englishWord.basicInfo.knowledgeId == null
				|| englishWord.basicInfo.knowledgeId.equals("")) {
			return result;
		}

		KnowledgeLoader knowledgeLoader = getKnowledgeLoader(context);
		if (knowledgeLoader == null) {
			return result;
		}
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return result;
		}
		
		// The subject and collection come from the learn record, not from the word, so the word is
		// looked up in the current collection.
		String curKnowledgeSubjectId = theLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
		String curKnowledgeCollectionId = theLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		
		result =  knowledgeLoader.loadEnglishWordExtendInfo(context, 
				curKnowledgeSubjectId,
				curKnowledgeCollectionId,
				englishWord);
		
		return result;
	}
	
	/**
	 * 加载词汇的练习信息
	 * @param context
	 * @param englishWord
	 * @return
	 */
	public boolean loadEnglishWordExerciseInfo(Context context, EnglishWord englishWord) {
		// Same lookup as for the extended info; the loader fills the word's exercise data and its
		// result is returned.
		boolean ret = false;
		
		if (context == null 
				|| englishWord == null
				|| englishWord.basicInfo == null
				|| englishWord.basicInfo.knowledgeId == null
				|| englishWord.basicInfo.knowledgeId.equals("")) {
			return ret;
		}

		KnowledgeLoader knowledgeLoader = getKnowledgeLoader(context);
		if (knowledgeLoader == null) {
			return ret;
		}
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return ret;
		}
		
		String curKnowledgeSubjectId = theLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
		String curKnowledgeCollectionId = theLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
		
		ret =  knowledgeLoader.loadEnglishWordExerciseInfo(context, 
				curKnowledgeSubjectId,
				curKnowledgeCollectionId,
				englishWord);
		
		return ret;
	}

	/**
	 * 获取当前练习的component节点
	 * @param context
	 * @return
	 */
	public KnowledgeCollectionComponent getCurExerciseKnowledgeCollectionComponent(Context context) {
		// Resolves the current exercise component from the exercise subject, collection and path
		// in the record; the result is null if any of them does not resolve.
		KnowledgeCollectionComponent component = null;
		
		KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
		if (theKnowledgeLearnRecordLogic == null) {
			return component;
		}
		
		String curKnowledgeSubjectId = theKnowledgeLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
		String curKnowledgeCollectionId = theKnowledgeLearnRecordLogic.getCurExerciseKnowledgeCollectionId(context);
		List<String> componentIds = theKnowledgeLearnRecordLogic.getCurExerciseComponentIds(context);
		
		KnowledgeCollection curKnowledgeCollection = getKnowledgeCollectionById(context, 
				curKnowledgeSubjectId, 
				curKnowledgeCollectionId);
		component = getKnowledgeCollectionComponentById(curKnowledgeCollection, componentIds);
		
		return component;
	}
	
	/**
	 * 重置练习词汇列表
	 * @return
	 */
	public boolean resetCurExerciseEnglishWordsInCurLesson() {
		boolean result = true;
		
		// Clearing the field makes the next getCurExerciseEnglishWordsInCurLesson call reload the
		// list from the exercise record.
		curExerciseEnglishWordsInCurLesson = null;
		
		return result;
	}
	
	/**
	 * 获取练习词汇列表
	 * @param context
	 * @return
	 */
	public List<EnglishWord> getCurExerciseEnglishWordsInCurLesson(Context context) {
		// Loaded on first use and reloaded on each call while the field stays null.
		if (curExerciseEnglishWordsInCurLesson == null) {
			loadCurExerciseEnglishWordsInCurLesson(context);
		}
		
		return curExerciseEnglishWordsInCurLesson;
	}
	
	private void setCurExerciseEnglishWordsInCurLesson(List<EnglishWord> exerciseEnglishWordsInCurLesson) {
		curExerciseEnglishWordsInCurLesson = exerciseEnglishWordsInCurLesson;
	}
	
	/**
	 * 根据进度加载练习词汇列表
	 * @param context
	 * @return
	 */
	public boolean loadCurExerciseEnglishWordsInCurLesson(Context context) {
		// Builds the exercise list from the exercise position in the record, independently of the
		// learn list, and returns true even when the lesson yields no words.
		boolean result = false;
		
		if (context == null) {
			return result;
		}
		
		KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
		if (theLearnRecordLogic == null) {
			return result;
		}
		
		String curKnowledgeSubjectId = theLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
		if (curKnowledgeSubjectId == null || curKnowledgeSubjectId.equals("")) {
			return result;
		}
		
		String knowledgeCollectionId = theLearnRecordLogic.getCurExerciseKnowledgeCollectionId(context);
		if (knowledgeCollectionId == null || knowledgeCollectionId.equals("")) {
			return result;
		}
		
		KnowledgeCollection curKnowledgeCollection = getKnowledgeCollectionById(context, 
				curKnowledgeSubjectId, 
				knowledgeCollectionId); 
		if (curKnowledgeCollection == null) {
			return result;
		}
		
		// The exercise method id resolves to a null method when it is missing, and the book's
		// outline is used in that case.
		String methodId = theLearnRecordLogic.getCurExerciseMethodId(context);
		KnowledgeCollection curMethod = getKnowledgeCollectionById(context, curKnowledgeSubjectId, methodId);
		
		List<String> componentIds = theLearnRecordLogic.getCurExerciseComponentIds(context);
		int lessonId = theLearnRecordLogic.getCurExerciseLessonId(context);
		List<EnglishWord> lessonWords = loadLessonWords(context, 
				curKnowledgeSubjectId, 
				curKnowledgeCollection, 
				curMethod,
				componentIds, 
				lessonId);
		setCurExerciseEnglishWordsInCurLesson(lessonWords);
		
		if (curExerciseEnglishWordsInCurLesson != null) {
			KnowledgeLoader knowledgeLoader = getKnowledgeLoader(context);
			if (knowledgeLoader != null) {
				for (EnglishWord englishWord : curExerciseEnglishWordsInCurLesson) {
					// Exercise info is loaded only for words whose exerciseInfoLoaded flag is
					// false, so words that already have it are not loaded twice.
					if (englishWord == null || englishWord.exerciseInfoLoaded) {
						continue;
					}
					
					knowledgeLoader.loadEnglishWordExerciseInfo(context, 
							curKnowledgeSubjectId, 
							knowledgeCollectionId, 
							englishWord);
				}
			}
		}
		
		result = true;
		
		return result;
	}
	
	/**
	 * 加载考试内容
	 * @return
	 */
	public EnglishExam loadEnglishExam(Context context, String knowledgeDataFilePath, 
			KnowledgeIndex knowledgeIndex) {
		// The loader instance is only checked for availability; the exam itself is read through a
		// static KnowledgeLoader call.
		KnowledgeLoader theKnowledgeLoader = getKnowledgeLoader(context);
		if (theKnowledgeLoader == null) {
			return null;
		}
		
		return KnowledgeLoader.loadEnglishExam(context, 
				knowledgeDataFilePath, 
				knowledgeIndex);
	}
	
	/**
	 * Lazily cached, like the loader. Every method that reads or writes the learner's position
	 * goes through here.
	 */
	private KnowledgeLearnRecordLogic getLearnRecordLogic(Context context) {
		if (learnRecordLogic == null) {
			learnRecordLogic = KnowledgeLearnRecordLogic.getInstance(context);
		}
		
		return learnRecordLogic;
	}
	
	/**
	 * 在整体词库中搜索某个词
	 * @param context
	 * @param knowledgeName
	 * @return
	 */
	public EnglishWord searchWordInKnowledges(Context context, String knowledgeName) {
		EnglishWord theEnglishWord = null;
		
		// An empty or null name returns null. Otherwise the loader searches the whole vocabulary,
		// not only the current collection.
		if (knowledgeName == null || knowledgeName.equals("")) {
			return theEnglishWord;
		}

		KnowledgeLoader knowledgeLoader = getKnowledgeLoader(context);
		if (knowledgeLoader != null) {
			theEnglishWord = knowledgeLoader.searchWordInKnowledges(context, knowledgeName);
		}
		
		return theEnglishWord;
	}
	
}
