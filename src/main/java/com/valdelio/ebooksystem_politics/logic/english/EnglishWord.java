/*
 * A Gson-mapped English vocabulary word split into three JSON sections. basic_info holds spelling,
 * US and UK audio and phonetics, and meanings with phrases and example sentences. extend_info
 * holds extra meanings, root and affixes, similar words, derivatives, a mnemonic, a video and
 * past-exam sentences. exercise_info holds practice questions with separate right and wrong option
 * lists. Nested classes mirror the JSON objects through @SerializedName keys, and the
 * extendInfoLoaded, exerciseInfoLoaded and learned booleans are never set by this class.
 */
package com.valdelio.ebooksystem_politics.logic.english;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * The nested classes are inner, not static, and each is Serializable with its own
 * serialVersionUID, so a whole word graph can pass through Java serialization.
 */
public class EnglishWord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every String starts as an empty string and meanings as an empty list, so a new BasicInfo has
     * no null member except knowledgeId.
     */
    public class BasicInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "know_id")
        public String knowledgeId = null;

        @SerializedName(value = "content")
        public String word = "";

        @SerializedName(value = "voice_us")
        public String voiceUrlUS = "";

        @SerializedName(value = "voice_uk")
        public String voiceUrlUK = "";

        @SerializedName(value = "soundmark_us")
        public String soundmarkUS = "";

        @SerializedName(value = "soundmark_uk")
        public String soundmarkUK = "";

        @SerializedName(value = "spell_us")
        public String spellUS = "";

        @SerializedName(value = "spell_uk")
        public String spellUK = "";

        /**
         * Kept as the raw JSON integer; isExamPointWord treats any non-zero value, not only 1, as
         * true.
         */
        @SerializedName(value = "is_kaodian_word")
        private int isExamPointWordValue = 0;

        @SerializedName(value = "mean_arr")
        public List<EnglishWordMeaning> meanings = new LinkedList<EnglishWordMeaning>();

        /**
         * Starts at -1, which no real count can be, so an unset count can be told apart from 0.
         */
        @SerializedName(value = "timu_num")
        public int exerciseNum = -1;

        public boolean isExamPointWord() {
            return isExamPointWordValue != 0;
        }
    }

    /**
     * One sense of the word: part of speech, English and Chinese definitions, a synonym note,
     * phrases, and example sentences each paired with a Chinese translation.
     */
    public class EnglishWordMeaning implements Serializable {

        private static final long serialVersionUID = 1L;

        public class EnglishWordSentence implements Serializable {

            private static final long serialVersionUID = 1L;

            @SerializedName(value = "content")
            public String sentence = "";

            @SerializedName(value = "sent_ch")
            public String meaning = "";
        }

        @SerializedName(value = "id")
        public String id = "";

        @SerializedName(value = "is_familiar")
        public boolean isUnfamiliarMeaning = false;

        @SerializedName(value = "partspeech")
        public String speech = "";

        @SerializedName(value = "mean_en")
        public String meaningEN = "";

        @SerializedName(value = "mean_ch")
        public String meaningCN = "";

        @SerializedName(value = "syn_analyze")
        public String synonym = "";

        @SerializedName(value = "phrase")
        public List<String> phrases = new LinkedList<String>();

        @SerializedName(value = "sentence")
        public List<EnglishWordSentence> sentences = new LinkedList<EnglishWordSentence>();
    }

    /**
     * Pairs the word's id and text, under the same know_id and content keys BasicInfo uses, with
     * its practice questions.
     */
    public class ExerciseInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "know_id")
        public String knowledgeId = null;

        @SerializedName(value = "content")
        public String word = "";

        @SerializedName(value = "timu_arr")
        public List<EnglishWordExercise> exercises = new LinkedList<EnglishWordExercise>();
    }

    /**
     * Right and wrong options arrive as separate lists, not one list with an answer index;
     * optionNumToShow starts at 4 and is replaced by option_num when present.
     */
    public class EnglishWordExercise implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "timu_id")
        public String id = "";

        @SerializedName(value = "tixing")
        public String exerciseType = "";

        @SerializedName(value = "tn")
        public String templateType = "";

        @SerializedName(value = "context")
        public String context = "";

        @SerializedName(value = "tigan")
        public String question = "";

        @SerializedName(value = "option_arr_right")
        public List<String> rightOptions = new LinkedList<String>();

        @SerializedName(value = "option_arr_wrong")
        public List<String> wrongOptions = new LinkedList<String>();

        @SerializedName(value = "option_num")
        public int optionNumToShow = 4;
    }

    /**
     * Unlike the list members, wordRoot, wordPrefix, wordSuffix, essence and video start as null,
     * so readers must check them before use.
     */
    public class ExtendInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "mean_arr")
        public List<EnglishWordMeaning> meanings = new LinkedList<EnglishWordMeaning>();

        @SerializedName(value = "root")
        public EnglishWordRoot wordRoot = null;

        @SerializedName(value = "prefix")
        public EnglishWordAffix wordPrefix = null;

        @SerializedName(value = "suffix")
        public EnglishWordAffix wordSuffix = null;

        @SerializedName(value = "simi_arr")
        public List<EnglishWordSimi> simiWords = new LinkedList<EnglishWordSimi>();

        @SerializedName(value = "seq")
        public int seq = -1;

        @SerializedName(value = "remember")
        public String mnemonic = "";

        @SerializedName(value = "deri_arr")
        public List<EnglishWordDerivative> derivatives = new LinkedList<EnglishWordDerivative>();

        @SerializedName(value = "multi_mean_context")
        public EnglishWordEssence essence = null;

        @SerializedName(value = "weike")
        public EnglishWordVideo video = null;

        @SerializedName(value = "realexam_sent_arr")
        public List<EnglishWordRealExam> realExams = new LinkedList<EnglishWordRealExam>();
    }

    public class EnglishWordRoot implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "content")
        public String word = "";

        @SerializedName(value = "mean_en")
        public String meaningEN = "";

        @SerializedName(value = "mean_ch")
        public String meaningCN = "";
    }

    public class EnglishWordAffix implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "content")
        public String word = "";

        @SerializedName(value = "mean_en")
        public String meaningEN = "";

        @SerializedName(value = "mean_ch")
        public String meaningCN = "";
    }

    public class EnglishWordSimi implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "content")
        public String word = "";

        @SerializedName(value = "sel_flag")
        public String selFlag = "";
    }

    public class EnglishWordDerivative implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "content")
        public String word = "";

        @SerializedName(value = "partspeech")
        public String speech = "";

        @SerializedName(value = "mean_ch")
        public String meaningCN = "";
    }

    public class EnglishWordEssence implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "sent")
        public String sentence = "";

        @SerializedName(value = "ch")
        public String translation = "";

        /**
         * Starts as null, unlike the LinkedList defaults used for lists elsewhere in this class.
         */
        @SerializedName(value = "means")
        public List<String> meanings = null;
    }

    public class EnglishWordVideo implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "url")
        public String url = "";

        @SerializedName(value = "desc")
        public String desc = "";

        @SerializedName(value = "title")
        public String title = "";
    }

    public class EnglishWordRealExam implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName(value = "timu_name")
        public String examName = "";

        @SerializedName(value = "year")
        public String year = "";

        @SerializedName(value = "sent")
        public String sentence = "";

        @SerializedName(value = "mean_ch")
        public String translation = "";
    }

    /**
     * The three sections are created eagerly so a newly constructed word has no null section.
     */
    @SerializedName(value = "basic_info")
    public BasicInfo basicInfo = new BasicInfo();

    @SerializedName(value = "extend_info")
    public ExtendInfo extendInfo = new ExtendInfo();
    public boolean extendInfoLoaded = false;

    @SerializedName(value = "exercise_info")
    public ExerciseInfo exerciseInfo = new ExerciseInfo();
    public boolean exerciseInfoLoaded = false;

    @Expose(serialize = true, deserialize = false)
    public boolean learned = false;
}
