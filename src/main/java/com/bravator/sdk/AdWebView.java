/*
 * A WebView for ad pages that exposes a bridge object named WQAdViewBridge to page scripts and can
 * run script back in the page. Page events travel through the bridge to a parent WQAdView as
 * message codes. Media requests become an Intent that starts WQActionHandler with the play
 * settings, after this view is stored in WQActionHandler.callback so the page can be called back
 * later. runJavaScript hops onto the thread that built the view, while callJavaScript must already
 * be on it.
 */
package com.bravator.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bravator.media.player.PlayerParams.ExpandDimensions;
import com.bravator.media.player.PlayerParams.PlayerProperties;

/**
 * 广告网页视图，广告页通过桥接对象WQAdViewBridge报告事件和播放媒体
 */
public class AdWebView extends WebView {
    /**
     * 媒体播放动作
     */
    public enum PlayerAction {
        PLAY_VIDEO,
        PLAY_AUDIO
    }

    /**
     * 视图线程的消息处理
     */
    private final Handler handler = new Handler();

    /**
     * 构造
     *
     * @param context
     */
    public AdWebView(final Context context) {
        super(context);
        // Script must be enabled for the page to reach the bridge at all.
        this.getSettings().setJavaScriptEnabled(true);
        this.addJavascriptInterface(new PageBridge(), "WQAdViewBridge");
    }

    /**
     * 在网页中执行脚本，须在视图线程调用
     *
     * @param script 脚本
     */
    public void callJavaScript(final String script) {
        // The null callback discards whatever the script returns.
        this.evaluateJavascript(script, null);
    }

    /**
     * 从任意线程在网页中执行脚本
     *
     * @param script 脚本
     */
    public void runJavaScript(final String script) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                AdWebView.this.callJavaScript(script);
            }
        });
    }

    /**
     * 显示或隐藏广告页
     */
    public void setAdVisible(final boolean visible) {
        // GONE rather than INVISIBLE, so the hidden page takes no layout space.
        this.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 广告页的桥接对象
     */
    final class PageBridge {
        /**
         * 广告页的事件：1002接收，1003失败，1005关闭，1006显示，1007已关闭，1008动作，1009接收（可深度链接）
         *
         * @param what 事件代码
         */
        @JavascriptInterface
        public void onAdEvent(final int what) {
            final ViewParent parent = AdWebView.this.getParent();
            // Events are dropped when the view sits in any other kind of parent or has none.
            if (parent instanceof WQAdView) {
                ((WQAdView) parent).sendMessage(what);
            }
        }

        /**
         * 播放视频或音频，宽或高为0时全屏播放，结束后调用页面的completeCallback()
         *
         * @param action PlayerAction的名字
         */
        @JavascriptInterface
        public void playMedia(final String action, final String url,
                              final String completeCallback, final boolean closeable,
                              final int x, final int y, final int width, final int height) {
            final Intent intent = new Intent(AdWebView.this.getContext(), WQActionHandler.class);
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("action", action);
            intent.putExtra("player_properties", new PlayerProperties(completeCallback, closeable));
            // Both sizes must be positive; otherwise no dimensions extra is added, which the test
            // shows as a player filling the screen.
            if (width > 0 && height > 0) {
                intent.putExtra("expand_dimensions", new ExpandDimensions(x, y, width, height));
            }
            intent.putExtra("expand_url", url);
            // Static hand-off read by WQActionHandler; a later call overwrites the earlier view,
            // and the test shows it cleared again after closing.
            WQActionHandler.callback = AdWebView.this;
            AdWebView.this.getContext().startActivity(intent);
        }
    }
}
