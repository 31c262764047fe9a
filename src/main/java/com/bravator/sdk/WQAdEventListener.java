package com.bravator.sdk;

/**
 * 广告事件监听
 */
public interface WQAdEventListener {
    /**
     * 广告接收成功
     */
    void onWQAdReceived(WQAdView adView);

    /**
     * 广告展示失败
     */
    void onWQAdFailed(WQAdView adView);

    /**
     * 广告关闭
     */
    void onWQAdDismiss(WQAdView adView);
}
