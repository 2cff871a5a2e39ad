/*
 * A Gson-mapped English exam question set: a passage in material plus its sub-questions, each with
 * an id, a stem, an option list and an answer list.
 */
package com.valdelio.ebooksystem_politics.logic.english;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EnglishExam implements Serializable {

    public class ExamItem implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName(value = "id")
        public String id = null;

        @SerializedName(value = "tigan")
        public String question = null;

        @SerializedName(value = "option_arr")
        public List<String> choices = null;

        @SerializedName(value = "answer")
        public List<String> answers = null;
    }

    public enum EnglishExamType {
        ENGLISH_EXAM_UNKNOWN,
        ENGLISH_EXAM_YUEDU,
        ENGLISH_EXAM_WANXING
    }

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "timu_id")
    public String id = null;

    @SerializedName(value = "timu_name")
    public String name = null;

    /**
     * typeStr keeps the raw "data_type" string; type is derived from it by getType unless the JSON
     * "type" key already set it.
     */
    @SerializedName(value = "data_type")
    private String typeStr = null;
    @SerializedName(value = "type")
    private EnglishExamType type = EnglishExamType.ENGLISH_EXAM_UNKNOWN;

    @SerializedName(value = "year")
    public String year = null;

    @SerializedName(value = "context")
    public String material = null;

    @SerializedName(value = "timu_arr")
    public List<ExamItem> examItems = null;

    /**
     * Maps typeStr case-insensitively and caches the result: "english_exam_yuedu" gives YUEDU, and
     * "english_exam_wangxin" or "english_exam_wanxin" gives WANXING. Any other value, or a null
     * typeStr, stays UNKNOWN, and the mapping is tried again on each later call.
     */
    public EnglishExamType getType(){
        if(type == EnglishExamType.ENGLISH_EXAM_UNKNOWN && typeStr != null){
            if(typeStr.equalsIgnoreCase("english_exam_yuedu")){
                type = EnglishExamType.ENGLISH_EXAM_YUEDU;
            }else if(typeStr.equalsIgnoreCase("english_exam_wangxin") || typeStr.equalsIgnoreCase("english_exam_wanxin")){
                type = EnglishExamType.ENGLISH_EXAM_WANXING;
            }
        }
        return type;
    }
}
