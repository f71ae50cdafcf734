package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity. It counts each launch in loadAdCnt, whose parity the other screens read to
 * pick their ad, then opens the rule list and finishes.
 */
public class HousekeepFiles extends Activity {
	public static int loadAdCnt = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadAdCnt++;
		Intent intent = new Intent();
		intent.setClass(this, HousekeepFilesDisplay.class);
		startActivity(intent);
		finish();
	}
}
