/*
 * Acts as one process-wide entry point over five sub-logic objects: a learn record logic, a
 * mastery logic, an English-word collection logic, an exercise logic and a user logic. Most public
 * methods fetch the sub-logic they need through a getter that caches it in a field on first use,
 * then either forward the call or return a fixed fallback such as null, false, 0, -1 or true when
 * that sub-logic is unavailable. The setters for the current subject, collection, method,
 * components and lesson compare the new value with the learn record, write it, then reload the
 * current learn words, exercise words and lesson exercises so those lists follow the record. A few
 * methods do their own work: combining exercise counts into a mastery update, walking a
 * collection's component tree to the next sibling, and locating a word's index in the current
 * lesson.
 */
package com.valdelio.ebooksystem_politics.logic;

import android.content.Context;

import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWordExerciseLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWordKnowledgeCollectionLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeLearnRecord;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeLearnRecordLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeSubject;
import com.valdelio.ebooksystem_politics.logic.knowledge.StudyPlan;
import com.valdelio.ebooksystem_politics.logic.knowledge.mastery.KnowledgeMasteryLogic;
import com.valdelio.ebooksystem_politics.logic.user.UserInfo;
import com.valdelio.ebooksystem_politics.logic.user.UserLogic;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds no lesson data itself; apart from the init flag, its state is the cached sub-logic
 * references, shared by every caller of the single instance.
 */
public class EBookSystemLogic {

    private final static String        TAG = "EBookSystemLogic";
    /**
     * Set to true by the first init call that receives a non-null context; getInstance reads it to
     * decide whether init still has to run, and nothing in this class sets it back to false.
     */
    private boolean                    inited = false;
    /**
     * Each cached sub-logic reference starts null and is filled by its getter on first use with
     * that class's getInstance(context); afterwards the stored reference is returned whatever
     * context a later call passes.
     */
    private KnowledgeLearnRecordLogic  learnRecordLogic = null;
    /**
     * Can also be replaced directly through setKnowledgeMasteryLogic, which bypasses the lazy
     * getInstance lookup.
     */
    private KnowledgeMasteryLogic      knowledgeMasteryLogic = null;
    private EnglishWordKnowledgeCollectionLogic englishWordKnowledgeCollectionLogic = null;
    /**
     * Can also be replaced directly through setEnglishWordExerciseLogic.
     */
    private EnglishWordExerciseLogic   englishWordExerciseLogic = null;
    /**
     * Filled on the first user-related call through getUserLogic.
     */
    private UserLogic                  userLogic = null;

    /**
     * Initialization-on-demand holder: the JVM loads this nested class, and so builds INSTANCE,
     * only on first access to SingletonHolder.INSTANCE, and class initialisation guarantees it is
     * built once.
     */
    private static class SingletonHolder {
        private static final EBookSystemLogic INSTANCE = new EBookSystemLogic();
    }

    /**
     * Private so the holder's INSTANCE is the only object; construction does no work, and all
     * setup is left to init and the lazy getters.
     */
    private EBookSystemLogic() {
    }

    /**
     * Returns the single instance and runs init the first time; with a null context init leaves
     * inited false, so the next call tries init again.
     */
    public final static EBookSystemLogic getInstance(Context context) {
        if (!SingletonHolder.INSTANCE.inited) {
            SingletonHolder.INSTANCE.init(context);
        }
        return SingletonHolder.INSTANCE;
    }

    /**
     * Forwards releaseInstance to the learn record, mastery, collection and user logic objects
     * that have been created so far, skipping any still null. Returns true whatever those calls
     * do; the inited flag and the cached fields keep their values.
     */
    public final boolean releaseInstance(Context context) {
        if (learnRecordLogic != null) {
            learnRecordLogic.releaseInstance(context);
        }
        if (knowledgeMasteryLogic != null) {
            knowledgeMasteryLogic.releaseInstance(context);
        }
        if (englishWordKnowledgeCollectionLogic != null) {
            englishWordKnowledgeCollectionLogic.releaseInstance(context);
        }
        if (userLogic != null) {
            userLogic.releaseInstance(context);
        }
        return true;
    }

    /**
     * Only marks the facade as initialised and creates no sub-logic. Returns true just for the
     * call that flips inited from false to true with a non-null context, and false for a null
     * context or for any later call.
     */
    public boolean init(Context context) {
        boolean ret = false;
        if (!inited && context != null) {
            if (!inited) {
                inited = true;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Lazy getter for the learn record logic. If KnowledgeLearnRecordLogic.getInstance returns
     * null the field stays null and the next call asks again; every method that goes through here
     * treats null as "record unavailable" and returns its fallback.
     */
    private KnowledgeLearnRecordLogic getLearnRecordLogic(Context context) {
        if (learnRecordLogic == null) {
            learnRecordLogic = KnowledgeLearnRecordLogic.getInstance(context);
        }
        return learnRecordLogic;
    }

    /**
     * Returns null when no learn record logic can be obtained; otherwise the record object comes
     * straight from that logic.
     */
    public KnowledgeLearnRecord getLearnRecord(Context context) {
        KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
        return theKnowledgeLearnRecordLogic == null ? null : theKnowledgeLearnRecordLogic.getLearnRecord(context);
    }

    /**
     * Same pattern for the study plan: null without a learn record logic.
     */
    public StudyPlan getStudyPlan(Context context) {
        KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);
        return theKnowledgeLearnRecordLogic == null ? null : theKnowledgeLearnRecordLogic.getStudyPlan(context);
    }

    /**
     * Falls back to true when no learn record logic exists, so callers see the id as already
     * current rather than as a change.
     */
    public boolean isCurLearnKnowledgeSubject(Context context, String knowledgeSubjectId) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? true : theLearnRecordLogic.isCurLearnKnowledgeSubject(context, knowledgeSubjectId);
    }

    public boolean isCurLearnKnowledgeCollection(Context context, String knowledgeCollectionId) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? true : theLearnRecordLogic.isCurLearnKnowledgeCollection(context, knowledgeCollectionId);
    }

    /**
     * Compares a method id against the learn side only; the exercise side has its own
     * isCurExerciseMethod on the record logic.
     */
    public boolean isCurLearnMethod(Context context, String methodId) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? true : theLearnRecordLogic.isCurLearnMethod(context, methodId);
    }

    /**
     * The list is handed on unchanged; how two lists are compared (order, duplicates, null) is
     * decided by the learn record logic.
     */
    public boolean isCurLearnComponentIds(Context context, List<String> componentIds) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? true : theLearnRecordLogic.isCurLearnComponentIds(context, componentIds);
    }

    /**
     * This group of getters reads the learn side of the record (subject, collection, method,
     * component path, lesson); each returns null, or -1 for the lesson id, when the record logic
     * is missing.
     */
    public String getCurLearnKnowledgeSubjectId(Context context) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? null : theLearnRecordLogic.getCurLearnKnowledgeSubjectId(context);
    }

    public String getCurLearnKnowledgeCollectionId(Context context) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? null : theLearnRecordLogic.getCurLearnKnowledgeCollectionId(context);
    }

    public String getCurLearnMethodId(Context context) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? null : theLearnRecordLogic.getCurLearnMethodId(context);
    }

    /**
     * The component path comes back as the record logic gives it; null without a record logic.
     */
    public List<String> getCurLearnComponentIds(Context context) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? null : theLearnRecordLogic.getCurLearnComponentIds(context);
    }

    /**
     * -1 is the fallback when no record logic exists.
     */
    public int getCurLearnLessonId(Context context) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? -1 : theLearnRecordLogic.getCurLearnLessonId(context);
    }

    /**
     * Switches the learn subject and refreshes dependent lists in two phases. Learn phase: only if
     * the subject differs from the current learn subject, write it with setCurKnowledgeSubjectId
     * and, on success, reload the learn words of the current lesson. Exercise phase: if the
     * subject also differs from the current exercise subject and nothing has failed, reload
     * exercise words and then lesson exercises; no separate exercise-side write is made. Example:
     * a subject already current on both sides returns true with no reload; a failed write returns
     * false and skips the exercise reload.
     */
    public boolean setCurLearnKnowledgeSubjectIdById(Context context, String knowledgeSubjectId) {
        boolean ret = false;
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            return ret;
        }
        // Starts as success so that an unchanged subject, which needs no write, reports true.
        ret = true;

        //learn
        if (!theLearnRecordLogic.isCurLearnKnowledgeSubject(context, knowledgeSubjectId)) {
            // The result of this write decides both whether learn words are reloaded here and
            // whether the exercise phase below may run.
            ret = theLearnRecordLogic.setCurKnowledgeSubjectId(context, knowledgeSubjectId);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    // Reloaded only after a successful write so the word list is rebuilt from the
                    // new record values rather than the old ones.
                    theEnglishWordKnowledgeCollectionLogic.loadCurLearnEnglishWordsInCurLesson(context);
                }
            }
        }
        //exercise
        if (!theLearnRecordLogic.isCurExerciseKnowledgeSubject(context, knowledgeSubjectId) && ret) {
            // Reached when the exercise subject differs and ret is true;
            // isCurExerciseKnowledgeSubject is evaluated before ret, so the record is queried even
            // when ret is already false.
            EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
            if (theEnglishWordKnowledgeCollectionLogic != null) {
                theEnglishWordKnowledgeCollectionLogic.loadCurExerciseEnglishWordsInCurLesson(context);
            }
            // Exercise words first, then lesson exercises: every setter in this class keeps this
            // order.
            EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
            if (theEnglishWordExerciseLogic != null) {
                theEnglishWordExerciseLogic.loadCurLessonExercises(context);
            }
        }

        return ret;
    }

    /**
     * Learn and exercise phases are independent here: each checks its own side of the record and
     * each writes with the same setCurKnowledgeCollectionId call. ret is overwritten by each
     * write, so the result is that of the last write performed. Example: learn side differs and
     * its write fails, exercise side already current, result false; if the exercise side also
     * differs and its write succeeds, result true despite the earlier failure.
     */
    public boolean setCurLearnKnowledgeCollectionIdById(Context context, String knowledgeCollectionId) {
        boolean ret = false;
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            return ret;
        }
        ret = true;

        //学习
        if (!theLearnRecordLogic.isCurLearnKnowledgeCollection(context, knowledgeCollectionId)) {
            // On success only the learn word list is reloaded; the exercise lists wait for the
            // phase below.
            ret = theLearnRecordLogic.setCurKnowledgeCollectionId(context, knowledgeCollectionId);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    theEnglishWordKnowledgeCollectionLogic.loadCurLearnEnglishWordsInCurLesson(context);
                }
            }
        }
        //练习
        if (!theLearnRecordLogic.isCurExerciseKnowledgeCollection(context, knowledgeCollectionId)) {
            // Unlike the subject setter, this phase does not depend on the learn phase's result;
            // when both sides differ, setCurKnowledgeCollectionId is called twice with the same
            // id.
            ret = theLearnRecordLogic.setCurKnowledgeCollectionId(context, knowledgeCollectionId);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    // Exercise words and lesson exercises are rebuilt only after a successful
                    // write.
                    theEnglishWordKnowledgeCollectionLogic.loadCurExerciseEnglishWordsInCurLesson(context);
                }
                EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
                if (theEnglishWordExerciseLogic != null) {
                    theEnglishWordExerciseLogic.loadCurLessonExercises(context);
                }
            }
        }

        return ret;
    }

    /**
     * Resolves a display name to a collection within the given subject, then switches by its id
     * through setCurLearnKnowledgeCollectionIdById. Returns false when no record logic exists or
     * no collection in that subject carries the name; the record is then left unchanged.
     */
    public boolean setCurLearnKnowledgeCollectionIdByDisplayName(
            Context       context,
            String        knowledgeSubjectId,
            String        knowledgeCollectionDisplayName) {
        boolean ret = false;

        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic != null) {
            // The lookup goes through the collection logic, so a missing collection logic also
            // yields null here and hence false.
            KnowledgeCollection theKnowledgeCollection = getKnowledgeCollectionByDisplayName(context, knowledgeSubjectId, knowledgeCollectionDisplayName);
            if (theKnowledgeCollection != null) {
                String knowledgeCollectionId = theKnowledgeCollection.getId();
                ret = setCurLearnKnowledgeCollectionIdById(context, knowledgeCollectionId);
            }
        }

        return ret;
    }

    /**
     * Methods are looked up as KnowledgeCollection objects through the same display-name search
     * used for collections. Unlike the collection version, a name that matches nothing does not
     * stop the call: methodId becomes null and is still compared and written on both sides, with
     * the handling of null left to the learn record logic. Learn and exercise sides use their own
     * setters, and ret ends as the result of the last write made, or true if neither side changed.
     */
    public boolean setCurLearnMethodIdByDisplayName(
            Context       context,
            String        knowledgeSubjectId,
            String        methodDisplayName) {
        boolean ret = false;

        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            return ret;
        }

        KnowledgeCollection theMethod = getKnowledgeCollectionByDisplayName(context, knowledgeSubjectId, methodDisplayName);
        // null when no method carries the display name.
        String methodId = theMethod != null ? theMethod.getId() : null;

        ret = true;
        //学习部分
        if (!theLearnRecordLogic.isCurLearnMethod(context, methodId)) {
            // Learn side only; the exercise method is written separately below with
            // setCurExerciseMethodId.
            ret = theLearnRecordLogic.setCurLearnMethodId(context, methodId);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    theEnglishWordKnowledgeCollectionLogic.loadCurLearnEnglishWordsInCurLesson(context);
                }
            }
        }
        //练习部分
        if (!theLearnRecordLogic.isCurExerciseMethod(context, methodId)) {
            // Overwrites ret, so a failed learn-side write is no longer reported if this write
            // succeeds.
            ret = theLearnRecordLogic.setCurExerciseMethodId(context, methodId);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    theEnglishWordKnowledgeCollectionLogic.loadCurExerciseEnglishWordsInCurLesson(context);
                }

                EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
                if (theEnglishWordExerciseLogic != null) {
                    theEnglishWordExerciseLogic.loadCurLessonExercises(context);
                }
            }
        }

        return ret;
    }

    /**
     * Sets the component path, the same kind of id path that getFirstSiblingComponent walks, where
     * dropping the last id gives the parent. The learn side and then the exercise side are each
     * written only when they differ, and the matching lists are reloaded after each successful
     * write. The result is that of the last write made, or true when both sides already match.
     */
    public boolean setCurLearnComponentIds(Context context, List<String> componentIds) {
        boolean ret = false;
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            return ret;
        }
        ret = true;

        //学习部分
        if (!theLearnRecordLogic.isCurLearnComponentIds(context, componentIds)) {
            // Learn-side write; on success only the learn word list is reloaded.
            ret = theLearnRecordLogic.setCurLearnComponentIds(context, componentIds);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    theEnglishWordKnowledgeCollectionLogic.loadCurLearnEnglishWordsInCurLesson(context);
                }
            }
        }
        //练习部分
        if (!theLearnRecordLogic.isCurExerciseComponentIds(context, componentIds)) {
            // Exercise-side write with its own setter; its result replaces the learn-side result
            // in ret.
            ret = theLearnRecordLogic.setCurExerciseComponentIds(context, componentIds);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    theEnglishWordKnowledgeCollectionLogic.loadCurExerciseEnglishWordsInCurLesson(context);
                }
                EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
                if (theEnglishWordExerciseLogic != null) {
                    theEnglishWordExerciseLogic.loadCurLessonExercises(context);
                }
            }
        }

        return ret;
    }

    /**
     * Same two-phase pattern for the lesson id: the learn side is written with setCurLearnLessonId
     * and followed by a learn-word reload; the exercise side is written with
     * setCurExerciseLessonId and followed by exercise-word and exercise reloads. Each phase runs
     * only when its side differs from lessonId.
     */
    public boolean setCurLearnLessonId(Context context, int lessonId) {
        boolean ret = false;
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            return ret;
        }
        ret = true;

        //学习部分
        if (!theLearnRecordLogic.isCurLearnLesson(context, lessonId)) {
            ret = theLearnRecordLogic.setCurLearnLessonId(context, lessonId);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    theEnglishWordKnowledgeCollectionLogic.loadCurLearnEnglishWordsInCurLesson(context);
                }
            }
        }
        //练习部分
        if (!theLearnRecordLogic.isCurExerciseLesson(context, lessonId)) {
            // ret takes this result when the exercise lesson changed, replacing the learn-side
            // result.
            ret = theLearnRecordLogic.setCurExerciseLessonId(context, lessonId);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    theEnglishWordKnowledgeCollectionLogic.loadCurExerciseEnglishWordsInCurLesson(context);
                }
                EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
                if (theEnglishWordExerciseLogic != null) {
                    theEnglishWordExerciseLogic.loadCurLessonExercises(context);
                }
            }
        }

        return ret;
    }

    /**
     * Moves only the position inside the current lesson; no word or exercise list is reloaded.
     */
    public boolean setCurLearnKnowledgeIndexInLesson(Context context, int knowledgeIndexInLesson) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? false : theLearnRecordLogic.setCurLearnKnowledgeIndexInLesson(context, knowledgeIndexInLesson);
    }

    /**
     * Records the learned flag for a word in the current lesson and, when learned is true, also
     * marks it remembered in the mastery data under the current learn subject and collection. The
     * mastery call sits before "&& ret", so it runs even if the record write failed; the result is
     * true only when both succeed. Example: record write false and mastery true gives false.
     * Setting learned to false updates only the record and returns its result.
     */
    public boolean setKnowledgeInCurLessonLearned(Context context, String knowledgeId, String knowledgeName, boolean learned) {
        boolean ret = false;
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            return ret;
        }

        ret = theLearnRecordLogic.setKnowledgeInCurLessonLearned(context, knowledgeId, knowledgeName, learned);
        KnowledgeMasteryLogic theKnowledgeMasteryLogic = getKnowledgeMasteryLogic(context);
        if (learned && theKnowledgeMasteryLogic != null) {
            // Read after the record write; these ids come from the learn side of the record, not
            // the exercise side.
            String curKnowledgeSubjectId = getCurLearnKnowledgeSubjectId(context);
            String curKnowledgeCollectionId = getCurLearnKnowledgeCollectionId(context);
            ret = theKnowledgeMasteryLogic.updateKnowledgeAsRemembered(context, curKnowledgeSubjectId, curKnowledgeCollectionId, knowledgeId) && ret;
        }

        return ret;
    }

    /**
     * 0 when no exercise logic; otherwise the value is computed by the exercise logic.
     */
    public float getCurLessonExerciseAccuracy(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? 0 : theEnglishWordExerciseLogic.getCurLessonExerciseAccuracy(context);
    }

    /**
     * Forwarded without a context; false when no exercise logic exists.
     */
    public boolean resetExercisedIdsThisTime(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? false : theEnglishWordExerciseLogic.resetExercisedIdsThisTime();
    }

    /**
     * Records one exercise outcome for a word in the current lesson; word and exerciseId are
     * passed through as given, and false is returned without an exercise logic.
     */
    public boolean setKnowledgeInCurLessonExercised(
            Context context,
            String  knowledgeId,
            String  word,
            String  exerciseId,
            boolean exercisePassed) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? false :
                theEnglishWordExerciseLogic.setKnowledgeInCurLessonExercised(context, knowledgeId, word, exerciseId, exercisePassed);
    }

    /**
     * -1 marks a missing record logic.
     */
    public int getCurKnowledgeNumInLesson(Context context) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? -1 : theLearnRecordLogic.getCurKnowledgeNumInLesson(context);
    }

    /**
     * Exercise-only switch of the collection: when the exercise collection differs, writes it
     * through setCurKnowledgeCollectionId, the same call the learn setter uses, then reloads
     * exercise words and lesson exercises. The learn word list is not reloaded here. Returns true
     * when no change was needed and false without a record logic.
     */
    public boolean setCurExerciseKnowledgeCollectionIdById(Context context, String knowledgeCollectionId) {
        boolean ret = false;
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            return ret;
        }
        ret = true;

        //练习
        if (!theLearnRecordLogic.isCurExerciseKnowledgeCollection(context, knowledgeCollectionId)) {
            ret = theLearnRecordLogic.setCurKnowledgeCollectionId(context, knowledgeCollectionId);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    theEnglishWordKnowledgeCollectionLogic.loadCurExerciseEnglishWordsInCurLesson(context);
                }
                EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
                if (theEnglishWordExerciseLogic != null) {
                    theEnglishWordExerciseLogic.loadCurLessonExercises(context);
                }
            }
        }

        return ret;
    }

    /**
     * Display-name front for setCurExerciseKnowledgeCollectionIdById; false if the record logic is
     * missing or the name matches no collection in the subject.
     */
    public boolean setCurExerciseKnowledgeCollectionIdByDisplayName(
            Context       context,
            String        knowledgeSubjectId,
            String        knowledgeCollectionDisplayName) {
        boolean ret = false;

        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic != null) {
            KnowledgeCollection theKnowledgeCollection = getKnowledgeCollectionByDisplayName(context, knowledgeSubjectId, knowledgeCollectionDisplayName);
            if (theKnowledgeCollection != null) {
                String knowledgeCollectionId = theKnowledgeCollection.getId();
                ret = setCurExerciseKnowledgeCollectionIdById(context, knowledgeCollectionId);
            }
        }

        return ret;
    }

    /**
     * Exercise-only counterpart of setCurLearnComponentIds, writing with
     * setCurExerciseComponentIds; learn words are not reloaded.
     */
    public boolean setCurExerciseComponentIds(Context context, List<String> componentIds) {
        boolean ret = false;
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            return ret;
        }
        ret = true;

        //练习
        if (!theLearnRecordLogic.isCurExerciseComponentIds(context, componentIds)) {
            ret = theLearnRecordLogic.setCurExerciseComponentIds(context, componentIds);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    theEnglishWordKnowledgeCollectionLogic.loadCurExerciseEnglishWordsInCurLesson(context);
                }
                EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
                if (theEnglishWordExerciseLogic != null) {
                    theEnglishWordExerciseLogic.loadCurLessonExercises(context);
                }
            }
        }

        return ret;
    }

    /**
     * Exercise-only counterpart of setCurLearnLessonId, writing with setCurExerciseLessonId and
     * reloading only the exercise lists.
     */
    public boolean setCurExerciseLessonId(Context context, int lessonId) {
        boolean ret = false;
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        if (theLearnRecordLogic == null) {
            return ret;
        }
        ret = true;

        //练习
        if (!theLearnRecordLogic.isCurExerciseLesson(context, lessonId)) {
            ret = theLearnRecordLogic.setCurExerciseLessonId(context, lessonId);
            if (ret) {
                EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
                if (theEnglishWordKnowledgeCollectionLogic != null) {
                    theEnglishWordKnowledgeCollectionLogic.loadCurExerciseEnglishWordsInCurLesson(context);
                }
                EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
                if (theEnglishWordExerciseLogic != null) {
                    theEnglishWordExerciseLogic.loadCurLessonExercises(context);
                }
            }
        }

        return ret;
    }

    /**
     * Moves the exercise position in the lesson without reloading any list.
     */
    public boolean setCurExerciseIndexInLesson(Context context, int knowledgeIndexInLesson) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? false : theLearnRecordLogic.setCurExerciseIndexInLesson(context, knowledgeIndexInLesson);
    }

    /**
     * showPassed is forwarded unchanged; false when no record logic.
     */
    public boolean setExerciseIdsForReviewLessons(Context context, boolean showPassed) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? false : theLearnRecordLogic.setExerciseIdsForReviewLessons(context, showPassed);
    }

    /**
     * Returns the record logic's map from Integer keys to lists of strings for the given
     * collection and component path; null when no record logic.
     */
    public Map<Integer, List<String>> getExercisedLessons(Context context, String knowledgeCollectionId, List<String> knowledgeComponentIds) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? null : theLearnRecordLogic.getExercisedLessons(context, knowledgeCollectionId, knowledgeComponentIds);
    }

    /**
     * false when no exercise logic, so a missing logic reads as "not finished".
     */
    public boolean curLessonExercisesFinished(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? false : theEnglishWordExerciseLogic.curLessonExercisesFinished(context);
    }

    /**
     * Same fallback as curLessonExercisesFinished, at component level.
     */
    public boolean curComponentExercisesFinished(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? false : theEnglishWordExerciseLogic.curComponentExercisesFinished(context);
    }


    /**
     * Public lazy getter: KnowledgeMasteryLogic.getInstance is called only while the field is
     * null, so a value set through setKnowledgeMasteryLogic is kept.
     */
    public KnowledgeMasteryLogic getKnowledgeMasteryLogic(Context context) {
        if (knowledgeMasteryLogic == null) {
            knowledgeMasteryLogic = KnowledgeMasteryLogic.getInstance(context);
        }
        return knowledgeMasteryLogic;
    }

    /**
     * Replaces the mastery logic used by every mastery call in this class. Passing null clears it,
     * and the next getKnowledgeMasteryLogic call fetches the shared instance again.
     */
    public void setKnowledgeMasteryLogic(KnowledgeMasteryLogic logic) {
        knowledgeMasteryLogic = logic;
    }

    /**
     * Recomputes a word's mastery from its exercises. Subject id, collection id, word, its
     * basicInfo and its knowledgeId must all be non-null and non-empty, else false with no work.
     * Exercise info is loaded on demand, then the total is the size of the word's exercise list
     * and the passed count comes from the exercise logic. Example: a word with 5 exercises of
     * which 3 passed is reported to the mastery logic as total 5, passed 3. Returns false when the
     * exercise list is null or either logic is missing.
     */
    public boolean updateKnowledgeMastery(
            Context     context,
            String      knowledgeSubjectId,
            String      knowledgeCollectionId,
            EnglishWord englishWord) {
        boolean ret = false;
        if (knowledgeSubjectId == null || knowledgeSubjectId.equals("")) {
            return ret;
        }
        if (knowledgeCollectionId == null || knowledgeCollectionId.equals("")) {
            return ret;
        }

        if (englishWord == null || englishWord.basicInfo == null
            || englishWord.basicInfo.knowledgeId == null
            || englishWord.basicInfo.knowledgeId.equals("")) {
            return ret;
        }

        //Load Exercise
        if (!englishWord.exerciseInfoLoaded) {
            // Its return value is ignored; the exercise list check below decides whether to go on.
            loadEnglishWordExerciseInfo(context, englishWord);
        }

        //get total exercised and passed exercise number from these loaded exercises
        if (englishWord != null && englishWord.exerciseInfo.exercises != null) {
            EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
            if (theEnglishWordExerciseLogic != null) {
                // The total counts every loaded exercise of the word, passed or not.
                int totalExerciseNum = englishWord.exerciseInfo.exercises.size();
                int passedExerciseNum = theEnglishWordExerciseLogic.getPassedExerciseNum(context, englishWord);

                KnowledgeMasteryLogic theKnowledgeMasteryLogic = getKnowledgeMasteryLogic(context);
                if (theKnowledgeMasteryLogic != null) {
                    // The mastery update's result becomes the method's result.
                    ret = theKnowledgeMasteryLogic.updateKnowledgeMastery(
                            context, knowledgeSubjectId, knowledgeCollectionId,
                            englishWord.basicInfo.knowledgeId, totalExerciseNum, passedExerciseNum);
                }
            }
        }

        return ret;
    }

    /**
     * Mastery counters: -1 is the fallback when no mastery logic exists; the counts themselves
     * come from the mastery logic.
     */
    public int getReviewedNum(Context context) {
        KnowledgeMasteryLogic theKnowledgeMasteryLogic = getKnowledgeMasteryLogic(context);
        return theKnowledgeMasteryLogic == null ? -1 : theKnowledgeMasteryLogic.getReviewedNum(context);
    }

    public int getToReviewNum(Context context) {
        KnowledgeMasteryLogic theKnowledgeMasteryLogic = getKnowledgeMasteryLogic(context);
        return theKnowledgeMasteryLogic == null ? -1 : theKnowledgeMasteryLogic.getToReviewNum(context);
    }

    /**
     * Same -1 fallback for the overall learn totals.
     */
    public int getTotalToLearnNum(Context context) {
        KnowledgeMasteryLogic theKnowledgeMasteryLogic = getKnowledgeMasteryLogic(context);
        return theKnowledgeMasteryLogic == null ? -1 : theKnowledgeMasteryLogic.getTotalToLearnNum(context);
    }

    public int getTotalLearnedNum(Context context) {
        KnowledgeMasteryLogic theKnowledgeMasteryLogic = getKnowledgeMasteryLogic(context);
        return theKnowledgeMasteryLogic == null ? -1 : theKnowledgeMasteryLogic.getTotalLearnedNum(context);
    }

    /**
     * Same -1 fallback for the day's figures.
     */
    public int getTodayToLearnNum(Context context) {
        KnowledgeMasteryLogic theKnowledgeMasteryLogic = getKnowledgeMasteryLogic(context);
        return theKnowledgeMasteryLogic == null ? -1 : theKnowledgeMasteryLogic.getTodayToLearnNum(context);
    }

    public int getTodayLearnedNum(Context context) {
        KnowledgeMasteryLogic theKnowledgeMasteryLogic = getKnowledgeMasteryLogic(context);
        return theKnowledgeMasteryLogic == null ? -1 : theKnowledgeMasteryLogic.getTodayLearnedNum(context);
    }

    /**
     * Catalogue lookups from here on go to the English-word collection logic and return null,
     * false or -1 when it is missing.
     */
    public List<KnowledgeSubject> getKnowledgeSubjects(Context context) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getKnowledgeSubjects(context);
    }

    /**
     * One subject by id; null when no collection logic.
     */
    public KnowledgeSubject getKnowledgeSubject(Context context, String knowledgeSubjectId) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getKnowledgeSubject(context, knowledgeSubjectId);
    }

    public List<KnowledgeCollection> getKnowledgeCollections(Context context, String knowledgeSubjectId) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getKnowledgeCollections(context, knowledgeSubjectId);
    }

    public List<KnowledgeCollection> getUserDefinedKnowledgeCollections(Context context, String knowledgeSubjectId) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getUserDefinedKnowledgeCollections(context, knowledgeSubjectId);
    }

    /**
     * Fetched with getMethodKnowledgeCollections, so methods come back as KnowledgeCollection
     * objects.
     */
    public List<KnowledgeCollection> getMethods(Context context, String knowledgeSubjectId) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getMethodKnowledgeCollections(context, knowledgeSubjectId);
    }

    /**
     * method is passed as a KnowledgeCollection; the collection logic limits the result to the
     * current collection.
     */
    public List<EnglishWord> getSolvableKnowledgesUnderMethodInCurKnowledgeCollection(
            Context             context,
            KnowledgeCollection method) {
        EnglishWordKnowledgeCollectionLogic theKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theKnowledgeCollectionLogic == null ? null : theKnowledgeCollectionLogic.getSolvableKnowledgesUnderMethodInCurKnowledgeCollection(context, method);
    }

    /**
     * -1 when no collection logic.
     */
    public int getSolvableKnowledgeNumUnderMethodInCurKnowledgeCollection(
            Context             context,
            KnowledgeCollection method) {
        EnglishWordKnowledgeCollectionLogic theKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theKnowledgeCollectionLogic == null ? -1 : theKnowledgeCollectionLogic.getSolvableKnowledgeNumUnderMethodInCurKnowledgeCollection(context, method);
    }

    /**
     * User-defined collection edits; each returns false when the collection logic is missing,
     * otherwise that logic's result.
     */
    public boolean addUserDefinedKnowledgeCollection(
            Context context,
            String  knowledgeSubjectId,
            String  newKnowledgeCollectionName) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.addUserDefinedKnowledgeCollection(context, knowledgeSubjectId, newKnowledgeCollectionName);
    }

    public boolean renameUserDefinedKnowledgeCollection(
            Context context,
            String  knowledgeSubjectId,
            String  knowledgeCollectionId,
            String  newKnowledgeCollectionName) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.renameUserDefinedKnowledgeCollection(context, knowledgeSubjectId, knowledgeCollectionId, newKnowledgeCollectionName);
    }

    /**
     * Takes a list of ids so several collections can be deleted in one call.
     */
    public boolean deleteUserDefinedKnowledgeCollection(
            Context      context,
            String       knowledgeSubjectId,
            List<String> knowledgeCollectionIds) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.deleteUserDefinedKnowledgeCollection(context, knowledgeSubjectId, knowledgeCollectionIds);
    }

    /**
     * Looks a collection up by id inside the given subject; null when no collection logic.
     */
    public KnowledgeCollection getKnowledgeCollectionById(Context context, String knowledgeSubjectId, String knowledgeCollectionId) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getKnowledgeCollectionById(context, knowledgeSubjectId, knowledgeCollectionId);
    }

    /**
     * Used by the by-display-name setters; the matching rules belong to the collection logic.
     */
    public KnowledgeCollection getKnowledgeCollectionByDisplayName(Context context, String knowledgeSubjectId, String knowledgeCollectionDisplayName) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getKnowledgeCollectionByDisplayName(context, knowledgeSubjectId, knowledgeCollectionDisplayName);
    }

    /**
     * Fills in detail of the system-defined collection object passed in; false when no collection
     * logic.
     */
    public boolean loadSystemDefinedKnowledgeCollectionDetail(Context context, KnowledgeCollection knowledgeCollection) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.loadSystemDefinedKnowledgeCollectionDetail(context, knowledgeCollection);
    }

    /**
     * Reads the learn-side current collection; the sibling lookups below resolve components
     * against this collection.
     */
    public KnowledgeCollection getCurKnowledgeCollection(Context context) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getCurLearnKnowledgeCollection(context);
    }

    /**
     * null when there is no current collection.
     */
    public String getCurKnowledgeCollectionDisplayName(Context context) {
        KnowledgeCollection curKnowledgeCollection = getCurKnowledgeCollection(context);
        return curKnowledgeCollection == null ? null : curKnowledgeCollection.getDisplayName();
    }

    /**
     * Names of user-defined collections in the subject; null when no collection logic.
     */
    public List<String> getUserDefinedKnowledgeCollectionNames(Context context, String knowledgeSubjectId) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getUserDefinedKnowledgeCollectionNames(context, knowledgeSubjectId);
    }

    /**
     * Review info comes from the mastery logic rather than the collection logic.
     */
    public boolean loadKnowledgeCollectionReviewInfo(
            Context             context,
            KnowledgeCollection knowledgeCollection) {
        KnowledgeMasteryLogic theKnowledgeMasteryLogic = getKnowledgeMasteryLogic(context);
        return theKnowledgeMasteryLogic == null ? false : theKnowledgeMasteryLogic.loadKnowledgeCollectionReviewInfo(context, knowledgeCollection);
    }

    /**
     * Selection state lives in the collection logic, the same object behind
     * resetKnowledgeStatusOfSelection and updateKnowledgeStatusOfSelection; the target collection
     * is named by display name.
     */
    public boolean addSelectedWordsToUserDefinedKnowledgeCollection(
            Context context,
            String  knowledgeSubjectId,
            String  knowledgeCollectionDisplayName) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.addSelectedWordsToUserDefinedKnowledgeCollection(context, knowledgeSubjectId, knowledgeCollectionDisplayName);
    }

    /**
     * false when no collection logic.
     */
    public boolean addEnglishWordAsNewWord(Context context, String knowledgeSubjectId, String knowledgeId) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.addEnglishWordAsNewWord(context, knowledgeSubjectId, knowledgeId);
    }

    public boolean resetKnowledgeStatusOfSelection(Context context) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.resetKnowledgeStatusOfSelection(context);
    }

    /**
     * toBeSelected is forwarded with the word; false when no collection logic.
     */
    public boolean updateKnowledgeStatusOfSelection(Context context, EnglishWord englishWord, boolean toBeSelected) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.updateKnowledgeStatusOfSelection(context, englishWord, toBeSelected);
    }

    /**
     * context is used only to fetch the collection logic; the lookup itself gets just the
     * collection and the id path.
     */
    public KnowledgeCollection.KnowledgeCollectionComponent getKnowledgeCollectionComponentById(
            Context                                        context,
            KnowledgeCollection                            knowledgeCollection,
            List<String>                                   curComponentIds) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getKnowledgeCollectionComponentById(knowledgeCollection, curComponentIds);
    }

    /**
     * Despite its name, returns the sibling that directly follows the given component under the
     * same parent in the current learn collection, or null. The full id path finds the component,
     * a copy with its last id removed finds the parent, then the parent's children are scanned.
     * Example: path [a, b, c] with parent [a, b] holding children c, d, e returns d; if c is the
     * last child the result is null. The path must be non-null with at least one id, since the
     * copy and remove(size() - 1) need one.
     */
    public KnowledgeCollection.KnowledgeCollectionComponent getFirstSiblingComponent(
            Context      context,
            List<String> knowledgeComponentIds) {
        KnowledgeCollection.KnowledgeCollectionComponent firstSiblingComponent = null;
        KnowledgeCollection curKnowledgeCollection = getCurKnowledgeCollection(context);
        KnowledgeCollection.KnowledgeCollectionComponent theKnowledgeComponent = getKnowledgeCollectionComponentById(context, curKnowledgeCollection, knowledgeComponentIds);
        // Copied into a new list so removing the last id does not change the caller's path.
        List<String> parentComponentIds = new LinkedList<String>(knowledgeComponentIds);
        parentComponentIds.remove(parentComponentIds.size() - 1);

        KnowledgeCollection.KnowledgeCollectionComponent parentKnowledgeComponent = getKnowledgeCollectionComponentById(context, curKnowledgeCollection, parentComponentIds);
        // Any missing piece (no parent, a parent with no children, or an unresolved component)
        // ends the search with null.
        if (parentKnowledgeComponent == null
            || parentKnowledgeComponent.subComponents == null
            || parentKnowledgeComponent.subComponents.size() <= 0
            || theKnowledgeComponent == null) {
            return firstSiblingComponent;
        }
        boolean foundTheComponent = false;
        for (KnowledgeCollection.KnowledgeCollectionComponent subComponent : parentKnowledgeComponent.subComponents) {
            // Children that are null or have a null id are skipped both when looking for the match
            // and when picking the next sibling. Example: children c, null, d with current c
            // returns d.
            if (subComponent == null || subComponent.id == null) {
                continue;
            }
            // Checked before the id test, so the child after the first match is returned; with
            // duplicate ids the first match wins.
            if (foundTheComponent) {
                firstSiblingComponent = subComponent;
                break;
            }
            if (subComponent.id.equals(theKnowledgeComponent.id)) {
                foundTheComponent = true;
            }
        }
        return firstSiblingComponent;
    }

    /**
     * Same search as getFirstSiblingComponent but returns the next sibling's id path: the parent
     * path plus the sibling's id. Example: [a, b, c] with children c, d, e under [a, b] gives [a,
     * b, d]; a last child gives null. The same non-empty precondition holds for the input path.
     */
    public List<String> getFirstSiblingComponentIds(
            Context      context,
            List<String> curKnowledgeComponentIds) {
        List<String> firstSiblingComponentIds = null;
        KnowledgeCollection curKnowledgeCollection = getCurKnowledgeCollection(context);
        KnowledgeCollection.KnowledgeCollectionComponent firstSiblingComponent = null;
        KnowledgeCollection.KnowledgeCollectionComponent theKnowledgeComponent = getKnowledgeCollectionComponentById(context, curKnowledgeCollection, curKnowledgeComponentIds);
        List<String> parentComponentIds = new LinkedList<String>(curKnowledgeComponentIds);
        parentComponentIds.remove(parentComponentIds.size() - 1);

        KnowledgeCollection.KnowledgeCollectionComponent parentKnowledgeComponent = getKnowledgeCollectionComponentById(context, curKnowledgeCollection, parentComponentIds);
        if (parentKnowledgeComponent == null
                || parentKnowledgeComponent.subComponents == null
                || parentKnowledgeComponent.subComponents.size() <= 0
                || theKnowledgeComponent == null) {
            return firstSiblingComponentIds;
        }
        boolean foundTheComponent = false;
        for (KnowledgeCollection.KnowledgeCollectionComponent subComponent : parentKnowledgeComponent.subComponents) {
            if (subComponent == null || subComponent.id == null) {
                continue;
            }
            if (foundTheComponent) {
                firstSiblingComponent = subComponent;
                // A fresh list, so the caller's path and the returned path are separate lists.
                firstSiblingComponentIds = new LinkedList<>(parentComponentIds);
                firstSiblingComponentIds.add(firstSiblingComponent.id);
                break;
            }
            if (subComponent.id.equals(theKnowledgeComponent.id)) {
                foundTheComponent = true;
            }
        }
        return firstSiblingComponentIds;
    }

    /**
     * Component getters for the learn and exercise positions at three depths; each is null when no
     * collection logic.
     */
    public KnowledgeCollection.KnowledgeCollectionComponent getParentParentLearnKnowledgeCollectionComponent(Context context) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getParentParentLearnKnowledgeCollectionComponent(context);
    }

    public KnowledgeCollection.KnowledgeCollectionComponent getParentLearnKnowledgeCollectionComponent(Context context) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getParentLearnKnowledgeCollectionComponent(context);
    }

    public KnowledgeCollection.KnowledgeCollectionComponent getCurLearnKnowledgeCollectionComponent(Context context) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getCurLearnKnowledgeCollectionComponent(context);
    }

    /**
     * Exercise-side counterparts of the learn component getters above.
     */
    public KnowledgeCollection.KnowledgeCollectionComponent getParentParentExerciseKnowledgeCollectionComponent(Context context) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getParentParentExerciseKnowledgeCollectionComponent(context);
    }

    public KnowledgeCollection.KnowledgeCollectionComponent getParentExerciseKnowledgeCollectionComponent(Context context) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getParentExerciseKnowledgeCollectionComponent(context);
    }

    public KnowledgeCollection.KnowledgeCollectionComponent getCurExerciseKnowledgeCollectionComponent(Context context) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getCurExerciseKnowledgeCollectionComponent(context);
    }

    /**
     * false when no collection logic.
     */
    public boolean doesComponentCompleted(Context context, KnowledgeCollection knowledgeCollection, List<String> componentIds) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.doesComponentCompleted(context, knowledgeCollection, componentIds);
    }

    /**
     * Delegates with lessonNo and the component path as given; null when no collection logic.
     */
    public List<EnglishWord> getLessonWordsViaKnowledgeCollectionId(
            Context      context,
            String       knowledgeSubjectId,
            String       knowledgeCollectionId,
            List<String> componentIds,
            int          lessonNo) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getLessonWordsViaKnowledgeCollectionId(context, knowledgeSubjectId,
                knowledgeCollectionId, componentIds, lessonNo);
    }

    /**
     * Counts units under the parent of the current learn component. A null component or null
     * lessons list gives 0; a non-empty lessons list gives its size; only a non-null but empty
     * lessons list falls through to counting subComponents. Example: lessons empty with 4
     * subComponents gives 4; lessons null with 4 subComponents gives 0.
     */
    public int getLessonNumInLastComponent(Context context) {
        int lessonNum = 0;
        KnowledgeCollection.KnowledgeCollectionComponent lastComponent = getParentLearnKnowledgeCollectionComponent(context);

        if (lastComponent == null || lastComponent.getLessons() == null) {
            return lessonNum;
        } else if (lastComponent.getLessons() != null && lastComponent.getLessons().size() > 0) {
            lessonNum = lastComponent.getLessons().size();
        } else if (lastComponent.subComponents != null && lastComponent.subComponents.size() > 0){
            lessonNum = lastComponent.subComponents.size();
        }

        return lessonNum;
    }

    /**
     * Lessons in the current learn component; 0 when the component or its lessons list is missing.
     * subComponents are not counted here.
     */
    public int getLessonNumInCurComponent(Context context) {
        int lessonNum = 0;
        KnowledgeCollection.KnowledgeCollectionComponent curComponent = getCurLearnKnowledgeCollectionComponent(context);

        if (curComponent != null && curComponent.getLessons() != null) {
            lessonNum = curComponent.getLessons().size();
        }

        return lessonNum;
    }

    /**
     * 0 when no record logic; getPassed is forwarded.
     */
    public int getExercisedLessonNumInCurComponent(Context context, boolean getPassed) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? 0 : theLearnRecordLogic.getExercisedLessonNumInCurComponent(context, getPassed);
    }

    /**
     * Lazy getter for the collection logic; as with the others, a null from getInstance leaves the
     * field null for a retry.
     */
    public EnglishWordKnowledgeCollectionLogic getEnglishWordKnowledgeCollectionLogic(Context context) {
        if (englishWordKnowledgeCollectionLogic == null) {
            englishWordKnowledgeCollectionLogic = EnglishWordKnowledgeCollectionLogic.getInstance(context);
        }
        return englishWordKnowledgeCollectionLogic;
    }

    /**
     * Same value as getCurKnowledgeNumInLesson, read from the learn record.
     */
    public int getCurWordNumInCurLesson(Context context) {
        KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
        return theLearnRecordLogic == null ? -1 : theLearnRecordLogic.getCurKnowledgeNumInLesson(context);
    }

    /**
     * Calls getCurLearnEnglishWordsInCurLesson twice; 0 when the list is null.
     */
    public int getTotalWordNumInCurLesson(Context context) {
        return getCurLearnEnglishWordsInCurLesson(context) == null ? 0 : getCurLearnEnglishWordsInCurLesson(context).size();
    }

    public List<EnglishWord> getCurLearnEnglishWordsInCurLesson(Context context) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getCurLearnEnglishWordsInCurLesson(context);
    }

    /**
     * Takes the learn index from the record and returns the word at that index in the current
     * learn word list, or null outside the range. Example: index 2 in a five-word list gives the
     * third word; index 5 or -1 gives null. The range check calls size() on the list, so the list
     * must be non-null whenever a record logic exists.
     */
    public EnglishWord getCurWordInCurLesson(Context context) {
        EnglishWord word = null;
        KnowledgeLearnRecordLogic theKnowledgeLearnRecordLogic = getLearnRecordLogic(context);

        if (theKnowledgeLearnRecordLogic != null) {
            int knowledgeIndexInLesson = theKnowledgeLearnRecordLogic.getCurLearnKnowledgeIndexInLesson(context);
            if (knowledgeIndexInLesson >= 0 && knowledgeIndexInLesson < getCurLearnEnglishWordsInCurLesson(context).size()) {
                word = getCurLearnEnglishWordsInCurLesson(context).get(knowledgeIndexInLesson);
            }
        }
        return word;
    }

    /**
     * Finds the given word in the current lesson by comparing basicInfo.word strings and stores
     * its position as the learn index. Example: lesson [apple, bear, cat] and the word "bear" sets
     * index 1. Returns false for a null word, an empty or missing list, or no match. Duplicate
     * words resolve to the first; the given word and each list entry need non-null basicInfo.
     */
    public boolean setCurEnglishWordInCurLesson(Context context, EnglishWord curEnglishWord) {
        boolean ret = false;
        if (curEnglishWord == null) {
            return ret;
        }
        List<EnglishWord> curLessonEnglishWords = getCurLearnEnglishWordsInCurLesson(context);
        if (curLessonEnglishWords == null || curLessonEnglishWords.size() <= 0) {
            return ret;
        }

        for (int i = 0; i < curLessonEnglishWords.size(); ++i) {
            EnglishWord englishWord = curLessonEnglishWords.get(i);
            if (englishWord == null || englishWord.basicInfo.word == null) {
                continue;
            }
            // String.equals is case-sensitive, so "Bear" does not match "bear".
            if (curEnglishWord.basicInfo.word.equals(englishWord.basicInfo.word)) {
                KnowledgeLearnRecordLogic theLearnRecordLogic = getLearnRecordLogic(context);
                if (theLearnRecordLogic != null) {
                    // Only the index is written; no word or exercise list is reloaded.
                    ret = theLearnRecordLogic.setCurLearnKnowledgeIndexInLesson(context, i);
                }
                break;
            }
        }

        return ret;
    }

    /**
     * Neighbour navigation by word string, handled wholly by the collection logic; null when it is
     * missing.
     */
    public EnglishWord getPreWord(Context context, String curWord) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getPreWord(context, curWord);
    }

    public EnglishWord getPostWord(Context context, String curWord) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? null : theEnglishWordKnowledgeCollectionLogic.getPostWord(context, curWord);
    }

    /**
     * false when no collection logic; whether the lesson changes is decided there.
     */
    public boolean gotoPreLessonIfNecessary(Context context, String curWord) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.gotoPreLessonIfNecessary(context, curWord);
    }

    public boolean gotoPostLessonIfNecessary(Context context, String curWord) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.gotoPostLessonIfNecessary(context, curWord);
    }

    /**
     * Loads extra info into the given word object; false when no collection logic.
     */
    public boolean loadEnglishWordExtendInfo(Context context, EnglishWord englishWord) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.loadEnglishWordExtendInfo(context, englishWord);
    }

    /**
     * Also used by updateKnowledgeMastery when a word's exercise info is not yet loaded.
     */
    public boolean loadEnglishWordExerciseInfo(Context context, EnglishWord englishWord) {
        EnglishWordKnowledgeCollectionLogic theEnglishWordKnowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        return theEnglishWordKnowledgeCollectionLogic == null ? false : theEnglishWordKnowledgeCollectionLogic.loadEnglishWordExerciseInfo(context, englishWord);
    }

    /**
     * Searches by word after rejecting null or empty input and lowercasing it. Example: "Apple" is
     * searched as "apple".
     */
    public EnglishWord searchWordInKnowledges(Context context, String word) {
        EnglishWord foundWord = null;
        if (word == null || word.equals("")) {
            return foundWord;
        }
        // toLowerCase() without an argument uses the default locale.
        word = word.toLowerCase();

        EnglishWordKnowledgeCollectionLogic knowledgeCollectionLogic = getEnglishWordKnowledgeCollectionLogic(context);
        if (knowledgeCollectionLogic != null) {
            foundWord = knowledgeCollectionLogic.searchWordInKnowledges(context, word);
        }

        return foundWord;
    }

    /**
     * Lazy exercise logic getter; getInstance is called only while the field is null, so a value
     * set through setEnglishWordExerciseLogic is kept.
     */
    public EnglishWordExerciseLogic getEnglishWordExerciseLogic(Context context) {
        if (englishWordExerciseLogic == null) {
            englishWordExerciseLogic = EnglishWordExerciseLogic.getInstance(context);
        }
        return englishWordExerciseLogic;
    }

    /**
     * Replaces the exercise logic for all exercise calls; null makes the next getter call fetch
     * the shared instance again.
     */
    public void setEnglishWordExerciseLogic(EnglishWordExerciseLogic logic) {
        englishWordExerciseLogic = logic;
    }

    /**
     * Exercise navigation: each returns null when no exercise logic exists.
     */
    public EnglishWordExerciseLogic.EnglishWordAndExercisePair getCurExercise(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? null : theEnglishWordExerciseLogic.getCurExercise(context);
    }

    /**
     * false when no exercise logic.
     */
    public boolean hasPreExercise(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? false : theEnglishWordExerciseLogic.hasPreExercise(context);
    }

    public EnglishWordExerciseLogic.EnglishWordAndExercisePair getPreEnglishWordExercise(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? null : theEnglishWordExerciseLogic.getPreEnglishWordExercise(context);
    }

    /**
     * Moves forward through the lesson's exercises as the exercise logic decides; null without it.
     */
    public EnglishWordExerciseLogic.EnglishWordAndExercisePair getNextEnglishWordExercise(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? null : theEnglishWordExerciseLogic.getNextEnglishWordExercise(context);
    }

    /**
     * -1 is the fallback for exercise counts and ids below when no exercise logic exists.
     */
    public int getLessonExercisesTotalNum(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? -1 : theEnglishWordExerciseLogic.getLessonExercisesTotalNum(context);
    }

    public int getCurExerciseLessonId(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? -1 : theEnglishWordExerciseLogic.getCurExerciseLessonId(context);
    }

    /**
     * adjustIfNecessary is forwarded as given; what it adjusts is up to the exercise logic.
     */
    public int getCurExerciseIdInLesson(Context context, boolean adjustIfNecessary) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? -1 : theEnglishWordExerciseLogic.getCurExerciseIdInLesson(context, adjustIfNecessary);
    }

    /**
     * Reads the exercise logic's own current collection, unlike getCurLearnKnowledgeCollectionId,
     * which reads the learn record.
     */
    public String getCurExerciseKnowledgeCollectionId(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? null : theEnglishWordExerciseLogic.getCurExerciseKnowledgeCollectionId(context);
    }

    public List<String> getCurExerciseKnowledgeComponentIds(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? null : theEnglishWordExerciseLogic.getCurExerciseKnowledgeComponentIds(context);
    }

    /**
     * getPassed selects which count is returned; the overload below omits that flag.
     */
    public int getExercisedExerciseNumThisTime(Context context, boolean getPassed) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? -1 : theEnglishWordExerciseLogic.getExercisedExerciseNumThisTime(context, getPassed);
    }
    public int getExercisedExerciseNumThisTime(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? -1 : theEnglishWordExerciseLogic.getExercisedExerciseNumThisTime(context);
    }

    /**
     * EXERCISE_MODE_FOR_EXERCISE_ALL is the mode reported when no exercise logic exists.
     */
    public EnglishWordExerciseLogic.ExerciseMode getExerciseMode(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_ALL : theEnglishWordExerciseLogic.getExerciseMode();
    }

    /**
     * false when no exercise logic.
     */
    public boolean setExerciseMode(Context context, EnglishWordExerciseLogic.ExerciseMode exerciseMode) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? false : theEnglishWordExerciseLogic.setExerciseMode(context, exerciseMode);
    }

    /**
     * Forwarded without a context; false when no exercise logic.
     */
    public boolean reuseCachedExercises(Context context) {
        EnglishWordExerciseLogic theEnglishWordExerciseLogic = getEnglishWordExerciseLogic(context);
        return theEnglishWordExerciseLogic == null ? false : theEnglishWordExerciseLogic.reuseCachedExercises();
    }


    /**
     * Lazy getter for the user logic, cached after the first non-null result.
     */
    public UserLogic getUserLogic(Context context) {
        if (userLogic == null) {
            userLogic = UserLogic.getInstance(context);
        }
        return userLogic;
    }

    /**
     * User operations below return null or false when no user logic can be obtained.
     */
    public UserInfo getUserInfo(Context context, String username) {
        UserLogic theUserLogic = getUserLogic(context);
        return theUserLogic == null ? null : theUserLogic.getUserInfo(context, username);
    }

    public UserInfo getCurUser(Context context) {
        UserLogic theUserLogic = getUserLogic(context);
        return theUserLogic == null ? null : theUserLogic.getCurUser(context);
    }

    /**
     * The user info is passed on as given; false without a user logic.
     */
    public boolean setCurUser(Context context, UserInfo userInfo) {
        UserLogic theUserLogic = getUserLogic(context);
        return theUserLogic == null ? false : theUserLogic.setCurUser(context, userInfo);
    }

    public boolean addUser(Context context, UserInfo userInfo) {
        UserLogic theUserLogic = getUserLogic(context);
        return theUserLogic == null ? false : theUserLogic.addUser(context, userInfo);
    }

    public boolean removeUser(Context context, String username) {
        UserLogic theUserLogic = getUserLogic(context);
        return theUserLogic == null ? false : theUserLogic.removeUser(context, username);
    }

    /**
     * The device id and user info are passed on unchanged; success is reported by the user logic.
     */
    public boolean userRegistration(Context context, String deviceID, UserInfo userInfo) {
        UserLogic theUserLogic = getUserLogic(context);
        return theUserLogic == null ? false : theUserLogic.userRegistration(context, deviceID, userInfo);
    }

    /**
     * Same forwarding for login and, below, logout.
     */
    public boolean userLogin(Context context, String deviceId, UserInfo userInfo) {
        UserLogic theUserLogic = getUserLogic(context);
        return theUserLogic == null ? false : theUserLogic.userLogin(context, deviceId, userInfo);
    }

    public boolean userLogout(Context context, String deviceId, UserInfo userInfo) {
        UserLogic theUserLogic = getUserLogic(context);
        return theUserLogic == null ? false : theUserLogic.userLogout(context, deviceId, userInfo);
    }

    /**
     * The charge code is forwarded with the device id and user info.
     */
    public boolean userCharge(Context context, String deviceId, UserInfo userInfo, String chargeCode) {
        UserLogic theUserLogic = getUserLogic(context);
        return theUserLogic == null ? false : theUserLogic.userCharge(context, deviceId, userInfo, chargeCode);
    }

    /**
     * Reads the user logic's last error without a context; null also when no user logic exists.
     */
    public String getLastErrorOfUserOperation(Context context) {
        UserLogic theUserLogic = getUserLogic(context);
        return theUserLogic == null ? null : theUserLogic.getLastError();
    }
}
