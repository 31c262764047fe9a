/*
 * Same flow as the interstitial view, but builds a splash-type ZipAd and forwards events to a
 * splash listener. The order is: init, then loadSplashAd, then isSplashAdReady, then showSplashAd.
 */
package com.bravator.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

public class WQSplashAdView extends WQAdView {
	private WQSplashAdListener splashAdListener;
	/**
	 * Only read when init builds the controller, so the mode constructor must come before init.
	 */
	private WQAdMode adMode = WQAdMode.EMBEDDED;
	private String adSlot;
	private String accountKey;
	private ZipAd adController;
	private boolean adReady = false;
	private boolean adRequested = false;

	public WQSplashAdView(Context context) {
		super(context);
	}

	public WQSplashAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WQSplashAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WQSplashAdView(Context context, WQAdMode adContentMode) {
		super(context);
		adMode = adContentMode;
	}

	/**
	 * Ignored; register through setSplashAdListener instead.
	 */
	@Override
	@Deprecated
	public void setAdEventListener(WQAdEventListener listener) {
	}

	public void setSplashAdListener(WQSplashAdListener _splashAdListener) {
		splashAdListener = _splashAdListener;
		// Events are forwarded only while splashAdListener is non-null.
		super.setAdListener(internalListener);
	}

	@Override
	public boolean init(String _adSlot, String _accountKey) {
		adSlot = _adSlot;
		accountKey = _accountKey;

		boolean _adCtrlStatus = initAdView(adSlot, accountKey);
		// Without a true result the controller stays unset, and load, stop, check and show all
		// need it.
		if (_adCtrlStatus) {
			adController = new ZipAd(getContext(), this, ZipAd.ADTYPE_SPLASH, adMode, adSlot, accountKey);
		}

		return _adCtrlStatus;
	}

	/**
	 * Check whether the splash ad is ready or not. Use this method to check if splash ad is ready before calling
	 * showSplashAd()
	 * 
	 * @return true if the splash ad is ready
	 * 
	 * @see #showSplashAd()
	 */
	public boolean isSplashAdReady() {
		// Marks that a check happened, so the next show uses the cached result instead of checking
		// again.
		adRequested = true;
		adReady = adController.isZipAdReady();

		return adReady;
	}

	public void loadSplashAd() {
		adController.load();
	}

	public void stopLoadingSplashAd() {
		adController.hide();
	}

	/**
	 * Show the splash ad.
	 */
	public void showSplashAd() {
		showAdView();
	}

	@Override
	public void showAdView() {
		super.showAdView();

		// A stale false cached here makes show log and skip, even if loading has since finished,
		// until isSplashAdReady is called again.
		if (adRequested && adReady) {
			adController.show();
			adRequested = false;
		} else if (adRequested) {
			Log.e("BravaTor", "Splash AD is not ready yet.");
		} else if (isSplashAdReady()) {
			adController.show();
			adRequested = false;
		} else {
			Log.e("BravaTor", "Splash AD is not ready yet. Please call \"isSplashAdReady()\" first to check.");
		}
	}

	@Override
	public void closeAdView() {
		super.closeAdView();
	}

	private AdEventCallback internalListener = new AdEventCallback() {
		@Override
		public final void onRequestLoaded(boolean success) {
			if (splashAdListener != null) {
				splashAdListener.onSplashAdRequestLoaded(success);
			}
		}

		@Override
		public final void onPresent() {
			if (splashAdListener != null) {
				splashAdListener.onSplashPresent();
			}
		}

		@Override
		public final void onFailed() {
			// Any base-view failure is reported to the splash listener as a request failure.
			if (splashAdListener != null) {
				splashAdListener.onSplashAdRequestFailed();
			}
		}

		@Override
		public final void onDismiss() {
			if (splashAdListener != null) {
				splashAdListener.onSplashDismiss();
			}
		}
	};
}
