/*
 * Tests the WQBrowser activity, which is started with a url extra and a closeable extra. The page
 * helper finds the WebView as the first child of the first child of the content view, so any
 * change to that layout breaks every test here. Instead of loading real pages, the tests call the
 * installed WebViewClient and WebChromeClient directly and check the intents, downloads and loads
 * that result.
 */
package com.bravator.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WQBrowserTest {

    /**
     * setup runs the activity from creation through resume, so the page has already been asked to
     * load the url extra when this returns.
     */
    private static WQBrowser start(final String url, final boolean closeable) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), WQBrowser.class);
        intent.putExtra("url", url);
        intent.putExtra("closeable", closeable);
        return Robolectric.buildActivity(WQBrowser.class, intent).setup().get();
    }

    private static WebView page(final Activity browser) {
        final ViewGroup content = browser.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void loadsTheUrlExtraOrTheHomePage() {
        // A well-formed url extra is loaded as given, while a string that is not a URL falls back
        // to the home page.
        assertEquals("http://ads.example/page.html",
                shadowOf(page(start("http://ads.example/page.html", true))).getLastLoadedUrl());
        assertEquals("http://www.homepage.example",
                shadowOf(page(start("not a url", true))).getLastLoadedUrl());
    }

    @Test
    public void handsSystemLinksOnAndDownloadsApks() {
        final WQBrowser browser = start("http://ads.example/page.html", false);
        final WebView page = page(browser);
        final WebViewClient client = shadowOf(page).getWebViewClient();
        final ShadowActivity shadow = shadowOf(browser);

        // A tel link is handled by the client, which returns true and starts a dial intent; a
        // mailto link starts a view intent.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:10086"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(page, "mailto:a@ads.example");
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        // For an sms link, the query is removed from the data URI, and its body parameter is
        // percent-decoded into the sms_body extra, so hello%20there becomes hello there.
        client.shouldOverrideUrlLoading(page, "sms:10086?body=hello%20there");
        final Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:10086", sms.getDataString());
        assertEquals("hello there", sms.getStringExtra("sms_body"));

        // A path ending in .apk is treated as a download even when a query follows, and the
        // DownloadManager request keeps the full URL, query included.
        client.shouldOverrideUrlLoading(page, "http://ads.example/app.apk?from=ad");
        final DownloadManager downloads = (DownloadManager) browser
                .getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://ads.example/app.apk?from=ad",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // An ordinary http link is loaded in the same page rather than handed to another app.
        client.shouldOverrideUrlLoading(page, "http://ads.example/next.html");
        assertEquals("http://ads.example/next.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void toolbarRefreshesAndExits() {
        final WQBrowser browser = start("http://ads.example/page.html", true);
        // The toolbar buttons have the ids 4 and 3, set in code: 4 reloads the page once and 3
        // finishes the activity.
        browser.findViewById(4).performClick();
        assertEquals(1, shadowOf(page(browser)).getReloadInvocations());
        browser.findViewById(3).performClick();
        assertTrue(browser.isFinishing());

        final WQBrowser other = start("http://ads.example/page.html", false);
        // When closeable is false, the exit button's parent row is hidden, yet the static
        // finishBrowser can still finish the running browser.
        assertEquals(View.GONE, ((View) other.findViewById(3).getParent()).getVisibility());
        WQBrowser.finishBrowser();
        assertTrue(other.isFinishing());
    }

    @Test
    public void chosenFileReachesThePage() {
        final WQBrowser browser = start("http://ads.example/page.html", true);
        final WebView page = page(browser);
        final Uri[][] chosen = new Uri[1][];
        // The file chooser starts a GET_CONTENT intent for a result, and the data URI in the
        // returned intent reaches the page's callback as a one-element array.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(final Uri[] value) {
                chosen[0] = value;
            }
        }, null);

        final Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        final Uri file = Uri.parse("content://files/photo.png");
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] { file }, chosen[0]);
    }
}
