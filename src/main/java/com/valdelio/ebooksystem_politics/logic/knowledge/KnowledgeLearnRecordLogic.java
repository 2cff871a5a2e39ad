/*
 * Keeps one in-memory KnowledgeLearnRecord for the app. The record is read lazily from a JSON file
 * in internal storage and written back only when releaseInstance is called. Every public accessor
 * first fetches the record through getLearnRecord, which loads it on first use, then delegates to
 * the matching method on the record; when no record can be obtained it returns false, null, -1 or
 * 0 instead. Learning position and exercise position are tracked separately: some setters copy the
 * collection or method id across to keep them in step, and the lesson setters reset the in-lesson
 * index when the lesson changes.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge;

import android.content.Context;
import android.util.Log;

import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.utils.DataUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton reached only through getInstance; all state lives in the one cached
 * record and the flags at the bottom of the class.
 */
public class KnowledgeLearnRecordLogic {

    /**
     * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches this nested
     * class, and class initialisation makes that creation thread-safe without explicit locking.
     */
    private static class SingletonHolder {
        private static final KnowledgeLearnRecordLogic INSTANCE = new KnowledgeLearnRecordLogic();
    }

    /**
     * Only sets defaults; no file access happens here, so building the instance needs no Context
     * and cannot fail on storage errors.
     */
    private KnowledgeLearnRecordLogic() {
        TAG = "KnowledgeLearnRecordLogic";
        knowledgeLearnRecordFilename = "knowledge_learn_record";
        knowledgeLearnRecord = null;
        learnRecordLoaded = false;
        inited = false;
    }

    /**
     * init runs on every call until it succeeds with a non-null Context. With a null context init
     * returns false and inited stays false, so the next call tries again. The record itself is not
     * loaded here but on the first accessor call.
     */
    public static final KnowledgeLearnRecordLogic getInstance(Context context) {
        if (!SingletonHolder.INSTANCE.inited) {
            SingletonHolder.INSTANCE.init(context);
        }
        return SingletonHolder.INSTANCE;
    }

    /**
     * Persists the cached record to internal storage. It returns true whatever saveLearnRecord
     * reports, and nothing is cleared, so the instance stays usable afterwards.
     */
    public boolean releaseInstance(Context context) {
        saveLearnRecord(context);
        return true;
    }

    /**
     * Only flips the inited flag: false for a null context or a repeated call, true the first time
     * it succeeds.
     */
    public boolean init(Context context) {
        if (inited || (context == null)) {
            return false;
        }

        return inited = true;
    }

    /**
     * Starts from KnowledgeLearnRecord.getInstance() and replaces it with the parsed file contents
     * only when the read yields at least one byte, so a null or empty read leaves that default
     * record in place. If reading or parsing throws, the field keeps whatever was assigned before
     * the throw, learnRecordLoaded stays false and false is returned.
     */
    private boolean loadLearnRecord(Context context) {
        if (context == null) {
            return false;
        }

        try {
            knowledgeLearnRecord = KnowledgeLearnRecord.getInstance();
            byte[] bytearray = DataUtil.readFromInternalStorageWithFileName(context, knowledgeLearnRecordFilename);
            if (bytearray != null && bytearray.length > 0) {
                // Decoding as UTF-8 matches saveLearnRecord, whose getBytes() uses the platform
                // default charset, which is UTF-8 on Android.
                String learnRecordsStrInJson = new String(bytearray, "UTF-8");
                knowledgeLearnRecord = parseLearnRecord(learnRecordsStrInJson);
            }
        } catch (Exception e) {
            Log.e(TAG, "loadLearnRecord() error: " + e);
            return false;
        }
        // Reached only after a load without exceptions; nothing in this class sets the flag back
        // to false.
        learnRecordLoaded = true;
        return true;
    }

    /**
     * Goes through getLearnRecord, so saving before any read first loads the file and then writes
     * it back, or writes the default record when the file was empty. Returns false for a null
     * context, a null record or any exception during serialisation or writing; otherwise it
     * returns what DataUtil reports.
     */
    private boolean saveLearnRecord(Context context) {
        if (context == null) {
            return false;
        }

        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        boolean writeToFile = false;
        try {
            GsonBuilder builder = new GsonBuilder();
            // With this option Gson writes maps whose keys are not strings or primitives as arrays
            // of key/value pairs, instead of using each key's toString().
            builder.enableComplexMapKeySerialization();//支持Map的key为复杂对象的形式
            Gson gson = builder.create();
            writeToFile = DataUtil.writeToInternalStorage(context, knowledgeLearnRecordFilename, gson.toJson(theLearnRecord).getBytes());
        } catch (Exception e) {
            Log.e(TAG, "saveLearnRecord() error: " + e);
            writeToFile = false;
        }
        return writeToFile;
    }

    /**
     * Only a null field triggers loadLearnRecord, so once a record is cached later calls ignore
     * the context and never re-read the file. If loading leaves the field null, null is returned
     * and each later call retries.
     */
    public KnowledgeLearnRecord getLearnRecord(Context context) {
        if (knowledgeLearnRecord == null) {
            loadLearnRecord(context);
        }
        return knowledgeLearnRecord;
    }

    /**
     * Maps the whole JSON text onto KnowledgeLearnRecord with a default Gson; malformed JSON
     * throws, and loadLearnRecord catches it.
     */
    private KnowledgeLearnRecord parseLearnRecord(String learnRecordsStrInJson) {
        Gson gson = new Gson();
        return gson.fromJson(learnRecordsStrInJson, KnowledgeLearnRecord.class);
    }

    /**
     * The wrappers from here on follow one pattern: fetch the record, return a fallback when it is
     * null, otherwise return the record's own answer.
     */
    public boolean isCurLearnKnowledgeSubject(Context context, String knowledgeSubjectId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.isCurLearnKnowledgeSubject(knowledgeSubjectId);
    }

    public boolean isCurLearnKnowledgeCollection(Context context, String knowledgeCollectionId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.isCurLearnKnowledgeCollection(knowledgeCollectionId);
    }

    public boolean isCurLearnMethod(Context context, String methodId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.isCurLearnMethod(methodId);
    }

    public boolean isCurLearnComponentIds(Context context, List<String> componentIds) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.isCurLearnComponentIds(componentIds);
    }

    public boolean isCurLearnLesson(Context context, int lessonId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.isCurLearnLesson(lessonId);
    }

    /**
     * Getters of ids and lists return null, and getters of int positions return -1, when no record
     * exists.
     */
    public String getCurLearnKnowledgeSubjectId(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurLearnKnowledgeSubjectId();
    }

    public String getCurLearnKnowledgeCollectionId(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurLearnKnowledgeCollectionId();
    }

    public String getCurLearnMethodId(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }
        return theLearnRecord.getCurLearnMethodId();
    }

    public List<String> getCurLearnComponentIds(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }
        return theLearnRecord.getCurLearnKnowledgeComponentIds();
    }

    public int getCurLearnLessonId(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return -1;
        }

        return theLearnRecord.getCurLearnLessonId();
    }

    /**
     * One-based position for display: index 0 reports 1, index 4 reports 5. With no record it
     * returns -1, not 0.
     */
    public int getCurKnowledgeNumInLesson(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return -1;
        }

        return theLearnRecord.getCurLearnKnowledgeIndexInLesson() + 1;
    }

    public int getCurLearnKnowledgeIndexInLesson(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return -1;
        }

        return theLearnRecord.getCurLearnKnowledgeIndexInLesson();
    }

    /**
     * When the subject is already current it skips the write and reports true; only a change
     * reaches the record's setter, whose result is returned. The exercise subject is not touched
     * here, unlike the collection and method setters.
     */
    public boolean setCurKnowledgeSubjectId(Context context, String knowledgeSubjectId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        boolean needUpdate = !theLearnRecord.isCurLearnKnowledgeSubject(knowledgeSubjectId);
        if (!needUpdate) {
            return true;
        }

        return theLearnRecord.setCurLearnKnowledgeSubjectId(knowledgeSubjectId);
    }

    /**
     * A new collection id is written to the learning side and then copied to the exercise side
     * unless that side already matches. Example: with learning A and exercise A, setting B gives
     * learning B and exercise B; if exercise were already B, only learning changes. The learning
     * setter's result is ignored, and an unchanged learning collection returns true and leaves the
     * exercise side alone.
     */
    public boolean setCurKnowledgeCollectionId(Context context, String knowledgeCollectionId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        boolean needUpdate = !theLearnRecord.isCurLearnKnowledgeCollection(knowledgeCollectionId);
        if (!needUpdate) {
            return true;
        }

        theLearnRecord.setCurLearnKnowledgeCollectionId(knowledgeCollectionId);
        if (theLearnRecord.isCurExerciseKnowledgeCollection(knowledgeCollectionId)) {
            return true;
        }
        return theLearnRecord.setCurExerciseKnowledgeCollectionId(knowledgeCollectionId);
    }

    /**
     * There is no sameness check here. The exercise method is updated only when the learning
     * method was set successfully, and a failure at either step returns false.
     */
    public boolean setCurLearnMethodId(Context context, String methodId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        boolean result = theLearnRecord.setCurLearnMethodId(methodId);
        if (result) {//这里需要同时更新习题数据
            result = theLearnRecord.setCurExerciseMethodId(methodId);
        }

        return result;
    }

    public boolean setCurLearnComponentIds(Context context, List<String> componentIds) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.setCurLearnComponentIds(componentIds);
    }

    /**
     * Changing lessons restarts the position. With lesson 3 at index 5, setting lesson 3 keeps
     * index 5 and returns true, while setting lesson 4 stores 4 and then index 0. The index is
     * reset only if the lesson write succeeded.
     */
    public boolean setCurLearnLessonId(Context context, int lessonId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        if (theLearnRecord.isCurLearnLesson(lessonId)) {
            return true;
        }

        boolean result = theLearnRecord.setCurLearnLessonId(lessonId);
        if (result) {
            result = theLearnRecord.setCurLearnKnowledgeIndexInLesson(0);
        }
        return result;
    }

    /**
     * Stores the index as given; no range check against the lesson's contents is made at this
     * level.
     */
    public boolean setCurLearnKnowledgeIndexInLesson(Context context, int knowledgeIndexInLesson) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.setCurLearnKnowledgeIndexInLesson(knowledgeIndexInLesson);
    }

    /**
     * Returns false without a record; otherwise returns the record's result. Like every setter
     * here, the change stays in memory until releaseInstance saves it.
     */
    public boolean setKnowledgeInCurLessonLearned(Context context, String knowledgeId,
                                                  String knowledgeName, boolean learned) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.setLearnedKnowledgeInCurLesson(knowledgeId, knowledgeName, learned);
    }

    /**
     * The date bounds pass through unchanged; the record decides how they are applied.
     */
    public List<String> getCurLearnedKnowledgeIds(Context context, Date beginTime, Date endTime) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurLearnedKnowledgeIds(beginTime, endTime);
    }

    /**
     * Exercise-side queries mirror the learning-side ones and use the same false, null and -1
     * fallbacks.
     */
    public boolean isCurExerciseKnowledgeSubject(Context context, String knowledgeSubjectId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.isCurExerciseKnowledgeSubject(knowledgeSubjectId);
    }

    public boolean isCurExerciseKnowledgeCollection(Context context, String knowledgeCollectionId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.isCurExerciseKnowledgeCollection(knowledgeCollectionId);
    }

    public boolean isCurExerciseMethod(Context context, String methodId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.isCurExerciseMethod(methodId);
    }

    public boolean isCurExerciseComponentIds(Context context, List<String> componentIds) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.isCurExerciseComponentIds(componentIds);
    }

    public boolean isCurExerciseLesson(Context context, int lessonId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.isCurExerciseLesson(lessonId);
    }

    public String getCurExerciseKnowledgeSubjectId(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurExerciseKnowledgeSubjectId();
    }

    public String getCurExerciseKnowledgeCollectionId(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurExerciseKnowledgeCollectionId();
    }

    public String getCurExerciseMethodId(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurExerciseMethodId();
    }

    public List<String> getCurExerciseComponentIds(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurExerciseComponentIds();
    }

    public int getCurExerciseLessonId(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return -1;
        }

        return theLearnRecord.getCurExerciseLessonId();
    }

    public int getCurExerciseIndexInLesson(Context context) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return -1;
        }

        return theLearnRecord.getCurExerciseIndexInLesson();
    }

    /**
     * Sets only the exercise method and leaves the learning method alone, whereas
     * setCurLearnMethodId updates both.
     */
    public boolean setCurExerciseMethodId(Context context, String methodId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.setCurExerciseMethodId(methodId);
    }

    public boolean setCurExerciseComponentIds(Context context, List<String> componentIds) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.setCurExerciseComponentIds(componentIds);
    }

    /**
     * Same reset rule as setCurLearnLessonId, applied to the exercise position: a new lesson id
     * sets the exercise index to 0, and the current one keeps it.
     */
    public boolean setCurExerciseLessonId(Context context, int lessonId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        if (theLearnRecord.isCurExerciseLesson(lessonId)) {
            return true;
        }

        boolean result = theLearnRecord.setCurExerciseLessonId(lessonId);
        if (result) {
            result = theLearnRecord.setCurExerciseIndexInLesson(0);
        }

        return result;
    }

    public boolean setCurExerciseIndexInLesson(Context context, int knowledgeIndexInLesson) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.setCurExerciseIndexInLesson(knowledgeIndexInLesson);
    }

    public boolean setKnowledgeInCurLessonExercised(Context context, String knowledgeId,
                                                    String knowledgeName, String exerciseId, boolean exercisePassed) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.setKnowledgeInCurLessonExercised(knowledgeId, knowledgeName, exerciseId, exercisePassed);
    }

    /**
     * englishWord and its basicInfo must be non-null, because the word is read before delegating.
     * The result is -1 without a record, 0 when the record returns a null list, and otherwise the
     * list size.
     */
    public int getPassedExerciseNum(Context context, EnglishWord englishWord) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return -1;
        }
        List<String> exercisedExerciseIds = theLearnRecord.getPassedExerciseIds(englishWord.basicInfo.word);
        return (exercisedExerciseIds == null) ? 0 : exercisedExerciseIds.size();
    }

    /**
     * Counts the exercise ids the record returns for the current lesson under the getPassed flag.
     * A null list counts as 0 and a missing record gives -1.
     */
    public int getPassedExerciseNumInCurLesson(Context context, boolean getPassed) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return -1;
        }
        List<String> targetExerciseIdsInCurLesson = theLearnRecord.getPassedExerciseIdsInCurLesson(getPassed);
        return targetExerciseIdsInCurLesson == null ? 0 : targetExerciseIdsInCurLesson.size();
    }

    public List<String> getCurExercisedKnowledgeNames(Context context, boolean exercisePassed) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurExercisedKnowledgeNames(exercisePassed);
    }

    public List<String> getPassedExerciseIds(Context context, boolean exercisePassed) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getPassedExerciseIds(exercisePassed);
    }

    public boolean knowledgeLearned(Context context, String knowledgeId) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.knowledgeLearned(knowledgeId);
    }

    /**
     * Unlike the other counters, a missing record gives 0 here, the same value as a component with
     * no exercised lessons.
     */
    public int getExercisedLessonNumInCurComponent(Context context, boolean getPassed) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return 0;
        }
        List<Integer> exercisedLessonIds = theLearnRecord.getExercisedLessonsInCurComponent(getPassed);
        return exercisedLessonIds == null ? 0 : exercisedLessonIds.size();
    }

    /**
     * Both arguments pass straight to the record, and the record builds the map it returns.
     */
    public Map<Integer, List<String>> getExercisedLessons(Context context,
                                                          String knowledgeCollectionId, List<String> componentIds) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getExercisedLessons(knowledgeCollectionId, componentIds);
    }

    /**
     * Returns false without a record; otherwise returns the record's own result for the showPassed
     * flag.
     */
    public boolean setExerciseIdsForReviewLessons(Context context, boolean showPassed) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return false;
        }

        return theLearnRecord.setExerciseIdsForReviewLessons(showPassed);
    }

    public List<String> getCurExercisedKnowledgeIds(Context context, Date beginTime, Date endTime) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurExercisedKnowledgeIds(beginTime, endTime);
    }

    /**
     * This form adds a passed flag and calls the record's matching overload, while the
     * three-argument form above leaves out the flag.
     */
    public List<String> getCurExercisedKnowledgeIds(Context context, Date beginTime, Date endTime, boolean passed) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurExercisedKnowledgeIds(beginTime, endTime, passed);
    }

    public List<String> getCurExercisedExerciseIds(Context context, Date beginTime, Date endTime, boolean passed) {
        KnowledgeLearnRecord theLearnRecord = getLearnRecord(context);
        if (theLearnRecord == null) {
            return null;
        }

        return theLearnRecord.getCurExercisedExerciseIds(beginTime, endTime, passed);
    }

    /**
     * Returns the study plan held inside the cached record; nothing here makes a copy of it.
     */
    public StudyPlan getStudyPlan(Context context) {
        KnowledgeLearnRecord theKnowledgeLearnRecord = getLearnRecord(context);
        if (theKnowledgeLearnRecord == null) {
            return null;
        }

        return theKnowledgeLearnRecord.getStudyPlan();
    }

    //private members
    private final String TAG;
    /**
     * One file name serves both load and save, so both work on the same file in app internal
     * storage.
     */
    private final String knowledgeLearnRecordFilename;
    /**
     * Null until getLearnRecord first assigns it; nothing in this class clears it afterwards.
     */
    private KnowledgeLearnRecord knowledgeLearnRecord;
    /**
     * True only after loadLearnRecord finishes without an exception.
     */
    public boolean learnRecordLoaded;
    /**
     * Set by init once a non-null Context has been seen; getInstance checks it so init is not
     * repeated.
     */
    private boolean inited;

}
