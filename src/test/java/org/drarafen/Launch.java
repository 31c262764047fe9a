/*
 * Starts ViewActivity as the system would and prints to standard output what the screen shows, for
 * inspection by hand. It asserts nothing beyond the casts and lookups succeeding: it prints the
 * six exercise texts in order, then the video URI, then the URL of the banner page.
 */
package org.drarafen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravator.sdk.WQAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would: grants the manifest's permissions, launches ViewActivity with
 * the "index" extra from -Dindex (0 when absent) and prints what the screen shows. Run it with
 * mvn -q test -Dtest=Launch -Dindex=N.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// Uses the manifest's own permission list, so the banner's init succeeds and its page URL
		// has something to print.
		ViewActivityTest.grantManifestPermissions();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class);
		// A non-numeric index property makes Integer.parseInt throw a NumberFormatException before
		// the activity is built.
		intent.putExtra("index", Integer.parseInt(System.getProperty("index", "0")));
		ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
		// Idles the main looper so that work the activity posted during setup has run before
		// anything is printed.
		shadowOf(Looper.getMainLooper()).idle();

		for (int id : new int[] { R.id.txt_title, R.id.txt_importtant, R.id.txt_begin, R.id.txt_end,
				R.id.txt_act, R.id.txt_jin }) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
		System.out.println("video: "
				+ shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString());
		ViewGroup content = activity.findViewById(R.id.contentLayout);
		// The banner is the last child of contentLayout, and its first child is the web view whose
		// URL is printed.
		WQAdView banner = (WQAdView) content.getChildAt(content.getChildCount() - 1);
		System.out.println("banner: " + shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl());
	}
}
