/*
 * Lets the user create or edit a file-housekeeping rule made of folders to sweep, file extensions,
 * a minimum age and an optional repeat schedule, and can also delete the matching files at once.
 * The form state lives in four string arrays. init fills them from a saved bundle or from the
 * store, and onActivityResult replaces them when a picker screen returns. Each array also backs
 * one text view. Save turns the day/hour/minute arrays into minutes, writes the rule through the
 * store, then cancels and re-arms a one-shot alarm whose request code is the rule's row id.
 * Running a rule, from the form or from the executeRule extra, walks each folder with
 * processFolder and deletes what MyFilenameFilter lists.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen for creating or editing a rule. An itemRowId of -1 means a new rule. If the executeRule
 * extra is present, the stored rule runs at once in the background and the screen then finishes
 * without filling in its form.
 */
public class HousekeepFilesNewRule extends Activity {
	
	/**
	 * Request codes that tell onActivityResult which picker returned, so the four values must stay
	 * distinct.
	 */
	public static int FILE_FOLDER_REQUEST = 1;
	public static int FILE_EXT_REQUEST = 2;
	public static int FILE_TIMESTAMP_REQUEST = 3;
	public static int SCHEDULE_REQUEST = 4;
	
	/**
	 * Created only on the even branch of the ad-counter test in init, so it stays null otherwise
	 * and onDestroy checks for that.
	 */
	Interstitial interstitial;

	private ScrollView					m_scrollview;
	private EditText            		m_editRuleDescr;
	private TextView            		m_txtFileFolder;
	private TextView            		m_txtFileExt;
	private TextView            		m_txtFileTimestamp;
	private TextView            		m_txtSchedule;
	private Button              		m_btnFileFolder;
	private Button              		m_btnFileExt;
	private Button              		m_btnFileTimestamp;
	private Button              		m_btnSchedule;
	private Button              		m_btnExecute;
	private Button              		m_btnSave;
	private Button              		m_btnExit;
	
	private ProgressDialog				m_progressDialog;
	
	/**
	 * Result code that Exit passes to setResult. It is 0 until a Save passes validation and then
	 * 1, whether or not the store write succeeds. These equal RESULT_CANCELED and
	 * RESULT_FIRST_USER.
	 */
	private int							m_action=0;
	
	private HousekeepFilesStore 		m_store;
	/**
	 * After a successful insert, setNewRule overwrites this with the new row id, so a second Save
	 * on the same screen updates that row instead of inserting another.
	 */
	private long                		m_itemRowId; //>>>used for detect insert or update
	
	private String[]            		m_aryFileFolder;		//backing array for textview
	private String[]            		m_aryFileExt;			//backing array for textview
	/**
	 * Entries are decimal strings. The code compares them with "0" and parses the others with
	 * Long.parseLong, so any other text would throw NumberFormatException.
	 */
	private String[]            		m_aryFileTimestamp;		//backing array for textview, [0] - Days, [1]-Hours, [2]-Minutes
	private String[]            		m_arySchedule;			//backing array for textview, [0] - Days, [1]-Hours, [2]-Minutes
	
	private Resources					m_resources;
	
	private AlarmManager 				m_alarmManager;
	
    /**
     * Checks run in a fixed order: description, then folders, then age. Only the first failure
     * shows its alert, and true is returned only when all three pass. Extensions and schedule are
     * not checked here, so either may still be null afterwards.
     */
    private boolean passValidate() {
    	boolean flag = false;
    	String ruleDescr = m_editRuleDescr.getText().toString();
    	// Only a truly empty description fails; a description of blanks passes.
    	if ("".equalsIgnoreCase(ruleDescr)) {
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(m_resources.getString(R.string.app_name));
            alert.setMessage(m_resources.getString(R.string.error1));
            alert.setCancelable(false);
            alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
            });
            alert.show();
    	}
    	else if (m_aryFileFolder == null || m_aryFileFolder.length == 0) {
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(m_resources.getString(R.string.app_name));
            alert.setMessage(m_resources.getString(R.string.error2));
            alert.setCancelable(false);
            alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
            });
            alert.show();
    	}
    	else if (m_aryFileTimestamp == null || m_aryFileTimestamp.length == 0 || m_aryFileTimestamp[0].equals("0") && m_aryFileTimestamp[1].equals("0") && m_aryFileTimestamp[2].equals("0")) {
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(m_resources.getString(R.string.app_name));
            alert.setMessage(m_resources.getString(R.string.error3));
            alert.setCancelable(false);
            alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
            });
            alert.show();
    	}
    	else
    		flag = true;
    	
    	return flag;
    }
    
    /**
     * Depth-first sweep. The filter decides which entries are listed at all, so a subfolder is
     * entered only if the filter accepts it. Listed files are deleted and the delete result is
     * ignored. Folders themselves are never removed. listFiles gives null for a path that is not a
     * readable directory, and that path is then skipped without an alert.
     */
    private void processFolder(File folder, final String[] fileExt, final long ruleMins) {
    	File[] filelist = folder.listFiles(new MyFilenameFilter(fileExt, ruleMins)); //will return list of <File>
    	if (filelist != null && filelist.length > 0) {
    		for (File ele : filelist) {
    			if (ele.isDirectory()) {
    				processFolder(ele, fileExt, ruleMins);
    			}
        		else if (ele.exists())
    				ele.delete();
        	}
    	}
    }

 	/**
 	 * Runs the rule as it currently stands in the form, including unsaved edits, not as it is
 	 * stored. The activity is passed as the task parameter, and doInBackground reads its arrays
 	 * from the worker thread.
 	 */
 	private void executeRule() {
 		AsyncTask<Context, Void, Void> asyncTask = new AsyncTask<Context, Void, Void>() {
     		protected void onPreExecute() {
     			m_progressDialog = ProgressDialog.show(HousekeepFilesNewRule.this, null, m_resources.getString(R.string.deleting)); 
     			m_progressDialog.setIndeterminate(true);
     			// Back can dismiss the dialog, but nothing cancels the task, so the deleting goes
     			// on.
     			m_progressDialog.setCancelable(true);
			}
			protected Void doInBackground(Context ... contexts) {
				HousekeepFilesNewRule context = (HousekeepFilesNewRule) contexts[0];
				// Age in minutes is mins + 60 * hours + 1440 * days. For example {"1","2","30"}
				// gives 30 + 120 + 1440 = 1590. A "0" entry is skipped without parsing.
				long ruleMins = 0; 
				if (!"0".equals(context.m_aryFileTimestamp[2]))
					ruleMins += Long.parseLong(context.m_aryFileTimestamp[2]);
				if (!"0".equals(context.m_aryFileTimestamp[1]))
					ruleMins += 60 * Long.parseLong(context.m_aryFileTimestamp[1]);
 				if (!"0".equals(context.m_aryFileTimestamp[0]))
 					ruleMins += 60 * 24 * Long.parseLong(context.m_aryFileTimestamp[0]);
 				// m_aryFileExt goes to the filter as is and may be null when no extension was
 				// chosen.
 				for (String i : context.m_aryFileFolder) {
    				context.processFolder(new File(i), context.m_aryFileExt, ruleMins); //blocking call 
 				}
				return null;
			}
			protected void onPostExecute(Void result) {
				m_progressDialog.cancel();
			}
 		};
 		asyncTask.execute(this);
 	}
 	
	/**
	 * Runs synchronously on the calling thread, which init makes a background one, and loads the
	 * rule straight from the store, not from the form. If the rule has no extension rows,
	 * m_aryFileExt keeps its previous value, which is null on a fresh launch.
	 */
	private void popupExecuteRule(long ruleID) {
		ArrayList<String> aryFileFolderTmp = new ArrayList<String>();
		ArrayList<String> aryFileExtTmp = new ArrayList<String>();
		long ruleMins = 0;
		// Rule ids are concatenated straight into the SQL. If the rule row is missing, ruleMins
		// stays 0. If several rows came back, the last one would win.
		Cursor cursor1 = m_store.getFromStoreRawQuery("select rule_mins from rule where rowid="+ruleID, null);
		cursor1.moveToFirst();
		while(!cursor1.isAfterLast()) {
			ruleMins = cursor1.getLong(0);
			cursor1.moveToNext();
		}
		cursor1.close();
		
		cursor1 = m_store.getFromStoreRawQuery("select folder_name from rule_folder where rule_id="+ruleID, null);
		cursor1.moveToFirst();
		while(!cursor1.isAfterLast()) {
			aryFileFolderTmp.add(cursor1.getString(0));
			cursor1.moveToNext();
		}
		cursor1.close();

		cursor1 = m_store.getFromStoreRawQuery("select file_ext from rule_fileext where rule_id="+ruleID, null);
		cursor1.moveToFirst();
		while(!cursor1.isAfterLast()) {
			aryFileExtTmp.add(cursor1.getString(0));
			cursor1.moveToNext();
		}
		cursor1.close();
		
		int counter = 0;
		// m_aryFileFolder is assigned only when rows exist, so the folder loop below needs the
		// rule to have at least one rule_folder row.
		if (aryFileFolderTmp.size() > 0) {
			m_aryFileFolder = new String[aryFileFolderTmp.size()];
			for (String i : aryFileFolderTmp) {
				m_aryFileFolder[counter] = i;
				counter++;
			}
		}
		counter = 0;
		if (aryFileExtTmp.size() > 0) {
			m_aryFileExt = new String[aryFileExtTmp.size()];
			for (String i : aryFileExtTmp) {
				m_aryFileExt[counter] = i;
				counter++;
			}
		}
		
		for (String i : m_aryFileFolder) {
			processFolder(new File(i), m_aryFileExt, ruleMins); //blocking call
		}
	}
	
	private int getOrientation() {
		return m_resources.getConfiguration().orientation;
	}
	
	/**
	 * The intent class, action and request code must match scheduleAlarm exactly, or
	 * AlarmManager.cancel will not find the PendingIntent. Extras do not take part in
	 * PendingIntent matching, so the rule id is the request code.
	 */
	private void cancelAlarmIfAny(long ruleID) {
		Intent intent = new Intent();
		intent.setClass(this, HousekeepFilesService.class);
		intent.setAction(HousekeepFilesService.CUSTOM_ACTION);
		Bundle bundle = new Bundle();
		bundle.putLong("ruleID", ruleID);
		intent.putExtras(bundle);
		PendingIntent sender = PendingIntent.getService(this, (int) ruleID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		m_alarmManager.cancel(sender);
	}
	
	/**
	 * Adds the interval to the current time one unit at a time. The lenient default Calendar
	 * carries overflow into the next unit, so 23:50 plus 30 minutes becomes 00:20 on the next day.
	 * Example: 1590 minutes gives days = 1 with 150 left, then hours = 2 with 30 left, then mins =
	 * 30, so the alarm is now + 1 day 2 h 30 min. Math.floor changes nothing here, since long
	 * division already truncates.
	 */
	private void scheduleAlarm(final long ruleID, long scheduledTime) {
		Calendar cal = Calendar.getInstance();
		int days = (int) Math.floor(scheduledTime / 1440L);
    	if (days > 0) {
    		scheduledTime = scheduledTime - (days * 24 * 60);
    		cal.set(Calendar.DATE, cal.get(Calendar.DATE)+days);
    	}
    	int hours = (int) Math.floor(scheduledTime / 60L);
    	if (hours > 0) {
    		scheduledTime = scheduledTime - (hours * 60);
    		cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY)+hours);
    	}
    	// scheduledTime is already below 60 at this point, so the modulo leaves it unchanged.
    	int mins = ((int) scheduledTime) % 60;
    	if (mins > 0) {
    		cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE)+mins);
    	}
		// Must match cancelAlarmIfAny in class, action and request code so that a later cancel
		// finds this alarm.
		Intent intent = new Intent();
		intent.setClass(this, HousekeepFilesService.class);
		intent.setAction(HousekeepFilesService.CUSTOM_ACTION);
		Bundle bundle = new Bundle();
		bundle.putLong("ruleID", ruleID);
		intent.putExtras(bundle);
		PendingIntent sender = PendingIntent.getService(this, (int) ruleID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// FLAG_CANCEL_CURRENT replaces any pending intent that matches, so each rule has at most
		// one alarm outstanding.
		m_alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender); //invoke once only based on scheduledTime;
	}
	
	//Invoke while doing insert rule to get rowId of most recent inserted record
	private void setNewRule() {
		// Takes the largest rowid in the rule table as the id of the row just inserted. That holds
		// only if no other insert into the table happens between putToStore and this query.
		Cursor cursor = m_store.getFromStoreRawQuery("select max(rowid) from rule", null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			m_itemRowId = cursor.getLong(0);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Two modes. With the executeRule extra, it runs the stored rule and finishes, and the form
	 * fields stay null. Otherwise it fills the form and wires the buttons. The store and alarm
	 * manager are set up first because both modes use them.
	 */
	private void init(Bundle savedInstanceState) {
		m_resources = getResources();
		m_store = new HousekeepFilesStore(this);
		m_alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		m_scrollview = (ScrollView) findViewById(R.id.scrollView);		
		//check for executeRule value
		if (getIntent().getLongExtra("executeRule", -1) != -1) {
			// Large folder trees take long, so the rule runs off the UI thread behind the deleting
			// dialog, and the screen finishes when it is done.
			final long ruleID = getIntent().getLongExtra("itemRowId", -1);
			new AsyncTask<Void, Void, Void>() {
				protected void onPreExecute() {
					// This dialog is not cancelable, unlike the one in executeRule, so the user
					// waits until the run ends.
					m_progressDialog = ProgressDialog.show(HousekeepFilesNewRule.this, null, m_resources.getString(R.string.deleting));
				}
				protected Void doInBackground(Void... params) {
					popupExecuteRule(ruleID);
					return null;
				}
				protected void onPostExecute(Void result) {
					m_progressDialog.cancel();
					// The run closes the store itself, which is why onDestroy skips the close in
					// this mode.
					m_store.close();
					finish();
				}
			}.execute();
		}
		else {
			m_itemRowId = getIntent().getLongExtra("itemRowId", -1);
			String ruleDescr = getIntent().getStringExtra("ruleDescr");
			// Age for an existing rule comes from this intent extra, not from the store. A value
			// of -1, meaning the extra is absent, or 0 leaves m_aryFileTimestamp null.
			long ruleMins = getIntent().getLongExtra("ruleMins", -1);
			// A restored bundle takes precedence over the store, so edits made before a rotation
			// survive it. The store is read only on a first launch for an existing rule.
			if (savedInstanceState != null) {
				m_aryFileFolder = savedInstanceState.getStringArray("aryFileFolder");
				m_aryFileExt = savedInstanceState.getStringArray("aryFileExt");
				m_aryFileTimestamp = savedInstanceState.getStringArray("aryFileTimestamp");
				m_arySchedule = savedInstanceState.getStringArray("arySchedule");
			}
			else {
				if (m_itemRowId != -1) {
					ArrayList<String> tmpArr = new ArrayList<String>();
					Cursor cursor = m_store.getFromStoreRawQuery("select folder_name from rule_folder where rule_id="+m_itemRowId, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						tmpArr.add(cursor.getString(0));
						cursor.moveToNext();
					}
					cursor.close();
					if (! tmpArr.isEmpty()) {
						m_aryFileFolder = new String[tmpArr.size()];
						int counter = 0;
						for (String i : tmpArr) {
							m_aryFileFolder[counter] = i;
							counter++;
						}
						// The list is reused for extensions, so it is cleared here. If no folder
						// rows came back, it is already empty.
						tmpArr.clear();
					}
					cursor = m_store.getFromStoreRawQuery("select file_ext from rule_fileext where rule_id="+m_itemRowId, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						tmpArr.add(cursor.getString(0));
						cursor.moveToNext();
					}
					cursor.close();
					if (! tmpArr.isEmpty()) {
						m_aryFileExt = new String[tmpArr.size()];
						int counter = 0;
						for (String i : tmpArr) {
							m_aryFileExt[counter] = i;
							counter++;
						}
						tmpArr.clear();
					}
					// Splits the minutes back into the three-entry form. For example 1590 gives
					// days 1, remainder 150, hours 2, remainder 30, and mins 30, so the array is
					// {"1","2","30"}. This inverts the sum done on save.
					if (ruleMins > 0) {
						int days = (int) Math.floor(ruleMins / 1440L);
						if (days > 0) {	
							ruleMins = ruleMins - (days * 24 * 60);
						}
						int hours = (int) Math.floor(ruleMins / 60L);
						if (hours > 0) {
							ruleMins = ruleMins - (hours * 60);
						}
						int mins = ((int) ruleMins) % 60;
						m_aryFileTimestamp = new String[3];
						m_aryFileTimestamp[0] = String.valueOf(days);
						m_aryFileTimestamp[1] = String.valueOf(hours);
						m_aryFileTimestamp[2] = String.valueOf(mins);
					}
					// If several schedule rows exist, the last one read wins. Zero or no row
					// leaves m_arySchedule null, so the schedule text stays blank.
					long scheduleMins = 0;
					cursor = m_store.getFromStoreRawQuery("select schedule_mins from rule_schedule where rule_id="+m_itemRowId, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						scheduleMins = cursor.getLong(0);
						cursor.moveToNext();
					}
					cursor.close();
					if (scheduleMins > 0) {
						int days = (int) Math.floor(scheduleMins / 1440L);
						if (days > 0) {	
							scheduleMins = scheduleMins - (days * 24 * 60);
						}
						int hours = (int) Math.floor(scheduleMins / 60L);
						if (hours > 0) {
							scheduleMins = scheduleMins - (hours * 60);
						}
						int mins = ((int) scheduleMins) % 60;
						m_arySchedule = new String[3];
						m_arySchedule[0] = String.valueOf(days);
						m_arySchedule[1] = String.valueOf(hours);
						m_arySchedule[2] = String.valueOf(mins);
					}
				}
			}

			m_editRuleDescr = (EditText)findViewById(R.id.edtRuleDescr);
			if (savedInstanceState != null) {
				m_editRuleDescr.setText(savedInstanceState.getString("ruleDescr"));
			}
			else {
				if (m_itemRowId != -1)
					m_editRuleDescr.setText(ruleDescr);
			}
					
			//used to select file folders
			m_btnFileFolder = (Button)findViewById(R.id.btnFileFolder);
			m_btnFileFolder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(HousekeepFilesNewRule.this, HousekeepFilesFolder.class);
					// Sends the current selection so the picker starts from it. The extra is null
					// when nothing has been chosen yet.
					intent.putExtra("fileFolder", m_aryFileFolder);
					startActivityForResult(intent, FILE_FOLDER_REQUEST); //return a string array
				}
			});
			m_txtFileFolder = (TextView) findViewById(R.id.txtFolder);
			// Each entry goes through Html.fromHtml with a line break after it, so any markup
			// characters in a folder name would be read as HTML.
			if (m_aryFileFolder != null) {
				StringBuffer buffer = new StringBuffer();
				for (String i : m_aryFileFolder) {
					buffer.append(i+"<br>");
				}
				m_txtFileFolder.setText(Html.fromHtml(buffer.toString()));
			}
				
			//used to select file extension
			m_btnFileExt = (Button)findViewById(R.id.btnFileExt);
			m_btnFileExt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(HousekeepFilesNewRule.this, HousekeepFilesFileExt.class);
					intent.putExtra("fileExt", m_aryFileExt);
					startActivityForResult(intent, FILE_EXT_REQUEST); //return a string array
				}
			});
			m_txtFileExt = (TextView) findViewById(R.id.txtFileExt);
			if (m_aryFileExt != null) {
				StringBuffer buffer = new StringBuffer();
				for (String i : m_aryFileExt) {
					buffer.append(i+"<br>");
				}
				m_txtFileExt.setText(Html.fromHtml(buffer.toString()));
			}
				
			//used to select file timestamp
			m_btnFileTimestamp = (Button)findViewById(R.id.btnFileTimestamp);
			m_btnFileTimestamp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(HousekeepFilesNewRule.this, HousekeepFilesTimestamp.class);
					intent.putExtra("fileTimestamp", m_aryFileTimestamp);
					startActivityForResult(intent, FILE_TIMESTAMP_REQUEST); //return a string array
				}
			});
			m_txtFileTimestamp = (TextView) findViewById(R.id.txtFileTimestamp);
			if (m_aryFileTimestamp != null) {
				StringBuffer buffer = new StringBuffer();
				// Labels are chosen by index (0 days, 1 hours, 2 minutes), and any entry past
				// index 2 is not shown.
				for (int i=0;i<m_aryFileTimestamp.length;i++) {
					if (i==0)
						buffer.append(m_aryFileTimestamp[i]+" "+m_resources.getString(R.string.days_old)+"<br>");
					else if (i==1)
						buffer.append(m_aryFileTimestamp[i]+" "+m_resources.getString(R.string.hours_old)+"<br>");
					else if (i==2)
						buffer.append(m_aryFileTimestamp[i]+" "+m_resources.getString(R.string.mins_old)+"<br>");
				}
				m_txtFileTimestamp.setText(Html.fromHtml(buffer.toString()));
			}
				
			//used to setup scheduling
			m_btnSchedule = (Button)findViewById(R.id.btnSchedule);
			m_btnSchedule.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(HousekeepFilesNewRule.this, HousekeepFilesSchedule.class);
					intent.putExtra("schedule", m_arySchedule);
					startActivityForResult(intent, SCHEDULE_REQUEST); //return a string array
				}
			});
			m_txtSchedule = (TextView) findViewById(R.id.txtSchedule);
			if (m_arySchedule != null) {
				StringBuffer buffer = new StringBuffer();
				for (int i=0;i<m_arySchedule.length;i++) {
					if (i==0)
						buffer.append(m_resources.getString(R.string.every)+" "+m_arySchedule[i]+" "+m_resources.getString(R.string.days)+"<br>");
					else if (i==1)
						buffer.append(m_resources.getString(R.string.every)+" "+m_arySchedule[i]+" "+m_resources.getString(R.string.hours)+"<br>");
					else if (i==2)
						buffer.append(m_resources.getString(R.string.every)+" "+m_arySchedule[i]+" "+m_resources.getString(R.string.minutes)+"<br>");
				}
				m_txtSchedule.setText(Html.fromHtml(buffer.toString()));
			}
										
			//used to execute the rule straight away
			m_btnExecute = (Button)findViewById(R.id.btnExecute);
			m_btnExecute.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Validation comes first, then the external-storage write check, and only then
					// executeRule, which works on the unsaved form arrays.
					if (passValidate()) {
						if (!HousekeepFilesFolder.canGetExternalStorageWrite()) {
		            		AlertDialog.Builder alert = new AlertDialog.Builder(HousekeepFilesNewRule.this);
		                    alert.setTitle(m_resources.getString(R.string.app_name));
		                    alert.setMessage(m_resources.getString(R.string.error4));
		                    alert.setCancelable(false);
		                    alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        	dialog.dismiss();
		                        }
		                    });
		                    alert.show();
		            	}
						else
							executeRule();
					}
				}
			});
			
			//used to insert or update DB rule
			m_btnSave = (Button)findViewById(R.id.btnSave);
			m_btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (passValidate()) {
						// Set before the write is attempted, so Exit reports 1 even after a failed
						// save.
						m_action=1;
						if (m_itemRowId != -1) {
							//do an update
							long currTime = Calendar.getInstance().getTimeInMillis();
							
							ArrayList<RuleFolder> ruleFolderArray = new ArrayList<RuleFolder>();
							if (m_aryFileFolder != null) {
								for (String folder : m_aryFileFolder) {
									// In the update branch, child rows carry the existing rule id.
									// In the insert branch they carry -1, and the store receives
									// them inside the Rule.
									ruleFolderArray.add(new RuleFolder(m_itemRowId, folder, currTime));
								}
							}
							
							ArrayList<RuleFileExt> ruleFileExtArray = new ArrayList<RuleFileExt>();
							if (m_aryFileExt != null) {
								for (String ext : m_aryFileExt) {
									ruleFileExtArray.add(new RuleFileExt(m_itemRowId, ext, currTime));
								}
							}
							
							long scheduleMins = 0;
							ArrayList<RuleSchedule> ruleScheduleArray = new ArrayList<RuleSchedule>();
							// A schedule row is stored even when it sums to 0 minutes, but an
							// alarm is armed only for a positive total.
							if (m_arySchedule != null) {
								if (!"0".equals(m_arySchedule[2]))
									scheduleMins += Long.parseLong(m_arySchedule[2]);
								if (!"0".equals(m_arySchedule[1]))
									scheduleMins += 60 * Long.parseLong(m_arySchedule[1]);
								if (!"0".equals(m_arySchedule[0]))
									scheduleMins += 60 * 24 * Long.parseLong(m_arySchedule[0]);										
								ruleScheduleArray.add(new RuleSchedule(m_itemRowId, scheduleMins, currTime));
							}
							
							long ruleMins = 0;
							if (m_aryFileTimestamp != null) {
								if (!"0".equals(m_aryFileTimestamp[2]))
									ruleMins += Long.parseLong(m_aryFileTimestamp[2]);
								if (!"0".equals(m_aryFileTimestamp[1]))
									ruleMins += 60 * Long.parseLong(m_aryFileTimestamp[1]);
								if (!"0".equals(m_aryFileTimestamp[0]))
									ruleMins += 60 * 24 * Long.parseLong(m_aryFileTimestamp[0]);
							}
							
							Rule rule = new Rule(m_itemRowId, m_editRuleDescr.getText().toString(), ruleMins, 
									currTime, 
									ruleFolderArray, 
									ruleFileExtArray, 
									ruleScheduleArray);
							
							// Any positive count from updateToStore counts as success. The old
							// alarm is cancelled first, so clearing the schedule to zero also
							// stops pending runs.
							if (m_store.updateToStore(rule, "ROWID=" + m_itemRowId, null) > 0) {
								cancelAlarmIfAny(m_itemRowId); //cancel if any
								if (scheduleMins > 0) {
									scheduleAlarm(m_itemRowId, scheduleMins); //schedule next execution
								}
		                		AlertDialog.Builder alert = new AlertDialog.Builder(HousekeepFilesNewRule.this);
		                        alert.setTitle(m_resources.getString(R.string.app_name));
		                        alert.setMessage(m_resources.getString(R.string.update_success));
		                        alert.setCancelable(false);
		                        alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                            	dialog.dismiss();
		                            }
		                        });
		                        alert.show();
		                	}
		                	else {
		                		AlertDialog.Builder alert = new AlertDialog.Builder(HousekeepFilesNewRule.this);
		                        alert.setTitle(m_resources.getString(R.string.app_name));
		                        alert.setMessage(m_resources.getString(R.string.update_fail));
		                        alert.setCancelable(false);
		                        alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                            	dialog.dismiss();
		                            }
		                        });
		                        alert.show();
		                	}
						}
						else {
							//do an insert
							long currTime = Calendar.getInstance().getTimeInMillis();
							
							ArrayList<RuleFolder> ruleFolderArray = new ArrayList<RuleFolder>();
							if (m_aryFileFolder != null) {
								for (String folder : m_aryFileFolder) {
									ruleFolderArray.add(new RuleFolder(-1, folder, currTime));
								}
							}
							
							ArrayList<RuleFileExt> ruleFileExtArray = new ArrayList<RuleFileExt>();
							if (m_aryFileExt != null) {
								for (String ext : m_aryFileExt) {
									ruleFileExtArray.add(new RuleFileExt(-1, ext, currTime));
								}
							}
							
							long scheduleMins = 0;
							ArrayList<RuleSchedule> ruleScheduleArray = new ArrayList<RuleSchedule>();
							if (m_arySchedule != null) {
								if (!"0".equals(m_arySchedule[2]))
									scheduleMins += Long.parseLong(m_arySchedule[2]);
								if (!"0".equals(m_arySchedule[1]))
									scheduleMins += 60 * Long.parseLong(m_arySchedule[1]);
								if (!"0".equals(m_arySchedule[0]))
									scheduleMins += 60 * 24 * Long.parseLong(m_arySchedule[0]);										
								ruleScheduleArray.add(new RuleSchedule(-1, scheduleMins, currTime));
							}
							
							long ruleMins = 0;
							if (m_aryFileTimestamp != null) {
								if (!"0".equals(m_aryFileTimestamp[2]))
									ruleMins += Long.parseLong(m_aryFileTimestamp[2]);
								if (!"0".equals(m_aryFileTimestamp[1]))
									ruleMins += 60 * Long.parseLong(m_aryFileTimestamp[1]);
								if (!"0".equals(m_aryFileTimestamp[0]))
									ruleMins += 60 * 24 * Long.parseLong(m_aryFileTimestamp[0]);
							}
							
							Rule rule = new Rule(-1, m_editRuleDescr.getText().toString(), ruleMins, 
									currTime, 
									ruleFolderArray, 
									ruleFileExtArray, 
									ruleScheduleArray);
							
							if (m_store.putToStore(rule) > 0) {
			                	// Must run before the alarm calls, because the alarm's request
			                	// code and extra are the rule row id, which only setNewRule
			                	// provides after an insert.
			                	setNewRule(); //GET THE rowId of the newly inserted rule
			                	cancelAlarmIfAny(m_itemRowId); //cancel if any, remember that schedule items are linked to rule rowId
								if (scheduleMins > 0) {
									scheduleAlarm(m_itemRowId, scheduleMins);
								}
			                	AlertDialog.Builder alert = new AlertDialog.Builder(HousekeepFilesNewRule.this);
			                    alert.setTitle(m_resources.getString(R.string.app_name));
			                    alert.setMessage(m_resources.getString(R.string.create_success));
			                    alert.setCancelable(false);
			                    alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                        	dialog.dismiss();
			                        }
			                    });
			                    alert.show();
			            	}
			            	else {
			            		AlertDialog.Builder alert = new AlertDialog.Builder(HousekeepFilesNewRule.this);
			                    alert.setTitle(m_resources.getString(R.string.app_name));
			                    alert.setMessage(m_resources.getString(R.string.create_fail));
			                    alert.setCancelable(false);
			                    alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                        	dialog.dismiss();
			                        }
			                    });
			                    alert.show();
			            	}
						}
					}
				}
			});
					
			m_btnExit = (Button)findViewById(R.id.btnExit);
			m_btnExit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only this button sends m_action back. The menu Exit finishes without
					// setResult, so the caller then gets RESULT_CANCELED even after a save.
					setResult(m_action);
					finish();
				}
			});
			
			// Keeps the soft keyboard closed on entry even though the description field is an
			// EditText.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
			// The parity of the shared counter picks which of two ad libraries to prepare.
			// onDestroy repeats the same test to decide which one to show, so the counter must not
			// change in between.
			if ((HousekeepFiles.loadAdCnt % 2) == 0) {
				//submit loading of Ad in background
				interstitial = new Interstitial(this);
				interstitial.getAdSettings().setPublisherId(0L);
				interstitial.getAdSettings().setAdspaceId(0L);
				interstitial.setInterstitialAdListener(new InterstitialAdListener(){
					public void onReadyToShow() {
					}
				    public void onWillShow(){
				    }
				    public void onWillClose(){
				    }
				    public void onWillOpenLandingPage(){
				    }
				    public void onFailedToLoadAd() {
				    }
				});
				interstitial.asyncLoadNewBanner();
			}
			else {
				AppBrain.init(this);
			}
		}
	}
	
	/**
	 * The result code is ignored and only the returned intent matters. A null intent leaves the
	 * field and its text unchanged, while an intent without the array clears both.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILE_FOLDER_REQUEST) {
			if ( data != null) {
				// The returned array replaces the old one outright instead of merging with it.
				m_aryFileFolder = data.getStringArrayExtra("fileFolder");
				if (m_aryFileFolder != null) {
					StringBuffer buffer = new StringBuffer();
					for (String folder : m_aryFileFolder) {
						buffer.append(folder+"<br>");
					}
					m_txtFileFolder.setText(Html.fromHtml(buffer.toString()));
				}
				else {
					if (m_aryFileFolder!=null && m_aryFileFolder.length>0)
						m_aryFileFolder = null;
					m_txtFileFolder.setText("");
				}
			}
		}
		else if (requestCode == FILE_EXT_REQUEST) {
			if ( data != null) {
				m_aryFileExt = data.getStringArrayExtra("fileExt");
				if (m_aryFileExt != null) {
					StringBuffer buffer = new StringBuffer();
					for (String ext : m_aryFileExt) {
						buffer.append(ext+"<br>");
					}
					m_txtFileExt.setText(Html.fromHtml(buffer.toString()));
				}
				else {
					if (m_aryFileExt!=null && m_aryFileExt.length>0)
						m_aryFileExt = null;
					m_txtFileExt.setText("");
				}
			}
		}
		else if (requestCode == FILE_TIMESTAMP_REQUEST) {
			if ( data != null) {
				// The picker must return the same three-entry layout, because Save and
				// passValidate index entries 0 to 2 directly.
				m_aryFileTimestamp = data.getStringArrayExtra("fileTimestamp"); //[0] - Days, [1]-Hours, [2]-Minutes
				if (m_aryFileTimestamp != null) {
					StringBuffer buffer = new StringBuffer();
					for (int i=0;i<m_aryFileTimestamp.length;i++) {
						if (i==0)
							buffer.append(m_aryFileTimestamp[i]+" "+m_resources.getString(R.string.days_old)+"<br>");
						else if (i==1)
							buffer.append(m_aryFileTimestamp[i]+" "+m_resources.getString(R.string.hours_old)+"<br>");
						else if (i==2)
							buffer.append(m_aryFileTimestamp[i]+" "+m_resources.getString(R.string.mins_old)+"<br>");
					}
					m_txtFileTimestamp.setText(Html.fromHtml(buffer.toString()));
				}
				else {
					if (m_aryFileTimestamp!=null && m_aryFileTimestamp.length>0)
						m_aryFileTimestamp = null;
					m_txtFileTimestamp.setText("");
				}
			}
		}
		else if (requestCode == SCHEDULE_REQUEST) {
			if ( data != null) {
				m_arySchedule = data.getStringArrayExtra("schedule"); //[0] - Days, [1]-Hours, [2]-Minutes
				if (m_arySchedule != null) {
					StringBuffer buffer = new StringBuffer();
					for (int i=0;i<m_arySchedule.length;i++) {
						if (i==0)
							buffer.append(m_resources.getString(R.string.every)+" "+m_arySchedule[i]+" "+m_resources.getString(R.string.days)+"<br>");
						else if (i==1)
							buffer.append(m_resources.getString(R.string.every)+" "+m_arySchedule[i]+" "+m_resources.getString(R.string.hours)+"<br>");
						else if (i==2)
							buffer.append(m_resources.getString(R.string.every)+" "+m_arySchedule[i]+" "+m_resources.getString(R.string.minutes)+"<br>");
					}
					m_txtSchedule.setText(Html.fromHtml(buffer.toString()));
				}
				else {
					if (m_arySchedule!=null && m_arySchedule.length>0)
						m_arySchedule = null;
					m_txtSchedule.setText("");
				}
			}
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.new_rule);
        init(savedInstanceState);
	}

	/**
	 * Keys written here must match the ones init reads from savedInstanceState.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A screen that only runs a rule (executeRule) has no form to keep.
		if (m_editRuleDescr == null)
			return;
		outState.putString("ruleDescr", m_editRuleDescr.getText().toString());
		outState.putStringArray("aryFileFolder", m_aryFileFolder);
		outState.putStringArray("aryFileExt", m_aryFileExt);
		outState.putStringArray("aryFileTimestamp", m_aryFileTimestamp);
		outState.putStringArray("arySchedule", m_arySchedule);
	}
	
    public void onStart() {
    	super.onStart();
    }

    public void onStop() {
    	super.onStop();
    }
    
	public void onPause() {
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();
	}

    /**
     * On the even-counter path, the loaded ad is shown on any destroy, including one from a
     * configuration change. The other path shows only when the screen is really finishing.
     */
    public void onDestroy() {
    	if ((HousekeepFiles.loadAdCnt % 2) == 0) {
    		if (interstitial != null)
    			interstitial.show();
    	}
    	else if (isFinishing()) {
    		AppBrain.getAds().showInterstitial(this);
    	}
        super.onDestroy();
    	// A task may still be running: its dialog goes with this screen, and its later cancel does nothing.
    	if (m_progressDialog != null)
    		m_progressDialog.dismiss();
    	// The store is closed after super.onDestroy. It is null only if init never ran. A screen
    	// that runs a rule from the list leaves it open for the run, which closes it when done.
    	if (m_store != null && getIntent().getLongExtra("executeRule", -1) == -1) {
    		m_store.close();
    	}
    }

    /**
     * Item ids 0 and 1 are the ones onOptionsItemSelected tests, so the two methods must change
     * together.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean res = super.onCreateOptionsMenu(menu);
    	menu.add(0, 0, 0, m_resources.getString(R.string.about));
    	menu.add(0, 1, 0, m_resources.getString(R.string.exit));
    	return(res);		
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The value returned is whatever super reports, not whether one of these items was
    	// handled.
    	boolean res = super.onOptionsItemSelected(item);
		if (item.getItemId()==0) {
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(m_resources.getString(R.string.app_name));
            alert.setMessage(m_resources.getString(R.string.aboutMsg));
            alert.setCancelable(false);
            alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
                }
            });
            alert.show();
		}
		else if (item.getItemId()==1) {
			finish();
		}
		return(res);
	}

}
