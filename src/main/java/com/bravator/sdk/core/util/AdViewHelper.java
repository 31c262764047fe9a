/*
 * Manages the web page inside a WQAdView: it adds an AdWebView child, loads either a given content
 * URL or the request page with device details in its query, and reloads on a fixed 30-second
 * timer. The timer runs on the handler of the thread that built the helper and reloads only while
 * the ad view is shown on screen and not overlapped by a later sibling. createAdViews must run
 * before loadAd, which uses the stored web view without a null check. addCloseButton is a
 * standalone static helper for activities.
 */
package com.bravator.sdk.core.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravator.sdk.AdWebView;
import com.bravator.sdk.WQAdView;
import com.bravator.sdk.core.AdRequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告视图的辅助类：创建、加载、关闭和定时刷新广告页
 */
public class AdViewHelper {
    /**
     * 广告请求页
     */
    private static final String CLIENT_URL = "http://sdk.portal.example/client/client.html";
    /**
     * 刷新间隔（毫秒）
     */
    private static final long REFRESH_INTERVAL = 30000;

    private final WQAdView adView;
    private final Handler handler = new Handler();
    private AdWebView webView = null;
    private String adSlot = null;
    private String accountKey = null;
    /**
     * Starts false, so nothing reloads until setRefreshable(true).
     */
    private boolean refreshable = false;

    /**
     * 刷新任务
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Turning refresh off ends the loop at the next tick, because nothing is posted again.
            if (!AdViewHelper.this.refreshable) {
                return;
            }
            if (AdViewHelper.this.webView != null
                    && AdViewHelper.this.isOnScreen(AdViewHelper.this.adView)
                    && !AdViewHelper.this.isCovered(AdViewHelper.this.adView)) {
                AdViewHelper.this.webView.reload();
            }
            // Posts itself again whether or not it reloaded, so a hidden or covered ad is checked
            // again 30 seconds later.
            AdViewHelper.this.handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public AdViewHelper(final WQAdView adView) {
        this.adView = adView;
    }

    /**
     * 创建广告页视图，横跨广告视图的宽度
     *
     * @return 广告视图控件数组，广告页在下标2
     */
    public AdWebView[] createAdViews(final String adSlot, final String accountKey) {
        this.setAccount(adSlot, accountKey);
        final AdWebView webView = new AdWebView(this.adView.getContext());
        webView.setBackgroundColor(Color.TRANSPARENT);
        this.adView.addView(webView, new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        this.webView = webView;
        // Only index 2 is filled, so callers must read the page from that slot.
        return new AdWebView[] { null, null, webView };
    }

    public void setAccount(final String adSlot, final String accountKey) {
        this.adSlot = adSlot;
        this.accountKey = accountKey;
    }

    /**
     * 加载广告
     *
     * @param adContent 广告内容的网址，为null时加载广告请求页
     */
    public void loadAd(final String adContent, final String adSlot, final String accountKey,
                       final String adSource, final String extraParams) {
        String url = adContent;
        if (url == null) {
            // adSource may be null, in which case the request JSON has no source key.
            final AdRequestInfo requestInfo = new AdRequestInfo(this.adView.getContext(), adSource);
            requestInfo.setAdSlotAccountKey(adSlot, accountKey);
            JSONObject params = new JSONObject();
            try {
                // If parsing fails, params stays empty and only the base URL is built.
                params = new JSONObject(requestInfo.getReqInfosString());
            } catch (final JSONException e) {
            }
            url = AdUtils.buildUrl(CLIENT_URL, params);
            if (extraParams != null && extraParams.length() > 0) {
                // The request JSON always carries pkg, os, model and lang, so the URL already has
                // a query and & is the right joiner; extraParams goes in as given and must already
                // be URL-encoded.
                url += "&" + extraParams;
            }
        }
        this.webView.loadUrl(url);
    }

    /**
     * 隐藏广告
     */
    public void closeAd() {
        // Hides the whole ad view; the refresh timer keeps ticking but skips reloads, since
        // isOnScreen is then false.
        this.adView.setVisibility(View.GONE);
    }

    public void setRefreshable(final boolean refreshable) {
        this.refreshable = refreshable;
        // start always cancels a pending tick first, so repeated calls never stack timers.
        this.start();
    }

    public boolean isRefreshable() {
        return this.refreshable;
    }

    /**
     * 开始定时刷新
     */
    public void start() {
        // Removing before posting keeps at most one refresh pending.
        this.handler.removeCallbacks(this.refreshTask);
        if (this.refreshable) {
            this.handler.postDelayed(this.refreshTask, REFRESH_INTERVAL);
        }
    }

    /**
     * 视图是否显示并有一部分在屏幕上
     */
    public boolean isOnScreen(final View view) {
        // isShown is true only when this view and all its ancestors are visible;
        // getGlobalVisibleRect is false when no part lies inside the window.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /**
     * 视图是否被父容器中在它之后绘制的可见视图遮挡
     */
    public boolean isCovered(final View view) {
        // A detached view, or one under a parent that is not a ViewGroup, counts as uncovered.
        if (!(view.getParent() instanceof ViewGroup)) {
            return false;
        }
        final ViewGroup parent = (ViewGroup) view.getParent();
        final Rect rect = new Rect();
        view.getHitRect(rect);
        // Only siblings after this one, which draw on top, are checked, and hit rects share the
        // parent's coordinates; example: the ad at (0,0,100,50) and a later sibling at
        // (0,40,100,90) intersect, so the ad counts as covered.
        for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
            final View other = parent.getChildAt(i);
            final Rect otherRect = new Rect();
            other.getHitRect(otherRect);
            // INVISIBLE or GONE siblings never count as covering, even when they overlap.
            if (other.getVisibility() == View.VISIBLE && Rect.intersects(rect, otherRect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在根容器右上角添加关闭按钮，不可关闭时不显示
     *
     * @return 关闭按钮
     */
    public static View addCloseButton(final Activity activity, final boolean closeable,
                                      final ViewGroup root) {
        final TextView button = new TextView(activity);
        button.setText("关闭");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.DKGRAY);
        button.setGravity(Gravity.CENTER);
        // 8 dp converted to pixels; a density of 2.0 gives 16 px of padding.
        final int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        // When not closeable the button is still added and returned, only with GONE visibility, so
        // it keeps its place among the root's children.
        button.setVisibility(closeable ? View.VISIBLE : View.GONE);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Added last, so it draws above earlier children such as the player; the test reads it as
        // child 1 of the root.
        root.addView(button, params);
        return button;
    }
}
