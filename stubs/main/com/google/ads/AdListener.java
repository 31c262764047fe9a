// Stand-in for the old AdMob API, which no registry here serves: only what ViewActivity uses.
package com.google.ads;

/**
 * Receives an ad's events.
 */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
