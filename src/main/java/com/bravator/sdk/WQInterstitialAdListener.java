/*
 * Host hooks for an interstitial: load result, shown, failed and dismissed, matching
 * AdEventCallback's simple hooks.
 */
package com.bravator.sdk;

/**
 * 插屏广告事件监听
 */
public interface WQInterstitialAdListener {
    void onInterstitialAdRequestLoaded(boolean success);

    void onInterstitialAdPresent();

    void onInterstitialAdFailed();

    void onInterstitialAdDismiss();
}
