/*
 * Tests the interstitial and splash views and the ZipAd bridge. Before each test, two one-file
 * zips are served from a temporary folder by AdServer, and HTTP is routed to that server through
 * the proxy system properties. Setup also grants permissions and deletes both SDK zip folders, so
 * no unpacked files survive from an earlier test. Each view fetches its control page through an
 * update check and loads it from its zip folder; tests wait for that load, then act as the page by
 * calling the ZipAd, ad-list and view-count bridges. The on-disk folders and the KeyValueStore are
 * shared by the views and the tests.
 */
package com.bravator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bravator.sdk.core.AdStore;
import com.bravator.sdk.core.KeyValueStore;
import com.bravator.sdk.core.LocalStore;
import com.bravator.sdk.core.util.AdUtils;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The interstitial and splash views and the ZipAd bridge, against the ad server stand-in. No page
 * script runs here, so the tests call the bridges as the control page would.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipAdTest {
    /**
     * Every ad entry built by ad() points at this zip, with an extra query added, and the server
     * answers it with ad.zip.
     */
    private static final String AD_URL = "http://sdk.adservice.example/ad.zip";

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    private AdServer server;

    @Before
    public void startAdServer() throws Exception {
        // client.zip holds the control page and ad.zip holds an ad's index.html.
        zip(new File(this.served.getRoot(), "client.zip"), "client.html");
        zip(new File(this.served.getRoot(), "ad.zip"), "index.html");
        this.server = new AdServer(this.served.getRoot());
        // Java's HTTP stack sends plain http requests to this proxy whatever host the URL names,
        // so every fetch reaches the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getPort()));
        WQAdViewTest.grantAdPermissions();
        // Removing both folders means awaitControlPage can only succeed after this test's own
        // update check has run.
        new AdStore(this.activity).deleteDir(AdUtils.SPLASH_ZIP_FOLDER);
        new AdStore(this.activity).deleteDir(AdUtils.INTERSTITIAL_ZIP_FOLDER);
    }

    @After
    public void stopAdServer() {
        // Cleared so that later test classes in the same JVM do not send their requests to a
        // closed server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        this.server.close();
    }

    /**
     * Each archive holds one entry, whose content is the entry name wrapped in html tags.
     */
    private static void zip(final File file, final String entry) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(("<html>" + entry + "</html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Polls up to 400 times at 25 ms intervals, about ten seconds, and idles the main looper each
     * round so posted callbacks can change the condition; the final assert fails the test if the
     * condition never became true.
     */
    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String lastScript(final WQAdView view) {
        // Idles first, so that scripts posted to the main thread have been evaluated before the
        // last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view.getAdView()).getLastEvaluatedJavascript();
    }

    private static ZipAd bridge(final WQAdView view) {
        return (ZipAd) shadowOf(view.getAdView()).getJavascriptInterface("WQZipAdControllerBridge");
    }

    /** The ad list that ZipAd hands to its page. */
    private static KeyValueStore adList(final WQAdView view) {
        return (KeyValueStore) shadowOf(view.getAdView()).getJavascriptInterface("WQAdStoreControllerBridge");
    }

    /** Waits until the control page, fetched through the update check, is loaded in the view. */
    private static void awaitControlPage(final WQAdView view, final String folder) throws Exception {
        // This URL appears only once the update check has fetched and unpacked client.zip into the
        // folder and loaded the page from it.
        final String page = "file://" + folder + "/js/client.html?type=update";
        waitFor(() -> page.equals(shadowOf(view.getAdView()).getLastLoadedUrl()));
    }

    /**
     * The view shares the test's events list; init succeeds because setup has already granted the
     * permissions.
     */
    private WQInterstitialAdView interstitial() throws Exception {
        final WQInterstitialAdView view = new WQInterstitialAdView(this.activity);
        view.setInterstitialAdListener(new WQInterstitialAdListener() {
            @Override
            public void onInterstitialAdRequestLoaded(final boolean success) {
                ZipAdTest.this.events.add("loaded " + success);
            }

            @Override
            public void onInterstitialAdPresent() {
                ZipAdTest.this.events.add("present");
            }

            @Override
            public void onInterstitialAdFailed() {
                ZipAdTest.this.events.add("failed");
            }

            @Override
            public void onInterstitialAdDismiss() {
                ZipAdTest.this.events.add("dismiss");
            }
        });
        this.activity.setContentView(view);
        assertTrue(view.init("slot1", "key1"));
        awaitControlPage(view, AdUtils.INTERSTITIAL_ZIP_FOLDER);
        return view;
    }

    /** An ad entry as the control page stores it. */
    private static String ad(final String dates, final String times, final int limitWeight) {
        // Splits each range at its dash: for example, ad("20000101-29991231", "0-235959", 0) gives
        // a start_date of 20000101, an end_date of 29991231, a start_time of 0, an end_time of
        // 235959 and an ad_limit_weight of 0.
        return "{\"adgroup_id\":\"g1\",\"url\":\"" + AD_URL + "?from=list\",\"start_date\":\""
                + dates.split("-")[0] + "\",\"end_date\":\"" + dates.split("-")[1]
                + "\",\"start_time\":\"" + times.split("-")[0] + "\",\"end_time\":\""
                + times.split("-")[1] + "\",\"ad_limit_weight\":" + limitWeight + "}";
    }

    @Test
    public void interstitialRunsQueuedActionsAfterItsPageLoadsAndShowsAReadyAd() throws Exception {
        final WQInterstitialAdView view = this.interstitial();
        final ZipAd zipAd = bridge(view);

        // Before the page reports itself loaded, the action is held back and no script runs;
        // onJSLoad then runs the queued get action, which carries a leading semicolon.
        view.loadInterstitialAd();
        assertEquals(null, lastScript(view));
        zipAd.onJSLoad();
        assertEquals(";BravaTorAdAction(\"get\");", lastScript(view));

        // The ad becomes ready only once an unpacked zip and a list entry valid for today both
        // exist.
        assertFalse(view.isInterstitialAdReady());
        assertTrue(zipAd.unZipHttpFile(AD_URL).startsWith("true:"));
        adList(view).setItem("ad1", ad("20000101-29991231", "0-235959", 0));
        assertTrue(view.isInterstitialAdReady());
        // Showing after the page has loaded evaluates its script straight away, without the
        // leading semicolon.
        view.showInterstitialAd();
        assertEquals("BravaTorAdAction(\"show\");", lastScript(view));

        // For the interstitial, 1002 gives loaded true, 1008 gives present, 1003 gives failed and
        // 1007 gives dismiss, each in the order sent.
        WQAdViewTest.pageEvent(view.getAdView(), 1002);
        WQAdViewTest.pageEvent(view.getAdView(), 1008);
        WQAdViewTest.pageEvent(view.getAdView(), 1003);
        WQAdViewTest.pageEvent(view.getAdView(), 1007);
        assertEquals(List.of("loaded true", "present", "failed", "dismiss"), this.events);
    }

    @Test
    public void splashLoadsItsOwnControlPageAndReportsToItsListener() throws Exception {
        final WQSplashAdView view = new WQSplashAdView(this.activity);
        view.setSplashAdListener(new WQSplashAdListener() {
            @Override
            public void onSplashAdRequestLoaded(final boolean success) {
                ZipAdTest.this.events.add("loaded " + success);
            }

            @Override
            public void onSplashPresent() {
            }

            @Override
            public void onSplashAdRequestFailed() {
            }

            @Override
            public void onSplashDismiss() {
                ZipAdTest.this.events.add("dismiss");
            }
        });
        assertTrue(view.init("slot1", "key1"));
        awaitControlPage(view, AdUtils.SPLASH_ZIP_FOLDER);
        // The splash bridge reports its ad type as the string "0".
        assertEquals("0", bridge(view).getAdType());

        view.loadSplashAd();
        bridge(view).onJSLoad();
        assertEquals(";BravaTorAdAction(\"get\");", lastScript(view));
        // Nothing has been unpacked or listed in this test, so the splash ad is not ready.
        assertFalse(view.isSplashAdReady());

        // For the splash view, 1009 gives loaded true and 1005 gives dismiss.
        WQAdViewTest.pageEvent(view.getAdView(), 1009);
        WQAdViewTest.pageEvent(view.getAdView(), 1005);
        assertEquals(List.of("loaded true", "dismiss"), this.events);
    }

    @Test
    public void adZipsAreFetchedAndUnpackedAtOnceInAThreadOrFromAFile() throws Exception {
        final WQInterstitialAdView view = this.interstitial();
        final ZipAd zipAd = bridge(view);
        // The path of the index.html for this URL's zip is known before anything is fetched, so
        // the later checks can compare against it.
        final String index = zipAd.getAdHtmlPath(AD_URL);

        // The thread variant fetches the zip off the main thread and then calls the named script
        // function with true and the index path; the test therefore polls for that script instead
        // of checking at once.
        zipAd.unZipHttpFileThread(AD_URL, "adReady");
        waitFor(() -> ("adReady(true, \"" + index + "\")").equals(
                shadowOf(view.getAdView()).getLastEvaluatedJavascript()));
        assertTrue(new File(index).isFile());
        assertTrue(zipAd.fileExists(AD_URL));

        // The removal may finish later than the call returns, so the test waits for the ad's
        // folder to disappear.
        zipAd.removeInvalidAd(AD_URL);
        waitFor(() -> !new File(zipAd.getZipAdFoler(AD_URL)).exists());

        // The synchronous variant returns "true:" followed by the index path on success, and
        // "false:unZip failed." when the server has no such file.
        assertEquals("true:" + index, zipAd.unZipHttpFile(AD_URL));
        assertEquals("false:unZip failed.", zipAd.unZipHttpFile("http://sdk.adservice.example/none.zip"));

        final String local = zipAd.getZipFolder() + "/unpacked";
        // Unpacking a local zip works into a target inside the SDK's zip folder.
        assertTrue(zipAd.unZipLocalFile(this.served.getRoot() + "/client.zip", local));
        assertTrue(new File(local, "client.html").isFile());
        // nowhere outside the SDK's folder, such as the app's own files
        final File appFiles = this.activity.getFilesDir();
        // A target outside that folder is refused with false and nothing is written there; a
        // missing source zip also returns false.
        assertFalse(zipAd.unZipLocalFile(this.served.getRoot() + "/client.zip", appFiles.getPath()));
        assertFalse(new File(appFiles, "client.html").exists());
        assertFalse(zipAd.unZipLocalFile(this.served.getRoot() + "/none.zip", local));
    }

    @Test
    public void validityRulesCountKeepAndRemoveAds() throws Exception {
        final WQInterstitialAdView view = this.interstitial();
        final ZipAd zipAd = bridge(view);
        assertTrue(zipAd.unZipHttpFile(AD_URL).startsWith("true:"));
        final KeyValueStore ads = adList(view);
        final LocalStore views = (LocalStore) shadowOf(view.getAdView())
                .getJavascriptInterface("WQLimitViewControllerBridge");

        // The three entries fail in different ways: a time window of 240000 to 240001 that today's
        // times never reach, a date range that has already ended, and a limit weight of 2 with one
        // view already counted.
        ads.setItem("outOfTimes", ad("20000101-29991231", "240000-240001", 0));
        ads.setItem("outOfDates", ad("20000101-20000102", "0-235959", 0));
        ads.setItem("viewsSpent", ad("20000101-29991231", "0-235959", 2));
        views.setItem("adId-viewsSpent", "1");
        // No entry is valid, so the call returns false; the asserted key set shows that the ended
        // entry and the spent entry were deleted, while the out-of-hours entry was kept.
        assertFalse(zipAd.isAdValid(true));
        assertEquals(List.of("outOfTimes"), new ArrayList<>(ads.getItemMap().keySet()));

        ads.setItem("valid", ad("20000101-29991231", "0-235959", 2));
        // With the counters for both this ad and its group set to -1, the newly added valid entry
        // makes the zip ad ready.
        views.setItem("adId-valid", "-1");
        views.setItem("adGroup-g1", "-1");
        assertTrue(zipAd.isZipAdReady());

        // A reached daily limit stops every ad, and holds for the rest of the day.
        final KeyValueStore sdkStore = new KeyValueStore(this.activity);
        // The daily limit for slot1 is 3, and the sum dated today by AdUtils.formatNow is also 3.
        sdkStore.setItem("daily_view_limit", "{\"slot1\":3}");
        sdkStore.setItem("daily_view_sum", "{\"date\":\"" + AdUtils.formatNow(3) + "\",\"slot1\":3}");
        // Asked twice, the answer stays false, so a check does not reset or lower today's sum.
        assertFalse(zipAd.isZipAdReady());
        assertFalse(zipAd.isZipAdReady());
        // A sum dated on an earlier day no longer blocks the ad, and the check resets the stored
        // sum to an empty object.
        sdkStore.setItem("daily_view_sum", "{\"date\":\"20000101\",\"slot1\":3}");
        assertTrue(zipAd.isZipAdReady());
        assertEquals("{}", sdkStore.getItem("daily_view_sum"));
    }
}
