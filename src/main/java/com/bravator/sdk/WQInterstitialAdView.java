/*
 * Wraps a base ad view as an interstitial ad, with a ZipAd controller of interstitial type that
 * does the loading, hiding and showing. The intended call order is: init (which must return true),
 * then loadInterstitialAd, then isInterstitialAdReady, then showInterstitialAd. The adRequested
 * and adReady flags carry the result of a readiness check into the next show call. Base-view
 * events pass through one internal callback to the caller's interstitial listener.
 */
package com.bravator.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

public class WQInterstitialAdView extends WQAdView {
	private WQInterstitialAdListener interstitialAdListener;
	/**
	 * Stays EMBEDDED unless the mode constructor replaces it; it is only read when init builds the
	 * controller.
	 */
	private WQAdMode adMode = WQAdMode.EMBEDDED;
	private String adSlot;
	private String accountKey;
	private ZipAd adController;
	/**
	 * Caches the last readiness result; showAdView trusts it without asking the controller again.
	 */
	private boolean adReady = false;
	/**
	 * Set by every readiness check and cleared after a successful show.
	 */
	private boolean adRequested = false;

	public WQInterstitialAdView(Context context) {
		super(context);
	}

	public WQInterstitialAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WQInterstitialAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WQInterstitialAdView(Context context, WQAdMode adContentMode) {
		super(context);
		adMode = adContentMode;
	}

	/**
	 * The empty body drops any listener given here, so events reach callers only through
	 * setInterstitialAdListener.
	 */
	@Override
	@Deprecated
	public void setAdEventListener(WQAdEventListener listener) {
	}

	public void setInterstitialAdListener(WQInterstitialAdListener _interstitialAdListener) {
		interstitialAdListener = _interstitialAdListener;
		// The internal callback reads interstitialAdListener when each event fires, so passing
		// null is allowed and just silences events.
		super.setAdListener(internalListener);
	}

	@Override
	public boolean init(String _adSlot, String _accountKey) {
		adSlot = _adSlot;
		accountKey = _accountKey;

		// The controller is only created when this succeeds, and the load, stop, check and show
		// methods all use it, so they need a prior true result.
		boolean _adCtrlStatus = initAdView(adSlot, accountKey);
		if (_adCtrlStatus) {
			adController = new ZipAd(getContext(), this, ZipAd.ADTYPE_INTERSTITIAL, adMode, _adSlot, _accountKey);
		}

		return _adCtrlStatus;
	}

	/**
	 * Check whether the interstitial ad is ready or not. Use this method to check if interstitial ad is ready before
	 * calling showInterstitialAd()
	 * 
	 * @return true if the interstitial ad is ready
	 * 
	 * @see #showInterstitialAd()
	 */
	public boolean isInterstitialAdReady() {
		adRequested = true;
		adReady = adController.isZipAdReady();

		return adReady;
	}

	public void loadInterstitialAd() {
		adController.load();
	}
	
	public void stopLoadingInterstitialAd() {
		adController.hide();
	}

	/**
	 * Show the interstitial ad.
	 * 
	 */
	public void showInterstitialAd() {
		showAdView();
	}

	@Override
	public void showAdView() {
		super.showAdView();

		// Case example: check true then show, so it shows and clears the flag; check false then
		// show, so it logs and the flag stays set, and a later show still sees the old false until
		// the check runs again.
		if (adRequested && adReady) {
			adController.show();
			adRequested = false;
		} else if (adRequested) {
			Log.e("BravaTor", "Interstitial AD is not ready yet.");
		} else if (isInterstitialAdReady()) {
			adController.show();
			adRequested = false;
		} else {
			Log.e("BravaTor", "Interstitial AD is not ready yet. Please call \"isInterstitialAdReady()\" first to check.");
		}
	}

	@Override
	public void closeAdView() {
		super.closeAdView();
	}

	private AdEventCallback internalListener = new AdEventCallback() {
		@Override
		public final void onRequestLoaded(boolean success) {
			if (interstitialAdListener != null) {
				interstitialAdListener.onInterstitialAdRequestLoaded(success);
			}
		}

		@Override
		public final void onPresent() {
			if (interstitialAdListener != null) {
				interstitialAdListener.onInterstitialAdPresent();
			}
		}

		@Override
		public final void onFailed() {
			if (interstitialAdListener != null) {
				interstitialAdListener.onInterstitialAdFailed();
			}
		}

		@Override
		public final void onDismiss() {
			if (interstitialAdListener != null) {
				interstitialAdListener.onInterstitialAdDismiss();
			}
		}
	};
}
