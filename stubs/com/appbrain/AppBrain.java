// Stand-in for the AppBrain ad SDK, an ad service that is not rebuilt here. It shows no ad: each
// call only logs what it was asked, under the tag "AppBrain".
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {
	private static final String TAG = "AppBrain";

	public static void init(Context context) {
		Log.i(TAG, "init");
	}

	public static Ads getAds() {
		return new Ads();
	}

	public static class Ads {
		public void showInterstitial(Context context) {
			Log.i(TAG, "showInterstitial");
		}
	}
}
