/*
 * Turns a knowledge meta record into the text of its data.json, picking where to read from by the
 * record's storage type: app assets, internal storage or external storage. Each reader builds the
 * path, appends data.json when the path does not already end with it, and decodes the bytes as
 * UTF-8. A null result means nothing usable was read. The instance is a lazily created
 * holder-class singleton whose init only sets a flag.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import android.content.Context;

import com.valdelio.ebooksystem_politics.common.Def;
import com.valdelio.ebooksystem_politics.utils.DataUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class KnowledgeDataManager {
    private static final String TAG = "KnowledgeDataManager";

    private boolean inited = false;

    private KnowledgeDataManager() { }

    private static class SingletonHolder {
        private static final KnowledgeDataManager INSTANCE = new KnowledgeDataManager();
    }

    /**
     * The holder class creates the instance on first access; init runs on the first getInstance
     * call and does nothing afterwards.
     */
    public static final KnowledgeDataManager getInstance(Context context) {
        if (!SingletonHolder.INSTANCE.inited) {
            SingletonHolder.INSTANCE.init(context);
        }

        return SingletonHolder.INSTANCE;
    }

    public boolean releaseInstance(Context context) {

        return true;
    }

    private boolean init(Context context) {
        if (!inited) {

            inited = true;
        }

        return true;
    }

    /**
     * Returns null for a null context or meta, or for a storage type with no case here.
     */
    String getLocalData(Context context, KnowledgeMeta knowledgeMeta) {
        String data = null;
        if (context == null || knowledgeMeta == null) {
            return data;
        }

        switch (knowledgeMeta.dataStorageType) {
            case DATA_STORAGE_APP_ASSETS:
                data = getLocalDataFromAssets(context, knowledgeMeta);
                break;
            case DATA_STORAGE_INTERNAL_STORAGE:
                data = getLocalDataFromInternalStorage(context, knowledgeMeta);
                break;
            case DATA_STORAGE_EXTERNAL_STORAGE:
                data = getLocalDataFromExternalStorage(context, knowledgeMeta);
                break;
            default:
                break;
        }

        return data;
    }

    /**
     * Asset paths are always joined under knowledgeDataRootPath. Example: dataPath "d1" and
     * dataPath "d1/data.json" both read root/d1/data.json. Returns null when the path is empty,
     * the storage type differs, or no bytes are read.
     */
    private String getLocalDataFromAssets(Context context, KnowledgeMeta knowledgeMeta) {
        String data = null;

        if (context == null || knowledgeMeta == null ||
                knowledgeMeta.dataStorageType != KnowledgeManager.DataStorageType.DATA_STORAGE_APP_ASSETS
                || knowledgeMeta.dataPath == null || knowledgeMeta.dataPath.equals("")) {
            return data;
        }

        String dataPath = Def.Data.knowledgeDataRootPath + File.separator + knowledgeMeta.dataPath;
        String dataFile = dataPath;
        // Because of the endsWith check, a path that names data.json directly is used as is.
        if (!dataFile.endsWith("data.json")) {
            dataFile = dataPath + File.separator + "data.json";
        }

        byte[] content = DataUtil.readFromAssets(context, dataFile);
        if (content != null && content.length > 0) {
            data = null;
            try {
                data = new String(content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * The files/knowledge_data prefix is added only when dataPath does not already start with it,
     * so relative and full paths both work. Example: "d1" becomes
     * filesDir/knowledge_data/d1/data.json.
     */
    private String getLocalDataFromInternalStorage(Context context, KnowledgeMeta knowledgeMeta) {
        String data = null;

        if (context == null || knowledgeMeta == null ||
                knowledgeMeta.dataStorageType != KnowledgeManager.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE
                || knowledgeMeta.dataPath == null || knowledgeMeta.dataPath.equals("")) {
            return data;
        }

        String dataPath = knowledgeMeta.dataPath;
        String prefix = context.getFilesDir() + File.separator + "knowledge_data";
        if (!knowledgeMeta.dataPath.startsWith(prefix)) {
            dataPath = prefix + File.separator + knowledgeMeta.dataPath;
        }

        if (!dataPath.endsWith("data.json")) {
            dataPath += File.separator + "data.json";
        }

        byte[] content = DataUtil.readFromInternalStorageWithFilePath(context, dataPath);
        if (content != null && content.length > 0) {
            data = null;
            try {
                data = new String(content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Follows the same path rule as internal storage, with the prefix placed under
     * getExternalFilesDir(null).
     */
    private String getLocalDataFromExternalStorage(Context context, KnowledgeMeta knowledgeMeta) {
        String data = null;

        if (context == null || knowledgeMeta == null ||
                knowledgeMeta.dataStorageType != KnowledgeManager.DataStorageType.DATA_STORAGE_EXTERNAL_STORAGE
                || knowledgeMeta.dataPath == null || knowledgeMeta.dataPath.equals("")) {
            return data;
        }

        String dataPath = knowledgeMeta.dataPath;
        String prefix = context.getExternalFilesDir(null) + File.separator + "knowledge_data";
        if (!knowledgeMeta.dataPath.startsWith(prefix)) {
            dataPath = prefix + File.separator + knowledgeMeta.dataPath;
        }

        if (!dataPath.endsWith("data.json")) {
            dataPath += File.separator + "data.json";
        }

        byte[] content = DataUtil.readFromExternalStorageWithFilePath(context, dataPath);
        if (content != null && content.length > 0) {
            data = null;
            try {
                data = new String(content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    public String getRemoteData(Context context, String dataId, KnowledgeManager.DataType dataType) {
        String data = null;

        return data;
    }

}
