/*
 * Robolectric tests for the WQAdView banner and its ad wall. Each test builds views in a fresh
 * activity and drives them the way the page would, by calling the page's JavaScript bridge or
 * advancing the main looper's clock. A listener records every callback in order into the shared
 * events list. Permissions must be granted before init, or init returns false without adding its
 * page. The main looper must be idled after each bridge call, or the work the view posted never
 * runs. ZipAdTest reuses grantAdPermissions and pageEvent for the interstitial and splash views.
 */
package com.bravator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WQAdViewTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own activity and an empty
     * events list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    /**
     * Grants exactly the four permissions that init checks for; a test that skips this call sees
     * init fail.
     */
    static void grantAdPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Hands an event code to the ad page's bridge, as the page does. */
    static void pageEvent(final AdWebView page, final int what) {
        ((AdWebView.PageBridge) shadowOf(page).getJavascriptInterface("WQAdViewBridge")).onAdEvent(what);
        // Idles the main looper so that anything the bridge call posted there has run before the
        // caller asserts on the events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The listener appends one word per callback, so a test can compare the whole ordered history
     * with a single list equality.
     */
    private WQAdView banner() {
        final WQAdView adView = new WQAdView(this.activity);
        adView.setAdEventListener(new WQAdEventListener() {
            @Override
            public void onWQAdReceived(final WQAdView view) {
                WQAdViewTest.this.events.add("received");
            }

            @Override
            public void onWQAdFailed(final WQAdView view) {
                WQAdViewTest.this.events.add("failed");
            }

            @Override
            public void onWQAdDismiss(final WQAdView view) {
                WQAdViewTest.this.events.add("dismissed");
            }
        });
        return adView;
    }

    @Test
    public void bannerLoadsItsPageAndReportsThePageEvents() {
        grantAdPermissions();
        final WQAdView adView = this.banner();
        this.activity.setContentView(adView);

        // A successful init loads the banner page with the slot, the key, a source value and the
        // app's package as query parameters.
        assertTrue(adView.init("slot1", "key1"));
        final String url = shadowOf(adView.getAdView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://sdk.portal.example/client/client.html?"));
        assertTrue(url, url.contains("slot=slot1") && url.contains("key=key1")
                && url.contains("source=BRAVATOR") && url.contains("pkg=org.drarafen"));

        // The assertion below shows how each code maps to a callback: 1002 gives received, 1003
        // gives failed and 1007 gives dismissed, each reported in the order sent.
        pageEvent(adView.getAdView(), 1002);
        pageEvent(adView.getAdView(), 1003);
        pageEvent(adView.getAdView(), 1007);
        assertEquals(List.of("received", "failed", "dismissed"), this.events);

        // closeAdView hides both the wrapper and its inner web view, and reports a dismissal
        // again, which becomes the fourth recorded event.
        adView.closeAdView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adView.getVisibility());
        assertEquals(View.GONE, adView.getAdView().getVisibility());
        assertEquals("dismissed", this.events.get(3));

        // showAdView makes both views visible again; both must be checked, because a visible
        // wrapper around a hidden page would still show nothing.
        adView.showAdView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(View.VISIBLE, adView.getAdView().getVisibility());
    }

    @Test
    public void initWithoutThePermissionsFailsWithALogLine() {
        // No permissions are granted here, so init returns false, adds no child view and writes
        // its message as the first line under the AdSdk tag.
        final WQAdView adView = this.banner();
        assertFalse(adView.init("slot1", "key1"));
        assertEquals(0, adView.getChildCount());
        assertTrue(ShadowLog.getLogsForTag("AdSdk").get(0).msg.startsWith("Please set the permissions"));
    }

    @Test
    public void refreshReloadsWhileRefreshableOnScreenAndNotCovered() {
        grantAdPermissions();
        // The root gives the banner a fixed height of 100, so the cover added later, at height 50,
        // overlaps its top half.
        final FrameLayout root = new FrameLayout(this.activity);
        final WQAdView adView = this.banner();
        root.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        this.activity.setContentView(root);
        adView.init("slot1", "key1");
        final ShadowWebView page = shadowOf(adView.getAdView());

        // While the banner is not refreshable, 31 seconds pass without any reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, page.getReloadInvocations());

        adView.setRefreshable(true);
        // Once refreshable, the same 31 seconds give exactly one reload, so at most one refresh
        // tick falls within each step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, page.getReloadInvocations());

        final View cover = new View(this.activity);
        // Added after the banner in the FrameLayout, the cover is drawn on top of it, so the
        // covered banner skips its refresh and the count stays at 1.
        root.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, page.getReloadInvocations());

        root.removeView(cover);
        // With the cover removed but refreshing switched off, the count still stays at 1, which
        // shows that setRefreshable(false) stops the timer.
        adView.setRefreshable(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void adWallOpensTheWallPageOnlyWithANetwork() {
        // openAdWall starts WQBrowser with closeable set to false; the URL carries ac=40 and the
        // slot, but no source parameter, unlike the banner's URL.
        WQAdView.openAdWall(this.activity, "slot1", "key1");
        final Intent intent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(WQBrowser.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("closeable", true));
        final String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith("http://sdk.portal.example/client/client.html?")
                && url.contains("ac=40") && url.contains("slot=slot1") && !url.contains("source="));

        final ConnectivityManager manager = (ConnectivityManager) this.activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as having no connection, so openAdWall starts no activity
        // and logs instead.
        shadowOf(manager).setActiveNetworkInfo(null);
        WQAdView.openAdWall(this.activity, "slot1", "key1");
        assertNull(shadowOf(this.activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("AdSdk").get(0).msg.startsWith("Can not open"));
    }
}
