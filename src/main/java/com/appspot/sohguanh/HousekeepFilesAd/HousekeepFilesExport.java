/*
 * Exports the housekeeping rules held in HousekeepFilesStore to a CSV file in a folder on external
 * storage. The folder button opens a FileChooserDialog whose MyFileListener writes the chosen path
 * into the folder text view. The Save button checks the storage state and the folder and file name
 * inputs, stores the folder, and calls writeCSV. writeCSV runs an AsyncTask that writes a readable
 * layout or a table-tagged layout, depending on the checked radio button, and maps its 0, -1 or -2
 * result to a success or failure dialog. The store is opened lazily by getStore and closed in
 * onSaveInstanceState and onDestroy.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class HousekeepFilesExport extends Activity {

	/**
	 * Opened by getStore, which makes a new instance whenever this is null or closed, so every use
	 * goes through getStore after a lifecycle close.
	 */
	private HousekeepFilesStore m_store;
	private static String TAG="HousekeepFilesExport";
	protected Resources m_resources;
	private ProgressDialog m_progressDialog;
	private Button m_btnGetFolder;
	private EditText m_edtFile;
	private ScrollView m_scrollView;
	private Button m_btnClose;
	private TextView m_txtFolder;
	private Button m_btnSave;
	private FileChooserDialog m_fileChooserDialog;
	private FileChooserDialog.FileSelectedListener m_fileChooserListener;
	/**
	 * Copied from the views on the UI thread by the Save handler just before writeCSV, then read
	 * by the background task to build the output path.
	 */
	private String m_folder;
	private String m_filename;
	private RadioButton m_rdoNormal;
	private RadioButton m_rdoForImport;
	
	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only mount and every other state give false.
	 * Both the folder button and the Save button refuse to go on when this is false.
	 */
	public static boolean canGetExternalStorageWrite() {
	    boolean externalStorageWrite = false;
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        externalStorageWrite = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        externalStorageWrite = false;
	    } else {
	        // Any other state: we can neither read nor write
	        externalStorageWrite = false;
	    }
	    return externalStorageWrite;
	}
	
	/**
	 * Each call builds and starts a new task. onPreExecute and onPostExecute run on the UI thread
	 * around doInBackground, so the progress dialog is shown before any file work and is closed
	 * before the result dialog appears.
	 */
	private void writeCSV() {
		AsyncTask<Void, Void,Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				// Kept in a field so that onPostExecute and onDestroy can close it. Because it is
				// cancelable, the user can dismiss it, but nothing here cancels the task itself,
				// which keeps writing.
				m_progressDialog=ProgressDialog.show(HousekeepFilesExport.this, null, m_resources.getString(R.string.exporting));
				m_progressDialog.setIndeterminate(true);
			    m_progressDialog.setCancelable(true);	
			}

			// Writes a five-line header describing the layout, then one block per rule ordered by
			// description. For example, a rule "Logs" with 60 minutes, one folder and one
			// extension gives "Logs,60", "Folder: ...", "File extension: ..." and a blank line.
			// Returns 0 on success, -1 on an IOException and -2 on any other exception.
			private int processNormalCSV(FileWriter fileWriter) {
				int result=0;
				Cursor cursor=null, cursor2=null;
				try {					
					StringBuffer strBuffer = new StringBuffer("");
					strBuffer.append("RULE_DESCR,FILE_AGE (mins)");
					strBuffer.append("\n");
					strBuffer.append("FOLDER_NAME");
					strBuffer.append("\n");
					strBuffer.append("FILE_EXT_NAME");
					strBuffer.append("\n");
					strBuffer.append("SCHEDULE_TO_RUN_EVERY (mins)");
					strBuffer.append("\n");
					strBuffer.append("\n");
					// The buffer is written out and cleared after the header and after each rule
					// block, so at most one block is held in memory.
					fileWriter.write(strBuffer.toString(), 0, strBuffer.length());
					strBuffer.delete(0, strBuffer.length());	
				
					/*write rules details*/
					StringBuffer selection = new StringBuffer("");
					selection.append("select rowid,rule_descr,rule_mins from rule order by rule_descr asc");
					cursor = getStore().getFromStoreRawQuery(selection.toString(), null);
					// On an empty result moveToFirst leaves the cursor after the last row, so the
					// loop body never runs and the file holds only the header.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// The rule's rowid is the key the three child tables use in rule_id; it is
						// joined into each child query as a number.
						long ruleID = cursor.getLong(0);
						strBuffer.append(cursor.getString(1));
						strBuffer.append(",");
						strBuffer.append(cursor.getLong(2)+"");
						strBuffer.append("\n");
					
						/*write rule_folder*/
						cursor2 = getStore().getFromStoreRawQuery("select folder_name from rule_folder where rule_id="+ruleID, null);
						cursor2.moveToFirst();
						while (!cursor2.isAfterLast()) {
							strBuffer.append("Folder: "+cursor2.getString(0));
							strBuffer.append("\n");
							cursor2.moveToNext();
						}
						cursor2.close();
				    
						/*write rule_fileext*/
						cursor2 = getStore().getFromStoreRawQuery("select file_ext from rule_fileext where rule_id="+ruleID, null);
						cursor2.moveToFirst();
						while (!cursor2.isAfterLast()) {
							strBuffer.append("File extension: "+cursor2.getString(0));
							strBuffer.append("\n");
							cursor2.moveToNext();
						}
						cursor2.close();	
				    
						/*write rule_schedule*/
						cursor2 = getStore().getFromStoreRawQuery("select schedule_mins from rule_schedule where rule_id="+ruleID, null);
						cursor2.moveToFirst();
						while (!cursor2.isAfterLast()) {
							strBuffer.append("Schedule (mins): "+cursor2.getLong(0));
							strBuffer.append("\n");
							cursor2.moveToNext();
						}
						cursor2.close();
					
						// The blank line separates rule blocks, matching the blank line after the
						// header.
						strBuffer.append("\n");
						fileWriter.write(strBuffer.toString(), 0, strBuffer.length());
						strBuffer.delete(0, strBuffer.length());
						cursor.moveToNext();
					}
			    	cursor.close();
	    	    	fileWriter.flush();
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					result=-1;
				} catch (Exception e) {
					System.out.println(e.getMessage());
					result=-2;
				} finally {
					// A write that throws skips the closes above. Closing again does nothing.
					if(cursor!=null) cursor.close();
					if(cursor2!=null) cursor2.close();
				}				
				return result;
			}
			
			// Writes one "rule" record per row: the tag, rowid, description, minutes and date. The
			// rowid lets the child records written afterwards refer back to their rule.
			private int writeRule(CSVWriter csvWriter) {
				int result=0;
			    try {
					StringBuffer selection = new StringBuffer("select rowid,rule_descr,rule_mins,rule_date");
					selection.append(" from rule");
					Cursor cursor = getStore().getFromStoreRawQuery(selection.toString(), null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// Line breaks ("\n" or "\r\n") are removed from the description so each
						// record stays on one line. A null description throws inside the loop and
						// is reported as -2.
						csvWriter.writeNext(new String[] {"rule",String.valueOf(cursor.getLong(0)), cursor.getString(1).replaceAll("(\\r?\\n)", ""), String.valueOf(cursor.getLong(2)), String.valueOf(cursor.getLong(3))});
						cursor.moveToNext();
					}		  
			    	cursor.close();
			    	csvWriter.flush();
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					result=-1;
				} catch (Exception e) {
					System.out.println(e.getMessage());
					result=-2;
				}				
				return result;
			}	
			
			// Writes one "rule_folder" record per row with the owning rule_id, folder name and
			// date; rows are not ordered, and rule_id ties them to the rowid in the "rule"
			// records.
			private int writeRuleFolder(CSVWriter csvWriter) {
				int result=0;
			    try {
					StringBuffer selection = new StringBuffer("select rule_id,folder_name,folder_date");
					selection.append(" from rule_folder");
					Cursor cursor = getStore().getFromStoreRawQuery(selection.toString(), null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
							csvWriter.writeNext(new String[] {"rule_folder",String.valueOf(cursor.getLong(0)), cursor.getString(1).replaceAll("(\\r?\\n)", ""), String.valueOf(cursor.getLong(2))});
						cursor.moveToNext();
					}		  
			    	cursor.close();
			    	csvWriter.flush();
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					result=-1;
				} catch (Exception e) {
					System.out.println(e.getMessage());
					result=-2;
				}				
				return result;
			}
			
			// Writes "rule_file_ext" records with rule_id, extension and date. The tag differs
			// from the table name rule_fileext, and any reader of the file must match the tag as
			// written here.
			private int writeRuleFileExt(CSVWriter csvWriter) {
				int result=0;
			    try {
					StringBuffer selection = new StringBuffer("select rule_id,file_ext,file_ext_date");
					selection.append(" from rule_fileext");
					Cursor cursor = getStore().getFromStoreRawQuery(selection.toString(), null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						csvWriter.writeNext(new String[] {"rule_file_ext",String.valueOf(cursor.getLong(0)), cursor.getString(1).replaceAll("(\\r?\\n)", ""), String.valueOf(cursor.getLong(2))});
						cursor.moveToNext();
					}		  
			    	cursor.close();
			    	csvWriter.flush();
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					result=-1;
				} catch (Exception e) {
					System.out.println(e.getMessage());
					result=-2;
				}				
				return result;
			}
			
			// All three columns are numbers, so, unlike the other writers, no line-break removal
			// is needed.
			private int writeRuleSchedule(CSVWriter csvWriter) {
				int result=0;
			    try {
					StringBuffer selection = new StringBuffer("select rule_id,schedule_mins,schedule_mins_date");
					selection.append(" from rule_schedule");
					Cursor cursor = getStore().getFromStoreRawQuery(selection.toString(), null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
							csvWriter.writeNext(new String[] {"rule_schedule",String.valueOf(cursor.getLong(0)), String.valueOf(cursor.getLong(1)), String.valueOf(cursor.getLong(2))});
						cursor.moveToNext();
					}		  
			    	cursor.close();
			    	csvWriter.flush();
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					result=-1;
				} catch (Exception e) {
					System.out.println(e.getMessage());
					result=-2;
				}				
				return result;
			}
			
			// Wraps the same FileWriter in a CSVWriter using comma separators, double-quote
			// quoting and the default line end. Every data record starts with a tag naming its
			// table, so rows of all four tables can share one file.
			private int processCSVForImport(FileWriter fileWriter) {
				int result=0;
				try {
								
					StringBuffer strBuffer = new StringBuffer("");
					CSVWriter csvWriter=new CSVWriter(fileWriter, ',', '"',CSVWriter.DEFAULT_LINE_END);
					// This warning row is the first line of the file, before any tagged record.
					csvWriter.writeNext(new String[] {"*** WARNING! If you want to use this file for Import later, don't make any changes!!! ***"});  
					
					// Each part is written only while the ones before it succeeded, and the first
					// failure is the result.
					/*write rule details*/
					result=writeRule(csvWriter);
					/*write rule_folder*/
					if(result==0) result=writeRuleFolder(csvWriter);
					/*write rule_fileext*/
					if(result==0) result=writeRuleFileExt(csvWriter);
					/*write rule_schedule*/
					if(result==0) result=writeRuleSchedule(csvWriter);  	
			    	// The CSVWriter is flushed but not closed; doInBackground closes the
			    	// underlying FileWriter afterwards.
			    	csvWriter.flush();
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					result=-1;
				} catch (Exception e) {
					System.out.println(e.getMessage());
					result=-2;
				}				
				return result;
			}
			
			// Opens the file with append false, so an existing file of that name is truncated. If
			// neither radio button is checked, the file is left empty and the result is still 0.
			@Override
			protected Integer doInBackground(Void... params) {
				int result=0;
			    // Folder and name come from the fields set by the Save handler, for example folder
			    // "/sdcard/x" and name "20240101.csv" give "/sdcard/x/20240101.csv".
			    File path = new File(m_folder, m_filename);
			    try {
					FileWriter fileWriter = new FileWriter(path,false);
					
					if(m_rdoNormal.isChecked()) {
						result=processNormalCSV(fileWriter);
					} else if(m_rdoForImport.isChecked()) {
						result=processCSVForImport(fileWriter);						
					}						
					
					fileWriter.close();
			    	
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					result=-1;
				} catch (Exception e) {
					System.out.println(e.getMessage());
					result=-2;
				}				
				return result;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				m_progressDialog.cancel();
				
				if(result==0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(HousekeepFilesExport.this);
			        builder.setTitle(m_resources.getString(R.string.app_name));
			        builder.setMessage(m_resources.getString(R.string.export_success));
			        builder.setCancelable(false);
							        
			        builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
			        });
			        builder.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(HousekeepFilesExport.this);
			        builder.setTitle(m_resources.getString(R.string.app_name));
			        builder.setMessage(m_resources.getString(R.string.export_fail));
			        builder.setCancelable(false);
							        
			        builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
			        });
			        builder.show();
				}
			}
		};
		
		asyncTask.execute();
    }

	/**
	 * Also reopens the store after onSaveInstanceState has closed it; otherwise the same instance
	 * is returned.
	 */
	private HousekeepFilesStore getStore() {
		if(m_store==null || m_store.isOpen()==false) {
			m_store=new HousekeepFilesStore(this);
		}
		return m_store;
	}
	
	/**
	 * Receives the path picked in the folder-only chooser and puts it into the folder text view,
	 * where the Save handler later reads it.
	 */
	class MyFileListener implements FileChooserDialog.FileSelectedListener {

		private HousekeepFilesExport m_context;
		@SuppressWarnings("unused")
		private int m_mode;

		public MyFileListener(Context context, int mode) {
			m_context=(HousekeepFilesExport)context;
			m_mode=mode;
		}
		
		@Override
		public void fileSelected(FileChooserDialog.FileSelectedEvent event) {
			String selectedFolder=event.getSelectedFile();
			m_context.m_txtFolder.setText(selectedFolder);
		}
		
	}	
	
	/**
	 * Must run after setContentView, because every view here is found by id in that layout.
	 */
	private void init(Bundle savedInstanceState) {
		m_resources=getResources();
		
		m_store=getStore();
		
		m_scrollView=(ScrollView)findViewById(R.id.scrollView);
		
		m_btnGetFolder=(Button)findViewById(R.id.btnGetFolder);
		m_btnGetFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(HousekeepFilesExport.canGetExternalStorageWrite()==false) {
					/*cannot read/write to external storage*/
					AlertDialog.Builder builder = new AlertDialog.Builder(HousekeepFilesExport.this);
			        builder.setTitle(m_resources.getString(R.string.app_name));
			        builder.setMessage(m_resources.getString(R.string.error4));
			        builder.setCancelable(false);
							        
			        builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
			        });
			        builder.show();
				} else {
					m_fileChooserDialog=new FileChooserDialog(HousekeepFilesExport.this);
					m_fileChooserDialog.setFolderOnly(true);
					m_fileChooserListener = new MyFileListener(HousekeepFilesExport.this,1);
					m_fileChooserDialog.setOnFileSelectedListener(m_fileChooserListener);
					m_fileChooserDialog.show();				
				}
			}			
		});
		
		m_txtFolder=(TextView)findViewById(R.id.txtFolder);
		// On recreation the folder and file name come from the keys written in
		// onSaveInstanceState; on a first start the folder is the one last saved in the store.
		if(savedInstanceState != null) {
			m_txtFolder.setText(savedInstanceState.getString("folder"));
		} else {
			m_txtFolder.setText(getStore().getStoreFolder());
		}
		
		m_edtFile=(EditText)findViewById(R.id.edtFile);
		if(savedInstanceState != null) {
			m_edtFile.setText(savedInstanceState.getString("filename"));
		} else {
			// The default name is the store calendar's date as eight digits, year then month then
			// day, followed by ".csv".
			m_edtFile.setText(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(HousekeepFilesStore.getCalendar().getTime())+".csv");
		}
		
		m_rdoNormal=(RadioButton)findViewById(R.id.rdoNormal);
		// The two click handlers each clear the other button, so a click leaves only the clicked
		// format checked.
		m_rdoNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_rdoForImport.setChecked(false);
			}
		});
		
		m_rdoForImport=(RadioButton)findViewById(R.id.rdoForImport);
		m_rdoForImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_rdoNormal.setChecked(false);
			}
		});
		
		m_btnSave=(Button)findViewById(R.id.btnSave);
		m_btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Storage is checked again at save time, since it can change after the folder was
				// chosen.
				if(HousekeepFilesExport.canGetExternalStorageWrite()==false) {
					/*cannot read/write to external storage*/
					AlertDialog.Builder builder = new AlertDialog.Builder(HousekeepFilesExport.this);
			        builder.setTitle(m_resources.getString(R.string.app_name));
			        builder.setMessage(m_resources.getString(R.string.error4));
			        builder.setCancelable(false);
							        
			        builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
			        });
			        builder.show();
				} else {
			        m_folder=m_txtFolder.getText().toString();
			        m_filename=m_edtFile.getText().toString();
				
			        // Export only starts when both the folder and the file name are non-empty;
			        // otherwise the error5 dialog is shown.
			        if(m_folder==null || "".equalsIgnoreCase(m_folder) || m_filename==null || "".equalsIgnoreCase(m_filename)) {
			        	AlertDialog.Builder builder = new AlertDialog.Builder(HousekeepFilesExport.this);
				        builder.setTitle(m_resources.getString(R.string.app_name));
				        builder.setMessage(m_resources.getString(R.string.error5));
				        builder.setCancelable(false);
                        
				        builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            }
				        });
				        builder.show();
			        } else {
			        	// The folder is saved before the export runs, so it is pre-filled next
			        	// time even if the export then fails.
			        	getStore().putStoreFolder(m_folder);
			        	writeCSV();
			        }
				}
			}
		});
		
		m_btnClose=(Button)findViewById(R.id.btnClose);
		m_btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		
	    // Keeps the soft keyboard hidden when the screen opens, even though the file name field
	    // can take focus.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
	}

	@Override
	public void onDestroy(){ 
		super.onDestroy(); 
		// A task may still be running: its dialog goes with this screen, and its later cancel does nothing.
		if(m_progressDialog!=null) m_progressDialog.dismiss();
		// The store is closed last; a task still running would reopen it through getStore.
		if(m_store!=null) m_store.close();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The store is closed here; the next getStore call opens a new one.
	    if(m_store!=null) m_store.close();
	    // These keys must match the ones read back in init.
	    outState.putString("folder", m_txtFolder.getText().toString());
	    outState.putString("filename", m_edtFile.getText().toString());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.csv_export);		
		init(savedInstanceState); 	
	}	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean res=super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 are the ones onOptionsItemSelected checks.
		menu.add(0, 0, 0, m_resources.getString(R.string.about));
		menu.add(0, 1, 0, m_resources.getString(R.string.exit));
		return res;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res=super.onOptionsItemSelected(item);
        // Id 0 shows the about dialog and id 1 closes this screen; the value returned is always
        // the superclass result.
        if(item.getItemId()==0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HousekeepFilesExport.this);
	        builder.setTitle(m_resources.getString(R.string.app_name));
	        builder.setMessage(m_resources.getString(R.string.aboutMsg));
	        builder.setCancelable(false);
			        
	        builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            }
	        });
	        builder.show();				
		} else if(item.getItemId()==1) {
			finish();
		}
		return res;		 
	}		
}
