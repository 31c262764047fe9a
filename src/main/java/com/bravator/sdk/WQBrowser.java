/*
 * Runs an in-app browser around an AdWebView with an optional thin progress bar. When the
 * "closeable" extra is true, it adds a five-button toolbar for back, forward, reload, opening the
 * page in an outside app, and exit. onCreate reads the display options from the Intent extras,
 * builds every view in code from asset images, and loads the "url" extra or a fixed fallback page.
 * The WebViewClient sends tel, mailto and sms links and .apk links out of the page and keeps other
 * links in the view. The chrome client drives the progress bar and hands file-chooser requests to
 * a system picker, whose result comes back through onActivityResult.
 */
package com.bravator.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bravator.sdk.core.AdStore;
import com.bravator.sdk.core.util.AdUtils;
import com.bravator.sdk.core.util.ProgressChromeClient;

import java.net.URLDecoder;

/**
 * 一个广告的支持网页浏览器类
 */
public class WQBrowser extends Activity {
    /**
     * Set in every onCreate, so it refers to the most recently created browser; finishBrowser
     * finishes that one and clears the reference.
     */
    private static Activity instance = null;
    /**
     * Static and overwritten by each onCreate with the AdUtils language index, so all instances
     * share the last value read.
     */
    private static int browserTheme = 2;
    private static final String[] backLabels = new String[] { "后退", "\u5f8c\u9000",
            "Back" };
    private static final String[] forwardLabels = new String[] { "前进",
            "\u524d\u9032", "Forward" };
    private static final String[] refreshLabels = new String[] { "刷新",
            "\u5237\u65b0", "Refresh" };
    private static final String[] outerBrowserLabels = new String[] { "外部浏览",
            "\u5916\u90e8\u700f\u89bd", "Outer Browser" };
    private static final String[] exitLabels = new String[] { "退出",
            "\u9000\u51fa", "Exit" };
    /**
     * 主布局
     */
    private RelativeLayout rootLayout;
    /**
     * web视图
     */
    private AdWebView webView;
    private ImageView backButton;
    private ImageView forwardButton;
    private LinearLayout toolbar;
    private ProgressBar progressBar;

    /**
     * Holds at most one pending chooser request. A new request replaces it, and onActivityResult
     * clears it after delivering a result.
     */
    private ValueCallback<Uri> filePathCallback;

    /**
     * 进度回调
     */
    private WebChromeClient chromeClient = new ProgressChromeClient() {
        @Override
        public final void onProgressChanged(final WebView view,
                final int newProgress) {
            // The bar's maximum is 100, so WebView progress maps directly onto it and sets how
            // much of the clipped drawable shows.
            WQBrowser.this.progressBar.setProgress(newProgress);
        }

        // 网页选择文件时打开选择器，结果由onActivityResult交给网页
        @Override
        public final boolean onShowFileChooser(final WebView view,
                final ValueCallback<Uri[]> callback,
                final FileChooserParams params) {
            // The page expects an array, so a single picked Uri is wrapped; a null result is
            // passed on as null, which the page treats as a cancelled choice.
            WQBrowser.this.filePathCallback = new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(final Uri value) {
                    callback.onReceiveValue(value == null ? null : new Uri[] { value });
                }
            };
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // The request code must match the check in onActivityResult, otherwise the picked file
            // never reaches the page.
            WQBrowser.this.startActivityForResult(intent, 520);
            // Returning true tells the WebView that the app will answer the callback itself.
            return true;
        }
    };
    /**
     * 网页回调
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public final void onReceivedError(final WebView view,
                final int errorCode, final String description,
                final String failingUrl) {
        }

        // 在此处拦截
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view,
                final String url) {
            try {
                // Special schemes are handed to other apps and never load in the page.
                if (url.startsWith("tel:")) {
                    final Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    WQBrowser.this.startActivity(intent);
                } else if (url.startsWith("mailto:")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    WQBrowser.this.startActivity(intent);
                } else if (url.startsWith("smsto:") || url.startsWith("sms:")) {
                    // For a link such as sms:123?body=Hi%20there, the intent targets sms:123 and
                    // the decoded text "Hi there" goes into the sms_body extra.
                    if (url.contains("?body=")) {
                        final String urlSMSTo = url.substring(0,
                                url.indexOf("?body="));
                        final String encodedBody = url
                                .substring(url.indexOf("?body=") + 6);
                        // A malformed percent escape makes decode throw, which lands in the catch
                        // below and loads the link in the view instead.
                        final String smsBody = URLDecoder.decode(encodedBody, "UTF-8");
                        final Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse(urlSMSTo));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("sms_body", smsBody);
                        WQBrowser.this.startActivity(intent);
                    } else {
                        final Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        WQBrowser.this.startActivity(intent);
                    }
                } else {
                    // Only the part before the first "?" is tested, so a link ending file.apk?v=2
                    // still counts as an APK, while the full URL, query included, is passed to
                    // AdStore.
                    String actionUrl = url.split("\\?")[0];
                    if ( actionUrl.endsWith(".apk")) {
                        new AdStore(WQBrowser.this).wqDownload(url);
                    } else {
                        view.loadUrl(url);
                    }
                }
            } catch (final Exception e) {
                // Any failure, such as no installed app able to handle the intent, falls back to
                // loading the link in this view.
                view.loadUrl(url);
            }

            // Always true, so the WebView never loads on its own. Ordinary links are loaded
            // explicitly through view.loadUrl above.
            return true;
        }

        @Override
        public final void onPageStarted(final WebView view, final String url,
                final Bitmap favicon) {
            // The bar is shown for each new page and hidden again in onPageFinished.
            WQBrowser.this.progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // 设置状态
            WQBrowser.this.progressBar.setVisibility(View.GONE);
            // Back and forward enablement is refreshed after every page, which also switches their
            // state images.
            WQBrowser.this.backButton.setEnabled(WQBrowser.this.webView
                    .canGoBack());
            WQBrowser.this.forwardButton.setEnabled(WQBrowser.this.webView
                    .canGoForward());
            super.onPageFinished(view, url);
        }
    };

    /**
     * 创建
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // 透明主题须在创建视图之前设置
        if (this.getIntent().getBooleanExtra("transparent", false)) {
            this.setTheme(android.R.style.Theme_Translucent);
        }
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Assigned after super.onCreate, so finishBrowser can reach this activity while it is
        // alive.
        instance = this;
        browserTheme = AdUtils.getLanguageIndex(this);

        // 获取参数
        final Intent intent = this.getIntent();
        // 地址
        final String url = intent.getStringExtra("url");

        // 可否关闭
        final boolean closeable = intent.getBooleanExtra("closeable", false);
        // Defaults are: status bar shown, progress bar shown, not transparent, and orientation
        // left to the system.
        final boolean loadsStatusBar = intent.getBooleanExtra("statusBar", true);
        final boolean loadsProgressBar = intent.getBooleanExtra(
                "progressBar", true);
        final boolean transparent = intent
                .getBooleanExtra("transparent", false);
        final int orientation = intent.getIntExtra("orientation",
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        final DisplayMetrics metrics = new DisplayMetrics();
        // The density read here converts dp sizes to pixels for the progress bar and the toolbar.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // 初始化主容器
        this.rootLayout = new RelativeLayout(this);
        this.rootLayout.setBackgroundColor(Color.WHITE);
        this.rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // rect
        // corner(八个值)两两代表左上，右上，右下，左下的圆角弧度
        final float[] outer = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        final RoundRectShape rr = new RoundRectShape(outer, null, null);
        final ShapeDrawable sd = new ShapeDrawable(rr);
        sd.getPaint().setColor(Color.parseColor("#FF881A"));
        // The ProgressBar sets the ClipDrawable's level from its progress, so the orange rounded
        // bar is revealed from the left; progress 40 of 100 shows its left 40 percent.
        final ClipDrawable d = new ClipDrawable(sd, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        final ProgressBar bar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(false);
        bar.setMax(100);
        bar.setProgressDrawable(d);
        // The system horizontal progress drawable sits behind the clipped bar and fills the part
        // not yet revealed.
        bar.setBackgroundDrawable(this.getResources().getDrawable(
                android.R.drawable.progress_horizontal));
        this.progressBar = bar;
        RelativeLayout.LayoutParams progressbarLayout = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, (int) (3 * metrics.density));
        this.progressBar.setLayoutParams(progressbarLayout);

        // 工具栏
        final int toolbarHeight = (int) (closeable ? metrics.density * 45 : 0);
        final RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // The bottom margin keeps the page above the toolbar; with zero height the page fills the
        // screen.
        contentLayout.bottomMargin = toolbarHeight;
        // 网页视图
        final AdWebView webView = new AdWebView(this);
        webView.setBackgroundColor(Color.WHITE);
        webView.setWebChromeClient(this.chromeClient);
        webView.setWebViewClient(this.webViewClient);
        webView.setScrollContainer(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        this.webView = webView;
        this.webView.setLayoutParams(contentLayout);
        // 创建一个布局
        final LinearLayout toolbar = new LinearLayout(this);
        toolbar.setBackgroundDrawable(new BitmapDrawable(AdUtils.loadAssetBitmap(this,
                "bravator_bottombg.png")));

        toolbar.setOrientation(LinearLayout.HORIZONTAL);

        // 后退按钮背景
        final StateListDrawable backDrawable = new StateListDrawable();
        backDrawable.addState(new int[] { android.R.attr.state_pressed },
                new BitmapDrawable(AdUtils
                        .loadAssetBitmap(this, "bravator_preview_p.png")));
        backDrawable.addState(new int[] { android.R.attr.state_focused },
                new BitmapDrawable(AdUtils
                        .loadAssetBitmap(this, "bravator_preview_p.png")));
        backDrawable.addState(new int[] { android.R.attr.state_enabled },
                new BitmapDrawable(AdUtils
                        .loadAssetBitmap(this, "bravator_preview_n.png")));
        backDrawable.addState(new int[] {}, new BitmapDrawable(AdUtils
                .loadAssetBitmap(this, "bravator_preview_off.png")));

        // 前进按钮背景
        final StateListDrawable forwardDrawable = new StateListDrawable();
        forwardDrawable.addState(new int[] { android.R.attr.state_pressed },
                new BitmapDrawable(AdUtils.loadAssetBitmap(this,
                        "bravator_next_p.png")));
        forwardDrawable.addState(new int[] { android.R.attr.state_focused },
                new BitmapDrawable(AdUtils.loadAssetBitmap(this,
                        "bravator_next_p.png")));
        forwardDrawable.addState(new int[] { android.R.attr.state_enabled },
                new BitmapDrawable(AdUtils.loadAssetBitmap(this,
                        "bravator_next_n.png")));
        forwardDrawable.addState(new int[] {}, new BitmapDrawable(AdUtils.loadAssetBitmap(
                this, "bravator_next_off.png")));

        // 刷新按钮背景
        final StateListDrawable refreshDrawable = new StateListDrawable();
        // Refresh, outer-browser and exit have no enabled entry, so outside pressed or focused
        // they always show their normal image through the empty-state fallback.
        refreshDrawable.addState(new int[] { android.R.attr.state_pressed },
                new BitmapDrawable(AdUtils.loadAssetBitmap(this,
                        "bravator_refresh_p.png")));
        refreshDrawable.addState(new int[] { android.R.attr.state_focused },
                new BitmapDrawable(AdUtils.loadAssetBitmap(this,
                        "bravator_refresh_p.png")));
        refreshDrawable.addState(new int[] {}, new BitmapDrawable(AdUtils.loadAssetBitmap(
                this, "bravator_refresh_n.png")));

        // 外部浏览按钮背景
        final StateListDrawable outerBrowserDrawable = new StateListDrawable();
        outerBrowserDrawable.addState(new int[] { android.R.attr.state_pressed },
                new BitmapDrawable(AdUtils.loadAssetBitmap(this,
                        "bravator_out_p.png")));
        outerBrowserDrawable.addState(new int[] { android.R.attr.state_focused },
                new BitmapDrawable(AdUtils.loadAssetBitmap(this,
                        "bravator_out_p.png")));
        outerBrowserDrawable.addState(new int[] {}, new BitmapDrawable(AdUtils.loadAssetBitmap(
                this, "bravator_out_n.png")));

        // 退出按钮背景
        final StateListDrawable exitDrawable = new StateListDrawable();
        exitDrawable.addState(new int[] { android.R.attr.state_pressed },
                new BitmapDrawable(AdUtils.loadAssetBitmap(this,
                        "bravator_exit_p.png")));
        exitDrawable.addState(new int[] { android.R.attr.state_focused },
                new BitmapDrawable(AdUtils.loadAssetBitmap(this,
                        "bravator_exit_p.png")));
        exitDrawable.addState(new int[] {}, new BitmapDrawable(AdUtils.loadAssetBitmap(
                this, "bravator_exit_n.png")));

        // With zero extra rules and weight 1 each, the five buttons share the toolbar width
        // equally.
        final LinearLayout.LayoutParams backLayout = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
        final LinearLayout.LayoutParams forwardLayout = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
        final LinearLayout.LayoutParams refreshLayout = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
        final LinearLayout.LayoutParams outerBrowserLayout = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
        final LinearLayout.LayoutParams exitLayout = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);

        // 返回
        final ImageView backButton = new ImageView(this );
        backButton.setImageDrawable(backDrawable);
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setLayoutParams(backLayout);
        // navClickListener dispatches on these ids; exit uses 3 even though it sits last in the
        // toolbar, while refresh is 4 and the outer-browser button is 5.
        backButton.setId(1);
        backButton.setOnClickListener(this.navClickListener);
        // Back and forward start disabled, with their off images, until onPageFinished finds
        // history to move through.
        backButton.setEnabled(false);

        // 前进
        final ImageView forwardButton = new ImageView(this );
        forwardButton.setImageDrawable(forwardDrawable);
        forwardButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        forwardButton.setLayoutParams(forwardLayout);
        forwardButton.setId(2);
        forwardButton.setOnClickListener(this.navClickListener);
        forwardButton.setEnabled(false);

        // 刷新
        final ImageView refreshButton = new ImageView(this );
        refreshButton.setImageDrawable(refreshDrawable);
        refreshButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        refreshButton.setLayoutParams(refreshLayout);
        refreshButton.setId(4);
        refreshButton.setOnClickListener(this.navClickListener);
        
        // 外部浏览
        final ImageView outerBrowserButton = new ImageView(this );
        outerBrowserButton.setImageDrawable(outerBrowserDrawable);
        outerBrowserButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        outerBrowserButton.setLayoutParams(outerBrowserLayout);
        outerBrowserButton.setId(5);
        outerBrowserButton.setOnClickListener(this.navClickListener);
        
        // 退出
        final ImageView exitButton = new ImageView(this );
        exitButton.setImageDrawable(exitDrawable);
        exitButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        exitButton.setLayoutParams(exitLayout);
        exitButton.setId(3);
        exitButton.setOnClickListener(this.navClickListener);

        toolbar.addView(backButton);
        toolbar.addView(forwardButton);
        toolbar.addView(refreshButton);
        toolbar.addView(outerBrowserButton);
        toolbar.addView(exitButton);

        this.backButton = backButton;
        this.forwardButton = forwardButton;
        this.toolbar = toolbar;
        final RelativeLayout.LayoutParams toolbarLayout = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, toolbarHeight);
        toolbarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.toolbar.setLayoutParams(toolbarLayout);

        // Children are drawn in the order added, so the progress bar, added last, lies over the
        // top edge of the page.
        this.rootLayout.addView(this.webView);
        this.rootLayout.addView(this.toolbar);
        if (loadsProgressBar) {
            this.rootLayout.addView(this.progressBar);
        }
        // Hiding the status bar is opt-in: it happens only when the "statusBar" extra is false.
        if (!loadsStatusBar) {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The toolbar is always built; a non-closeable browser just hides it, and its height is
        // already 0.
        if (!closeable) {
            this.toolbar.setVisibility(View.GONE);
        }

        // The window, root and page backgrounds are all cleared so that the translucent theme set
        // before super.onCreate shows through.
        if (transparent) {
            this.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            this.rootLayout.setBackgroundColor(Color.TRANSPARENT);
            this.webView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Orientation is locked only when the caller passed a specific value.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            this.setRequestedOrientation(orientation);
        }

        this.setContentView(this.rootLayout);
        // A missing or invalid url fails isValidUrl, so a fixed default page is loaded instead.
        final String realUrl = URLUtil.isValidUrl(url) ? url
                : "http://www.homepage.example";
        this.webView.loadUrl(realUrl);
    }

    /**
     * 回显
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent intent) {
        // A result is used only for this request code while a callback is pending. A cancelled
        // pick, or one that returns no Intent, passes null to the page.
        if (requestCode == 520 && this.filePathCallback != null) {
            Uri result = intent != null && resultCode == RESULT_OK ? intent
                    .getData() : null;
            this.filePathCallback.onReceiveValue(result);
            // Clearing the callback lets the next chooser request install a fresh one.
            WQBrowser.this.filePathCallback = null;
        }
    }

    /**
     * 监听
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            switch (v.getId()) {
                case 1:
                    if (WQBrowser.this.webView.canGoBack()) {
                        WQBrowser.this.webView.goBack();
                    }
                    break;
                case 2:
                    if (WQBrowser.this.webView.canGoForward()) {
                        WQBrowser.this.webView.goForward();
                    }
                    break;
                case 3:
                    WQBrowser.this.finish();
                    break;
                case 4:
                    // Reload applies to the current page only; it does not touch the history used
                    // by back and forward.
                    WQBrowser.this.webView.reload();
                    break;
                case 5:
                	// The current page opens in an outside app only when its URL is valid, so a
                	// null URL before the first load does nothing.
                	String url = WQBrowser.this.webView.getUrl();
                	if(URLUtil.isValidUrl(url)) {
                		Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                		WQBrowser.this.startActivity(it);
                	}
            }
        }
    };

    /**
     * 返回键时网页后退
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        // The back key first walks the page history and only falls through to the default
        // behaviour, which closes the activity, when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 完成
     */
    public static void finishBrowser() {
        // Only the most recently created browser is finished; clearing the reference makes a
        // second call a no-op.
        if (instance != null) {
            instance.finish();
            instance = null;
        }
    }

}
