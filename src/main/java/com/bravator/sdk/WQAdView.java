/*
 * Hosts an ad inside a RelativeLayout and hands loading, showing, closing and refresh checks to an
 * AdViewHelper that also builds the array of AdWebView children. init checks four permissions,
 * stores the slot and account, creates the child views once, starts the helper and then asks it to
 * load. Status arrives as integer codes posted to uiHandler through sendMessage, closeAdView or
 * showAdView. The handler forwards them to adListener, which setAdEventListener points at
 * internalListener so that received, failed and dismissed events reach the public
 * WQAdEventListener. openAdWall is independent of any instance and opens a non-closeable WQBrowser
 * on a built URL.
 */
package com.bravator.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravator.sdk.core.AdRequestInfo;
import com.bravator.sdk.core.util.AdUtils;
import com.bravator.sdk.core.util.AdViewHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告视图类
 */
public class WQAdView extends RelativeLayout {
    /**
     * 广告视图控件数组
     */
    private AdWebView[] adViews = null;
    /**
     * Public listener that internalListener forwards to; while it is null, the forwarded events
     * are dropped.
     */
    private WQAdEventListener eventListener = null;
    /**
     * The target of uiHandler's switch. It is assigned only through setAdListener, so callback
     * messages handled before setAdEventListener is called find it null and are ignored.
     */
    private AdEventCallback adListener = null;

    /**
     * 广告位Id
     */
    private String adSlot = null;
    /**
     * 广告位账户
     */
    private String accountKey = null;
    /**
     * 广告类型
     */
    private String adSource = "BRAVATOR";

    /**
     * Passed unchanged, together with adSource, to every helper loadAd call.
     */
    private String extraParams = "";

    /**
     * 消息处理
     */
    private Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            // Every listener call is guarded because adListener may be unset. The adViews[2]
            // accesses are guarded too, because adViews stays null until initAdView succeeds.
            switch (msg.what) {
                // Codes 1002 and 1009 both report onAdReceived; they differ only in the
                // canDeepLink flag, false here and true for 1009.
                case 1002:
                    if (WQAdView.this.adListener != null) {
                        WQAdView.this.adListener.onAdReceived(false);
                    }
                    break;

                case 1003:
                    if (WQAdView.this.adListener != null) {
                        WQAdView.this.adListener.onAdFailed();
                    }
                    break;

                case 1005:
                    // After the helper closes the ad, adViews[2] is marked visible only when both
                    // this view and its window are VISIBLE; a view that is shown but sits in a
                    // hidden window gets false.
                    WQAdView.this.adViewHelper.closeAd();
                    final boolean isVisible = WQAdView.this.getVisibility() == View.VISIBLE
                            && WQAdView.this.getWindowVisibility() == View.VISIBLE;
                    if (WQAdView.this.adViews != null && WQAdView.this.adViews[2] != null) {
                        WQAdView.this.adViews[2].setAdVisible(isVisible);
                    }
                    if (WQAdView.this.adListener != null) {
                        WQAdView.this.adListener.onAdDismissed();
                    }
                    break;

                case 1006:
                    // Unlike 1005, this forces the view visible and marks adViews[2] visible
                    // without checking window visibility.
                    WQAdView.this.setVisibility(View.VISIBLE);
                    if (WQAdView.this.adViews != null && WQAdView.this.adViews[2] != null) {
                        WQAdView.this.adViews[2].setAdVisible(true);
                    }
                    break;
                case 1007:
                    if (WQAdView.this.adListener != null) {
                        WQAdView.this.adListener.onAdDismissed();
                    }
                    break;
                case 1008:
                    if (WQAdView.this.adListener != null) {
                        WQAdView.this.adListener.onAdAction();
                    }
                    break;
                case 1009:
                    if (WQAdView.this.adListener != null) {
                        WQAdView.this.adListener.onAdReceived(true);
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 事件回调
    private final AdEventCallback internalListener = new AdEventCallback() {
        // The canDeepLink flag is dropped here; the public listener receives only this view.
        @Override
        public void onAdReceived(final boolean canDeepLink) {
            // 接收
            if (WQAdView.this.eventListener != null) {
                WQAdView.this.eventListener.onWQAdReceived(WQAdView.this);
            }
        }

        // No public counterpart exists, so action events posted with code 1008 end here.
        @Override
        public void onAdAction() {
        }

        @Override
        public void onAdFailed() {
            // 失败
            if (WQAdView.this.eventListener != null) {
                WQAdView.this.eventListener.onWQAdFailed(WQAdView.this);
            }
        }

        @Override
        public void onAdDismissed() {
            // 关闭
            if (WQAdView.this.eventListener != null) {
                WQAdView.this.eventListener.onWQAdDismiss(WQAdView.this);
            }
        }
    };

    /**
     * Fields initialise in declaration order before any constructor body runs, so the helper
     * exists by the time a constructor finishes or any message is handled.
     */
    private AdViewHelper adViewHelper = new AdViewHelper(this);

    /**
     * Android
     *
     * @param context
     */
    public WQAdView(final Context context) {
        super(context);
    }

    /**
     * 构造
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public WQAdView(final Context context, final AttributeSet attrs,
                    final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * AttributeSet
     *
     * @param context
     * @param attrs
     */
    public WQAdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 打开一个广告墙界面
     *
     * @param context    上下文对象（必填）
     * @param adSlot     广告位id（必填）
     * @param accountKey 账户（必填）
     */
    public static void openAdWall(final Context context, final String adSlot,
                                  final String accountKey) {
        // The network check comes first; without an active network the method only logs and
        // returns, and nothing is opened.
        final AdRequestInfo requestInfos = new AdRequestInfo(context, null);
        if (!requestInfos.isActiveNetwork()) {
            Log.e("AdSdk",
                    "Can not open, please check your mobile network.");
            return;
        }

        requestInfos.setAdSlotAccountKey(adSlot, accountKey);
        JSONObject postData = new JSONObject();
        try {
            // If the request string does not parse, postData stays the empty object created above,
            // and that object is what buildUrl receives.
            postData = new JSONObject(requestInfos.getReqInfosString());
            postData.put("ac", "40");// 设置打开广告墙指令
        } catch (final JSONException e) {

        }
        final String url = AdUtils.buildUrl("http://sdk.portal.example/client/client.html",
                postData);
        // With closeable false, WQBrowser gives its toolbar zero height and hides it, so the wall
        // cannot be closed from a toolbar.
        final Intent intent = new Intent(context, WQBrowser.class);
        intent.putExtra("closeable", false);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * 监听
     *
     * @param listener
     */
    public void setAdEventListener(final WQAdEventListener listener) {
        // 监听
        this.eventListener = listener;
        // This installs internalListener as adListener; without this call, handler messages never
        // reach the public listener.
        this.setAdListener(this.internalListener);
    }

    /**
     * 设置监听
     *
     * @param internalListener
     */
    protected final void setAdListener(final AdEventCallback internalListener) {
        this.adListener = internalListener;
    }

    /**
     * 初始化
     */
    public boolean init(final String adSlot, final String accountKey) {
        // 初始化
        final boolean result = this.initAdView(adSlot, accountKey);
        // 加载
        this.loadAd(null);
        return result;
    }

    public void setRefreshable(final boolean refreshable) {
        this.adViewHelper.setRefreshable(refreshable);
    }

    public boolean isRefreshable() {
        return this.adViewHelper.isRefreshable();
    }

    /**
     * 关闭
     */
    public void closeAdView() {
        this.uiHandler.sendEmptyMessage(1005);
    }

    /**
     * 显示一个广告界面
     */
    public void showAdView() {
        this.uiHandler.sendEmptyMessage(1006);
    }

    /**
     * 初始化这个广告
     */
    protected final boolean initAdView(String adId, final String accountId) {
        try {
            final Context context = this.getContext();
            final boolean hasPhoneStatePermission = context
                    .checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            final boolean hasWifiPermission = context
                    .checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
            final boolean hasAccessNetwork = context
                    .checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
            final boolean hasExternalStorage = context
                    .checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // All four permissions must be granted; if, for example, WRITE_EXTERNAL_STORAGE is
            // denied, the method logs, leaves every field untouched and returns false.
            if (!(hasPhoneStatePermission && hasWifiPermission
                    && hasAccessNetwork && hasExternalStorage)) {
                Log.e("AdSdk",
                        "Please set the permissions READ_PHONE_STATE,ACCESS_WIFI_STATE,ACCESS_NETWORK_STATE,WRITE_EXTERNAL_STORAGE, or you are not able to get ads!!");
            } else {
                this.adSlot = adId;
                this.accountKey = accountId;
                // The child views are created only once. A later init with another slot reuses
                // them and only updates the helper's account.
                if (this.adViews == null) {
                    this.adViews = this.adViewHelper.createAdViews(this.adSlot,
                            this.accountKey);
                }
                this.adViewHelper.setAccount(this.adSlot, this.accountKey);
                this.adViewHelper.start();
                return true;
            }
        } catch (final Exception ex) {
            // Any exception during setup is logged and turns into a false result rather than
            // propagating.
            Log.e("AdSdk", "WQAdView initialize exception");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 加载一个广告网址的内容
     *
     * @param adContent 广告内容
     */
    protected final void loadAd(final String adContent) {
        // Both identifiers are set only by a successful initAdView, so this guard makes loading a
        // no-op before that.
        if (this.accountKey == null || this.adSlot == null) {
            return;
        }
        this.adViewHelper.loadAd(adContent, this.adSlot, this.accountKey, this.adSource, this.extraParams);
    }

    /**
     * 获取界面
     *
     * @return 获取一个广告界面
     */
    protected final AdWebView getAdView() {
        // This is the same array element that the handler updates. It is only valid after
        // initAdView has created the array; before that, adViews is null.
        return this.adViews[2];
    }

    protected final boolean shouldRefresh() {
        // Refresh needs all three conditions: window focus, on screen according to the helper, and
        // not covered by another view.
        return this.hasWindowFocus() && this.adViewHelper.isOnScreen(this)
                && !this.adViewHelper.isCovered(this);
    }

    // public, as View's own isVisibleToUser() that this overrides
    public final boolean isVisibleToUser() {
        // Unlike shouldRefresh, this checks window visibility instead of whether the view is
        // covered.
        return this.hasWindowFocus() && this.getWindowVisibility() == View.VISIBLE
                && this.adViewHelper.isOnScreen(this);
    }

    protected final void sendMessage(final int what) {
        // Lets code in this package or in subclasses post the same codes that uiHandler dispatches
        // above.
        this.uiHandler.sendEmptyMessage(what);
    }

}
