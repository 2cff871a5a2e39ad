/*
 * Creates and opens one SQLite file holding an app_log table of autoincrement ids and text items,
 * at schema version 1; Android's open helper runs onCreate only when the file is first made.
 */
package com.valdelio.ebooksystem_politics.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A helper class to support sqlite
 * 
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "log_cache.db";

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets the statement run again without failing when the table is already
		// there.
		String CREATE_APP_LOG_TABLE = "CREATE TABLE IF NOT EXISTS app_log"
				+ "(" + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "item"
				+ " TEXT)";
		db.execSQL(CREATE_APP_LOG_TABLE);
	}

	/**
	 * A higher version number makes Android call this, and with an empty body the existing table
	 * and rows stay as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// not implemented
	}
}
