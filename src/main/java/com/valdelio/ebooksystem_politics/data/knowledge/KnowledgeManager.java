/*
 * Coordinates the e-book knowledge data. On first run it registers bundled meta files, and it
 * answers page, data and search lookups through KnowledgeMetaManager, KnowledgeDataManager and
 * IndexedDataManager. It also drives book downloads and update checks. A download starts in
 * getRemoteData, whose background task asks the server for an encrypted download description and
 * hands the URL to KnowledgeDownloadService; onDownloadComplete then unpacks the package, checks
 * MD5 sums, applies each node's op.lst and records the result. Per-book status lives in a
 * SharedPreferences file as a BookStatus ordinal plus optional "##" text, and per-node unpack
 * progress is kept in nodeAnalyzeProgress for polling.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.common.Def;
import com.valdelio.ebooksystem_politics.crypt.MCrypt;
import com.valdelio.ebooksystem_politics.crypt.MD5;
import com.valdelio.ebooksystem_politics.data.WebData;
import com.valdelio.ebooksystem_politics.data.downloader.Bean;
import com.valdelio.ebooksystem_politics.data.downloader.BeanHelper;
import com.valdelio.ebooksystem_politics.data.downloader.Conf;
import com.valdelio.ebooksystem_politics.data.downloader.DownloadHelper;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.user.UserInfo;
import com.valdelio.ebooksystem_politics.utils.AlarmManagerUtil;
import com.valdelio.ebooksystem_politics.utils.DataUtil;
import com.valdelio.ebooksystem_politics.utils.DeviceUtil;
import com.valdelio.ebooksystem_politics.utils.RunTimeUtil;
import com.valdelio.ebooksystem_politics.utils.TimeWatcher;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One shared instance obtained through getInstance holds all state below; helper managers and
 * tasks are created lazily and kept in fields.
 */
public class KnowledgeManager {
	// 成员常量
	private static final String TAG = "KnowledgeManager";
	/**
	 * Preference key written by updateInitKnowledgeDataFlag next to "last_version_code" in the
	 * default preferences.
	 */
	private static final String FLAG_KNOWLEDGE_DATA_INITED = "knowledgeDataInited";
	
	// 成员枚举
	public enum DataType{
		DATA_TYPE_UNKNOWN,
		DATA_TYPE_META,
		DATA_TYPE_DATA_SOURCE,
		DATA_TYPE_RENDER,
		DATA_TYPE_DATA_UGC,		// UGC(User Generate Content)
		
	}
	
	/**
	 * Where a data node's files live. getPagePathById picks the internal root for
	 * DATA_STORAGE_INTERNAL_STORAGE and Def.Data's root for anything else, while copyDataNode
	 * accepts only the internal and external values.
	 */
	public enum DataStorageType{
		DATA_STORAGE_TYPE_UNKNOWN,
		DATA_STORAGE_APP_ASSETS,
		DATA_STORAGE_APP_RAW,
		DATA_STORAGE_SHARED_PREFERENCE,
		DATA_STORAGE_SQLITE,
		DATA_STORAGE_INTERNAL_STORAGE,
		DATA_STORAGE_EXTERNAL_STORAGE,
	}
	
	/**
	 * Status lifecycle used by addOrReplaceData: UPDATING while a node is copied, UPDATED after a
	 * successful copy, and back to AVAIL when the copy fails or throws.
	 */
	public enum DataStatus{
		DATA_STATUS_UNKNOWN,
		DATA_STATUS_AVAIL,
		DATA_STATUS_UPDATING,
		DATA_STATUS_UPDATED,
	}
	
	/**
	 * Gson maps the JSON value "0" to DATA_PATH_TYPE_FILE through the annotation; the Java name
	 * does not appear in JSON.
	 */
	public enum DataPathType{
		@SerializedName("0")
		DATA_PATH_TYPE_FILE,

	}
	
	public enum DataSearchType{
		// 数据被检索类型：0-忽略（数据不能被检索），1-允许被检索到
		@SerializedName("0")
		DATA_SEARCH_IGNORE,
		@SerializedName("1")
		DATA_SEARCH_SEARCHABLE,
	}
	
	/**
	 * JSON "0" means update only the node, "1" the node and its children; addOrReplaceData stamps
	 * DATA_UPDATE_TYPE_NODE on every meta it writes.
	 */
	public enum DataUpdateType{
		@SerializedName("0")
		DATA_UPDATE_TYPE_NODE,
		@SerializedName("1")
		DATA_UPDATE_TYPE_NODE_AND_CHILDREN,
	}
	
	/**
	 * Read from op.lst by ordinal from the last tab-separated field: 0 adds or replaces, 1
	 * deletes, so reordering these constants changes how existing update packages are applied.
	 */
	public enum DataOperationType{
		DATA_OPERATION_TYPE_ADD_OR_REPLACE,
		DATA_OPERATION_TYPE_DELETE,
	}
	
	/**
	 * Chooses how initKnowledgeData runs registration: not at all, on the calling thread, or on an
	 * AsyncTask; the dataInitMode field defaults to ASYNC.
	 */
	public enum DataInitMode{
		DATA_INIT_MODE_NONE,
		DATA_INIT_MODE_SYNC,
		DATA_INIT_MODE_ASYNC,
	}
	
	/**
	 * Stored in preferences by ordinal, so the order must stay fixed: BOOK_INIT is "0", BOOK_OK is
	 * "3", and DataUpdateAsyncTask matches installed books by a "3" prefix.
	 */
	public enum BookStatus {
	BOOK_INIT,
	BOOK_DOWNLOADING,
	BOOK_UNZIP,// 需要解压
	BOOK_OK,
	BOOK_CAN_UPDATE,
	BOOK_TOO_NEW_FOR_APP,

}
	
	/**
	 * Gson shape of a server reply: the outer fields arrive in plain JSON, the data string is
	 * decrypted separately and the decrypted JSON is parsed into UpdateInfo and stored back into
	 * updateInfo.
	 */
	private class ServerResponse{
		/**
		 * Decrypted payload: status 0 means success, any other value makes the caller return null
		 * with message copied into lastError; only the first entry of details is used.
		 */
		private class UpdateInfo{	
			/**
			 * One downloadable data entry; needUpdateApp "1" blocks the download in
			 * processDataDownloadTask and downloadUrl is passed on to the download service.
			 */
			private class Detail{
				// 是否需要升级APP
				@SerializedName("need_update_app")
				private String needUpdateApp = null;
				
				@SerializedName("id")
				private String dataId= null;
				

				@SerializedName("cur_version")
				private String curVersion= null;
				
				@SerializedName("latest_version")
				private String latestVersion = null;
				
				@SerializedName("download_url")
				private String downloadUrl = null;
				
				@SerializedName("data_encrypt_key")
				private String decryptKey = null;
				
				@SerializedName("update_type")
				private String updateType = null;
				

				
				@SerializedName("update_info")
				private String updateInfo = null;
				
				/**
				 * Null and -1 remain when the JSON omits a field, since Gson only overwrites
				 * fields present in the input.
				 */
				@SerializedName("release_time")
				private long releaseTime = -1;
			}
			
			
			@SerializedName("status")
			private int status = -1;
			
			@SerializedName("msg")
			private String message = null;
			
			@SerializedName("update_info")
			private List<Detail> details = null;
		}
		
		/**
		 * Per-data reply shape bound to data_info_obj; isNeedUpdateApp reads "0" when the server
		 * leaves it out.
		 */
		private class DataInfo{

			@SerializedName("status")
			private int status = -1;
			
			@SerializedName("msg")
			private String message = null;
			
			@SerializedName("need_update_app")
			private String isNeedUpdateApp = "0";
			
			@SerializedName("id")
			private String dataId= null;
			
			@SerializedName("version")
			private String dataVersion= null;
			
			@SerializedName("download_url")
			private String downloadUrl = null;
			
			@SerializedName("data_encrypt_key")
			private String decryptKey = null;
			
			@SerializedName("update_info")
			private String updateInfo = null;
			
			@SerializedName("release_time")
			private long releaseTime = -1;
		}
	
		/**
		 * Only encryptMethod 2 together with encryptKeyType 3 makes the client decrypt dataStr;
		 * with any other pair the decrypted text stays null and the request returns null.
		 */
		@SerializedName("encrypt_method")
		private int encryptMethod=-1;
		
		@SerializedName("encrypt_key_type")
		private int encryptKeyType=-1;
		
		@SerializedName("user_name")
		private String userName=null;;
		
		@SerializedName("app_platform")
		private String appPlatform=null;
		
		//自增版本号  
		@SerializedName("app_version")
		private String appVersion=null;
		
		// 设备id
		@SerializedName("device_id")
		private String deviceId=null;
		
		// 加密(如果需要)的数据
		@SerializedName("data")
		private String dataStr=null;
		
		@SerializedName("data_info_obj")
		private DataInfo dataInfo = null;
		
		@SerializedName("update_info_obj")
		private UpdateInfo updateInfo = null;
	}
	
	/**
	 * Request body for update checks: getDataUpdateInfo serialises each DataInfo on its own and
	 * joins them into one JSON array before encryption.
	 */
	public class DataUpdateRequestInfo implements Serializable{
		private static final long serialVersionUID = 1L;
		
		public class DataInfo implements Serializable{
			
			@SerializedName("id")
			public String dataId= "";
			
			@SerializedName("version")
			public String curVersion= "";
		}
		
		@SerializedName("data")
		public List<DataInfo> datas = null;
	}
	
	/**
	 * Download request for one data id; getDataDownloadInfo wraps its JSON in brackets to send a
	 * one-element array. version has no annotation, so Gson writes it under its field name.
	 */
	public class DataDownloadRequestInfo implements Serializable{
		private static final long serialVersionUID = 1L;
		
		@SerializedName("id")
		public String dataId= "";
		
		public String version= "";
	}
	
	/**
	 * Holder idiom: INSTANCE is built when the holder class is first loaded, which happens on the
	 * first getInstance call.
	 */
	private static class SingletonHolder {
        private static final KnowledgeManager INSTANCE = new KnowledgeManager();
    }

    /**
     * Returns the shared instance and runs init on first use; init only sets the inited flag and
     * does not keep the context.
     */
    public static final KnowledgeManager getInstance(Context context) {
    	if (!SingletonHolder.INSTANCE.inited){
    		SingletonHolder.INSTANCE.init(context);
    	}
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Leaves the instance in place and returns true; the singleton and its cached managers stay
     * alive.
     */
    public boolean releaseInstance(Context context){
    	return true;
    }
	
	// 成员变量
	private boolean inited = false;
	/**
	 * Text of the last server-call failure; each request resets it to "" and sets it on encryption
	 * failure, an empty reply or a non-zero status.
	 */
	private String lastError = null;
	/**
	 * With ASYNC, initKnowledgeData returns before registration finishes; progress then arrives
	 * only through dataInitProgressHandler.
	 */
	private DataInitMode dataInitMode = DataInitMode.DATA_INIT_MODE_ASYNC;
	
	/**
	 * Gate for startCheckDataUpdateRepeat; while it stays false no repeating update alarm is
	 * scheduled.
	 */
	private boolean shouldCheckDataUpdateRepeat=false;
	
	private EBookSystemLogic eBookSystemLogic = null;
	private MCrypt mcrypt = null;
	
	/**
	 * Cached collaborator singletons, filled on first use by the private getters below.
	 */
	private KnowledgeMetaManager knowledgeMetaManager = null;
	private KnowledgeDataManager knowledgeDataManager = null;
	private KnowledgeDownloadManager downloadManager = null;
	/**
	 * Most recent task of each kind; starting another one overwrites the field while the earlier
	 * task keeps running on its own.
	 */
	private DataDownloadAsyncTask dataDownloadAsyncTask=null;
	private DataUpdateAsyncTask dataUpdateAsyncTask=null;
	private DataPackageAsyncTask dataPackageAsyncTask=null;
	
	private IndexedDataManager indexedDataManager = null;
	
	/**
	 * Split of unpack progress: extracting the inner zips fills 0 to 10 percent, applying the
	 * nodes' op.lst fills the remaining 90.
	 */
	private final int UNZIP_PERCENT=10;
	private final int ANALYZE_META_PERCENT=100-UNZIP_PERCENT;
	/**
	 * Progress 0 to 100 per node id, written by DataPackageAsyncTask and updateLocalDataFiles from
	 * background threads and read by getAnalyzeProgress.
	 */
	private HashMap<String, Integer> nodeAnalyzeProgress=new HashMap<String, Integer>();
	
	/**
	 * Receives data-init messages: what 1 at the start, 2 for each meta file with its text under
	 * the "msg" bundle key, 3 at the end.
	 */
	public Handler dataInitProgressHandler = null;
	
	// 构造函数
	private KnowledgeManager(){
	}
	
	private boolean init(Context context){
		if (!this.inited){
			this.inited = true;
		}
	
		return true;
	}

	/**
	 * Result depends on the stored version code: stored 12 with running 12 gives true, while after
	 * an upgrade to 13 it gives false and initKnowledgeData registers again. A missing key reads
	 * as -1, and a non-positive running code always gives false.
	 */
	public boolean knowledgeDataInited(Context context){
		boolean inited = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KnowledgeManager.FLAG_KNOWLEDGE_DATA_INITED, false);
		
		int appVersionCode = DeviceUtil.getAppVersionCode(context);
		int lastVerCode=PreferenceManager.getDefaultSharedPreferences(context).getInt("last_version_code", -1);
		
		return (appVersionCode>0 && lastVerCode==appVersionCode);
	}
	
	/**
	 * Writes the flag and, only when it is true, the current version code; commit writes
	 * synchronously, so a knowledgeDataInited call right after this sees the new values.
	 */
	private boolean updateInitKnowledgeDataFlag(Context context,boolean inited){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
	    editor.putBoolean(KnowledgeManager.FLAG_KNOWLEDGE_DATA_INITED, inited);
	    if(inited){
	    	int appVersionCode = DeviceUtil.getAppVersionCode(context);
	    	editor.putInt("last_version_code", appVersionCode);
	    }
	    editor.commit();
	    
	    return true;
	}
	
	//==[start]==实际用于APP获取数据相关的主要接口==========
	public String getPagePathById(Context context, String dataId) {
		String path = null;
		KnowledgeMetaManager theKnowledgeMetaManager = this
				.getKnowledgeMetaManager(context);
		if (theKnowledgeMetaManager == null) {
			return path;
		}
		List<KnowledgeMeta> knowledgeMetas = theKnowledgeMetaManager
				.getLocalMeta(context, dataId, DataType.DATA_TYPE_DATA_SOURCE);
		if (knowledgeMetas == null || knowledgeMetas.size() <= 0) {
			return path;
		}
		KnowledgeMeta knowledgeMeta = knowledgeMetas.get(0);
		if (knowledgeMeta == null || knowledgeMeta.dataPath == null
				|| knowledgeMeta.dataPath.equals("")) {
			return path;
		}
		path = knowledgeMeta.dataPath;
		String prefix = Def.Data.getDataRootPath(context);
		if (knowledgeMeta.dataStorageType == DataStorageType.DATA_STORAGE_INTERNAL_STORAGE) {
			prefix = this.getInternalDataRootPath(context); // 下载的数据在内部存储
		}
		// A dataPath already stored with the root in front is kept as is, so the root is not added
		// twice.
		if(!knowledgeMeta.dataPath.startsWith(prefix)){
			path = prefix+File.separator+knowledgeMeta.dataPath;
		}
		
		// Only a non-empty path is turned into a URL, and one that already carries the scheme
		// keeps it.
		String filePrefix="file://";
		if (path != null && !path.equals("") && !path.startsWith(filePrefix)) {
			path = filePrefix + path;
		}
		
		return path;
	}
	
	public String getDataById(Context context, String dataId){
		return getLocalData(context, dataId, DataType.DATA_TYPE_DATA_SOURCE);
	}
	
	/**
	 * Collects results for searchId across every searchable data id, keeping the first occurrence
	 * of each string in order. Returns null when no id is searchable or no index manager is
	 * available, and an empty list when nothing matches.
	 */
	public List<String> searchData(Context context, String searchId){
		
		KnowledgeMetaManager theKnowledgeMetaManager=this.getKnowledgeMetaManager(context);
		if (theKnowledgeMetaManager==null)
			return null;
		
		List<String> allDataIds = theKnowledgeMetaManager.decideSearchableDataIds();
		if(allDataIds==null || allDataIds.size()<=0)
			return null;
		
		IndexedDataManager dm = this.getIndexedDataManager(context);
		if(dm==null)
			return null;
		
		List<String> rets = new LinkedList<String>();
		for(String dataId : allDataIds){
			// Each data id is queried separately, and a null or empty answer for one id does not
			// stop the others.
			List<String> datas = dm.getDataByIdAndQueryId(context, dataId, searchId);
			if(datas!=null && datas.size()>0){
				for(String data : datas){
					// contains on a LinkedList scans the list, so deduplication cost grows with
					// the square of the number of results.
					if(!rets.contains(data))
						rets.add(data);
				}
			}
		}
		
		return rets;
	}
	
	/**
	 * Returns the first non-null, non-empty result for the pair, or "" when there is none or no
	 * index manager.
	 */
	public String getDataByIdAndQueryId(Context context, String dataID, String queryID){
		String result="";
		IndexedDataManager dm = this.getIndexedDataManager(context);
		if(dm==null)
			return result;
		
		List<String> dataList = dm.getDataByIdAndQueryId(context, dataID, queryID);
		if(dataList==null)
			return result;
		
		// 取第一个非空数据
		for(String data : dataList){
			if(data==null || data.equals(""))
				continue;
			
			result = data;
			break;
		}
		
		return result;
	}
	//==[end]==实际用于APP获取数据相关的主要接口==========
	
	/*
	 *  内部使用的数据操作相关接口
	 * */
	//==[start]==内部使用的数据操作相关接口==========
	private EBookSystemLogic getEBookSystemLogic(Context context){
		if (this.eBookSystemLogic==null){
			this.eBookSystemLogic = EBookSystemLogic.getInstance(context);
		}
		return this.eBookSystemLogic;
	}
	/**
	 * Null when the logic layer or its user is unavailable; the server calls below then send a
	 * placeholder user instead.
	 */
	private UserInfo getCurUser(Context context){
		EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic(context);
		return theEBookSystemLogic==null?null:theEBookSystemLogic.getCurUser(context);
	}
	
	/**
	 * One MCrypt is shared by all requests; each request sets key and IV right before it encrypts
	 * or decrypts, so that order must be kept.
	 */
	private MCrypt getMcrypt(){
		if (this.mcrypt==null){
			this.mcrypt = new MCrypt();
		}
		
		return this.mcrypt;
	}
	
	private KnowledgeMetaManager getKnowledgeMetaManager(Context context){
		if (this.knowledgeMetaManager==null){
			this.knowledgeMetaManager = KnowledgeMetaManager.getInstance(context);
		}
		return this.knowledgeMetaManager;
	}
	
	private KnowledgeDataManager getKnowledgeDataManager(Context context){
		if (this.knowledgeDataManager==null){
			this.knowledgeDataManager = KnowledgeDataManager.getInstance(context);
		}
		return this.knowledgeDataManager;
	}
	
	private KnowledgeDownloadManager getKnowledgeDownloadManager(Context context){
		if (this.downloadManager==null){
			this.downloadManager = KnowledgeDownloadManager.getInstance(context);
		}
		return this.downloadManager;
	}
	
	private IndexedDataManager getIndexedDataManager(Context context){
		if (this.indexedDataManager==null){
			this.indexedDataManager = IndexedDataManager.getInstance();
		}
		return this.indexedDataManager;
	}
	/**
	 * Uses only the first meta found for the id and type; KnowledgeDataManager reads the content
	 * it points to. Any missing step returns null.
	 */
	public String getLocalData(Context context, String dataId, DataType dataType){
		KnowledgeMetaManager theKnowledgeMetaManager=this.getKnowledgeMetaManager(context);
		if (theKnowledgeMetaManager==null)
			return null;

		List<KnowledgeMeta> knowledgeMetas = theKnowledgeMetaManager.getLocalMeta(context, dataId, dataType);
		if (knowledgeMetas==null || knowledgeMetas.size()<=0)
			return null;

		KnowledgeMeta knowledgeMeta = knowledgeMetas.get(0);
		if (knowledgeMeta==null)
			return null;
		
		KnowledgeDataManager theKnowledgeDataManager=this.getKnowledgeDataManager(context);
		if (theKnowledgeDataManager==null)
			return null;
		
		return theKnowledgeDataManager.getLocalData(context, knowledgeMeta);
	}
	
	/**
	 * Returns false when no handler is set, so posting progress is optional; obtainMessage ties
	 * the message to the handler, which handles it on its own thread.
	 */
	private boolean postDataInitProgressMessage(Context context,int msgValue,String msgInfo){
		if(this.dataInitProgressHandler==null)
			return false;
		
		Bundle bundle = new Bundle();
		bundle.putString("msg", msgInfo);
		Message msg = this.dataInitProgressHandler.obtainMessage(msgValue);
		msg.setData(bundle);
		this.dataInitProgressHandler.sendMessage(msg);
		
		return true;
	}

	/**
	 * Reads the asset meta list twice: the first pass counts non-empty lines for percentages, the
	 * second registers each meta file under Def.Data's root. A list path without the asset URL
	 * prefix is only logged. The completion message is posted and true returned in every case, so
	 * failures show only in the log.
	 */
	private boolean registerLocalDataFiles(Context context){
		boolean fromAssets=false;
		int metaFileNum=0;
		
		this.postDataInitProgressMessage(context, 1, "数据初始化开始...");
		
		// Prefix of asset URLs; a list path starting with it is read from the APK's assets.
		String prefix="file:///android_asset/";
		
		String metaFileListPath = Def.Data.getMetaFileListPath(context);
		// AssetManager.open takes a path relative to the assets folder, so the URL prefix is
		// removed first.
		if(metaFileListPath.startsWith(prefix)){
			fromAssets=true;
			metaFileListPath =metaFileListPath.replaceFirst(prefix, "");
		}
		
		if(!fromAssets){
			Log.d(KnowledgeManager.TAG, ""
					+ "[KnowledgeManager-registerLocalDataFiles()]"
					+ " 当前只支持由assets中读取数据");
		}else{
			InputStreamReader is = null;
			try {
				is = new InputStreamReader(context.getResources().getAssets()
						.open(metaFileListPath));
				BufferedReader br=new BufferedReader(is);
				String line;
				while ((line=br.readLine())!=null){
					// Blank lines are not counted, matching the second pass, so the percentages
					// can reach 100.
					if(line == null || line.equals(""))
						continue;
					
					metaFileNum++;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			KnowledgeMetaManager theKnowledgeMetaManager = this
					.getKnowledgeMetaManager(context);
			// Without a meta manager nothing can be registered, but the completion message is
			// still posted so the listener is not left waiting.
			if (theKnowledgeMetaManager == null) {
				this.postDataInitProgressMessage(context, 3, "数据初始化完成");
				return true;
			}
	
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				try {
					int count=0;
					String line=null;
					
					isr = new InputStreamReader(context.getResources().getAssets()
							.open(metaFileListPath));
					br=new BufferedReader(isr);
					while ((line=br.readLine())!=null){
						if(line == null || line.equals(""))
							continue;
		
						count++;
						StringBuilder pathBuilder = new StringBuilder();
						// Each list line is a path relative to the data root, e.g. "b1/meta.json"
						// under root "/r" gives "/r/b1/meta.json".
						pathBuilder.append(Def.Data.getDataRootPath(context));
						pathBuilder.append(File.separator).append(line);
						String fullMetaFilepath = pathBuilder.toString();
		
						KnowledgeMeta knowledgeMeta = theKnowledgeMetaManager
								.loadKnowledgeMeta(context, fullMetaFilepath);
						if (knowledgeMeta != null) {
							// Bundled data is registered as a data source whatever type the file
							// declares.
							knowledgeMeta.dataType = DataType.DATA_TYPE_DATA_SOURCE;
		
							boolean ret = theKnowledgeMetaManager.registerMeta(
									context, knowledgeMeta);
							if (ret) {
								Log.i(KnowledgeManager.TAG, ""
										+ "[KnowledgeManager-registerLocalDataFiles()]"
										+ " register meta succefully, meta file: "
										+ fullMetaFilepath);
							} else {
								Log.e(KnowledgeManager.TAG, ""
										+ "[KnowledgeManager-registerLocalDataFiles()]"
										+ " register meta failed, meta file: "
										+ fullMetaFilepath);
							}
						}
						
						String info="数据初始化, 已处理文件数: " + count;
						// The percentage replaces the count once it is above zero: 3 of 8 files
						// gives "37%", while 1 of 200 gives 0 and keeps the count text.
						if(metaFileNum>0){
							int percent=count*100/metaFileNum;
							if(percent>0)
								info="数据初始化, 已处理"+percent+"%";
						}
						this.postDataInitProgressMessage(context, 2, info);
					}
					
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (br != null) {
							br.close();
							br = null;
						}
						if (isr != null) {
							isr.close();
							isr = null;
						}
		
					} catch (Exception e) {
					}
				}
			} catch (Exception ex) {
				System.out.println("[KnowledgeManager-registerLocalDataFiles()] error:");
				ex.printStackTrace();
			}
		}
		
		this.postDataInitProgressMessage(context, 3, "数据初始化完成");
		
		return true;
	}
	
	/**
	 * Recursive variant: a directory with entries is walked entry by entry, and a path with
	 * nothing to list (a file or an empty directory) is registered when its name equals
	 * metaFilename. Returns true whatever happened; errors are only logged.
	 */
	private boolean registerLocalDataFiles(Context context, String path, String metaFilename){
		KnowledgeMetaManager theKnowledgeMetaManager=this.getKnowledgeMetaManager(context);
		if (theKnowledgeMetaManager==null)
			return false;
		
		try {
			File theFile = new File(path);
			String[] files=theFile.list();
			if (files !=null && files.length>0) {
				for (int i = 0; i < files.length; i++) {
					String nextNewPath = path + File.separator + files[i];
					this.registerLocalDataFiles(context,nextNewPath,metaFilename);
				}
			} else{
				String curFilename = theFile.getName();
				if(curFilename.equals(metaFilename)){
					KnowledgeMeta knowledgeMeta = theKnowledgeMetaManager.loadKnowledgeMeta(context, path);
					if (knowledgeMeta != null) {
						knowledgeMeta.dataType = DataType.DATA_TYPE_DATA_SOURCE;
						
						boolean ret = theKnowledgeMetaManager.registerMeta(context, knowledgeMeta);
						if(ret)
							Log.i(KnowledgeManager.TAG, "register meta succefully, meta file: "
									+ theFile.getAbsolutePath());
						else
							Log.e(KnowledgeManager.TAG, "register meta failed, meta file: "
									+ theFile.getAbsolutePath());
					}
				}
			}
		} catch (Exception ex) {
			Log.e(KnowledgeManager.TAG, "registerLocalDataFiles() error:");
			ex.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Applies a node with the standard meta file name "meta.json".
	 */
	private boolean updateLocalDataFiles(Context context, String updateDataPath, String nodeID, int progressSpan, int progressPreValue){
		String metaFilename="meta.json";
		return updateLocalDataFiles(context,updateDataPath, metaFilename,nodeID,progressSpan,progressPreValue);
	}
	
	/**
	 * Applies an unpacked node's op.lst. Each line has tab-separated fields: field 1 names a
	 * folder under node/, and the last field is the DataOperationType ordinal. Lines with fewer
	 * than 3 fields, or whose folder has no meta.json, are skipped. Returns false only when there
	 * is no meta manager or no op.lst, and true otherwise even if lines failed.
	 */
	private boolean updateLocalDataFiles(Context context, String updateDataPath, String metaFilename, String nodeID, int progressSpan, int progressPreValue){
		KnowledgeMetaManager theKnowledgeMetaManager = this.getKnowledgeMetaManager(context);
		if(theKnowledgeMetaManager==null)
			return false;
		
		try {
			// op.lst must sit directly in the node folder; without it the node is left unapplied.
			File opFile = new File(updateDataPath + File.separator + "op.lst");
			if (!opFile.exists()) {
				return false;
			}

			String line = null;
			FileReader fis = null;
			BufferedReader br = null;
			try {
				fis = new FileReader(opFile);
				br = new BufferedReader(fis);
				// The whole file is read first so the line count can scale progress.
				List<String> lineList = new ArrayList<String>();
				while ((line = br.readLine()) != null) {
					lineList.add(line);
				}

				String opItemSeqFields[] = null;
				int len = lineList.size();
				for (int i = 0; i < len; i++) {
					line = lineList.get(i);
					// e.g. a line "7\tbook1/ch2\t0" names the folder node/book1/ch2 and the
					// operation add-or-replace.
					opItemSeqFields = line.split("\t");
					if (opItemSeqFields == null || opItemSeqFields.length < 3)
						continue;

					StringBuilder opItemPathBuilder = new StringBuilder();
					opItemPathBuilder.append(updateDataPath)
							.append(File.separator).append("node")
							.append(File.separator).append(opItemSeqFields[1]);
					String operationPath = opItemPathBuilder.toString();
					if (operationPath == null || operationPath.equals(""))
						continue;

					// A non-numeric or out-of-range last field throws, and the catch below ends
					// the remaining lines.
					int dataOperationTypeValue = Integer
							.valueOf(opItemSeqFields[opItemSeqFields.length - 1]);
					DataOperationType operationType = DataOperationType
							.values()[dataOperationTypeValue];

					// The meta file name is fixed here; the metaFilename argument is not used for
					// this path.
					String metaFilePath = operationPath + File.separator
							+ "meta.json";
					File metaFile = new File(metaFilePath);
					if (!metaFile.exists()) {
						Log.w(KnowledgeManager.TAG,
								RunTimeUtil.getRunTimeInfo()
										+ " ignore data update, failed to find meta file: "
										+ metaFilePath);
						continue;
					}
					
					// Each operation runs to completion before the next line is applied, so the
					// order of lines in op.lst is the order of changes.
					switch (operationType){
						case DATA_OPERATION_TYPE_ADD_OR_REPLACE:{
							this.addOrReplaceData(context, metaFile);
							break;
						}
						case DATA_OPERATION_TYPE_DELETE:{
							this.deleteData(context, metaFile);
							break;
						}
					}
					
					// Progress for line i: preValue 40, span 30, 5 lines and i 2 give 40+30*2/5 =
					// 52. The last line reaches preValue+span*(len-1)/len, and copyAndWriteDb sets
					// 100 at the end.
					int percent=progressPreValue+progressSpan*i/len;
					this.nodeAnalyzeProgress.put(nodeID, percent);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
						br = null;
					}
					if (fis != null) {
						fis.close();
						fis = null;
					}

				} catch (Exception e) {
				}
			}
		} catch (Exception ex) {
			System.out.println("updateLocalDataFiles() error:");
			ex.printStackTrace();
		}

		return true;
	}
	
	/**
	 * Loads meta from the update package and copies the node folder to its storage root. It then
	 * updates the existing meta, or registers a new one, with internal storage, UPDATED status,
	 * latestVersion equal to curVersion and the current time. When the copy fails the status
	 * returns to AVAIL. Cached index entries for the id are dropped after either branch.
	 */
	private boolean addOrReplaceData(Context context, File metaFile){
		boolean ret=true;
		if(metaFile==null || !metaFile.exists()){
			Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " ignore data update, failed to find meta file: "
					+ metaFile.getAbsolutePath());
			return false;
		}
		
		KnowledgeMetaManager theKnowledgeMetaManager = this
				.getKnowledgeMetaManager(context);
		if (theKnowledgeMetaManager == null) {
			Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " ignore data update, failed to get meta manager");
			return false;
		}
		
		KnowledgeMeta newKnowledgeMeta = theKnowledgeMetaManager
				.loadKnowledgeMeta(context, metaFile.getAbsolutePath());
		if (newKnowledgeMeta == null) {
			Log.e(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " ignore data update, failed to load knowledge meta from file: "
					+ metaFile.getAbsolutePath());
			return false;
		}
		
		try {
			// Update packages are always stored as data-source records, whatever type the file
			// declares.
			newKnowledgeMeta.dataType = DataType.DATA_TYPE_DATA_SOURCE;

			boolean isMetaExists = theKnowledgeMetaManager
					.metaExists(newKnowledgeMeta);
			// Marking the node UPDATING first lets readers of its status see that its files are
			// being replaced.
			if (isMetaExists) {
				theKnowledgeMetaManager.setDataStatus(newKnowledgeMeta,
						DataStatus.DATA_STATUS_UPDATING);
				ret = copyDataNode(context, metaFile.getParent(),
						newKnowledgeMeta);
				if (ret) {
					newKnowledgeMeta.dataStorageType = DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;
					newKnowledgeMeta.dataStatus = DataStatus.DATA_STATUS_UPDATED;
					newKnowledgeMeta.latestVersion = newKnowledgeMeta.curVersion;
					newKnowledgeMeta.updateType = DataUpdateType.DATA_UPDATE_TYPE_NODE;
					newKnowledgeMeta.updateTime = new Date().getTime();
					
					theKnowledgeMetaManager.updateMeta(newKnowledgeMeta);
				} else {
					theKnowledgeMetaManager.setDataStatus(newKnowledgeMeta,
							DataStatus.DATA_STATUS_AVAIL);
				}
			} else {
				ret = copyDataNode(context, metaFile.getParent(),
						newKnowledgeMeta);
				if (ret) {
					newKnowledgeMeta.dataStorageType = DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;
					newKnowledgeMeta.dataStatus = DataStatus.DATA_STATUS_UPDATED;
					newKnowledgeMeta.latestVersion = newKnowledgeMeta.curVersion;
					newKnowledgeMeta.updateType = DataUpdateType.DATA_UPDATE_TYPE_NODE;
					newKnowledgeMeta.updateTime = new Date().getTime();
					
					theKnowledgeMetaManager.registerMeta(context, newKnowledgeMeta);
				} else {
					theKnowledgeMetaManager.setDataStatus(newKnowledgeMeta,
							DataStatus.DATA_STATUS_AVAIL);
				}
			}
			// 新版的数据替换了原来的：丢掉缓存的索引，各页重新读
			this.getIndexedDataManager(context).removeIndexForData(newKnowledgeMeta.dataId);
			return true;
		} catch (Exception ex) {
			Log.e(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " data update failed, meta file: "
					+ metaFile.getAbsolutePath());
			// Best-effort rollback of the status; a failure here is only logged.
			try {
				theKnowledgeMetaManager.setDataStatus(newKnowledgeMeta,
						DataStatus.DATA_STATUS_AVAIL);
			} catch (Exception e1) {
				Log.e(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
						+ " data update failed, failed to recover data status to avail, data: "
						+ metaFile.getAbsolutePath());
			}
		}
		
		return false;
	}
	
	/**
	 * Uses the update package's meta only to learn the id, then removes every local data-source
	 * meta with that id and deletes its data path. A record that is missing counts as success. The
	 * return value comes from the last deletion attempted.
	 */
	private boolean deleteData(Context context, File metaFile){
		boolean ret=true;
		List<KnowledgeMeta> originalKnowledgeMetas = null;
		
		if(metaFile==null || !metaFile.exists()){
			Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " ignore data update, failed to find meta file: "
					+ metaFile.getAbsolutePath());
			return false;
		}
		
		KnowledgeMetaManager theKnowledgeMetaManager = this
				.getKnowledgeMetaManager(context);
		if (theKnowledgeMetaManager == null) {
			Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " ignore data update, failed to get meta manager");
			return false;
		}
		
		KnowledgeMeta newKnowledgeMeta = theKnowledgeMetaManager
				.loadKnowledgeMeta(context, metaFile.getAbsolutePath());
		if (newKnowledgeMeta == null) {
			Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " data update failed, unable to load knowledge meta from file: "
					+ metaFile.getAbsolutePath());
			return false;
		}
		
		newKnowledgeMeta.dataType = DataType.DATA_TYPE_DATA_SOURCE;

		// Deleting data that is not registered is treated as done, so op.lst can list nodes a
		// device never installed.
		if(!theKnowledgeMetaManager.metaExists(newKnowledgeMeta)){
			Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " ignore data update, meta info not exist in db");
			return true;
		}
		
		originalKnowledgeMetas = theKnowledgeMetaManager
				.getLocalMeta(context, newKnowledgeMeta.dataId, newKnowledgeMeta.dataType);
		if (originalKnowledgeMetas== null || originalKnowledgeMetas.size()<=0) {
			Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " ignore data update, meta info not exist in db unexpectedly");
			return true;
		}
		
		for(KnowledgeMeta originalKnowledgeMeta : originalKnowledgeMetas){
			if(originalKnowledgeMeta==null || originalKnowledgeMeta.dataPath==null
					|| originalKnowledgeMeta.dataPath.equals(""))
				continue;
			
			// The meta is removed before the files, so lookups stop finding the node before its
			// files disappear.
			theKnowledgeMetaManager.deleteMeta(originalKnowledgeMeta);
			
			ret = deleteDataNode(context, originalKnowledgeMeta);
	
			if (ret) {
				Log.i(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
						+ " data delete successfully, data id: "
						+ originalKnowledgeMeta.dataId + ", data path type: "
						+ originalKnowledgeMeta.dataStorageType.name()
						+ ", data path: " + originalKnowledgeMeta.dataPath);
			}
		}
		
		return ret;
	}
	
	/**
	 * Version of the first non-null local data-source meta, or null when the id is unknown.
	 */
	private String getDataCurVersion(Context context, String dataId){
		KnowledgeMetaManager theKnowledgeMetaManager = this
				.getKnowledgeMetaManager(context);
		if (theKnowledgeMetaManager == null) {
			return null;
		}
		
		List<KnowledgeMeta> knowledgeMetas = theKnowledgeMetaManager
				.getLocalMeta(context, dataId, DataType.DATA_TYPE_DATA_SOURCE);
		if (knowledgeMetas == null || knowledgeMetas.size() <= 0) {
			return null;
		}
		
		KnowledgeMeta targetKnowledgeMeta = null;
		for(KnowledgeMeta meta : knowledgeMetas){
			if(meta == null)
				continue;
			
			targetKnowledgeMeta = meta;
			break;
		}

		if(targetKnowledgeMeta==null)
			return null;
		
		return targetKnowledgeMeta.curVersion;
	}
	
	/**
	 * Copies the unpacked node folder to externalRoot/dataPath or internalRoot/dataPath, chosen by
	 * the meta's storage type. Other types, or an unmounted external storage, return false. True
	 * is returned once the copy call has been made.
	 */
	private boolean copyDataNode(Context context, String updateKnowledgeDataPath, KnowledgeMeta newKnowledgeMeta){
		KnowledgeMetaManager theKnowledgeMetaManager = this
				.getKnowledgeMetaManager(context);
		if (theKnowledgeMetaManager == null) {
			return false;
		}
		
		String fromPath = updateKnowledgeDataPath;
		String toPath = null;
		
		switch(newKnowledgeMeta.dataStorageType){
		case DATA_STORAGE_EXTERNAL_STORAGE:{
			String externalDataRootDir = this
					.getExternalDataRootPath(context);
			if (externalDataRootDir != null
					&& !externalDataRootDir.equals("")) {
				toPath = externalDataRootDir + File.separator
						+ newKnowledgeMeta.dataPath;
			}
			break;
		}
		case DATA_STORAGE_INTERNAL_STORAGE:{
			String internalDataRootDir = this
					.getInternalDataRootPath(context);
			if (internalDataRootDir != null
					&& !internalDataRootDir.equals("")) {
				toPath = internalDataRootDir + File.separator
						+ newKnowledgeMeta.dataPath;
			}
			break;
		}
		default:
			break;
		}
		
		if (toPath == null || toPath.equals("")) {
			Log.e(KnowledgeManager.TAG,
					RunTimeUtil.getRunTimeInfo()
							+ " failed to copy data node, could not find original data path");
			return false;
		}

		File toFile = new File(toPath);
		// Creates the target folders so the copy has somewhere to go.
		if (!toFile.exists()) {
			toFile.mkdirs();
		}

		DataUtil.copyFileOrDir(fromPath, toPath);
		
		return true;
	}

	/**
	 * Deletes the meta's dataPath as stored and logs how long it took; returns true in all cases.
	 */
	private boolean deleteDataNode(Context context, KnowledgeMeta originalKnowledgeMeta){
		String originalDataPath = originalKnowledgeMeta.dataPath;
		
		TimeWatcher timeWatcher=new TimeWatcher();
		timeWatcher.start();
		DataUtil.delete(originalDataPath);
		timeWatcher.stop();
		
		String info = "deleteDataNode(), 耗时: "+timeWatcher.timeSpanStr();
		Log.d(KnowledgeManager.TAG,info);
		
		return true;
	}
	//==[end]==内部使用的数据操作相关接口==========
	
	//==[start]==数据拉取、更新类接口==========
	
	public String getRemoteData(Context context, String dataId, DataType dataType){
		String[] statusBefore = getBookStatus(context, dataId).split("##", 2);
		KnowledgeManager.this.updateBookStatus(context, dataId, BookStatus.BOOK_DOWNLOADING,null);
		
		this.dataDownloadAsyncTask = new DataDownloadAsyncTask();
		this.dataDownloadAsyncTask.statusBefore = statusBefore;
		this.dataDownloadAsyncTask.context = context;
		this.dataDownloadAsyncTask.dataId = dataId;
		this.dataDownloadAsyncTask.dataType = dataType;
		this.dataDownloadAsyncTask.execute("");
		return null;
	}
	
	/**
	 * Starts the background version check; its findings are written as book statuses rather than
	 * returned.
	 */
	public String checkDataUpdate(Context context){
		dataUpdateAsyncTask = new DataUpdateAsyncTask();
		dataUpdateAsyncTask.context = context;
		dataUpdateAsyncTask.execute("");
		return null;
	}
	/**
	 * Returns false while shouldCheckDataUpdateRepeat is false; otherwise it schedules a repeating
	 * broadcast through AlarmManagerUtil with the interval from Def.Data.
	 */
	public boolean startCheckDataUpdateRepeat(Context context) {
		if(!shouldCheckDataUpdateRepeat)
			return false;
		
		// 每20分钟检查一次
		AlarmManagerUtil.sendUpdateBroadcastRepeat(context,Def.Data.dataUpdateCheckIntervalInMs);
		
		return true;
	}
		
	/**
	 * Download percent as text, capped at 100, or null when the download manager reports a
	 * negative value.
	 */
	public String getDownloadProgress(Context context, String dataId){
		KnowledgeDownloadManager theKnowledgeDownloadManager=this.getKnowledgeDownloadManager(context);
		if (theKnowledgeDownloadManager==null)
			return null;
		
		int progress=theKnowledgeDownloadManager.getDownloadProgress(context, dataId);
		if(progress<0)
			return null;
		
		if(progress>100)
			progress=100;
		
		return String.valueOf(progress);
	}
	
	/**
	 * Unpack and apply progress for the node as text, "0" when no entry exists yet.
	 */
	public String getAnalyzeProgress(Context context, String dataId){
		Integer progress = this.nodeAnalyzeProgress.get(dataId);
		if(progress==null)
			progress = 0;
		return String.valueOf(progress);
	}
	
	//添加一个会掉函数  下载完成一个就回调一个
	public boolean onDownloadComplete(Context context, Bean bean) {
		Log.d("dev", "onDownloadComplete");
		KnowledgeManager.this.updateBookStatus(context, bean.getTitle(), BookStatus.BOOK_UNZIP,null);
		
		this.dataPackageAsyncTask = new DataPackageAsyncTask();
		this.dataPackageAsyncTask.context = context;
		this.dataPackageAsyncTask.bean = bean;
		this.dataPackageAsyncTask.execute("");
		
		return true;
	}
	
	/**
	 * Stores "ordinal" or "ordinal##info" under the title, e.g. BOOK_CAN_UPDATE with "fixes"
	 * becomes "4##fixes"; getRemoteData and DataUpdateAsyncTask read this format back.
	 */
	@SuppressLint("CommitPrefEdits")
	public void updateBookStatus(Context context, String title,
			BookStatus bookStatus,String updateInfo) {
		StringBuilder statusInfoBuilder = new StringBuilder();
		statusInfoBuilder.append(bookStatus.ordinal());
		if(updateInfo!=null && !updateInfo.equals("")){
			statusInfoBuilder.append("##").append(updateInfo);
		}
		String statusInfo = statusInfoBuilder.toString();
				
		// All status methods share this one preferences file, keyed by book title.
		SharedPreferences preferences = context.getSharedPreferences(
				"book_status_1010", Context.MODE_APPEND);
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putString(title,statusInfo);
		prefEditor.commit();
	}

	/**
	 * Sets the book to BOOK_OK ("3") and drops any update text.
	 */
	@SuppressLint("CommitPrefEdits")
	public void clearBookStatus(Context context, String title) {
		String statusInfo = ""+BookStatus.BOOK_OK.ordinal();
		SharedPreferences preferences = context.getSharedPreferences(
				"book_status_1010", Context.MODE_APPEND);
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putString(title,statusInfo);
		prefEditor.commit();
	}
	
	/**
	 * Titles never written read as BOOK_INIT, i.e. "0".
	 */
	public String getBookStatus(Context context,String title) {
		SharedPreferences preferences = context.getSharedPreferences(
				"book_status_1010", Context.MODE_APPEND);
		
		return preferences.getString(title,""+BookStatus.BOOK_INIT.ordinal());
	}
	
	/**
	 * Runs one search with a fixed id and discards the result; returns true.
	 */
	public boolean test(Context context){
		String searchId="21407";
		this.searchData(context, searchId);
		
		return true;
	}
	
	/**
	 * Registers bundled data only when knowledgeDataInited is false, in the mode chosen by
	 * dataInitMode, and keeps the handler for progress messages. Returns true in every case,
	 * before any async work has finished.
	 */
	public boolean initKnowledgeData(Context context, Handler dataInitProgressHandler) {
		boolean should = !this.knowledgeDataInited(context);
		if (should) {
			this.dataInitProgressHandler = dataInitProgressHandler;
			
			switch(this.dataInitMode){
			case DATA_INIT_MODE_NONE:{
				break;
			}
			case DATA_INIT_MODE_SYNC:{
				this.initKnowledgeDataSync(context);
				break;
			}
			case DATA_INIT_MODE_ASYNC:{
				DataInitAsyncTask dataInitAsyncTask=new DataInitAsyncTask();
				dataInitAsyncTask.context = context;
				dataInitAsyncTask.execute();
				break;
			}
			default:
				break;
			}	
		}
		return true;
	}
	
	/**
	 * The flag is written only after registration, so if the process dies midway the next start
	 * registers again.
	 */
	private boolean initKnowledgeDataSync(Context context){
		this.registerLocalDataFiles(context);
		this.updateInitKnowledgeDataFlag(context,true);
		
		return true;
	}
	
	/**
	 * Passes the data root to DataUtil.showFileOrDir and returns its result.
	 */
	private boolean showTestData(Context context){
		String testDataPath=Def.Data.getDataRootPath(context);
		
		return DataUtil.showFileOrDir(context, testDataPath);
	}
	
	
	//==[end]==数据拉取、更新类接口==========
	
	
	//==[start]==内部中间处理函数==========
	public Map<String, String> readMd5(String fullFilePath) {
		Map<String, String> md5s = new HashMap<String, String>();

		FileReader fis = null;
		BufferedReader br = null;
		try {
			String line = null;
			fis = new FileReader(fullFilePath);
			br = new BufferedReader(fis);
			while ((line = br.readLine()) != null) {
				String md5Strs[] = line.split(" ");
				if (md5Strs != null && md5Strs.length >= 2) {
					md5s.put(md5Strs[md5Strs.length - 1], md5Strs[0]);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
					br = null;
				}
				if (fis != null) {
					fis.close();
					fis = null;
				}

			} catch (IOException e) {
			}
		}

		return md5s;
	}
	
	/**
	 * A pack is valid only when md5.txt exists, lists at least one entry, and every listed file's
	 * computed MD5 equals its entry. Files not listed are not checked, and entries with an empty
	 * name or hash are skipped.
	 */
	public boolean isValidPack(String unpackPathStr) {
		boolean validPack = true;

		String md5Filename = "md5.txt";
		File md5File = new File(unpackPathStr + File.separator + md5Filename);
		if (!md5File.exists()) {
			validPack = false;
			Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " invalid unpackPathStr, no md5 file");
			return validPack;
		}

		Map<String, String> md5s = this.readMd5(md5File.getAbsolutePath());
		if (md5s == null || md5s.size() <= 0) {
			validPack = false;
			Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
					+ " invalid unpackPathStr, fail to read md5 file");
			return validPack;
		}

		for (String filename : md5s.keySet()) {
			if (filename == null || filename.equals("")) {
				continue;
			}

			String md5FromServer = md5s.get(filename);
			if (md5FromServer == null || md5FromServer.equals("")) {
				continue;
			}

			String fullFilePath = unpackPathStr + File.separator + filename;
			// A file that cannot be read gives an empty hash and fails the whole pack.
			String md5FromApp = MD5.fileMD5(fullFilePath);
			if (md5FromApp == null || md5FromApp.equals("")) {
				validPack = false;
				break;
			}

			if (!md5FromApp.equals(md5FromServer)) {
				validPack = false;
				break;
			}
		}

		return validPack;
	}
	
	/**
	 * Collects paths ending with dataFilename into dataFiles, descending into directories whose
	 * path has no "/." segment. When isIterative is false it returns at the first file it meets in
	 * a directory. A null list is replaced only locally, so callers must pass their own list to
	 * see the results.
	 */
	private boolean getLocalDataFiles(String path, String dataFilename,boolean isIterative,List<String> dataFiles){
		if(dataFiles==null)
			dataFiles = new LinkedList<String>();
		
		File[] files= new File(path).listFiles();
		
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
		    if (f.isFile()) {
		    	if(f.getPath().substring(f.getPath().length() - dataFilename.length()).equals(dataFilename))
		    		dataFiles.add(f.getPath());
		    	
		    	if(!isIterative)
		    		return true;
		    } else if (f.isDirectory() && f.getPath().indexOf("/.") == -1) {
		          this.getLocalDataFiles(f.getPath(), dataFilename, isIterative, dataFiles);
		    }
		}
		
		return true;
	}
	
	/**
	 * App-private files root, e.g. "/x/files/knowledge_data"; the string is built even if the
	 * folder does not exist yet.
	 */
	private String getInternalDataRootPath(Context context){
		return context.getFilesDir() + File.separator + "knowledge_data";
	}

	/**
	 * Uses the app-specific external files folder when storage is mounted, falling back to a
	 * package-named folder on the storage root. Returns null when storage is not mounted, which
	 * copyDataNode treats as failure.
	 */
	private String getExternalDataRootPath(Context context){
		String rootDir = null;
		// SD卡可用
		if (Environment.getExternalStorageState().equals(
		Environment.MEDIA_MOUNTED)) {
			File f=context.getExternalFilesDir(null);
			if (f == null) {
				rootDir = Environment.getExternalStorageDirectory().getPath()
						+ File.separator + context.getPackageName()
						+ File.separator + "knowledge_data";
			} else {
				rootDir = f.getPath();
			}
		}

		return rootDir;
	}

	/**
	 * 14-digit local time stamp in yyyyMMddHHmmss form, used to give each downloaded version file
	 * its own name.
	 */
	private static String getTimeStamp() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}
	//==[end]==内部中间处理函数==========
	
	
	//==[start]==调用服务器相关接口==========
	private String getDownloadTitle(String dataId){
		return dataId;
	}
	/**
	 * Asks the server for download details of one data id. The request JSON array is encrypted
	 * with MCrypt, keyed by MD5 of the password with the IV as MD5 of that key, and sent
	 * Base64-encoded with user, device and app version fields. The reply's data string is
	 * decrypted the same way and parsed into UpdateInfo. Returns null on any failure, setting
	 * lastError for encryption failure, an empty reply and a non-zero status.
	 */
	private ServerResponse getDataDownloadInfo(Context context, String dataId, DataType dataType) {
		
		this.lastError = "";
		
		// Without a logged-in user a placeholder user is sent, so the request can still be built
		// and encrypted.
		UserInfo curUserInfo = this.getCurUser(context);
		if (curUserInfo == null || curUserInfo.username == null) {
			curUserInfo = new UserInfo();
			curUserInfo.username = "defaultuser";
			curUserInfo.password = "defaultpwd";
		}
		
		// 执行HTTP POST请求
		String url = "http://www.exam-books.example/index.php?c=check_update_platform_ctrl&m=get_download_url";
		Map<String, String> headers = new HashMap<String, String>();
		String userAgent = "com.valdelio.ebooksystem.app";
		headers.put("User-Agent", userAgent);
		List<NameValuePair> data = new LinkedList<NameValuePair>();
		data.add(new BasicNameValuePair("user_agent", userAgent));
		data.add(new BasicNameValuePair("encrypt_method", "2"));
		data.add(new BasicNameValuePair("encrypt_key_type", "3"));
		data.add(new BasicNameValuePair("user_name", curUserInfo.username));
		
		String deviceId=App.getAppId(context);
		data.add(new BasicNameValuePair("device_id", deviceId));
		
		data.add(new BasicNameValuePair("app_platform", "0"));
		int versionCode=DeviceUtil.getAppVersionCode(context);
		data.add(new BasicNameValuePair("app_version", String.valueOf(versionCode)));

		// The same derivation is repeated for the reply, so request and reply use one key pair per
		// user.
		String secretKey = MD5.stringMD5(curUserInfo.password);
		String iv = MD5.stringMD5(secretKey);
		
		DataDownloadRequestInfo dataDownloadRequestInfo = new DataDownloadRequestInfo();
		dataDownloadRequestInfo.dataId=dataId;
		
		Gson gson=new Gson();
		String jsonOfDataDownloadRequestInfo = gson.toJson(dataDownloadRequestInfo,DataDownloadRequestInfo.class);
		// The server reads an array, so the single object is wrapped in brackets.
		jsonOfDataDownloadRequestInfo = "["+jsonOfDataDownloadRequestInfo+"]";
		MCrypt theMCrypt = this.getMcrypt();
		if(theMCrypt==null)
			return null;
		theMCrypt.setIv(iv);
		theMCrypt.setSecretKey(secretKey);

		String encryptedContent = null;
		try {
			byte[] encryptedBytes = theMCrypt
					.encrypt(jsonOfDataDownloadRequestInfo);
			encryptedContent = new String(Base64.encode(encryptedBytes,Base64.DEFAULT));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if(encryptedContent==null || encryptedContent.equals("")){
			this.lastError = "Encryption failure.";
			return null;
		}
		
		data.add(new BasicNameValuePair("data", encryptedContent));

		// A null or unparsable reply string leads to the "no data" branch below or throws out of
		// this method.
		String serverResponseStr = WebData.httpPost(url, headers, data);
		Gson gson2 = new Gson();
		ServerResponse serverResponse = gson2.fromJson(serverResponseStr, ServerResponse.class);
		if (serverResponse == null || serverResponse.dataStr== null || serverResponse.dataStr.equals("")) {
			this.lastError = "Server response has no data";
			return null;
		}
		
		String originalContent = null;
		
		// Decryption happens only for method 2 with key type 3; any other combination leaves
		// originalContent null and the method returns null.
		if(serverResponse.encryptMethod==2 && serverResponse.encryptKeyType==3){
			secretKey = MD5.stringMD5(curUserInfo.password);
			iv = MD5.stringMD5(secretKey);
			
			theMCrypt = this.getMcrypt();
			if(theMCrypt==null)
				return null;
			
			theMCrypt.setSecretKey(secretKey);
			theMCrypt.setIv(iv);

			try {
				String resultOriginal= new String(serverResponse.dataStr.getBytes());
				
				// 去掉数据中的0字节
				byte[] codeBytes = serverResponse.dataStr.getBytes();
				// Counts every zero byte and shortens the array by that count from its end; for 20
				// bytes ending in 2 zeros, the first 18 remain.
				if (codeBytes.length>0){
					int count=0;
					for (int i=codeBytes.length-1;i>=0;i--){
						if (codeBytes[i]==0)
							count++;
					}
					
					if(count>0){
						byte b[]=new byte[codeBytes.length-count];
						System.arraycopy(codeBytes,0, b, 0, (codeBytes.length-count));
						codeBytes=b;
					}
				}
				
				// The Base64 text is decoded and converted to hex because decrypt takes a hex
				// string.
				String code = MCrypt.bytesToHex(Base64.decode(codeBytes,Base64.DEFAULT));
				byte[] decryptedBytes = theMCrypt.decrypt(code);
				originalContent = new String(decryptedBytes, "utf-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if (originalContent == null || originalContent.equals(""))
			return null;

		// trim removes leading and trailing characters up to space, including NULs, before Gson
		// parses the JSON.
		originalContent = originalContent.trim();
		
		serverResponse.updateInfo = gson2.fromJson(originalContent, ServerResponse.UpdateInfo.class);
		if(serverResponse.updateInfo ==null){
			this.lastError = "Server response has no data";
			return null;
		}
		
		// A non-zero status passes the server's message on through lastError.
		if(serverResponse.updateInfo.status != 0){
			this.lastError = serverResponse.updateInfo.message;
			return null;
		}
		
		return serverResponse;
	}
	
	/**
	 * Runs getDataDownloadInfo off the main thread, then on the main thread either starts the
	 * download service or restores the earlier book status.
	 */
	class DataDownloadAsyncTask extends AsyncTask<String, String, ServerResponse>{
		Context context=null;
		String dataId = null;
		DataType dataType = DataType.DATA_TYPE_DATA_SOURCE;
		String dataCurVersion = null;
		String[] statusBefore = null;
		
		@Override
		protected void onPreExecute(){
		}
		
		@Override
		protected ServerResponse doInBackground(String... params) {
			// 本次任务要做的东东
			return getDataDownloadInfo(this.context,this.dataId, this.dataType);
		}

		@Override
		protected void onPostExecute(ServerResponse response) {
			// 任务结束后的执行动作；没有开始下载（取不到下载信息、需升级应用）时，书回到点击前的状态（未下载、可更新）
			if (!processDataDownloadTask(response))
				KnowledgeManager.this.updateBookStatus(context, dataId, BookStatus.values()[Integer.parseInt(statusBefore[0])],
						statusBefore.length > 1 ? statusBefore[1] : null);
		}
		
		/**
		 * Uses only the first detail. Returns false for an empty reply, or after a toast when the
		 * app must be updated; otherwise sends "start_download" with title and URL to
		 * KnowledgeDownloadService and returns true.
		 */
		private boolean processDataDownloadTask(ServerResponse response){
			boolean allSuccess = true;
			
			
			if(response==null || response.updateInfo==null
					|| response.updateInfo.details==null
					|| response.updateInfo.details.size()<1)
				return false;	
			
			ServerResponse.UpdateInfo.Detail detail = response.updateInfo.details.get(0);
			
			// needUpdateApp "1" stops the download before the service is started, so the book
			// status is rolled back in onPostExecute.
			if(detail.needUpdateApp.equals("1")){
				Toast.makeText(this.context, "您当前APP版本太低，不能下载最新版书籍，请更新APP",
						Toast.LENGTH_LONG).show();
				return false;
			}
			
			String title= getDownloadTitle(this.dataId);
			String downloadUrl = detail.downloadUrl;
			
			Intent intent = new Intent(this.context, KnowledgeDownloadService.class);
			intent.putExtra("command", "start_download");
			intent.putExtra("title", title);
			intent.putExtra("download_url", downloadUrl);
			Log.d("dev", "startDownloadService");
			this.context.startService(intent);
			
			return allSuccess;
		}
	}
	
	
	/**
	 * Background check that downloads a version list, compares it with local data and marks books
	 * BOOK_CAN_UPDATE or BOOK_TOO_NEW_FOR_APP; it returns null and onPostExecute does nothing.
	 */
	class DataUpdateAsyncTask extends AsyncTask<String, String, ServerResponse>{
		Context context=null;
		List<String> dataIdsToUpdate = null;
		
		@Override
		protected void onPreExecute(){
		}
		
		@Override
		protected ServerResponse doInBackground(String... params) {
			
			// 1. 拉取json文件到本地
			String dataVersionFilename="data_version-"+KnowledgeManager.getTimeStamp();
			String urlStr="http://sdata.exam-books.example/kaoyan/app-update-pack/kaoyan_data_version.json";
			String fullFilePath = DownloadHelper.directDownload(this.context, 
					urlStr,dataVersionFilename );
			if(fullFilePath==null || fullFilePath.equals(""))
				return null;
			
			// 2. 解析json文件
			File f = new File(fullFilePath);
			if(!f.exists())
				return null;
			
			List<KnowledgeDataRemoteInfo> knowledgeDataUpdateInfoList = this
					.getKnowledgeDataRemoteInfoList(this.context, fullFilePath);
			// The downloaded list is deleted once parsed; from here on its content exists only in
			// the list.
			if (f.exists()) {
				f.delete();
			}

			if (knowledgeDataUpdateInfoList == null
					|| knowledgeDataUpdateInfoList.size() <= 0)
				return null;
			
			// The app's versionCode is compared with each entry's minimum; when it cannot be read
			// the check stops.
			int reqApiVer=-1;
			PackageManager pm;
			try {
				pm = context.getPackageManager();
				PackageInfo packageInfo = null;
				packageInfo = pm.getPackageInfo(
						context.getPackageName(), 0);
				if(packageInfo!=null){
					String versionName = packageInfo.versionName;;
					reqApiVer=packageInfo.versionCode;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			if(reqApiVer<=0)
				return null;
			
			// 3. 过滤该拉取的数据信息，通知APP需要更新数据
			for(KnowledgeDataRemoteInfo updateInfo : knowledgeDataUpdateInfoList){
				if(updateInfo==null || updateInfo.dataVersionLatest==null
						|| updateInfo.dataVersionLatest.equals(""))
					continue;
				
				String bookStatusInfo = KnowledgeManager.this.getBookStatus(context, updateInfo.dataId);
				// Only fully installed books, whose status begins with BOOK_OK's "3", are
				// considered, so books that are downloading or not installed keep their status.
				if(bookStatusInfo==null || bookStatusInfo.equals("") || !bookStatusInfo.startsWith(""+BookStatus.BOOK_OK.ordinal()))
					continue;
				
				String curDataVersion = KnowledgeManager.this.getDataCurVersion(context, updateInfo.dataId);
				
				int updateMinAppapiInt=0;
				try{
					// Entries whose minimum app version is not an integer are skipped.
					updateMinAppapiInt = Integer.parseInt(updateInfo.appVersionMin);
				}catch(Exception ex){
					continue;
				}
				
				
				// With a minimum of 15 and app version 12, the book becomes BOOK_TOO_NEW_FOR_APP
				// with the entry's update text and is not offered as an update.
				if(updateMinAppapiInt>reqApiVer){
					KnowledgeManager.this.updateBookStatus(context, updateInfo.dataId, BookStatus.BOOK_TOO_NEW_FOR_APP,
							updateInfo.updateInfo);
					
					Log.d("KnowledgeManager", "APP版本太低，无法更新新的 书籍数据，书籍ID： "+updateInfo.dataId);
					continue;
				}
				
				// Versions are compared as strings, character by character: local "1.2" against
				// remote "1.3" marks BOOK_CAN_UPDATE. A missing local version leaves the status
				// unchanged.
				if(curDataVersion!=null&&!curDataVersion.equals("")&&curDataVersion.compareTo(updateInfo.dataVersionLatest)<0){
					KnowledgeManager.this.updateBookStatus(context, updateInfo.dataId, BookStatus.BOOK_CAN_UPDATE,
							updateInfo.updateInfo);
					
					Log.d("KnowledgeManager", "书籍有可用更新，书籍ID： "+updateInfo.dataId);
				}
				
				
			}
			
			Log.d("KnowledgeManager", "自动检查数据更新，完成");
			
			return null;
		}
		
		/**
		 * Each line of the file is one JSON object. A null result, as from a blank line, is
		 * skipped; a malformed line throws and ends reading, keeping the entries parsed before it.
		 */
		private List<KnowledgeDataRemoteInfo> getKnowledgeDataRemoteInfoList(Context context,String fullFilePath){
			File f = new File(fullFilePath);

			if (f==null || !f.exists() || !f.isFile()) {
				return null;
			}

			FileReader fis = null;
			BufferedReader br = null;
			List<KnowledgeDataRemoteInfo> knowledgeDataRemoteInfoList = new LinkedList<KnowledgeDataRemoteInfo>();
			try {
				fis = new FileReader(f);
				br = new BufferedReader(fis);
				String line = null;
				Gson gson = new Gson();
				KnowledgeDataRemoteInfo knowledgeDataRemoteInfo = null;
				while ((line = br.readLine()) != null) {
					knowledgeDataRemoteInfo = gson.fromJson(line, KnowledgeDataRemoteInfo.class);
					if (knowledgeDataRemoteInfo == null)
						continue;

					knowledgeDataRemoteInfoList.add(knowledgeDataRemoteInfo);;
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
						br = null;
					}
					if (fis != null) {
						fis.close();
						fis = null;
					}

				} catch (Exception e) {
				}
			}

			return knowledgeDataRemoteInfoList;
		}
		
		@Override
		protected void onPostExecute(ServerResponse dataUpdateResponse) {
			return;
		}

		/**
		 * Uses the same request and decryption scheme as getDataDownloadInfo, but sends every id
		 * and version of dataUpdateRequestInfo in one JSON array and expects an array back,
		 * keeping only its first UpdateInfo.
		 */
		private ServerResponse getDataUpdateInfo(Context context, DataUpdateRequestInfo dataUpdateRequestInfo) {

			KnowledgeManager.this.lastError = "";

			UserInfo curUserInfo = KnowledgeManager.this.getCurUser(context);
			if (curUserInfo == null || curUserInfo.username == null) {
				curUserInfo = new UserInfo();
				curUserInfo.username = "defaultuser";
				curUserInfo.password = "defaultpwd";
			}

			// 执行HTTP POST请求
			String url = "http://www.exam-books.example/index.php?c=check_update_platform_ctrl&m=get_download_url";
			Map<String, String> headers = new HashMap<String, String>();
			String userAgent = "com.valdelio.ebooksystem.app";
			headers.put("User-Agent", userAgent);
			List<NameValuePair> data = new LinkedList<NameValuePair>();
			data.add(new BasicNameValuePair("user_agent", userAgent));
			data.add(new BasicNameValuePair("encrypt_method", "2"));
			data.add(new BasicNameValuePair("encrypt_key_type", "3"));
			data.add(new BasicNameValuePair("user_name", curUserInfo.username));

			data.add(new BasicNameValuePair("app_platform", "0"));
			int versionCode = DeviceUtil.getAppVersionCode(context);
			data.add(new BasicNameValuePair("app_version", String.valueOf(versionCode)));
			
			String deviceId=App.getAppId(context);
			data.add(new BasicNameValuePair("device_id", deviceId));

			String secretKey = MD5.stringMD5(curUserInfo.password);
			String iv = MD5.stringMD5(secretKey);
			
			// Joins items with commas and skips nulls: two items give "[{...},{...}]", none gives
			// "[]".
			boolean first = true;
			StringBuilder jsonBuffer = new StringBuilder();
			jsonBuffer.append("[");

			Gson gson = new Gson();
			String jsonStr = "";
			for (DataUpdateRequestInfo.DataInfo dataInfo : dataUpdateRequestInfo.datas) {
				if (dataInfo == null)
					continue;

				jsonStr = gson.toJson(dataInfo, DataUpdateRequestInfo.DataInfo.class);

				if (!first) {
					jsonBuffer.append(",");
				} else {
					first = false;
				}
				jsonBuffer.append(jsonStr);
			}

			jsonBuffer.append("]");
			String jsonOfDataUpdateRequestInfo = jsonBuffer.toString();

			MCrypt theMCrypt = KnowledgeManager.this.getMcrypt();
			if (theMCrypt == null)
				return null;
			theMCrypt.setIv(iv);
			theMCrypt.setSecretKey(secretKey);
			
			String encryptedContent = null;
			try {
				byte[] encryptedBytes = theMCrypt.encrypt(jsonOfDataUpdateRequestInfo);
				encryptedContent = new String(Base64.encode(encryptedBytes,
						Base64.DEFAULT));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (encryptedContent == null || encryptedContent.equals("")) {
				KnowledgeManager.this.lastError = "Encryption failure.";
				return null;
			}

			data.add(new BasicNameValuePair("data", encryptedContent));

			String serverResponseStr = WebData.httpPost(url, headers, data);
			Gson gson2 = new Gson();
			ServerResponse serverResponse = gson2.fromJson(serverResponseStr,
					ServerResponse.class);
			if (serverResponse == null || serverResponse.dataStr== null
					|| serverResponse.dataStr.equals("")) {
				KnowledgeManager.this.lastError = "Server response has no data";
				return null;
			}

			String originalContent = null;

			if (serverResponse.encryptMethod == 2 && serverResponse.encryptKeyType == 3) {
				secretKey = MD5.stringMD5(curUserInfo.password);
				iv = MD5.stringMD5(secretKey);

				theMCrypt = KnowledgeManager.this.getMcrypt();
				if (theMCrypt == null)
					return null;

				theMCrypt.setSecretKey(secretKey);
				theMCrypt.setIv(iv);

				try {
					String resultOriginal = new String(
							serverResponse.dataStr.getBytes());

					// 去掉数据中的0字节
					byte[] codeBytes = serverResponse.dataStr.getBytes();
					if (codeBytes.length > 0) {
						int count = 0;
						for (int i = codeBytes.length - 1; i >= 0; i--) {
							if (codeBytes[i] == 0)
								count++;
						}

						if (count > 0) {
							byte b[] = new byte[codeBytes.length - count];
							System.arraycopy(codeBytes, 0, b, 0,
									(codeBytes.length - count));
							codeBytes = b;
						}
					}

					String code = MCrypt.bytesToHex(Base64.decode(codeBytes,Base64.DEFAULT));
					byte[] decryptedBytes = theMCrypt.decrypt(code);
					originalContent = new String(decryptedBytes, "utf-8");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if (originalContent == null || originalContent.equals(""))
				return null;

			originalContent = originalContent.trim();
	
			ServerResponse.UpdateInfo[] updateInfo = gson2.fromJson(originalContent,ServerResponse.UpdateInfo[].class);
			
			// An empty array leaves updateInfo null, which the next check reports as no data.
			if(updateInfo.length>0)
				serverResponse.updateInfo=updateInfo[0];
			
			if (serverResponse.updateInfo == null) {
				KnowledgeManager.this.lastError = "Server response has no data";
				return null;
			}

			if (serverResponse.updateInfo.status != 0) {
				KnowledgeManager.this.lastError = serverResponse.updateInfo.message;
				return null;
			}

			return serverResponse;
		}
		
		private boolean processDataUpdateTask(ServerResponse response){
			return true;
		}
	}
	
	/**
	 * Runs initKnowledgeDataSync on a background thread; the returned result is ignored.
	 */
	class DataInitAsyncTask extends AsyncTask<String, String, Boolean>{
		Context context=null;
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			
			KnowledgeManager theKnowledgeManager=KnowledgeManager.this;
			return theKnowledgeManager.initKnowledgeDataSync(this.context);
		}
		
		@Override
		protected void onPostExecute(Boolean initResult) {
			return;
		}
	}
	
	/**
	 * Unpacks a finished download next to its file, checks and applies it, then records BOOK_OK on
	 * success or BOOK_INIT on failure.
	 */
	class DataPackageAsyncTask extends AsyncTask<String, String, String>{
		
		Context context = null;
		Bean bean = null;
		
		@Override
		protected void onPreExecute() {
			Log.d("dev", "开始解压");
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			String unpackPathStr=null;
			
			// 3: 下载完成状态
			if (this.bean==null || this.bean.getState()!=Conf.State_FINISH
					|| this.bean.getSavePath()==null || this.bean.getSavePath().equals(""))
				return unpackPathStr;
			
			// This node's progress is reset to 0 before work starts, so pollers do not see a stale
			// 100.
			KnowledgeManager.this.nodeAnalyzeProgress.put(this.bean.getTitle(), 0);
			
			File packFile = new File(this.bean.getSavePath());
			StringBuilder path = new StringBuilder();
			// The target folder is the package path plus "-unpack", e.g. ".../b1.pack" gives
			// ".../b1.pack-unpack".
			path = path.append(packFile.getPath()).append("-unpack");
			File unpackPath = new File(path.toString());
			if (!unpackPath.exists())
				unpackPath.mkdirs();

			// Extracts the whole package into the -unpack folder; the boolean reports whether
			// extraction succeeded.
			boolean packOrUnpack=KnowledgePackageManager
					.packOrUnpack(KnowledgePackageManager.PackMode.UNPACK_WITH_PWD,
							new String[] { "12345678", this.bean.getSavePath(),
									path.toString() });

			// The package file is deleted whether or not unpacking succeeded, so a failed book
			// must be downloaded again.
			if (packFile!=null && packFile.exists()) {
				packFile.delete();
			}

			if (packOrUnpack) {
				if (unpackPath.exists()) {

					unpackPathStr = unpackPath.getPath();
					
					if (!this.copyAndWriteDb(unpackPathStr))
						unpackPathStr = null; // md5校验失败等, 不算下载成功
				}
			}
			
			return unpackPathStr;
		}
		
		/**
		 * After the MD5 check, each inner .zip is extracted into the unpack folder and its path
		 * without extension is recorded as a node path, e.g. ".../n1.zip" gives ".../n1".
		 * updateLocalDataFiles then applies each node. Finally the unpack folder is removed and
		 * progress is set to 100.
		 */
		private boolean copyAndWriteDb(String unpackPathStr){
						
			if (unpackPathStr==null || unpackPathStr.equals("")) {
				Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
						+ " invalid unpackPathStr");
				return false;
			}

			File unpackPath = new File(unpackPathStr);
			if(unpackPath==null || !unpackPath.exists()){
				Log.w(KnowledgeManager.TAG, RunTimeUtil.getRunTimeInfo()
						+ " invalid unpackPathStr, unexist path");
				return false;
			}
			
			if (!KnowledgeManager.this.isValidPack(unpackPathStr)) {
				Log.w(KnowledgeManager.TAG,
						RunTimeUtil.getRunTimeInfo()
								+ " invalid pack, md5 check failed");
				return false;
			}
			
			String nodeID = this.bean.getTitle();
			
			List<String> unpackedDataPaths = new LinkedList<String>();
			File files[] = new File(unpackPathStr).listFiles();
			File unpackPathForInnerPack =null;
			String unpackedDataPathStr=null;
			boolean packOrUnpackForInnerPack;
			int index=-1;
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isFile()) {
					// Only .zip entries are extracted; other entries such as md5.txt are removed
					// later with the whole folder.
					if (!f.getPath().endsWith(".zip"))
						continue;

					StringBuilder path = new StringBuilder();
					path = path.append(f.getParent());
					unpackPathForInnerPack = new File(path.toString());
					if (!unpackPathForInnerPack.exists()) {
						unpackPathForInnerPack.mkdirs();
					}

					packOrUnpackForInnerPack = KnowledgePackageManager.packOrUnpack(
							KnowledgePackageManager.PackMode.UNPACK_WITH_PWD,
							new String[] {"12345678", f.getPath(),path.toString()});
					
					// When an inner unzip fails, that node is skipped and its op.lst is not
					// applied, but the pack still counts as processed.
					if(packOrUnpackForInnerPack){
						index = f.getAbsolutePath().lastIndexOf(".");
						if(index>=0 && index<f.getAbsolutePath().length()-1){
							unpackedDataPathStr = f.getAbsolutePath().substring(0, index);
							if (unpackedDataPathStr!=null && !unpackedDataPathStr.equals(""))
								unpackedDataPaths.add(unpackedDataPathStr);
						}
					}
				}
				
				// Unzip-phase progress: with 4 entries it reads 2, 5, 7, 10 after each one.
				int percent=UNZIP_PERCENT*(i+1)/files.length;
				KnowledgeManager.this.nodeAnalyzeProgress.put(nodeID, percent);
			}
			
			if(unpackedDataPaths==null)
				return false;
			
			for(int i=0, len=unpackedDataPaths.size(); i<len; i++){
				String path=unpackedDataPaths.get(i);
				if(path==null || path.equals(""))
					continue;
				
				// Each node gets an equal share of the 90 percent: with 3 nodes the span is 30 and
				// the start values are 10, 40, 70.
				KnowledgeManager.this.updateLocalDataFiles(this.context, path,nodeID,ANALYZE_META_PERCENT/len,ANALYZE_META_PERCENT*i/len+UNZIP_PERCENT);
			}
			
			DataUtil.delete(unpackPathStr);
			KnowledgeManager.this.nodeAnalyzeProgress.put(nodeID, 100);
			
			Log.d("dev", "解压、拷贝、写SQLite完成！");
			
			return true;
		}

		@Override
		protected void onPostExecute(String packPathStr) {
			// A null path means unpacking, the MD5 check or the copy failed, so the book returns
			// to not-downloaded.
			if (packPathStr == null) {
				KnowledgeManager.this.updateBookStatus(context, this.bean.getTitle(), BookStatus.BOOK_INIT,null);
			} else {
				KnowledgeManager.this.updateBookStatus(context, this.bean.getTitle(), BookStatus.BOOK_OK,null);
			}
			BeanHelper.delete(context, this.bean);
		}
	}
	
	/**
	 * Polls download progress 100 times at 200 ms intervals, about 20 seconds in all, printing
	 * each value, and returns null.
	 */
	class QueryDownloadProgressAsyncTask extends AsyncTask<String, String, String>{
		Context context = null;
		String dataId = null;
		
		@Override
		protected void onPreExecute() {
			;
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			final int maxTimes=100;
			for(int i=0;i<maxTimes;i++){
				 
				String progress="null";
				progress = KnowledgeManager.this.getDownloadProgress(this.context, this.dataId);
				System.out.println("[getDownloadProgress()] times: "+(i+1)+", progress is: "+(progress==null|| progress.equals("")?"null":progress));
				
				try {
					Thread.currentThread().sleep(200);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			return;
		}
	}
	
	//==[end]==调用服务器相关类==========
}
