// Stand-in for the Smaato SDK's interstitial ad, an ad service that is not rebuilt here. It loads
// and shows no ad: each call only logs what it was asked, under the tag "Interstitial".
package com.smaato.soma.interstitial;

import android.content.Context;
import android.util.Log;

public class Interstitial {
	private static final String TAG = "Interstitial";

	private final Settings m_settings = new Settings();

	public Interstitial(Context context) {
	}

	public Settings getAdSettings() {
		return m_settings;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
	}

	public void asyncLoadNewBanner() {
		Log.i(TAG, "asyncLoadNewBanner publisher " + m_settings.m_publisherId + " adspace " + m_settings.m_adspaceId);
	}

	public void show() {
		Log.i(TAG, "show");
	}

	public static class Settings {
		private long m_publisherId;
		private long m_adspaceId;

		public void setPublisherId(long publisherId) {
			m_publisherId = publisherId;
		}

		public void setAdspaceId(long adspaceId) {
			m_adspaceId = adspaceId;
		}
	}
}
