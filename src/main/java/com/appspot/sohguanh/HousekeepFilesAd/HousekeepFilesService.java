/*
 * Runs housekeeping rules when an alarm starts it. A start with CUSTOM_ACTION and a ruleID extra
 * makes process read that rule's minutes, folders, extensions and schedule from the store. If the
 * rule has folders and positive minutes, executeRule uses a background task to delete the files
 * that MyFilenameFilter accepts in those folders. When the rule has a positive schedule,
 * scheduleAlarm sets an alarm that starts this service again with the same rule id, so each run
 * arms the next one. These methods share the store opened in onCreate, which onDestroy closes.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class HousekeepFilesService extends Service {
	
	public static String TAG = "HousekeepFilesService";
    public static String CUSTOM_ACTION = "com.appspot.sohguanh.HousekeepFilesAd.CUSTOM_ACTION";
    
    private AlarmManager m_alarmManager;
    private HousekeepFilesStore m_store;
    
    /**
     * Reopens the store when it is missing or closed; process itself uses m_store directly.
     */
    public HousekeepFilesStore getStore(Context context) {
    	if ((m_store==null) || (!m_store.isOpen()))
    		m_store = new HousekeepFilesStore(context);
    	return m_store;
    }     	
	
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    
    @Override
    public void onCreate() {
    	
    		m_store = new HousekeepFilesStore(this.getApplicationContext());
    		m_alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	}
    
    @Override
    public void onDestroy() {
    	m_store.close();
    }
    
    
    private void executeRule(String[] aryFileFolder, String[] aryFileExt, long ruleMins) {
    		
    	  AsyncTask<AsyncParam, Void, Void> asyncTask = new AsyncTask<AsyncParam,Void,Void>() {
    		  // A null list means the folder is missing or unreadable. Each directory the filter
    		  // lets through is walked the same way, and every other entry is deleted.
    		  private void processFolder(File rootPath, String[] fileExt, long ruleMins){
    			  File[] filelist = rootPath.listFiles(new MyFilenameFilter(fileExt,ruleMins));
    			  // folder missing or unreadable
    			  if (filelist == null)
    				  return;
    			    
    			  for (File ele : filelist) {
    				  if (ele.isDirectory()){
    					  processFolder(ele, fileExt, ruleMins);
    				  }
    				  else {
    					  if (ele.exists())
    						  ele.delete();
    				  }
    			  }
    		  }

    		  @Override
    		  protected Void doInBackground(AsyncParam... params) {

    			  // Only the first parameter is read; executeRule always passes exactly one.
    			  AsyncParam param = params[0];
    			  for (String i : param.m_aryFileFolder)
    				  processFolder(new File(i), param.m_aryFileExt, param.m_ruleMins);

    			  return null;
    		  }       	 
    	  };
    		
    		asyncTask.execute(new AsyncParam(aryFileFolder, aryFileExt, ruleMins));
    }
    
    
    /**
     * Splits the minute count into days, hours and minutes, and adds each to the current time. The
     * default lenient Calendar carries overflow, so 23:30 plus one hour becomes 00:30 the next
     * day. Example: 1500 minutes gives 1 day, leaving 60, then 1 hour and 0 minutes, so the alarm
     * fires a day and an hour from now.
     */
    private void scheduleAlarm(long ruleID,long scheduledTime) {
	    	
	  	int hours,mins,days;
			
		  Calendar cal = Calendar.getInstance();

			days = (int) Math.floor(scheduledTime / (60 * 24)) ;
		    
			if (days>0) {    		
			   scheduledTime = scheduledTime - ( 24 * 60 * days );    		
			   cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + days);		    		
		    }
			    
		    hours = (int) Math.floor(scheduledTime / 60); 
		    if (hours>0){
		       scheduledTime = scheduledTime - ( 60  * hours );
			     cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + hours);		    	    	
		    }
		    
		    mins = (int) scheduledTime % 60;
		    if (mins>0)
		    	 cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + mins);
		   
		    // The explicit class and CUSTOM_ACTION make onStartCommand pass this intent on to
		    // process.
		    Intent intent = new Intent();
		    intent.setClass(this, HousekeepFilesService.class);
		    intent.setAction(CUSTOM_ACTION);
		    Bundle extras = new Bundle();
		    extras.putLong("ruleID", ruleID);
		    intent.putExtras(extras);
		  	    
		    // Extras do not distinguish PendingIntents, so the rule id is the request code.
		    // FLAG_CANCEL_CURRENT then replaces only this rule's pending alarm.
		    PendingIntent sender = PendingIntent.getService(this, (int) ruleID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		    m_alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);		    	
	}
    
    /**
     * Missing extras or a rule id of 0 do nothing, since getLong returns 0 for an absent key. When
     * a query returns several rows, the last row's rule_mins or schedule_mins wins.
     */
    private void process(Intent intent) {
    	
    	Bundle bundle = intent.getExtras();
    	if (bundle!=null){	
    		long ruleID = bundle.getLong("ruleID");
    		if (ruleID != 0) {

    			ArrayList<String> aryFileFolderTmp = new ArrayList<String>();
    			String[] aryFileFolder = null;
    			ArrayList<String> aryFileExtTmp = new ArrayList<String>();
    			String[] aryFileExt = null;
    			long ruleMins = 0;
    			long scheduleMins = 0;

    			Cursor cursor = m_store.getFromStoreRawQuery("select rule_mins from rule where rowid=" + ruleID, null);
    			cursor.moveToFirst();
    	    	while (!cursor.isAfterLast()) {
    	    		 ruleMins = cursor.getLong(0); //rule_mins

    		    	 cursor.moveToNext();
    	    	}
    			cursor.close();    			
    			
    	    	cursor = m_store.getFromStoreRawQuery("select folder_name from rule_folder where rule_id=" + ruleID, null);
    		    cursor.moveToFirst();
    			while (!cursor.isAfterLast()) {
   		    	  aryFileFolderTmp.add(cursor.getString(0));
   		    	  cursor.moveToNext();
   		    }
    		  cursor.close();
    		
    		  cursor = m_store.getFromStoreRawQuery("select file_ext from rule_fileext where rule_id=" + ruleID, null);
    		  cursor.moveToFirst();
    		  while (!cursor.isAfterLast()) {
    			  aryFileExtTmp.add(cursor.getString(0));
    			  cursor.moveToNext();
    		  }
    		  cursor.close();
    		
    		  cursor = m_store.getFromStoreRawQuery("select schedule_mins from rule_schedule where rule_id=" + ruleID, null);
    		  cursor.moveToFirst();
  		    while (!cursor.isAfterLast()) {
  		    	  scheduleMins = cursor.getLong(0);
 		    	  cursor.moveToNext();
  		    }    		
  		    cursor.close();		 
  		
  		    int counter = 0;
  		    if(aryFileFolderTmp.size()>0){
  			  aryFileFolder = new String[aryFileFolderTmp.size()];
  			  for (String i : aryFileFolderTmp){
  				  aryFileFolder[counter] = i;
  				  counter++;
  			  }
  		    }
  		
  		    counter = 0;
  		    if(aryFileExtTmp.size()>0){
  		      aryFileExt = new String[aryFileExtTmp.size()];
  		      for (String i : aryFileExtTmp ) {
  			    aryFileExt[counter] = i;
  		        counter++;
  		      }
  		    }  		
  		
  		    // With no extension rows, aryFileExt stays null and is passed on that way. The
  		    // rescheduling below happens even when no rule was executed.
  		    if (aryFileFolder!=null && ruleMins>0){
  		  	    executeRule(aryFileFolder, aryFileExt, ruleMins);
  		    }
    		
    		  // re-schedule
    		  if (scheduleMins>0) { 
    			  scheduleAlarm(ruleID, scheduleMins);
    		  }
    		}    		
    	}
    }
    
    @Override	
    public int onStartCommand(Intent intent, int flags, int startId) {

    	String action = null;
    	if (intent!=null)
    		action = intent.getAction();
    	
    	// START_STICKY lets the system restart the service with a null intent, which is why both
    	// intent and action are checked; a start without CUSTOM_ACTION does nothing.
    	if (action!=null && action.equalsIgnoreCase(CUSTOM_ACTION))
    	 	process(intent);
    	
      return START_STICKY;
    }

    /**
     * Carries the three rule values as the task's single parameter.
     */
    class AsyncParam {
	  public String[] m_aryFileFolder;
	  public String[] m_aryFileExt;
	  public long m_ruleMins;
	  
	  public AsyncParam(String[] aryFileFolder, String[] aryFileExt, long ruleMins) {
		  m_aryFileFolder = aryFileFolder;
		  m_aryFileExt = aryFileExt;
		  m_ruleMins = ruleMins;
	  }
    }

}
