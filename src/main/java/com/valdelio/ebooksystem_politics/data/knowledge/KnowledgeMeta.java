/*
 * Gson-mapped description of one knowledge data node. It holds the node's ids and names, its type,
 * search, storage, path and status enums from KnowledgeManager, links to its parent, children and
 * siblings, update and version details, and reverse search results. Fields start as empty strings,
 * -1, null or enum defaults, and keep those values when the JSON omits their key. Two helpers turn
 * the child and sibling id lists into comma-joined strings. The nested classes mirror the
 * search_reverse_info JSON array.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeManager.DataPathType;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeManager.DataSearchType;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeManager.DataStatus;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeManager.DataStorageType;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeManager.DataType;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeManager.DataUpdateType;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class KnowledgeMeta {
	/**
	 * The default of -1 remains when the JSON carries no sqlite_id.
	 */
	@SerializedName("sqlite_id")
	public int _id = -1;

	@SerializedName("id")
	public String dataId = "";
	@SerializedName("data_name_en")
	public String dataNameEn = "";
	@SerializedName("data_name_ch")
	public String dataNameCh = "";
	@SerializedName("desc")
	public String desc = "";

	@SerializedName("data_type")
	public DataType dataType = DataType.DATA_TYPE_DATA_SOURCE;
	/**
	 * The JSON key is data_store_type even though the field holds a DataSearchType, and changing
	 * the key would break existing JSON.
	 */
	@SerializedName("data_store_type")
	public DataSearchType dataSearchType = DataSearchType.DATA_SEARCH_IGNORE;
	@SerializedName("data_storage_type")
	public DataStorageType dataStorageType = DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;
	@SerializedName("path_type")
	public DataPathType dataPathType = DataPathType.DATA_PATH_TYPE_FILE;
	@SerializedName("path")
	public String dataPath = "";
	@SerializedName("data_status")
	public DataStatus dataStatus = DataStatus.DATA_STATUS_AVAIL;

	@SerializedName("parent_id")
	public String parentId = "";
	@SerializedName("parent_name_en")
	public String parentNameEn = "";
	@SerializedName("parent_name_ch")
	public String parentNameCh = "";
	@SerializedName("child_id_arr")
	public List<String> childIds = new LinkedList<String>();
	@SerializedName("sibling_id_arr")
	public List<String> siblingIds = new LinkedList<String>();

	/**
	 * The JSON key child_dir maps to nodeContentDir.
	 */
	@SerializedName("child_dir")
	public String nodeContentDir = "";

	/**
	 * Stored as an int flag, not a boolean.
	 */
	@SerializedName("is_update_seed")
	public int isUpdateSeed = 0;
	@SerializedName("update_time")
	public long updateTime = -1;
	/** Update type, node by default. */
	@SerializedName("update_type")
	public DataUpdateType updateType = DataUpdateType.DATA_UPDATE_TYPE_NODE;
	/**
	 * Stays null when absent, unlike the string fields that default to empty.
	 */
	@SerializedName("update_info")
	public String updateInfo = null;
	@SerializedName("check_time")
	public long checkTime = -1;
	@SerializedName("version")
	public String curVersion = null;
	@SerializedName("latest_version")
	public String latestVersion = null;
	@SerializedName("release_time")
	public long releaseTime = -1;
	@SerializedName("search_reverse_info")
	public List<SearchReverseInfo> searchReverseInfo = null;


	/**
	 * Ids must not contain a comma, or the joined string cannot be split back into the same ids.
	 */
	public final static String childIdsSeparator = ",";
	public final static String siblingIdsSeparator = ",";
	
	/**
	 * Null and empty ids are skipped, so ["a", null, "", "b"] gives "a,b". A null or empty list
	 * gives "".
	 */
	public String getChildIdStr(){
		String ret = "";
		
		if ( null == childIds || childIds.size() <= 0 ){
			return ret;
		}
		
		String spr = KnowledgeMeta.childIdsSeparator;
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String id : childIds) {
			if (null == id || id.equals("")) {
				continue;
			}
			
			// The separator goes in only between ids that are kept, so skipped entries never
			// produce ",," or a leading comma.
			if (!first){		
				sb.append(spr);
			} else {
				first = false;
			}
			
			sb.append(id);
		}
		
		ret = sb.toString();
		
		return ret;
	}
	
	/**
	 * Works the same way as getChildIdStr but on siblingIds, for example ["x", "", "y"] gives
	 * "x,y".
	 */
	public String getSiblingIdStr(){
		String ret = "";
		
		if ( null == siblingIds || siblingIds.size() <= 0 ){
			return ret;
		}
		
		String spr = KnowledgeMeta.siblingIdsSeparator;
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String id : siblingIds) {
			if (null == id || id.equals("")) {
				continue;
			}
			
			if (!first){		
				sb.append(spr);
			} else {
				first = false;
			}
			
			sb.append(id);
		}
		
		ret = sb.toString();
		
		return ret;
	}
	
	/**
	 * One entry per query, with searchId taken from the "query" key and the matching results in a
	 * list.
	 */
	public class SearchReverseInfo {
		@SerializedName("query")
		public String searchId = null;
		@SerializedName("search_result")
		public List<SearchResultItem> searchResults = null;

		/**
		 * Each result names a matched node by its data id and English name.
		 */
		public class SearchResultItem {
			@SerializedName("id")
			public String dataId = null;
			@SerializedName("data_name_en")
			public String dataNameEn = null;
		}
	}

}
