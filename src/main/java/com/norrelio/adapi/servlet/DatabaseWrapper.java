/*
 * Gives the servlets one place to open the files database and run statements, with open, update
 * and query serialised on the class lock. DBSelectUtils chooses the database file location at
 * startup and stores it in a static field that every later open reads.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

public class DatabaseWrapper {
    private static final String TAG = "DatabaseWrapper";

	/**
	 * Returns null when opening or creating the database throws SQLiteException, so callers
	 * receive null instead of an exception.
	 */
	public static synchronized SQLiteDatabase open(String databasepath){
		SQLiteDatabase database = null;

		try 
		{
			database = SQLiteDatabase.openOrCreateDatabase(databasepath, null);
		} catch (SQLiteException sqe) {
			sqe.printStackTrace();
		}

		return database;
	}	
	
	/**
	 * Runs one statement in a non-exclusive transaction; the transaction is always ended, and a
	 * failure is rethrown after rollback.
	 */
	public static synchronized void update(SQLiteDatabase db, String SQLString) throws SQLiteException {
		try 
		{
			db.beginTransactionNonExclusive();
			db.execSQL(SQLString);
			db.setTransactionSuccessful();
		} catch (SQLiteException sqe) {
			throw sqe;
		} finally {
			db.endTransaction();
		}	
	}

	/**
	 * The class lock covers only creating the cursor, not reading it.
	 */
	public static synchronized Cursor query(SQLiteDatabase db, String SQLString) {
		return db.rawQuery(SQLString, null);
	}	
	
	public static class DBSelectUtils {
		
		public static String sFileDBPath = null;
		
		/**
		 * An existing external database wins and any internal FileDB and its journal are deleted;
		 * otherwise an existing internal FileDB is used; otherwise the external databases
		 * directory is created and the new file will live there.
		 */
		public static synchronized void selectFileDBPath(Context serverContext) {
			
            File db_ext_db_path = new File(serverContext.getExternalFilesDir(null) + "/databases/FileDB");
            File db_int_db_path = serverContext.getDatabasePath("FileDB");
            File db_int_db_journal_path = serverContext.getDatabasePath("FileDB-journal");
            
            if(db_ext_db_path.exists()) {
                if(db_int_db_path.exists()) {
                    db_int_db_path.delete();
                }
                if(db_int_db_journal_path.exists()) {
                    db_int_db_journal_path.delete();
                }
                sFileDBPath = db_ext_db_path.getAbsolutePath();
            } else {
                if(db_int_db_path.exists()) {
                    sFileDBPath = db_int_db_path.getAbsolutePath();
                } else {
                    File databasedir = new File(serverContext.getExternalFilesDir(null), "databases");
                    databasedir.mkdir();
                    sFileDBPath = db_ext_db_path.getAbsolutePath();
                }
            }
            Log.d(TAG, "File DB Path : " + sFileDBPath);
		}		
	}
}
