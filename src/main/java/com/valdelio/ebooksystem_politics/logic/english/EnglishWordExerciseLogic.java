/*
 * Keeps one process-wide session of English word exercises: it builds the current lesson's list of
 * word and exercise pairs, narrows it by the exercise mode, and steps a cursor back and forth over
 * it, moving into the neighbouring lesson or component when the cursor runs off either end.
 * ExerciseProgress holds three linked layers: the shuffled pair list, the sorted positions in it
 * that the mode allows, and a cursor into those positions, and the list and positions are rebuilt
 * lazily after a step sets them to null. The current lesson, component and position are stored
 * through KnowledgeLearnRecordLogic and EBookSystemLogic, so the navigation methods write there
 * first and getCurExercise reads the position back from there. Answers given in this session go
 * into a map that the review modes use to limit the list, and leaving an exercise mode saves that
 * mode's progress so it can be restored later.
 */
package com.valdelio.ebooksystem_politics.logic.english;

import android.content.Context;

import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeLearnRecordLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Singleton reached through getInstance; all state below is shared by every caller of that
 * instance, and the collaborator singletons are fetched lazily with whatever context the first
 * call supplies.
 */
public class EnglishWordExerciseLogic {
    private EBookSystemLogic eBookSystemLogic = null;
    private boolean inited = false;
    private KnowledgeLearnRecordLogic learnRecordLogic = null;
    private EnglishWordKnowledgeCollectionLogic englishWordKnowledgeCollectionLogic = null;
    /**
     * Starts in the wrong-knowledges exercise mode, so a fresh instance leaves out exercises that
     * the record lists under that mode's flag until setExerciseMode is called.
     */
    private ExerciseMode exerciseMode = ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_WRONG_KNOWLEDGES;
    private ExerciseProgress exerciseProgress = new ExerciseProgress();
    /**
     * Snapshot taken by setExerciseMode when it leaves an exercise mode and restored by
     * reuseCachedExercises; until the first snapshot it holds null lists and a cursor of -1.
     */
    private ExerciseProgress cachedExerciseProgress = new ExerciseProgress();
    /**
     * Exercise id to its latest pass result for answers given in this session; review modes keep
     * only exercises found here, and switching into an exercise mode or resetExercisedIdsThisTime
     * clears it.
     */
    private Map<String, Boolean> exercisedExerciseIdsThisTime = null;

    /**
     * Right modes keep exercises in the passed list and wrong modes drop them, while ALL keeps
     * everything; the two review modes do the same but also keep only exercises answered in this
     * session.
     */
    public enum ExerciseMode {
        EXERCISE_MODE_FOR_EXERCISE_ALL,
        EXERCISE_MODE_FOR_EXERCISE_RIGHT_KNOWLEDGES,  // retainAll(passedExercises)
        EXERCISE_MODE_FOR_EXERCISE_WRONG_KNOWLEDGES,  // removeAll(passedExercises)
        EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES,
        EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES
    }


    /**
     * Non-static inner class, so each pair holds a reference to the enclosing singleton as well as
     * to its word and exercise.
     */
    public class EnglishWordAndExercisePair {
        public EnglishWord englishWord = null;
        public EnglishWord.EnglishWordExercise exercise = null;

        /**
         * Yields the word text, or null when there is no word or its text is null.
         */
        public String toString() {
            String theString = null;
            if (englishWord != null && englishWord.basicInfo.word != null) {
                theString = englishWord.basicInfo.word;
            }

            return theString;
        }
    };

    /**
     * curValidIndex points into validExerciseIndices, whose values are positions in
     * curLessonExercises; for example list [p0,p1,p2,p3], valid [0,2] and cursor 1 select p2, and
     * -1 marks a cursor that points at nothing yet.
     */
    private class ExerciseProgress {
        private List<EnglishWordAndExercisePair> curLessonExercises = null;
        private List<Integer> validExerciseIndices = null;
        private int curValidIndex = -1;
    };

    /**
     * Holder idiom: the instance is created when this nested class is first loaded, which the JVM
     * does once even under concurrent first calls.
     */
    private static class SingletonHolder {
        private static final EnglishWordExerciseLogic INSTANCE = new EnglishWordExerciseLogic();
    }

    private EnglishWordExerciseLogic() {
    }

    /**
     * A call with a null context leaves inited false, so a later call with a real context runs
     * init again; the instance is returned either way.
     */
    public final static EnglishWordExerciseLogic getInstance(Context context) {
        if (!SingletonHolder.INSTANCE.inited) {
            SingletonHolder.INSTANCE.init(context);
        }

        return SingletonHolder.INSTANCE;
    }

    /**
     * Only flips the inited flag; it returns false both when already inited and when context is
     * null, so false does not by itself mean the instance is unusable.
     */
    public boolean init(Context context) {
        boolean result = true;
        if (inited || context == null) {
            result = false;
        } else {
            inited = true;
        }

        return result;
    }

    /**
     * Cached after the first non-null result; later context arguments are ignored.
     */
    private KnowledgeLearnRecordLogic getLearnRecordLogic(Context context) {
        if (learnRecordLogic == null) {
            learnRecordLogic = KnowledgeLearnRecordLogic.getInstance(context);
        }

        return learnRecordLogic;
    }

    private EnglishWordKnowledgeCollectionLogic getEnglishWordKnowledgeCollectionLogic(Context context) {
        if (englishWordKnowledgeCollectionLogic == null) {
            englishWordKnowledgeCollectionLogic = EnglishWordKnowledgeCollectionLogic.getInstance(context);
        }

        return englishWordKnowledgeCollectionLogic;
    }

    /**
     * Reads the stored positions directly without computing them, so null or empty positions count
     * as finished; otherwise the lesson counts as finished once the cursor sits on the last
     * position, e.g. five positions and cursor 4 give true before that exercise is answered.
     */
    public boolean curLessonExercisesFinished(Context context) {
        return ((context == null) ? false :
                ((exerciseProgress.validExerciseIndices == null || exerciseProgress.validExerciseIndices.size() <= 0) ? true :
                        (exerciseProgress.curValidIndex >= (exerciseProgress.validExerciseIndices.size() - 1))));
    }

    /**
     * True only when the lesson is finished and the component has no lesson keyed by the current
     * id plus one; with lessons {0,1,2} and current lesson 2, key 3 is missing, so the component
     * is done.
     */
    public boolean curComponentExercisesFinished(Context context) {
        boolean result = false;
        if (context != null && curLessonExercisesFinished(context)) {
            EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
            if (theEnglishWordKnowledgeCollectionLogic != null) {
                KnowledgeCollection.KnowledgeCollectionComponent curComponent = theEnglishWordKnowledgeCollectionLogic.getCurLearnKnowledgeCollectionComponent(context);
                if (curComponent != null && curComponent.getLessons() != null) {
                    KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
                    if (theLearnRecordLogic != null) {
                        result = !curComponent.getLessons().containsKey(theLearnRecordLogic.getCurExerciseLessonId(context) + 1);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The index comes from getCurExerciseIdInLesson with adjustment on, which may advance to the
     * next lesson and rebuild the list, and it ends up as the position stored in the learn record;
     * a pair without an exercise is reported as null.
     */
    public EnglishWordAndExercisePair getCurExercise(Context context) {
        EnglishWordAndExercisePair pair = null;
        if (context != null) {
            List<EnglishWordAndExercisePair> theCurLessonExercises = getCurLessonExercises(context, true);
            if (theCurLessonExercises != null && theCurLessonExercises.size() > 0) {
                int targetExerciseIndexInLesson = getCurExerciseIdInLesson(context, true);
                if (targetExerciseIndexInLesson >= 0 && targetExerciseIndexInLesson < theCurLessonExercises.size()) {
                    pair = theCurLessonExercises.get(targetExerciseIndexInLesson);
                    if (pair == null || pair.exercise == null) {
                        pair = null;
                    }
                }
            }
        }
        return pair;
    }

    /**
     * Moves the cursor back (possibly into an earlier lesson or component), stores the resulting
     * position in the record even when it is -1, then resolves it through getCurExercise.
     */
    public EnglishWordAndExercisePair getPreEnglishWordExercise(Context context) {
        EnglishWordAndExercisePair pair = null;
        if (context != null &&
                getLearnRecordLogic(context) != null) {
            int newExerciseIndexInLesson = getPreLessonExerciseIndex(context);
            getLearnRecordLogic(context).setCurExerciseIndexInLesson(context, newExerciseIndexInLesson);

            pair = getCurExercise(context);
        }

        return pair;
    }

    /**
     * Same flow as the previous-step method but forward; when the cursor runs past the last lesson
     * and no sibling component follows, -1 is stored and null is usually returned.
     */
    public EnglishWordAndExercisePair getNextEnglishWordExercise(Context context) {
        EnglishWordAndExercisePair pair = null;
        if (context != null &&
                getLearnRecordLogic(context) != null) {
            int newExerciseIndexInLesson = getNextLessonExerciseIndex(context);
            getLearnRecordLogic(context).setCurExerciseIndexInLesson(context, newExerciseIndexInLesson);

            pair = getCurExercise(context);
        }

        return pair;
    }

    /**
     * Rebuilds the pair list for the stored lesson and resets the stored position to 0; it does
     * not touch validExerciseIndices or the cursor, so callers that need them in step must reset
     * them as setExerciseMode and the navigation methods do.
     */
    public boolean loadCurLessonExercises(Context context) {
        boolean result = true;

        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            result = false;
        } else {

            EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
            if (theEnglishWordKnowledgeCollectionLogic == null) {
                result = false;
            } else {
                // Fetched through the lazy getter, so in review modes the map is never null here;
                // an empty map then leaves the list empty.
                Map<String, Boolean> theExercisedExerciseIdsThisTime = getExercisedExerciseIdsThisTime();
                // Cleared first so that a lesson with no eligible exercise leaves the field null
                // rather than holding the old lesson's pairs; getCurLessonExercises will then try
                // to reload on every access.
                exerciseProgress.curLessonExercises = null;
                List<EnglishWord> theCurLessonEnglishWords = theEnglishWordKnowledgeCollectionLogic.getCurExerciseEnglishWordsInCurLesson(context);

                // Removes words from the returned list in place, before their exercises are
                // expanded below.
                filterCurLessonEnglishWords(context, theCurLessonEnglishWords);


                // Right modes ask the record for ids under flag false and wrong modes under flag
                // true, each dropping every exercise the record returns; ALL asks for nothing and
                // keeps every exercise.
                boolean removePassedOrFailedExercises = true;
                boolean theWantedPassedStatus = false;
                if (getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_RIGHT_KNOWLEDGES ||
                        getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES) {
                    removePassedOrFailedExercises = true;
                    theWantedPassedStatus = true;
                } else if (getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_WRONG_KNOWLEDGES ||
                        getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES) {
                    removePassedOrFailedExercises = true;
                    theWantedPassedStatus = false;
                } else if (getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_ALL) {
                    removePassedOrFailedExercises = false;
                } else {
                    removePassedOrFailedExercises = true;
                }

                List<String> removedPassedExercises = null;
                if (removePassedOrFailedExercises) {
                    removedPassedExercises = theLearnRecordLogic.getCurExercisedExerciseIds(context, null, null, !theWantedPassedStatus);
                }

                if (theCurLessonEnglishWords != null && theCurLessonEnglishWords.size() > 0) {
                    for (EnglishWord englishWord : theCurLessonEnglishWords) {
                        if (englishWord == null || englishWord.exerciseInfo.exercises == null || englishWord.exerciseInfo.exercises.size() <= 0) {
                            continue;
                        }

                        for (EnglishWord.EnglishWordExercise exercise : englishWord.exerciseInfo.exercises) {
                            if (exercise == null) {
                                continue;
                            }

                            // only get exercised exercises if in review mode
                            boolean foundInList = true;
                            // Review modes only revisit exercises answered since the session map
                            // was last cleared.
                            if ((getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES ||
                                    getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES)) {
                                if (theExercisedExerciseIdsThisTime == null || !theExercisedExerciseIdsThisTime.containsKey(exercise.id)) {
                                    foundInList = false;
                                }
                            }

                            if (foundInList && removedPassedExercises != null) {
                                if (removedPassedExercises.contains(exercise.id)) {
                                    foundInList = false;
                                }
                            }

                            if (!foundInList) {
                                continue;
                            }

                            if (exerciseProgress.curLessonExercises == null) {
                                exerciseProgress.curLessonExercises = new LinkedList<EnglishWordAndExercisePair>();
                            }

                            EnglishWordAndExercisePair pair = new EnglishWordAndExercisePair();
                            pair.englishWord = englishWord;
                            pair.exercise = exercise;

                            exerciseProgress.curLessonExercises.add(pair);
                        }
                    }
                }

                // Seeding with the list size makes the permutation repeatable: the same pairs in
                // the same input order always shuffle to the same order, so a position stored in
                // the record still names the same exercise after the lesson is reloaded.
                if (exerciseProgress.curLessonExercises != null && exerciseProgress.curLessonExercises.size() > 0) {
                    final int DEF_SEED = exerciseProgress.curLessonExercises.size();
                    Collections.shuffle(exerciseProgress.curLessonExercises, new Random(DEF_SEED));
                }

                // Position 0 is stored even when the list came out empty.
                theLearnRecordLogic.setCurExerciseIndexInLesson(context, 0);

                result = true;
            }
        }

        return result;
    }

    /**
     * Returns false when context, words, record, collection logic or collection is missing, and
     * true otherwise; only collections in learn mode are filtered at all.
     */
    private boolean filterCurLessonEnglishWords(Context context, List<EnglishWord> theCurLessonEnglishWords) {
        boolean result = false;

        if (context == null ||
                theCurLessonEnglishWords == null || theCurLessonEnglishWords.size() <= 0) {
            return false;
        }

        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            return false;
        }

        String knowledgeSubjectId = theLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
        String knowledgeCollectionId = theLearnRecordLogic.getCurExerciseKnowledgeCollectionId(context);

        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        if (theEnglishWordKnowledgeCollectionLogic == null) {
            return false;
        }

        KnowledgeCollection knowledgeCollection = theEnglishWordKnowledgeCollectionLogic.getKnowledgeCollectionById(context, knowledgeSubjectId, knowledgeCollectionId);
        if (knowledgeCollection == null) {
            return false;
        }

        if (knowledgeCollection.getMode() != KnowledgeCollection.Mode.MODE_FOR_LEARN) {
            result = true;
            return result;
        }

        // ALL keeps the initial false just like the right modes, so in ALL and right modes words
        // whose knowledge is already learned are removed, while wrong modes remove nothing.
        boolean removePassedOrFailedKnowledges = false;
        if (getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_RIGHT_KNOWLEDGES ||
                getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES) {
            removePassedOrFailedKnowledges = false;
        } else if (getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_WRONG_KNOWLEDGES ||
                getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES) {
            removePassedOrFailedKnowledges = true;
        }

        List<String> removedLearnedKnowledgeIds = new LinkedList<String>();
        if (!removePassedOrFailedKnowledges) {
            List<String> curLearnedKnowledgeIds = theLearnRecordLogic.getCurLearnedKnowledgeIds(context, null, null);
            if (curLearnedKnowledgeIds != null && curLearnedKnowledgeIds.size() > 0) {
                removedLearnedKnowledgeIds.addAll(curLearnedKnowledgeIds);
            }
        }

        // The iterator's remove is used so the list can shrink while it is being walked; words
        // without a knowledge id are always kept.
        Iterator<EnglishWord> itr = theCurLessonEnglishWords.iterator();

        while (itr.hasNext()) {
            EnglishWord word = itr.next();
            if (word != null && word.basicInfo != null && word.basicInfo.knowledgeId != null && removedLearnedKnowledgeIds != null) {
                if (removedLearnedKnowledgeIds.contains(word.basicInfo.knowledgeId)) {
                    itr.remove();
                }
            }
        }

        result = true;
        return result;
    }

    /**
     * Replaces the list with every exercise of the given words, unshuffled and unfiltered by mode;
     * the positions and cursor stay as they were. Null or empty input returns false and keeps the
     * previous list.
     */
    public boolean setCurLessonExercises(Context context, List<EnglishWord> curLessonEnglishWords) {
        boolean result = true;

        if (curLessonEnglishWords == null || curLessonEnglishWords.size() <= 0) {
            result = false;
        } else {
            exerciseProgress.curLessonExercises = new ArrayList<EnglishWordAndExercisePair>();

            List<EnglishWord> theCurLessonEnglishWords = curLessonEnglishWords;
            if (theCurLessonEnglishWords != null && theCurLessonEnglishWords.size() > 0) {
                for (EnglishWord englishWord : theCurLessonEnglishWords) {
                    if (englishWord == null || englishWord.exerciseInfo.exercises == null || englishWord.exerciseInfo.exercises.size() <= 0) {
                        continue;
                    }

                    for (EnglishWord.EnglishWordExercise exercise : englishWord.exerciseInfo.exercises) {
                        if (exercise == null) {
                            continue;
                        }

                        EnglishWordAndExercisePair pair = new EnglishWordAndExercisePair();
                        pair.englishWord = englishWord;
                        pair.exercise = exercise;

                        exerciseProgress.curLessonExercises.add(pair);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Loads on first use only; once a list exists it is returned as is until something sets the
     * field to null.
     */
    private List<EnglishWordAndExercisePair> getCurLessonExercises(Context context, boolean excludeExercisedPassed) {
        if (exerciseProgress.curLessonExercises == null) {
            loadCurLessonExercises(context);
        }

        return exerciseProgress.curLessonExercises;
    }

    public int getCurExerciseLessonId(Context context) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);

        return (theLearnRecordLogic == null) ? -1 : theLearnRecordLogic.getCurExerciseLessonId(context);
    }

    /**
     * Returns 0 without a record, -1 for an empty list, and otherwise the list position under the
     * cursor, which is -1 when the cursor is out of range.
     */
    public int getCurExerciseIdInLesson(Context context, boolean adjustIfNecessary) {
        int curExerciseKnowledgeIndexInLesson = 0;
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            curExerciseKnowledgeIndexInLesson = 0;
        } else {
            List<EnglishWordAndExercisePair> theCurLessonExercises = getCurLessonExercises(context, true);
            if (theCurLessonExercises == null || theCurLessonExercises.size() <= 0) {
                curExerciseKnowledgeIndexInLesson = -1;
            } else {
                curExerciseKnowledgeIndexInLesson = getCurLessonExerciseIndex(context);

                // A position at or past the list end can occur when the positions were computed
                // against a longer list, because loadCurLessonExercises rebuilds the list without
                // recomputing them.
                if (adjustIfNecessary) {
                    if (curExerciseKnowledgeIndexInLesson >= theCurLessonExercises.size()) {
                        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                        if (theEnglishWordKnowledgeCollectionLogic == null) {
                            return -1;
                        } else {
                            String curKnowledgeSubjectId = theLearnRecordLogic.getCurExerciseKnowledgeSubjectId(context);
                            String curKnowledgeCollectionId = theLearnRecordLogic.getCurExerciseKnowledgeCollectionId(context);

                            KnowledgeCollection curKnowledgeCollection = theEnglishWordKnowledgeCollectionLogic.getKnowledgeCollectionById(context, curKnowledgeSubjectId, curKnowledgeCollectionId);
                            KnowledgeCollection.KnowledgeCollectionComponent curComponent = theEnglishWordKnowledgeCollectionLogic.getKnowledgeCollectionComponentById(curKnowledgeCollection, theLearnRecordLogic.getCurExerciseComponentIds(context));
                            if (curComponent == null || curComponent.getLessons() == null || curComponent.getLessons().size() <= 0) {
                                return -1;
                            } else {
                                // Lesson ids are treated as consecutive integer keys, so the next
                                // lesson is simply the current id plus one; a gap in the keys ends
                                // the advance with -1.
                                int targetLessonId = theLearnRecordLogic.getCurExerciseLessonId(context) + 1;
                                if (!curComponent.getLessons().containsKey(targetLessonId)) {
                                    return -1;
                                } else {
                                    // move forward to next lesson
                                    int lessonId = targetLessonId;
                                    theEnglishWordKnowledgeCollectionLogic.setLessonIdInCurLearnRecord(context, lessonId);
                                    theLearnRecordLogic.setCurExerciseIndexInLesson(context, 0);

                                    loadCurLessonExercises(context);
                                }
                            }
                        }

                    }

                    // With adjustment on, the result is the position stored in the record, not the
                    // one computed above; this is how positions written by the previous and next
                    // steps reach getCurExercise.
                    curExerciseKnowledgeIndexInLesson = theLearnRecordLogic.getCurExerciseIndexInLesson(context);
                }
             }
        }

        return curExerciseKnowledgeIndexInLesson;
    }

    /**
     * Passed count in the current lesson divided by the list size, e.g. 3 passed of 8 gives 0.375;
     * an empty or missing list gives 0, and the ratio is not clamped, so it stays within 0 to 1
     * only when the record's count does not exceed the list size.
     */
    public float getCurLessonExerciseAccuracy(Context context) {
        float accuracy = 0.0f;
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic != null) {
            int curLessonPassedKnowledgesNum = theLearnRecordLogic.getPassedExerciseNumInCurLesson(context, true);

            List<EnglishWordExerciseLogic.EnglishWordAndExercisePair> curLessonExercises = getCurLessonExercises(context, false);
            int curLessonTotalExerciseNum = (curLessonExercises == null) ? 0 : curLessonExercises.size();
            if (curLessonTotalExerciseNum > 0) {
                accuracy = (float)(1.0 * curLessonPassedKnowledgesNum / curLessonExercises.size());
            }
        }

        return accuracy;
    }

    /**
     * The session map is updated whatever the record call returns, so a failed save still counts
     * as answered in this session.
     */
    public boolean setKnowledgeInCurLessonExercised(Context context, String knowledgeId, String knowledgeName, String exerciseId, boolean exercisePassed) {
        boolean result = true;

        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            result = false;
        } else {
            result = theLearnRecordLogic.setKnowledgeInCurLessonExercised(context, knowledgeId, knowledgeName, exerciseId, exercisePassed);
            updateExercisedKnowledges(exerciseId, exercisePassed);
        }

        return result;
    }

    public String getCurExerciseKnowledgeCollectionId(Context context) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return (theLearnRecordLogic == null) ? null : theLearnRecordLogic.getCurExerciseKnowledgeCollectionId(context);
    }

    public List<String> getCurExerciseKnowledgeComponentIds(Context context) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return (theLearnRecordLogic == null) ? null : theLearnRecordLogic.getCurExerciseComponentIds(context);
    }

    /**
     * -1 covers a null word, empty word text and a missing record alike.
     */
    public int getPassedExerciseNum(Context context, EnglishWord englishWord) {
        int passedExerciseNum = -1;
        if (englishWord == null || englishWord.basicInfo.word == null || englishWord.basicInfo.word.equals("")) {
            passedExerciseNum = -1;
        } else {
            KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
            if (theLearnRecordLogic != null) {
                passedExerciseNum = theLearnRecordLogic.getPassedExerciseNum(context, englishWord);
            }
        }

        return passedExerciseNum;
    }

    /**
     * A lesson without eligible exercises leaves the list null, so this reports -1 rather than 0.
     */
    public int getLessonExercisesTotalNum(Context context) {
        List<EnglishWordAndExercisePair> exercises = getCurLessonExercises(context, true);
        return (exercises == null) ? -1 : exercises.size();
    }

    public ExerciseMode getExerciseMode() {
        return exerciseMode;
    }

    /**
     * True for the three exercise modes and false for the two review modes.
     */
    private boolean isExercising() {
        return (getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_ALL ||
                    getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_RIGHT_KNOWLEDGES ||
                    getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_WRONG_KNOWLEDGES);
    }

    /**
     * Always returns true; it rebuilds the list, recomputes the positions and puts the cursor on
     * the first position.
     */
    public boolean setExerciseMode(Context context, ExerciseMode exerciseMode) {
        // The snapshot shares the list objects rather than copying them; nulling the positions
        // afterwards makes the recompute allocate a new list instead of clearing the one the cache
        // now holds, and the reload likewise assigns a fresh pair list.
        if (isExercising()) {
            cachedExerciseProgress.curLessonExercises = exerciseProgress.curLessonExercises;
            cachedExerciseProgress.validExerciseIndices = exerciseProgress.validExerciseIndices;
            cachedExerciseProgress.curValidIndex = exerciseProgress.curValidIndex;
            exerciseProgress.validExerciseIndices = null;
        }

        this.exerciseMode = exerciseMode;
        // Only entering an exercise mode clears the session answers; entering a review mode keeps
        // them so it can show exactly those exercises.
        if (isExercising()) {
            exercisedExerciseIdsThisTime = null;
        }

        loadCurLessonExercises(context);
        calcValidExerciseIndices(context);
        exerciseProgress.curValidIndex = 0;

        return true;
    }

    /**
     * Computes the positions only when none are held; a failed computation leaves null, and
     * callers treat that as having no positions.
     */
    private List<Integer> getValidExerciseIndices(Context context) {
        if (exerciseProgress.validExerciseIndices == null) {
            calcValidExerciseIndices(context);
        }

        return exerciseProgress.validExerciseIndices;
    }

    /**
     * Returns false when the list is empty or the record is missing, leaving any previous
     * positions unchanged; an empty result after filtering still returns true.
     */
    private boolean calcValidExerciseIndices(Context context) {
        boolean result = true;
        if (exerciseProgress.curLessonExercises == null || exerciseProgress.curLessonExercises.size() <= 0) {
            result = false;
        } else if (getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_ALL) {
            if (exerciseProgress.validExerciseIndices == null) {
                exerciseProgress.validExerciseIndices = new LinkedList<Integer>();
            }

            exerciseProgress.validExerciseIndices.clear();

            for (int index = 0; index < exerciseProgress.curLessonExercises.size(); ++index) {
                exerciseProgress.validExerciseIndices.add(index);
            }
        } else {
            KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
            if (theKnowledgeLearnRecordLogic == null) {
                result = false;
            } else {
                List<String> passedExerciseIds = theKnowledgeLearnRecordLogic.getPassedExerciseIds(context, true);
                if (passedExerciseIds == null) {
                    passedExerciseIds = new LinkedList<String>();
                }

                // If two pairs share an exercise id, the later position overwrites the earlier
                // one, so each id contributes at most one position.
                Map<String, Integer> curLessonExercisesMap = new HashMap<String, Integer>();
                for (int index = 0; index < exerciseProgress.curLessonExercises.size(); ++index) {
                    EnglishWordAndExercisePair pair = exerciseProgress.curLessonExercises.get(index);
                    if (pair == null || pair.exercise == null || pair.exercise.id == null) {
                        continue;
                    }

                    curLessonExercisesMap.put(pair.exercise.id, index);
                }

                // Example for list ids [a,b,c,d] with b and d passed: a right mode keeps b and d,
                // giving positions [1,3], and a wrong mode keeps a and c, giving [0,2].
                List<String> validCurLessonExerciseIds = new LinkedList<String>(curLessonExercisesMap.keySet());
                if (getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_RIGHT_KNOWLEDGES
                        || getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES) {
                    validCurLessonExerciseIds.retainAll(passedExerciseIds);
                } else if (getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_WRONG_KNOWLEDGES
                        || getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES) {
                    validCurLessonExerciseIds.removeAll(passedExerciseIds);
                }

                if (exerciseProgress.validExerciseIndices == null) {
                    exerciseProgress.validExerciseIndices = new LinkedList<Integer>();
                }

                exerciseProgress.validExerciseIndices.clear();

                if (validCurLessonExerciseIds != null) {
                    for (String exerciseId : validCurLessonExerciseIds) {
                        if (exerciseId == null || exerciseId.equals("") || !curLessonExercisesMap.containsKey(exerciseId)) {
                            continue;
                        }

                        exerciseProgress.validExerciseIndices.add(curLessonExercisesMap.get(exerciseId));
                    }

                    // Hash key order is arbitrary, so sorting makes the cursor walk the positions
                    // in list order, which is the shuffled order.
                    Collections.sort(exerciseProgress.validExerciseIndices);
                }
            }
        }

        return result;
    }

    /**
     * Maps the cursor through the positions, giving -1 when the cursor is negative or past the
     * end.
     */
    private int getCurLessonExerciseIndex(Context context) {
        int index = -1;

        List<Integer> theValidIndices = getValidExerciseIndices(context);
        if (theValidIndices != null && exerciseProgress.curValidIndex >= 0 && exerciseProgress.curValidIndex < theValidIndices.size()) {
            index = theValidIndices.get(exerciseProgress.curValidIndex);
        }

        return index;
    }

    /**
     * True while the cursor is past the first position; at the first one, review modes stop, and
     * other modes look for lesson id minus one in the current learn component or else any previous
     * component.
     */
    public boolean hasPreExercise(Context context) {
        boolean result = true;

        int preExerciseIndexInLesson = exerciseProgress.curValidIndex - 1;
        if (preExerciseIndexInLesson < 0) {
            if (getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_REVIEW_RIGHT_KNOWLEDGES ||
                    getExerciseMode() == ExerciseMode.EXERCISE_MODE_FOR_REVIEW_WRONG_KNOWLEDGES) {
                result = false;
            } else {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic == null) {
                    result = false;
                } else {
                    KnowledgeCollection.KnowledgeCollectionComponent curComponent = theEnglishWordKnowledgeCollectionLogic.getCurLearnKnowledgeCollectionComponent(context);
                    if (curComponent == null || curComponent.getLessons() == null) {
                        result = false;
                    } else {
                        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
                        if (theLearnRecordLogic == null) {
                            result = false;
                        } else {
                            int preLessonId = theLearnRecordLogic.getCurExerciseLessonId(context) - 1;
                            if (!curComponent.getLessons().containsKey(preLessonId)) {
                                KnowledgeCollection.KnowledgeCollectionComponent preComponent = theEnglishWordKnowledgeCollectionLogic.getPreKnowledgeCollectionComponent(context);
                                if (preComponent == null) {
                                    result = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private int getPreLessonExerciseIndex(Context context) {
        int index = -1;

        // The cursor is moved before the range check, so on a failed step it stays one below where
        // it was.
        --exerciseProgress.curValidIndex;

        List<Integer> theValidIndices = getValidExerciseIndices(context);
        if (theValidIndices != null && exerciseProgress.curValidIndex >= 0 && exerciseProgress.curValidIndex < theValidIndices.size()) {
            index = theValidIndices.get(exerciseProgress.curValidIndex);
        } else {
            EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
            if (theEnglishWordKnowledgeCollectionLogic == null) {
                index = -1;
            } else {
                KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
                if (theKnowledgeLearnRecordLogic == null) {
                    index = -1;
                } else {
                    KnowledgeCollection.KnowledgeCollectionComponent curComponent = theEnglishWordKnowledgeCollectionLogic.getCurLearnKnowledgeCollectionComponent(context);
                    if (curComponent == null || curComponent.getLessons() == null) {
                        index = -1;
                    } else {
                        int preLessonId = -1;
                        int preLessonKnowledgeIndex = -1;
                        int curLessonId = theKnowledgeLearnRecordLogic.getCurExerciseLessonId(context);

                        // Walks the lessons in the map's key iteration order and keeps the last
                        // non-empty lesson seen before the current one; for lessons {0:[k1,k2],
                        // 1:[k3]} and current lesson 1 it picks lesson 0 with knowledge index 1.
                        // Empty lessons are skipped, so an empty current lesson never triggers the
                        // break.
                        for (Integer key : curComponent.getLessons().keySet()) {
                            List<KnowledgeCollection.KnowledgeInfo> knowledgeInfoList = curComponent.getLessons().get(key);
                            if (knowledgeInfoList == null || knowledgeInfoList.size() <= 0) {
                                continue;
                            }

                            if (key == curLessonId) {
                                break;
                            } else {
                                preLessonId = key;
                                preLessonKnowledgeIndex = knowledgeInfoList.size() - 1;
                            }
                        }

                        // The pair list and positions are dropped and rebuilt for the earlier
                        // lesson, and the cursor goes to its last position; if that lesson has no
                        // positions the cursor becomes -1 and -1 is returned. The caller then
                        // stores the returned position over the index set here.
                        if (preLessonId >= 0) {
                            getEBookSystemLogic(context).setCurExerciseLessonId(context, preLessonId);
                            theKnowledgeLearnRecordLogic.setCurExerciseIndexInLesson(context, preLessonKnowledgeIndex);
                            exerciseProgress.curLessonExercises = null;
                            exerciseProgress.validExerciseIndices = null;
                            getCurLessonExercises(context, true);
                            exerciseProgress.curValidIndex = (getValidExerciseIndices(context) == null) ? -1 : getValidExerciseIndices(context).size() - 1;
                            index = getCurLessonExerciseIndex(context);
                        } else {
                            KnowledgeCollection.KnowledgeCollectionComponent preComponent = theEnglishWordKnowledgeCollectionLogic.getPreKnowledgeCollectionComponent(context);
                            // a unit is split into lessons only when its words are loaded
                            theEnglishWordKnowledgeCollectionLogic.getLessonWordsViaKnowledgeCollectionId(context,
                                    theKnowledgeLearnRecordLogic.getCurLearnKnowledgeSubjectId(context), theKnowledgeLearnRecordLogic.getCurLearnKnowledgeCollectionId(context),
                                    theEnglishWordKnowledgeCollectionLogic.getComponentIds(theEnglishWordKnowledgeCollectionLogic.getCurLearnKnowledgeCollection(context), preComponent), 0);
                            if (preComponent == null || preComponent.getLessons() == null || preComponent.getLessons().size() <= 0) {
                                return -1;
                            } else {
                                // The last lesson of the previous component is taken to be keyed
                                // by its lesson count minus one; if that key is missing the stored
                                // index stays -1, but the switch still goes ahead.
                                preLessonId = preComponent.getLessons().size() - 1;
                                if (preComponent.getLessons().containsKey(preLessonId)) {
                                    List<KnowledgeCollection.KnowledgeInfo> knowledgeInfoList = preComponent.getLessons().get(preLessonId);
                                    if (knowledgeInfoList == null || knowledgeInfoList.size() <= 0) {
                                        return -1;
                                    }

                                    preLessonKnowledgeIndex = knowledgeInfoList.size() - 1;
                                }

                                if (preLessonId >= 0) {
                                    List<String> preComponentIds = theEnglishWordKnowledgeCollectionLogic.getComponentIds(
                                            theEnglishWordKnowledgeCollectionLogic.getCurLearnKnowledgeCollection(context), preComponent);
                                    EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic(context);
                                    if (theEBookSystemLogic == null) {
                                        return -1;
                                    } else {
                                        // Component ids, lesson and index are all written through
                                        // EBookSystemLogic before the reload, so the rebuilt list
                                        // comes from the previous component's last lesson.
                                        theEBookSystemLogic.setCurExerciseComponentIds(context, preComponentIds);
                                        theEBookSystemLogic.setCurExerciseLessonId(context, preLessonId);
                                        theEBookSystemLogic.setCurExerciseIndexInLesson(context, preLessonKnowledgeIndex);
                                        exerciseProgress.curLessonExercises = null;
                                        exerciseProgress.validExerciseIndices = null;
                                        getCurLessonExercises(context, true);
                                        exerciseProgress.curValidIndex = (getValidExerciseIndices(context) == null) ? -1 : getValidExerciseIndices(context).size() - 1;
                                        index = getCurLessonExerciseIndex(context);
                                    }
                                } else {
                                    return -1;
                                }
                            }
                        }

                    }
                }
            }
        }

        return index;
    }

    private int getNextLessonExerciseIndex(Context context) {
        int index = -1;

        // The cursor is moved first; if no next lesson or sibling component is found it stays one
        // past the last position, so the lesson keeps reporting finished and a later previous step
        // returns to the last exercise.
        ++exerciseProgress.curValidIndex;

        List<Integer> theValidIndices = getValidExerciseIndices(context);
        if (theValidIndices != null && exerciseProgress.curValidIndex >= 0 && exerciseProgress.curValidIndex < theValidIndices.size()) {
            index = theValidIndices.get(exerciseProgress.curValidIndex);
        } else {
            EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic(context);
            if (theEBookSystemLogic != null) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic == null) {
                } else {
                    KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
                    if (theKnowledgeLearnRecordLogic == null) {
                    } else {
                        // Uses the exercise component, while the previous-step path walks the
                        // learn component.
                        KnowledgeCollection.KnowledgeCollectionComponent curComponent = theEnglishWordKnowledgeCollectionLogic.getCurExerciseKnowledgeCollectionComponent(context);
                        if (curComponent == null || curComponent.getLessons() == null) {
                        } else {
                            int postLessonId = 0;
                            int postLessonKnowledgeIndex = 0;

                            int targetLessonId = theKnowledgeLearnRecordLogic.getCurExerciseLessonId(context) + 1;
                            // Moving on within the component sets lesson, stored index and cursor
                            // to 0 and returns 0 without loading; the pair list and positions are
                            // rebuilt lazily on the next access.
                            if (curComponent.getLessons().containsKey(targetLessonId)) {
                                // move forward to next lesson
                                postLessonId = targetLessonId;
                                theKnowledgeLearnRecordLogic.setCurExerciseLessonId(context, postLessonId);
                                theKnowledgeLearnRecordLogic.setCurExerciseIndexInLesson(context, postLessonKnowledgeIndex);
                                exerciseProgress.curValidIndex = postLessonKnowledgeIndex;
                                exerciseProgress.curLessonExercises = null;
                                exerciseProgress.validExerciseIndices = null;
                                index = exerciseProgress.curValidIndex;
                            } else {
                                // get first lesson in sibling next component

                                List<String> curComponentIds = theEnglishWordKnowledgeCollectionLogic.getComponentIds(
                                        theEnglishWordKnowledgeCollectionLogic.getCurLearnKnowledgeCollection(context), curComponent);
                                // Falls through to the first sibling of the current component,
                                // always starting at its lesson 0 and position 0; a sibling
                                // without lessons leaves the return value at -1.
                                KnowledgeCollection.KnowledgeCollectionComponent postComponent = theEBookSystemLogic.getFirstSiblingComponent(context, curComponentIds);
                                if (postComponent == null || postComponent.getLessons() == null || postComponent.getLessons().size() <= 0) {
                                } else {
                                    postLessonId = 0;
                                    postLessonKnowledgeIndex = 0;
                                    if (postLessonId < 0) {
                                    } else {
                                        List<String> postComponentIds = theEnglishWordKnowledgeCollectionLogic.getComponentIds(
                                                theEnglishWordKnowledgeCollectionLogic.getCurLearnKnowledgeCollection(context), postComponent);

                                        theEBookSystemLogic.setCurExerciseComponentIds(context, postComponentIds);
                                        theEBookSystemLogic.setCurExerciseLessonId(context, postLessonId);
                                        theEBookSystemLogic.setCurExerciseIndexInLesson(context, postLessonKnowledgeIndex);
                                        exerciseProgress.curValidIndex = postLessonKnowledgeIndex;
                                        exerciseProgress.curLessonExercises = null;
                                        exerciseProgress.validExerciseIndices = null;
                                        index = exerciseProgress.curValidIndex;
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

        return index;
    }

    /**
     * Lazily fetched and then cached like the other collaborators; the first non-null result is
     * kept.
     */
    public EBookSystemLogic getEBookSystemLogic(Context context) {
        if (eBookSystemLogic == null) {
            eBookSystemLogic = EBookSystemLogic.getInstance(context);
        }

        return eBookSystemLogic;
    }

    /**
     * Creates the map on demand, so it never returns null and the null checks in its callers
     * always pass.
     */
    private Map<String, Boolean> getExercisedExerciseIdsThisTime() {
        if (exercisedExerciseIdsThisTime == null) {
            exercisedExerciseIdsThisTime = new HashMap<String, Boolean>();
        }

        return exercisedExerciseIdsThisTime;
    }

    private void setExercisedExerciseIdsThisTime(Map<String, Boolean> exercisedExerciseIdsThisTime) {
        this.exercisedExerciseIdsThisTime = exercisedExerciseIdsThisTime;
    }

    /**
     * After this the next read creates an empty map, so review modes find no exercises until new
     * answers are recorded.
     */
    public boolean resetExercisedIdsThisTime() {
        exercisedExerciseIdsThisTime = null;

        return true;
    }

    /**
     * A repeated answer overwrites the earlier result, so each exercise counts once with its
     * latest outcome; returns true in practice because the getter never yields null.
     */
    private boolean updateExercisedKnowledges(String exerciseId, boolean passedOrNot) {
        Map<String, Boolean> theExercisedExerciseIdsThisTime = getExercisedExerciseIdsThisTime();

        boolean result = (theExercisedExerciseIdsThisTime == null) ? false : true;
        if (result) {
            theExercisedExerciseIdsThisTime.put(exerciseId, passedOrNot);
        }

        return result;
    }

    /**
     * Counts session answers whose result equals getPassed, e.g. {a:true, b:false, c:true} gives 2
     * for true and 1 for false.
     */
    public int getExercisedExerciseNumThisTime(Context context, boolean getPassed) {
        int num = 0;

        Map<String, Boolean> theExercisedExerciseIdsThisTime = getExercisedExerciseIdsThisTime();
        if (theExercisedExerciseIdsThisTime != null && theExercisedExerciseIdsThisTime.size() > 0) {
            for (String exerciseId : theExercisedExerciseIdsThisTime.keySet()) {
                boolean passedOrNot = theExercisedExerciseIdsThisTime.get(exerciseId).booleanValue();
                if (passedOrNot == getPassed) {
                    ++num;
                }
            }
        }

        return num;
    }

    /**
     * Number of distinct exercises answered in this session, whatever their result.
     */
    public int getExercisedExerciseNumThisTime(Context context) {
        int num = 0;

        Map<String, Boolean> theExercisedExerciseIdsThisTime = getExercisedExerciseIdsThisTime();
        if (theExercisedExerciseIdsThisTime != null) {
            num = theExercisedExerciseIdsThisTime.size();
        }

        return num;
    }

    /**
     * Restores the snapshot only when the current mode is an exercise mode, sharing its lists
     * again; switching from a review mode back to an exercise mode takes no new snapshot, so
     * calling this right after that switch returns to the progress saved before review. Always
     * returns true.
     */
    public boolean reuseCachedExercises() {
        if (isExercising()) {
            exerciseProgress.curLessonExercises = cachedExerciseProgress.curLessonExercises;
            exerciseProgress.validExerciseIndices = cachedExerciseProgress.validExerciseIndices;
            exerciseProgress.curValidIndex = cachedExerciseProgress.curValidIndex;
        }

        return true;
    }
}
