/*
 * Lets the user edit a list of file extensions, each shown as a checkbox, and hands the final list
 * back to the activity that started it. The list in m_aryFileExtName and the checkbox children of
 * m_dynamicLayout are kept in the same order, filled on first start from the "fileExt" intent
 * extra or after recreation from saved state. Add appends an entry, Select all ticks every box and
 * Clear drops the ticked ones. Exit or back returns every remaining entry as the "fileExt" extra
 * with result code HousekeepFilesNewRule.FILE_EXT_REQUEST.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

public class HousekeepFilesFileExt extends Activity {
	private static String TAG = HousekeepFilesFileExt.class.getSimpleName();
	private Resources m_resources;
	private LinearLayout m_dynamicLayout;
	private Button m_btnAddFileExt;
	private Button m_btnClear;
	private Button m_btnSelAll;
	private Button m_btnExit;
	private ScrollView m_scrollview;
	private EditText m_edtFileExtDescr;
	/**
	 * Index i of this list names checkbox child i of m_dynamicLayout; init, the Add handler and
	 * refreshList each change both together, and onSaveInstanceState relies on that pairing.
	 */
	private ArrayList<String> m_aryFileExtName = new ArrayList<String>();
	
	
	/**
	 * Deletes ticked entries by rebuilding the list from the unticked boxes, then replacing every
	 * child with a fresh unticked box. For example, with a, b, c and only b ticked, the list
	 * becomes a, c and the layout shows two unticked boxes.
	 */
	private void refreshList() {
		//Store the unselected (ie checked==false) into m_aryFileExtName again. Selected ones will be removed
		if (m_dynamicLayout.getChildCount() > 0) {
			// The list is rebuilt from the layout, which holds the current entries and their
			// ticks, so it is emptied first to avoid keeping the removed names.
			m_aryFileExtName.clear();
			for (int i = 0; i < m_dynamicLayout.getChildCount(); i++) {
				CheckBox chkBox = (CheckBox) m_dynamicLayout.getChildAt(i);
				if (!chkBox.isChecked())  m_aryFileExtName.add(chkBox.getText().toString());
			}
		}
		
		//now we do the layout again from the unselected items and map them 1-1
		if (m_dynamicLayout.getChildCount() > 0) m_dynamicLayout.removeAllViews();
		for (String i : m_aryFileExtName) {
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
		
		// After recreation the names and tick flags come back as the parallel arrays written by
		// onSaveInstanceState, so each box regains its text and tick.
		if (savedInstanceState != null) {
			boolean[] chkArray  = savedInstanceState.getBooleanArray("chkArray");
			m_aryFileExtName=savedInstanceState.getStringArrayList("chkNameArray");
			if ((m_aryFileExtName != null) && (!m_aryFileExtName.isEmpty()) ) {
				for (int i=0; i<chkArray.length; i++) {
					CheckBox chkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox,null);
					chkBox.setChecked(chkArray[i]);
					chkBox.setText(m_aryFileExtName.get(i));
					m_dynamicLayout.addView(chkBox);
				}
			}
			//an empty list is not saved, so start again with an empty one
			if (m_aryFileExtName == null) m_aryFileExtName = new ArrayList<String>();
		} else {
			// On first start the caller's extensions arrive as a string array; a missing or empty
			// array leaves the list empty.
			String[] arrStr = getIntent().getStringArrayExtra("fileExt");
			if ((arrStr != null) && (arrStr.length>0)) {
				for (String i : arrStr) {
					m_aryFileExtName.add(i);
					CheckBox chkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox,null);
					chkBox.setText(i);
					m_dynamicLayout.addView(chkBox);
				}
			}
		}
		
		m_edtFileExtDescr = (EditText) findViewById(R.id.edtFileExtDescr);
		// The typed text is restored even when the list was empty, because onSaveInstanceState
		// saves it in every case.
		if (savedInstanceState != null) {
			m_edtFileExtDescr.setText(savedInstanceState.getString("fileExtDescr"));
		}		
	
		m_btnAddFileExt = (Button) findViewById(R.id.btnAddFileExt);
		m_btnAddFileExt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String ext =m_edtFileExtDescr.getText().toString();
				// Empty input is ignored; any other text is appended as typed, with no trimming or
				// duplicate check, so the same extension can be listed twice.
				if ( (ext==null) || ((ext!=null) && (ext.length()<=0))) {
					return;
				}
				m_edtFileExtDescr.setText("");
				m_aryFileExtName.add(ext);
				CheckBox chkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox,null);
				chkBox.setText(ext);
				m_dynamicLayout.addView(chkBox);
			}
		});
		
		m_btnClear=(Button) findViewById(R.id.btnClear);
		m_btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_dynamicLayout.getChildCount() >0)  refreshList();
			}});

		m_btnSelAll=(Button) findViewById(R.id.btnSelAll);
		m_btnSelAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only ticks boxes; nothing leaves the list until Clear calls refreshList.
				if (m_dynamicLayout.getChildCount() >0) {
					for (int i = 0; i < m_dynamicLayout.getChildCount(); i++) {
						CheckBox chkBox = (CheckBox) m_dynamicLayout.getChildAt(i);
						if (!chkBox.isChecked())	 chkBox.setChecked(true);
					}
				}
			}});
		
		m_btnExit=(Button) findViewById(R.id.btnExit);
		m_btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDataAndFinish();
			}});
		
		// Keeps the soft keyboard hidden when the screen opens, although it contains a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Returns every list entry, ticked or not, because ticks only mark entries for Clear. An empty
	 * list gives an intent with no "fileExt" extra.
	 */
	private void setDataAndFinish() {
		Intent intent = new Intent();
		if ( (m_aryFileExtName!=null) && (!m_aryFileExtName.isEmpty())) {
			String[] arrStr = new String[m_aryFileExtName.size()];
			int i=0;
			for (Iterator<String> itr =m_aryFileExtName.iterator(); itr.hasNext();) {
				arrStr[i] = itr.next();
				i++;
			}
			intent.putExtra("fileExt", arrStr);			
		}
		setResult(HousekeepFilesNewRule.FILE_EXT_REQUEST,intent);
		finish();
	}
	
	/**
	 * Back goes through setDataAndFinish so the edited list is returned just as with the Exit
	 * button.
	 */
	public void onBackPressed() {
		setDataAndFinish();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileext);
		init(savedInstanceState);
	}
	
	/**
	 * The flag array is sized from the child count, which equals the list size while both stay in
	 * step; nothing is saved for an empty list.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ( (m_aryFileExtName!=null) && (!m_aryFileExtName.isEmpty())) {
			boolean[] blnArray = new boolean[m_dynamicLayout.getChildCount()];
			for (int i = 0; i < m_dynamicLayout.getChildCount(); i++) {
				CheckBox chkBox = (CheckBox) m_dynamicLayout.getChildAt(i);
				blnArray[i]=chkBox.isChecked();
			}
			outState.putBooleanArray("chkArray", blnArray);
			outState.putStringArrayList("chkNameArray", m_aryFileExtName);
		}
		outState.putString("fileExtDescr", m_edtFileExtDescr.getText().toString());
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
		// Item 0 shows an About dialog that only OK can close; item 1 finishes without calling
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
}
