/*
 * Adapts four raw ad events to four simpler hooks: each onAd method forwards to exactly one
 * override point, and every method does nothing by default. onAdReceived always passes true to
 * onRequestLoaded, whatever canDeepLink is.
 */
package com.bravator.sdk;

/**
 * 广告事件回调。WQAdView的消息处理只调用前四个方法，默认转给后四个方法，
 * 所以插屏和开屏广告的监听只需覆盖后者。
 */
public abstract class AdEventCallback {
    /**
     * 接收
     *
     * @param canDeepLink 可否深度链接
     */
    public void onAdReceived(final boolean canDeepLink) {
        this.onRequestLoaded(true);
    }

    /**
     * 失败
     */
    public void onAdFailed() {
        this.onFailed();
    }

    /**
     * 关闭
     */
    public void onAdDismissed() {
        this.onDismiss();
    }

    /**
     * 动作
     */
    public void onAdAction() {
        this.onPresent();
    }

    /**
     * 请求已加载
     */
    public void onRequestLoaded(final boolean success) {
    }

    /**
     * 展示
     */
    public void onPresent() {
    }

    /**
     * 失败
     */
    public void onFailed() {
    }

    /**
     * 关闭
     */
    public void onDismiss() {
    }
}
