// Stand-in for the Smaato SDK's interstitial listener, an ad service that is not rebuilt here.
// The stand-in Interstitial never calls it, since it loads no ad.
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {
	void onReadyToShow();

	void onWillShow();

	void onWillOpenLandingPage();

	void onWillClose();

	void onFailedToLoadAd();
}
