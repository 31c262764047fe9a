/*
 * Tests ViewActivity. The index extra chooses the title, five labelled exercise texts and a raw
 * video that loops; a full-width banner is added to contentLayout; and an interstitial request is
 * retried on failure only until an ad has been received. Permissions are granted from the manifest
 * before every test. The interstitial's calls are observed as messages logged under the Ads tag.
 */
package org.drarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravator.sdk.WQAdView;
import com.google.ads.AdRequest.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {

	@Before
	public void grantPermissions() throws Exception {
		grantManifestPermissions();
	}

	/** Grants the manifest's permissions, as the installer does. */
	static void grantManifestPermissions() throws Exception {
		// Reads the requested permissions from the package info, so the granted list always
		// follows the manifest.
		String[] permissions = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("org.drarafen", PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/**
	 * A null index leaves the extra out entirely, which lets a test check the activity's default.
	 */
	private static ActivityController<ViewActivity> build(Integer index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class);
		if (index != null) {
			intent.putExtra("index", index);
		}
		return Robolectric.buildActivity(ViewActivity.class, intent);
	}

	private static String text(ViewActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheExerciseOfTheIndexAndLoopsItsVideo() {
		ViewActivity activity = build(2).setup().get();

		assertEquals(Consttext.titles[2], text(activity, R.id.txt_title));
		// For index 2, the five labelled texts are exerciseTexts[13] through [17], each after its
		// own Chinese label.
		assertEquals("重要锻炼部位：" + Consttext.exerciseTexts[13], text(activity, R.id.txt_importtant));
		assertEquals("开始位置：" + Consttext.exerciseTexts[14], text(activity, R.id.txt_begin));
		assertEquals("结束位置：" + Consttext.exerciseTexts[15], text(activity, R.id.txt_end));
		assertEquals("训练要点：" + Consttext.exerciseTexts[16], text(activity, R.id.txt_act));
		assertEquals("辅助锻炼部位：" + Consttext.exerciseTexts[17], text(activity, R.id.txt_jin));
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
		// The video URI names a raw resource by numeric id: index 0 gives 2131034112, index 2
		// gives that id plus 2 and index 29 gives it plus 29, so the id is index 0's id plus the
		// index.
		assertEquals("android.resource://org.drarafen/2131034114", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		((VideoView) activity.findViewById(R.id.videoView)).pause();
		// Completion after a pause puts the video back in the START state, so the video loops.
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void videoIdFollowsTheIndexWhichDefaultsToZero() {
		ViewActivity first = build(null).setup().get();
		assertEquals(Consttext.titles[0], text(first, R.id.txt_title));
		assertEquals("android.resource://org.drarafen/2131034112",
				shadowOf((VideoView) first.findViewById(R.id.videoView)).getVideoURIString());

		ViewActivity last = build(29).setup().get();
		assertEquals(Consttext.titles[29], text(last, R.id.txt_title));
		assertEquals("android.resource://org.drarafen/2131034141",
				shadowOf((VideoView) last.findViewById(R.id.videoView)).getVideoURIString());
		// The id for the last index resolves to a non-empty raw file, so the index offset stays
		// within the app's resources.
		assertTrue(last.getResources().openRawResourceFd(2131034141).getLength() > 0);
	}

	@Test
	public void bannerIsAddedAcrossContentLayoutAndRequestsItsPage() {
		ViewActivity activity = build(0).setup().get();
		ViewGroup content = activity.findViewById(R.id.contentLayout);

		WQAdView banner = (WQAdView) content.getChildAt(content.getChildCount() - 1);
		// The banner is the last child of contentLayout and spans its full width; its page URL
		// carries the slot and key values the activity passes.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
		ShadowWebView page = shadowOf((android.webkit.WebView) banner.getChildAt(0));
		assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl()
				.startsWith("http://sdk.portal.example/client/client.html?"));
		assertTrue(page.getLastLoadedUrl().contains("slot=YOUR_WQ_APP_ID"));
		assertTrue(page.getLastLoadedUrl().contains("key=YOUR_WQ_APP_SECRET"));
	}

	@Test
	public void interstitialIsShownOnReceiptAndReloadedOnlyUntilThen() {
		ShadowLog.clear();
		// Only create runs here, and it already requests the interstitial once.
		ViewActivity activity = build(0).create().get();
		assertEquals(List.of("loadAd"), adCalls());

		// A failure before any ad was received asks again.
		activity.onFailedToReceiveAd(null, ErrorCode.NO_FILL);
		assertEquals(List.of("loadAd", "loadAd"), adCalls());

		// Idling runs the work posted to the main looper, after which the third logged call is
		// show.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("show", adCalls().get(2));

		// Once one was received, a failure asks no more.
		int calls = adCalls().size();
		// After an ad was received, a failure adds no new call.
		activity.onFailedToReceiveAd(null, ErrorCode.NO_FILL);
		assertEquals(calls, adCalls().size());
	}

	/**
	 * Returns the messages logged under the Ads tag in order; the log is cleared at the start of
	 * the test, so only that test's calls count.
	 */
	private static List<String> adCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
			calls.add(item.msg);
		}
		return calls;
	}
}
