package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Screen for the file age of a rule as days, hours and minutes. The caller passes the current
 * value under the extra "fileTimestamp" as {days, hours, minutes} or null, and gets it back under
 * the same extra with result code HousekeepFilesNewRule.FILE_TIMESTAMP_REQUEST.
 */
public class HousekeepFilesTimestamp extends Activity {
	private EditText m_edtDays;
	private EditText m_edtHours;
	private EditText m_edtMins;
	private Button m_btnExit;

	protected String getExtraName() {
		return "fileTimestamp";
	}

	protected int getResultCode() {
		return HousekeepFilesNewRule.FILE_TIMESTAMP_REQUEST;
	}

	private void init(Bundle savedInstanceState) {
		m_edtDays = (EditText) findViewById(R.id.edtDays);
		m_edtHours = (EditText) findViewById(R.id.edtHours);
		m_edtMins = (EditText) findViewById(R.id.edtMins);
		// After recreation the fields restore their own text.
		String[] arrStr = getIntent().getStringArrayExtra(getExtraName());
		if (savedInstanceState == null && arrStr != null && arrStr.length == 3) {
			m_edtDays.setText(arrStr[0]);
			m_edtHours.setText(arrStr[1]);
			m_edtMins.setText(arrStr[2]);
		}

		m_btnExit = (Button) findViewById(R.id.btnExit);
		m_btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDataAndFinish();
			}});
	}

	/**
	 * An empty field counts as "0", so the caller's comparisons with "0" hold.
	 */
	private String getValue(EditText edt) {
		String text = edt.getText().toString();
		return (text.length() == 0) ? "0" : String.valueOf(Long.parseLong(text));
	}

	/**
	 * The result code is the request constant, not RESULT_OK, as on the sibling screens.
	 */
	private void setDataAndFinish() {
		Intent intent = new Intent();
		intent.putExtra(getExtraName(), new String[] {getValue(m_edtDays), getValue(m_edtHours), getValue(m_edtMins)});
		setResult(getResultCode(), intent);
		finish();
	}

	/**
	 * Back returns the values the same way the Exit button does.
	 */
	public void onBackPressed() {
		setDataAndFinish();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timestamp);
		init(savedInstanceState);
	}
}
