package com.appspot.sohguanh.HousekeepFilesAd;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Wraps the SQLite rule tables and the app's private preferences. Each rule owns rows in
 * rule_folder, rule_fileext and rule_schedule that are keyed by RULE_ID.
 */
public class HousekeepFilesStore
{
	public static String TAG = "HousekeepFilesStore";
	
	public static String PREF_TAG = "store_folder";
	
	private HousekeepFilesDBHelper m_sqlHelper;
	
	private SQLiteDatabase m_dbRead, m_dbWrite;
	
	private SharedPreferences  m_appInfo;
	
	private SharedPreferences.Editor m_appInfoEditor;
	
	public static SimpleDateFormat  s_sdf;
	
	public static Calendar s_cal;
	
	public static Calendar s_currCal;
	
	/**
	 * Created lazily on first use, and every caller after that gets the same Calendar instance.
	 */
	public static Calendar getCalendar()
	{
		if (s_cal == null)
		{
			s_cal = Calendar.getInstance();
		}
		
		return s_cal;
	}
	
	/**
	 * Created lazily with the pattern "dd MMM yyyy" in the default locale, and shared by all
	 * callers.
	 */
	public static SimpleDateFormat getDateFormat()
	{
		if (s_sdf == null)
		{
			s_sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
		}
		
		return s_sdf;
	}
	
	public HousekeepFilesStore(Context context)
	{
		try 
		{
			m_sqlHelper = new HousekeepFilesDBHelper(context);
			m_dbRead = m_sqlHelper.getReadableDatabase();
			m_dbWrite = m_sqlHelper.getWritableDatabase();	
			// The preferences file is named after TAG, so renaming TAG leaves earlier settings
			// unread.
			m_appInfo = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			m_appInfoEditor = m_appInfo.edit();
		} 
		catch (SQLiteException e) 
		{
		}	
	}
	
	public void writeToDisk()
	{
		// commit() writes synchronously, and each put method below calls it straight away.
		m_appInfoEditor.commit();
	}
	
	public void putMoreOption(int option)
	{
		m_appInfoEditor.putInt("more_option", option);
		writeToDisk();
	}
	
	public int getMoreOption()
	{
		return m_appInfo.getInt("more_option", 0);
	}
	
	public void putStoreFolder(String storeFolder)
	{
		m_appInfoEditor.putString(PREF_TAG, storeFolder);
		writeToDisk();
	}
	
	public String getStoreFolder()
	{
		// Returns null until a folder has been stored.
		return m_appInfo.getString(PREF_TAG, null);
	}
	
	public boolean isOpen()
	{
		return m_dbWrite.isOpen() && m_dbRead.isOpen();
	}
	
	public void close()
	{
		m_dbWrite.close();
		m_dbRead.close();
		m_sqlHelper.close();
	}
	
	/**
	 * Child rows are deleted before the rule row. Only the count from the rule table is returned,
	 * and it is 0 when the database is closed or read-only.
	 */
	public int deleteFromStore(String whereClause, String[] whereArgs, long ruleID)
	{
		int retnCode = 0;
		
		if (m_dbWrite.isOpen() && !m_dbWrite.isReadOnly())
		{
			m_dbWrite.delete("rule_schedule", "RULE_ID="+ruleID, whereArgs);
			m_dbWrite.delete("rule_fileext", "RULE_ID="+ruleID, whereArgs);
			m_dbWrite.delete("rule_folder", "RULE_ID="+ruleID, whereArgs);
			
			retnCode = m_dbWrite.delete("rule", whereClause, whereArgs);
		}
		
		return retnCode;
	}
	
	/**
	 * The same whereClause is applied to all four tables, so it may only use columns present in
	 * each of them, such as RULE_ID.
	 */
	public int deleteFromStore(String whereClause, String[] whereArgs)
	{
		int retnCode = 0;
		
		if (m_dbWrite.isOpen() && !m_dbWrite.isReadOnly())
		{		
			m_dbWrite.delete("rule_schedule", whereClause, whereArgs);
			m_dbWrite.delete("rule_fileext", whereClause, whereArgs);
			m_dbWrite.delete("rule_folder", whereClause, whereArgs);
			
			retnCode = m_dbWrite.delete("rule", whereClause, whereArgs);
		}
		
		return retnCode;
	}
	
	/**
	 * Updates the rule fields and then replaces every child row. The return value ends up as the
	 * row ID of the last child insert if any children exist, otherwise the number of rule rows
	 * updated. A description already stored leaves the rule and its children as they were, and 0
	 * is returned.
	 */
	public long updateToStore(Rule node, String whereClause, String[] whereArgs)
	{
		long retnCode = 0;
		
		if (m_dbWrite.isOpen() && !m_dbWrite.isReadOnly())
		{
			ContentValues values = new ContentValues();
			values.put("RULE_DESCR", node.m_ruleDescr);
			values.put("RULE_MINS", new Long(node.m_ruleMins));
			values.put("RULE_DATE", new Long(node.m_ruleDate));
			
			retnCode = m_dbWrite.updateWithOnConflict("rule", values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
			if (retnCode <= 0)
				return retnCode;
			
			//re-write rule-folder: delete existing records, then insert
			m_dbWrite.delete("rule_folder", "RULE_ID=" + node.m_ruleID,null);
			
			// Children are inserted with their own m_ruleID, not node.m_ruleID.
			for (RuleFolder i : node.m_ruleFolder)
			{
				ContentValues values1 = new ContentValues();
				values1.put("RULE_ID", new Long(i.m_ruleID));
				values1.put("FOLDER_NAME", i.m_folderDescr);
				values1.put("FOLDER_DATE", new Long(i.m_folderDate));
				
				retnCode = m_dbWrite.insert("rule_folder", null, values1);
			}
			
			//re-write rule-fileext: delete existing records, then insert
			m_dbWrite.delete("rule_fileext", "RULE_ID=" + node.m_ruleID,null);
			
			for (RuleFileExt i : node.m_ruleFileExt)
			{
				ContentValues values1 = new ContentValues();
				values1.put("RULE_ID", new Long(i.m_ruleID));
				values1.put("FILE_EXT", i.m_fileExtDescr);
				values1.put("FILE_EXT_DATE", new Long(i.m_fileExtDate));
				
				retnCode = m_dbWrite.insert("rule_fileext", null, values1);
			}
			
			//re-write rule-schedule: delete existing records, then insert
			m_dbWrite.delete("rule_schedule", "RULE_ID=" + node.m_ruleID,null);
			
			for (RuleSchedule i : node.m_ruleSchedule)
			{
				ContentValues values1 = new ContentValues();
				values1.put("RULE_ID", new Long(i.m_ruleID));
				values1.put("SCHEDULE_MINS", Long.valueOf(i.m_scheduleMins));
				values1.put("SCHEDULE_MINS_DATE", new Long(i.m_scheduleMinsDate));
				
				retnCode = m_dbWrite.insert("rule_schedule", null, values1);
			}
			
		}
				
		return retnCode;
	}
	
	/**
	 * Inserts a rule and then its children. The return value is the row ID of the last insert
	 * made, or -1 if the rule's insert failed, for example on a description already stored; then
	 * no children are written.
	 */
	public long putToStore(Rule node)
	{
		long retnCode = -1;
		
		if (m_dbWrite.isOpen() && !m_dbWrite.isReadOnly())
		{
			ContentValues values = new ContentValues();
			values.put("RULE_DESCR", node.m_ruleDescr);
			values.put("RULE_MINS", new Long(node.m_ruleMins));
			values.put("RULE_DATE", new Long(node.m_ruleDate));
			
			retnCode = m_dbWrite.insert("rule", null, values);	
			
			//The row id that the insert returned is the id of the new rule, or -1 if it failed
			long rowID = retnCode;
			
			// No child rows are written unless the rule row was inserted.
			if (rowID > 0)
			{
				// Children get the new rowID, not the m_ruleID held by each child object.
				for (RuleFolder i : node.m_ruleFolder)
				{
					ContentValues values1 = new ContentValues();
					values1.put("RULE_ID", new Long(rowID));
					values1.put("FOLDER_NAME", i.m_folderDescr);
					values1.put("FOLDER_DATE", new Long(i.m_folderDate));
					
					retnCode = m_dbWrite.insert("rule_folder", null, values1);
				}
			}
				
			if (rowID > 0)
			{
				for (RuleFileExt i : node.m_ruleFileExt)
				{
					ContentValues values1 = new ContentValues();
					values1.put("RULE_ID", new Long(rowID));
					values1.put("FILE_EXT", i.m_fileExtDescr);
					values1.put("FILE_EXT_DATE", new Long(i.m_fileExtDate));
					
					retnCode = m_dbWrite.insert("rule_fileext", null, values1);
				}
			}
			
			if (rowID > 0)
			{
				for (RuleSchedule i : node.m_ruleSchedule)
				{
					ContentValues values1 = new ContentValues();
					values1.put("RULE_ID", new Long(rowID));
					values1.put("SCHEDULE_MINS",Long.valueOf(i.m_scheduleMins));
					values1.put("SCHEDULE_MINS_DATE", new Long(i.m_scheduleMinsDate));
					
					retnCode = m_dbWrite.insert("rule_schedule", null, values1);
				}				
			}
		}
				
		return retnCode;
	}
		
	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor getFromStoreRawQuery(String sql, String[] args)
	{
		return m_dbRead.rawQuery(sql, args);
	}
	
}
