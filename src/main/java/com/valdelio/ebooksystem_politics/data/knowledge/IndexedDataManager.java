/*
 * Serves the text snippets stored for a query id inside a data set, using tab-separated index
 * files to find each snippet's byte range. getDataByIdAndQueryId finds the data set's folder
 * through KnowledgeMetaManager and hashes the query id onto one of 20 index files. It loads that
 * file into the shared indexMap only when the query id has no cached items, then reads each listed
 * byte range from its data file. indexMap lives in the singleton, so entries loaded for one query
 * stay for later queries until removeIndexForData drops the whole data id. Paths starting with the
 * android_asset URL prefix are read from app assets, and all others from the file system.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import android.content.Context;
import android.util.Log;

import com.valdelio.ebooksystem_politics.common.Def;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IndexedDataManager {

    private static final String TAG = "IndexedDataManager";

    /**
     * Created lazily by getInstance; the constructor is private, so all callers share one
     * indexMap.
     */
    private static IndexedDataManager instance = null;

    /**
     * Cached on first use by getKnowledgeMetaManager so later path lookups reuse the same manager.
     */
    private KnowledgeMetaManager knowledgeMetaManager = null;

    /* (data id --> (query id --> index items list)) */
    private HashMap<String, HashMap<String, List<IndexItem>>> indexMap = null;

    private IndexedDataManager() {
        indexMap = new HashMap<>();
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance with its own
     * indexMap.
     */
    public static synchronized IndexedDataManager getInstance() {
        if (instance == null) {
            instance = new IndexedDataManager();
        }

        return instance;
    }

    /**
     * Maps a query id onto one of 20 index file names, index_0 to index_19, so a lookup for a
     * query id only ever reads the one file this picks. Taking the modulus inside the loop keeps
     * val below 20, so it cannot overflow. Example for "ab": (0+97)*31 = 3007, mod 20 gives 7;
     * (7+98)*31 = 3255, mod 20 gives 15, so the result is index_15. An empty id gives index_0.
     */
    private String decideIndexFilename(String queryId) {
        final int fileCount = 20;
        int nMod = 0;
        int val = 0;
        for (int i = 0; i < queryId.length(); i++) {
            int ascii = queryId.charAt(i);
            val = ((val + ascii) * 31) % fileCount;
        }
        // val is already in 0..19, so this second modulus leaves it unchanged.
        nMod = val % fileCount;
        return "index_" + String.valueOf(nMod);
    }

    /**
     * Reads one index file into the map for dataId and returns false only when opening or reading
     * throws an IOException; bad lines are logged and skipped. Each line holds queryId, fileName,
     * byteOffset and byteCount separated by tabs, and extra fields are ignored. Items of a query
     * id keep file order. One file may fill in many query ids at once, so a single load also
     * serves later lookups of other ids hashed to the same file.
     */
    private boolean loadIndexForData(Context context, String indexFilepath, String dataId) {
        // Creating the per-data map before reading means the data id is present in indexMap even
        // if the file turns out empty or unreadable.
        if (!indexMap.containsKey(dataId)) {
            indexMap.put(dataId, new HashMap<String, List<IndexItem>>());
        }

        InputStreamReader inputReader = null;
        BufferedInputStream bis = null;
        BufferedReader reader = null;
        try {
            boolean inAssets = false;
            final String assetsPathPrefix = "file:///android_asset/";
            // An asset URL is turned into a path relative to the assets folder, which is the form
            // AssetManager.open takes.
            if (indexFilepath.startsWith(assetsPathPrefix)) {
                inAssets = true;
                indexFilepath = indexFilepath.replaceFirst(assetsPathPrefix, "");
            }

            InputStream fis = null;
            if (inAssets) {
                inputReader = new InputStreamReader(context.getResources().getAssets().open(indexFilepath));
                reader = new BufferedReader(inputReader);
            } else {
                fis = new FileInputStream(indexFilepath);
                bis = new BufferedInputStream(fis);
                // File-system index files are decoded as UTF-8 through a 1 MiB buffer.
                reader = new BufferedReader(new InputStreamReader(bis, "utf-8"), 1048576);
            }

            int nLineCount = 0;
            String strLine = "";
            String[] arr = null;
            IndexItem sIndexItem = null;
            Set<String> loadedQueryIds = new HashSet<String>(); // 本次读到的 query id：重读同一文件时替换而不追加
            while (reader.ready()) {
                strLine = reader.readLine();
                if (strLine == null) {
                    break;
                }

                ++nLineCount;
                arr = strLine.split("\t");
                // A line with fewer than four fields stores nothing. The logged line number is
                // nLineCount - 1, so it counts from zero.
                if (arr.length < 4) {
                    Log.w(TAG, "解析index文件第 " + (nLineCount - 1) + " 行出错： " + strLine + ", 忽略");
                } else {
                    sIndexItem = new IndexItem();
                    try {
                        final String queryId = arr[0];
                        // Lines with an empty query id are dropped.
                        if (queryId != null && !queryId.equals("")) {
                            sIndexItem.fileName = arr[1];
                            // A non-numeric offset or count throws before anything is stored, so
                            // the catch below only logs and the line adds no item.
                            sIndexItem.byteOffset = Long.parseLong(arr[2]);
                            sIndexItem.byteCount = Integer.parseInt(arr[3]);

                            Map<String, List<IndexItem>> queryMap = indexMap.get(dataId);
                            if (queryMap == null) {
                                queryMap = new HashMap<String, List<IndexItem>>();
                            }

                            // Only the first line seen for a query id in this pass replaces its
                            // list; later lines with the same id append to that new list.
                            if (loadedQueryIds.add(queryId)) {
                                queryMap.put(queryId, new LinkedList<IndexItem>());
                            }

                            List<IndexItem> indexItems = queryMap.get(queryId);
                            if (indexItems == null) {
                                indexItems = new LinkedList<IndexItem>();
                                queryMap.put(queryId, indexItems);
                            }

                            indexItems.add(sIndexItem);
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, ex.getMessage());
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Close errors are swallowed, so a close failure cannot turn a completed read into a
            // failure.
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception ex) { }
        }

        return true;
    }

    /**
     * Drop the cached index of a data id (its data was replaced)
     */
    public void removeIndexForData(String dataId) {
        indexMap.remove(dataId);
    }

    /**
     * Get data by data id and query id
     */
    public List<String> getDataByIdAndQueryId(Context context, String dataId, String queryId) {
        // Returns null when the folder cannot be found, the index cannot be loaded, or no items
        // exist for the query id. Otherwise it returns the non-empty snippets in index order, and
        // that list is empty if every read came back empty.
        List<String> dataList = null;
        String nodePath = getNodePath(context, dataId);
        if (nodePath == null || nodePath.equals("")) {
            Log.w(TAG, "[IndexedDataManager-getDataByIdAndQueryId()] failed to decide file path for data id: " + dataId);
            return dataList;
        }

        /* Load index  if necessary */
        boolean needLoadIndex = false;
        boolean ret = false;
        // The index file is loaded only when the query id has no cached items, so a query id
        // absent from its index file causes that file to be read again on every call.
        if (indexMap == null) {
            needLoadIndex = true;
        } else if (!indexMap.containsKey(dataId)) {
            needLoadIndex = true;
        } else {
            Map<String, List<IndexItem>> queryMap = indexMap.get(dataId);
            if (queryMap == null) {
                needLoadIndex = true;
            } else if (!queryMap.containsKey(queryId)) {
                needLoadIndex = true;
            } else {
                List<IndexItem> indexItems = queryMap.get(queryId);
                if (indexItems == null || indexItems.size() <= 0) {
                    needLoadIndex = true;
                }
            }
        }

        if (needLoadIndex) {
            String indexFilename = decideIndexFilename(queryId);
            // The index file sits directly inside the data set's folder, for example
            // nodePath/index_15.
            String fullIndexFilepath = nodePath + File.separator + indexFilename;
            ret = loadIndexForData(context, fullIndexFilepath, dataId);
            if (!ret) {
                Log.e(TAG, "[IndexedDataManager-getDataByIdAndQueryId()] failed since fail to load index from file: " + indexFilename);
                return dataList;
            }
        }

        // The checks below repeat the cache test after loading, because a successful load may
        // still not contain this query id.
        dataList = new LinkedList<>();

        if (indexMap == null) {
            Log.w(TAG, "[IndexedDataManager-getDataByIdAndQueryId()] failed since no index map");
            dataList = null;
        } else if (!indexMap.containsKey(dataId)) {
            Log.w(TAG, "[IndexedDataManager-getDataByIdAndQueryId()] failed since found no index map for data id: " + dataId);
            dataList = null;
        } else {
            Map<String, List<IndexItem>> queryMap = indexMap.get(dataId);
            if (queryMap == null) {
                Log.w(TAG, "[IndexedDataManager-getDataByIdAndQueryId()] failed since index list is invalid for data id: " + dataId);
                dataList = null;
            } else if (!queryMap.containsKey(queryId)) {
                Log.w(TAG, "[IndexedDataManager-getDataByIdAndQueryId()] failed since found no query map for query id: " + queryId);
                dataList = null;
            } else {
                List<IndexItem> indexItems = queryMap.get(queryId);
                if (indexItems == null || indexItems.size() <= 0) {
                    Log.w(TAG, "[IndexedDataManager-getDataByIdAndQueryId()] failed since index item list is invalid for query id: " + queryId);
                    dataList = null;
                } else {
                    for (IndexItem indexItem : indexItems) {
                        if (indexItem != null) {
                            // Data file names in the index are resolved against the same folder as
                            // the index file.
                            String itemPath = nodePath + File.separator + indexItem.fileName;
                            String data = readFileByOffset(context, itemPath, indexItem.byteOffset, indexItem.byteCount);
                            // A failed or short read yields "", so such an item is left out
                            // instead of failing the whole call.
                            if (data == null || data.equals("")) {
                                // skip empty data
                            } else {
                                dataList.add(data);
                            }
                        }
                    }
                }
            }
        }

        return dataList;
    }

    /**
     * Returns the folder of a data-source record, or "" if there is no record or path; only the
     * first record returned for the id is used. A relative path is joined to the data root, or to
     * the app's files/knowledge_data folder for internal storage. A path that already starts with
     * that prefix is kept as is. Example: internal path "d1" becomes filesDir/knowledge_data/d1.
     */
    public String getNodePath(Context context, String dataID) {
        String out = "";

        KnowledgeMetaManager knowledgeMetaManager = getKnowledgeMetaManager(context);
        if (knowledgeMetaManager != null) {
            List<KnowledgeMeta> knowledgeMetas = knowledgeMetaManager.getLocalMeta(context, dataID, KnowledgeManager.DataType.DATA_TYPE_DATA_SOURCE);
            if (knowledgeMetas != null && knowledgeMetas.size() > 0) {
                KnowledgeMeta knowledgeMeta = knowledgeMetas.get(0);
                if (knowledgeMeta != null && knowledgeMeta.dataPath != null && !knowledgeMeta.dataPath.equals("")) {
                    String dataPath = knowledgeMeta.dataPath;
                    String prefix = Def.Data.getDataRootPath(context);
                    if (knowledgeMeta.dataStorageType == KnowledgeManager.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE) {
                        prefix = context.getFilesDir() + File.separator + "knowledge_data"; // 下载的数据在内部存储
                    }
                    if (!knowledgeMeta.dataPath.startsWith(prefix)) {
                        dataPath = prefix + File.separator + knowledgeMeta.dataPath;
                    }

                    out = dataPath;
                }
            }
        }

        return out;
    }

    /**
     * One index line: which data file holds a snippet and the byte range to read from it.
     */
    class IndexItem {
        public String fileName = "";
        /**
         * The -1 defaults fall outside the range readFileByOffset accepts, so an unfilled item
         * reads as "".
         */
        public long byteOffset = -1;
        public int byteCount = -1;
        public long lastUsedTime;
    }

    /**
     * Fills map with one item per query id, so a later line with the same id replaces the earlier
     * one. Unlike loadIndexForData, it needs exactly four fields and reads only from the file
     * system. Returns false only when the file does not exist; read errors are printed and it
     * still returns true.
     */
    private boolean readIndexMap(String filePath, HashMap<String, IndexItem> map) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        } else {
            InputStream fis = null;
            BufferedReader reader = null;
            BufferedInputStream bis = null;
            try {
                fis = new FileInputStream(filePath);
                bis = new BufferedInputStream(fis);
                reader = new BufferedReader(new InputStreamReader(bis, "utf-8"), 1048576);

                int nLineCount = 0;
                String strLine = "";
                String[] arr = null;
                IndexItem sIndexItem = null;
                while (reader.ready()) {
                    strLine = reader.readLine();
                    if (strLine == null) {
                        break;
                    }

                    ++nLineCount;
                    arr = strLine.split("\t");
                    if (arr.length != 4) {
                        Log.w(TAG, "解析index文件第 " + (nLineCount - 1) + " 行出错： " + strLine);
                    } else {
                        sIndexItem = new IndexItem();
                        try {
                            sIndexItem.fileName = arr[1];
                            sIndexItem.byteOffset = Long.parseLong(arr[2]);
                            sIndexItem.byteCount = Integer.parseInt(arr[3]);
                            map.put(arr[0], sIndexItem);
                        } catch (Exception ex) {
                            Log.w(TAG, ex.getMessage());
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }

                    if (bis != null) {
                        bis.close();
                    }
                } catch (Exception ex) { }
            }
        }

        return true;
    }

    /**
     * Reads byteCount bytes starting at byteOffset and decodes them with the platform default
     * charset. Returns "" for a negative offset, a count that is not positive, a missing file, any
     * exception, or a single read that returns fewer bytes than requested. Example: offset 100 and
     * count 20 skip the first 100 bytes and decode the next 20.
     */
    private String readFileByOffset(Context context, String fileAbsolutePath, long byteOffset, int byteCount) {
        String out = "";
        boolean inAssets = false;
        final String assetsPathPrefix = "file:///android_asset/";
        if (fileAbsolutePath.startsWith(assetsPathPrefix)) {
            inAssets = true;
            fileAbsolutePath = fileAbsolutePath.replaceFirst(assetsPathPrefix, "");
        }

        if (byteOffset >= 0 && byteCount > 0) {
            BufferedInputStream bis = null;
            try {
                if (inAssets) {
                    bis = new BufferedInputStream(context.getResources().getAssets().open(fileAbsolutePath));
                } else {
                    bis = new BufferedInputStream(new FileInputStream(fileAbsolutePath));
                }

                if (byteOffset > 0) {
                    bis.skip(byteOffset);
                }

                byte[] bytes = new byte[byteCount];
                int readNum = bis.read(bytes, 0, byteCount);
                if (readNum == byteCount) {
                    out = new String(bytes, 0, readNum);
                }
            } catch (FileNotFoundException e1) {
                out = "";
                e1.printStackTrace();
            } catch (Exception e2) {
            } finally {
                if (bis != null) try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return out;
    }

    /**
     * Fetches the meta manager with this call's context on first use and reuses it afterwards.
     */
    private KnowledgeMetaManager getKnowledgeMetaManager(Context context) {
        if (knowledgeMetaManager == null) {
            knowledgeMetaManager = KnowledgeMetaManager.getInstance(context);
        }

        return knowledgeMetaManager;
    }

}
