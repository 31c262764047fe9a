/*
 * Drives a zip-packaged HTML ad inside a WebView and exposes the Java side of it to page script.
 * The constructor attaches the view, registers itself and three key-value stores as JavaScript
 * bridges, then runs the "update" action. Every action goes through runAction, which does one of
 * three things: it calls BravaTorAdAction in the loaded control page, queues the call in
 * pendingScript while that page loads, or loads client.html. When client.html is absent, runAction
 * starts a JsUpdateTask to download it. The page then calls back onJSLoad to flush the queue, and
 * uses the bridge methods to build paths, fetch and unzip ad archives, and filter stored ads.
 */
package com.bravator.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.bravator.sdk.core.AdController;
import com.bravator.sdk.core.AdRequestInfo;
import com.bravator.sdk.core.AdStore;
import com.bravator.sdk.core.KeyValueStore;
import com.bravator.sdk.core.LocalStore;
import com.bravator.sdk.core.util.AdUtils;
import com.bravator.sdk.core.util.WqHttpClient;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class ZipAd extends AdController {

    public static final String TAG = "ZipAd";

    /**
     * Ad type values are also indexes into ZIPJS_VERSIONCODE_KEYS, ZIPJS_UPDATE_URLS and
     * ZIP_FOLDER_PATHS, so 0 means splash and 1 interstitial; any other type makes those lookups
     * throw ArrayIndexOutOfBoundsException.
     */
    public static final int ADTYPE_SPLASH = 0;
    public static final int ZIPAD_TYPE_SPLASH = 0;

    public static final int ADTYPE_INTERSTITIAL = 1;
    public static final int ZIPAD_TYPE_INTERSITIAL = 1;

    /**
     * prefStore keys holding the installed control page version for each ad type; JsUpdateTask
     * reads the value as "vc" and overwrites it after a successful update.
     */
    public static final String[] ZIPJS_VERSIONCODE_KEYS = new String[]{"WQSplash_JS_VersionCode", "WQIntersitial_JS_VersionCode"};
    /**
     * Both types use the same endpoint; JsUpdateTask tells them apart by adding the type as a
     * "type" request parameter.
     */
    public static final String[] ZIPJS_UPDATE_URLS = new String[]{
            "http://sdk.adservice.example/update_js/updatejs.php",
            "http://sdk.adservice.example/update_js/updatejs.php"};

    // indexed by ad type
    public static final String[] ZIP_FOLDER_PATHS = new String[]{AdUtils.SPLASH_ZIP_FOLDER, AdUtils.INTERSTITIAL_ZIP_FOLDER};

    /**
     * UNKNOWN until runAction loads client.html, LOADING until the page calls onJSLoad, LOADED
     * afterwards; nothing here moves the state back.
     */
    private enum AdState {
        UNKNOWN,
        LOADING,
        LOADED
    }

    private Context context;
    private WQAdView webView;
    private AdWebView webController;

    private AdRequestInfo requestInfo;

    private Thread downloadThread = null;
    private int adType = ADTYPE_SPLASH;  //default splash
    private WQAdMode adMode = WQAdMode.EMBEDDED;
    private final AtomicBoolean updatingJs = new AtomicBoolean(false);
    /**
     * Set while an unZipHttpFileThread download runs; load() and further threaded downloads return
     * early until its finally block clears it.
     */
    private boolean loadingAd = false;
    /**
     * When true, isAdValid reads view limits from viewConfig by ad id and ad group; when false it
     * reads them from each ad's own JSON.
     */
    private boolean globalLimit = true;

    private AdState state = AdState.UNKNOWN;
    /**
     * Queued calls are joined with leading semicolons, e.g.
     * ";BravaTorAdAction("show");BravaTorAdAction("get");", and run as one script by onJSLoad.
     */
    private String pendingScript = "";

    private AdStore adStore;
    private KeyValueStore prefStore;

    private String accountKey, accountSecret;

    private KeyValueStore adStorePrefs;
    private LocalStore viewConfig;
    private LocalStore timeStore;

    public ZipAd(Context context, WQAdView view, int type, WQAdMode mode, String accountKey, String accountSecret) {
        this.context = context;
        this.webView = view;
        // Popup mode needs an Activity context, or the cast throws ClassCastException; the view
        // fills the content frame and stays GONE until the page shows it.
        if (mode == WQAdMode.POPUP) {
            Activity activity = (Activity) context;
            FrameLayout content = activity.findViewById(android.R.id.content);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // fixed id so that a previously added popup view is found and replaced
            View lastView = content.findViewById(520001);
            if (null != lastView) {
                content.removeView(lastView);
            }
            view.setId(520001);
            content.addView(view, params);
            view.setVisibility(View.GONE);
        }
        this.webController = webView.getAdView();
        // Page script reaches this object under this name; the store bridges added below give it
        // direct access to ad data, view limits and URL times.
        webController.addJavascriptInterface(this, "WQZipAdControllerBridge");

        adStore = new AdStore(context);
        prefStore = new KeyValueStore(context);

        requestInfo = new AdRequestInfo(context);
        requestInfo.setAdSlotAccountKey(accountKey, accountSecret);

        this.adType = type;
        this.adMode = mode;
        this.accountKey = accountKey;
        this.accountSecret = accountSecret;

        // Stored ads are kept per account, so two slots with different keys never see each other's
        // ad list.
        this.adStorePrefs = new KeyValueStore(context, "adstore-" + this.accountKey);
        this.viewConfig = new LocalStore(context, "view.config");
        this.timeStore = new LocalStore(context, "time.store");

        webController.addJavascriptInterface(this.adStorePrefs, "WQAdStoreControllerBridge");
        webController.addJavascriptInterface(this.viewConfig, "WQLimitViewControllerBridge");
        webController.addJavascriptInterface(this.timeStore, "WQAdUrlTimeControllerBridge");

        // The first action starts control page loading, so a later show() or get() is usually
        // queued or sent to the page rather than reloading it.
        runAction("update");
    }

    @Override
    protected final void show() {
        runAction("show");
    }

    @Override
    protected final void load() {
        if (loadingAd) {
            Log.e("BravaTor", "AD is already loading.");
            return;
        }
        // Downloads are turned back on before "get" and turned off by hide().
        adStore.setDownloadEnabled(true);
        runAction("get");
    }

    @Override
    protected final void hide() {
        adStore.setDownloadEnabled(false);
    }

    @JavascriptInterface
    public final void onJSLoad() {
        // on the UI thread, where runAction queues into pendingScript
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // Runs on the UI thread like runAction, so state and pendingScript change on one
                // thread and no queued action is lost between the flush and the reset.
                state = AdState.LOADED;
                webController.runJavaScript(pendingScript);
                pendingScript = "";
            }
        });
    }

    @JavascriptInterface
    public final boolean isGlobalLimit() {
        return this.globalLimit;
    }

    @JavascriptInterface
    public final void setGlobalLimit(boolean on) {
        globalLimit = on;
    }

    @JavascriptInterface
    public final String getZipFolder() {
        return ZIP_FOLDER_PATHS[adType];
    }

    /**
     * Builds, for example, "<zip folder>/ad_content/<AdUtils.toFolderName(adUrl)>", so each ad URL
     * unpacks into its own folder.
     */
    @JavascriptInterface
    public final String getZipAdFoler(String adUrl) {
        return getZipFolder() + File.separator + "ad_content" + File.separator + AdUtils.toFolderName(adUrl);
    }

    @JavascriptInterface
    public final String getAdHtmlPath(String adUrl) {
        return getZipAdFoler(adUrl) + File.separator + "index.html";
    }

    @JavascriptInterface
    public final String getCtrlHtmlFolder() {
        return getZipFolder() + File.separator + "js";
    }

    @JavascriptInterface
    public final String getCtrlHtmlPath() {
        return getCtrlHtmlFolder() + File.separator + "client.html";
    }

    /**
     * Takes the ad URL, not a path, and checks for that ad's index.html.
     */
    @JavascriptInterface
    public final boolean fileExists(String url) {
        return new File(getAdHtmlPath(url)).exists();
    }

    @JavascriptInterface
    public final void unZipHttpFileThread(final String zipUrl, final String callbackJS) {
        if (loadingAd) {
            return;
        }
        loadingAd = true;
        downloadThread = new Thread() {
            @Override
            public final void run() {
                boolean success;
                String retMsg;
                try {
                    Object[] result = unZipAd(zipUrl);
                    success = (Boolean) result[0];
                    retMsg = String.valueOf(result[1]);
                    String ret = callbackJS + "(" + success + ", \"" + retMsg + "\")";
                    if (null != webController) {
                        webController.runJavaScript(ret);
                    }
                } catch (Exception e) {
                } finally {
                    loadingAd = false;
                    downloadThread = null;
                }
            }
        };
        downloadThread.start();
    }

    @JavascriptInterface
    public final String unZipHttpFile(String zipUrl) {
        Object[] result = unZipAd(zipUrl);
        boolean success = (Boolean) result[0];
        String retMsg = String.valueOf(result[1]);
        return success + ":" + retMsg;
    }

    @JavascriptInterface
    public final boolean unZipLocalFile(String zipPath, String destFolder) {
        try {
            // only into this ad type's own folder
            String root = new File(getZipFolder()).getCanonicalPath() + File.separator;
            if (!(new File(destFolder).getCanonicalPath() + File.separator).startsWith(root)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return AdUtils.unZip(zipPath, destFolder);
    }

    @JavascriptInterface
    public final boolean isZipAdReady() {
        boolean js_exist, ad_valid;
        try {
            js_exist = isCtrlHtmlReady();
            ad_valid = js_exist && isAdValid(false);
            if (!js_exist) {
                checkForUpdatingJS(false, "");
            }
        } catch (Exception e) {
            ad_valid = false;
        }
        return ad_valid;
    }

    @JavascriptInterface
    public final boolean isAdValid(boolean checkAll) {
        boolean adlist_valid = false;

        try {
            boolean dailyViewable = isDailyViewable(accountKey);
            if (!dailyViewable && !checkAll) {
                return false;
            }

            Map<String, String> adMap = adStorePrefs.getItemMap();
            for (String key : adMap.keySet()) {
                JSONObject adJson = new JSONObject(adMap.get(key));

                String adGroupId = AdUtils.getValue(adJson, "adgroup_id") + "";
                // Query strings are dropped so the same ad with different parameters maps to one
                // folder.
                String url = AdUtils.getString(adJson, "url").split("\\?")[0];
                
                String adPath = getAdHtmlPath(url);

                long startDate = AdUtils.parseLong(AdUtils.getString(adJson, "start_date"));
                long endDate = AdUtils.parseLong(AdUtils.getString(adJson, "end_date"));

                long startTime = AdUtils.parseLong(AdUtils.getString(adJson, "start_time"));
                long endTime = AdUtils.parseLong(AdUtils.getString(adJson, "end_time"));

                double limitView_adId = globalLimit ? AdUtils.parseDouble(viewConfig.getItem("adId-" + key)) : AdUtils.getDouble(adJson, "limit_view");
                double limitView_adGroup = globalLimit ? AdUtils.parseDouble(viewConfig.getItem("adGroup-" + adGroupId)) : AdUtils.getDouble(adJson, "adgroup_limit_view");
                double adLimitWeight = AdUtils.getDouble(adJson, "ad_limit_weight");

                long currentDate = AdUtils.formatNow(3);
                long currentTime = AdUtils.formatNow(2);

                boolean adFileExists = new File(adPath).exists();
                boolean betweenDate = startDate <= currentDate && currentDate <= endDate;
                boolean betweenTime = startTime <= currentTime && currentTime <= endTime;
                // A limit of -1 means unlimited; otherwise the remaining limit must reach the ad's
                // weight. For example, limit 3 with weight 1 passes, while limit 0.5 with weight 1
                // fails.
                boolean viewAvailable_adId = limitView_adId >= adLimitWeight || limitView_adId == -1;
                boolean viewAvailable_adGroup = limitView_adGroup >= adLimitWeight || limitView_adGroup == -1;

                boolean valid = dailyViewable && adFileExists && betweenDate && betweenTime && viewAvailable_adId && viewAvailable_adGroup;
                adlist_valid = adlist_valid || valid;

                // Entries are deleted for a missing ad file, a date outside the range, or an
                // exhausted view limit; being outside the time-of-day window only skips the ad and
                // keeps it.
                boolean removeAdJson = !fileExists(url) || !betweenDate || !(viewAvailable_adGroup && viewAvailable_adId);
                if (removeAdJson) {
                    adStorePrefs.removeItem(key);
                }
                if (valid && !checkAll) {
                    break;
                }
            }
        } catch (Exception e) {
        }

        return adlist_valid;
    }

    @JavascriptInterface
    public final boolean isDailyViewable(String adSlot) {
        boolean bDailyViewable = true;
        try {
            JSONObject dailyLimitJson = new JSONObject(prefStore.getItem("daily_view_limit"));
            JSONObject dailySumJson = new JSONObject(prefStore.getItem("daily_view_sum"));

            double dailyLimit = AdUtils.getDouble(dailyLimitJson, adSlot);
            double dailySum = 0l;
            if (AdUtils.getString(dailySumJson, "date").equals(String.valueOf(AdUtils.formatNow(3)))) {
                dailySum = AdUtils.getDouble(dailySumJson, adSlot);
            } else {
                prefStore.setItem("daily_view_sum", "{}");
            }

            bDailyViewable = dailyLimit > 0 ? (dailySum < dailyLimit) : true;
        } catch (Exception e) {
        }
        return bDailyViewable;
    }

    @JavascriptInterface
    public final void removeInvalidAd(final String url) {
        new Thread() {
            public void run() {
                adStore.deleteDir(getZipAdFoler(url));
            }
        }.start();
    }

    @JavascriptInterface
    public final void checkForUpdatingJS(final boolean exists, final String type) {
        // Only one update task runs at a time; a second call while one is active returns without
        // queueing its action.
        if (!updatingJs.compareAndSet(false, true)) {
            return;
        }
        new JsUpdateTask(exists, type).start();
    }

    @JavascriptInterface
    public final boolean updatingJS(String zipUrl, boolean exists) {
        boolean success = false;

        // Downloads into the cache only when the URL is not cached yet, then unzips into the js
        // folder, replacing the control page.
        if (success = adStore.isFileCached(zipUrl) ? true : adStore.writeCache(zipUrl)) {
            String unZipfilePath = adStore.readCache(zipUrl);
            String destFolder = getCtrlHtmlFolder();
            success = AdUtils.unZip(unZipfilePath, destFolder);
        }

        return success;
    }

    @JavascriptInterface
    public final String getAdType() {
        return adType + "";
    }

    @JavascriptInterface
    public final String getAdMode() {
        return adMode.toString();
    }

    protected final void runAction(final String action) {
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (state == AdState.LOADED) {
                    String js = "BravaTorAdAction(\"" + action + "\");";
                    webController.runJavaScript(js);
                } else if (state == AdState.LOADING) {
                    // queued until the control page reports it has loaded
                    String js = "BravaTorAdAction(\"" + action + "\");";
                    pendingScript += ";" + js;
                } else {
                    // If client.html is missing, the action is handed to the update task, which
                    // reruns it only if state is still UNKNOWN.
                    if (!isCtrlHtmlReady()) {
                        checkForUpdatingJS(false, action);
                        return;
                    }
                    String path = "file://" + getCtrlHtmlPath() + "?type=" + action;
                    webView.loadAd(path);
                    state = AdState.LOADING;
                }
            }
        });
    }

    final class JsUpdateTask extends Thread {
        boolean exists;
        String type;

        public JsUpdateTask(boolean exists, String type) {
            this.exists = exists;
            this.type = type;
        }

        @Override
        public final void run() {
            boolean isExpired;
            String downloadUrl;
            try {
                String versionCodeKey = ZIPJS_VERSIONCODE_KEYS[adType];
                String localVer = prefStore.getItem(versionCodeKey);

                JSONObject params = new JSONObject();
                try {
                    // If the request info is not valid JSON, the parameters stay empty and the
                    // check is sent without type or vc.
                    params = new JSONObject(requestInfo.getReqInfosString());
                    params.put("type", adType + "");
                    params.put("vc", localVer);
                } catch (JSONException e) {
                }

                String updateUrl = ZIPJS_UPDATE_URLS[adType];
                String checkUpdateUrl = AdUtils.buildUrl(updateUrl, params);
                String json = WqHttpClient.doGet(checkUpdateUrl);

                JSONObject jsonObject = new JSONObject(json);
                String latestVer = jsonObject.getString("version");
                downloadUrl = jsonObject.getString("url");

                // The numeric versions decide expiry, e.g. local "3" and latest "5" give 2 > 0, so
                // the package is replaced.
                isExpired = AdUtils.parseLong(latestVer) - AdUtils.parseLong(localVer) > 0;
                // A missing control page forces the download whatever the versions say; the
                // version is saved only after a successful unzip.
                if ((!exists || isExpired) && updatingJS(downloadUrl, exists)) {
                    prefStore.setItem(versionCodeKey, latestVer);
                    if (state == AdState.UNKNOWN) {
                        runAction(type);
                    }
                }
            } catch (Exception e) {
            }
            // Runs after the catch as well, so a failed check never blocks later update requests.
            updatingJs.set(false);
        }
    }

    private boolean isCtrlHtmlReady() {
        return new File(getCtrlHtmlPath()).exists();
    }

    /**
     * Synchronized so that threaded and blocking calls unzip one archive at a time.
     */
    private synchronized Object[] unZipAd(String zipUrl) {
        boolean success = false;
        String retMsg = "";
        try {
            success = adStore.isFileCached(zipUrl) ? true : adStore.writeCache(zipUrl);
            if (success) {
            	String unZipfilePath = adStore.readCache(zipUrl);
                success = AdUtils.unZip(unZipfilePath, getZipAdFoler(zipUrl));
            }
            retMsg = success ? getAdHtmlPath(zipUrl) : "unZip failed.";
        } catch (Exception e) {
            success = false;
            retMsg = e.getMessage() + "";
        }
        return new Object[]{success, retMsg};
    }
}
