/*
 * Loads study content from app assets and private files into in-memory caches held by one lazily
 * created instance. Subjects come from one XML asset, and each subject's collections come from a
 * booklist XML asset plus a per-subject user file. A collection's component tree is parsed from
 * its own XML on first lookup. Per-collection load entries are built from two line-per-JSON index
 * assets, a group file and an offset/length file, and map knowledge ids and names to index
 * records. Word content is read by skipping to the recorded byte offset in a data asset and
 * parsing that slice with Gson, and each cache fills on first demand.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.valdelio.ebooksystem_politics.logic.english.EnglishExam;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeSubject;
import com.valdelio.ebooksystem_politics.utils.LinkStack;
import com.valdelio.ebooksystem_politics.utils.TimeWatcher;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class KnowledgeLoader {
	private final String TAG = "KnowledgeLoader";
	/**
	 * Set only by init and read only by getInstance; it gates nothing else, so every cache below
	 * still loads lazily on its own.
	 */
	private boolean inited = false;

	// knowledge subjects
	private List<KnowledgeSubject> knowledgeSubjects = null;

	// knowledge collections
	private Map<String, List<KnowledgeCollection>> knowledgeCollections = null;

	// exam index items
	private Map<String, Map<String, ExamIndexItem>> examIndexItems = null;

	// map for load entries
	private Map<String, Map<String, KnowledgeCollectionLoadEntry>> loadEntries = null;

	/**
	 * Private so the only instance is the one SingletonHolder creates; every cache starts null so
	 * each getter performs its first load on demand.
	 */
	private KnowledgeLoader() {
		inited = false;
		knowledgeSubjects = null;
		knowledgeCollections = null;
		examIndexItems = null;
		loadEntries = null;
	}

	/**
	 * SingletonHolder is initialized by the JVM on first access, which creates the instance lazily
	 * and exactly once. init is retried on every call while the flag is still false, so a call
	 * with a null context leaves the flag unset and the next call tries again.
	 */
	public static final KnowledgeLoader getInstance(Context context) {
		if (SingletonHolder.INSTANCE.inited == false) {
			SingletonHolder.INSTANCE.init(context);
		}
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Only flips the flag, returning true on the first call with a non-null context and false
	 * afterwards; no content is loaded here.
	 */
	public boolean init(Context context) {
		boolean result = false;
		if (inited == false && context != null) {
			inited = true;
			result = true;
		}
		return result;
	}
	
	/**
	 * Re-parses when the cache is null or empty, so a subject file that yields no subjects is
	 * parsed again on every call; the returned list is the cached list itself.
	 */
	public List<KnowledgeSubject> getKnowledgeSubjects(Context context) {
		if ((knowledgeSubjects == null) || (knowledgeSubjects.size() <= 0)) {
			loadKnowledgeSubjects(context);
		}
		return knowledgeSubjects;
	}
	
	public KnowledgeSubject getKnowledgeSubject(Context context,
			String knowledgeSubjectId) {
		// A null or empty id returns null before any loading, so the subject file is not parsed
		// just to reject the argument.
		if (knowledgeSubjectId == null || knowledgeSubjectId.equals("")) {
			return null;
		}

		if ((knowledgeSubjects == null) || (knowledgeSubjects.size() <= 0)) {
			loadKnowledgeSubjects(context);
		}

		// Linear scan in file order; the first subject whose id equals the argument wins, and null
		// entries or null ids are passed over.
		for (KnowledgeSubject knowledgeSubject: knowledgeSubjects) {
			if (knowledgeSubject != null && knowledgeSubject.id != null
					&& knowledgeSubject.id.equals(knowledgeSubjectId)) {
				return knowledgeSubject;
			}
		}
		
		return null;
	}
	
	public List<KnowledgeCollection> getKnowledgeCollections(Context context,
			String knowledgeSubjectId) {
		// A null context returns null here, unlike getKnowledgeSubjects, because both loaders
		// below need a context to open files.
		if ((context == null) || (knowledgeSubjectId == null)
				|| (knowledgeSubjectId.equals(""))) {
			return null;
		}
		// Loading happens only while the subject has no key in the cache. Once the key exists,
		// even with an empty list, the collections are never reloaded for that subject.
		if ((knowledgeCollections == null)
				|| (knowledgeCollections.size() <= 0)
				|| (knowledgeCollections.containsKey(knowledgeSubjectId) == false)) {
			if (knowledgeCollections == null) {
				knowledgeCollections = new HashMap<String, List<KnowledgeCollection>>();
			}
			// The list is registered before loading so the same instance is filled below and
			// handed out by later calls.
			if (knowledgeCollections.containsKey(knowledgeSubjectId) == false) {
				knowledgeCollections.put(knowledgeSubjectId,
						new LinkedList<KnowledgeCollection>());
			}
			List<KnowledgeCollection> collections = knowledgeCollections
					.get(knowledgeSubjectId);
			if (collections == null) {
				knowledgeCollections.put(knowledgeSubjectId,
						new LinkedList<KnowledgeCollection>());
			}
			// Re-read after the possible replacement above so the code fills the list the map
			// actually holds.
			collections = knowledgeCollections.get(knowledgeSubjectId);
			if (collections == null) {
				return null;
			}
			// System collections are appended first and user collections after them, so
			// getKnowledgeCollection, which keeps the last match, prefers a user collection when
			// both share an id.
			List<KnowledgeCollection> systemDefinedKnowledgeCollections = loadSystemDefinedKnowledgeCollections(
					context, knowledgeSubjectId);
			if (systemDefinedKnowledgeCollections != null
					&& systemDefinedKnowledgeCollections.size() > 0) {
				collections.addAll(systemDefinedKnowledgeCollections);
			}
			List<KnowledgeCollection> userDefinedKnowledgeCollections = loadUserDefinedKnowledgeCollections(
					context, knowledgeSubjectId);
			if (userDefinedKnowledgeCollections != null
					&& userDefinedKnowledgeCollections.size() > 0) {
				collections.addAll(userDefinedKnowledgeCollections);
				for (KnowledgeCollection knowledgeCollection: userDefinedKnowledgeCollections) {
					if (knowledgeCollection != null
							&& knowledgeCollection.getId() != null
							&& knowledgeCollection.getId().equals(
									"ebook_diy_books")) {
					}
				}
			}
		}
		// Repeats the presence check so a subject that still has no key returns null instead of a
		// fresh empty list.
		if ((knowledgeCollections == null)
				|| (knowledgeCollections.size() <= 0)
				|| (knowledgeCollections.containsKey(knowledgeSubjectId) == false)) {
			return null;
		}
		return knowledgeCollections.get(knowledgeSubjectId);
	}
	
	/**
	 * Resolves the collection through getKnowledgeCollections, which may load the subject's
	 * collections first, and then loads its component tree if that has not succeeded yet.
	 */
	private KnowledgeCollection getKnowledgeCollection(Context context,
			String subjectId, String knowledgeCollectionId) {
		List<KnowledgeCollection> theKnowledgeCollections = getKnowledgeCollections(
				context, subjectId);
		KnowledgeCollection targetKnowledgeCollection = null;
		if (theKnowledgeCollections != null
				&& theKnowledgeCollections.size() > 0) {
			targetKnowledgeCollection = null;
			// The loop does not stop at a match, so with duplicate ids the last one in list order
			// is returned.
			for (KnowledgeCollection knowledgeCollection: theKnowledgeCollections) {
				if (knowledgeCollection != null
						&& knowledgeCollection.getId() != null
						&& knowledgeCollection.getId().equals(
								knowledgeCollectionId)) {
					targetKnowledgeCollection = knowledgeCollection;
				}
			}

			if (targetKnowledgeCollection != null) {
				// A collection whose detail load failed earlier is retried here on each lookup,
				// because only a successful detail status skips the call.
				if (!targetKnowledgeCollection.detailLoadedSucc()) {
					loadSystemDefinedKnowledgeCollectionDetail(context,
							subjectId, targetKnowledgeCollection);
				}
			}
		}
		return targetKnowledgeCollection;
	}
	
	/**
	 * Each asset line is parsed as one JSON object; lines that fail to parse or have an empty
	 * content name are logged and skipped, so one bad line does not end the load. On an I/O error
	 * the maps read so far are returned, and null is returned only for invalid arguments.
	 */
	private List<KnowledgeMap> loadKnowledgeMaps(Context context, String filename) {
		if (context == null || filename == null || filename.equals("")) {
			return null;
		}

		List<KnowledgeMap> knowledgeMaps = new LinkedList<KnowledgeMap>();

		BufferedInputStream bis = null;
		BufferedReader br = null;

		try {
			bis = new BufferedInputStream(context.getResources().getAssets()
					.open(filename));
			// The reader uses a 1 MiB character buffer, and the asset is decoded as UTF-8 because
			// it holds JSON text.
			br = new BufferedReader(new InputStreamReader(bis, "utf-8"),
					1024 * 1024);

			TimeWatcher timeWatcher = new TimeWatcher();
			timeWatcher.start();

			Gson gson = new Gson();
			int lineCntAll = 0;

			String lineStr = null;
			// readLine is only called while ready() reports buffered or available input.
			while (br.ready() && (lineStr = br.readLine()) != null) {
				++lineCntAll;
				try {
					KnowledgeMap knowledgeMap = gson.fromJson(lineStr,
							KnowledgeMap.class);
					if (knowledgeMap != null
							&& knowledgeMap.knowledgeName != null
							&& knowledgeMap.knowledgeName.equals("") == false) {
						knowledgeMaps.add(knowledgeMap);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			timeWatcher.stop();
			String logStr = "loadKnowledgeMaps(), filename: " + filename
					+ ", 共加载 " + lineCntAll + "行, 耗时: "
					+ timeWatcher.timeSpanStr();
			Log.d(TAG, logStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both closes sit in one try, so if closing the reader throws, the buffered stream
			// close is not reached and the exception is dropped.
			try {
				if (br != null) {
					br.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (Exception ex) {
			}
		}

		return knowledgeMaps;
	}

	/**
	 * Returns the cached field as it stands, without any loading; callers must handle null.
	 */
	private Map<String, Map<String, ExamIndexItem>> getExamIndexItems(Context context) {
		return examIndexItems;
	}
	
	private Map<String, ExamIndexItem> loadExamIndexItemsOfKnowledgeCollection(
			Context context,
			KnowledgeCollection knowledgeCollection) {
		return null;
	}
	
	/**
	 * Same line-per-JSON parsing as loadKnowledgeMaps, with its own log label, and the same rules
	 * for skipped lines and partial results.
	 */
	private List<KnowledgeMap> loadExamMaps(Context context, String filename) {
		if (context == null || filename == null || filename.equals("")) {
			return null;
		}

		List<KnowledgeMap> knowledgeMaps = new LinkedList<KnowledgeMap>();

		BufferedInputStream bis = null;
		BufferedReader br = null;

		try {
			bis = new BufferedInputStream(context.getResources().getAssets()
					.open(filename));
			br = new BufferedReader(new InputStreamReader(bis, "utf-8"),
					1024 * 1024);

			TimeWatcher timeWatcher = new TimeWatcher();
			timeWatcher.start();

			Gson gson = new Gson();
			int lineCntAll = 0;

			String lineStr = null;
			while (br.ready() && (lineStr = br.readLine()) != null) {
				++lineCntAll;
				try {
					KnowledgeMap knowledgeMap = gson.fromJson(lineStr,
							KnowledgeMap.class);
					if (knowledgeMap != null
							&& knowledgeMap.knowledgeName != null
							&& knowledgeMap.knowledgeName.equals("") == false) {
						knowledgeMaps.add(knowledgeMap);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			timeWatcher.stop();
			String logStr = "loadExamMaps(), filename: " + filename
					+ ", 共加载 " + lineCntAll + "行, 耗时: "
					+ timeWatcher.timeSpanStr();
			Log.d(TAG, logStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (Exception ex) {
			}
		}

		return knowledgeMaps;
	}

	private Map<Integer, KnowledgeIndex> loadExamIndices(Context context,
			String indexPath, String indexFilename) {
		return null;
	}

	/**
	 * 根据真题全名来获取真题
	 * 
	 * @param examFullName
	 *            {真题全名}
	 */
	public ExamIndexItem getExamIndexItem(Context context, String examFullName) {
		// Searches every collection's exam map for the full name and returns the first hit; with
		// duplicate names across collections the winner depends on HashMap iteration order.
		if (examFullName == null || examFullName.equals("")) {
			return null;
		}
		Map<String, Map<String, ExamIndexItem>> theExamIndexMap = getExamIndexItems(context);

		if (theExamIndexMap == null || theExamIndexMap.size() <= 0) {
			return null;
		}

		for (Map<String, ExamIndexItem> examIndexMap: theExamIndexMap.values()) {
			if (examIndexMap != null && examIndexMap.size() > 0) {
				if (examIndexMap.containsKey(examFullName)) {
					return examIndexMap.get(examFullName);
				}
			}
		}

		return null;
	}
	
	private Map<String, ExamIndexItem> getExamIndexItemsOfKnowledgeCollection(
			Context context,
			String subjectId, String knowledgeCollectionId) {
		// All four arguments are needed because the fallback below resolves the collection through
		// its subject.
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeCollectionId == null
				|| knowledgeCollectionId.equals("")) {
			return null;
		}

		Map<String, ExamIndexItem> targetKnowledgeIndexMap = null;

		Map<String, Map<String, ExamIndexItem>> theExamIndexItems = getExamIndexItems(context);
		// When the cache lacks this collection, the collection is resolved (which may parse its
		// component tree) and its exam items are requested, and then the cache is read again. If
		// that does not add the key, null is returned.
		if (theExamIndexItems == null || theExamIndexItems.size() <= 0
				|| !theExamIndexItems.containsKey(knowledgeCollectionId)) {
			KnowledgeCollection knowledgeCollection = getKnowledgeCollection(
					context, subjectId, knowledgeCollectionId);
			if (knowledgeCollection != null) {
				loadExamIndexItemsOfKnowledgeCollection(context,
						knowledgeCollection);
				theExamIndexItems = getExamIndexItems(context);
			}
		}

		if (theExamIndexItems != null
				&& theExamIndexItems.containsKey(knowledgeCollectionId)) {
			targetKnowledgeIndexMap = theExamIndexItems
					.get(knowledgeCollectionId);
		}
		return targetKnowledgeIndexMap;
	}

	/**
	 * 查询某个真题具体的真题索引(真题id)
	 * 
	 * @param subjectId
	 *            {大科目}
	 * @param knowledgeCollectionId
	 *            {真题集全名}
	 * @param indexId
	 *            {真题索引id}
	 */
	public KnowledgeIndex getExamIndexFromIndexId(Context context,
			String subjectId, String knowledgeCollectionId, int indexId) {
		// Negative index ids are rejected up front because each stored examMap compares its
		// indexId by plain integer equality.
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeCollectionId == null
				|| knowledgeCollectionId.equals("") || indexId < 0) {
			return null;
		}

		KnowledgeIndex knowledgeIndex = null;
		Map<String, ExamIndexItem> targetKnowledgeIndexMap = getExamIndexItemsOfKnowledgeCollection(
				context, subjectId, knowledgeCollectionId);

		if (targetKnowledgeIndexMap != null
				&& targetKnowledgeIndexMap.size() > 0) {
			// Scans the collection's exam items and returns the exam index of the first item whose
			// map carries the given index id; a null map or null item is passed over.
			for (ExamIndexItem exerciseIndexItem: targetKnowledgeIndexMap
					.values()) {
				if (exerciseIndexItem != null
						&& exerciseIndexItem.examMap != null
						&& exerciseIndexItem.examMap.indexId == indexId) {
					knowledgeIndex = exerciseIndexItem.examIndex;
					break;
				}
			}
		}
		return knowledgeIndex;
	}

	public List<String> getKnowledgeIds(Context context, String subjectId,
			KnowledgeCollection knowledgeCollection,
			KnowledgeCollection.KnowledgeCollectionComponent component, int lessonNo) {
		// lessonNo only takes part in this argument check. The method returns the whole id list
		// stored for component.id, which is the entry's own list and not a copy, so changing it
		// changes the cache.
		if (subjectId == null || subjectId.equals("")
				|| knowledgeCollection == null || component == null
				|| lessonNo < 0) {
			return null;
		}

		List<String> knowledges = null;
		// getLoadEntry returns null for a collection that has no entry yet, and so does this
		// method then.
		KnowledgeCollectionLoadEntry theLoadEntry = getLoadEntry(context,
				subjectId, knowledgeCollection);

		if (theLoadEntry != null && theLoadEntry.groupIds != null
				&& theLoadEntry.groupIds.size() > 0
				&& theLoadEntry.groupIds.containsKey(component.id)) {
			knowledges = theLoadEntry.groupIds.get(component.id);
		}

		return knowledges;
	}

	/**
	 * 获取某个知识点id
	 * 
	 * @param subjectId
	 *            {大科目}
	 * @param knowledgeName
	 *            {知识点名字(完整的知识点名字)}
	 */
	public String getKnowledgeId(Context context, String subjectId,
			String knowledgeName) {
		// Turns an exact, full knowledge name into its id by searching the subject's load entries.
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeName == null || knowledgeName.equals("")) {
			return null;
		}
		String knowledgeId = null;
		// A missing or empty entry map for the subject can happen when the shared entry map was
		// first built for another subject, because getLoadEntries then skips loading this one.
		Map<String, KnowledgeCollectionLoadEntry> theLoadEntries = getLoadEntries(
				context, subjectId);

		if ((theLoadEntries == null || theLoadEntries.size() <= 0)
				&& (knowledgeCollections != null || knowledgeCollections.size() > 0)) {
			// An empty list registered here means the loop below loads nothing for a subject whose
			// collections were never loaded.
			if (knowledgeCollections.containsKey(subjectId) == false
					|| knowledgeCollections.get(subjectId) == null) {
				knowledgeCollections.put(subjectId,
						new LinkedList<KnowledgeCollection>());
			}
			// Builds a load entry for each collection of the subject, groups first and then
			// indices, so that knowledgeNames is filled before the lookup.
			for (KnowledgeCollection knowledgeCollection: knowledgeCollections
					.get(subjectId)) {
				if (knowledgeCollection != null
						&& knowledgeCollection.getId() != null
						&& knowledgeCollection.getId().equals("") == false) {
					loadLoadEntry(context, subjectId,
							knowledgeCollection.getId());
				}
			}
			theLoadEntries = getLoadEntries(context, subjectId); // 重新取：上面刚载入了这个科目的条目
		}

		if (theLoadEntries != null && theLoadEntries.size() > 0) {
			// Names are matched exactly; when several collections list the same name, HashMap
			// iteration order decides which collection's id is returned.
			for (KnowledgeCollectionLoadEntry loadEntry: theLoadEntries
					.values()) {
				if (loadEntry != null
						&& loadEntry.knowledgeNames != null
						&& loadEntry.knowledgeNames.size() > 0
						&& loadEntry.knowledgeNames.containsKey(knowledgeName)) {
					KnowledgeIndex knowledgeIndex = loadEntry.knowledgeNames
							.get(knowledgeName);
					if (knowledgeIndex != null) {
						return knowledgeIndex.knowledgeId;
					}
				}
			}
		}
		return knowledgeId;
	}
	
	/**
	 * Looks up a knowledge index by id across every collection of the subject. It uses the same
	 * load fallback as getKnowledgeId, then returns the first entry whose id map holds the id.
	 */
	private KnowledgeIndex getKnowledgeIndex(Context context,
			String subjectId, String knowledgeId) {
		KnowledgeIndex knowledgeIndex = null;
		if (subjectId == null || subjectId.equals("") || knowledgeId == null
				|| knowledgeId.equals("")) {
			return null;
		}
		Map<String, KnowledgeCollectionLoadEntry> theLoadEntries = getLoadEntries(
				context, subjectId);

		if ((theLoadEntries == null || theLoadEntries.size() <= 0)
				&& (knowledgeCollections != null || knowledgeCollections.size() > 0)) {
			if (knowledgeCollections.containsKey(subjectId) == false
					|| knowledgeCollections.get(subjectId) == null) {
				knowledgeCollections.put(subjectId,
						new LinkedList<KnowledgeCollection>());
			}
			for (KnowledgeCollection knowledgeCollection: knowledgeCollections
					.get(subjectId)) {
				if (knowledgeCollection != null
						&& knowledgeCollection.getId() != null
						&& knowledgeCollection.getId().equals("") == false) {
					loadLoadEntry(context, subjectId,
							knowledgeCollection.getId());
				}
			}
			theLoadEntries = getLoadEntries(context, subjectId); // 重新取：上面刚载入了这个科目的条目
		}

		if (theLoadEntries != null && theLoadEntries.size() > 0) {
			for (KnowledgeCollectionLoadEntry loadEntry: theLoadEntries
					.values()) {
				if (loadEntry != null
						&& loadEntry.knowledgeIds != null
						&& loadEntry.knowledgeIds.size() > 0
						&& loadEntry.knowledgeIds.containsKey(knowledgeId)) {
					knowledgeIndex = loadEntry.knowledgeIds.get(knowledgeId);
					break;
				}
			}
		}
		return knowledgeIndex;
	}
	
	/**
	 * Scopes the id lookup to one collection except for two id prefixes; unlike the three-argument
	 * form, it performs no per-collection loading when the subject has no entries.
	 */
	private KnowledgeIndex getKnowledgeIndex(Context context,
			String subjectId,
			String knowledgeCollectionId, String knowledgeId) {
		KnowledgeIndex knowledgeIndex = null;
		if (context == null || knowledgeCollectionId == null
				|| knowledgeCollectionId.equals("") || knowledgeId == null
				|| knowledgeId.equals("")) {
			return null;
		}

		Map<String, KnowledgeCollectionLoadEntry> theLoadEntries = getLoadEntries(
				context, subjectId);

		if (theLoadEntries == null || theLoadEntries.size() <= 0) {
			return null;
		}

		// Ids with these two prefixes search every collection of the subject, and the first entry
		// holding the id wins; any other id is looked up only in the entry keyed by that
		// collection id.
		if (knowledgeCollectionId.startsWith("nw_kc_")
				|| knowledgeCollectionId.startsWith("ud_kc_")) {
			for (KnowledgeCollectionLoadEntry loadEntry: theLoadEntries
					.values()) {
				if (loadEntry != null
						&& loadEntry.knowledgeIds != null
						&& loadEntry.knowledgeIds.size() > 0
						&& loadEntry.knowledgeIds.containsKey(knowledgeId)) {
					return loadEntry.knowledgeIds.get(knowledgeId);
				}
			}
			return null;
		}

		if (theLoadEntries.containsKey(knowledgeCollectionId)) {
			KnowledgeCollectionLoadEntry loadEntry = theLoadEntries
					.get(knowledgeCollectionId);
			if (loadEntry != null
					&& loadEntry.knowledgeIds != null
					&& loadEntry.knowledgeIds.size() > 0
					&& loadEntry.knowledgeIds.containsKey(knowledgeId)) {
				knowledgeIndex = loadEntry.knowledgeIds.get(knowledgeId);
			}
		}

		return knowledgeIndex;
	}

	public EnglishWord searchWordInKnowledges(Context context,
			String knowledgeName) {
		// The subject is fixed to "english", and the knowledge name is treated as the word itself.
		String subjectId = "english";
		String word = knowledgeName;

		EnglishWord resultWord = null;
		String knowledgeId = getKnowledgeId(context, subjectId, word);
		if (knowledgeId == null || knowledgeId.equals("")) {
			return null;
		}
		// The index result is only used as a gate: a name whose id has no index record returns
		// null before any data file is opened.
		KnowledgeIndex knowledgeIndex = getKnowledgeIndex(context, subjectId,
				knowledgeId);
		if (knowledgeIndex == null) {
			return null;
		}

		List<KnowledgeCollection> theKnowledgeCollections = getKnowledgeCollections(
				context, subjectId);

		// Tries the subject's collections in list order and returns the first whose own load entry
		// holds the id and whose basic data reads and parses; extended info is then read from that
		// same collection.
		for (KnowledgeCollection knowledgeCollection: theKnowledgeCollections) {
			if (knowledgeCollection != null
					&& knowledgeCollection.getId() != null
					&& knowledgeCollection.getId().equals("") == false) {
				// basic info
				resultWord = loadEnglishWordBasicInfo(context, subjectId,
						knowledgeCollection.getId(), knowledgeId);
				if (resultWord != null) {
					loadEnglishWordExtendInfo(context, subjectId,
							knowledgeCollection.getId(), resultWord);
					return resultWord;
				}
			}
		}

		return resultWord;
	}

	/**
	 * Parses the subject XML with a pull parser. START_DOCUMENT replaces the cache with a new
	 * list, each subject start tag builds an object, and the matching end tag appends it. Any
	 * exception ends the parse and returns false, leaving the cache with the subjects completed
	 * before the failure, or null if the parse failed before START_DOCUMENT.
	 */
	private boolean loadKnowledgeSubjects(Context context) {
		if (context == null) {
			return false;
		}

		String subjectXmlFilename = "default_subjects/subject.xml";

		TimeWatcher timeWatcher = new TimeWatcher();
		timeWatcher.start();

		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(subjectXmlFilename);
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(is, "utf-8");
			int event = xmlParser.getEventType();
			KnowledgeSubject knowledgeSubject = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					knowledgeSubjects = new LinkedList<KnowledgeSubject>();
					break;

				case XmlPullParser.START_TAG:
					if ("subject".equalsIgnoreCase(xmlParser.getName())) {
						// Each of the five attributes is read with trim(), so every subject tag
						// must carry all of them; a non-numeric iter_num throws in Integer.valueOf
						// and ends the parse.
						String subjectId = xmlParser.getAttributeValue(null,
								"id").trim();
						String subjectName = xmlParser.getAttributeValue(null,
								"name").trim();
						String subjectDescription = xmlParser
								.getAttributeValue(null, "desc").trim();
						String coverImgName = xmlParser.getAttributeValue(null,
								"coverimg").trim();
						String phaseNumStr = xmlParser.getAttributeValue(null,
								"iter_num").trim();

						// Without a non-empty id no object is created, and the optional fields
						// below are then ignored for this tag.
						if (subjectId != null && subjectId.equals("") == false) {
							knowledgeSubject = new KnowledgeSubject();
							knowledgeSubject.id = subjectId;
						}
						if (knowledgeSubject != null && subjectName != null
								&& subjectName.equals("") == false) {
							knowledgeSubject.name = subjectName;
						}
						if (knowledgeSubject != null
								&& subjectDescription != null
								&& subjectDescription.equals("") == false) {
							knowledgeSubject.description = subjectDescription;
						}
						if (knowledgeSubject != null && coverImgName != null
								&& coverImgName.equals("") == false) {
							knowledgeSubject.coverImageName = coverImgName;
						}
						if (knowledgeSubject != null && phaseNumStr != null
								&& phaseNumStr.equals("") == false) {
							int phaseNum = Integer.valueOf(phaseNumStr);
							knowledgeSubject.phaseNum = phaseNum;
						}
					}
					break;

				case XmlPullParser.END_TAG:
					// The object is appended only on the end tag and then cleared, so each subject
					// tag contributes at most one entry.
					if ("subject".equalsIgnoreCase(xmlParser.getName())) {
						if (knowledgeSubjects != null
								&& knowledgeSubject != null) {
							knowledgeSubjects.add(knowledgeSubject);
						}
						knowledgeSubject = null;
					}
					break;

				case XmlPullParser.END_DOCUMENT:
					break;
				}
				event = xmlParser.next();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
			}
		}

		timeWatcher.stop();
		String logStr = "loadKnowledgeSubjects(), 耗时: "
				+ timeWatcher.timeSpanStr();
		Log.d(TAG, logStr);

		return true;
	}

	// 制作Map表
	private Map<String, Map<String, KnowledgeCollectionLoadEntry>> getLoadEntries(
			Context context) {
		// Builds entries for every subject's collections, but only when the shared map is still
		// null; later calls return the map unchanged. The empty map is assigned before loading
		// because the add methods call back into this method and must find it non-null instead of
		// starting the full load again.
		if (loadEntries == null) {
			loadEntries = new HashMap<String, Map<String, KnowledgeCollectionLoadEntry>>();
			// Walks subjects and then collections, which may parse the subject file, each
			// subject's booklist and user file, and each collection's component tree on the way.
			List<KnowledgeSubject> theKnowledgeSubjects = getKnowledgeSubjects(context);
			if (theKnowledgeSubjects != null
					&& theKnowledgeSubjects.size() > 0) {
				for (KnowledgeSubject knowledgeSubject: theKnowledgeSubjects) {
					if (knowledgeSubject != null
							&& knowledgeSubject.id != null
							&& knowledgeSubject.id.equals("") == false) {
						List<KnowledgeCollection> theKnowledgeCollections = getKnowledgeCollections(
								context, knowledgeSubject.id);
						if (theKnowledgeCollections != null
								&& theKnowledgeCollections.size() > 0) {
							for (KnowledgeCollection knowledgeCollection: theKnowledgeCollections) {
								if (knowledgeCollection != null
										&& knowledgeCollection.getId() != null
										&& knowledgeCollection.getId()
												.equals("") == false) {
									loadLoadEntry(context,
											knowledgeSubject.id,
											knowledgeCollection.getId());
								}
							}
						}
					}
				}
			}
		}
		return loadEntries;
	}

	private Map<String, KnowledgeCollectionLoadEntry> getLoadEntries(
			Context context,
			String subjectId) {
		// A null or empty subject returns null without touching the cache.
		if (subjectId == null || subjectId.equals("")) {
			return null;
		}

		// When no entries exist yet, only this subject's collections are loaded. If the map
		// already exists because another subject was loaded, nothing is loaded here and the lookup
		// below returns null for this subject.
		if (loadEntries == null) {
			// Assigned before loading for the same reason as in the one-argument form: nested add
			// calls fetch this map and must not trigger another load.
			loadEntries = new HashMap<String, Map<String, KnowledgeCollectionLoadEntry>>();
			List<KnowledgeCollection> theKnowledgeCollections = getKnowledgeCollections(
					context, subjectId);
			if (theKnowledgeCollections != null
					&& theKnowledgeCollections.size() > 0) {
				for (KnowledgeCollection knowledgeCollection: theKnowledgeCollections) {
					if (knowledgeCollection != null
							&& knowledgeCollection.getId() != null
							&& knowledgeCollection.getId().equals("") == false) {
						loadLoadEntry(context, subjectId,
								knowledgeCollection.getId());
					}
				}
			}
		}

		if (loadEntries != null && loadEntries.size() > 0
				&& loadEntries.containsKey(subjectId)) {
			return loadEntries.get(subjectId);
		}

		return null;
	}

	private void setLoadEntries(
			Map<String, Map<String, KnowledgeCollectionLoadEntry>> loadEntries) {
		this.loadEntries = loadEntries;
	}

	private KnowledgeCollectionLoadEntry getLoadEntry(Context context,
			String subjectId,
			KnowledgeCollection knowledgeCollection) {
		// A collection without an id cannot key an entry, so it returns null.
		if (subjectId == null || subjectId.equals("")
				|| knowledgeCollection == null
				|| knowledgeCollection.getId() == null
				|| knowledgeCollection.getId().equals("")) {
			return null;
		}
		KnowledgeCollectionLoadEntry loadEntry = null;

		Map<String, KnowledgeCollectionLoadEntry> theLoadEntries = getLoadEntries(
				context, subjectId);
		// A collection that has no entry at all returns null here and is not loaded; only an entry
		// that exists but lacks its group map is rebuilt below.
		if (theLoadEntries == null
				|| theLoadEntries.containsKey(knowledgeCollection.getId()) == false) {
			return null;
		}
		KnowledgeCollectionLoadEntry theLoadEntry = theLoadEntries
				.get(knowledgeCollection.getId());
		if (theLoadEntry == null || theLoadEntry.groupIds == null) {
			// Reloads the collection's groups and indices into the cache; the entry is then
			// fetched again, since loading may have replaced the map value.
			loadLoadEntry(context, subjectId, knowledgeCollection.getId());
		}
		loadEntry = theLoadEntries.get(knowledgeCollection.getId());

		return loadEntry;
	}

	/**
	 * Groups are loaded before indices, and indices are loaded only if the group load returned
	 * true. That happens only when the collection resolves with an index path, even if the group
	 * file could not be read.
	 */
	private boolean loadLoadEntry(Context context, String subjectId,
			String knowledgeCollectionId) {
		boolean ret = loadKnowledgeGroup(context, subjectId,
				knowledgeCollectionId);
		if (ret == true) {
			ret = loadKnowledgeIndices(context, subjectId,
					knowledgeCollectionId);
		}
		return ret;
	}

	// 加载知识点组
	private boolean loadKnowledgeGroup(Context context, String subjectId,
			String knowledgeCollectionId) {
		// A context is needed to open assets and resolve the collection.
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeCollectionId == null
				|| knowledgeCollectionId.equals("")) {
			return false;
		}
		KnowledgeCollection knowledgeCollection = getKnowledgeCollection(
				context, subjectId, knowledgeCollectionId);
		// Without an index path there is no folder to read from, so false is returned; this is the
		// only failure the caller sees apart from invalid arguments.
		if (knowledgeCollection == null
				|| knowledgeCollection.getIndexPath() == null
				|| knowledgeCollection.getIndexPath().equals("")) {
			return false;
		}
		// For subject "english" with index path "cet4" this reads
		// "default_subjects/english/cet4/wordlist.map".
		String filename = "default_subjects/" + subjectId + "/"
				+ knowledgeCollection.getIndexPath() + "/" + "wordlist.map";
		BufferedInputStream bis = null;
		BufferedReader br = null;

		try {
			bis = new BufferedInputStream(context.getResources().getAssets()
					.open(filename));
			br = new BufferedReader(new InputStreamReader(bis, "utf-8"),
					1024 * 1024);
			// 计时器
			TimeWatcher timeWatcher = new TimeWatcher();
			timeWatcher.start();
			// 解析json插件
			Gson gson = new Gson();
			int lineCntAll = 0;
			// 读取单行数据
			String lineStr = null;

			while (br.ready() && (lineStr = br.readLine()) != null) {
				++lineCntAll;
				try {
					// 根据json插件解析json String语句
					// knowled_group(知识点)
					KnowledgeGroup knowledgeGroup = gson.fromJson(lineStr,
							KnowledgeGroup.class);
					// Lines whose group id is missing or empty are dropped; the rest are merged
					// into the collection's load entry one by one.
					if (knowledgeGroup != null && knowledgeGroup.groupId != null
							&& knowledgeGroup.groupId.equals("") == false) {
						// !!! 重要 将知识点插入到LoadEntries结构中去
						addKnowledgeGroupToLoadEntries(context, subjectId,
								knowledgeCollectionId, knowledgeGroup);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			timeWatcher.stop();
			String logStr = "loadGroupMap(), filename: " + filename
					+ ", 共加载 " + lineCntAll + "行, 耗时: "
					+ timeWatcher.timeSpanStr();
			Log.d(TAG, logStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (Exception ex) {
			}
		}

		// Returns true even when opening or reading the file failed, because I/O errors are only
		// logged above.
		return true;
	}

	private boolean addKnowledgeGroupToLoadEntries(Context context,
			String subjectId,
			String knowledgeCollectionId, KnowledgeGroup knowledgeGroup) {
		// 检测参数合法性
		boolean result = false;
		// Returns false for a missing subject, collection or group id so that no empty maps are
		// created under blank keys.
		if (subjectId == null || subjectId.equals("")
				|| knowledgeCollectionId == null
				|| knowledgeCollectionId.equals("") || knowledgeGroup == null
				|| knowledgeGroup.groupId == null
				|| knowledgeGroup.groupId.equals("")) {
			return false;
		}

		// 判断loadEntries是否为空
		if (loadEntries == null) {
			// Setting the empty map first makes the getLoadEntries call below return it directly
			// instead of loading every subject from inside this load.
			setLoadEntries(new HashMap<String, Map<String, KnowledgeCollectionLoadEntry>>());
		}
		// 加载器初始化
		Map<String, Map<String, KnowledgeCollectionLoadEntry>> theLoadEntriesOfSubjects = getLoadEntries(context);
		if (theLoadEntriesOfSubjects != null) {
			// Nested maps are created on first use: subject, then collection entry, then the two
			// group maps inside it.
			if (theLoadEntriesOfSubjects.containsKey(subjectId) == false
					|| theLoadEntriesOfSubjects.get(subjectId) == null) {
				theLoadEntriesOfSubjects.put(subjectId,
						new HashMap<String, KnowledgeCollectionLoadEntry>());
			}

			Map<String, KnowledgeCollectionLoadEntry> theLoadEntries = theLoadEntriesOfSubjects
					.get(subjectId);
			if (theLoadEntries != null) {

				if (theLoadEntries.containsKey(knowledgeCollectionId) == false
						|| theLoadEntries.get(knowledgeCollectionId) == null) {
					theLoadEntries.put(knowledgeCollectionId,
							new KnowledgeCollectionLoadEntry());
				}
				// 获取单个知识点组
				KnowledgeCollectionLoadEntry theLoadEntry = theLoadEntries
						.get(knowledgeCollectionId);
				if (theLoadEntry != null) {

					if (theLoadEntry.knowledgeGroups == null) {
						theLoadEntry.knowledgeGroups = new HashMap<String, List<String>>();
					}

					// knowledgeGroups is keyed by the collection id, so each entry holds one key
					// whose list records the collection's group ids in first-seen order, with
					// duplicates dropped.
					if (theLoadEntry.knowledgeGroups
							.containsKey(knowledgeCollectionId) == false
							|| theLoadEntry.knowledgeGroups
									.get(knowledgeCollectionId) == null) {
						theLoadEntry.knowledgeGroups.put(
								knowledgeCollectionId, new LinkedList<String>());
					}
					// 存储知识点组的名字,尽管名字可能没有用
					List<String> groups = theLoadEntry.knowledgeGroups
							.get(knowledgeCollectionId);

					if (groups != null) {
						if (groups.contains(knowledgeGroup.groupId) == false) {
							groups.add(knowledgeGroup.groupId);
						}

						// groupIds maps each group id to its knowledge ids; groups repeated across
						// lines are merged into one list.
						if (theLoadEntry.groupIds == null) {
							theLoadEntry.groupIds = new HashMap<String, List<String>>();
						}
						// 同理,存储组内知识点的名字
						if (theLoadEntry.groupIds
								.containsKey(knowledgeGroup.groupId) == false
								|| theLoadEntry.groupIds
										.get(knowledgeGroup.groupId) == null) {
							theLoadEntry.groupIds.put(knowledgeGroup.groupId,
									new LinkedList<String>());
						}

						List<String> knowledges = theLoadEntry.groupIds
								.get(knowledgeGroup.groupId);
						if (knowledges != null) {
							if (knowledgeGroup.knowledgeIds != null) {
								// 去重
								for (String knowledgeId: knowledgeGroup.knowledgeIds) {
									if (knowledgeId != null
											&& knowledgeId.equals("") == false) {
										if (knowledges.contains(knowledgeId) == false) {
											knowledges.add(knowledgeId);
										}
									}
								}
							}
							// True means the group's list is reachable, even if this line carried
							// no knowledge ids.
							result = true;
						}
					}
				}

			}
		}
		return result;
	}

	// 为一个LoadEntry项目加载所对应的知识点的索引
	private boolean loadKnowledgeIndices(Context context, String subjectId,
			String knowledgeCollectionId) {
		// The same argument and collection checks as the group load, because both files sit in the
		// collection's index folder.
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeCollectionId == null
				|| knowledgeCollectionId.equals("")) {
			return false;
		}
		KnowledgeCollection knowledgeCollection = getKnowledgeCollection(
				context, subjectId, knowledgeCollectionId);
		if (knowledgeCollection == null
				|| knowledgeCollection.getIndexPath() == null
				|| knowledgeCollection.getIndexPath().equals("")) {
			return false;
		}
		// For subject "english" with index path "cet4" this reads
		// "default_subjects/english/cet4/all.offsetlength".
		String filename = "default_subjects/" + subjectId + "/"
				+ knowledgeCollection.getIndexPath() + "/"
				+ "all.offsetlength";

		BufferedInputStream bis = null;
		BufferedReader br = null;

		try {
			bis = new BufferedInputStream(context.getResources().getAssets()
					.open(filename));
			br = new BufferedReader(new InputStreamReader(bis, "utf-8"),
					1024 * 1024);

			TimeWatcher timeWatcher = new TimeWatcher();
			timeWatcher.start();

			Gson gson = new Gson();
			int lineCntAll = 0;

			String lineStr = null;
			while (br.ready() && (lineStr = br.readLine()) != null) {
				++lineCntAll;
				try {
					KnowledgeIndex knowledgeIndex = gson.fromJson(lineStr,
							KnowledgeIndex.class);
					if (knowledgeIndex != null) {
						// Overwrites any file name from the JSON with the path actually read, so
						// each record points back to its own index file.
						knowledgeIndex.knowledgeIndexFilename = filename;

						// basic info
						knowledgeIndex.basicIndexInfo.knowledgeDataFilename = "default_subjects/"
								+ subjectId
								+ "/"
								+ knowledgeCollection.getIndexPath()
								+ "/"
								+ "brief"
								+ ".knowinfo."
								+ knowledgeIndex.basicIndexInfo.idOfKnowledgeDataFile
								+ ".mp3";

						// extend info
						knowledgeIndex.extendIndexInfo.knowledgeDataFilename = "default_subjects/"
								+ subjectId
								+ "/"
								+ knowledgeCollection.getIndexPath()
								+ "/"
								+ "word"
								+ ".knowinfo."
								+ knowledgeIndex.extendIndexInfo.idOfKnowledgeDataFile
								+ ".mp3";

						// exercise info
						knowledgeIndex.exerciseIndexInfo.knowledgeDataFilename = "default_subjects/"
								+ subjectId
								+ "/"
								+ knowledgeCollection.getIndexPath()
								+ "/"
								+ "exercise" + ".knowinfo."
								+ knowledgeIndex.exerciseIndexInfo.idOfKnowledgeDataFile + ".mp3";
						
						// A line that throws while parsing or deriving names is logged and
						// skipped; later lines are still read.
						addKnowledgeIndexToLoadEntries(context, subjectId,
								knowledgeCollectionId, knowledgeIndex);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			timeWatcher.stop();
			String logStr = "loadKnowledgeIndices(), filename: " + filename
					+ ", 共加载 " + lineCntAll + "行, 耗时: "
					+ timeWatcher.timeSpanStr();
			Log.d(TAG, logStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (Exception ex) {
			}
		}

		// Like the group load, this returns true whether or not the file could be read.
		return true;
	}

	// 将知识点的索引信息存入LoadEntries结构中
	private boolean addKnowledgeIndexToLoadEntries(Context context,String subjectId,
			String knowledgeCollectionId, KnowledgeIndex knowledgeIndex) {
		// 检测合法性
		if (knowledgeCollectionId == null
				|| knowledgeCollectionId.equals("") || knowledgeIndex == null
				|| knowledgeIndex.knowledgeId == null
				|| knowledgeIndex.knowledgeId.equals("")) {
			return false;
		}

		boolean result = false;

		// 加载器初始化
		if (loadEntries == null) {
			setLoadEntries(new HashMap<String, Map<String, KnowledgeCollectionLoadEntry>>());
		}
		Map<String, Map<String, KnowledgeCollectionLoadEntry>> theLoadEntriesOfSubjects = getLoadEntries(context);
		if (theLoadEntriesOfSubjects != null) {
			
			// Creates the subject's collection map when the subject lookup returns null, then
			// fetches it again through the same method.
			if (getLoadEntries(context, subjectId) == null) {
				theLoadEntriesOfSubjects.put(subjectId,
						new HashMap<String, KnowledgeCollectionLoadEntry>());
			}
			
			Map<String, KnowledgeCollectionLoadEntry> theLoadEntries = getLoadEntries(context, subjectId);
			if (theLoadEntries != null) {

				if (theLoadEntries.containsKey(knowledgeCollectionId) == false) {
					theLoadEntries.put(knowledgeCollectionId,
							new KnowledgeCollectionLoadEntry());
				}
				// 获取单个知识点集合的LoadEntry
				KnowledgeCollectionLoadEntry theLoadEntry = theLoadEntries
						.get(knowledgeCollectionId);
				if (theLoadEntry != null) {
					// 将知识点的索引信息存入knowlegdeNames中
					if (theLoadEntry.knowledgeNames == null) {
						theLoadEntry.knowledgeNames = new HashMap<String, KnowledgeIndex>();
					}
					// Later records with the same name or id replace earlier ones, so the last
					// line in the file wins for each key.
					theLoadEntry.knowledgeNames.put(
							knowledgeIndex.knowledgeName, knowledgeIndex);
					// 将知识点的索引信息存入knowledgeIds中
					if (theLoadEntry.knowledgeIds == null) {
						theLoadEntry.knowledgeIds = new HashMap<String, KnowledgeIndex>();
					}
					theLoadEntry.knowledgeIds.put(knowledgeIndex.knowledgeId,
							knowledgeIndex);
					result = true;
				}
			}
		}

		return result;
	}

	// 加载一个知识点组之后,取出其中的英语单词的基本信息
	public List<EnglishWord> loadKnowledges(Context context, String subjectId,
			KnowledgeCollection knowledgeCollection,
			List<String> knowledgeIds) {
		// An empty id list returns null instead of an empty list.
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeCollection == null || knowledgeIds == null
				|| knowledgeIds.size() <= 0) {
			return null;
		}
		// 存储需要加载的知识点索引信息
		List<KnowledgeIndex> knowledgeIndicesToLoad = new LinkedList<KnowledgeIndex>();
		// Ids of a user-defined collection are looked up across every collection of the subject;
		// any other collection uses only its own load entry. In both cases, records with a
		// negative file id, offset or length are skipped.
		if (knowledgeCollection.getSource() == KnowledgeCollection.KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED) {
			for (String knowledgeId: knowledgeIds) {
				if (knowledgeId == null || knowledgeId.equals("")) {
					continue;
				}
				KnowledgeIndex knowledgeIndex = getKnowledgeIndex(context,
						subjectId, knowledgeId);
				if (knowledgeIndex != null
						&& knowledgeIndex.basicIndexInfo != null
						&& knowledgeIndex.basicIndexInfo.idOfKnowledgeDataFile >= 0
						&& knowledgeIndex.basicIndexInfo.offsetInKnowledgeDataFile >= 0
						&& knowledgeIndex.basicIndexInfo.lenOfKnowledge >= 0) {
					knowledgeIndicesToLoad.add(knowledgeIndex);
				}
			}
		} else {
			KnowledgeCollectionLoadEntry loadEntry = getLoadEntry(context,
					subjectId, knowledgeCollection);
			// A collection without loaded ids returns null, unlike the empty list returned when
			// none of the requested ids is found.
			if (loadEntry == null || loadEntry.knowledgeIds == null
					|| loadEntry.knowledgeIds.size() <= 0) {
				return null;
			}
			for (String knowledgeId: knowledgeIds) {
				if (knowledgeId == null || knowledgeId.equals("")
						|| loadEntry.knowledgeIds.containsKey(knowledgeId) == false) {
					continue;
				}
				KnowledgeIndex knowledgeIndex = loadEntry.knowledgeIds
						.get(knowledgeId);
				if (knowledgeIndex != null
						&& knowledgeIndex.basicIndexInfo.idOfKnowledgeDataFile >= 0
						&& knowledgeIndex.basicIndexInfo.offsetInKnowledgeDataFile >= 0
						&& knowledgeIndex.basicIndexInfo.lenOfKnowledge >= 0) {
					knowledgeIndicesToLoad.add(knowledgeIndex);
				}
			}
		}

		// 存储英语单词
		List<EnglishWord> englishWords = new LinkedList<EnglishWord>();

		// 计时器
		TimeWatcher theWholeTimeWatcher = new TimeWatcher();
		theWholeTimeWatcher.start();

		TimeWatcher timeWatcher = new TimeWatcher();

		timeWatcher.start();
		// data file name and offset (zero-padded, so keys sort by offset within a file) are the key and the knowledge index is the value
		Map<String, KnowledgeIndex> knowledgeIndexMap = new TreeMap<String, KnowledgeIndex>();
		// the knowledge index is the key and EnglishWord is the value
		Map<KnowledgeIndex, EnglishWord> parsedWords = new HashMap<KnowledgeIndex, EnglishWord>();
		// Two ids sharing the same file and offset produce the same key, so the later one replaces
		// the earlier in the sorted map and only that record is read; the other stays null and is
		// left out of the result.
		for (KnowledgeIndex knowledgeIndex: knowledgeIndicesToLoad) {
			// 向knowledgeIndexMap字典里传值(知识点所在的数据文件和offset：不同文件里的offset可能相同)
			knowledgeIndexMap.put(String.format("%s#%010d", knowledgeIndex.basicIndexInfo.knowledgeDataFilename,
					knowledgeIndex.basicIndexInfo.offsetInKnowledgeDataFile), knowledgeIndex);
			//向parsedWords中传一个空值
			parsedWords.put(knowledgeIndex, null);
		}
		timeWatcher.stop();
		String logStr = "loadKnowledges() -- step 0.1, 耗时: "
				+ timeWatcher.timeSpanStr();
		Log.d(TAG, logStr);

		timeWatcher.start();

		// Holds one open stream per data file and the byte offset the stream has been advanced to,
		// so the next record in the same file only needs the difference skipped.
		class StreamInfo {
			BufferedInputStream bis = null;
			long position = 0;

			public StreamInfo(BufferedInputStream bis, long position) {
				this.bis = bis;
				this.position = position;
			}
		}
		// Streams are opened lazily, once per distinct data file, and kept open until every record
		// has been read.
		Map<String, StreamInfo> streamInfoMap = new HashMap<String, StreamInfo>();
		// keys are in ascending offset order within each data file, so each data file is read forward only
		for (Iterator it = knowledgeIndexMap.keySet().iterator();it.hasNext();) {
			// get the key (data file name and offset)
			String key = (String) it.next();
			// get the value of the key
			KnowledgeIndex knowledgeIndex = knowledgeIndexMap.get(key);
			// get the name of the data file which contains the knowledge
			String namesOfKnowledgeDataFile = knowledgeIndex.basicIndexInfo.knowledgeDataFilename;
			
			// Each step's timing is logged separately, and the watcher is restarted after each log
			// so steps are measured one at a time.
			timeWatcher.stop();
			logStr = "loadKnowledges() -- step 0.2, 耗时: "
					+ timeWatcher.timeSpanStr();
			Log.d(TAG, logStr);

			// 新建流信息,放入INPUTSTREAM流中 对 knowledgeText 进行子串处理
			timeWatcher.start();
			try {
				if ((streamInfoMap.containsKey(namesOfKnowledgeDataFile) == false)
						|| (streamInfoMap.get(namesOfKnowledgeDataFile) == null)) {
					BufferedInputStream bis = new BufferedInputStream(
							context.getResources().getAssets()
									.open(namesOfKnowledgeDataFile));
					streamInfoMap.put(namesOfKnowledgeDataFile, new StreamInfo(
							bis, 0));
				}

				BufferedInputStream bis = streamInfoMap
						.get(namesOfKnowledgeDataFile).bis;
				long position = streamInfoMap.get(namesOfKnowledgeDataFile).position;
				// Skips from the recorded position to this record's offset; for a record at 500
				// after one ending at 320, 180 bytes are skipped.
				bis.skip(knowledgeIndex.basicIndexInfo.offsetInKnowledgeDataFile
						- position);
				// The position is set to the record's end, offset plus length, before reading, so
				// the next skip in this file is measured from there.
				streamInfoMap.get(namesOfKnowledgeDataFile).position = 
						(long) (knowledgeIndex.basicIndexInfo.offsetInKnowledgeDataFile + knowledgeIndex.basicIndexInfo.lenOfKnowledge);
				timeWatcher.stop();
				logStr = "loadKnowledges() -- step 0.3, 耗时: "
						+ timeWatcher.timeSpanStr();
				Log.d(TAG, logStr);

				timeWatcher.start();
				int knowledgeTextLen = knowledgeIndex.basicIndexInfo.lenOfKnowledge
						* 1;
				byte[] knowledgeText = new byte[knowledgeTextLen];
				int bytesRead = bis.read(knowledgeText, 0, knowledgeTextLen);
				// A read that returns fewer bytes than the record length leaves this word out of
				// the result.
				if (bytesRead == knowledgeTextLen) {
					// The bytes are decoded with the platform default charset, which is UTF-8 on
					// Android.
					String englishWordStr = new String(knowledgeText, 0,
							bytesRead);
					EnglishWord englishWord = parseEnglishWordWithBasicInfo(englishWordStr);
					if (englishWord != null) {
						timeWatcher.stop();
						logStr = "loadKnowledges() -- step 0.4, parsed word: "
								+ englishWord.basicInfo.word + ", 耗时: "
								+ timeWatcher.timeSpanStr();
						Log.d(TAG, logStr);
						timeWatcher.start();

						parsedWords.put(knowledgeIndex, englishWord);
					}
				}

				timeWatcher.stop();
				logStr = "loadKnowledges() -- step 0.5, 耗时: "
						+ timeWatcher.timeSpanStr();
				Log.d(TAG, logStr);
				timeWatcher.start();

			} catch (Exception e) {
				// Any failure for one record is logged and the loop moves on to the next record,
				// so one bad record does not stop the batch.
				String errStr = "loadKnowledges() error, exception: " + e;
				Log.e(TAG, errStr);
			}
		}
		timeWatcher.stop();
		logStr = "loadKnowledges() -- step 0.6, 耗时: "
				+ timeWatcher.timeSpanStr();
		Log.d(TAG, logStr);
		timeWatcher.start();

		// Closes every stream opened above; close failures are ignored because the words are
		// already parsed.
		for (Iterator it = streamInfoMap.keySet().iterator(); it.hasNext();) {
			String namesOfKnowledgeDataFile = (String) it.next();
			StreamInfo streamInfo = streamInfoMap.get(namesOfKnowledgeDataFile);
			BufferedInputStream bis = streamInfo.bis;

			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ex) {
				}
			}
		}

		timeWatcher.stop();
		logStr = "loadKnowledges() -- step 1, 耗时: "
				+ timeWatcher.timeSpanStr();
		Log.d(TAG, logStr);


		timeWatcher.start();
		// 最终总结
		for (KnowledgeIndex knowledgeIndex: knowledgeIndicesToLoad) {
			if (parsedWords.containsKey(knowledgeIndex)) {
				EnglishWord w = parsedWords.get(knowledgeIndex);
				if (w != null) {
					englishWords.add(w);
				}
			}
		}
		timeWatcher.stop();
		logStr = "loadKnowledges() -- step 2, 耗时: "
				+ timeWatcher.timeSpanStr();
		Log.d(TAG, logStr);
		timeWatcher.start();

		timeWatcher.stop();
		logStr = "loadKnowledges() -- step 3, 耗时: "
				+ timeWatcher.timeSpanStr();
		Log.d(TAG, logStr);
		theWholeTimeWatcher.stop();
		logStr = "loadKnowledges(), 共加载" + englishWords.size() + "个知识点, 耗时: "
				+ theWholeTimeWatcher.timeSpanStr();
		Log.d(TAG, logStr);

		return englishWords;
	}

	public EnglishWord loadEnglishWordBasicInfo(Context context,
			String subjectId,
			String knowledgeCollectionId, String knowledgeId) {
		// Reads only from the named collection's own entry; unlike the extended and exercise
		// loaders there is no subject-wide search for the two prefixed collection ids.
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeCollectionId == null
				|| knowledgeCollectionId.equals("") || knowledgeId == null
				|| knowledgeId.equals("")) {
			return null;
		}

		EnglishWord englishWord = null;
		Map<String, KnowledgeCollectionLoadEntry> theLoadEntries = getLoadEntries(
				context, subjectId);
		if (theLoadEntries == null) {
			return null;
		}
		KnowledgeCollectionLoadEntry loadEntry = theLoadEntries
				.get(knowledgeCollectionId);
		if (loadEntry == null || loadEntry.knowledgeIds == null
				|| loadEntry.knowledgeIds.size() <= 0
				|| loadEntry.knowledgeIds.containsKey(knowledgeId) == false) {
			return null;
		}
		KnowledgeIndex knowledgeIndex = loadEntry.knowledgeIds.get(knowledgeId);
		// All three location fields must be non-negative and the derived file name must be present
		// before any asset is opened.
		if (knowledgeIndex == null
				|| knowledgeIndex.basicIndexInfo == null
				|| knowledgeIndex.basicIndexInfo.idOfKnowledgeDataFile < 0
				|| knowledgeIndex.basicIndexInfo.offsetInKnowledgeDataFile < 0
				|| knowledgeIndex.basicIndexInfo.lenOfKnowledge < 0
				|| knowledgeIndex.basicIndexInfo.knowledgeDataFilename == null
				|| knowledgeIndex.basicIndexInfo.knowledgeDataFilename
						.equals("")) {
			return null;
		}
		String knowledgeDataFile = knowledgeIndex.basicIndexInfo.knowledgeDataFilename;

		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(knowledgeDataFile);
			// skip and read are each called once and their return values are not checked; the
			// record's bytes are then parsed as JSON.
			is.skip(knowledgeIndex.basicIndexInfo.offsetInKnowledgeDataFile);
			int knowledgeTextLen = knowledgeIndex.basicIndexInfo.lenOfKnowledge
					* 1;
			byte[] knowledgeText = new byte[knowledgeTextLen];
			is.read(knowledgeText, 0, knowledgeTextLen);
			String englishWordStr = new String(knowledgeText);
			englishWord = parseEnglishWordWithBasicInfo(englishWordStr);
		} catch (Exception e) {
			String errStr = "loadEnglishWordBasicInfo() error, exception: " + e;
			Log.e(TAG, errStr);
		} finally {
			try {
				if (is != null) {
					is.close();//close the file
				}
			} catch (Exception ex) {
			}
		}

		return englishWord;
	}

	/**
	 * Looks up the record through the four-argument getKnowledgeIndex, so ids in the two prefixed
	 * collections are found in any collection of the subject.
	 */
	public boolean loadEnglishWordExtendInfo(Context context,
			String subjectId,
			String knowledgeCollectionId, EnglishWord englishWord) {
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeCollectionId == null
				|| knowledgeCollectionId.equals("") || englishWord == null
				|| englishWord.basicInfo == null
				|| englishWord.basicInfo.knowledgeId == null
				|| englishWord.basicInfo.knowledgeId.equals("")) {
			return false;
		}
		String knowledgeId = englishWord.basicInfo.knowledgeId;
		KnowledgeIndex knowledgeIndex = getKnowledgeIndex(context,
				subjectId,
				knowledgeCollectionId, knowledgeId);
		if (knowledgeIndex == null
				|| knowledgeIndex.extendIndexInfo == null
				|| knowledgeIndex.extendIndexInfo.idOfKnowledgeDataFile < 0
				|| knowledgeIndex.extendIndexInfo.offsetInKnowledgeDataFile < 0
				|| knowledgeIndex.extendIndexInfo.lenOfKnowledge < 0
				|| knowledgeIndex.extendIndexInfo.knowledgeDataFilename == null
				|| knowledgeIndex.extendIndexInfo.knowledgeDataFilename
						.equals("")) {
			return false;
		}
		String knowledgeDataFile = knowledgeIndex.extendIndexInfo.knowledgeDataFilename;

		boolean result = false;
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(knowledgeDataFile);
			is.skip(knowledgeIndex.extendIndexInfo.offsetInKnowledgeDataFile);
			int knowledgeTextLen = knowledgeIndex.extendIndexInfo.lenOfKnowledge
					* 1;
			byte[] knowledgeText = new byte[knowledgeTextLen];
			is.read(knowledgeText, 0, knowledgeTextLen);
			String englishWordStr = new String(knowledgeText);
			// Only the extended part is copied into the caller's word; its basic info is kept, and
			// the flag is set only when the parse produced an object.
			EnglishWord theEnglishWord = parseEnglishWordWithExtendInfo(englishWordStr);
			if (theEnglishWord != null) {
				englishWord.extendInfo = theEnglishWord.extendInfo;
				englishWord.extendInfoLoaded = true;
			}
			// True once the bytes were read and parsed without an exception.
			result = true;
		} catch (Exception e) {
			String errStr = "loadEnglishWordExtendInfo() error, exception: " + e;
			Log.e(TAG, errStr);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
			}
		}

		return result;
	}

	public boolean loadEnglishWordExerciseInfo(Context context,
			String subjectId,
			String knowledgeCollectionId, EnglishWord englishWord) {
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeCollectionId == null
				|| knowledgeCollectionId.equals("") || englishWord == null
				|| englishWord.basicInfo == null
				|| englishWord.basicInfo.knowledgeId == null
				|| englishWord.basicInfo.knowledgeId.equals("")) {
			return false;
		}
		// The knowledge id comes from the word's basic info, so basic info must already be loaded.
		String knowledgeId = englishWord.basicInfo.knowledgeId;
		KnowledgeIndex knowledgeIndex = getKnowledgeIndex(context,
				subjectId,
				knowledgeCollectionId, knowledgeId);
		if (knowledgeIndex == null
				|| knowledgeIndex.exerciseIndexInfo == null
				|| knowledgeIndex.exerciseIndexInfo.idOfKnowledgeDataFile < 0
				|| knowledgeIndex.exerciseIndexInfo.offsetInKnowledgeDataFile < 0
				|| knowledgeIndex.exerciseIndexInfo.lenOfKnowledge < 0
				|| knowledgeIndex.exerciseIndexInfo.knowledgeDataFilename == null
				|| knowledgeIndex.exerciseIndexInfo.knowledgeDataFilename
						.equals("")) {
			return false;
		}
		String knowledgeDataFile = knowledgeIndex.exerciseIndexInfo.knowledgeDataFilename;

		boolean result = false;
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(knowledgeDataFile);
			is.skip(knowledgeIndex.exerciseIndexInfo.offsetInKnowledgeDataFile);
			int knowledgeTextLen = knowledgeIndex.exerciseIndexInfo.lenOfKnowledge
					* 1;
			byte[] knowledgeText = new byte[knowledgeTextLen];
			is.read(knowledgeText, 0, knowledgeTextLen);
			String englishWordExercisesStr = new String(knowledgeText);
			// The parsed exercises are written straight into the caller's word object.
			parseEnglishWordExercises(englishWordExercisesStr,
					englishWord);
			result = true;
		} catch (Exception e) {
			String errStr = "loadEnglishWordExerciseInfo() error, exception: "
					+ e;
			Log.e(TAG, errStr);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
			}
		}

		return result;
	}

	public static EnglishWord parseEnglishWordWithBasicInfo(
			String wordStrInJson) {
		// The whole JSON slice is mapped onto BasicInfo; the wrapper word is always new, so the
		// result is null only when parsing throws.
		Gson gson = new Gson();
		EnglishWord englishWord = new EnglishWord();
		EnglishWord.BasicInfo basicInfo = gson.fromJson(wordStrInJson,
				EnglishWord.BasicInfo.class);
		englishWord.basicInfo = basicInfo;
		return englishWord;
	}

	public static EnglishWord parseEnglishWordWithExtendInfo(
			String wordStrInJson) {
		// The same JSON text is parsed twice, once per target class, so a single record supplies
		// both the basic and the extended fields.
		Gson gson = new Gson();
		EnglishWord englishWord = new EnglishWord();
		EnglishWord.BasicInfo basicInfo = gson.fromJson(wordStrInJson,
				EnglishWord.BasicInfo.class);
		EnglishWord.ExtendInfo extendInfo = gson.fromJson(wordStrInJson,
				EnglishWord.ExtendInfo.class);
		englishWord.basicInfo = basicInfo;
		englishWord.extendInfo = extendInfo;
		englishWord.extendInfoLoaded = true;
		return englishWord;
	}

	public static boolean parseEnglishWordExercises(String wordExercisesStrInJson,
			EnglishWord englishWord) {
		// The loaded flag is set even if Gson returns null, which it does for empty input.
		Gson gson = new Gson();
		EnglishWord.ExerciseInfo exerciseInfo = gson.fromJson(wordExercisesStrInJson,
				EnglishWord.ExerciseInfo.class);
		englishWord.exerciseInfo = exerciseInfo;
		englishWord.exerciseInfoLoaded = true;
		return true;
	}

	public List<KnowledgeCollection> loadSystemDefinedKnowledgeCollections(
			Context context,
			String subjectId) {
		if (context == null || subjectId == null || subjectId.equals("")) {
			return null;
		}
		List<KnowledgeCollection> knowledgeCollections = null;
		// For subject "english" the list is read from "default_subjects/english/booklist.xml".
		String filename = "default_subjects/" + subjectId +  "/" + "booklist.xml";
		knowledgeCollections = loadSystemDefinedKnowledgeCollectionsAbstract(
				context, subjectId, filename);
		if (knowledgeCollections == null) {
			knowledgeCollections = null;
		}
		return knowledgeCollections;
	}

	/**
	 * Parses book tags into collections with summary fields only; the component tree is loaded
	 * later by the detail loader. Each book is marked as loading while its tag is read and as
	 * loaded when its end tag appends it. Any exception ends the parse and returns the books
	 * completed so far, or null if the file could not be opened.
	 */
	private List<KnowledgeCollection> loadSystemDefinedKnowledgeCollectionsAbstract(
			Context context, String subjectId, String filename) {
		if (context == null || filename == null || filename.equals("")) {
			return null;
		}

		TimeWatcher timeWatcher = new TimeWatcher();
		timeWatcher.start();

		List<KnowledgeCollection> systemDefinedKnowledgeCollections = null;
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(filename);
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(is, "utf-8");

			int event = xmlParser.getEventType();

			KnowledgeCollection knowledgeCollection = null;

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					systemDefinedKnowledgeCollections = new LinkedList<KnowledgeCollection>();
					break;

				case XmlPullParser.START_TAG:
					if ("book".equalsIgnoreCase(xmlParser.getName())) {
						// All nine attributes are read with trim(), so every book tag must carry
						// each of them; a non-numeric iter or word_num throws in parseInt and ends
						// the parse.
						String knowledgeCollectionId = xmlParser
								.getAttributeValue(null, "id").trim();
						String knowledgeCollectionName = xmlParser
								.getAttributeValue(null, "name").trim();
						String knowledgeCollectionDescription = xmlParser
								.getAttributeValue(null, "desc").trim();
						String knowledgeCollectionIndexPath = xmlParser
								.getAttributeValue(null, "index").trim();
						String knowledgeCollectionTypeStr = xmlParser
								.getAttributeValue(null, "type").trim();
						String knowledgeCollectionPhaseStr = xmlParser
								.getAttributeValue(null, "iter").trim();
						String knowledgeCollectionCoverImageFileName = xmlParser
								.getAttributeValue(null, "coverimg").trim();
						String knowledgeCollectionKnowledgeCountStr = xmlParser
								.getAttributeValue(null, "word_num").trim();
						String weikeDesc = xmlParser.getAttributeValue(null,
								"weikedesc").trim();
						// The type defaults to book of knowledge and is overridden below only when
						// the type attribute is set.
						if (knowledgeCollectionId != null
								&& knowledgeCollectionId.equals("") == false) {
							knowledgeCollection = new KnowledgeCollection();
							// abstract is being loaded
							knowledgeCollection.loadStatus = KnowledgeCollection.LoadStatus.LOAD_STATUS_ABSTRACT_LOADING;
							knowledgeCollection
									.setType(KnowledgeCollection.KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_BOOK_OF_KNOWLEDGE);
							knowledgeCollection.showOnMainPortal = true;
							knowledgeCollection.setSubjectId(subjectId);
							knowledgeCollection.setId(knowledgeCollectionId);
						}
						if (knowledgeCollection != null
								&& knowledgeCollectionName != null
								&& knowledgeCollectionName.equals("") == false) {
							knowledgeCollection
									.setDisplayName(knowledgeCollectionName);
						}
						if (knowledgeCollection != null
								&& knowledgeCollectionDescription != null
								&& knowledgeCollectionDescription.equals("") == false) {
							knowledgeCollection
									.setDescription(knowledgeCollectionDescription);
						}
						if (knowledgeCollection != null
								&& knowledgeCollectionIndexPath != null
								&& knowledgeCollectionIndexPath.equals("") == false) {
							knowledgeCollection
									.setIndexPath(knowledgeCollectionIndexPath);
						}
						if (knowledgeCollection != null
								&& knowledgeCollectionTypeStr != null
								&& knowledgeCollectionTypeStr.equals("") == false) {
							KnowledgeCollection.KnowledgeCollectionType knowledgeCollectionType = KnowledgeCollection.KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_BOOK_OF_KNOWLEDGE;
							// "0" maps to book of knowledge, "1" to book of exam and "2" to
							// method; any other value keeps book of knowledge.
							if (knowledgeCollectionTypeStr
									.equalsIgnoreCase("0")) {
								knowledgeCollectionType = KnowledgeCollection.KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_BOOK_OF_KNOWLEDGE;
							} else if (knowledgeCollectionTypeStr
									.equalsIgnoreCase("1")) {
								knowledgeCollectionType = KnowledgeCollection.KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_BOOK_OF_EXAM;
							} else if (knowledgeCollectionTypeStr
									.equalsIgnoreCase("2")) {
								knowledgeCollectionType = KnowledgeCollection.KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_METHOD;
							}
							knowledgeCollection
									.setType(knowledgeCollectionType);
						}
						if (knowledgeCollection != null
								&& knowledgeCollectionPhaseStr != null
								&& knowledgeCollectionPhaseStr.equals("") == false) {
							int phaseNum = Integer
									.parseInt(knowledgeCollectionPhaseStr);
							knowledgeCollection.setPhase(phaseNum);
						}
						if (knowledgeCollection != null
								&& knowledgeCollectionCoverImageFileName != null
								&& knowledgeCollectionCoverImageFileName
										.equals("") == false) {
							knowledgeCollection
									.setCoverImageFileName(knowledgeCollectionCoverImageFileName);
						}
						if (knowledgeCollection != null
								&& knowledgeCollectionKnowledgeCountStr != null
								&& knowledgeCollectionKnowledgeCountStr
										.equals("") == false) {
							int knowledgeCountNum = Integer
									.parseInt(knowledgeCollectionKnowledgeCountStr);
							knowledgeCollection
									.setKnowledgeCount(knowledgeCountNum);
						}
						if (knowledgeCollection != null
								&& weikeDesc != null && weikeDesc.equals("") == false) {
							knowledgeCollection.setWeikeDescription(weikeDesc);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					if ("book".equalsIgnoreCase(xmlParser.getName())) {
						// A book is added only when its end tag is reached with an object built,
						// so a tag without an id contributes nothing.
						if (systemDefinedKnowledgeCollections != null
								&& knowledgeCollection != null) {
							// abstract loaded
							knowledgeCollection.loadStatus = KnowledgeCollection.LoadStatus.LOAD_STATUS_ABSTRACT_LOADED_SUCC;
							systemDefinedKnowledgeCollections
									.add(knowledgeCollection);
						}
						knowledgeCollection = null;
					}
					break;

				case XmlPullParser.END_DOCUMENT:
					break;
				}
				event = xmlParser.next();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
			}
		}

		timeWatcher.stop();
		String logStr = "loadSystemDefinedKnowledgeCollectionListAbstract(), 耗时: "
				+ timeWatcher.timeSpanStr();
		Log.d(TAG, logStr);

		return systemDefinedKnowledgeCollections;
	}

	public boolean loadSystemDefinedKnowledgeCollectionDetail(Context context,
			String subjectId,
			KnowledgeCollection knowledgeCollection) {
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeCollection == null
				|| knowledgeCollection.getId() == null
				|| knowledgeCollection.getId().equals("")) {
			return false;
		}

		boolean ret = false;
		// A collection whose detail or full load already succeeded is not parsed again; any other
		// status, including an earlier failure, triggers a new parse.
		if (knowledgeCollection.loadStatus == KnowledgeCollection.LoadStatus.LOAD_STATUS_DETAIL_LOADED_SUCC
				|| knowledgeCollection.loadStatus == KnowledgeCollection.LoadStatus.LOAD_STATUS_ALL_LOADED_SUCC) {
			ret = true;
		} else {
			TimeWatcher timeWatcher = new TimeWatcher();
			timeWatcher.start();

			ret = loadKnowledgeCollectionComponents(context, subjectId,
					knowledgeCollection);

			timeWatcher.stop();
			String logStr = "loadSystemDefinedKnowledgeCollectionDetail(), 耗时: "
					+ timeWatcher.timeSpanStr();
			Log.d(TAG, logStr);

			// The status reflects this attempt, so a failed parse can be retried by the next
			// lookup.
			knowledgeCollection.loadStatus = (ret == true ? KnowledgeCollection.LoadStatus.LOAD_STATUS_DETAIL_LOADED_SUCC : KnowledgeCollection.LoadStatus.LOAD_STATUS_DETAIL_LOADED_FAIL);
		}

		return ret;
	}

	private boolean loadKnowledgeCollectionComponents(Context context,
			String subjectId, KnowledgeCollection knowledgeCollection) {
		if (context == null || subjectId == null || subjectId.equals("")
				|| knowledgeCollection == null
				|| knowledgeCollection.getId() == null
				|| knowledgeCollection.getId().equals("")) {
			return false;
		}

		boolean ret = false;
		// The same status guard as in the caller, so a direct call also avoids parsing twice.
		if (knowledgeCollection.loadStatus == KnowledgeCollection.LoadStatus.LOAD_STATUS_DETAIL_LOADED_SUCC
				|| knowledgeCollection.loadStatus == KnowledgeCollection.LoadStatus.LOAD_STATUS_ALL_LOADED_SUCC) {
			ret = true;
		} else {
			// detail is being loaded
			knowledgeCollection.loadStatus = KnowledgeCollection.LoadStatus.LOAD_STATUS_DETAIL_LOADING;
			ret = true;
			// For subject "english" and collection id "b1" this reads
			// "default_subjects/english/b1.xml".
			String filename = "default_subjects/" + subjectId + "/" + knowledgeCollection.getId() + ".xml";
			TimeWatcher timeWatcher = new TimeWatcher();
			timeWatcher.start();
			InputStream is = null;
			BufferedInputStream bis = null;
			BufferedReader br = null;
			try {
				is = context.getResources().getAssets().open(filename);
				bis = new BufferedInputStream(is);
				br = new BufferedReader(new InputStreamReader(bis, "utf-8"),
						1024 * 1024);
				XmlPullParser xmlParser = Xml.newPullParser();
				xmlParser.setInput(br);
				int event = xmlParser.getEventType();
				KnowledgeCollection.KnowledgeCollectionComponent rootComponent = null;
				KnowledgeCollection.KnowledgeCollectionComponent parentComponent = null;
				KnowledgeCollection.KnowledgeCollectionComponent curComponent = null;
				KnowledgeCollection.KnowledgeInfo curKnowledgeInfo = null;
				// The stack mirrors the nesting of menu tags: each menu start pushes its component
				// and each menu end pops it, so the top is always the innermost open menu.
				LinkStack<KnowledgeCollection.KnowledgeCollectionComponent> parentComponentStack = new LinkStack<KnowledgeCollection.KnowledgeCollectionComponent>();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG: {
						String nodeName = xmlParser.getName().toLowerCase();
						// A k tag attaches to the current component only; k tags that follow a
						// closed nested menu before the next menu opens are ignored, because the
						// menu end tag clears the current component.
						if ("k".equalsIgnoreCase(nodeName)) {
							String knowledgeId = xmlParser.getAttributeValue(
									null, "kid");
							String dataType = xmlParser.getAttributeValue(null,
									"data_type");
							if (curComponent != null) {
								if (curKnowledgeInfo == null) {
									curKnowledgeInfo = knowledgeCollection.new KnowledgeInfo();
								}
								if (knowledgeId != null
										&& knowledgeId.equals("") == false) {
									curKnowledgeInfo.knowledgeId = knowledgeId;
								}
								// data_type "word" adds the knowledge to the component's lessons,
								// and "timu" sets it as the component's examination info; other
								// values are dropped.
								if (dataType != null
										&& dataType.equalsIgnoreCase("word")) {
									curComponent
											.addKnowledgeInfoToLessons(curKnowledgeInfo);
								} else if (dataType != null
										&& dataType.equalsIgnoreCase("timu")) {
									curComponent
											.setExaminationInfo(curKnowledgeInfo);
								}
							}
						} else if (nodeName.startsWith("menu")) {
							if (parentComponentStack.empty() == false) {
								parentComponent = parentComponentStack.peek();
							}
							curComponent = knowledgeCollection.new KnowledgeCollectionComponent();
							curComponent.parentComponent = parentComponent;
							curComponent.id = xmlParser.getAttributeValue(null,
									"id").trim();
							curComponent.name = xmlParser.getAttributeValue(
									null, "name").trim();
							// Components default to the common type; only a type attribute equal
							// to "wordlist", ignoring case, selects the word list type.
							KnowledgeCollection.ComponentType type = KnowledgeCollection.ComponentType.COMPONENT_TYPE_COMMON;
							String typeStr = null;
							try
							{
								// not all components have type, so, there need a try-catch
								typeStr = xmlParser.getAttributeValue(null,
										"type").trim();
							}
							catch (Exception ex)
							{}
							if (typeStr != null && typeStr.equals("") == false
									&& typeStr.equalsIgnoreCase("wordlist")) {
								type = KnowledgeCollection.ComponentType.COMPONENT_TYPE_WORD_LIST;
							}
							curComponent.type = type;
							// The first menu with no open parent becomes the collection's root,
							// and later menus are attached to the component on top of the stack as
							// children, in document order.
							if (parentComponent == null) {
								rootComponent = curComponent;
								parentComponent = rootComponent;
								knowledgeCollection
										.setRootComponent(rootComponent);
							} else {
								if (parentComponent.subComponents == null) {
									parentComponent.subComponents = new LinkedList<KnowledgeCollection.KnowledgeCollectionComponent>();
								}
								parentComponent.subComponents
										.add(curComponent);
							}

							parentComponentStack.push(curComponent);
						}
					}
						break;
					case XmlPullParser.END_TAG: {
						String nodeName = xmlParser.getName().toLowerCase();
						if ("k".equalsIgnoreCase(nodeName)) {
							// Clearing the info object at each k end tag gives the next k tag a
							// fresh object.
							if (curKnowledgeInfo != null) {
								curKnowledgeInfo = null;
							}
						} else if (nodeName.startsWith("menu")) {
							curComponent = null;
							parentComponentStack.pop();
						}
					}
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					}
					event = xmlParser.next();
				}
			} catch (Exception ex) {
				// Any parse or I/O error marks the detail load as failed, while components built
				// before the error stay attached to the collection.
				ex.printStackTrace();
				ret = false;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception ex) {
				}
			}

			timeWatcher.stop();
			String logStr = "loadKnowledgeCollectionComponent(), 耗时: "
					+ timeWatcher.timeSpanStr();
			Log.d(TAG, logStr);

			knowledgeCollection.loadStatus = (ret == true ? KnowledgeCollection.LoadStatus.LOAD_STATUS_DETAIL_LOADED_SUCC : KnowledgeCollection.LoadStatus.LOAD_STATUS_DETAIL_LOADED_FAIL);
		}

		return ret;
	}
	//加载自定义的Knowledgecollections
	public List<KnowledgeCollection> loadUserDefinedKnowledgeCollections(
			Context context, String knowledgeSubjectId) {
		if (context == null || knowledgeSubjectId == null
				|| knowledgeSubjectId.equals("")) {
			return null;
		}
		// Read from app private storage under a per-subject name, for example
		// "english#user_defined_knowledge_collections".
		String knowledgeCollectionFilename = knowledgeSubjectId + "#"
				+ "user_defined_knowledge_collections";
		List<KnowledgeCollection> userDefinedKnowledgeCollections = new LinkedList<KnowledgeCollection>();

		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			// A missing file raises an IOException that is logged below, which leaves the list
			// empty; the fixed collection is still added afterwards.
			fis = context.openFileInput(knowledgeCollectionFilename);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);

			TimeWatcher timeWatcher = new TimeWatcher();
			timeWatcher.start();

			int lineCntAll = 0;

			String lineStr = null;
			while ((lineStr = br.readLine()) != null) {
				++lineCntAll;
				try {
					Gson gson = new Gson();
					KnowledgeCollection knowledgeCollection = gson.fromJson(
							lineStr, KnowledgeCollection.class);
					// Each line is one JSON collection and must have a non-empty display name; it
					// is then marked as user-defined and tied to this subject.
					if (knowledgeCollection != null
							&& knowledgeCollection.getDisplayName() != null
							&& knowledgeCollection.getDisplayName().equals("") == false) {
						knowledgeCollection.setSource(KnowledgeCollection.KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED);
						knowledgeCollection.setSubjectId(knowledgeSubjectId);
						userDefinedKnowledgeCollections
								.add(knowledgeCollection);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			timeWatcher.stop();
			String logStr = "loadUserDefinedKnowledgeCollections(), 共加载 "
					+ lineCntAll + "行, 耗时: " + timeWatcher.timeSpanStr();
			Log.d(TAG, logStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
			}
		}

		boolean shouldAdd = true;
		for (KnowledgeCollection knowledgeCollection: userDefinedKnowledgeCollections) {
			// Every listed collection passed the non-empty display name filter above, so the
			// comparison always runs on a value.
			if (knowledgeCollection != null
					&& knowledgeCollection.getDisplayName().equals("生词本")) {
				shouldAdd = false;
				break;
			}
		}
		// When no collection has the fixed display name, one is created in memory at the front of
		// the list, hidden from the main portal and not written back to the file. It has no id, so
		// id-based lookups and loaders pass it over.
		if (shouldAdd == true) {
			KnowledgeCollection newWordsKnowledgeCollection = new KnowledgeCollection();
			newWordsKnowledgeCollection
					.setSource(KnowledgeCollection.KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED);
			newWordsKnowledgeCollection
					.setDisplayName("生词本");
			newWordsKnowledgeCollection.showOnMainPortal = false;
			userDefinedKnowledgeCollections.add(0, newWordsKnowledgeCollection);
		}

		return userDefinedKnowledgeCollections;
	}

	public int getComponentLessonNum(Context context,
			String subjectId,
			KnowledgeCollection knowledgeCollection,
			KnowledgeCollection.KnowledgeCollectionComponent targetKnowledgeCollectionComponent) {

		// -1 means the collection has no entry or the component's group is absent, and 0 means the
		// group is empty.
		int lessonNum = -1;
		KnowledgeCollectionLoadEntry loadEntry = getLoadEntry(context,
				subjectId, knowledgeCollection);
		if (loadEntry != null && loadEntry.groupIds != null
				&& loadEntry.groupIds.size() > 0
				&& loadEntry.groupIds.containsKey(targetKnowledgeCollectionComponent.id)) {
			List<String> knowledgeIdsInGroup = loadEntry.groupIds
					.get(targetKnowledgeCollectionComponent.id);
			if (knowledgeIdsInGroup != null) {
				if (knowledgeIdsInGroup.size() <= 0) {
					lessonNum = 0;
				} else {
					// Ceiling division: 23 ids at 10 per lesson give 23 / 10 = 2, then 2 * 10 = 20
					// is below 23, so the result is 3. A per-lesson count of zero throws
					// ArithmeticException for a non-empty group.
					lessonNum = knowledgeIdsInGroup.size()
							/ targetKnowledgeCollectionComponent.knowledgeNumPerLesson;
					if (lessonNum
							* targetKnowledgeCollectionComponent.knowledgeNumPerLesson < knowledgeIdsInGroup
							.size()) {
						++lessonNum;
					}
				}
			}
		}

		return lessonNum;
	}

	public static EnglishExam loadEnglishExam(Context context,
			String knowledgeDataFilePath, KnowledgeIndex knowledgeIndex) {
		return null;
	}

	private static EnglishExam parseEnglishExam(String examStrInJson) {
		// Maps the exam JSON onto EnglishExam with Gson; empty input yields null.
		Gson gson = new Gson();
		return gson.fromJson(examStrInJson, EnglishExam.class);
	}

	// 加载map
	public class KnowledgeMap {
		/**
		 * Lines whose content maps to an empty name are dropped by both map loaders.
		 */
		@SerializedName("content")
		public String knowledgeName = null;

		@SerializedName("knowledge_id")
		public int knowledgeId = -1;

		@SerializedName("index_id")
		public int indexId = -1;
	}

	// 一本图书中所包含所有知识点的集合
	private class KnowledgeGroup {
		/**
		 * One line of the group file: a group id and the ids of the knowledge items it contains.
		 */
		@SerializedName("group_id")
		public String groupId = null;

		// 组内知识点id
		@SerializedName("wordlist")
		public List<String> knowledgeIds = null;
	}

	/**
	 * One line of the offset/length index file, giving the location of a knowledge item's basic,
	 * extended and exercise data. The loader replaces the index file name and each data file name
	 * with paths derived from the subject and index folder.
	 */
	public class KnowledgeIndex {
		// 索引文件名
		@SerializedName("knowledge_index_filename")
		public String knowledgeIndexFilename = null;

		// 知识点id
		@SerializedName("know_id")
		public String knowledgeId = null;

		// 知识点的名字(word)
		@SerializedName("content")
		public String knowledgeName = null;

		// 知识点基本信息(json)
		@SerializedName("brief")
		public IndexInfo basicIndexInfo = new IndexInfo();
		// 知识点扩展信息(json)
		@SerializedName("detail")
		public IndexInfo extendIndexInfo = new IndexInfo();
		// 知识点习题(json)
		@SerializedName("exercise")
		public IndexInfo exerciseIndexInfo = new IndexInfo();

		/**
		 * Locates one part of a knowledge item: fileid selects the data file, and offset and len
		 * give the byte range within it; the loaders treat any negative value as absent.
		 */
		public class IndexInfo {
			@SerializedName("knowledge_data_filename")
			public String knowledgeDataFilename = null;

			@SerializedName("fileid")
			public int idOfKnowledgeDataFile = -1;

			@SerializedName("offset")
			public int offsetInKnowledgeDataFile = -1;

			@SerializedName("len")
			public int lenOfKnowledge = -1;
		}
	}

	/**
	 * Joins an exam's map line with its index record and the path of its index.
	 */
	public class ExamIndexItem {
		@SerializedName("exam_index_path")
		public String examIndexPath = null;

		@SerializedName("exam_map")
		public KnowledgeMap examMap = null;

		@SerializedName("exam_index")
		public KnowledgeIndex examIndex = null;

		public ExamIndexItem() {
			examIndexPath = null;
			examMap = null;
			examIndex = null;
		}
	}

	/**
	 * One per subject and collection, reached through
	 * loadEntries.get(subjectId).get(collectionId); the group maps come from the group file and
	 * the two index maps from the offset/length file.
	 */
	public class KnowledgeCollectionLoadEntry {
		// key为知识点集合ID,values为组别
		public Map<String, List<String>> knowledgeGroups = null;
		// key为组别,values为ID
		public Map<String, List<String>> groupIds = null;
		// key为名字
		// name与index的结合
		public Map<String, KnowledgeIndex> knowledgeNames = null;
		//key为ID
		// id与index的结合
		public Map<String, KnowledgeIndex> knowledgeIds = null;

		public KnowledgeCollectionLoadEntry() {
			knowledgeGroups = null;
			groupIds = null;
			knowledgeNames = null;
			knowledgeIds = null;
		}
	}

	public class KnowledgeSearchEntry {

	}

	/**
	 * The holder class is initialized only when getInstance first reads INSTANCE, which gives lazy
	 * creation that the JVM makes thread-safe.
	 */
	private static class SingletonHolder {
		private static final KnowledgeLoader INSTANCE = new KnowledgeLoader();
	}

	/**
	 * A non-empty list stops getKnowledgeSubjects from parsing the subject file, while null or an
	 * empty list makes the next call parse it again.
	 */
	public void setKnowledgeSubjects(List<KnowledgeSubject> knowledgeSubjects) {
		this.knowledgeSubjects = knowledgeSubjects;
	}

	/**
	 * Subjects present as keys in the supplied map are never reloaded from files, while null makes
	 * the next request rebuild the cache from scratch.
	 */
	public void setKnowledgeCollections(Map<String, List<KnowledgeCollection>> knowledgeCollections) {
		this.knowledgeCollections = knowledgeCollections;
	}
}
