/*
 * Stores and looks up knowledge metadata records in a local SQLite database through one shared
 * instance, keeping a main metadata table and a reverse search table that maps a search id to data
 * ids. getInstance opens the writable database once, and every query and write after that goes
 * through the shared db field. Metadata parsed from a JSON file by loadKnowledgeMeta is written by
 * registerMeta, changed by updateMeta or setDataStatus, removed by deleteMeta, and read back by
 * dataId and dataType through getLocalMeta, metaExists and queryMeta. Writes to the two tables run
 * as separate transactions, so one table can change while the other fails.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdelio.ebooksystem_politics.utils.DataUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class KnowledgeMetaManager {
    private final String TAG = KnowledgeMetaManager.class.getSimpleName();

    // 0. 单例 ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private static class SingletonHolder{
        /**
         * Holder-class idiom: the instance is created when SingletonHolder is first touched, which
         * happens on the first getInstance call.
         */
        private static final KnowledgeMetaManager INSTANCE = new KnowledgeMetaManager();
    }

    /**
     * Opens the database on the first call with the given Context; later calls ignore their
     * context and return the same instance with its database already open.
     */
    public static final KnowledgeMetaManager getInstance(Context context){
        if(!SingletonHolder.INSTANCE.inited) {
            SingletonHolder.INSTANCE.init(context);
        }
        return SingletonHolder.INSTANCE;
    }
    private KnowledgeMetaManager(){
    }
    public boolean releaseInstance(Context context){
        return true;
    }

    // 1. 初始化 ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean inited = false;
    /**
     * Supplies the names of the metadata table and the search table used in all the SQL below.
     */
    private KnowledgeMetaSQLiteHelper helper = null;
    /**
     * Shared connection used by every query and write in this class; it stays null until init has
     * run.
     */
    private SQLiteDatabase db = null;
    /**
     * Creates the helper and keeps one writable connection in db for the life of the instance; the
     * inited flag makes repeat calls do nothing, and the result is true in every case.
     */
    private boolean init(Context context){
        if(!inited) {
            helper = new KnowledgeMetaSQLiteHelper(context);
            db = helper.getWritableDatabase();
            inited = true;
        }
        return true;
    }

    // 2. meta管理 ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // 2.1 从本地获取数据的meta ///////////
    public List<KnowledgeMeta> getLocalMeta(Context context, String dataId, KnowledgeManager.DataType dataType){
        // The context is not used; the result is exactly queryMeta's list, empty when nothing
        // matches or the query fails before any row is mapped.
        return queryMeta(dataId, dataType);
    }

    /**
     * Reads a metadata JSON file and parses it with Gson into one KnowledgeMeta, returning null
     * when the read gives null or zero bytes, or when the text cannot be decoded.
     */
    KnowledgeMeta loadKnowledgeMeta(Context context, String knowledgeMetaFilePath){
        KnowledgeMeta knowledgeMeta = null;

        boolean is_from_assets = false;
        final String assets_file_prefix = "file:///android_asset/";
        if(knowledgeMetaFilePath.startsWith(assets_file_prefix)){
            knowledgeMetaFilePath = knowledgeMetaFilePath.replaceFirst(assets_file_prefix, "");
            is_from_assets = true;
        }
        byte[] meta_content = is_from_assets ?
                DataUtil.readFromAssets(context, knowledgeMetaFilePath) :
                DataUtil.readFromInternalStorageWithFilePath(context, knowledgeMetaFilePath);
        if(meta_content != null && meta_content.length > 0){
            String json_str = null;
            try{
                json_str = new String(meta_content,"utf-8");
            }
            catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
            // Malformed JSON throws from fromJson out of this method, since only the encoding
            // exception is caught here.
            if(json_str != null && !json_str.equals("")){
                Gson gson = new Gson();
                knowledgeMeta = gson.fromJson(json_str, KnowledgeMeta.class);
            }
        }
        return knowledgeMeta;
    }

    /**
     * Wraps the single meta in a list so it goes through the same batch path as addMetas; an
     * existing row with the same dataId and dataType is replaced rather than duplicated.
     */
    public boolean registerMeta(Context context, KnowledgeMeta knowledgeMeta){
        List<KnowledgeMeta> knowledgeMetas = new LinkedList<KnowledgeMeta>();
        knowledgeMetas.add(knowledgeMeta);
        return addMetas(knowledgeMetas);
    }

    // 2.2 从远端获取数据的meta ////////
    public boolean getRemoteMeta(Context context){
        return true;
    }

    public boolean metaExists(KnowledgeMeta knowledgeMeta){
        // True when at least one row matches the meta's dataId and dataType; because queryMeta
        // swallows errors, a query that fails before any row is mapped also reads as false.
        List<KnowledgeMeta> metas = queryMeta(knowledgeMeta.dataId, knowledgeMeta.dataType);
        return (metas != null && metas.size() > 0);
    }

    /**
     * Changes only the data_status column of rows matching the meta's dataId and dataType, storing
     * the enum's name so queryMeta can read it back with valueOf. It returns true even when no row
     * matches; an SQL error is not caught here, so it propagates after endTransaction rolls the
     * transaction back.
     */
    public boolean setDataStatus(KnowledgeMeta knowledgeMeta, KnowledgeManager.DataStatus dataStatus)
    {
        db.beginTransaction();
        try {
            String sql = "update " + helper.getKnowledgeMetaTableName();
                   sql += " set data_status=?";
                   sql += " where data_id=? and data_type=?";
            db.execSQL(sql, new Object[]{dataStatus.name(), String.valueOf(knowledgeMeta.dataId), knowledgeMeta.dataType.name()});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    // 2.3 meta更新、添加、删除、查询 ///////////

    private boolean addMetas(List<KnowledgeMeta> knowledgeMetas){
        boolean ret = addToKnowledgeMetaTable(knowledgeMetas);
        // The search-table call sits to the left of && so it still runs when ret is false; the
        // result is true only when both tables succeeded.
        return addToKnowledgeSearchTable(knowledgeMetas) && ret;
    }

    /**
     * Removes the meta row by dataId and dataType plus the search pairs listed in the given meta's
     * searchReverseInfo; queryMeta does not fill searchReverseInfo from the database, so a meta
     * read back through it removes search pairs only if the caller sets that field.
     */
    public boolean deleteMeta(KnowledgeMeta knowledgeMeta){
        boolean ret = deleteFromKnowledgeMetaTable(knowledgeMeta);
        // As in addMetas, both deletes always run and either one failing makes the result false.
        return deleteFromKnowledgeSearchTable(knowledgeMeta) && ret;
    }

    /**
     * Rewrites the meta row in place and re-adds the listed search pairs; unlike registerMeta it
     * inserts no meta row when none matches, and search pairs not listed in the new
     * searchReverseInfo stay in the table.
     */
    public boolean updateMeta(KnowledgeMeta knowledgeMeta){
        boolean ret = updateKnowledgeMetaTable(knowledgeMeta);
        // Both updates always run; the result is true only when both succeeded.
        return updateKnowledgeSearchTable(knowledgeMeta) && ret;
    }

    /**
     * Reads every row matching both dataId and dataType into new KnowledgeMeta objects; the
     * returned list is never null. Enum columns are parsed with valueOf from the names the write
     * methods store, so a stored name with no matching constant throws, and the catch returns only
     * the rows mapped before that one.
     */
    private List<KnowledgeMeta> queryMeta(String dataId, KnowledgeManager.DataType dataType){
        List<KnowledgeMeta> knowledgeMetas = new LinkedList<KnowledgeMeta>();

        Cursor cursor = null;
        try {
            String sql = "select _id, data_id, data_name_en, data_name_ch, desc, data_type, data_search_type, data_storage_type, data_path_type, data_path, data_status, parent_id, parent_name_en, parent_name_ch, child_ids, sibling_ids, is_update_seed, update_type, update_info, update_time, check_time, cur_version, latest_version, release_time from " + helper.getKnowledgeMetaTableName();
                   sql += " where data_id=? and data_type=?";
            // String.valueOf turns a null dataId into the text "null", which the inserts do as
            // well, so a null id matches rows stored under that text instead of throwing.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(dataId), dataType.name()});
            while (cursor.moveToNext()) {
                KnowledgeMeta knowledgeMeta = new KnowledgeMeta();
                knowledgeMeta._id = cursor.getInt(cursor.getColumnIndex("_id"));
                knowledgeMeta.dataId = cursor.getString(cursor.getColumnIndex("data_id"));
                knowledgeMeta.dataNameEn = cursor.getString(cursor.getColumnIndex("data_name_en"));
                knowledgeMeta.dataNameCh = cursor.getString(cursor.getColumnIndex("data_name_ch"));
                knowledgeMeta.desc =cursor.getString(cursor.getColumnIndex("desc"));
                knowledgeMeta.dataType = KnowledgeManager.DataType.valueOf(cursor.getString(cursor.getColumnIndex("data_type")));
                knowledgeMeta.dataSearchType = KnowledgeManager.DataSearchType.valueOf(cursor.getString(cursor.getColumnIndex("data_search_type")));
                knowledgeMeta.dataPathType = KnowledgeManager.DataPathType.valueOf(cursor.getString(cursor.getColumnIndex("data_path_type")));
                knowledgeMeta.dataStorageType = KnowledgeManager.DataStorageType.valueOf(cursor.getString(cursor.getColumnIndex("data_storage_type")));
                knowledgeMeta.dataPath = cursor.getString(cursor.getColumnIndex("data_path"));
                knowledgeMeta.dataStatus = KnowledgeManager.DataStatus.valueOf(cursor.getString(cursor.getColumnIndex("data_status")));
                knowledgeMeta.parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
                knowledgeMeta.parentNameEn =cursor.getString(cursor.getColumnIndex("parent_name_en"));
                knowledgeMeta.parentNameCh =cursor.getString(cursor.getColumnIndex("parent_name_ch"));

                // child_ids is split on commas; a null or empty column leaves childIds unassigned.
                // Java's split drops trailing empty parts, so "a,b," gives [a, b] while ",a" gives
                // ["", a].
                String childIds_str = cursor.getString(cursor.getColumnIndex("child_ids"));
                if(childIds_str != null && childIds_str.length() > 0){
                    String[] childIds = childIds_str.split(",");
                    if(childIds != null && childIds.length > 0){
                        knowledgeMeta.childIds = new LinkedList<String>();
                        for(int i = 0; i < childIds.length; i++){
                            knowledgeMeta.childIds.add(childIds[i]);
                        }
                    }
                }

                // Parsed the same way as child_ids, including the split rules for empty parts.
                String siblingIds_str = cursor.getString(cursor.getColumnIndex("sibling_ids"));
                if(siblingIds_str != null && siblingIds_str.length() > 0){
                    String[] siblingIds = siblingIds_str.split(",");
                    if(siblingIds != null && siblingIds.length > 0){
                        knowledgeMeta.siblingIds = new LinkedList<String>();
                        for(int i = 0; i < siblingIds.length; i++){
                            knowledgeMeta.siblingIds.add(siblingIds[i]);
                        }
                    }
                }

                knowledgeMeta.isUpdateSeed = cursor.getInt(cursor.getColumnIndex("is_update_seed"));
                // The three time columns are read as longs and is_update_seed as an int, matching
                // the numeric values bound on insert.
                knowledgeMeta.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                knowledgeMeta.updateType = KnowledgeManager.DataUpdateType.valueOf(cursor.getString(cursor.getColumnIndex("update_type")));
                knowledgeMeta.updateInfo = cursor.getString(cursor.getColumnIndex("update_info"));
                knowledgeMeta.checkTime = cursor.getLong(cursor.getColumnIndex("check_time"));
                knowledgeMeta.curVersion = cursor.getString(cursor.getColumnIndex("cur_version"));
                knowledgeMeta.latestVersion = cursor.getString(cursor.getColumnIndex("latest_version"));
                knowledgeMeta.releaseTime = cursor.getLong(cursor.getColumnIndex("release_time"));

                knowledgeMetas.add(knowledgeMeta);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return knowledgeMetas;
    }

    /**
     * Returns the data ids stored under searchId in the search table, skipping null or empty ones;
     * an unmatched id or a failed query gives an empty list. Every write path deletes a
     * (search_id, data_id) pair before inserting it, so rows written here hold each dataId at most
     * once per searchId.
     */
    public List<String> searchData(String searchId){
        List<String> dataIds = new LinkedList<String>();

        Cursor cursor = null;
        try
        {
            String sql = "select data_id from " + helper.getKnowledgeSearchTableName();
            sql += " where search_id=?";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(searchId)});
            while (cursor.moveToNext()) {
                String dataId = cursor.getString(cursor.getColumnIndex("data_id"));
                if(dataId != null && !dataId.equals("")){
                    dataIds.add(dataId);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataIds;
    }

    /**
     * Upserts the whole list inside one transaction: each meta's rows for its dataId and dataType
     * are deleted, then one fresh row is inserted without _id, so the stored _id is whatever the
     * table assigns and can change on every re-add. Any exception, such as a null enum field or a
     * null entry in the list, skips setTransactionSuccessful, so every meta in the batch is rolled
     * back and the method returns false.
     */
    private boolean addToKnowledgeMetaTable(List<KnowledgeMeta> knowledgeMetas){
        boolean ret = true;

        db.beginTransaction();
        try {
            for(KnowledgeMeta knowledgeMeta : knowledgeMetas){
                // 先删除之前可能存在的记录
                String sql = "delete from " + helper.getKnowledgeMetaTableName();
                       sql += " where data_id=? and data_type=?";
                db.execSQL(sql, new Object[]{String.valueOf(knowledgeMeta.dataId), knowledgeMeta.dataType.name()});

                String sql2 = "insert into " + helper.getKnowledgeMetaTableName();
                       sql2 += "(data_id, data_name_en, data_name_ch, desc, data_type, data_search_type, data_storage_type, data_path_type, data_path, data_status, parent_id, parent_name_en, parent_name_ch, child_ids, sibling_ids, is_update_seed, update_type, update_info, update_time, check_time, cur_version, latest_version, release_time) values(";
                       sql2 += "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
                       sql2 += ")";
                // Nullable text fields are stored as empty strings through Objects.toString, and
                // enums as their names, which is what queryMeta's valueOf calls expect; the values
                // must follow the order of the 23 columns listed above.
                db.execSQL(sql2, new Object[]{
                        String.valueOf(knowledgeMeta.dataId),
                        Objects.toString(knowledgeMeta.dataNameEn, ""),
                        Objects.toString(knowledgeMeta.dataNameCh, ""),
                        Objects.toString(knowledgeMeta.desc, ""),
                        knowledgeMeta.dataType.name(),
                        knowledgeMeta.dataSearchType.name(),
                        knowledgeMeta.dataStorageType.name(),
                        knowledgeMeta.dataPathType.name(),
                        Objects.toString(knowledgeMeta.dataPath, ""),
                        knowledgeMeta.dataStatus.name(),
                        Objects.toString(knowledgeMeta.parentId, ""),
                        Objects.toString(knowledgeMeta.parentNameEn, ""),
                        Objects.toString(knowledgeMeta.parentNameCh, ""),
                        String.valueOf(knowledgeMeta.getChildIdStr()),
                        String.valueOf(knowledgeMeta.getSiblingIdStr()),
                        knowledgeMeta.isUpdateSeed,
                        knowledgeMeta.updateType.name(),
                        Objects.toString(knowledgeMeta.updateInfo, ""),
                        knowledgeMeta.updateTime,
                        knowledgeMeta.checkTime,
                        Objects.toString(knowledgeMeta.curVersion, ""),
                        Objects.toString(knowledgeMeta.latestVersion, ""),
                        knowledgeMeta.releaseTime
                });
            }
            // Reached only after every meta in the list was written; without it endTransaction
            // rolls the whole batch back.
            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
            ret = false;
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Each meta with reverse-search info gets its own transaction, so a failure rolls back only
     * that meta's pairs; the loop carries on with the rest, and the final result is false if any
     * one failed. Metas that are null or have no reverse info add nothing and leave the result
     * true.
     */
    private boolean addToKnowledgeSearchTable(List<KnowledgeMeta> knowledgeMetas){
        boolean ret = true;

        for(KnowledgeMeta knowledgeMeta : knowledgeMetas){
            if(knowledgeMeta != null && knowledgeMeta.searchReverseInfo != null && knowledgeMeta.searchReverseInfo.size() > 0){
                db.beginTransaction();
                try {
                    for(KnowledgeMeta.SearchReverseInfo searchReverseInfo : knowledgeMeta.searchReverseInfo){
                        // A pair is written only when both the searchId and the result item's
                        // dataId are non-empty; the stored data_id is the result item's id, not
                        // the owning meta's dataId.
                        if(searchReverseInfo != null && searchReverseInfo.searchId != null && !searchReverseInfo.searchId.equals("") && searchReverseInfo.searchResults != null && searchReverseInfo.searchResults.size() > 0){
                            for(KnowledgeMeta.SearchReverseInfo.SearchResultItem searchResultItem : searchReverseInfo.searchResults){
                                if(searchResultItem != null && searchResultItem.dataId != null && !searchResultItem.dataId.equals("")){
                                    // Deleting the same (search_id, data_id) pair first keeps one
                                    // row per pair when the same meta is registered again.
                                    String sql = "delete from " + helper.getKnowledgeSearchTableName();
                                    sql += " where search_id=? and data_id=?";
                                    db.execSQL(sql, new Object[]{searchReverseInfo.searchId, searchResultItem.dataId});

                                    String sql2 = "insert into " + helper.getKnowledgeSearchTableName();
                                    sql2 += "(search_id, data_id, data_name_en) values(";
                                    sql2 += "?, ?, ?";
                                    sql2 += ")";
                                    db.execSQL(sql2, new Object[]{searchReverseInfo.searchId, searchResultItem.dataId, String.valueOf(searchResultItem.dataNameEn)});
                                }
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                }
                catch (Exception e){
                    e.printStackTrace();
                    ret = false;
                }
                finally {
                    db.endTransaction();
                }
            }
        }

        return ret;
    }

    /**
     * Deletes every row matching the meta's dataId and dataType; matching no row still counts as
     * success. False comes back only when something throws inside the try, including a null meta,
     * and the delete is then rolled back.
     */
    boolean deleteFromKnowledgeMetaTable(KnowledgeMeta knowledgeMeta){
        boolean ret = true;

        db.beginTransaction();
        try {
            String sql = "delete from " + helper.getKnowledgeMetaTableName();
                   sql += " where data_id=? and data_type=?";
            db.execSQL(sql, new Object[]{String.valueOf(knowledgeMeta.dataId), knowledgeMeta.dataType.name()});
            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
            ret = false;
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Removes only the (searchId, dataId) pairs listed in the meta's own reverse info, all in one
     * transaction; other pairs pointing at the same data stay, and an error rolls back every
     * delete made for this meta.
     */
    private boolean deleteFromKnowledgeSearchTable(KnowledgeMeta knowledgeMeta){
        boolean ret = true; // 没有反查信息时无须删除

        if(knowledgeMeta != null && knowledgeMeta.searchReverseInfo != null && knowledgeMeta.searchReverseInfo.size() > 0){
            ret = true;
            db.beginTransaction();
            try {
                for(KnowledgeMeta.SearchReverseInfo searchReverseInfo : knowledgeMeta.searchReverseInfo){
                    if(searchReverseInfo != null && searchReverseInfo.searchId != null && !searchReverseInfo.searchId.equals("") && searchReverseInfo.searchResults != null && searchReverseInfo.searchResults.size() > 0){
                        for(KnowledgeMeta.SearchReverseInfo.SearchResultItem searchResultItem : searchReverseInfo.searchResults){
                            if(searchResultItem != null && searchResultItem.dataId != null && !searchResultItem.dataId.equals("")){
                                String sql = "delete from " + helper.getKnowledgeSearchTableName();
                                       sql += " where search_id=?";
                                       sql += " " + "and data_id=?";
                                db.execSQL(sql, new Object[]{searchReverseInfo.searchId, searchResultItem.dataId});
                            }
                        }
                    }
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e){
                e.printStackTrace();
                ret = false;
            }
            finally {
                db.endTransaction();
            }
        }

        return ret;
    }

    /**
     * Rewrites every column except _id, data_id, data_type and check_time for rows matching dataId
     * and dataType, so check_time keeps the value from the last insert. When no row matches,
     * nothing changes and the method still returns true; registerMeta is the path that creates a
     * missing row.
     */
    private boolean updateKnowledgeMetaTable(KnowledgeMeta knowledgeMeta){
        boolean ret = true;

        db.beginTransaction();
        try {
            String sql = "update " + helper.getKnowledgeMetaTableName();
                   sql += " set data_name_en=?,";
                   sql += " data_name_ch=?,";
                   sql += " desc=?,";
                   sql += " data_search_type=?,";
                   sql += " data_storage_type=?,";
                   sql += " data_path_type=?,";
                   sql += " data_path=?,";
                   sql += " data_status=?,";
                   sql += " parent_id=?,";
                   sql += " parent_name_en=?,";
                   sql += " parent_name_ch=?,";
                   sql += " child_ids=?,";
                   sql += " sibling_ids=?,";
                   sql += " is_update_seed=?,";
                   sql += " update_type=?,";
                   sql += " update_info=?,";
                   sql += " update_time=?,";
                   sql += " cur_version=?,";
                   sql += " latest_version=?,";
                   sql += " release_time=?";
                   sql += " where data_id=? and data_type=?";
            // Placeholder order: the 20 set values first, then dataId and dataType for the where
            // clause.
            db.execSQL(sql, new Object[]{
                    Objects.toString(knowledgeMeta.dataNameEn, ""),
                    Objects.toString(knowledgeMeta.dataNameCh, ""),
                    Objects.toString(knowledgeMeta.desc, ""),
                    knowledgeMeta.dataSearchType.name(),
                    knowledgeMeta.dataStorageType.name(),
                    knowledgeMeta.dataPathType.name(),
                    Objects.toString(knowledgeMeta.dataPath, ""),
                    String.valueOf(knowledgeMeta.dataStatus),
                    Objects.toString(knowledgeMeta.parentId, ""),
                    Objects.toString(knowledgeMeta.parentNameEn, ""),
                    Objects.toString(knowledgeMeta.parentNameCh, ""),
                    String.valueOf(knowledgeMeta.getChildIdStr()),
                    String.valueOf(knowledgeMeta.getSiblingIdStr()),
                    knowledgeMeta.isUpdateSeed,
                    knowledgeMeta.updateType.name(),
                    Objects.toString(knowledgeMeta.updateInfo, ""),
                    knowledgeMeta.updateTime,
                    Objects.toString(knowledgeMeta.curVersion, ""),
                    Objects.toString(knowledgeMeta.latestVersion, ""),
                    knowledgeMeta.releaseTime,
                    String.valueOf(knowledgeMeta.dataId),
                    knowledgeMeta.dataType.name()
            });
            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
            ret = false;
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Rewrites each listed (searchId, dataId) pair by delete-then-insert in one transaction, the
     * same steps addToKnowledgeSearchTable takes for a single meta, so a changed dataNameEn is
     * refreshed; pairs dropped from the meta's reverse info since it was registered are not
     * removed.
     */
    private boolean updateKnowledgeSearchTable(KnowledgeMeta knowledgeMeta){
        boolean ret = true; // 没有反查信息时无须更新

        if(knowledgeMeta != null && knowledgeMeta.searchReverseInfo != null && knowledgeMeta.searchReverseInfo.size() > 0){
            ret = true;
            db.beginTransaction();
            try {
                for(KnowledgeMeta.SearchReverseInfo searchReverseInfo : knowledgeMeta.searchReverseInfo){
                    if(searchReverseInfo != null && searchReverseInfo.searchId != null && !searchReverseInfo.searchId.equals("") && searchReverseInfo.searchResults != null && searchReverseInfo.searchResults.size() > 0){
                        for(KnowledgeMeta.SearchReverseInfo.SearchResultItem searchResultItem : searchReverseInfo.searchResults){
                            if(searchResultItem != null && searchResultItem.dataId != null && !searchResultItem.dataId.equals("")){
                                String sql = "delete from " + helper.getKnowledgeSearchTableName();
                                       sql += " where search_id=? and data_id=?";
                                db.execSQL(sql, new Object[]{searchReverseInfo.searchId, searchResultItem.dataId});

                                String sql2 = "insert into " + helper.getKnowledgeSearchTableName();
                                       sql2 += "(search_id, data_id, data_name_en) values(";
                                       sql2 += "?, ?, ?";
                                       sql2 += ")";
                                db.execSQL(sql2, new Object[]{searchReverseInfo.searchId, searchResultItem.dataId, String.valueOf(searchResultItem.dataNameEn)});
                            }
                        }
                    }
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e){
                e.printStackTrace();
                ret = false;
            }
            finally {
                db.endTransaction();
            }
        }

        return ret;
    }

    /**
     * Lists the data_id of every meta row whose search type is DATA_SEARCH_SEARCHABLE, across all
     * data types, so an id stored under two types appears twice; empty ids are skipped, and a
     * failed query returns the ids read before the failure.
     */
    List<String> decideSearchableDataIds(){
        List<String> dataIds = new LinkedList<String>();

        Cursor cursor = null;
        try
        {
            String sql = "select data_id from " + helper.getKnowledgeMetaTableName();
                   // The enum name is embedded as a quoted literal rather than bound; it matches
                   // because the write paths store data_search_type as name().
                   sql += " where data_search_type='" + KnowledgeManager.DataSearchType.DATA_SEARCH_SEARCHABLE.name()+"'";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String dataId = cursor.getString(cursor.getColumnIndex("data_id"));
                if(dataId != null && !dataId.equals("")){
                    dataIds.add(dataId);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataIds;
    }

    // 3. util ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean GetMetaFiles(String path, String metaFile, boolean isIterative, List<String> metaFilePaths){
        if(metaFilePaths == null){
            metaFilePaths = new LinkedList<String>();
        }
        // Walks the directory at path and appends to metaFilePaths each regular file whose path
        // ends with metaFile, descending into subdirectories whose path contains no "/." sequence,
        // so a directory such as "/sdcard/books/.cache" is skipped.
        File f = new File(path);
        File[] files = f.listFiles();
        for(int i = 0; i < files.length; i++){
            File file = files[i];
            if(file.isFile()){
                // 路径以metaFile结尾的文件即为meta文件
                if(file.getPath().substring(file.getPath().length() - metaFile.length()).equals(metaFile)){
                    metaFilePaths.add(file.getPath());
                }
                // With isIterative false, the scan of this directory stops at the first regular
                // file in listFiles order, whether it matched or not; subdirectories listed before
                // it have already been searched, and the recursion passes the same flag down.
                if(!isIterative) break;
            }
            else if(file.isDirectory() && file.getPath().indexOf("/.") == -1){
                GetMetaFiles(file.getPath(), metaFile, isIterative, metaFilePaths);
            }
        }
        return true;
    }
}
