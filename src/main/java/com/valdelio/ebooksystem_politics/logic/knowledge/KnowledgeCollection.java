/*
 * Models a book of knowledge items as a tree of components, each holding numbered lessons that are
 * lists of knowledge ids capped at a per-lesson size. The collection picks its root by mode: a
 * lazily built root in learn mode, a single fixed review component in review mode.
 * getAllKnowledges flattens that root's tree into a cached map of component id to knowledge id to
 * item. That map feeds the knowledge count and the intersection with a method-type collection.
 * Fields carry Gson SerializedName keys for JSON mapping, and getId may rewrite the stored id for
 * user-defined collections on every read.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge;

import com.valdelio.ebooksystem_politics.utils.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class KnowledgeCollection implements Serializable {
    /**
     * Chooses which component getRootComponent hands out: learn mode returns rootComponent and
     * review mode returns the review component.
     */
    public enum Mode {
        MODE_FOR_LEARN,
        MODE_FOR_REVIEW,
    }

    /**
     * Inner, non-static class, so each instance belongs to an enclosing KnowledgeCollection; it
     * fixes its own id, display name and a cap of 10 items per lesson.
     */
    public class ReviewComponent extends KnowledgeCollectionComponent implements Serializable {
        public  ReviewComponent() {
            super();

            id = "knowledge_collection_review_component";
            name = "复习";
            knowledgeNumPerLesson = 10;
        }
    };

    /**
     * Carries only an id; the add and collect methods match items by comparing knowledgeId
     * strings, never by object identity.
     */
    public class KnowledgeInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String knowledgeId = null;
    }

    public enum  ComponentType {
        COMPONENT_TYPE_COMMON,
        COMPONENT_TYPE_WORD_LIST,
        COMPONENT_TYPE_EXAM,
    };

    /**
     * One node of the component tree: lessons hold its own items, parentComponent links upward and
     * subComponents downward for recursive walks.
     */
    public class KnowledgeCollectionComponent implements Serializable {

        /**
         * Returns false only for a null argument; every other path, including a duplicate that is
         * not added, returns true.
         */
        public boolean addKnowledgeInfoToLessons(KnowledgeInfo knowledgeInfo) {
            boolean result = false;

            do {
                if (knowledgeInfo == null) {
                    break;
                }

                boolean should_add = true;

                // Duplicate scan over every lesson, so an id already in any lesson blocks a second
                // copy anywhere in this component.
                if (getLessons() != null && getLessons().size() > 0) {
                    for (List<KnowledgeInfo> knowledgeInfoList : getLessons().values()) {
                        if (knowledgeInfoList != null && knowledgeInfoList.size() > 0) {
                            for (KnowledgeInfo the_knowledgeInfo : knowledgeInfoList) {
                                // Only stored items with a non-empty id can match, so an incoming
                                // item whose id is null or empty is never treated as a duplicate
                                // and is always appended.
                                if (the_knowledgeInfo != null && the_knowledgeInfo.knowledgeId != null && !the_knowledgeInfo.knowledgeId.equals("")
                                        && the_knowledgeInfo.knowledgeId.equals(knowledgeInfo.knowledgeId)) {
                                    should_add = false;
                                    break;
                                }
                            }

                        }
                    }
                }

                if (!should_add) {
                    result = true;
                    break;
                }

                if (getLessons() == null) {
                    setLessons(new TreeMap<>());
                }

                // Targets the last lesson by taking map size minus one, which assumes keys run
                // 0..n-1 without gaps; with keys {0, 5} it would pick 1, not 5.
                int lessonId = 0;
                if (getLessons().size() > 0) {
                    lessonId = getLessons().size()-1;
                }

                // Creates the target lesson when the map is new or the key is missing or mapped to
                // null, e.g. the first add ever lands in lesson 0.
                if (!getLessons().containsKey(lessonId) || getLessons().get(lessonId) == null) {
                    List<KnowledgeInfo> knowledgeInfoList = new LinkedList<>();
                    getLessons().put(lessonId, knowledgeInfoList);
                }

                List<KnowledgeInfo> _knowledgeInfoList = getLessons().get(lessonId);
                if (_knowledgeInfoList != null)
                {
                    // With the default cap of 10 and lessons {0: 10 items}, lesson 0 is full, so
                    // the else branch opens lesson 1 and the item becomes its first entry.
                    if (_knowledgeInfoList.size() < knowledgeNumPerLesson) {
                        _knowledgeInfoList.add(knowledgeInfo);
                    } else {
                        // Only one step forward is tried; lessons fill strictly in order, so the
                        // next index is expected to be empty or new.
                        ++lessonId;
                        if (!getLessons().containsKey(lessonId) || getLessons().get(lessonId) == null) {
                            List<KnowledgeInfo> knowledgeInfoList = new LinkedList<>();
                            getLessons().put(lessonId, knowledgeInfoList);
                        }

                        _knowledgeInfoList = getLessons().get(lessonId);
                        // If knowledgeNumPerLesson is zero or negative this check also fails, the
                        // item is not stored, an empty lesson is left behind and the method still
                        // reports true.
                        if (_knowledgeInfoList != null && _knowledgeInfoList.size() < knowledgeNumPerLesson) {
                            _knowledgeInfoList.add(knowledgeInfo);
                        }
                    }
                }

                result = true;

            } while (false);

            return result;
        }

        public int getLessonNum() {

            // Counts map entries, so a lesson created but left empty still adds one.
            return getLessons() == null ? 0 : getLessons().size();
        }



        /**
         * Accepts null and always returns true; the do/while wrapper never breaks early.
         */
        public  boolean setExaminationInfo(KnowledgeInfo examinationInfo) {
            boolean result = false;

            do {
                this.examinationInfo = examinationInfo;
                result = true;
            } while (false);

            return result;
        }

        /**
         * Builds the path of names from the top ancestor down to this component, each followed by
         * '#', e.g. root "A", child "B", this "C" gives "A#B#C#" before StringUtil.trim is applied
         * with the same separator. The parentComponent chain must end in null or the walk never
         * stops.
         */
        public  String getFullComponentName() {
            String full_componentName = "";

            do {
                String separator = "#";

                StringBuilder stringBuilder_full_componentName = new StringBuilder();

                List<String> components_names = new LinkedList<>();

                String curName = name;

                // Inserting at index 0 while climbing puts the top ancestor first; null names
                // become empty strings so positions are kept.
                components_names.add(0, curName == null ? "" : curName);

                KnowledgeCollectionComponent curComponent = this;

                while (curComponent.parentComponent != null) {
                    components_names.add(0, curComponent.parentComponent.name == null ? "" : curComponent.parentComponent.name);
                    curComponent = curComponent.parentComponent;
                }

                for (String component_name : components_names) {
                    if (component_name != null) {
                        stringBuilder_full_componentName.append(component_name);
                        stringBuilder_full_componentName.append(separator);
                    }
                }

                full_componentName = stringBuilder_full_componentName.toString();

                full_componentName = StringUtil.trim(full_componentName, separator);

            } while (false);

            return full_componentName;
        }

        public Map<Integer, List<KnowledgeInfo>> getLessons() {
            return lessons;
        }

        public void setLessons(Map<Integer, List<KnowledgeInfo>> lessons) {
            this.lessons = lessons;
        }

        /**
         * Used by collectAllKnowledges as the outer map key, so components sharing an id merge
         * into one entry.
         */
        @SerializedName("component_id")
        public String id = null;

        @SerializedName("component_name")
        public String name = null;

        @SerializedName("component_type")
        public ComponentType type = ComponentType.COMPONENT_TYPE_COMMON;

        /**
         * Per-lesson capacity read by addKnowledgeInfoToLessons when deciding to open the next
         * lesson.
         */
        @SerializedName("knowledge_num_per_lesson")
        public int knowledgeNumPerLesson = 10;

        @SerializedName("examination_info")
        public KnowledgeCollection.KnowledgeInfo examinationInfo = null;

        /**
         * Keyed by lesson index from 0; the add method relies on the keys being contiguous.
         */
        @SerializedName("lessons")
        private Map<Integer, List<KnowledgeInfo>> lessons = null;

        /**
         * Has no SerializedName, so Gson maps it under its Java field name.
         */
        public Map<String, Integer> knowledgeNumOfLesson = null;

        /**
         * Back-link read by getFullComponentName; walks down the tree use subComponents instead.
         */
        @SerializedName("parent_component")
        public KnowledgeCollectionComponent parentComponent = null;

        @SerializedName("sub_components")
        public List<KnowledgeCollectionComponent> subComponents = null;

        @SerializedName("completed")
        public boolean completed = false;
    }

    public enum KnowledgeCollectionSource {
        KNOWLEDGE_COLLECTION_SOURCE_SYSTEM_DEFINED,
        KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED,
    }

    public enum KnowledgeCollectionType {
        KNOWLEDGE_COLLECTION_TYPE_BOOK_OF_KNOWLEDGE,
        KNOWLEDGE_COLLECTION_TYPE_BOOK_OF_EXAM,
        KNOWLEDGE_COLLECTION_TYPE_METHOD,
    }

    /**
     * Each new instance starts with a random UUID string as its id, which JSON-mapped fields may
     * later replace.
     */
    public KnowledgeCollection() {
        setId(generateDefaultId());
    }

    private String generateDefaultId() {

        return UUID.randomUUID().toString();
    }

    /**
     * Caches the flattened map on first success; a null result is not cached and is recomputed on
     * the next call. Items added to lessons or a mode change after caching do not show up until
     * the field is reset.
     */
    public Map<String, Map<String, KnowledgeInfo>> getAllKnowledges() {
        if (allKnowledges == null) {
            allKnowledges =  collectAllKnowledges();
        }

        return allKnowledges;
    }

    /**
     * Returns null when the current root is null or the walk fails; in review mode the root is the
     * review component, so only its lessons are flattened.
     */
    private Map<String, Map<String, KnowledgeInfo>> collectAllKnowledges() {
        Map<String, Map<String, KnowledgeInfo>> result = null;

        do {
            if (getRootComponent() == null) {
                break;
            }

            result = new HashMap<>();

            if (!collectAllKnowledges(getRootComponent(), result)) {
                result = null;
                break;
            }

        } while (false);

        return result;
    }

    /**
     * Depth-first walk: first this component's lessons, then each child in list order. Items with
     * a null id are skipped, and a component with none left gets no outer entry. The same
     * knowledge id twice in one component keeps the later item. Child results are ignored, so a
     * null child is passed over while the walk still succeeds.
     */
    private boolean collectAllKnowledges(KnowledgeCollectionComponent knowledgeCollectionComponent, Map<String, Map<String, KnowledgeInfo>> knowledges) {
        boolean result = false;

        do {
            if (knowledgeCollectionComponent == null) {
                break;
            }

            if (knowledges == null) {
                knowledges = new HashMap<>();
            }

            if (knowledgeCollectionComponent.getLessons() != null && knowledgeCollectionComponent.getLessons().size() > 0) {
                for (List<KnowledgeInfo> knowledgeInfoList : knowledgeCollectionComponent.getLessons().values()) {
                    if (knowledgeInfoList != null && knowledgeInfoList.size() > 0) {
                        for (KnowledgeInfo knowledgeInfo : knowledgeInfoList) {
                            if (knowledgeInfo != null && knowledgeInfo.knowledgeId != null) {
                                if (!knowledges.containsKey(knowledgeCollectionComponent.id)) {
                                    Map<String, KnowledgeInfo> curMap = new HashMap<>();
                                    knowledges.put(knowledgeCollectionComponent.id, curMap);
                                }

                                Map<String, KnowledgeInfo> curMap = knowledges.get(knowledgeCollectionComponent.id);
                                if (curMap != null) {
                                    curMap.put(knowledgeInfo.knowledgeId, knowledgeInfo);
                                }
                            }
                        }
                    }
                }
            }

            if (knowledgeCollectionComponent.subComponents != null && knowledgeCollectionComponent.subComponents.size() > 0) {
                for (KnowledgeCollectionComponent subComponent : knowledgeCollectionComponent.subComponents) {
                    collectAllKnowledges(subComponent, knowledges);
                }
            }

            result = true;

        } while (false);

        return result;
    }

    /**
     * Returns the ids present both in this collection and in the given method collection, each
     * once and in HashMap order. It returns null when the method is null, has no display name, is
     * not of method type, or either side flattens to null or empty. Example: this holds {a, b, c},
     * the method holds {b, d}; the counts become a:1, b:2, c:1 with d ignored, so the result is
     * [b].
     */
    public List<String> calcSolvableKnowledgeIndexIdsUnderLearnMethod(KnowledgeCollection learnMethod) {
        List<String> solvableKnowledgeIndexIds = null;

        do {
            if (learnMethod == null || learnMethod.getDisplayName() == null || learnMethod.getDisplayName().equals("")
                    || learnMethod.getType() != KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_METHOD) {
                break;
            }

            Map<String, Map<String, KnowledgeInfo>> knowledgesInKnowledgeCollection = getAllKnowledges();

            Map<String, Map<String, KnowledgeInfo>> knowledgesInMethod = learnMethod.getAllKnowledges();

            if (knowledgesInKnowledgeCollection == null || knowledgesInKnowledgeCollection.size() <= 0
                    || knowledgesInMethod == null || knowledgesInMethod.size() <= 0) {
                break;
            }

            //计算单词的词集索引出现的次数
            Map<String, Integer> knowledgeIdAndCountMap = new HashMap<>();

            for (Map<String, KnowledgeInfo> knowledgeInfoMapInKnowledgeCollection : knowledgesInKnowledgeCollection.values()) {
                if (knowledgeInfoMapInKnowledgeCollection != null && knowledgeInfoMapInKnowledgeCollection.size() > 0) {
                    for (KnowledgeInfo knowledgeInfo : knowledgeInfoMapInKnowledgeCollection.values()) {
                        if (knowledgeInfo == null) {
                            continue;
                        }

                        // 在词集的几个component里出现也只算一次
                        knowledgeIdAndCountMap.put(knowledgeInfo.knowledgeId, 1);
                    }
                }
            }

            for (Map<String, KnowledgeInfo> knowledgeInfoMapInMethod : knowledgesInMethod.values()) {
                if (knowledgeInfoMapInMethod != null && knowledgeInfoMapInMethod.size() > 0) {
                    for (KnowledgeInfo knowledgeInfo : knowledgeInfoMapInMethod.values()) {
                        if (knowledgeInfo == null) {
                            continue;
                        }

                        // 在词集里出现过的才计数, 在方法的几个component里出现也只算一次
                        if (knowledgeIdAndCountMap.containsKey(knowledgeInfo.knowledgeId)) {
                            // Writes 2 rather than incrementing, so an id found in several method
                            // components still reaches exactly 2.
                            knowledgeIdAndCountMap.put(knowledgeInfo.knowledgeId, 2);
                        }
                    }
                }
            }


            solvableKnowledgeIndexIds = new LinkedList<>();

            // Marks are only 1 or 2, so this keeps exactly the ids also seen in the method.
            for (String knowledgeId : knowledgeIdAndCountMap.keySet()) {
                if (knowledgeIdAndCountMap.get(knowledgeId) >= 2) {
                    solvableKnowledgeIndexIds.add(knowledgeId);
                }
            }

        } while (false);

        return solvableKnowledgeIndexIds;
    }

    /**
     * Lazily guarantees a non-null map and returns the live instance, so callers' changes are kept
     * in this object.
     */
    public Map<String, List<Integer>> getSolvableKnowledgeIndexIdsUnderLearnMethods() {

        if (solvableKnowledgeIndexIdsUnderLearnMethods == null) {
            solvableKnowledgeIndexIdsUnderLearnMethods = new HashMap<>();
        }

        return solvableKnowledgeIndexIdsUnderLearnMethods;
    }

    /**
     * Runs on each getId call and only for user-defined collections with a non-null id. It
     * prefixes the id once, and the startsWith checks keep it from repeating. The prefix depends
     * on the display name at read time: id "x" under the "生词本" name becomes "nw_kc_x", and after a
     * rename it reads "ud_kc_nw_kc_x".
     */
    private void checkId() {
        do {
            if (id == null || getSource() != KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED) {
                break;
            }

            if (displayName != null && displayName.equals("生词本")) {
                if (!id.startsWith("nw_kc_")) {
                    id = "nw_kc_" + id;
                }
            }else {
                if (!id.startsWith("ud_kc_")) {
                    id = "ud_kc_" + id;
                }
            }

        } while (false);

        return;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        do {
            this.displayName = displayName;

        } while (false);
    }

    /**
     * Not a plain getter: it may rewrite the stored id through checkId before returning it.
     */
    public String getId() {
        checkId();

        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    public KnowledgeCollectionType getType() {
        return type;
    }

    public void setType(KnowledgeCollectionType type) {
        this.type = type;
    }

    /**
     * Switch on a null mode throws NullPointerException. MODE_FOR_LEARN has no break, so after
     * lazily building the root it falls into default and returns rootComponent. The new root
     * copies the id, prefix included, and display name as they are at that moment.
     */
    public KnowledgeCollectionComponent getRootComponent() {
        KnowledgeCollectionComponent result = null;

        do {
            switch (mode) {
                case MODE_FOR_LEARN:
                    if (rootComponent == null) {
                        rootComponent = new KnowledgeCollectionComponent();
                        rootComponent.id = getId();
                        rootComponent.name = getDisplayName();
                    }

                default:
                    result = rootComponent;
                    break;
                case MODE_FOR_REVIEW:
                    result = getReviewComponent();
                    break;
            }

        } while (false);

        return result;
    }

    public void setRootComponent(KnowledgeCollectionComponent rootComponent) {
        this.rootComponent = rootComponent;
    }

    /**
     * Tests only the 0x0020 detail bit, so the abstract bits have no effect on the answer.
     */
    public boolean detailLoadedSucc() {
        return (loadStatus & KnowledgeCollection.LoadStatus.LOAD_STATUS_DETAIL_LOADED_SUCC) == KnowledgeCollection.LoadStatus.LOAD_STATUS_DETAIL_LOADED_SUCC;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    /**
     * Replaces a null description with an empty string and stores it, so callers never see null.
     */
    public String getDescription() {
        if (description == null) {
            description = "";
        }

        return description;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverImageFileName() {
        return coverImageFileName;
    }

    public void setCoverImageFileName(String coverImageFileName) {
        this.coverImageFileName = coverImageFileName;
    }

    public String getWeikeDescription() {
        return weikeDesc;
    }

    public void setWeikeDescription(String desc) {
        this.weikeDesc = desc;
    }

    public KnowledgeCollectionSource getSource() {
        return source;
    }

    /**
     * Choosing user-defined also resets phase to the fixed default; a later setPhase overrides it,
     * and switching back to system-defined leaves phase unchanged.
     */
    public void setSource(KnowledgeCollectionSource source) {
        this.source = source;
        if (KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED == this.source) {
            setPhase(defPhaseForUserDefinedCollection);
        }
    }

    /**
     * Returns a cached count when it is above zero. Otherwise it sums inner-map sizes per
     * component and caches the sum, and returns -1 when there is nothing to flatten. An id in two
     * components with different ids counts twice: {A: k1, k2} and {B: k2} give 3. A sum of 0 is
     * recomputed on every call.
     */
    public int getKnowledgeCount() {
        int result = -1;

        do {
            if (knowledgeCount > 0) {
                result = knowledgeCount;
                break;
            }

            Map<String, Map<String, KnowledgeInfo>> theAllKnowledges = getAllKnowledges();
            if (theAllKnowledges == null) {
                break;
            }

            knowledgeCount = 0;
            for (Map<String, KnowledgeInfo> knowledgesOfComponent : theAllKnowledges.values()) {
                if (knowledgesOfComponent != null && knowledgesOfComponent.size() > 0) {
                    knowledgeCount += knowledgesOfComponent.size();
                }
            }

            result = knowledgeCount;

        } while (false);

        return result;
    }

    /**
     * Any positive value set here is returned as-is, and the lessons are never counted.
     */
    public void setKnowledgeCount(int knowledgeCount) {
        this.knowledgeCount = knowledgeCount;
    }

    /**
     * Creates the review component on first use, so review mode always has a non-null root.
     */
    public ReviewComponent getReviewComponent() {
        if (reviewComponent == null) {
            reviewComponent = new ReviewComponent();
        }

        return reviewComponent;
    }

    public void setReviewInfo(ReviewComponent reviewInfo) {
        this.reviewComponent = reviewInfo;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Phase assigned by setSource to user-defined collections.
     */
    private static final int defPhaseForUserDefinedCollection = 9999;

    @SerializedName("root_component")
    private KnowledgeCollectionComponent rootComponent = null;

    public boolean reviewInfoLoaded = false;

    private ReviewComponent reviewComponent = null;

    /**
     * Learn mode by default, so getRootComponent builds and returns the regular root.
     */
    private Mode mode = KnowledgeCollection.Mode.MODE_FOR_LEARN;

    @SerializedName("knowledge_subject_id")
    private String subjectId = "";

    @SerializedName("knowledge_collection_id")
    private String id = "";

    @SerializedName("knowledge_collection_display_name")
    private String displayName = "";

    @SerializedName("desc")
    private String description = "";

    @SerializedName("knowledge_collection_index_path")
    private String indexPath = "";

    @SerializedName("coverimg")
    private String coverImageFileName = "";

    /**
     * Sent and read under the JSON key "iter"; -1 until set.
     */
    @SerializedName("iter")
    private int phase = -1;

    @SerializedName("weikedesc")
    private String weikeDesc = "";

    @SerializedName("knowledge_collection_type")
    private KnowledgeCollectionType type = KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_BOOK_OF_KNOWLEDGE;

    @SerializedName("knowledge_collection_source")
    private KnowledgeCollectionSource source = KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_SYSTEM_DEFINED;

    @SerializedName("show_on_main_portal")
    public boolean showOnMainPortal = false;

    /**
     * Bit flags from LoadStatus, tested with masks such as in detailLoadedSucc.
     */
    @SerializedName("load_status")
    public int loadStatus = KnowledgeCollection.LoadStatus.LOAD_STATUS_CREATED;

    private Map<String, Map<String, KnowledgeInfo>> allKnowledges = null;

    /**
     * -1 means not yet computed; getKnowledgeCount fills it on demand.
     */
    @SerializedName("word_num")
    private int knowledgeCount = -1;
    private Map<String, List<Integer>> solvableKnowledgeIndexIdsUnderLearnMethods = new HashMap<>();

    /**
     * Flag values for loadStatus. ABSTRACT_TO_LOAD equals CREATED (0), and DETAIL_TO_LOAD shares
     * 0x0004 with ABSTRACT_LOADED_SUCC, so a bit test cannot tell those pairs apart.
     */
    public static class LoadStatus implements Serializable {
        private static final long serialVersionUID = 1L;

        public final static int LOAD_STATUS_CREATED = 0x0000;

        public final static int LOAD_STATUS_ABSTRACT_TO_LOAD = 0x0000;
        public final static int LOAD_STATUS_ABSTRACT_LOADING = 0x0001;
        public final static int LOAD_STATUS_ABSTRACT_LOADED_FAIL = 0x0002;
        public final static int LOAD_STATUS_ABSTRACT_LOADED_SUCC = 0x0004;

        public final static int LOAD_STATUS_DETAIL_TO_LOAD = 0x0004;
        public final static int LOAD_STATUS_DETAIL_LOADING = 0x0008;
        public final static int LOAD_STATUS_DETAIL_LOADED_FAIL = 0x0010;
        public final static int LOAD_STATUS_DETAIL_LOADED_SUCC = 0x0020;

        /**
         * Combines 0x0004 and 0x0020 into 0x0024; a full match needs both bits set.
         */
        public final static int LOAD_STATUS_ALL_LOADED_SUCC = (LOAD_STATUS_ABSTRACT_LOADED_SUCC | LOAD_STATUS_DETAIL_LOADED_SUCC);
    }
}
