/*
 * A Serializable holder for the subject, collection, method, component and knowledge ids, filled
 * by Gson from the snake_case keys; its private fields have no accessors here.
 */
package com.valdelio.ebooksystem_politics.logic;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class KnowledgeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("knowledge_subject_id")
	private String knowledgeSubjectId = null;

	@SerializedName("knowledge_collection_id")
	private String knowledgeCollectionId = null;

	@SerializedName("method_id")
	private String methodId = null;

	@SerializedName("component_ids")
	private List<String> componentIds = null;

	@SerializedName("knowledge_id")
	private String knowledgeId = null;
}
