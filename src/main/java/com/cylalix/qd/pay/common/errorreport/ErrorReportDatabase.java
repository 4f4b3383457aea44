/*
 * Stores pending error reports as rows of key, JSON text and a count in a private SQLite file,
 * through one shared instance whose handle lives in a static field. getInstance must run first: it
 * opens the file, rebuilds the table when the stored version differs, and leaves mDatabase null if
 * the file cannot be opened. Callers add rows, list them split by a count of zero or above zero,
 * raise the count by one, or delete every row with a given key.
 */
package com.cylalix.qd.pay.common.errorreport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cylalix.qd.pay.common.Log;

import java.util.ArrayList;
import java.util.List;

public class ErrorReportDatabase {

	protected final static String TAG = "ErrorReportDatabase";
	
	public final static String DATABASE_FILE = "ErrorReportDatabase.db";
	public final static int DATABASE_VERSION = 2;
	
	public static ErrorReportDatabase mInstance = null;
	
	public static SQLiteDatabase mDatabase = null;
	
	/**
	 * Serializes insert, delete and list on the shared handle, since getInstance turns off the
	 * handle's own locking.
	 */
	public final Object mCollectionLock = new Object();
	
    /**
     * The ID field the database
     */
    final public static String ID_COL = "_id";
    private static final String[] ID_PROJECTION = {
        ID_COL
    };
    
    public static final String TABLE_NAME = "errorReport";
    
    public static final String ERROR_KEY_COL = "errorKey";
    
    public static final String ERROR_JSON_COL = "errorJson";
    
    public static final String ERROR_NUM_COL = "errorNum";
    
    /**
     * Column order matters: getErrorList reads the results of SELECT * by index, so key is index
     * 1, JSON 2 and count 3.
     */
    public final static String CREATE_ERROR_TABLE = "CREATE TABLE " + TABLE_NAME 
			+ " (" + ID_COL + " INTEGER PRIMARY KEY,"
			+ ERROR_KEY_COL + " TEXT,"
			+ ERROR_JSON_COL + " TEXT,"
			+ ERROR_NUM_COL + " INTERGER)"; 
    
    private ErrorReportDatabase() {
    	
    }
    
    /**
     * If opening fails, the file is deleted and opened once more. If the delete fails, mDatabase
     * stays null, the add and delete methods return without acting, and getErrorList returns an
     * empty list.
     */
    public synchronized static ErrorReportDatabase getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ErrorReportDatabase();
			try {
				mDatabase = context.openOrCreateDatabase(ErrorReportDatabase.DATABASE_FILE, 
						Context.MODE_PRIVATE, null);
			} catch (SQLiteException e) {
				if (context.deleteDatabase(ErrorReportDatabase.DATABASE_FILE)) {
					mDatabase = context.openOrCreateDatabase(ErrorReportDatabase.DATABASE_FILE, 
							Context.MODE_PRIVATE, null);
				}
			}
			
			// A new file reports version 0, so this path also creates the table on first open; any
			// later version change wipes every stored report.
			if (mDatabase != null) {
				if (mDatabase.getVersion() != DATABASE_VERSION) {
					mDatabase.beginTransaction();
					try {
						upgradeDatabase();
						mDatabase.setTransactionSuccessful();
					} finally {
						mDatabase.endTransaction();
					}
				}
			}
			
			if (mDatabase != null) {
				mDatabase.setLockingEnabled(false);
			}
		}
		
		return mInstance;
	}
	
	/**
	 * Drops and recreates rather than migrating; it runs inside the caller's transaction, so an
	 * exception here also rolls back the version change.
	 */
	private static void upgradeDatabase() {
		final int oldVersion = mDatabase.getVersion();
        final int newVersion = DATABASE_VERSION;

        Log.i(TAG, "Upgrading database from version " +
            oldVersion + " to " +
            newVersion + ", which will destroy old data");
		
		mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		mDatabase.setVersion(DATABASE_VERSION);
		mDatabase.execSQL(CREATE_ERROR_TABLE);
	}
	
	public void addErrorInfo(ErrorInfo errorInfo) {
		if (errorInfo == null || mDatabase == null) {
			return;
		}
		synchronized (mCollectionLock) {
			ContentValues c = new ContentValues();
			c.put(ERROR_KEY_COL, errorInfo.getKey());
			c.put(ERROR_JSON_COL, errorInfo.getJson());
			c.put(ERROR_NUM_COL, errorInfo.getNum());
			mDatabase.insert(TABLE_NAME, ERROR_KEY_COL, c);
		}
	}
	
	public void deleteErrorInfo(String key) {
		if (key == null || mDatabase == null) {
			return;
		}
		
		// Removes every row with this key, not just one.
		final String KEY_SELECTION = "(" + ERROR_KEY_COL + " == ?" + ")";
		
		synchronized (mCollectionLock) {
			mDatabase.delete(TABLE_NAME, KEY_SELECTION, 
					new String[]{key});
		}
	}

	/**
	 * Writes getNum() + 1, so a row with count 0 moves from the first list to the second; all rows
	 * sharing the key are rewritten.
	 */
	public void updateErrorData(ErrorInfo errorinfo){
		ContentValues args = new ContentValues();
		args.put(ERROR_KEY_COL, errorinfo.getKey());
		args.put(ERROR_JSON_COL, errorinfo.getJson());
		args.put(ERROR_NUM_COL, errorinfo.getNum() + 1);
		mDatabase.update(TABLE_NAME, args, ERROR_KEY_COL + "=?",
				new String[]{String.valueOf(errorinfo.getKey())});
	}

	/**
	 * first true returns rows with count exactly 0, false returns rows with count above 0; a
	 * missing database gives an empty list, never null.
	 */
	public List<ErrorInfo> getErrorList(boolean first){
		if(mDatabase == null) return new ArrayList<ErrorInfo>();
		List<ErrorInfo> errorList = new ArrayList<ErrorInfo>();
		synchronized (mCollectionLock) {
			Cursor cursor = null;
			try {
				String selection = "";
				String[] selArgs = new String[]{"0"};
				if(first){
					selection = ERROR_NUM_COL + " = ? ";
				} else {
					selection = ERROR_NUM_COL + " > ? ";
				}
				
				cursor = mDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + selection, selArgs);
				// An empty result leaves the list empty; rows are copied out before the cursor is
				// closed in finally.
				if (cursor.moveToFirst()) {
	                do {
	                	ErrorInfo info = new ErrorInfo();
						info.setKey(cursor.getString(1));
						info.setJson(cursor.getString(2));
						info.setNum(cursor.getInt(3));
						errorList.add(info);
	                } while (cursor.moveToNext());
	            }
			} catch (IllegalStateException e) {
				Log.e(TAG, "getUsernamePassword", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
		}
		return errorList;
	}
	
}
