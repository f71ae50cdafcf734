/*
 * Defines the SQLite schema for housekeeping rules and opens it through Android's
 * SQLiteOpenHelper. A rule table holds each rule's description, minutes and date, and three side
 * tables hold folders, file extensions and schedule minutes as rows tagged with a RULE_ID. Each of
 * the four tables gets an index.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HousekeepFilesDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate on databases that
     * already exist.
     */
    private static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "rule";
	public static final String TABLE_NAME_2 = "rule_folder";
	public static final String TABLE_NAME_3 = "rule_fileext";
	public static final String TABLE_NAME_4 = "rule_schedule";
	
    /**
     * RULE_DESCR is the primary key, so inserting a second rule with the same description fails.
     */
    private static final String DB_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (RULE_DESCR TEXT PRIMARY KEY NOT NULL, " +
            		"RULE_MINS NUMERIC NOT NULL, RULE_DATE NUMERIC NOT NULL);";
    
    /**
     * Storing one row per folder lets a rule have many folders; the schema declares no link
     * enforcing that RULE_ID matches a rule.
     */
    private static final String DB_TABLE_CREATE_2 =
            "CREATE TABLE " + TABLE_NAME_2 + " (RULE_ID NUMERIC NOT NULL, " +
            		"FOLDER_NAME TEXT NOT NULL, FOLDER_DATE NUMERIC NOT NULL);";
    
    private static final String DB_TABLE_CREATE_3 =
            "CREATE TABLE " + TABLE_NAME_3 + " (RULE_ID NUMERIC NOT NULL, " +
            		"FILE_EXT TEXT NOT NULL, FILE_EXT_DATE NUMERIC NOT NULL);";
    
    private static final String DB_TABLE_CREATE_4 =
            "CREATE TABLE " + TABLE_NAME_4 + " (RULE_ID NUMERIC NOT NULL, " +
            		"SCHEDULE_MINS NUMERIC NOT NULL, SCHEDULE_MINS_DATE NUMERIC NOT NULL);";
    
    private static final String DB_INDEX_CREATE =
    		"CREATE INDEX IDX_1 ON " + TABLE_NAME + " (RULE_DESCR);";
    
    private static final String DB_INDEX_CREATE_2 =
    		"CREATE INDEX IDX_2 ON " + TABLE_NAME_2 + " (RULE_ID);";
    
    private static final String DB_INDEX_CREATE_3 =
    		"CREATE INDEX IDX_3 ON " + TABLE_NAME_3 + " (RULE_ID);";
    
    private static final String DB_INDEX_CREATE_4 =
    		"CREATE INDEX IDX_4 ON " + TABLE_NAME_4 + " (RULE_ID);";
    		
	private static final String DATABASE_NAME = "HousekeepFilesAd.db";

    public HousekeepFilesDBHelper(Context context) {
        // The null cursor factory selects the default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; each index follows its table because
        // CREATE INDEX needs the table to exist.
        db.execSQL(DB_TABLE_CREATE);
        db.execSQL(DB_INDEX_CREATE);
        db.execSQL(DB_TABLE_CREATE_2);
        db.execSQL(DB_INDEX_CREATE_2);
        db.execSQL(DB_TABLE_CREATE_3);
        db.execSQL(DB_INDEX_CREATE_3);
        db.execSQL(DB_TABLE_CREATE_4);
        db.execSQL(DB_INDEX_CREATE_4);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	//Only one schema version exists, so there is nothing to migrate.
    }
	
}
