/*
 * Lets the user build a list of folders, each shown as a checkbox, and hands the final list back
 * to the activity that started it. The list in m_aryFolderName and the checkbox children of
 * m_dynamicLayout are kept in the same order, filled on first start from the "fileFolder" intent
 * extra or after recreation from saved state. Folders are added by picking them in a folder-only
 * FileChooserDialog, whose MyFileListener callback appends to both the list and the layout. The
 * chooser opens only when external storage reports MEDIA_MOUNTED. Exit or back returns every
 * remaining entry as "fileFolder" with result code HousekeepFilesNewRule.FILE_FOLDER_REQUEST.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

public class HousekeepFilesFolder extends Activity {
	private static String TAG = HousekeepFilesFolder.class.getSimpleName(); 
	protected Resources m_resources;
	private LinearLayout m_dynamicLayout;
	private Button m_btnGetFolder;
	private Button m_btnClear;
	private Button m_btnSelAll;
	private Button m_btnExit;
	private ScrollView m_scrollview;
	/**
	 * Index i names checkbox child i; init, refreshList and MyFileListener each change list and
	 * layout together, and onSaveInstanceState depends on that pairing.
	 */
	private ArrayList<String>	m_aryFolderName = new ArrayList<String>();
	private FileChooserDialog m_fileChooserDialog;	
	private FileChooserDialog.FileSelectedListener m_fileChooserListener;
	
	/* Checks if external storage is available for read and write */	
	public  static boolean canGetExternalStorageWrite() {
		boolean externalStorageWrite=false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    externalStorageWrite = true;
		} else {
		    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 	  externalStorageWrite = false;
		    else  externalStorageWrite = false;
		}
		return externalStorageWrite;
	}
	
	/**
	 * Deletes ticked folders by rebuilding the list from unticked boxes and then recreating all
	 * children unticked. For example, with folders A, B, C and only A ticked, the list becomes B,
	 * C shown as two unticked boxes.
	 */
	private void refreshList() {
		//Store the unselected (ie checked==false) into m_aryFolderName again. Selected ones will be removed
		if (m_dynamicLayout.getChildCount() > 0) {
			// The layout is the source for the rebuild, so the list is emptied first or removed
			// folders would remain in it.
			m_aryFolderName.clear();
			for (int i = 0; i < m_dynamicLayout.getChildCount(); i++) {
				CheckBox chkBox = (CheckBox) m_dynamicLayout.getChildAt(i);
				if (!chkBox.isChecked()) m_aryFolderName.add(chkBox.getText().toString());
			}
		}
		
		//now we do the layout again from the unselected items and map them 1-1
		if (m_dynamicLayout.getChildCount() > 0) m_dynamicLayout.removeAllViews();
		for (String i : m_aryFolderName) {
			CheckBox chkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox,null);
			chkBox.setText(i);
			m_dynamicLayout.addView(chkBox);
		}
	}
	
	private int getOrientation() {
		return m_resources.getConfiguration().orientation;
	}
	
	private void init(Bundle savedInstanceState) {	
		m_resources=getResources();
		m_scrollview = (ScrollView) findViewById(R.id.scrollView);
		m_dynamicLayout = (LinearLayout) findViewById(R.id.dynamicLayout);
		
		// After recreation names and tick flags come back as the parallel arrays written by
		// onSaveInstanceState; a null name list means the saved list was empty.
		if (savedInstanceState != null) {
			boolean[] chkArray  = savedInstanceState.getBooleanArray("chkArray");
			m_aryFolderName=savedInstanceState.getStringArrayList("chkNameArray");
			if ((m_aryFolderName != null) && (!m_aryFolderName.isEmpty()) ) {
				for (int i=0; i<chkArray.length; i++) {
					CheckBox chkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox,null);
					chkBox.setChecked(chkArray[i]);
					chkBox.setText(m_aryFolderName.get(i));
					m_dynamicLayout.addView(chkBox);
				}
			}
			//an empty list is not saved, so start again with an empty one
			if (m_aryFolderName == null) m_aryFolderName = new ArrayList<String>();
		} else {
			// On first start the caller's folders arrive as a string array; a missing or empty
			// array leaves the list empty.
			String[] arrStr = getIntent().getStringArrayExtra("fileFolder");
			if ((arrStr != null) && (arrStr.length>0)) {
				for (String i : arrStr) {
					m_aryFolderName.add(i);
					CheckBox chkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox,null);
					chkBox.setText(i);
					m_dynamicLayout.addView(chkBox);
				}
			}
		}
		
		m_btnGetFolder = (Button) findViewById(R.id.btnGetFolder);
		m_btnGetFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without writable mounted storage an error dialog that only OK can close is
				// shown, and the chooser is not opened.
				if (!canGetExternalStorageWrite()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(HousekeepFilesFolder.this);
					builder.setTitle(m_resources.getString(R.string.app_name));
					builder.setMessage(m_resources.getString(R.string.error4));
					builder.setCancelable(false);
					builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) { dialog.dismiss();}});
					builder.show();		
					return;
				} else {
		        	// Each click builds a new folder-only dialog and listener; the listener alone
		        	// adds the chosen path to this screen.
		        	m_fileChooserDialog = new FileChooserDialog(HousekeepFilesFolder.this);
		        	m_fileChooserDialog.setFolderOnly(true);
		        	
		            //build a FileSelectedListener.
		        	m_fileChooserListener = new MyFileListener(HousekeepFilesFolder.this);
		            
		        	m_fileChooserDialog.setOnFileSelectedListener(m_fileChooserListener);
		        	m_fileChooserDialog.show();
				}
			}});
		
		m_btnClear=(Button) findViewById(R.id.btnClear);
		m_btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_dynamicLayout.getChildCount() >0)  refreshList();
			}});

		m_btnSelAll=(Button) findViewById(R.id.btnSelAll);
		m_btnSelAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only ticks boxes; ticked folders are removed only when Clear calls refreshList.
				if (m_dynamicLayout.getChildCount() >0) {
					for (int i = 0; i < m_dynamicLayout.getChildCount(); i++) {
						CheckBox chkBox = (CheckBox) m_dynamicLayout.getChildAt(i);
						if (!chkBox.isChecked()) chkBox.setChecked(true);
					}
				}
			}});		
		
		m_btnExit=(Button) findViewById(R.id.btnExit);
		m_btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDataAndFinish();
			}});
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Returns every list entry, ticked or not, because ticks only mark entries for Clear. An empty
	 * list gives an intent with no "fileFolder" extra.
	 */
	private void setDataAndFinish() {
		Intent intent = new Intent();
		if ( (m_aryFolderName!=null) && (!m_aryFolderName.isEmpty())) {
			String[] arrStr = new String[m_aryFolderName.size()];
			int i=0;
			for (Iterator<String> itr =m_aryFolderName.iterator(); itr.hasNext();) {
				arrStr[i] = itr.next();
				i++;
			}
			intent.putExtra("fileFolder", arrStr);			
		}
		setResult(HousekeepFilesNewRule.FILE_FOLDER_REQUEST,intent);
		finish();
	}
	
	/**
	 * Back goes through setDataAndFinish so the list is returned the same way as with Exit.
	 */
	public void onBackPressed() {
		setDataAndFinish();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder);
		init(savedInstanceState);
	}
	
	/**
	 * Only the list and its ticks are saved, since this screen has no text field; an empty list
	 * saves nothing, which init treats as an empty start.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ( (m_aryFolderName!=null) && (!m_aryFolderName.isEmpty())) {
			boolean[] blnArray = new boolean[m_dynamicLayout.getChildCount()];
			for (int i = 0; i < m_dynamicLayout.getChildCount(); i++) {
				CheckBox chkBox = (CheckBox) m_dynamicLayout.getChildAt(i);
				blnArray[i]=chkBox.isChecked();
			}
			outState.putBooleanArray("chkArray", blnArray);
			outState.putStringArrayList("chkNameArray", m_aryFolderName);
		}
	}	
	
	public void onStart() {
		super.onStart();
	}
	
	public void onStop() {
		super.onStop();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE,0,Menu.NONE,m_resources.getString(R.string.about));
		menu.add(Menu.NONE,1,Menu.NONE,m_resources.getString(R.string.exit));
		return res;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = super.onOptionsItemSelected(item);
		// Item 0 shows an About dialog closed only by OK; item 1 finishes without calling
		// setResult, so unlike Exit and back it returns no list.
		if (item.getItemId()==0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.aboutMsg));
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) { dialog.dismiss();}});
			builder.show();
		} else if (item.getItemId()==1) {
			finish();
		}
		return res;
	}
	
    /**
     * Receives the chooser's selection and adds it to the enclosing activity's list and layout,
     * keeping their indices in step.
     */
    class MyFileListener implements FileChooserDialog.FileSelectedListener {
    	private HousekeepFilesFolder m_context;

    	/**
    	 * The given Context is cast to HousekeepFilesFolder, so passing any other Context throws
    	 * ClassCastException.
    	 */
    	public MyFileListener(Context context) {
    		m_context = (HousekeepFilesFolder) context;
    	}
    	
    	/**
    	 * The selected path is appended with no duplicate check, so picking the same folder twice
    	 * lists it twice; getLayoutInflater here resolves to the enclosing activity because this
    	 * is an inner class.
    	 */
    	public void fileSelected(FileChooserDialog.FileSelectedEvent event) {
    		String selectedFolder = event.getSelectedFile();
    		m_context.m_aryFolderName.add(selectedFolder);
			CheckBox chkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox,null);
			chkBox.setText(selectedFolder);
    		m_context.m_dynamicLayout.addView(chkBox);
    	}
    }
    
}
