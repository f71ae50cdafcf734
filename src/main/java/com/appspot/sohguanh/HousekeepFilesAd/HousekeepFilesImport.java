/*
 * Imports housekeeping rules from a CSV file the user picks, and saves them in the local store.
 * The Get file button opens a FileChooserDialog whose listener writes the chosen path into the
 * text field. The Import button checks storage and that the path is not empty, then writeToStore
 * starts a background task that reads the path from that field again. processImport groups rule,
 * folder, extension and schedule lines by rule id in m_mapItem, and hands each grouped rule to the
 * store only after the whole file has been read. The store is opened in init, reopened on demand
 * by getStore and closed in onDestroy.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HousekeepFilesImport extends Activity {

    private static String TAG = "HousekeepFilesImport";
    
    private Resources m_resources;
    private HousekeepFilesStore m_store;
    private ScrollView m_scrollView;
    private Button m_btnGetFile,m_btnImport, m_btnExit;
    private EditText m_edtFile;
    private ProgressDialog m_progressDialog;
    private FileChooserDialog m_fileChooserDialog;
    private FileChooserDialog.FileSelectedListener m_fileChooserListener;
    private String m_filename;
    /**
     * Rules gathered by processImport, keyed by the id in each line's second field; it is cleared
     * at the start of every import so rules from an earlier run are not written again.
     */
    private Map<Long,Rule> m_mapItem = new HashMap<Long,Rule>();
    
    /**
     * Opens a new store when none exists yet or the previous one has been closed, so callers
     * always get an open one.
     */
    private HousekeepFilesStore getStore() {
    	if ((m_store==null) || (!m_store.isOpen()))
    		m_store = new HousekeepFilesStore(this);
    	return m_store;
    }       

    /**
     * True only when the state is MEDIA_MOUNTED; read-only media and every other state, such as
     * removed or unmounted, give false. Both buttons and the background task check it before
     * touching files.
     */
    public static boolean canGetExternalStorageWrite() {  
        boolean externalStorageWrite = false;
       
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageWrite = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalStorageWrite = false;
        }

        return externalStorageWrite;
    }    
  
    
    /**
     * Runs the import off the UI thread. The result code decides which dialog appears: 0 is
     * success, -1 means storage was not writable, -2 means the file could not be read or an id,
     * minutes or date field in it is not a number. Nothing is stored then.
     */
    private void writeToStore(Bundle savedInstanceState) {

        // import in the background so the UI stays responsive
        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void,Void,Integer>() {
        	
        	@Override
	  			protected void onPreExecute() {
  				// Shown on the UI thread before the task starts; onPostExecute cancels it, and
  				// onDestroy dismisses it if the screen goes first. Being cancelable, the back key
  				// can close it while the task keeps running.
  				m_progressDialog = ProgressDialog.show(HousekeepFilesImport.this, null, m_resources.getString(R.string.importing));    				
    			m_progressDialog.setIndeterminate(true);
    			m_progressDialog.setCancelable(true);   				
        	}
        	
        	// Reads the file one line at a time and parses each line on its own with CSVReader, so
        	// a quoted field cannot span lines. A line is used only when its type and field count
        	// match: 5 fields for rule, 4 for the others. Any other line is skipped without
        	// notice, e.g. "rule,7,Old" with three fields. Returns 0, or -2 when reading or number
        	// parsing throws.
        	private int processImport(String filename) {
        		
        		int retnCode = 0;
      			if (m_mapItem==null)
    					m_mapItem = new HashMap<Long,Rule>();
    				else
    					m_mapItem.clear();
        		
      			File file = new File(filename);
      			
      			try {
      				
      				BufferedReader reader = new BufferedReader(new FileReader(file));
                String line = "";
                while ( (line=reader.readLine()) != null ) {
                	
                	CSVReader csvReader = new CSVReader(new StringReader(line));                	
                	String [] res = csvReader.readNext();
                	csvReader.close();
                	
                	// Every accepted type begins with "rule", so this test only asks for that
                	// prefix in lowercase; the branches below check the exact type, ignoring case.
                	if (res==null || res.length==0 || (!res[0].startsWith("rule") && !res[0].startsWith("rule_folder") && !res[0].startsWith("rule_file_ext") && !res[0].startsWith("rule_schedule")) )
                  	 continue;

                	
                	// Lines may come in any order. If a folder, extension or schedule line for id
                	// 7 came first, a placeholder rule with an empty description and zero minutes
                	// and date already exists. This line fills those in and keeps the children
                	// gathered so far. A repeated rule line for the same id overwrites the earlier
                	// values.
                	if ("rule".equalsIgnoreCase(res[0]) && res.length==5){ // rule
                		
                		// A non-numeric id, minutes or date throws NumberFormatException, which
                		// ends the whole import with -2.
                		long ruleID = Long.parseLong(res[1]);
                		Rule impItem = m_mapItem.get(ruleID);
                		if (impItem!=null){
                			impItem.m_ruleDescr = res[2];
                			impItem.m_ruleMins = Long.parseLong(res[3]);
                			impItem.m_ruleDate = Long.parseLong(res[4]);
                		}
                		else {
                			Rule newItem =  new Rule(ruleID, res[2], Long.parseLong(res[3]), Long.parseLong(res[4]), new ArrayList<RuleFolder>(), new ArrayList<RuleFileExt>(), new ArrayList<RuleSchedule>());
                			m_mapItem.put(ruleID, newItem);
                		}
                		
                		
                	}
                	else if ("rule_folder".equalsIgnoreCase(res[0]) && res.length==4){ // rule_folder 
                		
                		long ruleID = Long.parseLong(res[1]);
                		Rule impItem = m_mapItem.get(ruleID);
                		if (impItem!=null){
                			// Fields are the id, a folder name and a numeric fourth field, e.g.
                			// "rule_folder,7,/sdcard/tmp,1".
                			impItem.m_ruleFolder.add(new RuleFolder(ruleID, res[2], Long.parseLong(res[3])));
                		}
                		else {
                			// Placeholder for a child line seen before its rule line; if no rule
                			// line ever follows, it is stored with an empty description and zero
                			// minutes and date.
                			Rule newItem =  new Rule(ruleID, "", 0, 0, new ArrayList<RuleFolder>(), new ArrayList<RuleFileExt>(), new ArrayList<RuleSchedule>());
                			newItem.m_ruleFolder.add(new RuleFolder(ruleID, res[2], Long.parseLong(res[3])));
                			m_mapItem.put(ruleID, newItem);
                		}
                		                		
                	}                  	
      
                	else if ("rule_file_ext".equalsIgnoreCase(res[0]) && res.length==4){ // rule_file_ext
                		
                		long ruleID = Long.parseLong(res[1]);
                		Rule impItem = m_mapItem.get(ruleID);
                		if (impItem!=null){
                			impItem.m_ruleFileExt.add(new RuleFileExt(ruleID, res[2], Long.parseLong(res[3])));
                		}
                		else {
                			Rule newItem =  new Rule(ruleID, "", 0, 0, new ArrayList<RuleFolder>(), new ArrayList<RuleFileExt>(), new ArrayList<RuleSchedule>());
                			newItem.m_ruleFileExt.add(new RuleFileExt(ruleID, res[2], Long.parseLong(res[3])));
                			m_mapItem.put(ruleID, newItem);
                		}
                		
                	}
                	else if ("rule_schedule".equalsIgnoreCase(res[0]) && res.length==4){ // rule_schedule
                		
                		long ruleID = Long.parseLong(res[1]);
                		Rule impItem = m_mapItem.get(ruleID);
                		if (impItem!=null){
                			// Here both the third and the fourth field must be numbers, unlike
                			// folder and extension lines, whose third field is text.
                			impItem.m_ruleSchedule.add(new RuleSchedule(ruleID, Long.parseLong(res[2]), Long.parseLong(res[3])));
                		}
                		else {
                			Rule newItem =  new Rule(ruleID, "", 0, 0, new ArrayList<RuleFolder>(), new ArrayList<RuleFileExt>(), new ArrayList<RuleSchedule>());
                			newItem.m_ruleSchedule.add(new RuleSchedule(ruleID, Long.parseLong(res[2]), Long.parseLong(res[3])));
                			m_mapItem.put(ruleID, newItem);
                		}                		
                	}	                   
      			}
                
      		  reader.close();
       			
            // Rules are written in HashMap iteration order, not in the order they appear in the
            // file.
            for (Map.Entry<Long, Rule> e : m_mapItem.entrySet()) {
            	
            	Rule impItem = e.getValue();
            	if (impItem!=null){
            		getStore().putToStore(impItem);
            	}
            }               		
      			
      			}catch(IOException | NumberFormatException e){
      				System.out.println(e.getMessage());
      				retnCode = -2;
      			}
 
        		return retnCode;
        	}

					@Override
					protected Integer doInBackground(Void... params) {
						// Starts at -1 so the storage check can return it as is; storage may have
						// been unmounted since the button was pressed.
						int retnCode = -1;
				       
						if (canGetExternalStorageWrite() == false) {
							return retnCode;
				    }
				       
				    // The path is read again from the text field rather than from m_filename,
				    // which the Import button set just before.
				    String filename = m_edtFile.getText().toString();
				               
				    retnCode = processImport(filename);
				       
				    return retnCode;			    		
					}
					
		  		@Override
		  		protected void onPostExecute(Integer result) {
  				
		  			// Closes the progress dialog before one of the two alerts takes its place.
		  			m_progressDialog.cancel();
  				
		  			// Any nonzero code gets the same failure message, whether storage was not
		  			// writable or the file could not be read or parsed.
		  			if (result==0){	
  					AlertDialog.Builder adb = new AlertDialog.Builder(HousekeepFilesImport.this);
						adb.setTitle(m_resources.getString(R.string.app_name));
						adb.setMessage(m_resources.getString(R.string.import_success));
						adb.setCancelable(false);
						adb.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
						});
						adb.show();
		  			}
		  			else {
		  				AlertDialog.Builder adb = new AlertDialog.Builder(HousekeepFilesImport.this);
							adb.setTitle(m_resources.getString(R.string.app_name));
							adb.setMessage(m_resources.getString(R.string.import_fail));
							adb.setCancelable(false);
							adb.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
							});
							adb.show();		  				  				
		  			}
		  		}        	
		    };
        
       asyncTask.execute();
    }

    
    /**
     * Must run after setContentView because it looks up the layout's views; it also sets
     * m_resources, which the dialogs and the options menu rely on.
     */
    private void init(Bundle savedInstanceState) {
            
    	m_resources = getResources();
    	m_store = getStore();
    	
    	m_scrollView = (ScrollView) findViewById(R.id.scrollView);
    	
    	m_btnGetFile = (Button) findViewById(R.id.btnGetFile);
        m_btnGetFile.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
              // Storage is checked again on Import and in doInBackground, since its state can
              // change between clicks.
              if (canGetExternalStorageWrite() == false) {
                AlertDialog.Builder adb = new AlertDialog.Builder(HousekeepFilesImport.this);
                adb.setTitle(m_resources.getString(R.string.app_name));
                adb.setMessage(m_resources.getString(R.string.error4));
                adb.setCancelable(false);
                adb.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                });
                adb.show();          	
              }
              else {
            	
            	m_fileChooserDialog = new FileChooserDialog(HousekeepFilesImport.this);
            	m_fileChooserDialog.setFolderOnly(false);
            	// The listener only fills the text field; nothing is imported until Import is
            	// pressed.
            	m_fileChooserListener = new MyFileListener(HousekeepFilesImport.this, 1);
            	m_fileChooserDialog.setOnFileSelectedListener(m_fileChooserListener);
            	m_fileChooserDialog.show();            	
              }
            }            
        });       

        m_edtFile = (EditText) findViewById(R.id.edtFile);
        // Restores the path that onSaveInstanceState saved under the same "filename" key when the
        // activity is recreated.
        if (savedInstanceState != null)
  				m_edtFile.setText(savedInstanceState.getString("filename"));        
        
        m_btnImport = (Button) findViewById(R.id.btnImport);
        m_btnImport.setOnClickListener(new View.OnClickListener() {
                	
            @Override
            public void onClick(View v) {
              if (canGetExternalStorageWrite() == false) {
                AlertDialog.Builder adb = new AlertDialog.Builder(HousekeepFilesImport.this);
                adb.setTitle(m_resources.getString(R.string.app_name));
                adb.setMessage(m_resources.getString(R.string.error4));
                adb.setCancelable(false);
                adb.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                });
                adb.show();          	
              }
              else {
                
            	m_filename = m_edtFile.getText().toString(); 
              	                        
                // An empty path shows error6 and starts no task. A path to a missing file passes
                // this check and ends in processImport with -2.
                if ( m_filename==null || "".equalsIgnoreCase(m_filename)){
	              	AlertDialog.Builder adb = new AlertDialog.Builder(HousekeepFilesImport.this);
	  				adb.setTitle(m_resources.getString(R.string.app_name));
	  				adb.setMessage(m_resources.getString(R.string.error6));
	  				adb.setCancelable(false);
	  				adb.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			  				public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
			  			});            		
	  			    adb.show();
              } else 
                  writeToStore(null);
                    
              }
        
            }
                
        });  
        
        m_btnExit = (Button) findViewById(R.id.btnExit);
        m_btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }        	
        });            	
        
        // hide the keyboard until user needs it
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    
    /**
     * Holds the activity so it can reach its text field; a selected path replaces whatever was
     * typed there.
     */
    class MyFileListener implements FileChooserDialog.FileSelectedListener {

  		private HousekeepFilesImport m_context;
  		private int m_mode;

  		public MyFileListener(Context context, int mode) {
  			m_context = (HousekeepFilesImport)context;
  			m_mode = mode;
  		}

  		@Override
  		public void fileSelected(FileChooserDialog.FileSelectedEvent event) {
  			String selectedFile = event.getSelectedFile();
        m_context.m_edtFile.setText(selectedFile);
  		}
  	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task may still be running: its dialog goes with this screen, and its later cancel does nothing.
        if (m_progressDialog!=null)
        	m_progressDialog.dismiss();
        if (m_store!=null)
        	m_store.close();
    }
    
    /**
     * Saves the typed or chosen path so the field survives recreation; init reads it back.
     */
    @Override
  	protected void onSaveInstanceState(Bundle outState) {
    		super.onSaveInstanceState(outState); 	
  			outState.putString("filename", m_edtFile.getText().toString());
    }    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.csv_import);

      init(savedInstanceState);
    }
    
    /**
     * onOptionsItemSelected matches ids 0 and 1: 0 shows the about dialog and 1 closes the screen.
     */
    @Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		boolean res = super.onCreateOptionsMenu(menu);
  		menu.add(0, 0, 0, m_resources.getString(R.string.about));
  		menu.add(0, 1, 0, m_resources.getString(R.string.exit));
  		return res;
  	}
  	
  	
    @Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		boolean res = super.onOptionsItemSelected(item);
  		if (item.getItemId() == 0) {
  			AlertDialog.Builder adb = new AlertDialog.Builder(this);
  			adb.setTitle(m_resources.getString(R.string.app_name));
  			adb.setMessage(m_resources.getString(R.string.aboutMsg));
  			adb.setCancelable(false);
  			adb.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int which) {
  					dialog.dismiss();
  				}
  			});
  			adb.show();
  		} else if (item.getItemId() == 1) {
  			finish();
  		}
  		return res;
    }
    
}
