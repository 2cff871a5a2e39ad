/*
 * Groups the app's fixed configuration into nested static classes: service and endpoint URLs,
 * knowledge-data file names, update settings, payment and user constants, and mode switches. Most
 * members are plain constants. The two Data helpers turn the private appMode into a concrete root,
 * either the bundled asset tree or the app's private files directory.
 */
package com.valdelio.ebooksystem_politics.common;

import android.content.Context;

import java.io.File;

public final class Def {

	/***
	 * 网络服务域名
	 ***/
	public static final String SERVICE_DOMAIN = "http://www.service.example/";

	/** 用户相关 */
	public static class User {

		// 默认用户名与密码
		public static final String defaultUserName = "defaultuser";
		public static final String defaultUserPassword = "defaultpwd";
		// 用户信息页地址
		public static final String urlForUserInfo = "http://pk2015.service.example/index.php?c=passportctrl&m=show_userinfo_page&back_to_app=1";
	}

	/** 数据相关 */
	public static class Data {
		/**
		 * 应用模式：读取内置完整知识数据(APP_WITH_FULL_DATA，位于assets目录)或者读取应用文件目录下的知识数据(APP_WITHOUT_FULL_DATA)。
		 */
		private static enum AppMode {
			APP_WITH_FULL_DATA, APP_WITHOUT_FULL_DATA
		}

		/**
		 * Nothing in this class reassigns appMode, so both path helpers take the
		 * APP_WITH_FULL_DATA branch and return asset URIs.
		 */
		private static AppMode appMode = AppMode.APP_WITH_FULL_DATA;

		/** 知识数据根目录及对应索引文件 */
		public static final String knowledgeDataRootPath = "knowledge_data";

		/**
		 * This is an alias that holds the same value as knowledgeDataRootPath.
		 */
		public static final String knowledgeDataRootDirname = knowledgeDataRootPath;
		/**
		 * getMetaFileListPath places this index file directly under the asset root or files
		 * directory, beside knowledgeDataRootPath rather than inside it.
		 */
		public static final String metaFileListFilename = "knowledge.index";

		/***
		 * 数据版本文件下载网址
		 */
		public static final String dataUrlForVersion = "http://sdata.service.example/kaoyan/app-update-pack/kaoyan_data_version.json";

		/** 元数据文件名 */
		public static final String metaFilename = "meta.json";
		
		

		/***
		 * 数据下载/更新服务网址
		 */
		public static final String dataUrlForUpdate = SERVICE_DOMAIN + "index.php?c=check_update_platform_ctrl&m=get_download_url";
		/**
		 * Holds the same URL string as dataUrlForUpdate.
		 */
		public static final String dataUrlForDownload = SERVICE_DOMAIN + "index.php?c=check_update_platform_ctrl&m=get_download_url";

		/***
		 * 数据包版本检测的时间间隔（毫秒）
		 ***/
		public static final int dataUpdateCheckIntervalInMs = 20 * 60 * 1000; // 缺省设置为20分钟。

		/***
		 * 更新数据所用的文件名及目录
		 */
		public static final String dataFilename = "data.json";
		public static final String updateDataRootDir = "node";
		public static final String updateDataOperationFilename = "op.lst";
		

		public static String getDataRootPath(Context context) {

			String dataPath = "";
			switch (appMode) {
			case APP_WITH_FULL_DATA:
				dataPath = "file:///android_asset" + File.separator
						+ Data.knowledgeDataRootPath;
				break;
			case APP_WITHOUT_FULL_DATA:
				dataPath = context.getFilesDir() + File.separator
						+ Data.knowledgeDataRootPath;
				break;
			// Both enum values are handled above, so dataPath stays "" only if a new AppMode value
			// is added without a matching case.
			default:
				break;
			}
			return dataPath;
		}

		public static String getMetaFileListPath(Context context) {

			String metaFileListPath = "";
			switch (appMode) {
			case APP_WITH_FULL_DATA:
				metaFileListPath = "file:///android_asset" + File.separator
						+ Data.metaFileListFilename;
				break;
			case APP_WITHOUT_FULL_DATA:
				metaFileListPath = context.getFilesDir() + File.separator
						+ Data.metaFileListFilename;
				break;
			default:
				break;
			}
			return metaFileListPath;
		}

	}
	
	/**
	 * Holds the file names for the knowledge index, the collection and subject lists, word and
	 * exercise data, and persisted user state. The word and exercise data names come as
	 * prefix/postfix pairs.
	 */
	public static final class constant {
		/**
		 * 用于设置请求User-Agent字符串
		 */
		public static final String USER_AGENT = "ZAXUE_ANDROID_POLITICS_APP";

		/***
		 * 知识数据索引文件名
		 */
		public static final String defaultKnowledgeIndexFilename = "all.offsetlength";

		// 知识集合及科目相关文件名
		public static final String defaultSystemDefinedKnowledgeCollectionListFilename = "booklist.xml";
		public static final String defaultSystemDefinedKnowledgeSubjectsFilename = "subject.xml";
		public static final String defaultKnowledgeSubjectsPath = "default_subjects";
		public static final String defaultUserDefinedKnowledgeCollectionsFilename = "user_defined_knowledge_collections";

		/***
		 * 单词及习题知识数据文件名
		 */
		public static final String defaultWordGroupMapFilename = "wordlist.map";
		public static final String defaultWordContent2IdFilename = "word.content2id";
		public static final String defaultExamContent2IdFilename = "exercise.content2id";
		public static final String defaultWordKnowledgeBasicInfoDataFilenamePrefix = "brief.knowinfo.";
		public static final String defaultWordKnowledgeBasicInfoDataFilenamePostfix = ".mp3";
		public static final String defaultWordKnowledgeExtendInfoDataFilenamePrefix = "word.knowinfo.";
		public static final String defaultWordKnowledgeExtendInfoDataFilenamePostfix = ".mp3";
		public static final String defaultExamKnowledgeDataFilenamePrefix = "exercise.knowinfo.";
		public static final String defaultExamKnowledgeDataFilenamePostfix = ".mp3";

		public static final String userInfoFilename = "user_info";
		public static final String knowledgeEbbinghausMasteryFilename = "knowledge_mastery_ebbinghaus";
		public static final String knowledgeRecommendManagerFilename = "knowledge_mastery_recommend";
	}

	/** 支付相关 */
	public static class Payment {
		public static final String paymentNotifyUrl = "http://203.0.113.10:8296/alipay_notify.php";
	}

	/** 用户操作Url */
	public static class Url {

		/** 用户 */
		public static final String userUrlForCharge = SERVICE_DOMAIN + "index.php?c=chargectrl&m=recharge";
		/**
		 * Each user endpoint is SERVICE_DOMAIN followed by a fixed query string, so changing
		 * SERVICE_DOMAIN moves every one of them.
		 */
		public static final String userUrlForLogIn = SERVICE_DOMAIN + "index.php?c=passportctrl&m=login";
		public static final String userUrlForLogOut = SERVICE_DOMAIN + "index.php?c=passportctrl&m=logout";
		public static final String userUrlForPublicKey = SERVICE_DOMAIN + "index.php?c=passportctrl&m=get_public_key";
		public static final String userUrlForRegistration = SERVICE_DOMAIN + "index.php?c=passportctrl&m=register";
		public static final String userUrlForUserInfo = SERVICE_DOMAIN + "index.php?c=passportctrl&m=get_user_info";

		/** 数据上报相关 */
		public static final String learnRecordUrlForPost = SERVICE_DOMAIN + "index.php?c=learnorderctrl&m=insert_data";
		/**
		 * Unlike the other endpoints, this URL already carries fixed query parameters, so callers
		 * use it as is.
		 */
		public static final String learnRecordUrlForGet = SERVICE_DOMAIN + "index.php?c=learnorderctrl&m=get_data&user_type=0&user_name=sampleuser&session_id=&uptime=123";
	}

	/** 模式 **/
	public static class Mode {
		/***
		 * 用户自定义知识集合模式
		 */
		public static final UserDefinedKnowledgeCollectionMode userDefinedKnowledgeCollectionMode = UserDefinedKnowledgeCollectionMode.NOT_ALLOW_USER_TO_CREATE_KNOWLEDGE_COLLECTION;
	}

	/**
	 * 是否允许用户建立用户自定义知识集合
	 */
	public static enum UserDefinedKnowledgeCollectionMode {
		/**
		 * Mode.userDefinedKnowledgeCollectionMode is fixed at
		 * NOT_ALLOW_USER_TO_CREATE_KNOWLEDGE_COLLECTION, so code that reads it sees user-created
		 * collections as disallowed.
		 */
		NOT_ALLOW_USER_TO_CREATE_KNOWLEDGE_COLLECTION, ALLOW_USER_TO_CREATE_KNOWLEDGE_COLLECTION
	}

	/**
	 * 知识元素相关
	 */
	public static class Knowledge {
		// 用户自定义知识集合ID前缀
		public static final String userDefinedKnowledgeCollectionIdPrefix = "ud_kc_";
		// 生词表知识集合ID前缀
		public static final String newWordsKnowledgeCollectionIdPrefix = "nw_kc_";
	}

}
