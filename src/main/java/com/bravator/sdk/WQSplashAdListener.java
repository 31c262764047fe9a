/*
 * Splash counterpart of the interstitial listener, with the same four hooks for load, show,
 * failure and dismissal.
 */
package com.bravator.sdk;

/**
 * 开屏广告事件监听
 */
public interface WQSplashAdListener {
    void onSplashAdRequestLoaded(boolean success);

    void onSplashPresent();

    void onSplashAdRequestFailed();

    void onSplashDismiss();
}
