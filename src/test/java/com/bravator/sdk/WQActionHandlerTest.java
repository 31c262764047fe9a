/*
 * Robolectric tests that drive the media path as an ad page would: call playMedia on the bridge
 * registered in AdWebView, take the Intent it started, and launch WQActionHandler with it. They
 * check where the player is placed, whether the close button shows and works, that video plays
 * again after the activity comes back, and that finishing evaluates the page callback and clears
 * WQActionHandler.callback. Audio uses a ShadowMediaPlayer clip whose length decides when the
 * activity finishes.
 */
package com.bravator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WQActionHandlerTest {
    private static final String VIDEO = "http://ads.example/clip.mp4";
    /**
     * A plain set-up activity serves as the host context; its shadow records every activity
     * started from it.
     */
    private final Activity app = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Built with the host activity as context, so the bridge's startActivity is recorded on that
     * activity's shadow.
     */
    private final AdWebView page = new AdWebView(this.app);

    /** Calls the page bridge's play method, as the ad page does, and starts the asked activity. */
    private ActivityController<WQActionHandler> play(final String action, final boolean closeable,
                                                     final int width, final int height) {
        // Robolectric's WebView shadow keeps objects passed to addJavascriptInterface by name, so
        // the real bridge is called directly.
        final AdWebView.PageBridge bridge = (AdWebView.PageBridge) shadowOf(this.page)
                .getJavascriptInterface("WQAdViewBridge");
        // The callback name "adDone" and position (10, 20) are fixed; only action, closeable,
        // width and height vary between tests.
        bridge.playMedia(action, VIDEO, "adDone", closeable, 10, 20, width, height);
        final Intent intent = shadowOf(this.app).getNextStartedActivity();
        // setup runs create, start and resume, so playback has already begun when this returns.
        return Robolectric.buildActivity(WQActionHandler.class, intent).setup();
    }

    private static ViewGroup root(final Activity handler) {
        // The root is the first child of the content frame; tests expect the player at index 0 and
        // the close button at index 1.
        return (ViewGroup) ((ViewGroup) handler.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pageStartsTheVideoAtItsPlaceAndClosingCallsThePageBack() {
        final ActivityController<WQActionHandler> controller = this.play("PLAY_VIDEO", true, 300, 200);
        final Intent intent = controller.getIntent();
        assertEquals(WQActionHandler.class.getName(), intent.getComponent().getClassName());
        assertEquals("PLAY_VIDEO", intent.getStringExtra("action"));
        assertEquals(VIDEO, intent.getStringExtra("expand_url"));
        // callback is static state, so each test relies on play setting it again before asserting
        // on it.
        assertSame(this.page, WQActionHandler.callback);

        final WQActionHandler handler = controller.get();
        final ViewGroup player = (ViewGroup) root(handler).getChildAt(0);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) player.getLayoutParams();
        // Width 300 and height 200 pass through as the player's size, and x 10 and y 20 as its
        // left and top margins.
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        final ShadowVideoView video = shadowOf((VideoView) player.getChildAt(0));
        assertEquals(VIDEO, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        final View close = root(handler).getChildAt(1);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(handler.isFinishing());
        // Closing evaluates the callback name with "()" appended.
        assertEquals("adDone()", shadowOf(this.page).getLastEvaluatedJavascript());
        assertNull(WQActionHandler.callback);

        // Checks that pausing and stopping the finished activity also stops the video.
        controller.pause().stop();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    @Test
    public void videoPlaysAgainWhenTheUserComesBack() {
        final ActivityController<WQActionHandler> controller = this.play("PLAY_VIDEO", true, 0, 0);
        final ViewGroup player = (ViewGroup) root(controller.get()).getChildAt(0);
        // A full lifecycle round trip; afterwards the player must hold exactly one VideoView, so
        // coming back replaces the video rather than adding a second child.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, player.getChildCount());
        final ShadowVideoView video = shadowOf((VideoView) player.getChildAt(0));
        assertEquals(VIDEO, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void fullSizeVideoCannotBeClosedAndFinishesAtItsEnd() {
        final WQActionHandler handler = this.play("PLAY_VIDEO", false, 0, 0).get();
        final ViewGroup player = (ViewGroup) root(handler).getChildAt(0);
        // Width and height of 0 add no dimensions extra, so the player fills the root.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);

        final View close = root(handler).getChildAt(1);
        assertEquals(View.GONE, close.getVisibility());
        // Clicking the hidden button must not finish the activity, since the page passed closeable
        // as false.
        close.performClick();
        assertFalse(handler.isFinishing());

        // Completion is fired by hand through the listener the VideoView holds, the same path
        // MediaPlayerView follows when a clip ends.
        shadowOf((VideoView) player.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        assertTrue(handler.isFinishing());
        assertEquals("adDone()", shadowOf(this.page).getLastEvaluatedJavascript());
    }

    @Test
    public void audioPlaysToItsEndThenFinishes() {
        // Registers a 5000 ms clip with a 0 ms preparation delay for the URL, so the shadow player
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        final WQActionHandler handler = this.play("PLAY_AUDIO", true, 0, 0).get();
        // At 4 s the 5 s clip is still playing; after 2 more seconds, 6 s in all, completion has
        // fired and the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(handler.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(handler.isFinishing());
        assertEquals("adDone()", shadowOf(this.page).getLastEvaluatedJavascript());
    }
}
