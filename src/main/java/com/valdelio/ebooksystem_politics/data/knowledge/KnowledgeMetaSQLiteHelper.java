/*
 * Opens the "knowledge_db.db" SQLite database at schema version 1000 and, the first time the file
 * is created, builds its two tables. One is a metadata table with one row per knowledge data item:
 * names, type, storage path, status, parent and child links, and update and version bookkeeping.
 * The other is a search table mapping a search id to a data id and English name. Public getters
 * expose the same table names the CREATE statements use.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KnowledgeMetaSQLiteHelper extends SQLiteOpenHelper {
    
    /**
     * Table names are held once here and read back through the getters, so queries and CREATE
     * statements use identical strings.
     */
    private static final String KNOWLEDGE_META_TABLE_NAME = "knowledge_meta";
    private static final String KNOWLEDGE_SEARCH_TABLE_NAME = "knowledge_search";
    private static final String KNOWLEDGE_DATABASE_NAME = "knowledge_db";
    private static final String KNOWLEDGE_DATABASE_EXTENSION = ".db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file to decide whether
     * onCreate or onUpgrade runs on open.
     */
    private static final int KNOWLEDGE_DATABASE_VERSION = 1000;
    
    public KnowledgeMetaSQLiteHelper(Context context) {
        super(context, KNOWLEDGE_DATABASE_NAME + KNOWLEDGE_DATABASE_EXTENSION, null, KNOWLEDGE_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if either statement throws,
        // neither table is kept.
        createKnowledgeMetaTable(db);
        createKnowledgeSearchTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }

    private boolean createKnowledgeMetaTable(SQLiteDatabase db) {
        StringBuilder tableDefBuilder = new StringBuilder();
        tableDefBuilder.append("CREATE TABLE IF NOT EXISTS ").append(getKnowledgeMetaTableName());
        tableDefBuilder.append("(");
        // _id follows the Android cursor convention; data_id has NOT NULL and no default, so every
        // insert must supply it, while every later column falls back to an empty string or a
        // number.
        tableDefBuilder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        tableDefBuilder.append("data_id text not null,");
        
        tableDefBuilder.append("data_name_en text not null default '',");
        tableDefBuilder.append("data_name_ch text not null default '',");
        tableDefBuilder.append("desc text not null default '',");
        tableDefBuilder.append("data_type text not null default '',");
        tableDefBuilder.append("data_search_type text not null default '',");
        tableDefBuilder.append("data_storage_type text not null default '',");
        tableDefBuilder.append("data_path_type text not null default '',");
        tableDefBuilder.append("data_path text not null default '',");
        tableDefBuilder.append("data_status text not null default '',");
        
        tableDefBuilder.append("parent_id text not null default '',");
        tableDefBuilder.append("parent_name_en text not null default '',");
        tableDefBuilder.append("parent_name_ch text not null default '',");
        tableDefBuilder.append("child_ids text not null default '',");
        tableDefBuilder.append("sibling_ids text not null default '',");
        
        // is_update_seed is an integer flag defaulting to 0; the time columns default to -1, so a
        // row never given a time can be told apart from a real timestamp.
        tableDefBuilder.append("is_update_seed integer not null default 0,");
        tableDefBuilder.append("update_type text not null default '',");
        tableDefBuilder.append("update_info ntext not null default '',");
        tableDefBuilder.append("update_time integer not null default -1,");
        tableDefBuilder.append("check_time integer not null default -1,");
        tableDefBuilder.append("cur_version text not null default '',");
        tableDefBuilder.append("latest_version text not null default '',");
        tableDefBuilder.append("release_time integer not null default -1");
        
        tableDefBuilder.append(")");
        
        db.execSQL(tableDefBuilder.toString());
        
        return true;
    }
    
    private boolean createKnowledgeSearchTable(SQLiteDatabase db) {
        StringBuilder tableDefBuilder = new StringBuilder();
        tableDefBuilder.append("CREATE TABLE IF NOT EXISTS ").append(getKnowledgeSearchTableName());
        tableDefBuilder.append("(");
        tableDefBuilder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        tableDefBuilder.append("search_id text not null,");
        tableDefBuilder.append("data_id text not null,");
        tableDefBuilder.append("data_name_en text not null default ''");
        tableDefBuilder.append(")");
        
        db.execSQL(tableDefBuilder.toString());
        
        return true;
    }
    
    public String getKnowledgeMetaTableName() {
        return KNOWLEDGE_META_TABLE_NAME;
    }
    
    public String getKnowledgeSearchTableName() {
        return KNOWLEDGE_SEARCH_TABLE_NAME;
    }
}
